// Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase.messaging), which is served
// only as an Android archive: a message made, as the real one is, from a Bundle; its data map
// holds the bundle's String values by key.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
