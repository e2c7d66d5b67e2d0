/* Stand-in for Google sign-in (play-services-auth), which needs Google Play services and is not
 * rebuilt here. The signed-in account and its granted scopes live in the app's preferences. */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {

    /**
     * A token for the signed-in account; any other account is refused.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("not signed in: " + accountName);
        }
        return "standin-" + Integer.toHexString((accountName + scope).hashCode());
    }

    public static void invalidateToken(Context context, String token) {
    }
}
