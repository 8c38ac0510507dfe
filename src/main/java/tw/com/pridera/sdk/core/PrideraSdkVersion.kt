/*
 * Holds the SDK's build and last-modified values as compile-time string constants.
 */
package tw.com.pridera.sdk.core

object PrideraSdkVersion {
    const val BUILD = "v5.1.5"
    const val LAST_MODIFY_DATE = "20201230"
}
