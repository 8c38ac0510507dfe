// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which is
// served only as an Android archive: keeps the APIs it was built with and a connected flag that
// connect() and disconnect() set; connecting always succeeds here, so the failure listener is
// never called. Connects and disconnects are logged.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> apis;
    private boolean connected;

    private GoogleApiClient(Map<Api<?>, Object> apis) {
        this.apis = apis;
    }

    public void connect() {
        // This connects at once, unlike the real client, which connects asynchronously.
        connected = true;
        Log.d(TAG, "connect " + apiNames());
    }

    public void disconnect() {
        connected = false;
        Log.d(TAG, "disconnect " + apiNames());
    }

    public boolean isConnected() {
        return connected;
    }

    private String apiNames() {
        StringBuilder names = new StringBuilder();
        for (Api<?> api : apis.keySet()) {
            if (names.length() > 0) names.append(", ");
            names.append(api.getName());
        }
        return "[" + names + "]";
    }

    public static class Builder {
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();

        // The context is taken as the real builder takes it; nothing here needs it.
        public Builder(Context context) {
        }

        /**
         * The listener is dropped here; the real client keeps it and calls it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new LinkedHashMap<>(apis));
        }
    }
}
