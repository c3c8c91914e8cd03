/*
 * Stand-in for Google Play services' sign-in client: gives the Intent that starts a sign-in (see
 * GoogleSignIn for what its result must carry).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Intent getSignInIntent() {
        GoogleSignIn.signingIn = context;
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
