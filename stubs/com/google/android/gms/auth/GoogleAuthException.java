/* Stand-in for Google sign-in (play-services-auth), which needs Google Play services and is not
 * rebuilt here. The signed-in account and its granted scopes live in the app's preferences. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
