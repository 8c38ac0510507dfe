// Stand-in for the IronSource mediation SDK's IronSource (com.ironsource.mediationsdk), which is
// served only as an Android archive. All state is static, as in the SDK. Each call is logged
// (tag "IronSource") as "<method>(<arguments>)". init with
// REWARDED_VIDEO makes one rewarded video available (the listener hears availability true on
// every such init). Showing it plays it through the listener (opened, started, ended, rewarded,
// closed) and uses it up (the listener then hears availability false), so none is available
// until the next init. Showing when none is available reports an IronSourceError to the listener.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.Map;

public class IronSource {
    private static final String TAG = "IronSource";
    private static final int ERROR_NO_ADS_TO_SHOW = 509;

    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    private static RewardedVideoListener rewardedVideoListener;
    private static String userId;
    private static boolean rewardedVideoAvailable;

    private IronSource() {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId(" + id + ")");
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        Log.i(TAG, "setRewardedVideoServerParameters(" + parameters + ")");
    }

    public static void setMetaData(String key, String value) {
        Log.i(TAG, "setMetaData(" + key + ", " + value + ")");
    }

    public static void init(Activity activity, String key, AD_UNIT... adUnits) {
        Log.i(TAG, "init(" + key + ", " + Arrays.toString(adUnits) + ") userId=" + userId);
        if (Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO)) {
            // The video is available at once; the SDK reports availability later, after an ad
            // loads.
            setRewardedVideoAvailable(true);
        }
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume(" + activity.getClass().getSimpleName() + ")");
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        if (!rewardedVideoAvailable) {
            IronSourceError error = new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No rewarded video available to show");
            Log.i(TAG, "showRewardedVideo(" + placementName + ") failed: " + error.getErrorCode() + " " + error.getErrorMessage());
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(error);
            }
            return;
        }
        Log.i(TAG, "showRewardedVideo(" + placementName + ")");
        // All callbacks fire back to back on this thread; the SDK spreads them over the ad's
        // playback.
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdStarted();
            rewardedVideoListener.onRewardedVideoAdEnded();
            // There is no server-side placement configuration here, so the reward is named after the placement.
            rewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName, placementName));
            rewardedVideoListener.onRewardedVideoAdClosed();
        }
        setRewardedVideoAvailable(false);
    }

    private static void setRewardedVideoAvailable(boolean available) {
        rewardedVideoAvailable = available;
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
        }
    }
}
