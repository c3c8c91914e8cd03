/*
 * Stand-in for Google Play services' sign-in client: a signed-in Google account, known by its
 * name (an e-mail address); it does not expire.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public Account getAccount() {
        return new Account(name, "com.google");
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isExpired() {
        return false;
    }
}
