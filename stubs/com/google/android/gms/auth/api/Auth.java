// Stand-in for Google Play services' Auth entry point (com.google.android.gms.auth.api), which is
// served only as an Android archive: the Google sign-in Api to build a GoogleApiClient with, and
// the object that makes sign-in intents, reads their results and signs out.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
