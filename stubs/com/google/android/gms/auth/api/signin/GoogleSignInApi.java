// Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin),
// which is served only as an Android archive. getSignInIntent gives the Intent for the sign-in
// screen (action ACTION_SIGN_IN); the data that screen returns carries the account in the EXTRA_*
// extras below, and getSignInResultFromIntent turns it into a GoogleSignInResult: success with the
// account when EXTRA_ACCOUNT_ID is present, otherwise (data null, screen cancelled) a failure with
// status code 12501. signOut answers its callback with a success Status and logs the call.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String TAG = "GoogleSignInApi";
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_SIGN_IN_CANCELLED = 12501;

    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    public static final String EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.auth.api.signin.ACCOUNT_EMAIL";
    public static final String EXTRA_ACCOUNT_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.ACCOUNT_DISPLAY_NAME";

    /**
     * The client is ignored; the real API builds the intent from the client's sign-in options.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null) {
            return new GoogleSignInResult(new Status(STATUS_SIGN_IN_CANCELLED), null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(EXTRA_ACCOUNT_ID),
                data.getStringExtra(EXTRA_ACCOUNT_EMAIL),
                data.getStringExtra(EXTRA_ACCOUNT_DISPLAY_NAME));
        return new GoogleSignInResult(new Status(STATUS_SUCCESS), account);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        Log.d(TAG, "signOut");
        return new PendingResult<>(new Status(STATUS_SUCCESS));
    }
}
