// Stand-in for Play In-App Review's ReviewInfo (com.google.android.play.core.review), which is
// served only as an Android archive: the grant a review manager hands out for one review flow,
// made here by each manager stand-in for the app package that asked.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
    private final String packageName;

    protected ReviewInfo(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "ReviewInfo for " + packageName;
    }
}
