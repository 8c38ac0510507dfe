// Stand-in for the Facebook SDK's LoginResult (com.facebook.login), which is served only as an
// Android archive: the access token a successful login gave.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
