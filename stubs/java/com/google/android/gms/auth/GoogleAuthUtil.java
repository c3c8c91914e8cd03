/*
 * Stand-in for Google Play services' auth client, the part google-api-client-android's
 * GoogleAccountCredential calls: getToken gives the token "token-<account name>" for the account
 * signed in through the GoogleSignIn stand-in and fails for any other; clearToken has nothing to
 * forget, as tokens are not kept.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName)) {
            throw new GoogleAuthException("Account niet aangemeld: " + accountName);
        }
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
