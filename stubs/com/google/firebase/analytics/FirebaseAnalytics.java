// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase.analytics), which is
// served only as an Android archive: only the shared instance the app fetches; nothing is
// logged through it.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
