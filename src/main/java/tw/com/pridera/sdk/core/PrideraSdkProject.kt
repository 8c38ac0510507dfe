/*
 * Gives SDK components a shared base that holds a PrideraSdkImpl with its notifier and listeners,
 * so subclasses must pass the SDK through the protected constructor.
 */
package tw.com.pridera.sdk.core

import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners
import tw.com.pridera.sdk.core.internal.PrideraSdkNotifier

abstract class PrideraSdkProject {

    protected lateinit var mSdk: PrideraSdkImpl
    protected lateinit var mNotifier: PrideraSdkNotifier
    protected lateinit var mListeners: PrideraSdkListeners

    private constructor()

    protected constructor(sdk: PrideraSdkImpl) : super() {
        mSdk = sdk

        // Throws before the notifier and listeners are read, so those fields stay unset.
        if(!mSdk.isInitializeSdkProject) {
            throw RuntimeException("The SDK has not been new")
        }

        mNotifier = mSdk.notifier
        mListeners = mSdk.listeners
    }
}
