/*
 * Stand-in for Google Play services' sign-in client. The sign-in Intent (action
 * "com.google.android.gms.auth.GOOGLE_SIGN_IN") is answered by no screen here: whoever plays the
 * sign-in screen returns an Intent with the account name in the extra
 * AccountManager.KEY_ACCOUNT_NAME ("authAccount"). getSignedInAccountFromIntent then gives that
 * account and remembers it, in the SharedPreferences of the app that asked for the sign-in (like
 * the real sign-in, it outlives the process), so getLastSignedInAccount returns it from then on;
 * a result without a name gives a failed Task with ApiException code 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String PREFERENCES = "google_sign_in";
    private static final String ACCOUNT = "account";
    private static final int SIGN_IN_CANCELLED = 12501;

    // the application whose sign-in Intent was handed out last; the result Intent brings no Context
    static Context signingIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        if (signingIn != null) {
            signingIn.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(ACCOUNT, name).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
