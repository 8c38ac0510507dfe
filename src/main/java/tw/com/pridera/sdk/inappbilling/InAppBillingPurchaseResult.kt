package tw.com.pridera.sdk.inappbilling

import tw.com.pridera.sdk.utility.locale.ErrorCodeMessage

/**
 * The outcome of one purchase flow: response is IN_APP_BILLING_RESULT_OK or an
 * InAppBillingResult.ErrorCode value, message its user message.
 */
class InAppBillingPurchaseResult(
    val response: Int,
    val message: String,
    val gameOrderId: String,
    val productId: String,
    val payload: String
) {
    /**
     * JB is the tag the error_code_message entries of these codes are filed under.
     */
    val tag = ErrorCodeMessage.Tag.JB

    val isSuccess: Boolean
        get() = InAppBillingResult.IN_APP_BILLING_RESULT_OK == response

    /**
     * A negative code carries its own minus sign, giving endings such as "(JB-3052)" as the tests
     * check.
     */
    override fun toString(): String {
        return "$message($tag$response)"
    }
}
