// Stand-in for Play In-App Review's ReviewManagerFactory (com.google.android.play.core.review),
// which is served only as an Android archive. The manager it makes shows no review sheet: a
// request completes at once with a ReviewInfo for the app's package and a launch completes at
// once; both are logged under the tag "ReviewManager".
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.google.android.gms.tasks.Task;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new StoreReviewManager(context.getPackageName());
    }

    private static class StoreReviewManager implements ReviewManager {
        private static final String TAG = "ReviewManager";
        private final String packageName;

        StoreReviewManager(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            ReviewInfo reviewInfo = new ReviewInfo(packageName) {
            };
            Log.i(TAG, "requestReviewFlow: " + reviewInfo);
            return new Task<>(reviewInfo, null);
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            Log.i(TAG, "launchReviewFlow: " + reviewInfo + " in " + activity.getClass().getSimpleName());
            return new Task<>(null, null);
        }
    }
}
