/*
 * Stand-in for Google Play services' auth client: the failure GoogleAuthUtil.getToken reports
 * when no token can be given.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
