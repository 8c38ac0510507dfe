// Stand-in for the Facebook SDK's GraphRequest (com.facebook), which is served only as an Android
// archive: a /me request answered from the access token's own data. The "fields" parameter
// (default "id,name") picks the answer's fields: id, name, email, ids_for_business,
// token_for_business, picture (as picture.data.url) and permissions (as permissions.data, each
// granted). Fields the token has no value for are left out. A token without a token string gets
// an error instead. The answer is posted to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject obj, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here; the SDK returns the GraphRequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken.getToken() == null) {
                callback.onCompleted(null, new GraphResponse(new FacebookRequestError(
                        "An active access token must be used to query information about the current user.")));
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                String name = field.trim();
                // Braced sub-field lists are dropped, so picture{width} still answers only
                // data.url, while Graph honours them.
                if (name.contains("{")) {
                    name = name.substring(0, name.indexOf('{')).trim();
                }
                Object value = valueOf(name);
                if (value != null) {
                    answer.put(name, value);
                }
            }
            callback.onCompleted(new JSONObject(answer), new GraphResponse(null));
        });
    }

    private Object valueOf(String field) {
        switch (field) {
            case "id":
                return accessToken.userId;
            case "name":
                return accessToken.name;
            case "email":
                return accessToken.email;
            case "ids_for_business":
                return accessToken.idsForBusiness;
            case "token_for_business":
                return accessToken.tokenForBusiness;
            case "picture":
                return accessToken.pictureUrl == null ? null : Map.of("data", Map.of("url", accessToken.pictureUrl));
            case "permissions":
                List<Map<String, String>> data = new ArrayList<>();
                for (String permission : accessToken.permissions) {
                    data.add(Map.of("permission", permission, "status", "granted"));
                }
                return Map.of("data", data);
            default:
                return null;
        }
    }
}
