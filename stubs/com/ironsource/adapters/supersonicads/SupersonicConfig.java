// Stand-in for the IronSource Supersonic adapter's SupersonicConfig (com.ironsource.adapters.supersonicads),
// which is served only as an Android archive: one shared config object that keeps the
// client-side-callbacks flag and logs (tag "SupersonicConfig") when it is set.
package com.ironsource.adapters.supersonicads;

import android.util.Log;

public class SupersonicConfig {
    private static final String TAG = "SupersonicConfig";
    private static final SupersonicConfig CONFIG = new SupersonicConfig();

    private boolean clientSideCallbacks;

    private SupersonicConfig() {
    }

    public static SupersonicConfig getConfigObj() {
        return CONFIG;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        this.clientSideCallbacks = clientSideCallbacks;
        Log.i(TAG, "setClientSideCallbacks(" + clientSideCallbacks + ")");
    }
}
