/* Stand-in for Google sign-in (play-services-auth), which needs Google Play services and is not
 * rebuilt here. The signed-in account and its granted scopes live in the app's preferences. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String mEmail, mName;

    GoogleSignInAccount(String email, String name) {
        mEmail = email;
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mName;
    }

    public String getId() {
        return mEmail;
    }

    public Account getAccount() {
        return new Account(mEmail, "com.google");
    }

    public boolean isExpired() {
        return false;
    }
}
