// Stand-in for Firebase's FirebaseApp (com.google.firebase), which is served only as an Android
// archive: the default app, holding the context it was initialized with so the other Firebase
// stand-ins can keep their state in its SharedPreferences. Each initializeApp call is logged and
// takes the context given.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // This replaces any earlier app; Firebase returns the existing default app instead.
        instance = new FirebaseApp(context);
        Log.d(TAG, "initializeApp");
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
