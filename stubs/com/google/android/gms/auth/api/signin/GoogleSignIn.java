/* Stand-in for Google sign-in (play-services-auth), which needs Google Play services and is not
 * rebuilt here. The signed-in account and its granted scopes live in the app's preferences. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the account and granted scopes in app preferences, not Google Play services; getClient
 * ignores its options, and hasPermissions checks the stored scopes rather than the account's.
 */
public final class GoogleSignIn {
    /**
     * The consent screen for more scopes; the scopes are granted when it is asked for.
     */
    public static final String ACTION_PERMISSIONS = "com.google.android.gms.auth.GRANT_PERMISSIONS";
    static Context sContext;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        sContext = context.getApplicationContext();
        return new GoogleSignInClient(sContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences sp = prefs(context);
        String email = sp.getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email, sp.getString("name", null));
    }

    /**
     * Remembers the account that the sign-in screen answered with; no account means cancelled.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        prefs(sContext).edit().putString("email", email).putString("name", data.getStringExtra("name")).commit();
        return Tasks.forResult(getLastSignedInAccount(sContext));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        Set<String> granted = prefs(sContext).getStringSet("scopes", new HashSet<String>());
        for (Scope scope : scopes) {
            if (account == null || !granted.contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the scopes as granted before the consent screen even opens, whereas the real library
     * grants them only once the user accepts.
     */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Set<String> granted = new HashSet<>(prefs(activity).getStringSet("scopes", new HashSet<String>()));
        for (Scope scope : scopes) {
            granted.add(scope.getScopeUri());
        }
        prefs(activity).edit().putStringSet("scopes", granted).commit();
        activity.startActivityForResult(new Intent(ACTION_PERMISSIONS), requestCode);
    }
}
