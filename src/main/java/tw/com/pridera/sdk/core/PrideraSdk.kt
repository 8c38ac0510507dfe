package tw.com.pridera.sdk.core

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.EnumSet
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.utility.locale.CustomLocale

abstract class PrideraSdk {

    /**
     * The `GameExtraParameters` and `GameLocaleParameters` Interface are invoked to set game extra parameters.
     */
    class GameExtraParameters {

        /**
         * Sets the target server of game server.
         *
         * @var targetServer: String. Empty values are stored as an empty string.
         */
        var targetServer: String? = null
            set(targetServer) {
                // Null and empty both become "", so reading back after any assignment never yields
                // null.
                field = if (TextUtils.isEmpty(targetServer)) {
                    ""
                } else {
                    targetServer
                }
            }
        private var mTargetRole: String? = null

        /**
         * Sets the target role of game. The value is stored URL-encoded as UTF-8.
         *
         * @var targetRole: String. Empty values are stored as an empty string.
         */
        var targetRole: String? = null
            set(targetRole) {
                var targetRole = targetRole
                // Null and empty input both collapse to "", so the stored value is never null
                // after assignment.
                targetRole = if (TextUtils.isEmpty(targetRole)) {
                    ""
                } else {
                    targetRole
                }
                mTargetRole = targetRole
                // Reset first so that if encoding throws, the property holds "" rather than the
                // previous role.
                field = ""
                try {
                    // The encoded form is what the property returns; the raw value is kept in
                    // mTargetRole. For example "Knight Lv 5" reads back as "Knight+Lv+5".
                    field = URLEncoder.encode(mTargetRole!!, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            }
    }

    class GameLocaleParameters {

        /**
         * Sets the locale target server of game server.
         *
         * @var localeTargetServer: String. Default: `TW-1` if not assigning or empty.
         */
        var localeTargetServer = "TW-1"
            set(targetServer) {
                // Clearing the value does not leave it blank; it falls back to the same default
                // the field starts with.
                field = if (TextUtils.isEmpty(targetServer)) {
                    "TW-1"
                } else {
                    targetServer
                }
            }
    }

    /**
     * Flag values are distinct single bits, so enabled modules can be combined by OR; Social plus
     * InAppBilling gives 0x1 or 0x4 = 0x5. None is 0 and adds no bit.
     */
    enum class EnableFlag private constructor(val flag: Int) {
        /**
         * Disable all modules.
         */
        None(0),
        /**
         * Enable `Social` module.
         */
        Social(0x1),
        /**
         * Enable `LoginClient` module.
         */
        LoginClient(0x2),
        /**
         * Enable `In-App Billing` module.
         */
        InAppBilling(0x4),
        /**
         * Enable `FcmClient` module.
         */
        FcmClient(0x8),
        /**
         * Enable `AccountVerify` module.
         */
        AccountVerify(0x10)
    }

    data class InitializeParameters (
        /**
        * Store front Activity.
        */
        val activity: Activity,
        /**
        * Game name.
        */
        val gameName: String,
        /**
        * Game key.
        */
        val gameKey: String,
        /**
        * True: Connect to the PRIDERA test server.
        * False: Do not connect to the test server.
        */
        val isConnectedTestServer: Boolean = false,
        /**
        * Game language.
        */
        val gameLanguage: CustomLocale.Language = CustomLocale.Language.EN,
        /**
        * The modules to enable, given as a set of `EnableFlag` values.
        */
        val enableFlags: EnumSet<EnableFlag>)

    protected abstract fun logInfo(message: String)

    protected abstract fun logDebug(message: String)

    protected abstract fun logError(message: String)

    protected abstract fun logWarning(message: String)

    /**
     * The `enableDebugLogging()` Interface is a permission to print log on terminals.
     * You **MUST DISABLE** the Log mode when the official version is released.
     */
    abstract fun enableDebugLogging(debugLoggingEnabled: Boolean)

    /**
     * Returns the Pridera serial number, or null if it is not available.
     */
    abstract val prideraSN: String?

    fun sendLog(eventId: String, serverId: String, jsonData: String, appVersion: String) {

        /**
         * Both checks log and return without throwing, so a call made too early or without a
         * serial number silently drops the event.
         */
        if (!isInitialized) {
            logError("The SDK has not been initialized, make sure to call PrideraSdk.initialize() first.")
            return
        }
        if (TextUtils.isEmpty(prideraSN)) {
            logError("Request send log but prideraSN is empty")
            return
        }
        /**
         * The not-null assertion throws if no instance is registered under mKey; the isInitialized
         * check above is what this step relies on.
         */
        val sdkImplement = PrideraSdkImpl.getInstance(mKey)!!
        val param = PrideraSdkApiConnection.LogParameters(
            sdkImplement, eventId, serverId, jsonData, appVersion)
        PrideraSdkApiConnection.sendLog(param)
    }

    /**
     * This function is invoked to initialize PrideraSdk with the following parameters.
     */
    abstract fun initialize(parameters: InitializeParameters)

    abstract val isInitialized: Boolean

    /**
     * The `setGameExtraParams` is sent with extra parameters.
     */
    abstract fun setGameExtraParams(gameExtraParams: GameExtraParameters)
    abstract fun setGameLocaleParams(gameLocaleParams: GameLocaleParameters)

    /**
     * This function is invoked to assist SDK to handle PrideraSdk related activity results.The ideal call location is
     * in the onActivityResult function of your Activity.
     *
     * `requestCode`: The requestCode parameter received from your onActivityResult function.
     * `resultCode`: The resultCode parameter received from your onActivityResult function.
     * `data`: The data parameter received from your onActivityResult function.
     */
    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    companion object {

        const val TAG = "PrideraSdk"

        // Key passed to PrideraSdkImpl when looking up the instance
        protected val mKey: Unit = Key.core()

        object Key {
            @JvmStatic
            fun core() {
            }
        }

        val instance: PrideraSdk
            get() {
                // The cast throws if the registered instance is null or is not a PrideraSdk.
                return PrideraSdkImpl.getInstance(mKey) as PrideraSdk
            }
    }
}
