// Stand-in for Google Sign-In (sign-in service, not rebuilt). The sign-in activity's result carries the account's
// id and display name in its (string) extras; without an id the sign-in failed, with the status code the
// result gives, else SIGN_IN_CANCELLED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    /** The sign-in activity's result extras. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            String status = data == null ? null : data.getStringExtra(EXTRA_STATUS_CODE);
            int statusCode = status == null ? SIGN_IN_CANCELLED : Integer.parseInt(status);
            return Task.forException(new ApiException(statusCode, "sign-in gave no account"));
        }
        return Task.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }
}
