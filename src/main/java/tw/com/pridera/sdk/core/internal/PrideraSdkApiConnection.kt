/*
 * Builds HTTPS endpoints for the SDK's API and log services, sends requests to them, and posts
 * analytics log events in the background. The private constructor picks the host and path from the
 * connection type, stamps the connection with the current Unix time in seconds and fixes the URL.
 * The sendCommand methods then pass that URL to URLRequest. Log events enter through sendLog,
 * which runs each one on a shared executor. That task uses a JLog extension endpoint from
 * ApiExtension if there is one, and the default log service otherwise. Both routes gather the
 * advertising ID, Android ID and local IP, build a post body and write the server reply to the
 * notifier's debug log.
 */
package tw.com.pridera.sdk.core.internal

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.gson.Gson
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkVersion
import tw.com.pridera.sdk.utility.apiconnection.ApiExtension
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionData
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionPostMarker
import tw.com.pridera.sdk.utility.coding.MD5
import tw.com.pridera.sdk.utility.locale.CustomLocale
import tw.com.pridera.sdk.utility.net.IpAddress
import tw.com.pridera.sdk.utility.net.URLRequest
import tw.com.pridera.sdk.utility.net.URLRequestCallback

class PrideraSdkApiConnection private constructor(connectionType: Int, isConnectedTestServer: Boolean, host: String, path: String) {

    /**
     * Holds the game name and key that go into log posts, and the test-server flag that picks host
     * names. The property starts as true and the init block overwrites it with the constructor
     * argument.
     */
    class Info(val gameName: String, val gameKey: String, isConnectedTestServer: Boolean) {
        var isConnectedTestServer = true

        init {
            this.isConnectedTestServer = isConnectedTestServer
        }
    }

    /**
     * Bundles what one log event needs. sdk supplies the context, serial and connection info, and
     * jsonData is the event payload, which only the extension route URL-encodes.
     */
    data class  LogParameters(val sdk: PrideraSdkImpl, val eventId: String, val serverId: String, val jsonData: String, val appVersion: String)

    /**
     * mJsonObject is lateinit and only the JSON constructor assigns it, so a subclass reading it
     * after the (code, message) constructor gets an exception.
     */
    open class Response {
        enum class ApiVersion private constructor(val value: Int) {
            V3(3),
            V5(5)
        }

        protected lateinit var mJsonObject: JSONObject

        var message: String = ""
            private set
        var data: String = ""
        var code: Int = 0
            private set

        constructor(code: Int, message: String) {
            this.code = code
            this.message = message
        }

        /**
         * Missing keys fall back to 0 from optInt and to an empty string from optString, so a
         * reply without resultCode is never a success. Text that is not a JSON object throws from
         * the JSONObject constructor.
         */
        constructor(response: String, version: ApiVersion) {
            mJsonObject = JSONObject(response)

            code = mJsonObject.optInt(RESPONSE_KEY_RESULT_CODE)
            message = mJsonObject.optString(RESPONSE_KEY_RESULT_MESSAGE)

            // V3 replies are not read for data, so data stays empty for them. V5 reads resultData
            // as a string.
            if (ApiVersion.V3 != version) {
                data = mJsonObject.optString(RESPONSE_KEY_RESULT_DATA)
            }
        }

        /**
         * Success means resultCode equals 1, the same value as NETWORK_RESULT_OK.
         */
        val isSuccess: Boolean
            get() = 1 == code

        override fun toString(): String {
            return "$message($code)"
        }

        companion object {

            const val RESPONSE_KEY_RESULT_CODE = "resultCode"
            const val RESPONSE_KEY_RESULT_MESSAGE = "resultMessage"
            const val RESPONSE_KEY_RESULT_DATA = "resultData"
        }
    }

    /**
     * Gson writes the fields under these exact names, so renaming a property changes the JSON key
     * that the log service receives.
     */
    internal data class JlogcorePostMarker(val RegDatetime: String, val EVENTID: String, val JBSN: String, val Game: String, val SERVERID: String, val CarrierID: Int, val JSON: String, val DeviceID: String?, val Device_Manufacturer: String, val Device_Model: String, val Device_Product: String, val Device_OS_Version: String, val Device_APP_Version: String, val PromoteAD: String, val UserIP: String, val Country: String, val Language: String, val TimeStamp: String, val apiKey: String) {

        // MD5 signature over all fields, with the API key placed before the timestamp
        private val Sign: String

        init {
            this.Sign = MD5.toString(RegDatetime + EVENTID + JBSN + Game + SERVERID + CarrierID + JSON + DeviceID + Device_Manufacturer + Device_Model + Device_Product + Device_OS_Version + Device_APP_Version + PromoteAD + UserIP + Country + Language + apiKey + TimeStamp)!!
        }
    }

    /**
     * Holds the Unix seconds at construction as a decimal string. The default log route passes it
     * as both RegDatetime and TimeStamp, so the two always match within one post.
     */
    val timestamp: String
    private val mUrl: String

    /**
     * Posts to the URL fixed at construction with the default post type. The third argument to
     * URLRequest is always null here.
     */
    fun sendCommand(post: String, callback: URLRequestCallback) {
        URLRequest.send(mUrl, post, null, callback)
    }

    /**
     * The extension log route calls this with URLEncode because it sends a URL-encoded payload.
     */
    fun sendCommand(postType: URLRequest.PostType, post: String, callback: URLRequestCallback) {
        URLRequest.send(postType, mUrl, post, null, callback)
    }

    /**
     * Blocks the caller until URLRequest returns. The reply is nullable.
     */
    fun sendSynchronousCommand(post: String): String? {
        return URLRequest.sendSynchronousRequest(mUrl, post, null)
    }

    companion object {

        const val NETWORK_RESULT_OK: Int = 1
        const val CARRIER_ID = 31
        private const val CONNECTION_TYPE_JAPI: Int = 0
        private const val CONNECTION_TYPE_JLOG: Int = 1
        private const val CONNECTION_TYPE_JAPI_EXTENSION: Int = 10
        private const val CONNECTION_TYPE_JLOG_EXTENSION: Int = 11

        /**
         * sendLog creates this lazily and reuses it for every later log, so all log tasks share
         * its four threads.
         */
        private var mExecutor: ThreadPoolExecutor? = null

        // Methods

        fun makeJapiConnection(isConnectedTestServer: Boolean, path: String): PrideraSdkApiConnection {
            return PrideraSdkApiConnection(CONNECTION_TYPE_JAPI, isConnectedTestServer, "", path)
        }

        /**
         * The caller supplies the host, and init only appends the query parameters to path.
         */
        fun makeJapiExtensionConnection(isConnectedTestServer: Boolean, host: String, path: String): PrideraSdkApiConnection {
            return PrideraSdkApiConnection(CONNECTION_TYPE_JAPI_EXTENSION, isConnectedTestServer, host, path)
        }

        /**
         * The lock covers only the lazy executor creation and the submit. The tasks run outside it
         * on four threads, so events may reach the server in any order.
         */
        @Synchronized
        fun sendLog(params: LogParameters) {
            if(mExecutor == null) {
                // Four fixed threads with an unbounded queue, so log calls never block the caller
                // and are never rejected, but they can queue up without limit.
                mExecutor = ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
            }

            mExecutor!!.execute {
                // The route is looked up again for every event rather than cached.
                val info = ApiExtension.getApiConnectionInfo(params.sdk.applicationContext, ApiExtension.ApiType.JLog)
                if (info != null) {
                    params.sdk.notifier.postLogDebug("JLogger", "api " + info.name + ", version: " + info.version)
                    sendLogToJLogExtension(params, info)
                }
                else {
                    sendLogToJLog(params)
                }
            }
        }

        @SuppressLint("HardwareIds")
        private fun sendLogToJLog(params: LogParameters) {
            // Any of the three caught Play services failures only leaves adInfo null, and the log
            // is still sent.
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params.sdk.applicationContext)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // If adInfo is null the !! throws, and the catch sends an empty advertising ID
            // instead.
            var advertiseId: String
            try {
                advertiseId = adInfo!!.id
            } catch (e: NullPointerException) {
                e.printStackTrace()
                advertiseId = ""
            }

            val apiConnectionInfo = params.sdk.apiConnectionInfo
            // A new connection is built for each event, so its timestamp is the send time. The log
            // path is fixed here rather than taken from ApiExtension.
            val connection = PrideraSdkApiConnection(CONNECTION_TYPE_JLOG, apiConnectionInfo.isConnectedTestServer, "", "api/v5/log")
            val deviceID = Settings.Secure.getString(params.sdk.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            val ipAddress = IpAddress.getLocalAddress(params.sdk.applicationContext)

            // Arguments follow the constructor order exactly. The timestamp fills both time
            // fields, and the game key goes last as apiKey for the signature.
            val info = JlogcorePostMarker(
                connection.timestamp, params.eventId, params.sdk.prideraSN, apiConnectionInfo.gameName, params.serverId, CARRIER_ID, params.jsonData, deviceID,
                Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, params.appVersion,
                advertiseId, ipAddress, CustomLocale.getCountryCode(), CustomLocale.getLanguageCode(), connection.timestamp, apiConnectionInfo.gameKey
            )
            val post = Gson().toJson(info)

            connection.sendCommand(post,
                object : URLRequestCallback {
                    override fun response(data: String?) {
                        params.sdk.notifier.postLogDebug("JLogger", data ?: "NULL")
                    }
                })
        }

        @SuppressLint("HardwareIds")
        private fun sendLogToJLogExtension(params: LogParameters, apiExtensionData: ApiExtensionData) {
            // If the encoding throws, the event is dropped without being sent.
            var jsonData: String
            try {
                jsonData = URLEncoder.encode(params.jsonData, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return
            }

            var adInfo: AdvertisingIdClient.Info? = null
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params.sdk.applicationContext)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var advertiseId: String
            try {
                advertiseId = adInfo!!.id
            } catch (e: NullPointerException) {
                e.printStackTrace()
                advertiseId = ""
            }

            val apiConnectionInfo = params.sdk.apiConnectionInfo
            // The extension data carries separate test and live hosts, chosen by the same flag the
            // default route uses.
            val host = if (apiConnectionInfo.isConnectedTestServer) apiExtensionData.japitest else apiExtensionData.japi

            val connection = PrideraSdkApiConnection(CONNECTION_TYPE_JLOG_EXTENSION, apiConnectionInfo.isConnectedTestServer, host, apiExtensionData.path)
            val deviceID: String? = Settings.Secure.getString(params.sdk.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            val ipAddress = IpAddress.getLocalAddress(params.sdk.applicationContext)

            // Unlike the default route, the body comes from ApiExtensionPostMarker, with the
            // payload already URL-encoded and the carrier ID as text.
            val post = ApiExtensionPostMarker.getJlogV3Post(
                params.sdk.prideraSN, params.eventId, params.serverId, CARRIER_ID.toString(), jsonData, deviceID.toString(), params.appVersion,
                advertiseId, ipAddress, apiConnectionInfo.gameName, apiConnectionInfo.gameKey, connection.timestamp
            )

            connection.sendCommand(URLRequest.PostType.URLEncode, post,
                object : URLRequestCallback {
                    override fun response(data: String?) {
                        params.sdk.notifier.postLogDebug("JLogger", data ?: "NULL")
                    }
                })
        }
    }

    /**
     * The vars shadow the constructor parameters so each branch can rewrite host and path before
     * the URL is fixed.
     */
    init {
        var host = host
        var path = path

        // Whole seconds, with the milliseconds truncated, so connections built within the same
        // second share a timestamp.
        val timestampSecond = System.currentTimeMillis() / 1000
        this.timestamp = timestampSecond.toString()

        if (connectionType == CONNECTION_TYPE_JAPI) {
            // Requires PrideraSdk.instance to be a PrideraSdkImpl; any other instance throws
            // ClassCastException while the connection is being built.
            val sdkImpl = PrideraSdk.instance as PrideraSdkImpl
            val gameName = sdkImpl.apiConnectionInfo.gameName

            // Host is built from the lowercased game name plus "test" on the test server, for
            // example "Foo" on test gives "foo-japicoretest.pridera.com.tw".
            host = String.format("%s-japicore%s.pridera.com.tw", gameName.lowercase(Locale.ROOT), if (isConnectedTestServer) "test" else "")
            // A '?' is used unless path already has one. For example, "user/login" with game name
            // Foo becomes "user/login?portalcode=Foo&version=…", while "a?x=1" becomes
            // "a?x=1&portalcode=Foo&version=…".
            path = "$path${(if (path.indexOf('?') < 0) "?" else "&")}portalcode=$gameName&version=${PrideraSdkVersion.BUILD}"
        }
        else if (connectionType == CONNECTION_TYPE_JLOG) {
            // The default log host differs only in its test suffix, and the caller's host argument
            // is ignored.
            host = String.format("jlogcore%s.pridera.com.tw", if (isConnectedTestServer) "test" else "")
        }
        else if (connectionType == CONNECTION_TYPE_JAPI_EXTENSION) {
            // This has the same cast requirement as the JAPI branch, but the host passed in is
            // kept.
            val sdkImpl = PrideraSdk.instance as PrideraSdkImpl
            val gameName = sdkImpl.apiConnectionInfo.gameName

            path = "$path${(if (path.indexOf('?') < 0) "?" else "&")}portalcode=$gameName&version=${PrideraSdkVersion.BUILD}"
        }
        else if (connectionType == CONNECTION_TYPE_JLOG_EXTENSION) {
            // host and path are used as given
        }
        else {
            // Unknown types clear both host and path, so the URL has no host.
            host = ""
            path = ""
        }

        // path is joined after a single slash, so a path that begins with '/' produces a double
        // slash in the URL.
        mUrl = String.format("https://%s/%s", host, path)
    }
}
