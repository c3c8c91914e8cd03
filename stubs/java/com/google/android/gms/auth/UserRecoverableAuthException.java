/*
 * Stand-in for Google Play services' auth client: a token failure the user can mend through the
 * screen its Intent opens. Named by google-api-client-android's GoogleAccountCredential; the
 * stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
