// Stand-in for the Facebook SDK's FacebookSdk (com.facebook), which is served only as an Android
// archive: gives the application Context, taken from the running application (the framework's
// ActivityThread), so it is there even before any other Facebook class is used.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
