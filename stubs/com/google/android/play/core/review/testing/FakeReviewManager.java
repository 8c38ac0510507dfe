// Stand-in for Play In-App Review's FakeReviewManager (com.google.android.play.core.review.testing),
// which is served only as an Android archive: a review manager for tests that shows nothing. A
// request completes at once with a ReviewInfo for the app's package and a launch completes at
// once; both are logged under the tag "FakeReviewManager".
package com.google.android.play.core.review.testing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

public class FakeReviewManager implements ReviewManager {
    private static final String TAG = "FakeReviewManager";
    private final String packageName;

    public FakeReviewManager(Context context) {
        this.packageName = context.getPackageName();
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
