// Stand-in for Play In-App Review's ReviewManagerFactory (com.google.android.play.core.review),
// which is served only as an Android archive. No store shows a review sheet here, so the manager
// it makes is the testing one: a request completes at once with a ReviewInfo for the app's
// package and a launch completes at once.
package com.google.android.play.core.review;

import android.content.Context;
import com.google.android.play.core.review.testing.FakeReviewManager;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
