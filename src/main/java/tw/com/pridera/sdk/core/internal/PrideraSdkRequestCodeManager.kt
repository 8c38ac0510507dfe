/*
 * Gives each source a distinct request code by adding OFFSET, so GoogleSignIn yields 155.
 */
package tw.com.pridera.sdk.core.internal

object PrideraSdkRequestCodeManager {
  private var OFFSET = 155

  enum class Root(private val rootValue: Int) {
    GoogleSignIn(0),
    InAppBillingPurchase(1)
    ;

    fun toRequestCode(): Int {
      return rootValue + OFFSET
    }
  }
}
