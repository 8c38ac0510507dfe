/*
 * Holds the SDK's single core object, which keeps the initialization state and builds optional
 * feature modules by reflection. initialize records the activity, the API connection info, the
 * language and the enable flags, then creates each enabled module through ClassObject. After that
 * it registers lifecycle callbacks, which forward activity events to the listeners and dispose
 * billing when the main activity is destroyed. Notices from PrideraSdkNotifier reach the recipient
 * below, which stores the login serial and routes log entries to the level-based log methods. Most
 * getters call validateInitialized first, so initialize must run before them.
 */
package tw.com.pridera.sdk.core.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.EnumSet
import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkVersion
import tw.com.pridera.sdk.utility.locale.CustomLocale

/**
 * The private constructor means instances come only from getInstance, which keeps a single object
 * per process in mInstance.
 */
class PrideraSdkImpl private constructor() : PrideraSdk() {

    /**
     * The login serial taken from a LOGIN_SUCCESS notice; it is returned as is by prideraSN and
     * holds its initial value until the first such notice.
     */
    private var mJbsn = ""

    private var mListeners = PrideraSdkListeners()
    /**
     * Three notice names are handled and any other is ignored, since the when has no else branch.
     * For LOGIN_SUCCESS and LOG the payload is forced non-null, so a null data there throws
     * NullPointerException.
     */
    private var mNotifier = PrideraSdkNotifier(
            object : PrideraSdkNotifier.NoticeRecipient {
                override fun onReceiveNotice(name: String, data: Any?) {
                    when (name) {
                        PrideraSdkNotifier.IN_APP_BILLING_SERVICE_CONNECTED -> logInfo("IN_APP_BILLING_SERVICE_CONNECTED")
                        PrideraSdkNotifier.LOGIN_SUCCESS -> {
                            val info = PrideraSdkNotifier.LoginSuccessInfo(data!!)
                            // The serial is stored before listeners run so onLoginSuccess handlers
                            // can read prideraSN.
                            mJbsn = info.prideraSN
                            logInfo("onLoginSuccess -prideraSN: $mJbsn")
                            mListeners.onLoginSuccess()
                        }
                        PrideraSdkNotifier.LOG -> log(PrideraSdkNotifier.LogInfo(data!!))
                    }
                }

                // Puts the tag in brackets before the message, e.g. tag "IAB" and message "ready"
                // become "[IAB] ready", then picks the log method by level. An unknown level logs
                // nothing, and debug lines also need enableDebugLogging(true).
                private fun log(info: PrideraSdkNotifier.LogInfo) {
                    val message = String.format("[%s] %s", info.tag, info.message)
                    when (info.type) {
                        PrideraSdkNotifier.LOG_LEVEL_DEBUG -> logDebug(message)
                        PrideraSdkNotifier.LOG_LEVEL_INFO -> logInfo(message)
                        PrideraSdkNotifier.LOG_LEVEL_WARNING -> logWarning(message)
                        PrideraSdkNotifier.LOG_LEVEL_ERROR -> logError(message)
                    }
                }
            })

    /**
     * Both are captured once at construction from mListeners and mNotifier, which this class does
     * not reassign.
     */
    val listeners: PrideraSdkListeners = mListeners
    val notifier: PrideraSdkNotifier = mNotifier

    /**
     * Set by initialize, so reading them earlier throws UninitializedPropertyAccessException;
     * activity is later replaced by each new instance of the main activity class.
     */
    lateinit var applicationContext: Context
        private set
    lateinit var activity: Activity
        private set
    /**
     * The lifecycle callbacks compare against this class name to recognise a recreated main
     * activity.
     */
    private var mMainActivityClassName: String? = null
    private var mInitialized = false
    private var mApiConnectionInfo: PrideraSdkApiConnection.Info? = null
    private var mGameExtraParams: GameExtraParameters? = null
    private var mGameLocaleParams: GameLocaleParameters? = null
    private var mGameLanguage = CustomLocale.Language.EN
    private var mDebugLog = false

    private var mEnableFlags: EnumSet<EnableFlag>? = null

    private var mFacebookAdapter: ClassObject? = null
    private var mGoogleSignInAdapter: ClassObject? = null
    private var mLoginClient: ClassObject? = null

    // When true, only the login client is created; the social adapters and the other modules are skipped.
    private var mUnity = false

    // True while a module instance is being constructed through reflection.
    var isInitializeSdkProject = false
        private set

    /**
     * Reads mInitialized, which initialize sets only after the modules are built and the callbacks
     * are registered.
     */
    override var isInitialized: Boolean = false
        get() = mInitialized

    private var mInAppBilling: ClassObject? = null
    private var mFcmClient: ClassObject? = null
    private var mAccountVerification: ClassObject? = null

    /**
     * mApiConnectionInfo is set in initialize before mInitialized, so once the check passes the !!
     * succeeds.
     */
    val apiConnectionInfo: PrideraSdkApiConnection.Info get() {
        validateInitialized()
        return mApiConnectionInfo!!
    }

    val gameLanguage: CustomLocale.Language
        get() {
            validateInitialized()
            return mGameLanguage
        }

    override fun enableDebugLogging(enable: Boolean) {
        mDebugLog = enable
    }

    override val prideraSN: String
        get() = mJbsn

    /**
     * Only the first successful call does any work. If initializeProject throws, mInitialized
     * stays false, and the next call runs the whole setup again and rebuilds the modules.
     */
    override fun initialize(params: InitializeParameters) {
        if (mInitialized) {
            return
        }
        applicationContext = params.activity.applicationContext
        activity = params.activity
        mMainActivityClassName = params.activity.javaClass.name

        mApiConnectionInfo = PrideraSdkApiConnection.Info(params.gameName, params.gameKey, params.isConnectedTestServer)
        mGameLanguage = params.gameLanguage
        mEnableFlags = params.enableFlags
        initializeProject()
        // Registering after initializeProject means a retry after it threw registers only once.
        params.activity.application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)

        mInitialized = true
        logInfo("initialized - version: ${PrideraSdkVersion.BUILD}, last modify date: ${PrideraSdkVersion.LAST_MODIFY_DATE}")

        // A short toast marks that the test server was selected.
        if (mApiConnectionInfo!!.isConnectedTestServer) {
            Toast.makeText(applicationContext, "configuration { mode = debug }", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Passes activity results on to the registered listeners; validateInitialized makes a call
     * made before initialize throw.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        validateInitialized()
        mListeners.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Replaces any earlier parameters and then tells the listeners, so they read the new value
     * through gameExtraParams.
     */
    override fun setGameExtraParams(params: GameExtraParameters) {
        validateInitialized()
        mGameExtraParams = params
        mListeners.onSetGameExtraParams()
    }

    val gameExtraParams: GameExtraParameters?
        get() = mGameExtraParams

    override fun setGameLocaleParams(params: GameLocaleParameters) {
        validateInitialized()
        mGameLocaleParams = params
    }

    val gameLocaleParams: GameLocaleParameters?
        get() = mGameLocaleParams

    /**
     * Debug output goes to Logcat only when debug logging is enabled; the other levels always go
     * out under LOG_TAG.
     */
    override fun logDebug(msg: String) {
        if (mDebugLog) {
            Log.d(LOG_TAG, msg)
        }
    }

    override fun logInfo(msg: String) {
        Log.i(LOG_TAG, msg)
    }

    override fun logWarning(msg: String) {
        Log.w(LOG_TAG, msg)
    }

    override fun logError(msg: String) {
        Log.e(LOG_TAG, msg)
    }

    /**
     * Modules are built in a fixed order. The social adapters are created when either Social or
     * LoginClient is enabled, so enabling LoginClient also brings both adapters. For example, the
     * flags LoginClient and FcmClient produce the Facebook adapter, the Google adapter, the login
     * client and the FCM client. A class that cannot be found throws from ClassObject, which stops
     * the rest of the setup.
     */
    private fun initializeProject() {
        if (!mUnity) {
            if (mEnableFlags!!.contains(EnableFlag.Social) || mEnableFlags!!.contains(EnableFlag.LoginClient)) {
                mFacebookAdapter = ClassObject(CLASS_NAME_FACEBOOK_ADAPTER)
                mGoogleSignInAdapter = ClassObject(CLASS_NAME_GOOGLE_SIGN_IN_ADAPTER)
            }
        }

        if (mEnableFlags!!.contains(EnableFlag.LoginClient)) {
            mLoginClient = ClassObject(CLASS_NAME_LOGIN_CLIENT)
        }

        if (mUnity) {
            return
        }

        if (mEnableFlags!!.contains(EnableFlag.InAppBilling)) {
            mInAppBilling = ClassObject(CLASS_NAME_IN_APP_BILLING)
        }
        if (mEnableFlags!!.contains(EnableFlag.FcmClient)) {
            mFcmClient = ClassObject(CLASS_NAME_FCM_CLIENT)
        }
        if (mEnableFlags!!.contains(EnableFlag.AccountVerify)) {
            mAccountVerification = ClassObject(CLASS_NAME_ACCOUNT_VERIFICATION)
        }
    }

    /**
     * Registered on the Application, so it sees every activity: start, resume, pause and stop are
     * forwarded for any activity, not only the main one.
     */
    private val mActivityLifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity.javaClass.name == mMainActivityClassName) {
                onMainActivityCreated(activity, savedInstanceState)
            }
        }

        // Points activity at the new main activity instance and rebuilds billing if it was
        // disposed when the previous instance was destroyed.
        private fun onMainActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            this@PrideraSdkImpl.activity = activity
            if (mEnableFlags!!.contains(EnableFlag.InAppBilling) && mInAppBilling == null) {
                mInAppBilling = ClassObject(CLASS_NAME_IN_APP_BILLING)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            mListeners.onActivityStarted()
        }

        override fun onActivityResumed(activity: Activity) {
            mListeners.onActivityResumed()
        }

        override fun onActivityPaused(activity: Activity) {
            mListeners.onActivityPaused()
        }

        override fun onActivityStopped(activity: Activity) {
            mListeners.onActivityStopped()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (activity.javaClass.name == mMainActivityClassName) {
                onMainActivityDestroyed(activity)
            }
        }

        // Calls billing's no-argument dispose method and drops the module, so the next creation of
        // the main activity builds a fresh one; the other modules are kept.
        private fun onMainActivityDestroyed(activity: Activity) {
            if (mInAppBilling != null) {
                mInAppBilling!!.invoke("dispose")
                mInAppBilling = null
            }
        }
    }

    /**
     * Gate used by the getters and setters that depend on initialize; it throws an unchecked
     * exception carrying the message below.
     */
    private fun validateInitialized() {
        if (!mInitialized) {
            throw RuntimeException("The SDK has not been initialized, make sure to call PrideraSdk.initialize() first.")
        }
    }

    /**
     * Each module getter throws NullPointerException if the module was never created because its
     * flag was off. It returns null if the class was found but construction failed.
     */
    val facebookAdapter: Any?
        get() {
            validateInitialized()
            return mFacebookAdapter!!.instance
        }

    val googleSignInAdapter: Any?
        get() {
            validateInitialized()
            return mGoogleSignInAdapter!!.instance
        }

    val loginClient: Any?
        get() {
            validateInitialized()
            return mLoginClient!!.instance
        }

    val inAppBilling: Any?
        get() {
            validateInitialized()
            return mInAppBilling!!.instance
        }

    val fcmClient: Any?
        get() {
            validateInitialized()
            return mFcmClient!!.instance
        }

    val accountVerification: Any?
        get() {
            validateInitialized()
            return mAccountVerification!!.instance
        }

    /**
     * Wraps one module: init loads the class by name and constructs it at once, and invoke calls a
     * named method on the resulting instance.
     */
    private inner class ClassObject constructor(className: String) {
        internal var instance: Any? = null
            private set

        /**
         * Lookup and call errors are printed, not rethrown, so the caller cannot tell whether the
         * method ran.
         */
        internal operator fun invoke(functionName: String) {
            try {
                // Only methods declared on the module's own class with no parameters are found;
                // inherited ones raise NoSuchMethodException, which is just printed.
                // A module whose construction failed has no instance, and there is nothing to call.
                val method: Method = (instance ?: return).javaClass.getDeclaredMethod(functionName)
                method.setAccessible(true)
                method.invoke(instance)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }

        /**
         * A missing class is rethrown as RuntimeException and stops initialization. Construction
         * failures, including exceptions thrown by the module's constructor and wrapped in
         * InvocationTargetException, are only printed.
         */
        init {
            val clazz: Class<*> = try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                throw RuntimeException("ClassNotFound : $className")
            }
            try {
                // Each module class must expose a public constructor taking this PrideraSdkImpl;
                // without one, NoSuchMethodException is only printed and instance stays null, so
                // the matching getter later returns null.
                val constructor: Constructor<*> = clazz.getConstructor(PrideraSdkImpl::class.java)
                // The flag is raised only around newInstance so a module constructor can tell it
                // is being built by the SDK.
                isInitializeSdkProject = true
                instance = constructor.newInstance(this@PrideraSdkImpl)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } finally {
                // Cleared in finally so the flag drops even when the constructor throws.
                isInitializeSdkProject = false
            }
        }
    }

    companion object {
        private const val LOG_TAG = "PrideraSdk"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var mInstance: PrideraSdkImpl? = null

        // Only callers passing the core key get the instance.
        fun getInstance(key: Any?): PrideraSdkImpl? {
            // The key is compared by identity, so only the exact object returned by Key.core()
            // passes, not an equal one.
            if (PrideraSdk.Companion.Key.core() !== key) {
                return null
            }
            if (mInstance == null) {
                synchronized(PrideraSdkImpl::class.java) {
                    if (mInstance == null) {
                        mInstance = PrideraSdkImpl()
                    }
                }
            }
            return mInstance
        }

        /**
         * Fully qualified names passed to Class.forName; a class that has been renamed or removed
         * from the app throws when its flag is enabled.
         */
        private const val CLASS_NAME_IN_APP_BILLING = "tw.com.pridera.sdk.inappbilling.InAppBilling"
        private const val CLASS_NAME_FCM_CLIENT = "tw.com.pridera.sdk.fcm.FcmClient"
        private const val CLASS_NAME_ACCOUNT_VERIFICATION = "tw.com.pridera.sdk.av.AccountVerification"
        private const val CLASS_NAME_FACEBOOK_ADAPTER = "tw.com.pridera.sdk.social.FacebookAdapter"
        private const val CLASS_NAME_GOOGLE_SIGN_IN_ADAPTER = "tw.com.pridera.sdk.social.GoogleSignInAdapter"
        private const val CLASS_NAME_LOGIN_CLIENT = "tw.com.pridera.sdk.login.LoginClient"
    }
}
