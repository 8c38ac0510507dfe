/*
 * Runs Google Play purchases for the SDK and settles each one with the game's backend. A purchase
 * starts in launchPurchaseFlow, which asks the backend for a trade ID. It then queries the SKU
 * details and opens the Play billing flow with the SDK serial number and trade ID attached.
 * onPurchasesUpdated then acknowledges the purchase, sends the receipt for verification and
 * consumes it, and onIabPurchaseFinished delivers one result to the caller's listener. Purchases
 * found with no launch in progress, after game extra params are set or on revalidateReceipt, go to
 * a promo-code or consume endpoint and are consumed once the server answers. The trade ID,
 * receipt, consume and promo-code calls each use a built-in v5 JSON endpoint, or a URL-encoded
 * extension endpoint when ApiExtension returns connection info for that call.
 */
package tw.com.pridera.sdk.inappbilling

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkProject
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection.Response
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners.SetGameExtraParamsListener
import tw.com.pridera.sdk.inappbilling.IABPostMarker.AndroidConsume
import tw.com.pridera.sdk.inappbilling.IABPostMarker.AndroidIABRV
import tw.com.pridera.sdk.inappbilling.IABPostMarker.AndroidPromoCode
import tw.com.pridera.sdk.inappbilling.IABPostMarker.GetTradeID
import tw.com.pridera.sdk.inappbilling.InAppBillingResult.ErrorCode
import tw.com.pridera.sdk.utility.apiconnection.ApiExtension
import tw.com.pridera.sdk.utility.apiconnection.ApiExtension.ApiType
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionData
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionPostMarker
import tw.com.pridera.sdk.utility.locale.ErrorCodeMessage
import tw.com.pridera.sdk.utility.net.URLRequest
import tw.com.pridera.sdk.utility.net.URLRequestCallback
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Registers itself as the BillingClient's PurchasesUpdatedListener, so results of the Play billing
 * flow arrive through onPurchasesUpdated.
 */
class InAppBilling internal constructor(sdk: PrideraSdkImpl) : PrideraSdkProject(sdk), PurchasesUpdatedListener {
    /**
     * Gets the outcome of a launched purchase from onIabPurchaseFinished: the result code, a
     * localized message, the game order id, the product id and any payload read from the verify
     * response.
     */
    interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: InAppBillingPurchaseResult)
    }

    /**
     * Request for one purchase, kept in mPurchaseParameters from launch until it finishes.
     * gameOrderId, productId and payload go into the trade ID request, skuType picks the SKU query
     * type and the receipt endpoint, and oldsku is passed on only when skuType is not INAPP.
     */
    class PurchaseParameters {
        var listener: OnIabPurchaseFinishedListener? = null
        var oldsku: String? = null
        var gameOrderId = ""
        var productId = ""
        var payload = ""
        /**
         * INAPP by default; SUBS selects the AndroidSubIABRV endpoint and lets a successful verify
         * finish without consuming.
         */
        @SkuType
        var skuType = BillingClient.SkuType.INAPP
    }

    interface ServiceConnectedListener {
        fun onServiceConnected(resultCode: Int)
    }

    private val mActivity: Activity
    /**
     * Set only by dispose; once true, launches, consume passes and late server replies are
     * ignored.
     */
    private var mDisposed = false
    /**
     * True between a successful setup and the next disconnect; executeServiceRequest reads it to
     * decide between running a request now and reconnecting first.
     */
    private var mIsServiceConnected = false
    /**
     * Becomes true on the first successful setup and is never cleared here; launchPurchaseFlow and
     * consumeProcessInternal both refuse to run until then.
     */
    private var mInitialization = false
    private var mTransactionId = ""
    /**
     * Payload read from a V5 verify response; it is passed to the listener and reset to empty when
     * the purchase finishes.
     */
    private var mPayloadFromJApi = ""
    /**
     * Non-null only while a purchase is in flight, from launchPurchaseFlow until
     * onIabPurchaseFinished. A second launch is refused while it is set. Its nullness decides
     * whether handlePurchase and the consume listener treat a purchase as the launched one or as a
     * recovered one.
     */
    private var mPurchaseParameters: PurchaseParameters? = null
    /**
     * Verify response held between the receipt check and the consume, so that
     * handleConsumeProcessPurchaseResponse can still report a failed verify after the token is
     * consumed.
     */
    private var mVerifyReceiptResponse: VerifyReceiptResponse? = null

    /**
     * Response that also tells whether the raw JSON carries the result-code key; both receive
     * methods treat a missing key as a bad response.
     */
    private inner class VerifyReceiptResponse(
        response: String,
        apiVersion: PrideraSdkApiConnection.Response.ApiVersion
    ) : Response(response, apiVersion) {
        internal fun hasResultCode(): Boolean {
            return mJsonObject.has(RESPONSE_KEY_RESULT_CODE)
        }
    }

    /**
     * Last setup response code from the billing service; it stays at -1 until the first
     * onBillingSetupFinished and is then overwritten on every setup attempt, failed or not.
     */
    var billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED
        private set
    private var mBillingClient: BillingClient? = null

    /**
     * When the game sets its extra params, runs a pass over owned purchases, since the promo-code
     * path in verifyReceipt cannot send without gameExtraParams.
     */
    private val mSetGameExtraParamsListener: SetGameExtraParamsListener =
        object : SetGameExtraParamsListener {
            override fun onSetGameExtraParams() {
                mNotifier.postLogInfo(TAG, "in-app billing on set game extra params")
                consumeProcessInternal()
            }
        }

    /**
     * Purchase tokens already passed to consumeAsync. The set is created lazily and never emptied
     * here, so one instance schedules each token for consumption at most once.
     */
    private var mTokensToBeConsumed: MutableSet<String>? = null

    /**
     * Registers the game-extra-params listener first, then builds a client with pending purchases
     * enabled and this class as its listener, and starts connecting at once.
     */
    init {
        mListeners.register(mSetGameExtraParamsListener)
        mNotifier.postLogDebug(TAG, "Creating Billing client.")
        mActivity = sdk.activity
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()
        // Runs only after a successful setup, through startServiceConnection.
        val onSuccess: Runnable = object : Runnable {
            override fun run() {
                mInitialization = true
                mNotifier.postLogDebug(TAG, "in-app billing service connected")
                mNotifier.postInAppBillingServiceConnected()
            }
        }
        startServiceConnection(onSuccess)
    }

    /**
     * Called by the BillingClient after a billing flow and also by onQueryPurchasesFinished. An OK
     * code with a list sends each purchase to handlePurchase. A cancel, or any other code,
     * including OK with a null list, finishes the in-flight purchase with an error; with none in
     * flight, onIabPurchaseFinished does nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        when {
            responseCode == BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
            responseCode == BillingResponseCode.USER_CANCELED -> {
                mNotifier.postLogInfo(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ERROR_USER_CANCELLED.value)
            }
            else -> {
                mNotifier.postLogWarning(TAG, "onPurchasesUpdated() got unknown resultCode: $responseCode")
                onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ERROR_UNKNOWN_PURCHASE_RESPONSE.value)
            }
        }
    }

    /**
     * Ignored after dispose or before setup has succeeded. Otherwise it calls queryPurchases,
     * which blocks the caller until the query thread and any synchronous server calls it makes are
     * done.
     */
    private fun consumeProcessInternal() {
        if (mDisposed) {
            return
        }
        if (!mInitialization) {
            return
        }
        queryPurchases()
    }

    private fun verifyReceipt(purchase: Purchase) {
        if (TextUtils.isEmpty(purchase.purchaseToken)) {
            return
        }
        val accountIdentifiers = purchase.accountIdentifiers
        if (TextUtils.isEmpty(accountIdentifiers?.obfuscatedProfileId)) {
            val apiConnectionInfo = ApiExtension.getApiConnectionInfo(
                mSdk.applicationContext, ApiType.PromoCode
            )
            if (apiConnectionInfo != null) {
                mNotifier.postLogInfo(TAG, "api " + apiConnectionInfo.name + ", version " + apiConnectionInfo.version)
                sendExtensionPromoCode(purchase, apiConnectionInfo)
            } else {
                sendVerifyReceiptRequest(purchase)
            }
        } else if (!TextUtils.isEmpty(mSdk.prideraSN)) {
            val apiConnectionInfo = ApiExtension.getApiConnectionInfo(
                mSdk.applicationContext, ApiType.Consume
            )
            if (apiConnectionInfo != null) {
                mNotifier.postLogInfo(TAG, "api " + apiConnectionInfo.name + ", version " + apiConnectionInfo.version)
                sendExtensionConsume(purchase, apiConnectionInfo)
            } else {
                sendVerifyReceiptRequestWithDeveloperPayload(purchase)
            }
        }
    }

    /**
     * Posts the original purchase JSON and signature to v5 AndroidConsume and waits for the reply.
     * When reached from queryPurchases this blocks that worker thread and not the caller's.
     */
    private fun sendVerifyReceiptRequestWithDeveloperPayload(purchase: Purchase) {
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiConnection(
            apiConnectionInfo.isConnectedTestServer, "api/v5/AndroidConsume"
        )
        val consume = AndroidConsume(
            purchase.originalJson,
            purchase.signature,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        val json = Gson().toJson(consume)
        receiveVerifyReceiptResponse(
            "sendVerifyReceiptRequestWithDeveloperPayload",
            connection.sendSynchronousCommand(json),
            purchase,
            PrideraSdkApiConnection.Response.ApiVersion.V5
        )
    }

    /**
     * Needs both the serial number and game extra params; without either it returns quietly and
     * leaves the purchase owned for a later pass. A null target server or role is sent as an empty
     * string.
     */
    private fun sendVerifyReceiptRequest(purchase: Purchase) {
        val prideraSN = mSdk.prideraSN
        if (TextUtils.isEmpty(prideraSN)) {
            return
        }
        val gameExtraParams = mSdk.gameExtraParams ?: return
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiConnection(
            apiConnectionInfo.isConnectedTestServer, "api/v5/AndroidPromoCode"
        )
        val code = AndroidPromoCode(
            prideraSN,
            (gameExtraParams.targetServer ?: ""),
            (gameExtraParams.targetRole ?: ""),
            purchase.originalJson,
            purchase.signature,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        val json = Gson().toJson(code)
        receiveVerifyReceiptResponse(
            "sendVerifyReceiptRequest",
            connection.sendSynchronousCommand(json),
            purchase,
            PrideraSdkApiConnection.Response.ApiVersion.V5
        )
    }

    /**
     * Handles replies on the recovered-purchase path. The purchase is consumed only when the reply
     * has a result code that is not the pending code. Any other result code, success or failure,
     * consumes it. A null, unparsable or codeless reply leaves it owned so the next pass can
     * retry. No listener is told.
     */
    private fun receiveVerifyReceiptResponse(
        sendFunction: String,
        data: String?,
        purchase: Purchase,
        apiVersion: PrideraSdkApiConnection.Response.ApiVersion
    ) {
        if (data == null) {
            mNotifier.postLogError(TAG, sendFunction + " failed (response is null)!!")
            return
        }
        try {
            val response = VerifyReceiptResponse(data, apiVersion)
            if (response.hasResultCode()) {
                // A pending receipt is left unconsumed so that a later pass sends it again.
                if (PROMO_CODE_VERIFY_RECEIPT_PENDING == response.code) {
                    mNotifier.postLogError(
                        TAG, String.format(
                            "%s failed (promo code verify receipt pending, not to consume ( %s ))!!",
                            sendFunction, data
                        )
                    )
                } else {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    consumeAsync(consumeParams)
                }
            } else {
                mNotifier.postLogError(
                    TAG, String.format("%s failed (bad response ( %s ))!!", sendFunction, data)
                )
            }
        } catch (e: JSONException) {
            mNotifier.postLogError(
                TAG, String.format(
                    "%s failed (json parse failed ( %s ))!!", sendFunction, data
                )
            )
            e.printStackTrace()
        }
    }

    /**
     * Single exit for an in-flight purchase; with none in flight it returns at once. The listener
     * is called before the state is cleared, so if the listener calls launchPurchaseFlow from
     * inside the callback, that launch is still refused. Clearing the parameters, payload and
     * verify response afterwards lets the next launch through.
     */
    private fun onIabPurchaseFinished(result: Int) {
        if (mPurchaseParameters == null) {
            return
        }
        if (mPurchaseParameters!!.listener != null) {
            val message = getErrorMessageByErrorCode(result)
            mNotifier.postLogDebug(TAG, getDebugMessageByErrorCode(result))
            mPurchaseParameters!!.listener!!.onIabPurchaseFinished(
                InAppBillingPurchaseResult(
                    result,
                    message,
                    mPurchaseParameters!!.gameOrderId,
                    mPurchaseParameters!!.productId,
                    mPayloadFromJApi
                )
            )
        }
        mPurchaseParameters = null
        mPayloadFromJApi = ""
        mVerifyReceiptResponse = null
    }

    /**
     * User-facing message for the code, localized to the game language under the JB tag.
     */
    private fun getErrorMessageByErrorCode(errorCode: Int): String {
        return ErrorCodeMessage.getErrorMessage(
            mSdk.applicationContext,
            mSdk.gameLanguage,
            ErrorCodeMessage.Tag.JB,
            errorCode
        )
    }

    /**
     * Debug text for the same code, without a language.
     */
    private fun getDebugMessageByErrorCode(errorCode: Int): String {
        return ErrorCodeMessage.getDebugMessage(
            mSdk.applicationContext, ErrorCodeMessage.Tag.JB, errorCode
        )
    }

    /**
     * Checks run in order. Disposed, null parameters or a purchase already in flight return with
     * no callback at all: a second call while the first is pending never hears back. After the
     * parameters are stored, every failure is reported through the listener. If all checks pass,
     * the trade ID is requested from the extension endpoint when configured, else from v5.
     */
    fun launchPurchaseFlow(purchaseParameters: PurchaseParameters?) {
        if (mDisposed) {
            return
        }
        if (purchaseParameters == null) {
            return
        }
        if (mPurchaseParameters != null) {
            return
        }
        mPurchaseParameters = purchaseParameters
        if (!mInitialization) {
            onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_BILLING_UNAVAILABLE.value)
            return
        }
        if (TextUtils.isEmpty(mSdk.prideraSN)) {
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_INVALID_JBSN.value)
            return
        }
        if (mSdk.gameExtraParams == null) {
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_INVALID_GAME_EXTRA_PARAMS.value)
            return
        }
        val apiConnectionInfo = ApiExtension.getApiConnectionInfo(
            mSdk.applicationContext, ApiType.GetTradeId
        )
        if (apiConnectionInfo != null) {
            mNotifier.postLogInfo(TAG, "api " + apiConnectionInfo.name + ", version " + apiConnectionInfo.version)
            sendExtensionTransactionIdRequest(apiConnectionInfo)
        } else {
            sendTransactionIdRequest()
        }
    }

    /**
     * Public trigger for the same owned-purchase pass that runs when game extra params are set.
     */
    fun revalidateReceipt() {
        consumeProcessInternal()
    }

    /**
     * Asynchronous v5 GetTradeID call carrying the serial number, order id, carrier id, product
     * id, target server and role, and the caller's payload; the reply is parsed with V5 rules.
     */
    private fun sendTransactionIdRequest() {
        val gameExtraParams = mSdk.gameExtraParams
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiConnection(
            apiConnectionInfo.isConnectedTestServer, "api/v5/GetTradeID"
        )
        val getTradeId = GetTradeID(
            mSdk.prideraSN,
            mPurchaseParameters!!.gameOrderId,
            PrideraSdkApiConnection.CARRIER_ID,
            mPurchaseParameters!!.productId,
            (gameExtraParams?.targetServer ?: ""),
            (gameExtraParams?.targetRole ?: ""),
            mPurchaseParameters!!.payload,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        val json = Gson().toJson(getTradeId)
        connection.sendCommand(json, object : URLRequestCallback {
            override fun response(response: String?) {
                receiveTransactionIdResponse(
                    response, PrideraSdkApiConnection.Response.ApiVersion.V5
                )
            }
        })
    }

    /**
     * V3 replies, from the extension call, carry the trade ID in message. V5 replies carry it as
     * "tradeID" inside the data JSON, and a missing key gives an empty string. Every failure,
     * including an empty ID, finishes the purchase with an error. On success, the SKU is queried
     * for the stored skuType.
     */
    private fun receiveTransactionIdResponse(
        data: String?, apiVersion: PrideraSdkApiConnection.Response.ApiVersion
    ) {
        if (mDisposed) {
            return
        }
        if (data == null) {
            mNotifier.postLogError(TAG, "receiveTransactionId failed (response is null)!!")
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_REQUEST_TRANSACTION_ID_FAILED.value)
            return
        }
        try {
            val response = Response(data, apiVersion)
            if (!response.isSuccess) {
                mNotifier.postLogError(
                    TAG, String.format("receiveTransactionId bad result ( %s )!!", response.message)
                )
                onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_REQUEST_TRANSACTION_ID_FAILED.value)
                return
            }
            mTransactionId =
                if (PrideraSdkApiConnection.Response.ApiVersion.V3 == apiVersion) response.message else JSONObject(
                    response.data
                ).optString("tradeID")
            if (TextUtils.isEmpty(mTransactionId)) {
                mNotifier.postLogError(TAG, "receiveTransactionId failed (transactionId is empty)!!")
                onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_REQUEST_TRANSACTION_ID_FAILED.value)
                return
            }
            if (mPurchaseParameters!!.skuType == BillingClient.SkuType.INAPP) {
                initiatePurchaseFlow(mPurchaseParameters!!.productId, mPurchaseParameters!!.skuType)
            } else {
                initiatePurchaseFlow(
                    mPurchaseParameters!!.productId,
                    mPurchaseParameters!!.oldsku,
                    mPurchaseParameters!!.skuType
                )
            }
        } catch (e: JSONException) {
            mNotifier.postLogError(
                TAG, String.format("receiveTransactionId failed (json parse failed ( %s ))!!", data)
            )
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_BAD_RESPONSE.value)
        }
    }

    /**
     * INAPP form, with no old SKU.
     */
    private fun initiatePurchaseFlow(skuId: String, @SkuType billingType: String) {
        initiatePurchaseFlow(skuId, null, billingType)
    }

    /**
     * Queries details for the one SKU. A non-OK query finishes the purchase as item unavailable,
     * and an OK result with a list moves on to purchase().
     */
    private fun initiatePurchaseFlow(
        skuId: String, oldSku: String?, @SkuType billingType: String
    ) {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(skuId)
        querySkuDetailsAsync(billingType, skuList, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                if (billingResult.responseCode != BillingResponseCode.OK) {
                    mNotifier.postLogError(TAG, "query sku detail error, code: " + billingResult.responseCode)
                    onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ITEM_UNAVAILABLE.value)
                    return
                }
                // Process the result.
                if (skuDetailsList == null) {
                    return
                }
                purchase(oldSku, billingResult, skuDetailsList)
            }
        })
    }

    // step 1
    private fun purchase(
        oldSku: String?,
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>
    ) {
        val onSuccess: Runnable = object : Runnable {
            override fun run() {
                val skuDetails = skuDetailsList[0]
                val flowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(mSdk.prideraSN)
                        .setObfuscatedProfileId(mTransactionId).build()
                mBillingClient!!.launchBillingFlow(mActivity, flowParams)
            }
        }
        executeServiceRequest(onSuccess)
    }

    // step 2
    private fun acknowledgePurchase(purchase: Purchase) {
        // Acknowledges with the purchase token. The receipt is sent on from the acknowledge
        // callback whatever result code it returns.
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        mBillingClient!!.acknowledgePurchase(
            acknowledgePurchaseParams,
            object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    // Uses the extension Iabrv endpoint with V3 parsing when configured; otherwise
                    // it uses the v5 receipt endpoint.
                    val apiConnectionInfo = ApiExtension.getApiConnectionInfo(
                        mSdk.applicationContext, ApiType.Iabrv
                    )
                    if (apiConnectionInfo != null) {
                        mNotifier.postLogInfo(
                            TAG, "api " + apiConnectionInfo.name + ", version " + apiConnectionInfo.version
                        )
                        sendExtensionIabrv(
                            purchase.originalJson, purchase.signature, apiConnectionInfo
                        )
                    } else {
                        sendVerifyReceiptRequest(purchase.originalJson, purchase.signature)
                    }
                }
            })
    }

    // step 3
    private fun sendVerifyReceiptRequest(purchaseData: String, dataSignature: String) {
        // Stops once disposed, because the reply would act on cleared state.
        if (mDisposed) {
            return
        }
        val purchase: Purchase
        // Rebuilds the Purchase from its JSON so that the reply handler has the token to consume.
        // A parse failure finishes the purchase as a bad Google response.
        purchase = try {
            Purchase(purchaseData, dataSignature)
        } catch (e: JSONException) {
            mNotifier.postLogError(
                TAG, String.format(
                    "requestVerifyReceipt failed (purchaseData parse json parse failed ( %s ))!!",
                    purchaseData
                )
            )
            onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ERROR_BAD_RESPONSE.value)
            return
        }
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection: PrideraSdkApiConnection
        val skuType = mPurchaseParameters!!.skuType
        // SUBS posts to AndroidSubIABRV. INAPP and any other type post to AndroidIABRV.
        when (skuType) {
            BillingClient.SkuType.SUBS -> connection = PrideraSdkApiConnection.makeJapiConnection(
                apiConnectionInfo.isConnectedTestServer, "api/v5/AndroidSubIABRV"
            )
            BillingClient.SkuType.INAPP -> connection = PrideraSdkApiConnection.makeJapiConnection(
                apiConnectionInfo.isConnectedTestServer, "api/v5/AndroidIABRV"
            )
            else -> {
                connection = PrideraSdkApiConnection.makeJapiConnection(
                    apiConnectionInfo.isConnectedTestServer, "api/v5/AndroidIABRV"
                )
            }
        }
        mNotifier.postLogInfo(TAG, mPurchaseParameters!!.skuType)
        // Sends the trade ID and game order id with the raw purchase JSON and signature; the reply
        // goes to the three-argument receiveVerifyReceiptResponse.
        val iabrv = AndroidIABRV(
            mTransactionId,
            mPurchaseParameters!!.gameOrderId,
            purchaseData,
            dataSignature,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        val json = Gson().toJson(iabrv)
        connection.sendCommand(json, object : URLRequestCallback {
            override fun response(data: String?) {
                receiveVerifyReceiptResponse(data, purchase, PrideraSdkApiConnection.Response.ApiVersion.V5)
            }
        })
    }

    /**
     * Handles replies on the in-flight path. A codeless reply is a bad response. A successful SUBS
     * reply finishes OK at once without consuming. Any other reply, such as INAPP or a failed
     * SUBS, is stored and the token consumed, and the result is given only in
     * handleConsumeProcessPurchaseResponse. Example: an INAPP reply with a failure result is still
     * consumed, and the listener then gets VERIFY_RECEIPT_FAILED.
     */
    private fun receiveVerifyReceiptResponse(
        data: String?,
        purchase: Purchase?,
        apiVersion: PrideraSdkApiConnection.Response.ApiVersion
    ) {
        if (mDisposed) {
            return
        }
        if (data == null) {
            mNotifier.postLogError(TAG, "receiveVerifyReceiptResult failed (response is null)!!")
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_VERIFY_RECEIPT_FAILED.value)
            return
        }
        try {
            val response = VerifyReceiptResponse(data, apiVersion)
            if (!response.hasResultCode()) {
                onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_BAD_RESPONSE.value)
                return
            }
            if (mPurchaseParameters!!.skuType == BillingClient.SkuType.SUBS && response.isSuccess) {
                onIabPurchaseFinished(InAppBillingResult.IN_APP_BILLING_RESULT_OK)
            } else {
                if (PrideraSdkApiConnection.Response.ApiVersion.V3 != apiVersion) {
                    // Only V5 replies carry a data payload; after a V3 reply the value stays as
                    // onIabPurchaseFinished last reset it.
                    mPayloadFromJApi = JSONObject(response.data).optString("payload")
                }
                mVerifyReceiptResponse = response
                if (purchase != null) {
                    // With no token there is nothing to consume, so the purchase is finished with
                    // the missing-token error.
                    if (TextUtils.isEmpty(purchase.purchaseToken)) {
                        onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ERROR_MISSING_TOKEN.value)
                    } else {
                        val consumeParams: ConsumeParams =
                            ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        consumeAsync(consumeParams)
                    }
                }
            }
        } catch (e: JSONException) {
            mNotifier.postLogError(
                TAG, String.format("receiveVerifyReceiptResult failed (json parse failed ( %s ))!!", data)
            )
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_BAD_RESPONSE.value)
        }
    }

    /**
     * Ends the Play connection and drops the client only when it reports ready; a client that is
     * still connecting is kept.
     */
    fun destroy() {
        if (mBillingClient != null) {
            if (mBillingClient!!.isReady) {
                mBillingClient!!.endConnection()
                mBillingClient = null
            }
        }
    }

    private fun dispose() {
        if (mDisposed) {
            return
        }
        destroy()
        mListeners.unregister(mSetGameExtraParamsListener)
        mDisposed = true
        mPurchaseParameters = null
        mPayloadFromJApi = ""
    }

    /**
     * Builds the query for the given type and SKUs, runs it through executeServiceRequest, and
     * passes the result unchanged to the caller's listener.
     */
    fun querySkuDetailsAsync(
        @SkuType itemType: String,
        skuList: List<String>,
        listener: SkuDetailsResponseListener
    ) {
        val onSuccess: Runnable = object : Runnable {
            override fun run() {
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(itemType)
                mBillingClient!!.querySkuDetailsAsync(
                    params.build(),
                    object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(
                            billingResult: BillingResult, skuDetailsList: List<SkuDetails>?
                        ) {
                            listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                        }
                    })
            }
        }
        executeServiceRequest(onSuccess)
    }

    /**
     * Skips a token already scheduled, so two verify replies for the same purchase lead to only
     * one consume call. The listener decides its branch from mPurchaseParameters when the consume
     * answers, not when it was requested.
     */
    private fun consumeAsync(consumeParams: ConsumeParams) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = HashSet()
        } else if (mTokensToBeConsumed!!.contains(consumeParams.purchaseToken)) {
            mNotifier.postLogInfo(TAG, "Token was already scheduled to be consumed - skipping...")
            return
        }
        mTokensToBeConsumed!!.add(consumeParams.purchaseToken)

        // Generating Consume Response listener
        val onConsumeListener = ConsumeResponseListener { billingResult, purchaseToken ->
            if (mPurchaseParameters == null) { // ConsumeProcessInternal
                handleConsumeProcessInternalResponse(billingResult)
            } else {
                handleConsumeProcessPurchaseResponse(billingResult, purchaseToken)
            }
        }

        // Creating a runnable from the request to use it inside our connection retry policy below
        val consumeRequest = Runnable { mBillingClient!!.consumeAsync(consumeParams, onConsumeListener) }
        executeServiceRequest(consumeRequest)
    }

    /**
     * Recovered purchases have no listener to tell, so a failed consume is only logged.
     */
    private fun handleConsumeProcessInternalResponse(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingResponseCode.OK) {
            mNotifier.postLogError(
                TAG, String.format("ConsumeProcessInternal bad result ( %s )!!", billingResult.debugMessage)
            )
        }
    }

    /**
     * A failed verify takes precedence over the consume result. Otherwise an OK consume finishes
     * the purchase with success and any other code finishes it as an invalid consumption.
     */
    private fun handleConsumeProcessPurchaseResponse(
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        if (mVerifyReceiptResponse != null) {
            if (!mVerifyReceiptResponse!!.isSuccess) {
                mNotifier.postLogError(
                    TAG, String.format(
                        "receiveTransactionId bad result ( %s )!!", mVerifyReceiptResponse!!.message
                    )
                )
                onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_VERIFY_RECEIPT_FAILED.value)
                return
            }
        }
        if (billingResult.responseCode == BillingResponseCode.OK) {
            onIabPurchaseFinished(InAppBillingResult.IN_APP_BILLING_RESULT_OK)
        } else {
            mNotifier.postLogError(TAG, "BillingClient ConsumeResponse is not ok")
            onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ERROR_INVALID_CONSUMPTION.value)
        }
    }

    /**
     * With a purchase in flight, only PURCHASED purchases not yet acknowledged go on; pending and
     * already-acknowledged ones get no further handling here. With none in flight, any purchase is
     * sent to verifyReceipt, as long as a serial number is set.
     */
    private fun handlePurchase(purchase: Purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or the
        // PurchasesUpdatedListener.
        if (mPurchaseParameters != null) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase)
                }
            }
        } else {
            if (!TextUtils.isEmpty(mSdk.prideraSN)) {
                verifyReceipt(purchase)
            }
        }
    }

    /**
     * Only the INAPP result is passed on; subscription results are only logged in queryPurchases.
     * A missing client or non-OK code ends the pass. Because onPurchasesUpdated is reused, an
     * in-flight purchase at this point sends owned purchases down the acknowledge path.
     */
    private fun onQueryPurchasesFinished(result: PurchasesResult) {
        if (mBillingClient == null || result.responseCode != BillingResponseCode.OK) {
            mNotifier.postLogWarning(
                TAG,
                "Billing client was null or result code (" + result.responseCode + ") was bad - quitting"
            )
            return
        }
        mNotifier.postLogDebug(TAG, "onQueryPurchasesFinished")
        onPurchasesUpdated(result.billingResult, result.purchasesList)
    }

    /**
     * Synchronous feature check on the client; any code other than OK counts as unsupported.
     */
    fun areSubscriptionsSupported(): Boolean {
        val billingResult =
            mBillingClient!!.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS
            )
        val responseCode = billingResult.responseCode
        if (responseCode != BillingResponseCode.OK) {
            mNotifier.postLogWarning(TAG, "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode == BillingResponseCode.OK
    }

    /**
     * Runs the queries on a new thread but joins it at once, so the caller blocks until the
     * queries, the logging and onQueryPurchasesFinished are done. That includes any synchronous
     * server calls made by verifyReceipt. An interrupt while joining is printed, and the caller
     * goes on.
     */
    private fun queryPurchases() {
        val queryToExecute = Runnable {
            val time = System.currentTimeMillis()
            val purchasesResult: PurchasesResult =
                mBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
            mNotifier.postLogInfo(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms")
            if (areSubscriptionsSupported()) {
                val subscriptionResult =
                    mBillingClient!!.queryPurchases(BillingClient.SkuType.SUBS)
                mNotifier.postLogInfo(
                    TAG,
                    "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms"
                )
                mNotifier.postLogInfo(
                    TAG,
                    "Querying subscriptions result code: "
                            + subscriptionResult.responseCode
                            + " res: "
                            + subscriptionResult.purchasesList!!.size
                )
                if (subscriptionResult.responseCode != BillingResponseCode.OK) {
                    mNotifier.postLogError(TAG, "Got an error response trying to query subscription purchases")
                }
            } else if (purchasesResult.responseCode == BillingResponseCode.OK) {
                mNotifier.postLogInfo(TAG, "Skipped subscription purchases query since they are not supported")
            } else {
                mNotifier.postLogWarning(
                    TAG, "queryPurchases() got an error response code: " + purchasesResult.responseCode
                )
            }
            onQueryPurchasesFinished(purchasesResult)
        }
        val queryToExecuteThread = Thread(queryToExecute)
        queryToExecuteThread.start()
        try {
            queryToExecuteThread.join()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On OK, sets both flags, posts the connected notice again and runs the waiting request. On
     * failure, only the response code is recorded and the waiting request is dropped. A disconnect
     * only clears mIsServiceConnected; the next executeServiceRequest reconnects.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                mNotifier.postLogDebug(
                    TAG, "Setup finished. Response code: " + billingResult.responseCode
                )
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    mInitialization = true
                    mNotifier.postLogDebug(TAG, "in-app billing service connected")
                    mNotifier.postInAppBillingServiceConnected()
                    executeOnSuccess?.run()
                }
                billingClientResponseCode = billingResult.responseCode
            }

            override fun onBillingServiceDisconnected() {
                mIsServiceConnected = false
                mNotifier.postLogDebug(TAG, "in-app billing service disconnected")
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        })
    }

    /**
     * Example: after a disconnect, a consume request waits for the reconnect and runs only if that
     * setup returns OK.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            startServiceConnection(runnable)
        }
    }

    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Refuse to verify while the placeholder public key is still in place
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        }
        return try {
            InAppBillingSecurity.verifyPurchase(
                BASE_64_ENCODED_PUBLIC_KEY, signedData, signature
            )
        } catch (e: IOException) {
            mNotifier.postLogError(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /* extension */
    private fun sendExtensionTransactionIdRequest(apiExtension: ApiExtensionData) {
        // Host is japitest on the test server and japi otherwise, with the extension path. The
        // form-encoded post sends the carrier id as text and, unlike the v5 call, no payload. The
        // reply is parsed with V3 rules, so the trade ID is read from message.
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            if (apiConnectionInfo.isConnectedTestServer) apiExtension.japitest else apiExtension.japi,
            apiExtension.path
        )
        val gameExtraParams = mSdk.gameExtraParams
        val post = ApiExtensionPostMarker.getTradeIDV3Post(
            mSdk.prideraSN,
            mPurchaseParameters!!.gameOrderId,
            PrideraSdkApiConnection.CARRIER_ID.toString(),
            mPurchaseParameters!!.productId,
            (gameExtraParams?.targetServer ?: ""),
            (gameExtraParams?.targetRole ?: ""),
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        connection.sendCommand(URLRequest.PostType.URLEncode, post, object : URLRequestCallback {
            override fun response(response: String?) {
                receiveTransactionIdResponse(
                    response, PrideraSdkApiConnection.Response.ApiVersion.V3
                )
            }
        })
    }

    private fun sendExtensionIabrv(
        purchaseData: String, dataSignature: String, apiExtension: ApiExtensionData
    ) {
        // Same disposed guard as the v5 receipt call.
        if (mDisposed) {
            return
        }
        val purchase: Purchase
        // Parsed only to give the reply handler a token; a parse failure finishes the purchase as
        // a bad Google response.
        purchase = try {
            Purchase(purchaseData, dataSignature)
        } catch (e: JSONException) {
            mNotifier.postLogError(
                TAG, String.format(
                    "requestVerifyReceipt failed (purchaseData parse json parse failed ( %s ))!!",
                    purchaseData
                )
            )
            onIabPurchaseFinished(ErrorCode.GOOGLE_SERVICE_ERROR_BAD_RESPONSE.value)
            return
        }
        val data: String
        val signature: String
        // The JSON and signature are URL-encoded before going into the form-encoded post; an
        // encoding failure finishes the purchase.
        try {
            data = URLEncoder.encode(purchaseData, "UTF-8")
            signature = URLEncoder.encode(dataSignature, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_URL_ENCODE_FAILED.value)
            return
        }
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            if (apiConnectionInfo.isConnectedTestServer) apiExtension.japitest else apiExtension.japi,
            apiExtension.path
        )
        // Same trade ID and order id as the v5 call. The reply is parsed with V3 rules, so no
        // payload is read from it.
        val post = ApiExtensionPostMarker.getIabrvV3Post(
            mTransactionId,
            mPurchaseParameters!!.gameOrderId,
            data,
            signature,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        connection.sendCommand(URLRequest.PostType.URLEncode, post, object : URLRequestCallback {
            override fun response(data: String?) {
                receiveVerifyReceiptResponse(data, purchase, PrideraSdkApiConnection.Response.ApiVersion.V3)
            }
        })
    }

    /**
     * Synchronous extension form of the consume call for recovered purchases with a trade ID; the
     * reply is parsed with V3 rules.
     */
    private fun sendExtensionConsume(purchase: Purchase, apiExtension: ApiExtensionData) {
        val data: String
        val signature: String
        // An encoding failure reports through onIabPurchaseFinished, which does nothing unless a
        // purchase is in flight.
        try {
            data = URLEncoder.encode(purchase.originalJson, "UTF-8")
            signature = URLEncoder.encode(purchase.signature, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_URL_ENCODE_FAILED.value)
            return
        }
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            if (apiConnectionInfo.isConnectedTestServer) apiExtension.japitest else apiExtension.japi,
            apiExtension.path
        )
        val post = ApiExtensionPostMarker.getConsumeV3Post(
            data, signature, apiConnectionInfo.gameName, apiConnectionInfo.gameKey, connection.timestamp
        )
        val response = connection.sendSynchronousCommand(post)
        receiveVerifyReceiptResponse(
            "sendExtensionConsume",
            response,
            purchase,
            PrideraSdkApiConnection.Response.ApiVersion.V3
        )
    }

    /**
     * Synchronous extension form of the promo-code call. isBlank also rejects a whitespace-only
     * serial number. The reply is parsed with V5 rules, unlike the other extension calls.
     */
    private fun sendExtensionPromoCode(purchase: Purchase, apiExtension: ApiExtensionData) {
        val prideraSN = mSdk.prideraSN
        if (prideraSN.isBlank()) {
            return
        }
        val gameExtraParams = mSdk.gameExtraParams ?: return
        val data: String
        val signature: String
        try {
            data = URLEncoder.encode(purchase.originalJson, "UTF-8")
            signature = URLEncoder.encode(purchase.signature, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            onIabPurchaseFinished(ErrorCode.JB_IAB_ERROR_URL_ENCODE_FAILED.value)
            return
        }
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val connection = PrideraSdkApiConnection.makeJapiExtensionConnection(
            apiConnectionInfo.isConnectedTestServer,
            if (apiConnectionInfo.isConnectedTestServer) apiExtension.japitest else apiExtension.japi,
            apiExtension.path
        )
        val post = ApiExtensionPostMarker.getPromoCodeV3Post(
            prideraSN,
            (gameExtraParams.targetServer ?: ""),
            (gameExtraParams.targetRole ?: ""),
            data,
            signature,
            apiConnectionInfo.gameName,
            apiConnectionInfo.gameKey,
            connection.timestamp
        )
        val response = connection.sendSynchronousCommand(post)
        receiveVerifyReceiptResponse(
            "sendExtensionPromoCode",
            response,
            purchase,
            PrideraSdkApiConnection.Response.ApiVersion.V5
        )
    }

    companion object {
        private const val TAG = "BillingManager"
        /**
         * Value of billingClientResponseCode before any setup result has arrived.
         */
        private const val BILLING_MANAGER_NOT_INITIALIZED = -1
        /**
         * Server result code meaning the receipt is still pending; such purchases are left
         * unconsumed.
         */
        private const val PROMO_CODE_VERIFY_RECEIPT_PENDING = -1201
        private const val BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE"

        /**
         * This casts the SDK singleton. It assumes PrideraSdk was created as a PrideraSdkImpl with
         * billing enabled.
         */
        val instance: InAppBilling
            get() {
                // A null inAppBilling also fails the non-null cast and throws.
                val instance = PrideraSdk.instance as PrideraSdkImpl
                return instance.inAppBilling as InAppBilling
            }
    }
}
