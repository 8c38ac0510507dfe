// Stand-in for the IronSource mediation SDK's IntegrationHelper (com.ironsource.mediationsdk.integration),
// which is served only as an Android archive: validateIntegration logs (tag "IntegrationHelper")
// which activity asked for the check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    private static final String TAG = "IntegrationHelper";

    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.i(TAG, "validateIntegration(" + activity.getClass().getSimpleName() + ")");
    }
}
