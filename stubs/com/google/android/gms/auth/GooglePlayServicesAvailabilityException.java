/* Stand-in for Google sign-in (play-services-auth), which needs Google Play services and is not
 * rebuilt here. The signed-in account and its granted scopes live in the app's preferences. */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mStatusCode;

    public GooglePlayServicesAvailabilityException(int statusCode, String message, Intent intent) {
        super(message, intent);
        mStatusCode = statusCode;
    }

    public int getConnectionStatusCode() {
        return mStatusCode;
    }
}
