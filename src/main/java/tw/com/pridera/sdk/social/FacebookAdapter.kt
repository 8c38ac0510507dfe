/*
 * Wraps the Facebook SDK for the surrounding SDK: logging in and fetching the signed-in user's
 * profile, sharing links or photos, and sending game requests. One CallbackManager, created in
 * init, receives every login, share and game-request result. It can only do so because init also
 * registers an activity-result listener that forwards onActivityResult to it. Login results arrive
 * through the LoginManager callback and are routed by mLoginPurpose to either the normal login
 * listener or the share-login listener, each held in a field and cleared after it fires. A normal
 * login chains two asynchronous Graph requests: a permissions check, then the profile fetch that
 * fills mPublicProfile.
 */
package tw.com.pridera.sdk.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.GameRequestDialog
import com.facebook.share.widget.ShareDialog

import org.json.JSONArray
import org.json.JSONObject

import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkProject
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners

/**
 * The Facebook adapter.
 *
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class FacebookAdapter (sdk: PrideraSdkImpl) : PrideraSdkProject(sdk) {
    companion object {
        private const val TAG = "FacebookAdapter"
        /**
         * Permissions a normal login must end with; confirmPermissions requires every entry here
         * to be granted.
         */
        private val READ_PERMISSIONS = listOf("email")
        /**
         * Compared with the status field of each entry in the Graph permissions list.
         */
        private const val PERMISSION_STATUS_GRANTED = "granted"

        /**
         * Reaches the adapter through the SDK singleton; both casts must hold or a
         * ClassCastException is thrown, so this works only once the singleton is a PrideraSdkImpl
         * whose facebookAdapter is this class.
         */
        val instance: FacebookAdapter
            get() = (PrideraSdk.instance as PrideraSdkImpl).facebookAdapter as FacebookAdapter
    }

    /**
     * Records which flow started the pending LoginManager login, so the shared callback in init
     * knows which listener to notify.
     */
    enum class LoginPurpose {
        Normal,
        ShareDialog,
    }

    /**
     * Parses a Graph me response; missing keys leave empty strings, since optString returns an
     * empty string for absent fields.
     */
    open class User (json: JSONObject) {
        companion object {
            /**
             * Graph field list sent with the profile request; the init below reads the picture URL
             * from picture.data.url.
             */
            val FIELDS = "id, name, picture{url}"
        }

        var id = ""
        var name = ""
        var pictureUrl = ""
            private set
        /**
         * Not taken from the JSON: reads the SDK's current token at each access, so it is null
         * after logout or before any login.
         */
        val accessToken: String?
            get() {
                val token = AccessToken.getCurrentAccessToken()
                return token?.token
            }

        init {
            id = json.optString("id")
            name = json.optString("name")

            // Example: {"picture":{"data":{"url":"u"}}} gives pictureUrl "u"; a missing picture or
            // data object leaves it empty.
            val pictureObject = json.optJSONObject("picture")
            pictureObject?.let {
                val dataObject = it.optJSONObject("data")
                dataObject?.let {
                    this.pictureUrl = it.optString("url")
                }
            }
        }
    }

    /**
     * Profile built after a successful login; its init runs after User's init, so id, name and
     * pictureUrl are already set.
     */
    class PublicProfile (json: JSONObject) : User(json) {
        companion object {
            /**
             * Expands to "id, name, picture{url}, email, ids_for_business, token_for_business",
             * the fields requestPublicProfile asks for.
             */
            val FIELDS = User.FIELDS + ", email, ids_for_business, token_for_business"
        }

        var email = ""
        var idsForBusiness = ""
        var tokenForBusiness = ""

        init {
            email = json.optString("email")
            idsForBusiness = json.optString("ids_for_business")
            tokenForBusiness = json.optString("token_for_business")
        }
    }

    /**
     * One of these is called when a normal login flow ends, and the stored reference is then
     * dropped.
     */
    interface OnLoginFinishedListener {
        fun onSuccess(publicProfile: PublicProfile)

        fun onCancel()

        fun onError()
    }

    /**
     * Result of the login that precedes a share when the share dialog cannot be shown at first.
     */
    interface OnLoginForShareFinishedListener {
        fun onSuccess()

        fun onCancel()

        fun onError()
    }

    /**
     * Share results; onError is also called synchronously when the dialog cannot show the content
     * type.
     */
    interface OnShareFinishedListener {
        fun onSuccess()

        fun onCancel()

        fun onError()
    }

    /**
     * Game request results; onError is also called synchronously when the dialog cannot be shown.
     */
    interface OnInviteFinishedListener {
        fun onSuccess()

        fun onCancel()

        fun onError()
    }

    /**
     * Null until a login's profile fetch succeeds, and reset to null by login, loginForShare and
     * logout.
     */
    val user: User?
        get()
        {
            return mPublicProfile
        }

    private var mPublicProfile: PublicProfile? = null
    /**
     * Shared by the LoginManager callback and every share and game request dialog; it must receive
     * activity results for any of their callbacks to run.
     */
    private var mCallbackManager: CallbackManager? = null
    /**
     * Set by login and loginForShare; the login callbacks do nothing for the listeners while it is
     * null.
     */
    private var mLoginPurpose: LoginPurpose? = null
    /**
     * Kept so that a repeated login started from a permission callback reopens the dialog on the
     * same activity.
     */
    private var mLoginActivity: Activity? = null
    private var mOnLoginFinishedListener: OnLoginFinishedListener? = null
    private var mOnLoginForShareFinishedListener: OnLoginForShareFinishedListener? = null
    val READ_PERMISSIONS_FOR_SHARE = listOf("")

    init
    {
        // Registers the login callback on the shared CallbackManager, whose results come only
        // through the activity-result listener registered below.
        if (null == mCallbackManager) {
            mCallbackManager = CallbackManager.Factory.create()
        }
        LoginManager.getInstance().registerCallback(mCallbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                onLoginSuccess(result)
            }

            override fun onCancel() {
                onLoginCancel()
            }

            override fun onError(error: FacebookException) {
                onLoginError(error)
            }
        })
        // Without this forwarding neither the login callback nor any share or game request
        // callback would run, because the CallbackManager only sees results passed to it here.
        mListeners.register(object: PrideraSdkListeners.ActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                mCallbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        })
    }

    /**
     * Starts a normal login. With an existing token it goes to requestPermissions with askAgain
     * true; otherwise the dialog opens and onLoginSuccess calls requestPermissions with askAgain
     * false. Both paths then reach requestPublicProfile and finally the listener's onSuccess with
     * the parsed profile.
     */
    fun login(activity: Activity, listener: OnLoginFinishedListener) {
        // Cleared first so user reads null while the new login is in progress.
        mPublicProfile = null
        mLoginActivity = activity
        mOnLoginFinishedListener = listener
        mLoginPurpose = LoginPurpose.Normal
        // An existing token skips the login dialog and goes straight to the permission check.
        val token = AccessToken.getCurrentAccessToken()
        if (null != token)
        {
            this.requestPermissions(token, true)
            return
        }
        LoginManager.getInstance().logInWithReadPermissions(mLoginActivity, READ_PERMISSIONS)
    }

    /**
     * Drops the cached profile and the SDK token; the next login call therefore opens the dialog
     * instead of reusing a token.
     */
    fun logout() {
        mPublicProfile = null
        LoginManager.getInstance().logOut()
    }

    /**
     * For a share login only the login itself is reported; no permission check or profile request
     * follows, unlike the normal path.
     */
    private fun onLoginSuccess(loginResult: LoginResult) {
        if (LoginPurpose.Normal == mLoginPurpose) {
            val token = loginResult.accessToken
            this.requestPermissions(token, false)
        } else if (LoginPurpose.ShareDialog == mLoginPurpose) {
            if (null != mOnLoginForShareFinishedListener) {
                mOnLoginForShareFinishedListener!!.onSuccess()
            }
            mOnLoginForShareFinishedListener = null
        }
    }

    /**
     * Notifies only the listener for the current purpose and then clears it, so that listener is
     * not called again by a later result.
     */
    private fun onLoginCancel() {
        if (LoginPurpose.Normal == mLoginPurpose) {
            if (null != mOnLoginFinishedListener) {
                mOnLoginFinishedListener!!.onCancel();
            }
            mOnLoginFinishedListener = null
        } else if (LoginPurpose.ShareDialog == mLoginPurpose) {
            if (null != mOnLoginForShareFinishedListener) {
                mOnLoginForShareFinishedListener!!.onCancel()
            }
            mOnLoginForShareFinishedListener = null
        }
    }

    /**
     * Logs the SDK error first, then reports onError the same way onLoginCancel reports onCancel.
     */
    private fun onLoginError(error: FacebookException) {
        mNotifier.postLogError(TAG, error.toString())
        if (LoginPurpose.Normal == mLoginPurpose) {
            if (null != mOnLoginFinishedListener) {
                mOnLoginFinishedListener!!.onError()
            }
            mOnLoginFinishedListener = null
        } else if (LoginPurpose.ShareDialog == mLoginPurpose) {
            if (null != mOnLoginForShareFinishedListener) {
                mOnLoginForShareFinishedListener!!.onError()
            }
            mOnLoginForShareFinishedListener = null
        }
    }

    /**
     * Asks Graph for the token's permission list only; the answer arrives asynchronously in
     * requestPermissionsCallback, which receives the same token and askAgain flag.
     */
    private fun requestPermissions(token: AccessToken, askAgain: Boolean) {
        val request = GraphRequest.newMeRequest(token) { data, response -> requestPermissionsCallback(data, response, token, askAgain) }
        val parameters = Bundle()
        parameters.putString("fields", "permissions")
        request.parameters = parameters;
        request.executeAsync()
    }

    /**
     * Every failure path calls onError once and then clears the listener. When a token that an
     * earlier login left (askAgain) misses a permission, the listener is kept because the repeated
     * login will report through it; a login that has just declined one fails.
     */
    private fun requestPermissionsCallback(json: JSONObject?, response: GraphResponse, token: AccessToken, askAgain: Boolean) {
        // A null body is checked here before capturePermissions, whose parameter is non-null.
        if (null == json) {
            mNotifier.postLogError(TAG, "requestPermissionsCallback json is null")
            if (null != mOnLoginFinishedListener) {
                mOnLoginFinishedListener!!.onError()
            }
            mOnLoginFinishedListener = null
            return
        }
        val permissions = capturePermissions(json, response)
        if (null == permissions) {
            mNotifier.postLogError(TAG, "requestPermissionsCallback permissions is null")
            if (null != mOnLoginFinishedListener) {
                mOnLoginFinishedListener!!.onError()
            }
            mOnLoginFinishedListener = null
            return
        }
        // Ask again for the read permissions when any of them is not granted yet
        if (!confirmPermissions(permissions)) {
            // Example: a reused token without email prompts once through the dialog; that login
            // returns through onLoginSuccess with askAgain false, so a second refusal ends in
            // onError rather than another prompt.
            if (!askAgain) {
                mNotifier.postLogError(TAG, "requestPermissionsCallback permissions are declined")
                if (null != mOnLoginFinishedListener) {
                    mOnLoginFinishedListener!!.onError()
                }
                mOnLoginFinishedListener = null
                return
            }
            // The result comes back through the LoginManager callback, and mLoginPurpose is still
            // Normal from login, so it reenters onLoginSuccess.
            LoginManager.getInstance().logInWithReadPermissions(mLoginActivity, READ_PERMISSIONS)
            return
        }
        requestPublicProfile(token)
    }

    /**
     * Collects the names whose status is granted and requires all of READ_PERMISSIONS among them.
     * Example: [{permission:email,status:granted},{permission:public_profile,status:declined}]
     * gives {email} and returns true; email with status declined returns false. Entries that are
     * not objects are skipped.
     */
    private fun confirmPermissions(permissions: JSONArray): Boolean {
        val grantedPermissions = HashSet<String>()
        val count = permissions.length()
        for (i in 0 until count)
        {
            val permission = permissions.optJSONObject(i)
            if (null != permission) {
                if (permission.optString("status") == PERMISSION_STATUS_GRANTED) {
                    grantedPermissions.add(permission.optString("permission"))
                }
            }
        }
        return grantedPermissions.containsAll(READ_PERMISSIONS)
    }

    /**
     * Second Graph request of a normal login; PublicProfile.FIELDS selects exactly the fields the
     * PublicProfile constructor reads.
     */
    private fun requestPublicProfile(token: AccessToken) {
        val request = GraphRequest.newMeRequest(token) { data, response -> requestPublicProfileCallback(data, response) }
        val parameters = Bundle()
        parameters.putString("fields", PublicProfile.FIELDS)
        request.parameters = parameters;
        request.executeAsync()
    }

    /**
     * On success the profile is cached before the listener sees it, so user is already set inside
     * onSuccess.
     */
    private fun requestPublicProfileCallback(json: JSONObject?, response: GraphResponse) {
        if (!checkResponseData(json, response)) {
            if (null != mOnLoginFinishedListener) {
                mOnLoginFinishedListener!!.onError()
            }
            mOnLoginFinishedListener = null
            return
        }
        mPublicProfile = PublicProfile(json!!)
        if (null != mOnLoginFinishedListener) {
            mOnLoginFinishedListener!!.onSuccess(mPublicProfile!!)
        }
        mOnLoginFinishedListener = null
    }

    /**
     * A response error fails the check even when a body is present; both failures are logged.
     */
    private fun checkResponseData(json: JSONObject?, response: GraphResponse): Boolean {
        if (null != response.error) {
            mNotifier.postLogError(TAG, response.error!!.toString())
            return false
        }
        if (null == json) {
            mNotifier.postLogError(TAG, "null == json")
            return false
        }
        return true
    }

    /**
     * Expects a body shaped like {permissions:{data:[...]}}. It returns null when the check fails
     * or the permissions object is missing. optJSONArray also yields null when data is absent or
     * not an array, which callers treat as failure.
     */
    private fun capturePermissions(json: JSONObject, response: GraphResponse): JSONArray? {
        if (!checkResponseData(json, response)) return null
        val permissionsObject = json.optJSONObject("permissions")
        if (null == permissionsObject) {
            mNotifier.postLogError(TAG, "permissionsObject is null")
            return null
        }
        return permissionsObject.optJSONArray("data")
    }

    /**
     * Reports onError at once when GameRequestDialog.canShow is false. Otherwise a new dialog is
     * created for each call and its callback is registered on the shared CallbackManager, so
     * results depend on the activity-result forwarding set up in init.
     */
    fun invite(activity: Activity, message: String, listener: OnInviteFinishedListener) {
        if (!GameRequestDialog.canShow()) {
            mNotifier.postLogError(TAG, "GameRequestDialog can not show!")
            listener.onError()
            return
        }
        val gameRequestDialog = GameRequestDialog(activity)
        val content = GameRequestContent.Builder()
                .setMessage(message)
                .build()
        gameRequestDialog.registerCallback(mCallbackManager!!, object : FacebookCallback<GameRequestDialog.Result> {
            override fun onSuccess(result: GameRequestDialog.Result) {
                listener.onSuccess()
            }

            override fun onCancel() {
                listener.onCancel()
            }

            override fun onError(error: FacebookException) {
                mNotifier.postLogError(TAG, error.toString())
                listener.onError()
            }
        })
        gameRequestDialog.show(content)
    }

    /**
     * Shares a link without any login step; the content URL string is parsed as given.
     */
    fun publish(activity: Activity, contentUrl: String, listener: OnShareFinishedListener) {
        if (!ShareDialog.canShow(ShareLinkContent::class.java)) {
            mNotifier.postLogError(TAG, "ShareDialog cannot show with ShareLinkContent!")
            listener.onError()
            return
        }
        val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build()
        this.showShareDialog(activity, content, listener)
    }

    /**
     * Wraps the bitmap into a single-photo share; like publish, it fails at once with onError when
     * the dialog cannot show that content type.
     */
    fun publishPhoto(activity: Activity, photo: Bitmap, listener: OnShareFinishedListener) {
        if (!ShareDialog.canShow(SharePhotoContent::class.java)) {
            mNotifier.postLogError(TAG, "ShareDialog cannot show with SharePhotoContent!")
            listener.onError()
            return
        }
        val sharePhoto = SharePhoto.Builder()
                .setBitmap(photo)
                .build()
        val content = SharePhotoContent.Builder()
                .setPhotos(arrayListOf(sharePhoto))
                .build()
        this.showShareDialog(activity, content, listener)
    }

    /**
     * Creates a fresh ShareDialog for each share; the per-call callback maps each outcome to the
     * caller's listener and logs SDK errors.
     */
    private fun showShareDialog(activity: Activity, content: ShareContent<*, *>, listener: OnShareFinishedListener) {
        val shareDialog = ShareDialog(activity)
        shareDialog.registerCallback(mCallbackManager!!, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                listener.onSuccess()
            }

            override fun onCancel() {
                listener.onCancel()
            }

            override fun onError(error: FacebookException) {
                mNotifier.postLogError(TAG, error.toString())
                listener.onError()
            }
        })
        shareDialog.show(content)
    }

    /**
     * Content is built before the check so the same object can be shared after a login. When the
     * dialog cannot show and no token exists, a share login is attempted. When a token already
     * exists, the failure is final and reported as onError.
     */
    fun publishWithLoginCheck(activity: Activity, contentUrl: String, listener: OnShareFinishedListener) {
        val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build()
        if (!ShareDialog.canShow(ShareLinkContent::class.java)) {
            mNotifier.postLogDebug(TAG, "ShareDialog cannot show at first!")
            if (!isLogin()) {
                mNotifier.postLogDebug(TAG, "User is not facebook login!")
                this.loginFacebookForShareDialog(activity, content, listener)
            } else {
                mNotifier.postLogError(TAG, "ShareDialog cannot show with ShareLinkContent!")
                listener.onError()
            }
            return;
        }
        this.showShareDialog(activity, content, listener)
    }

    /**
     * Same decision as publishWithLoginCheck, for a single-photo share built from the bitmap.
     */
    fun publishPhotoWithLoginCheck(activity: Activity, photo: Bitmap, listener: OnShareFinishedListener) {
        val sharePhoto = SharePhoto.Builder()
                .setBitmap(photo)
                .build()
        val content = SharePhotoContent.Builder()
                .setPhotos(arrayListOf(sharePhoto))
                .build()
        if (!ShareDialog.canShow(SharePhotoContent::class.java)) {
            mNotifier.postLogDebug(TAG, "ShareDialog cannot show at first!")
            if (!isLogin()) {
                mNotifier.postLogDebug(TAG, "User is not facebook login!")
                this.loginFacebookForShareDialog(activity, content, listener)
            } else {
                mNotifier.postLogError(TAG, "ShareDialog cannot show with SharePhotoContent!")
                listener.onError()
            }
            return;
        }
        this.showShareDialog(activity, content, listener)
    }

    /**
     * Only checks that a current token exists, not its permissions or expiry.
     */
    private fun isLogin(): Boolean {
        return null != AccessToken.getCurrentAccessToken()
    }

    /**
     * After the share login succeeds, the check is repeated with the content's runtime class; if
     * it still fails, onError is reported instead of showing the dialog.
     */
    private fun loginFacebookForShareDialog(activity: Activity, content: ShareContent<*, *>, listener: OnShareFinishedListener) {
        this.loginForShare(activity, object : FacebookAdapter.OnLoginForShareFinishedListener {
            override fun onSuccess() {
                if (!ShareDialog.canShow(content.javaClass)) {
                    mNotifier.postLogError(TAG, "ShareDialog cannot show with shareContent after fb login!")
                    listener.onError()
                    return
                }
                showShareDialog(activity, content, listener)
            }

            override fun onCancel() {
                mNotifier.postLogDebug(TAG, "User cancel facebook login!")
                listener.onCancel()
            }

            override fun onError() {
                mNotifier.postLogDebug(TAG, "User facebook login error!")
                listener.onError()
            }

        })
    }

    /**
     * With a token present, the permission check in requestPermissionsForShare decides the outcome
     * directly; only without a token is the login dialog opened with mLoginPurpose set to
     * ShareDialog.
     */
    private fun loginForShare(activity: Activity, listener: OnLoginForShareFinishedListener) {
        mPublicProfile = null
        mLoginActivity = activity
        mOnLoginForShareFinishedListener = listener
        val token = AccessToken.getCurrentAccessToken()
        if (null != token)
        {
            this.requestPermissionsForShare(token)
            return
        }
        mLoginPurpose = LoginPurpose.ShareDialog
        LoginManager.getInstance().logInWithReadPermissions(mLoginActivity, READ_PERMISSIONS_FOR_SHARE)
    }

    /**
     * Same permissions query as requestPermissions; the result goes to
     * requestPermissionsForShareCallback.
     */
    private fun requestPermissionsForShare(token: AccessToken) {
        val request = GraphRequest.newMeRequest(token) { data, response -> requestPermissionsForShareCallback(data, response, token) }
        val parameters = Bundle()
        parameters.putString("fields", "permissions")
        request.parameters = parameters;
        request.executeAsync()
    }

    /**
     * Mirrors requestPermissionsCallback for the share listener. A missing body or permission list
     * reports onError, and all required permissions granted reports onSuccess. Otherwise the login
     * dialog opens again, and its result arrives through the LoginManager callback.
     */
    private fun requestPermissionsForShareCallback(json: JSONObject?, response: GraphResponse, token: AccessToken) {
        if (null == json) {
            mNotifier.postLogError(TAG, "requestPermissionsCallback json is null")
            if (null != mOnLoginForShareFinishedListener) {
                mOnLoginForShareFinishedListener!!.onError()
            }
            mOnLoginForShareFinishedListener = null
            return
        }
        val permissions = capturePermissions(json, response)
        if (null == permissions) {
            mNotifier.postLogError(TAG, "requestPermissionsCallback permissions is null")
            if (null != mOnLoginForShareFinishedListener) {
                mOnLoginForShareFinishedListener!!.onError()
            }
            mOnLoginForShareFinishedListener = null
            return
        }
        if (!confirmPermissionsForShare(permissions)) {
            LoginManager.getInstance().logInWithReadPermissions(mLoginActivity, READ_PERMISSIONS_FOR_SHARE)
            return
        }
        if (null != mOnLoginForShareFinishedListener) {
            mOnLoginForShareFinishedListener!!.onSuccess()
        }
        mOnLoginForShareFinishedListener = null
    }

    /**
     * Same granted-status collection as confirmPermissions, checked against
     * READ_PERMISSIONS_FOR_SHARE instead.
     */
    private fun confirmPermissionsForShare(permissions: JSONArray): Boolean {
        val grantedPermissions = HashSet<String>()
        val count = permissions.length()
        for (i in 0 until count)
        {
            val permission = permissions.optJSONObject(i)
            if (null != permission) {
                if (permission.optString("status") == PERMISSION_STATUS_GRANTED) {
                    grantedPermissions.add(permission.optString("permission"))
                }
            }
        }
        return grantedPermissions.containsAll(READ_PERMISSIONS_FOR_SHARE)
    }
}
