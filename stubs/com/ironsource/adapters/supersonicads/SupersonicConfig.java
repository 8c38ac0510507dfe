// Stand-in for the IronSource Supersonic adapter's SupersonicConfig (com.ironsource.adapters.supersonicads),
// which is served only as an Android archive: one shared config object that logs (tag
// "SupersonicConfig") when the client-side-callbacks flag is set.
package com.ironsource.adapters.supersonicads;

import android.util.Log;

public class SupersonicConfig {
    private static final String TAG = "SupersonicConfig";
    private static final SupersonicConfig CONFIG = new SupersonicConfig();

    private SupersonicConfig() {
    }

    public static SupersonicConfig getConfigObj() {
        return CONFIG;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        Log.i(TAG, "setClientSideCallbacks(" + clientSideCallbacks + ")");
    }
}
