// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer), which is served only as an
// Android archive: one shared instance that keeps the customer user id and logs (tag
// "AppsFlyerLib") each call, "setCustomerUserId(<id>)" and
// "trackEvent(<eventName>, <values>) customerUserId=<id>".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String customerUserId;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId(" + id + ")");
    }

    /**
     * Only logs; the SDK reports the event.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent(" + eventName + ", " + eventValues + ") customerUserId=" + customerUserId);
    }
}
