package tw.com.pridera.sdk.inappbilling

/**
 * Result codes of in-app billing. GOOGLE_SERVICE codes stand for the store's answers, JB_IAB codes
 * for the SDK's and the game server's; every code has its entry (tag JB) in error_code_message.
 */
class InAppBillingResult {
    /**
     * The ints are the codes reported to callers, not ordinals. None is 0, which stays reserved
     * for success.
     */
    enum class ErrorCode(val value: Int) {
        GOOGLE_SERVICE_BILLING_UNAVAILABLE(3),
        GOOGLE_SERVICE_ITEM_UNAVAILABLE(4),
        /**
         * The GOOGLE_SERVICE codes are a mix of small positive store answers (3, 4) and negative
         * codes.
         */
        GOOGLE_SERVICE_ERROR_BAD_RESPONSE(-1002),
        GOOGLE_SERVICE_ERROR_USER_CANCELLED(-1005),
        GOOGLE_SERVICE_ERROR_UNKNOWN_PURCHASE_RESPONSE(-1006),
        GOOGLE_SERVICE_ERROR_MISSING_TOKEN(-1007),
        GOOGLE_SERVICE_ERROR_INVALID_CONSUMPTION(-1010),
        JB_IAB_ERROR_INVALID_JBSN(-3201),
        JB_IAB_ERROR_INVALID_GAME_EXTRA_PARAMS(-3202),
        JB_IAB_ERROR_REQUEST_TRANSACTION_ID_FAILED(-3203),
        JB_IAB_ERROR_VERIFY_RECEIPT_FAILED(-3204),
        JB_IAB_ERROR_BAD_RESPONSE(-3205),
        JB_IAB_ERROR_URL_ENCODE_FAILED(-3206)
    }

    companion object {
        /**
         * isSuccess compares response with this value only; every other value counts as a failure.
         */
        const val IN_APP_BILLING_RESULT_OK = 0
    }
}
