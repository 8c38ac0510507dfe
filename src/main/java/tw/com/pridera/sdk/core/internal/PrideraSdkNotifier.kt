/*
 * Packs login, log and billing-connected events into a name plus a Bundle (or null) and calls the
 * single recipient given at construction directly, on the caller's thread. A recipient can tell
 * notices apart by the public name constants. It can rebuild typed values with LoginSuccessInfo or
 * LogInfo, which read back the same private Bundle keys the post methods write, so those keys must
 * stay in step.
 */
package tw.com.pridera.sdk.core.internal

import android.os.Bundle

/**
 * Event center of the sdk.
 * Posts named notices, with a Bundle payload where needed, to the given NoticeRecipient.
 */
class PrideraSdkNotifier(private val mRecipient: NoticeRecipient) {
  companion object {
    const val LOGIN_SUCCESS = "LoginSuccess"
    const val IN_APP_BILLING_SERVICE_CONNECTED = "InAppBillingServiceConnected"
    const val LOG = "log"

    private const val LOGIN_TYPE_KEY = "LoginTypeKey"
    private const val PRIDERA_SN_KEY = "PrideraSNKey"
    private const val PRIDERA_TOKEN_KEY = "PrideraTokenKey"

    private const val LOG_LEVEL = "log-level"
    private const val LOG_TAG = "logTag"
    private const val LOG_MESSAGE = "logMessage"

    const val LOG_LEVEL_DEBUG = "logDebug"
    const val LOG_LEVEL_INFO = "logInfo"
    const val LOG_LEVEL_WARNING = "logWarning"
    const val LOG_LEVEL_ERROR = "logError"
  }

  /**
   * data is a Bundle for login and log notices and null for the billing-connected notice.
   */
  interface NoticeRecipient {
    fun onReceiveNotice(name: String, data: Any?)
  }

  fun postLoginSuccess(loginType: Int, prideraSN: String, prideraToken: String) {
    val bundle = Bundle()
    bundle.putInt(LOGIN_TYPE_KEY, loginType)
    bundle.putString(PRIDERA_SN_KEY, prideraSN)
    bundle.putString(PRIDERA_TOKEN_KEY, prideraToken)
    mRecipient.onReceiveNotice(LOGIN_SUCCESS, bundle)
  }

  fun postLogDebug(tag: String, message: String) {
    postLogEvent(LOG_LEVEL_DEBUG, tag, message)
  }

  fun postLogInfo(tag: String, message: String) {
    postLogEvent(LOG_LEVEL_INFO, tag, message)
  }

  fun postLogWarning(tag: String, message: String) {
    postLogEvent(LOG_LEVEL_WARNING, tag, message)
  }

  fun postLogError(tag: String, message: String) {
    postLogEvent(LOG_LEVEL_ERROR, tag, message)
  }

  /**
   * All four log levels share the one notice name LOG, and the level travels inside the Bundle, so
   * a recipient must read it to tell the levels apart.
   */
  private fun postLogEvent(type: String, tag: String, message: String) {
    val bundle = Bundle()
    bundle.putString(LOG_LEVEL, type)
    bundle.putString(LOG_TAG, tag)
    bundle.putString(LOG_MESSAGE,message)
    mRecipient.onReceiveNotice(LOG, bundle)
  }

  fun postInAppBillingServiceConnected() {
    // data is null here, and the Info classes take a non-null Any, so this notice has no typed
    // wrapper.
    mRecipient.onReceiveNotice(IN_APP_BILLING_SERVICE_CONNECTED, null)
  }

  /**
   * The Bundle cast throws ClassCastException for any other payload type; a missing int reads as 0
   * and missing strings become empty, so an empty Bundle gives loginType 0 with an empty prideraSN
   * and prideraToken.
   */
  class LoginSuccessInfo(data: Any) {
    var loginType = (data as Bundle).getInt(LOGIN_TYPE_KEY)
    var prideraSN = (data as Bundle).getString(PRIDERA_SN_KEY) ?: ""
    var prideraToken = (data as Bundle).getString(PRIDERA_TOKEN_KEY) ?: ""
  }

  /**
   * Unlike LoginSuccessInfo, missing keys stay null here, so all three fields are nullable.
   */
  class LogInfo(data: Any) {
    var type = (data as Bundle).getString(LOG_LEVEL)
    var tag = (data as Bundle).getString(LOG_TAG)
    var message = (data as Bundle).getString(LOG_MESSAGE)
  }
}
