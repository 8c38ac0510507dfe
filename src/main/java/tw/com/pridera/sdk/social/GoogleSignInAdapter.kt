/*
 * Wraps Google Sign-In for the SDK. The constructor builds a GoogleApiClient that requests the
 * user's email, and registers activity lifecycle and activity-result listeners with the SDK. The
 * client stays connected while at least one activity is started, tracked by mActivityStartCount.
 * signIn stores one pending listener and launches the sign-in intent under the GoogleSignIn
 * request code. The SDK's result dispatch then reaches onActivityResult, which passes the parsed
 * result to that listener and clears it so another sign-in can start. signOut works only while the
 * client is connected.
 */
package tw.com.pridera.sdk.social

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.GoogleApiClient
import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkProject
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners
import tw.com.pridera.sdk.core.internal.PrideraSdkRequestCodeManager

class GoogleSignInAdapter(sdk: PrideraSdkImpl) : PrideraSdkProject(sdk) {

    companion object {
        private var TAG = "GoogleSignInAdapter"
        val instance: GoogleSignInAdapter get() {
            // Casts the shared SDK instance; throws if the SDK is not PrideraSdkImpl or its
            // googleSignInAdapter is not this class.
            return (PrideraSdk.instance as PrideraSdkImpl).googleSignInAdapter as GoogleSignInAdapter
        }
    }

    /**
     * Assigned in init, which the later !! uses rely on.
     */
    private var mGoogleApiClient: GoogleApiClient? = null

    interface GoogleSignInListener {
        fun onGoogleSignInResult(result: GoogleSignInResult)
    }

    /**
     * Non-null only between signIn and its matching activity result, so at most one sign-in is
     * pending at a time.
     */
    private var mGoogleSignInListener: GoogleSignInListener? = null

    init {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        // The client is built from the application context, so it is shared by all activities
        // rather than tied to one.
        mGoogleApiClient = GoogleApiClient.Builder(mSdk.applicationContext)
            .addOnConnectionFailedListener { mSdk.notifier.postLogError(TAG, "GoogleApiClient onConnectionFailed !") }
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()

        // Connect when the first activity starts
        mListeners.register(object : PrideraSdkListeners.ActivityStartListener {
            override fun onStart() {
                // With two activities started, the count reaches 2 but connect has run only once,
                // on the first start.
                if (mActivityStartCount == 0) mGoogleApiClient!!.connect()
                ++mActivityStartCount
            }
        })

        // Disconnect when the last activity stops
        mListeners.register(object : PrideraSdkListeners.ActivityStopListener {
            override fun onStop() {
                // Going from 1 to 0 here disconnects, while going from 2 to 1 keeps the client
                // connected for the remaining activity.
                --mActivityStartCount
                if (mActivityStartCount == 0) mGoogleApiClient!!.disconnect()
            }
        })

        mListeners.register(object : PrideraSdkListeners.ActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                this@GoogleSignInAdapter.onActivityResult(requestCode, resultCode, data)
            }
        })
    }

    /**
     * Number of activities currently started, as reported through the SDK's start and stop
     * listeners.
     */
    private var mActivityStartCount = 0

    fun signIn(activity: Activity, listener: GoogleSignInListener) {
        // A call made while an earlier sign-in is still pending returns silently, and its listener
        // is never called.
        if (mGoogleSignInListener != null) return
        mGoogleSignInListener = listener
        activity.startActivityForResult(
            Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
            PrideraSdkRequestCodeManager.Root.GoogleSignIn.toRequestCode()
        )
    }

    fun signOut() {
        if (!mGoogleApiClient!!.isConnected) {
            mNotifier.postLogError(TAG, "Google Api Client is not connected !")
            return
        }
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback {
            mNotifier.postLogDebug(TAG, "google sign out !")
        }
    }

    private fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results carrying other request codes are ignored here.
        if (PrideraSdkRequestCodeManager.Root.GoogleSignIn.toRequestCode() != requestCode) return
        if (mGoogleSignInListener != null) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // If no result can be parsed from the intent, the listener is not called but is still
            // cleared on the next line.
            result?.let { mGoogleSignInListener!!.onGoogleSignInResult(it) }
            mGoogleSignInListener = null
        }
    }


}
