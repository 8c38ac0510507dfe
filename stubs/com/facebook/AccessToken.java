// Stand-in for the Facebook SDK's AccessToken (com.facebook), which is served only as an Android
// archive: the token a login returns, made from the login screen's result intent, carrying the
// user's id, granted permissions and the profile data the Graph /me stand-in answers with. One
// token is current at a time (static), as in the SDK.
package com.facebook;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    final String userId;
    final Set<String> permissions;
    final String name;
    final String email;
    final String idsForBusiness;
    final String tokenForBusiness;
    final String pictureUrl;

    /**
     * The SDK's token has no Intent constructor; here the login result's extras fill it.
     */
    public AccessToken(Intent loginData) {
        token = loginData.getStringExtra("access_token");
        userId = loginData.getStringExtra("user_id");
        String[] granted = loginData.getStringArrayExtra("permissions");
        permissions = granted == null ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(granted));
        name = loginData.getStringExtra("name");
        email = loginData.getStringExtra("email");
        idsForBusiness = loginData.getStringExtra("ids_for_business");
        tokenForBusiness = loginData.getStringExtra("token_for_business");
        pictureUrl = loginData.getStringExtra("picture_url");
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
