/*
 * Asks the server which verifications the current account has passed, then reports a status for
 * every name the caller asked about to the caller's listener. Only one request is accepted at a
 * time. The first request, or the first after a login success, sends a signed POST and caches the
 * names the server marked true. Later requests answer from that cache with no network call. Every
 * path ends in onFinished, which frees the slot for the next request. Every failure reports each
 * requested name as false.
 */
package tw.com.pridera.sdk.av

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkProject
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners
import tw.com.pridera.sdk.utility.net.URLRequestCallback

class AccountVerification(sdk: PrideraSdkImpl) : PrideraSdkProject(sdk) {

    // ===== public method ====

    fun checkVerificationStatus(params: AVParameters) {
        // While a request is pending, later calls return at once and their listener is never
        // called.
        if (mParams != null) {
            return
        }

        mParams = params
        if (!mIsFirstTimeAsk) {
            checkDataWithJapicoreResult()
        } else {
            sendAccountVerificationRequest()
        }
    }

    // ===== private method ====

    private fun sendAccountVerificationRequest() {
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiConnection(apiConnectionInfo.isConnectedTestServer,
                "api/v5/AccountVerification")
        // The !! holds because mParams was set just before this method is called.
        val avPostMarker = AVPostMarker(mSdk.prideraSN, mParams!!.userInfo, apiConnectionInfo.gameName,
                apiConnectionInfo.gameKey, connection.timestamp)
        connection.sendCommand(Gson().toJson(avPostMarker), object : URLRequestCallback {
            override fun response(data: String?) {
                onJapiCoreResponse(data)
            }
        })
    }

    private fun onJapiCoreResponse(data: String?) {
        if (data == null) {
            mNotifier.postLogDebug(TAG, "japiCore response data is null")
            onFinished(onFailed())
            return
        }

        try {
            // If the V5 envelope reports failure, its message is logged and every requested name
            // is reported as false.
            val responseFormat = PrideraSdkApiConnection.Response(data, PrideraSdkApiConnection.Response.ApiVersion.V5)
            if (!responseFormat.isSuccess) {
                mNotifier.postLogError(TAG, responseFormat.message)
                onFinished(onFailed())
                return
            }

            // { "verification": true/false, ...}
            val jsonObject = JSONObject(responseFormat.data)
            // Only keys whose value is true are kept. For example, {"email":true,"phone":false}
            // adds just "email". A value that is not a boolean throws JSONException in getBoolean,
            // and that fails the whole request. The cache is only added to here, never cleared.
            val keys = jsonObject.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                if (jsonObject.getBoolean(key)) {
                    mVerificationList.add(key)
                }
            }
            // Only a query that succeeded is cached; a failed one is asked again next time.
            mIsFirstTimeAsk = false

            checkDataWithJapicoreResult()
        } catch (e: JSONException) {
            mNotifier.postLogError(TAG, String.format("japicore response - json parse failed ( %s ))!!", data))
            onFinished(onFailed())
        }

    }

    private fun checkDataWithJapicoreResult() {
        val verificationResultList = HashSet<VerificationStatus>()
        val checkList = mParams?.verificationCheckList

        // A null or empty check list gives an empty set from onFailed. The listener therefore gets
        // an empty result.
        if (checkList == null || checkList.isEmpty()) {
            mNotifier.postLogDebug(TAG, "empty set")
            onFinished(onFailed())
            return
        }

        for (verification in checkList) {
            // return all keys
            val status: VerificationStatus = if (mVerificationList.contains(verification)) {
                VerificationStatus(verification, true)
            } else {
                VerificationStatus(verification, false)
            }
            verificationResultList.add(status)
        }

        onFinished(verificationResultList)
    }

    private fun onFailed(): Set<VerificationStatus> {
        val errorList = HashSet<VerificationStatus>()
        // This relies on mParams being non-null, which is true while a request is pending.
        if (mParams!!.verificationCheckList != null) {
            for (key in mParams!!.verificationCheckList!!) {
                errorList.add(VerificationStatus(key, false))
            }
        }
        return errorList
    }

    /**
     * The listener runs before mParams is cleared. A checkVerificationStatus call made inside
     * onResult is therefore dropped.
     */
    private fun onFinished(verifications: Set<VerificationStatus>) {
        mParams?.listener?.onResult(verifications)
        mParams = null
    }

    // ===== data ====

    private var mParams: AVParameters? = null

    private val TAG = "AccountVerification"
    private var mIsFirstTimeAsk = true // use in-app value
    private val mVerificationList = HashSet<String>()

    // ===== can be accessed from outside ====

    data class AVParameters(var userInfo: List<UserInfo>,
                            val verificationCheckList: Set<String>?,
                            val listener: OnVerificationFinishedListener)

    data class UserInfo(var SourceType: Int, var SourceID: String)

    interface OnVerificationFinishedListener {
        fun onResult(result: Set<VerificationStatus>)
    }

    data class VerificationStatus(val verification: String, val verifyStatus: Boolean)

    companion object {
        /**
         * The cast throws ClassCastException if the SDK instance is not a PrideraSdkImpl.
         */
        val instance: AccountVerification
            get() {
                val sdk = PrideraSdk.instance
                return (sdk as PrideraSdkImpl).accountVerification as AccountVerification
            }
    }

    private val mLoginSuccessListener = object : PrideraSdkListeners.LoginSuccessListener {
        override fun onLoginSuccess() {
            // Forces the next request back to the server, so a new account never sees the previous
            // account's cached results.
            mIsFirstTimeAsk = true
            if (!mVerificationList.isEmpty()) {
                mVerificationList.clear()
            }
            mNotifier.postLogInfo(TAG, "reset account verification")
        }
    }

    init {
        // This init block comes after the listener property, so the listener is already built when
        // it is registered. Placed earlier, it would register null.
        mListeners.register(mLoginSuccessListener)
    }
}
