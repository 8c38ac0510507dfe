/*
 * Registers this device's Firebase messaging token with the game server and shows incoming data
 * messages as notifications. Firebase is initialized at construction, but the token is fetched
 * only after a login succeeds, because both senders need the player serial number.
 * sendTokenByApiVersion picks the endpoint: an extension API configuration if ApiExtension returns
 * one for FcmToken, otherwise the fixed v5 endpoint. The nested MessagingService reaches the live
 * client through the companion instance. It forwards refreshed tokens through the same selection
 * and builds notifications itself.
 */
package tw.com.pridera.sdk.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.io.IOException
import java.net.URL

import tw.com.pridera.sdk.core.PrideraSdk
import tw.com.pridera.sdk.core.PrideraSdkProject
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners
import tw.com.pridera.sdk.core.internal.PrideraSdkNotifier
import tw.com.pridera.sdk.utility.apiconnection.ApiExtension
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionData
import tw.com.pridera.sdk.utility.apiconnection.ApiExtensionPostMarker
import tw.com.pridera.sdk.utility.net.URLRequestCallback

class FcmClient(sdk: PrideraSdkImpl): PrideraSdkProject(sdk) {
    /**
     * Reads the token from FirebaseInstanceId on every access instead of caching it. The nullable
     * type passes through whatever Firebase reports.
     */
    val token: String?
        get() {
            val firebaseInstanceId = FirebaseInstanceId.getInstance()
            return firebaseInstanceId.token
        }

    /**
     * Private accessor that lets the nested MessagingService reach mNotifier through
     * FcmClient.instance.
     */
    private val notifier: PrideraSdkNotifier
        get() = mNotifier

    init {
        // Must run before any FirebaseInstanceId.getInstance call in this class, including the
        // token getter and getInstanceId.
        FirebaseApp.initializeApp(mSdk.applicationContext)
        // The fetch is deferred to login success. Before that, prideraSN would be empty and both
        // senders would return without posting.
        mListeners.register(object : PrideraSdkListeners.LoginSuccessListener {
            override fun onLoginSuccess() {
                getInstanceId()
            }
        })
    }

    /**
     * Asynchronous: the result arrives in the listener. A failed task is only logged as a warning,
     * and a null or empty token is dropped without a retry from this method.
     */
    private fun getInstanceId() {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            mNotifier.postLogWarning(TAG, "getInstanceId failed " + task.exception)
                            return
                        }
                        val result = task.result
                        val token = result?.token
                        if (token != null && token.isNotEmpty()) {
                            sendTokenByApiVersion(token)
                        }

                    }
                })
    }

    /**
     * Shared by the login path and MessagingService.onNewToken, so both use the same endpoint
     * choice. A non-null ApiExtensionData selects the extension request; null falls back to the v5
     * request.
     */
    private fun sendTokenByApiVersion(token: String) {
        val apiExtensionData = ApiExtension.getApiConnectionInfo(mSdk.applicationContext, ApiExtension.ApiType.FcmToken)
        if (apiExtensionData != null) {
            mNotifier.postLogInfo(TAG, "api "+ apiExtensionData.name + ", version "+ apiExtensionData.version)
            sendExtensionRegistrationTokenRequest(token, apiExtensionData)
        } else {
            sendRegistrationTokenRequest(token)
        }
    }

    private fun sendRegistrationTokenRequest(token: String) {
        val prideraSN = mSdk.prideraSN
        // Precondition: both the token and the serial number must be non-empty, otherwise nothing
        // is sent and nothing is logged.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(prideraSN)) {
            return
        }

        mNotifier.postLogDebug(TAG, "sendRegistrationTokenRequest")
        val apiConnectionInfo = mSdk.apiConnectionInfo
        val apiConnection = PrideraSdkApiConnection
                .makeJapiConnection(apiConnectionInfo.isConnectedTestServer,
                        "api/v5/FCMToken")

        // Default used when no locale parameters are set. Otherwise it is replaced by the locale's
        // target server.
        var targetServer = "TW-1"
        if (mSdk.gameLocaleParams != null) {
            val gameLocaleParams = mSdk.gameLocaleParams
            targetServer = gameLocaleParams!!.localeTargetServer
            notifier.postLogDebug(TAG, "locale target server " + targetServer)
        }
        // OldRegistrationToken is always empty here, so it adds nothing to the concatenated string
        // that Sign hashes.
        val fcmPostMarker = FCMPostMarker(
                prideraSN,
                token,
                "",
                PrideraSdkApiConnection.CARRIER_ID,
                targetServer,
                apiConnectionInfo.gameName,
                apiConnectionInfo.gameKey,
                apiConnection.timestamp
                )
        // The JSON keys come from the property names as written, including their capitalization
        // and the computed Sign.
        val postData = Gson().toJson(fcmPostMarker)
        // The server reply is only logged, and an absent body is logged as an empty string.
        apiConnection.sendCommand(postData, object : URLRequestCallback {
            override fun response(data: String?) {
                mNotifier.postLogDebug(TAG, data ?: "")
            }
        })
    }

    private fun sendExtensionRegistrationTokenRequest(token: String, apiExtensionData: ApiExtensionData) {
        val prideraSN = mSdk.prideraSN
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(prideraSN)) {
            return
        }

        mNotifier.postLogDebug(TAG, "sendRegistrationTokenRequest")
        val apiConnectionInfo = mSdk.apiConnectionInfo
        // The test-server flag selects the host from the extension data, and it is also passed on
        // to the connection factory.
        val japiHost = if (apiConnectionInfo.isConnectedTestServer) {
            apiExtensionData.japitest
        } else {
            apiExtensionData.japi
        }
        val apiConnection = PrideraSdkApiConnection
                .makeJapiExtensionConnection(apiConnectionInfo.isConnectedTestServer, japiHost, apiExtensionData.path)
        // Unlike the v5 request, this payload has no target server or old token, and the carrier
        // ID goes in as a string.
        val postData = ApiExtensionPostMarker
                .getFcmTokenV3Post(
                        prideraSN,
                        token,
                        PrideraSdkApiConnection.CARRIER_ID.toString(),
                        apiConnectionInfo.gameName,
                        apiConnectionInfo.gameKey,
                        apiConnection.timestamp)
        apiConnection.sendCommand(postData, object : URLRequestCallback {
            override fun response(data: String?) {
                mNotifier.postLogDebug(TAG, data ?: "")
            }
        })
    }

    /**
     * Created by Android independently of the SDK, so each callback must check SDK state before
     * touching FcmClient.instance.
     */
    class MessagingService : FirebaseMessagingService() {
        override fun onNewToken(token: String) {
            // A token refreshed before SDK initialization is dropped here. The next login success
            // fetches the current token through getInstanceId instead.
            if (!PrideraSdk.instance.isInitialized) {
                return
            }
            FcmClient.instance.notifier.postLogDebug(TAG, "onTokenRefresh -token( $token )")
            FcmClient.instance.sendTokenByApiVersion(token)
        }

        override fun onMessageReceived(message: RemoteMessage) {
            val data = message.data
            // Each of the four keys falls back to an empty string when absent, so a message
            // without keys still produces a notification with empty text.
            val title = if (data.containsKey(NOTIFICATION_KEY_TITLE)) data.getValue(NOTIFICATION_KEY_TITLE) else ""
            val content = if (data.containsKey(NOTIFICATION_KEY_CONTENT)) data.getValue(NOTIFICATION_KEY_CONTENT) else ""
            val imageUrl = if (data.containsKey(NOTIFICATION_KEY_IMAGE_URL)) data.getValue(NOTIFICATION_KEY_IMAGE_URL) else ""
            val actionUrl = if (data.containsKey(NOTIFICATION_KEY_ACTION_URL)) data.getValue(NOTIFICATION_KEY_ACTION_URL) else ""
            var bitmap: Bitmap? = null
            if (!TextUtils.isEmpty(imageUrl)) {
                // Fetches the image over the network synchronously on the callback thread. On
                // IOException the bitmap stays null and the notification is posted without a
                // picture.
                try {
                    bitmap = BitmapFactory.decodeStream(URL(imageUrl)
                            .openConnection()
                            .getInputStream())
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            // A non-empty action URL opens in a VIEW intent. Otherwise tapping the notification
            // launches the app's launcher activity.
            val intent =
                    if (!TextUtils.isEmpty(actionUrl)) Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                    else packageManager.getLaunchIntentForPackage(packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT means every message reuses and updates the
            // same PendingIntent.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // getIdentifier returns 0 when the drawable does not exist, which triggers the
            // fallback to the second icon name.
            var smallIconId = resources.getIdentifier("notification_white_icon", "drawable", packageName)
            if (smallIconId == 0) {
                smallIconId = resources.getIdentifier("no_icon", "drawable", packageName)
            }
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same id is used for the builder and the channel created below, so the two must
            // stay matched.
            val channelId = getString(R.string.default_notification_channel_id)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setStyle(
                            NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap))
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId,
                        "Pridera Default Channel",
                        NotificationManager.IMPORTANCE_DEFAULT)
                // Runs on every message. Creating a channel whose id already exists does not
                // create a duplicate.
                notificationManager.createNotificationChannel(channel)
            }

            // A fixed id of 0 means each new message replaces the previously shown notification
            // instead of stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
        }
    }

    companion object {
        private const val TAG = "FcmClient"

        /**
         * Data-payload keys read by onMessageReceived. They are case-sensitive and must match what
         * the sender puts in the message data.
         */
        private const val NOTIFICATION_KEY_TITLE = "Title"
        private const val NOTIFICATION_KEY_CONTENT = "Content"
        private const val NOTIFICATION_KEY_IMAGE_URL = "ImageURL"
        private const val NOTIFICATION_KEY_ACTION_URL = "ActionURL"

        /**
         * Resolved on every access through the PrideraSdk singleton and two casts. It is only
         * usable once the SDK is an initialized PrideraSdkImpl holding an FcmClient.
         */
        val instance: FcmClient
            get() = (PrideraSdk.instance as PrideraSdkImpl).fcmClient as FcmClient
    }
}
