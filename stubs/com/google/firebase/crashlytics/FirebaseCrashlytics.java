// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics), which
// is served only as an Android archive: writes each log line and user id to android.util.Log
// ("log: <line>", "setUserId: <id>").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, "log: " + message);
    }

    public void setUserId(String userId) {
        Log.d(TAG, "setUserId: " + userId);
    }
}
