// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which comes only with a
// Unity-exported project: UnitySendMessage, the way native code replies to the game, writes each
// message to the log (tag "Unity") as one line "<object>.<method>(<message>)".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "Unity";

    private UnityPlayer() {
    }

    /**
     * Logs only; Unity calls GameObject methods.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
