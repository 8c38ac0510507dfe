/*
 * Wraps the reply of a login call. The success constructor builds a LoginResultParser, from the
 * JSON body for V5 or from the message for V3. The public getters then read the first ResultData
 * entry of that parser. The error constructor records only a tag, code and message, and toString
 * joins these.
 */
package tw.com.pridera.sdk.login

import com.google.gson.Gson

import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection
import tw.com.pridera.sdk.utility.locale.ErrorCodeMessage

class LoginResult : PrideraSdkApiConnection.Response {
    private var mLoginType = LoginClient.Type.UNKNOWN
    private var mDisplayName = ""
    private var mTag = ErrorCodeMessage.Tag.NET

    private val RESULT_DATA_INDEX_JBSN = 0
    private val RESULT_DATA_INDEX_JBTOKEN = 1
    var prideraSN: String? = ""
        get() = mResultParser?.resultData?.get(0)?.jbsn
        private set

    var loginType: LoginClient.Type = LoginClient.Type.UNKNOWN
        get() = mLoginType
        private set
    var prideraToken: String? = ""
        get() = mResultParser?.resultData?.get(0)?.token
        private set
    /**
     * The initializer is never read back. The getter returns mTag live, so the error constructor's
     * tag shows up here.
     */
    var tag: ErrorCodeMessage.Tag = mTag
        get() = mTag
        private set
    private var mResultParser: LoginResultParser? = null
    var resultDataArrayList: ArrayList<ResultData>? = null
        get() = mResultParser?.resultData
        private set
    var displayName: String
        get() = mDisplayName
        /**
         * Only code in the same module can set the name. It stays "" until then.
         */
        internal set(name) { mDisplayName = name }

    data class ResultData(
        val jbsn:  String?,
        val sourceType:  Int,
        val sourceID:  String,
        val eMail: String?,
        val token: String?
    )

    data class LoginResultParser(
        val resultData: ArrayList<ResultData>?,
        val resultCode: Int,
        val resultMessage: String?,
        val timeStamp: String?,
        val sign: String?
    )

    /**
     * Login failures use -30xx and bind failures use -31xx, both below JB_ERROR_BASE.
     */
    enum class ErrorCode(val value: Int) {
        JB_ERROR_BASE(-3000),
        JB_LOGIN_FACEBOOK_USER_CANCEL(-3010),
        JB_LOGIN_FACEBOOK_ERROR(-3011),
        JB_LOGIN_GOOGLE_IS_NOT_SUCCESS(-3020),
        JB_LOGIN_GAME_CENTER_ERROR(-3030),
        JB_LOGIN_INVALID_TYPE(-3051),
        JB_LOGIN_INVALID_RESULT(-3052),
        JB_LOGIN_INVALID_JSON(-3053),
        JB_BIND_FACEBOOK_USER_CANCEL(-3110),
        JB_BIND_FACEBOOK_ERROR(-3111),
        JB_BIND_GOOGLE_IS_NOT_SUCCESS(-3120),
        JB_BIND_GAME_CENTER_ERROR(-3130),
        JB_BIND_NOT_LOGIN(-3150),
        JB_BIND_INVALID_TYPE(-3151),
        JB_BIND_INVALID_RESULT(-3152),
        JB_BIND_INVALID_JSON(-3153)
    }

    constructor(response: String, loginType: LoginClient.Type, version: PrideraSdkApiConnection.Response.ApiVersion) : super(response, version) {
        // On failure no parser is built, so prideraSN, prideraToken and resultDataArrayList are
        // null.
        if (!isSuccess) {
            return
        }
        // Set only on success, so failed results report UNKNOWN.
        this.mLoginType = loginType
        if (PrideraSdkApiConnection.Response.ApiVersion.V5 == version) {
            // Gson maps JSON keys onto the parser's property names, so a renamed property is left
            // null or zero.
            mResultParser = Gson().fromJson(response, LoginResultParser::class.java)
        } else if (PrideraSdkApiConnection.Response.ApiVersion.V3 == version) {
            // V3 responses carry "jbsn,token" in the message
            val prideraResponse = message.split(",").toTypedArray()
            // A message with no comma throws on index 1. For example, "123,abc" gives jbsn "123"
            // and token "abc".
            val tempJbSn = prideraResponse[RESULT_DATA_INDEX_JBSN]
            val tempToken = prideraResponse[RESULT_DATA_INDEX_JBTOKEN]
            // V3 has no source type, source ID or email, so placeholders are used.
            val resultData = ResultData(tempJbSn, LoginClient.Type.UNKNOWN.value, "", "", tempToken)
            val resultDataArrayList = ArrayList<ResultData>()
            resultDataArrayList.add(resultData)
            // Any other version leaves mResultParser null.
            mResultParser = LoginResultParser(resultDataArrayList, code, message, "", "")
        }
    }

    constructor(tag: ErrorCodeMessage.Tag, code: Int, message: String) : super(code, message) {
        this.mTag = tag
    }

    override fun toString(): String {
        // The tag and code are written back to back inside the parentheses, after the message.
        return "$message($mTag$code)"
    }
}
