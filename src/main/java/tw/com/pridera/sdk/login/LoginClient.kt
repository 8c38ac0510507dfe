/*
 * Signs players in and binds extra accounts for guest, Facebook, Google and token logins. The
 * public entry points guestLogin, thirdPartyLogin and bind set a shared busy flag, may run the
 * Facebook or Google sign-in flow, then post to the server. If ApiExtension has a configured
 * entry, the post is a URL-encoded form whose reply is parsed as V3; otherwise it is a Gson-built
 * JSON command to a v5 path. Each reply becomes a LoginResult for the listener, and a successful
 * login is kept in mLoginResult. bind reads its jbsn from that stored result, and logout reads its
 * type to choose which provider to sign out of.
 */
package tw.com.pridera.sdk.login

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkProject
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.social.FacebookAdapter
import tw.com.pridera.sdk.social.GoogleSignInAdapter
import tw.com.pridera.sdk.utility.apiconnection.ApiExtension
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionData
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionPostMarker
import tw.com.pridera.sdk.utility.coding.MD5
import tw.com.pridera.sdk.utility.locale.CustomLocale
import tw.com.pridera.sdk.utility.locale.ErrorCodeMessage
import tw.com.pridera.sdk.utility.net.IpAddress
import tw.com.pridera.sdk.utility.net.URLRequest
import tw.com.pridera.sdk.utility.net.URLRequestCallback

/**
 * One object is reached through the companion's instance getter. It holds the in-flight flag and
 * the last login, so guestLogin, thirdPartyLogin, bind and logout all act on the same state.
 */
class LoginClient(sdk: PrideraSdkImpl) : PrideraSdkProject(sdk) {
    /**
     * The value of each constant is the integer sent to the server as the login type and posted
     * with login-success notifications; getTypeByValue maps it back.
     */
    enum class Type(val value: Int) {
        UNKNOWN(0),
        JBID(1),
        FACEBOOK(2),
        GOOGLE(3),
        IOS_GAME_CENTER(19),
        INAPP_GUEST(20),
        TOKEN(87),
    }

    /**
     * Receives exactly one LoginResult per accepted login call, whether the login succeeded, was
     * cancelled or failed. A call dropped because another one is running gets no callback.
     */
    interface OnLoginFinishedListener {
        fun onResult(result: LoginResult)
    }

    /**
     * Same contract as OnLoginFinishedListener but for bind. Results are also LoginResult objects,
     * built from either the server reply or a local error code.
     */
    interface OnBindFinishedListener {
        fun onResult(result: LoginResult)
    }

    companion object {
        private var TAG = "LoginClient"

        /**
         * Casts the global SDK instance to PrideraSdkImpl and returns its loginClient. Either cast
         * throws if the SDK was set up with a different implementation.
         */
        val instance: LoginClient
            get() = ((PrideraSdk.instance) as PrideraSdkImpl).loginClient as LoginClient
    }

    /**
     * Busy flag shared by login and bind. It is set on entry and cleared only in onLoginFinished
     * or onBindFinished, so a second call made before the listener fires is ignored.
     */
    private var mIsRunning = false
    /**
     * Last successful login, written in receiveLoginResponse. bind, the bind senders and
     * setLoginSuccessResult all dereference it with !!, so they depend on a prior successful
     * login.
     */
    private var mLoginResult: LoginResult? = null
    /**
     * Kept from the Google flow so that setLoginSuccessResult can read the account email as the
     * display name. Cleared when the player logs out of Google.
     */
    private var mGoogleSignInResult: GoogleSignInResult? = null

    /**
     * Unmatched values fall back to UNKNOWN. For example, 87 gives TOKEN and 5 gives UNKNOWN, so
     * an unknown value from a server reply never throws.
     */
    fun getTypeByValue(v: Int): Type {
        return when (v) {
            Type.UNKNOWN.value -> Type.UNKNOWN
            Type.JBID.value -> Type.JBID
            Type.FACEBOOK.value -> Type.FACEBOOK
            Type.GOOGLE.value -> Type.GOOGLE
            Type.IOS_GAME_CENTER.value -> Type.IOS_GAME_CENTER
            Type.INAPP_GUEST.value -> Type.INAPP_GUEST
            Type.TOKEN.value -> Type.TOKEN
            else -> Type.UNKNOWN
        }
    }

    /**
     * Returns silently without calling the listener if a login or bind is already running.
     */
    fun guestLogin(guestId: String, listener: OnLoginFinishedListener) {
        if (mIsRunning) {
            return
        }
        mIsRunning = true

        mNotifier.postLogDebug(TAG, String.format("login -type(%d)", Type.INAPP_GUEST.value))
        // Only the value returned by MD5.toString is sent, in both branches below; the raw guestId
        // never reaches the request.
        val targetGuestId = MD5.toString(guestId)
        val apiConnectionInfo = ApiExtension.getApiConnectionInfo(mSdk.applicationContext, ApiExtension.ApiType.LoginByGuest)
        // A configured extension endpoint takes priority. Without one, the guest login goes
        // through the v5 ThirdPartyLogin command with empty email and extentInfo.
        if (null != apiConnectionInfo) {
            mNotifier.postLogInfo(TAG, "api ${apiConnectionInfo.name}, version ${apiConnectionInfo.version}")
            sendJapiExtensionLoginByGuestRequest(Type.INAPP_GUEST, targetGuestId!!, apiConnectionInfo, listener)
        } else {
            sendJapiRequest(Type.INAPP_GUEST, targetGuestId, "", "", listener)
        }
    }

    /**
     * Only FACEBOOK and GOOGLE start a provider flow. Every other type finishes at once through
     * onLoginFailed, which also clears the busy flag and calls the listener.
     */
    fun thirdPartyLogin(activity: Activity, loginType: Type, listener: OnLoginFinishedListener) {
        if (mIsRunning) {
            return
        }
        mIsRunning = true

        mNotifier.postLogDebug(TAG, "login -type(${loginType.value})")
        when (loginType) {
            Type.FACEBOOK -> loginWithFacebook(activity, listener)
            Type.GOOGLE -> loginWithGoogle(activity, listener)

            Type.JBID, Type.IOS_GAME_CENTER, Type.INAPP_GUEST -> {
                val errorCode = LoginResult.ErrorCode.JB_BIND_INVALID_TYPE.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }

            else -> {
                val errorCode = LoginResult.ErrorCode.JB_LOGIN_INVALID_TYPE.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }
        }
    }

    /**
     * Reports a login from a jbsn and token the caller already has, without any network round
     * trip. It leaves mIsRunning and mLoginResult unchanged, so a later logout or bind does not
     * see this login.
     */
    fun tokenLogin(jbsn: String, token: String) {
        mNotifier.postLoginSuccess(Type.TOKEN.value, jbsn, token)
        loginSuccessLog()
    }

    fun logout() {
        // Does nothing when no login has succeeded. Otherwise it signs out of the provider that
        // was used and then forgets the stored result.
        val tmpLoginResult = mLoginResult ?: return

        logout(tmpLoginResult.loginType)
        mLoginResult = null
    }

    /**
     * Signs out only of the external provider. Callers decide whether to clear mLoginResult, and
     * the failure paths in receiveLoginResponse and receiveBindResponse do not.
     */
    private fun logout(loginType: Type) {
        when (loginType) {
            Type.FACEBOOK -> FacebookAdapter.instance.logout()
            // The cached Google result is dropped first, so a later setLoginSuccessResult cannot
            // pick up this account's email.
            Type.GOOGLE -> {
                mGoogleSignInResult = null
                GoogleSignInAdapter.instance.signOut()
            }
            Type.JBID, Type.IOS_GAME_CENTER, Type.INAPP_GUEST -> {
                mNotifier.postLogError(TAG, "guest login logout")
            }
            else -> {
                mNotifier.postLogError(TAG, "log out failed with wrong loginType($loginType)")
            }
        }
    }

    /**
     * Each of the three Facebook outcomes leads to a listener call. Success continues with a
     * server request, while cancel and error map to their own error codes.
     */
    private fun loginWithFacebook(activity: Activity, listener: OnLoginFinishedListener?) {
        FacebookAdapter.instance.login(activity, object : FacebookAdapter.OnLoginFinishedListener {
            override fun onSuccess(publicProfile: FacebookAdapter.PublicProfile) {
                sendLoginRequestWithFacebook(publicProfile, listener)
            }

            override fun onCancel() {
                val errorCode = LoginResult.ErrorCode.JB_LOGIN_FACEBOOK_USER_CANCEL.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }

            override fun onError() {
                val errorCode = LoginResult.ErrorCode.JB_LOGIN_FACEBOOK_ERROR.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }
        })
    }

    /**
     * On the fallback path idsForBusiness is not sent, and tokenForBusiness travels as the
     * extentInfo field.
     */
    private fun sendLoginRequestWithFacebook(publicProfile: FacebookAdapter.PublicProfile, listener: OnLoginFinishedListener?) {
        val apiConnectionInfo = ApiExtension.getApiConnectionInfo(mSdk.applicationContext, ApiExtension.ApiType.LoginByFacebook)
        if (null != apiConnectionInfo) {
            mNotifier.postLogInfo(TAG, "api ${apiConnectionInfo.name}, version ${apiConnectionInfo.version}")
            sendJapiExtensionLoginByFacebookRequest(
                Type.FACEBOOK,
                publicProfile.id,
                publicProfile.email,
                publicProfile.idsForBusiness,
                publicProfile.tokenForBusiness,
                apiConnectionInfo,
                listener
            )
        } else {
            sendJapiRequest(
                Type.FACEBOOK,
                publicProfile.id,
                publicProfile.email,
                publicProfile.tokenForBusiness,
                listener
            )
        }
    }

    private fun loginWithGoogle(activity: Activity, listener: OnLoginFinishedListener?) {
        GoogleSignInAdapter.instance.signIn(activity, object : GoogleSignInAdapter.GoogleSignInListener {
            override fun onGoogleSignInResult(result: GoogleSignInResult) {
                // A failed sign-in ends the login here. mGoogleSignInResult is left as it was
                // because only successful results are stored.
                if (!result.isSuccess) {
                    val errorCode = LoginResult.ErrorCode.JB_LOGIN_GOOGLE_IS_NOT_SUCCESS.value
                    val errorMessage = getErrorMessageByErrorCode(errorCode)
                    onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
                } else {
                    // Must be stored before the server request. After a non-V3 success,
                    // setLoginSuccessResult reads the display name from this field with !!.
                    mGoogleSignInResult = result
                    sendLoginRequestWithGoogle(result.signInAccount!!, listener)
                }
            }
        })
    }

    private fun sendLoginRequestWithGoogle(account: GoogleSignInAccount, listener: OnLoginFinishedListener?) {
        val apiConnectionInfo = ApiExtension.getApiConnectionInfo(mSdk.applicationContext, ApiExtension.ApiType.LoginByGoogle)
        if (null != apiConnectionInfo) {
            mNotifier.postLogInfo(TAG, "api ${apiConnectionInfo.name}, version ${apiConnectionInfo.version}")
            // The extension path passes an empty playerID. Both id and email are asserted non-null
            // here, so a Google account without them throws.
            sendJapiExtensionLoginByGoogleRequest(Type.GOOGLE, account.id!!, account.email!!, "", apiConnectionInfo, listener)
        } else {
            sendJapiRequest(Type.GOOGLE, account.id, account.email, "", listener)
        }
    }

    /**
     * Default v5 login command. sourceId, email and extentInfo must be non-null, because the !!
     * below throws before anything is sent.
     */
    private fun sendJapiRequest(loginType: Type, sourceId: String?, email: String?, extentInfo: String?, listener: OnLoginFinishedListener?) {
        val apiConnectionInfo = mSdk.apiConnectionInfo
        // The returned connection supplies the timestamp placed in the payload, so the payload's
        // timestamp comes from the same object that sends it.
        val commandInfo = PrideraSdkApiConnection.makeJapiConnection(
            apiConnectionInfo.isConnectedTestServer,
            "api/v5/ThirdPartyLogin",
        )
        val api = LoginPostMarker.ThirdPartyLogin(
            apiConnectionInfo.gameName,
            loginType.value,
            sourceId!!,
            PrideraSdkApiConnection.CARRIER_ID,
            IpAddress.getLocalAddress(mSdk.applicationContext),
            email!!,
            extentInfo!!,
            CustomLocale.getCountryCode(),
            CustomLocale.getLanguageCode(),
            apiConnectionInfo.gameKey,
            commandInfo.timestamp,
        )
        // Gson serializes the ThirdPartyLogin object field by field into the JSON body that is
        // sent.
        val command = Gson().toJson(api)
        commandInfo.sendCommand(command, object : URLRequestCallback {
            override fun response(data: String?) {
                receiveLoginResponse(data, loginType, PrideraSdkApiConnection.Response.ApiVersion.V5, listener)
            }
        })
    }

    /**
     * Shared finish for every login path. A null reply or unparsable JSON becomes a local error
     * result, and a parsed reply is passed to the listener whether it reports success or failure.
     */
    private fun receiveLoginResponse(data: String?, loginType: Type, version: PrideraSdkApiConnection.Response.ApiVersion, listener: OnLoginFinishedListener?) {
        if (null == data) {
            val errorCode = LoginResult.ErrorCode.JB_LOGIN_INVALID_RESULT.value
            val errorMessage = getErrorMessageByErrorCode(errorCode)
            onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            return
        }

        try {
            val result = LoginResult(data, loginType, version)
            if (result.isSuccess) {
                // Stored before setLoginSuccessResult because that method reads the type and
                // display name target from mLoginResult.
                mLoginResult = result
                // V3 replies skip the display-name step. Any displayName they carry comes only
                // from LoginResult parsing.
                if (PrideraSdkApiConnection.Response.ApiVersion.V3 != version) {
                    setLoginSuccessResult()
                }
                val tmpLoginResult = mLoginResult!!
                // The first entry of the result data supplies the jbsn and token posted to
                // listeners of the SDK notifier.
                val tmpResultData = tmpLoginResult.resultDataArrayList!![0]
                val jbsn = tmpResultData.jbsn!!
                val token = tmpResultData.token!!
                mNotifier.postLoginSuccess(mLoginResult!!.loginType.value, jbsn, token)
                loginSuccessLog()
            } else {
                // A rejected login signs out of the provider that was just used, so the next
                // attempt starts a fresh provider session.
                logout(loginType)
            }
            // Called on both branches, which clears the busy flag.
            onLoginFinished(result, listener)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            val errorCode = LoginResult.ErrorCode.JB_LOGIN_INVALID_JSON.value
            val errorMessage = getErrorMessageByErrorCode(errorCode)
            onLoginFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
        }
    }

    /**
     * Facebook uses the profile name, Google uses the account email (empty string if null), and
     * every other type gets an empty string.
     */
    private fun setLoginSuccessResult() {
        when (mLoginResult!!.loginType) {
            Type.FACEBOOK -> {
                val user = FacebookAdapter.instance.user
                val displayName = if (user!!.name.length > 0) {
                    user.name
                } else { "" }
                mLoginResult!!.displayName = displayName
            }
            Type.GOOGLE -> {
                val displayName = mGoogleSignInResult!!.signInAccount!!.email
                mLoginResult!!.displayName = displayName ?: ""
            }
            else -> mLoginResult!!.displayName = ""
        }
    }

    /**
     * Turns a local error code into a LoginResult. The localized message goes to the listener, and
     * the debug message, looked up separately, only goes to the log.
     */
    private fun onLoginFailed(tag: ErrorCodeMessage.Tag, errorCode: Int, message: String?, listener: OnLoginFinishedListener?) {
        val debugMessage = getDebugMessageByErrorCode(errorCode)
        mNotifier.postLogDebug(TAG, "LoginFailed -msg: $debugMessage($errorCode)")

        onLoginFinished(LoginResult(tag, errorCode, message!!), listener)
    }

    /**
     * The flag is cleared before the listener runs, so a listener that immediately starts another
     * login is accepted.
     */
    private fun onLoginFinished(result: LoginResult, listener: OnLoginFinishedListener?) {
        mIsRunning = false
        listener?.onResult(result)
    }

    /**
     * The info log runs before the busy check, so dropped calls are still logged.
     */
    fun bind(activity: Activity, loginType: Type, listener: OnBindFinishedListener) {
        mNotifier.postLogInfo(TAG, "bind login type ${loginType.name}")

        if (mIsRunning) {
            return
        }
        mIsRunning = true

        val tmpLoginResult = mLoginResult
        // Binding attaches a provider to the account from the last successful login. Without one
        // it fails at once with JB_BIND_NOT_LOGIN and clears the busy flag.
        if (null == tmpLoginResult) {
            val errorCode = LoginResult.ErrorCode.JB_BIND_NOT_LOGIN.value
            val errorMessage = getErrorMessageByErrorCode(errorCode)
            onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            return
        }

        when (loginType) {
            Type.FACEBOOK -> bindWithFacebook(activity, listener)
            Type.GOOGLE -> bindWithGoogle(activity, listener)

            // Both branches report JB_BIND_INVALID_TYPE, so only FACEBOOK and GOOGLE can be bound.
            Type.JBID, Type.IOS_GAME_CENTER, Type.INAPP_GUEST -> {
                val errorCode = LoginResult.ErrorCode.JB_BIND_INVALID_TYPE.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }
            else -> {
                val errorCode = LoginResult.ErrorCode.JB_BIND_INVALID_TYPE.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }
        }
    }

    /**
     * Reuses the Facebook login flow, but cancel and error map to bind-specific codes and success
     * goes to the bind request.
     */
    private fun bindWithFacebook(activity: Activity, listener: OnBindFinishedListener?) {
        FacebookAdapter.instance.login(activity, object : FacebookAdapter.OnLoginFinishedListener {
            override fun onSuccess(publicProfile: FacebookAdapter.PublicProfile) {
                sendBindRequestWithFacebook(publicProfile, listener)
            }

            override fun onCancel() {
                val errorCode = LoginResult.ErrorCode.JB_BIND_FACEBOOK_USER_CANCEL.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }

            override fun onError() {
                val errorCode = LoginResult.ErrorCode.JB_BIND_FACEBOOK_ERROR.value
                val errorMessage = getErrorMessageByErrorCode(errorCode)
                onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            }
        })
    }

    /**
     * Unlike login, a successful Google bind does not store the sign-in result, so the display
     * name of the current login is unaffected.
     */
    private fun bindWithGoogle(activity: Activity, listener: OnBindFinishedListener?) {
        GoogleSignInAdapter.instance.signIn(activity, object : GoogleSignInAdapter.GoogleSignInListener {
            override fun onGoogleSignInResult(result: GoogleSignInResult) {
                if (!result.isSuccess) {
                    mNotifier.postLogError(TAG, "google sign-in failed - ${result.status}")

                    val errorCode = LoginResult.ErrorCode.JB_BIND_GOOGLE_IS_NOT_SUCCESS.value
                    val errorMessage = getErrorMessageByErrorCode(errorCode)
                    onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
                } else {
                    sendBindRequestWithGoogle(result.signInAccount!!, listener)
                }
            }
        })
    }

    /**
     * Same dispatch as the Facebook login. A configured BindByFacebook extension takes priority;
     * otherwise the v5 binding command is sent with tokenForBusiness as extentInfo.
     */
    private fun sendBindRequestWithFacebook(publicProfile: FacebookAdapter.PublicProfile, listener: OnBindFinishedListener?) {
        val apiConnectionInfo = ApiExtension.getApiConnectionInfo(mSdk.applicationContext, ApiExtension.ApiType.BindByFacebook)
        if (null != apiConnectionInfo) {
            mNotifier.postLogInfo(TAG, "api ${apiConnectionInfo.name}, version ${apiConnectionInfo.version}")
            sendJapiExtensionBindByFacebookRequest(
                Type.FACEBOOK,
                publicProfile.id,
                publicProfile.email,
                publicProfile.idsForBusiness,
                publicProfile.tokenForBusiness,
                apiConnectionInfo,
                listener
            )
        } else {
            sendBindRequest(
                Type.FACEBOOK,
                publicProfile.id,
                publicProfile.email,
                publicProfile.tokenForBusiness,
                listener
            )
        }
    }

    /**
     * Google binding has no extension check and always uses the v5 ThirdPartyBinding command.
     */
    private fun sendBindRequestWithGoogle(account: GoogleSignInAccount, listener: OnBindFinishedListener?) {
        sendBindRequest(Type.GOOGLE, account.id, account.email, "", listener)
    }

    private fun sendBindRequest(
        loginType: Type,
        sourceId: String?,
        email: String?,
        extentInfo: String?,
        listener: OnBindFinishedListener?
    ) {
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val commandInfo = PrideraSdkApiConnection.makeJapiConnection(
            apiConnectionInfo.isConnectedTestServer,
            "api/v5/ThirdPartyBinding",
        )
        // The jbsn comes from the first result entry of the stored login. It is also passed on to
        // receiveBindResponse so that the success notification names the same account.
        val tmpLoginResult = mLoginResult
        val tmpResultData = tmpLoginResult!!.resultDataArrayList!![0]
        val jbsn = tmpResultData.jbsn!!
        val api = LoginPostMarker.ThirdPartyBinding(
            apiConnectionInfo.gameName,
            jbsn,
            loginType.value,
            sourceId!!,
            PrideraSdkApiConnection.CARRIER_ID,
            IpAddress.getLocalAddress(mSdk.applicationContext),
            email!!,
            extentInfo!!,
            apiConnectionInfo.gameKey,
            commandInfo.timestamp,
        )
        val command = Gson().toJson(api)
        commandInfo.sendCommand(command, object : URLRequestCallback {
            override fun response(data: String?) {
                receiveBindResponse(data, loginType, jbsn, PrideraSdkApiConnection.Response.ApiVersion.V5, listener)
            }
        })
    }

    /**
     * A successful bind posts a login-success notification with an empty token but does not
     * replace mLoginResult. A failed bind signs out of the provider just used for binding.
     */
    private fun receiveBindResponse(data: String?, loginType: Type, jbsn: String, version: PrideraSdkApiConnection.Response.ApiVersion, listener: OnBindFinishedListener?) {
        if (null == data) {
            mNotifier.postLogError(TAG, "japi result data is null")

            val errorCode = LoginResult.ErrorCode.JB_BIND_INVALID_RESULT.value
            val errorMessage = getErrorMessageByErrorCode(errorCode)
            onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
            return
        }

        try {
            val result = LoginResult(data, loginType, version)
            if (result.isSuccess) {
                mNotifier.postLoginSuccess(loginType.value, jbsn, "")
            } else {
                logout(loginType)
            }
            onBindFinished(result, listener)
        } catch (ex: JSONException) {
            ex.printStackTrace()

            mNotifier.postLogError(TAG, "json parse failed!")

            val errorCode = LoginResult.ErrorCode.JB_BIND_INVALID_JSON.value
            val errorMessage = getErrorMessageByErrorCode(errorCode)
            onBindFailed(ErrorCodeMessage.Tag.JB, errorCode, errorMessage, listener)
        }
    }

    /**
     * Mirrors onLoginFailed for bind listeners. The debug text is logged and the localized message
     * is returned in the result.
     */
    private fun onBindFailed(tag: ErrorCodeMessage.Tag, errorCode: Int, message: String?, listener: OnBindFinishedListener?) {
        val debugMessage = getDebugMessageByErrorCode(errorCode)
        mNotifier.postLogDebug(TAG, "BindFailed -msg: $debugMessage($errorCode)")
        onBindFinished(LoginResult(tag, errorCode, message!!), listener)
    }

    /**
     * Clears the same flag as onLoginFinished, so a finished bind also unblocks logins.
     */
    private fun onBindFinished(result: LoginResult, listener: OnBindFinishedListener?) {
        mIsRunning = false
        listener?.onResult(result)
    }

    /**
     * Looks up the player-facing text in the SDK's game language, always under the JB tag.
     */
    private fun getErrorMessageByErrorCode(errorCode: Int): String {
        return ErrorCodeMessage.getErrorMessage(mSdk.applicationContext, mSdk.gameLanguage, ErrorCodeMessage.Tag.JB, errorCode)
    }

    private fun getDebugMessageByErrorCode(errorCode: Int): String {
        return ErrorCodeMessage.getDebugMessage(mSdk.applicationContext, ErrorCodeMessage.Tag.JB, errorCode)
    }

    /**
     * Sends a log entry after each login success. Its message is a one-field JSON object whose Now
     * value is the device's current local time, formatted as yyyy-MM-dd HH:mm:ss.
     */
    private fun loginSuccessLog() {
        val sdk = mSdk
        val id = "9002"
        val step = "1"
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val message = String.format("{\"Now\":\"%s\"}", now)
        val parameters = PrideraSdkApiConnection.LogParameters(sdk, id, step, message, "v5.1.2")
        PrideraSdkApiConnection.sendLog(parameters)
    }

    //==============================================================================
    //JAPI Extension Implement - Login and Bind
    //==============================================================================
    private fun sendJapiExtensionLoginByGuestRequest(loginType: Type, sourceId: String, apiExtensionData: ApiExtensionData, listener: OnLoginFinishedListener?) {
        // The extension senders share one pattern: choose the japitest or japi host from the
        // test-server flag, append the configured path, and post URL-encoded fields stamped with
        // the connection's own timestamp.
        val apiConnectionInfo = mSdk.apiConnectionInfo

        val url = if (apiConnectionInfo.isConnectedTestServer) apiExtensionData.japitest else apiExtensionData.japi
        val path = apiExtensionData.path
        val connectionInfo = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            url,
            path,
        )
        val parameters = ApiExtensionPostMarker.getLoginByGuestV3Post(
            sourceId,
            PrideraSdkApiConnection.CARRIER_ID.toString(),
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connectionInfo.timestamp,
        )

        connectionInfo.sendCommand(URLRequest.PostType.URLEncode, parameters, object : URLRequestCallback {
            override fun response(data: String?) {
                // Extension replies are parsed as V3, which makes receiveLoginResponse skip
                // setLoginSuccessResult.
                receiveLoginResponse(data, loginType, PrideraSdkApiConnection.Response.ApiVersion.V3, listener)
            }
        })
    }

    /**
     * Unlike the v5 fallback, this path sends both idsForBusiness and tokenForBusiness, plus the
     * device's local address.
     */
    private fun sendJapiExtensionLoginByFacebookRequest(loginType: Type, sourceId: String, email: String, idsForBusiness: String, tokenForBusiness: String, apiExtensionData: ApiExtensionData, listener: OnLoginFinishedListener?) {
        val apiConnectionInfo = mSdk.apiConnectionInfo

        val url = if (apiConnectionInfo.isConnectedTestServer) apiExtensionData.japitest else apiExtensionData.japi
        val path = apiExtensionData.path
        val connectionInfo = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            url,
            path,
        )
        val parameters = ApiExtensionPostMarker.getLoginByFacebookV3Post(
            PrideraSdkApiConnection.CARRIER_ID.toString(),
            sourceId,
            email,
            IpAddress.getLocalAddress(mSdk.applicationContext),
            idsForBusiness,
            tokenForBusiness,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connectionInfo.timestamp,
        )

        connectionInfo.sendCommand(URLRequest.PostType.URLEncode, parameters, object : URLRequestCallback {
            override fun response(data: String?) {
                receiveLoginResponse(data, loginType, PrideraSdkApiConnection.Response.ApiVersion.V3, listener)
            }
        })
    }

    /**
     * Google login over the extension endpoint. playerID is forwarded as given, and the only
     * caller passes an empty string.
     */
    private fun sendJapiExtensionLoginByGoogleRequest(loginType: Type, sourceID: String, email: String, playerID: String, apiExtensionData: ApiExtensionData, listener: OnLoginFinishedListener?) {
        val apiConnectionInfo = mSdk.apiConnectionInfo

        val url = if (apiConnectionInfo.isConnectedTestServer) apiExtensionData.japitest else apiExtensionData.japi
        val path = apiExtensionData.path
        val connectionInfo = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            url,
            path,
        )
        val parameters = ApiExtensionPostMarker.getLoginByGoogleV3Post(
            PrideraSdkApiConnection.CARRIER_ID.toString(),
            sourceID,
            email,
            IpAddress.getLocalAddress(mSdk.applicationContext),
            playerID,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connectionInfo.timestamp,
        )

        connectionInfo.sendCommand(URLRequest.PostType.URLEncode, parameters, object : URLRequestCallback {
            override fun response(data: String?) {
                receiveLoginResponse(data, loginType, PrideraSdkApiConnection.Response.ApiVersion.V3, listener)
            }
        })
    }

    /**
     * Needs a stored login, since the jbsn is read from mLoginResult with !!. bind guarantees this
     * by checking mLoginResult before any provider flow starts.
     */
    private fun sendJapiExtensionBindByFacebookRequest(loginType: Type, sourceId: String, email: String, idsForBusiness: String, tokenForBusiness: String, apiExtensionData: ApiExtensionData, listener: OnBindFinishedListener?) {
        val apiConnectionInfo = mSdk.apiConnectionInfo

        val url = if (apiConnectionInfo.isConnectedTestServer) apiExtensionData.japitest else apiExtensionData.japi
        val path = apiExtensionData.path
        val connectionInfo = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            url,
            path,
        )
        val tmpLoginResult = mLoginResult!!
        val tmpResultData = tmpLoginResult.resultDataArrayList!![0]
        val jbsn = tmpResultData.jbsn!!
        val parameters = ApiExtensionPostMarker.getBindByFacebookV3Post(
            apiConnectionInfo.gameName,
            jbsn,
            sourceId,
            tokenForBusiness,
            email,
            IpAddress.getLocalAddress(mSdk.applicationContext),
            idsForBusiness,
            apiConnectionInfo.gameKey,
            connectionInfo.timestamp,
        )

        connectionInfo.sendCommand(URLRequest.PostType.URLEncode, parameters, object : URLRequestCallback {
            override fun response(data: String?) {
                // The reply is parsed as V3 and the jbsn read above is passed along, so the
                // success notification refers to the account the bind was sent for.
                receiveBindResponse(data, loginType, jbsn, PrideraSdkApiConnection.Response.ApiVersion.V3, listener)
            }
        })
    }
}
