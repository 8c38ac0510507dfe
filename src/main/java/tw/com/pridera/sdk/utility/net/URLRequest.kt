/*
 * Sends HTTP POST requests with a string body and returns the response text, either on an
 * AsyncTask thread-pool worker that passes the result to a URLRequestCallback, or synchronously on
 * a non-main thread. makeSSLSocketFactory builds a TLS socket factory whose trust store holds only
 * one CA certificate read from the app's assets, and callers pass it to send so HTTPS connections
 * are checked against that CA. The Content-Type header comes from the shared mPostType field,
 * which only the overload of send that takes a PostType changes, and the new value stays for all
 * later requests.
 */
package tw.com.pridera.sdk.utility.net

import android.content.Context
import android.os.AsyncTask
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object URLRequest {

    private var TAG = URLRequest::class.java.simpleName

    /**
     * Both timeouts are in milliseconds, so 10000 is ten seconds each for connecting and for
     * reading.
     */
    private const val CONNECT_TIMEOUT = 10000
    private const val READ_TIMEOUT = 10000

    /**
     * Starts as Json and is never reset, so once URLEncode is chosen every later request uses it
     * too.
     */
    private var mPostType = PostType.Json

    /**
     * Each value is the literal Content-Type header sent with the request.
     */
    enum class PostType(val value: String) {
        URLEncode("application/x-www-form-urlencoded"),
        Json("application/json; charset=UTF-8"),
    }

    @Throws(CertificateException::class)
    fun makeSSLSocketFactory(applicationContext: Context, certificateNameFromAssets: String)
        : SSLSocketFactory {
        val certificateFactory = CertificateFactory.getInstance("X.509")

        // The name is a path relative to the app's assets folder; a missing file throws from open
        // before any certificate is parsed.
        val inputStream = applicationContext.assets.open(certificateNameFromAssets)

        val ca: Certificate
        try {
            ca = certificateFactory.generateCertificate(inputStream)

        } catch (e: CertificateException) {
            // The parse error is passed on to the caller, and the finally block still closes the
            // asset stream.
            throw e

        } finally {
            inputStream.close()
        }

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with nulls creates an empty key store, which must happen before
        // setCertificateEntry or the store rejects the entry.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("ca", ca)

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val originalTrustManager = trustManagerFactory.trustManagers[0] as X509TrustManager

        // Chain validation is left to the trust manager built from the bundled CA
        val trustManagers = arrayOf<TrustManager>(object : X509TrustManager {

            override fun getAcceptedIssuers(): Array<X509Certificate?> {
                return originalTrustManager.acceptedIssuers
            }

            override fun checkClientTrusted(certs: Array<X509Certificate?>?, authType: String) {
                originalTrustManager.checkClientTrusted(certs, authType)
            }

            override fun checkServerTrusted(certs: Array<X509Certificate?>?, authType: String) {
                originalTrustManager.checkServerTrusted(certs, authType)
            }
        })

        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered, and a null random source
            // makes the provider use its default.
            init(null, trustManagers, null)
        }

        return sslContext.socketFactory
    }

    fun send(url: String, post: String, sslSocketFactory: SSLSocketFactory?, callback: URLRequestCallback) {
        // A new Task is made for each call because an AsyncTask can run only once, and the thread
        // pool lets several requests run in parallel.
        Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Parameters(url, post, sslSocketFactory, callback))
    }

    fun send(postType: PostType, url: String, post: String, sslSocketFactory: SSLSocketFactory?,
             callback: URLRequestCallback) {
        mPostType = postType
        Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Parameters(url, post, sslSocketFactory, callback))
    }

    fun sendSynchronousRequest(url: String, post: String, sslSocketFactory: SSLSocketFactory?): String? {
        // On the main thread this returns null without sending anything, because Android does not
        // allow network I/O there.
        return if (Looper.myLooper() != Looper.getMainLooper()) {
            sendSynchronousRequest(Parameters(url, post, sslSocketFactory, null))
        } else {
            null
        }
    }

    private fun sendSynchronousRequest(params: Parameters): String? {
        if (params.url == null) {
            return null
        }

        try {
            val url = URL(params.url!!)
            val connection = url.openConnection() as HttpURLConnection
            // The custom factory applies only to https URLs, so a plain http URL ignores it.
            if (connection is HttpsURLConnection && params.sslSocketFactory != null) {
                connection.sslSocketFactory = params.sslSocketFactory
            }
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.doInput = true
            // doOutput must be true before outputStream is read, or the body cannot be written.
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", mPostType.value)

            val outputStream = connection.outputStream
            val writer = OutputStreamWriter(outputStream, "UTF-8")
            writer.write(params.post!!)
            // Closing the writer flushes the UTF-8 body to the connection before the response is
            // read.
            writer.close()

            // For an error status such as 404, inputStream throws, so the catch returns null
            // instead of the error body.
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val stringBuffer = StringBuffer()

            // lineSequence drops line breaks, so a body of "a\nb" comes back as "ab".
            reader.lineSequence().forEach {
                stringBuffer.append(it)
            }
            reader.close()

            // A non-200 success code such as 201 is only logged, and its body is still returned.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, String.format("connection failed! responseCode(%d)", connection.responseCode))
            }
            connection.disconnect()

            return stringBuffer.toString()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * The callback is null for synchronous requests, which have no one to notify.
     */
    private class Parameters(url: String, post: String, sslSocketFactory: SSLSocketFactory?,
                             callback: URLRequestCallback?) {
        var url: String? = url
        var post: String? = post
        var sslSocketFactory: SSLSocketFactory? = sslSocketFactory
        var callback: URLRequestCallback? = callback
    }

    private class Task : AsyncTask<Parameters?, Void, String>() {

        private var mParameters: Parameters? = null

        override fun doInBackground(vararg params: Parameters?): String? {
            // Kept in a field so onPostExecute, which runs later on the main thread, can reach the
            // callback.
            mParameters = params[0]
            return sendSynchronousRequest(mParameters!!)
        }

        override fun onPostExecute(result: String?) {
            // The callback gets null when the request failed or was refused.
            if (mParameters!!.callback != null) {
                mParameters!!.callback!!.response(result)
            }
        }
    }
}
