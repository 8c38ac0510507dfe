/*
 * Asks Google Play for an in-app review and launches it, telling a listener when the process ends.
 * Each request method creates a manager, either the real one or Play's testing FakeReviewManager,
 * and stores it and the callback in shared object fields. A successful request passes its
 * ReviewInfo to launchReviewFlow, which uses that same stored manager. A failed request, or a
 * finished launch, invokes the stored callback and then clears it, so each callback fires at most
 * once. Because the fields are shared, a second request started before the first completes
 * replaces the manager and callback that the first request's listeners read.
 */
package tw.com.pridera.sdk.utility.inappreview

import android.app.Activity
import android.util.Log
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager

object InAppReview {

    /**
     * Set by each request method and cleared once it has fired; null means no caller is waiting.
     */
    private var mCallback: OnRequestReviewFlowFinishedListener? = null
    /**
     * This is lateinit, so a request method must run before launchReviewFlow, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mReviewManager: ReviewManager
    private var TAG: String = InAppReview::class.java.simpleName

    fun requestReviewFlow(activity: Activity, callback: OnRequestReviewFlowFinishedListener?) {
        // Built from the application context, so the manager does not hold on to the Activity
        // itself.
        mReviewManager = ReviewManagerFactory.create(activity.applicationContext)
        mCallback = callback

        val request = mReviewManager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                Log.i(TAG, "Request review flow success, try to launch review flow.")
                // We got the ReviewInfo object
                val reviewInfo = request.result
                launchReviewFlow(activity, reviewInfo)

            } else {
                // There was some problem, continue regardless of the result.
                Log.e(TAG, "There was some problem.")
                if (mCallback != null) {
                    mCallback!!.onRequestReviewFlowFinished()
                    mCallback = null
                }
            }
        }
    }

    fun fakeRequestReviewFlow(activity: Activity, callback: OnRequestReviewFlowFinishedListener?) {
        // The testing FakeReviewManager runs the same request and launch path without the real
        // Play review dialog.
        mReviewManager = FakeReviewManager(activity.applicationContext)
        mCallback = callback
        val request = mReviewManager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                Log.i(TAG, "Request (fake) review flow success, try to launch review flow.")
                // We got the ReviewInfo object
                val reviewInfo = request.result
                launchReviewFlow(activity, reviewInfo)

            } else {
                // There was some problem, continue regardless of the result.
                Log.e(TAG, "There was some problem.")
                if (mCallback != null) {
                    mCallback!!.onRequestReviewFlowFinished()
                    mCallback = null
                }
            }
        }
    }

    /**
     * Uses the manager stored by the preceding request call. The completion listener does not
     * check success, so the callback runs whatever the launch outcome.
     */
    internal fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo) {
        val flow = mReviewManager.launchReviewFlow(activity, reviewInfo)
        flow.addOnCompleteListener {
            // The flow has finished. No matter the result, we continue our app flow.
            if (mCallback != null) {
                mCallback!!.onRequestReviewFlowFinished()
                mCallback = null
            }
        }
    }

    /**
     * Implemented by callers that resume their own flow once the review attempt is over, whether
     * it succeeded or not.
     */
    interface OnRequestReviewFlowFinishedListener {
        fun onRequestReviewFlowFinished()
    }
}
