/*
 * Receives a request's response body on the main thread, or null on failure.
 */
package tw.com.pridera.sdk.utility.net

interface URLRequestCallback {
    fun response(data: String?)
}
