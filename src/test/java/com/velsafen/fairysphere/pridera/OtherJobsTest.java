/*
 * Covers the remaining PrideraCenter calls and SDK helpers: Facebook link and photo sharing,
 * invites, rewarded video, analytics, push notifications, the announcement dialog, in-app review,
 * the advertising id, format and locale checks, and URLRequest's certificate trust and timeout.
 * Login and share flows are driven by answering, one at a time, the screens the SDK starts.
 * Outcomes sent to Unity are read with unity(name) or unityMethods(). outcomes and shareListener
 * record, in order, the callbacks of FacebookAdapter calls made directly.
 */
package com.velsafen.fairysphere.pridera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.google.firebase.messaging.RemoteMessage;
import com.ironsource.mediationsdk.IronSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tw.com.pridera.sdk.core.PrideraSdk;
import tw.com.pridera.sdk.fcm.FcmClient;
import tw.com.pridera.sdk.login.LoginClient;
import tw.com.pridera.sdk.social.FacebookAdapter;
import tw.com.pridera.sdk.utility.inappreview.InAppReview;
import tw.com.pridera.sdk.utility.locale.CustomLocale;
import tw.com.pridera.sdk.utility.net.URLRequest;
import tw.com.pridera.sdk.utility.string.AdvertisingID;
import tw.com.pridera.sdk.utility.string.FormatChecker;

public class OtherJobsTest extends SdkTestBase {

    private final List<String> outcomes = new ArrayList<>();

    private final FacebookAdapter.OnShareFinishedListener shareListener = new FacebookAdapter.OnShareFinishedListener() {
        public void onSuccess() { outcomes.add("success"); }
        public void onCancel() { outcomes.add("cancel"); }
        public void onError() { outcomes.add("error"); }
    };

    /**
     * Writes an 8x8 PNG into the cache directory and returns its path, giving the photo share a
     * real file to load. The same file is overwritten on each call.
     */
    private String photo() throws Exception {
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void linkShareLogsInToFacebookFirst() throws Exception {
        // Link sharing logs in to Facebook first. Once the login screen is answered, the share
        // screen starts with the SDK's page as content_url, and nothing is sent to Unity.
        PrideraCenter.onClickPublishButton();
        answerScreen(RESULT_OK, facebookUser("fb-s", "Sam", "sam@example.com"));

        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.share.SHARE", share.getAction());
        assertEquals(Uri.parse("https://www.pridera.com.tw/"), share.getParcelableExtra("content_url"));
        assertTrue(unityMethods().isEmpty());
    }

    @Test
    public void photoShareReportsEachOutcomeToUnity() throws Exception {
        // The first share passes through the login screen and then the share screen, and an OK
        // there gives OnPublishPhotoSucc. The later shares reuse the token still held, so the
        // first screen answered is the share screen itself. A cancel gives OnPublishPhotoCanel,
        // and an OK carrying error_message gives OnPublishPhotoFaile.
        PrideraCenter.onClickPublishPhotoButton(photo());
        answerScreen(RESULT_OK, facebookUser("fb-p", "Pat", "pat@example.com"));
        answerScreen(RESULT_OK, new Intent());
        assertNotNull(unity("OnPublishPhotoSucc"));

        PrideraCenter.onClickPublishPhotoButton(photo());
        answerScreen(RESULT_CANCELED, null);
        assertNotNull(unity("OnPublishPhotoCanel"));

        PrideraCenter.onClickPublishPhotoButton(photo());
        answerScreen(RESULT_OK, new Intent().putExtra("error_message", "no network"));
        assertNotNull(unity("OnPublishPhotoFaile"));
    }

    @Test
    public void photoShareLoginCancelledReportsTheCancel() throws Exception {
        // Here the login screen itself is cancelled, which reports the same OnPublishPhotoCanel as
        // a cancelled share.
        PrideraCenter.onClickPublishPhotoButton(photo());
        answerScreen(RESULT_CANCELED, null);
        assertNotNull(unity("OnPublishPhotoCanel"));
    }

    @Test
    public void sharingWithoutALoginCheckFailsWhenTheDialogCannotShow() throws Exception {
        // Called directly without a login, the share dialog cannot show. Each call reports error
        // to its listener, and no screen is started.
        FacebookAdapter.Companion.getInstance().publish(activity, "https://www.pridera.com.tw/", shareListener);
        FacebookAdapter.Companion.getInstance().publishPhoto(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), shareListener);
        assertEquals(List.of("error", "error"), outcomes);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void inviteShowsTheGameRequestDialogOnlyWhenLoggedIn() throws Exception {
        // Without a Facebook login, the invite only logs that the dialog cannot show. After a
        // login, the game request screen opens with the text Message.
        new PrideraCenter().onClickInviteButton();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(logged("PrideraSdk", "GameRequestDialog can not show!"));

        PrideraCenter.ThirdPartyLogin(2);
        answerScreen(RESULT_OK, facebookUser("fb-i", "Ivy", "ivy@example.com"));
        new PrideraCenter().onClickInviteButton();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Message", request.getStringExtra("message"));
    }

    @Test
    public void aTokenWithoutTheEmailPermissionAsksAgainAndADeclinedLoginFails() throws Exception {
        // A current token lacking the email permission makes the login ask again, and the second
        // answer, with email granted, succeeds. After log-out, answering with the email-less token
        // fails with JB-3011 and no further screen is started.
        Intent withoutEmail = facebookUser("fb-e", "Eve", "eve@example.com").putExtra("permissions", new String[]{"public_profile"});
        AccessToken.setCurrentAccessToken(new AccessToken(withoutEmail));
        PrideraCenter.ThirdPartyLogin(2);
        settle();
        answerScreen(RESULT_OK, facebookUser("fb-e", "Eve", "eve@example.com"));
        assertEquals("Eve", unity("OnLoginResult").getString("userDisplayName"));

        PrideraCenter.LogOut();
        PrideraCenter.ThirdPartyLogin(2);
        answerScreen(RESULT_OK, withoutEmail);
        assertTrue(unity("OnLoginResult").getString("errorCode").endsWith("(JB-3011)"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rewardedVideoPlaysAfterALogin() throws Exception {
        // IronSource keeps its state between tests, so any leftover available videos are played
        // off first. before marks where this test's Unity messages begin.
        while (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo("left over by an earlier test");
        }
        int before = unityMethods().size();
        // Without a login, the show is refused in the log and no Unity message appears.
        PrideraCenter.showIronSourceRewardedVideo("level-end");
        assertTrue(logged("ironSoure", "rewarded video is not available"));
        assertEquals(before, unityMethods().size());

        guestLogin("viewer");
        PrideraCenter.showIronSourceRewardedVideo("level-end");
        // After the login, availability turns true, one full ad cycle runs, and availability turns
        // false. The (true) and (false) endings of the first and last messages show this.
        List<String> methods = unityMethods();
        assertEquals(List.of("onRewardedVideoAvailabilityChanged", "OnLoginResult", "onRewardedVideoAdOpened",
                "onRewardedVideoAdStarted", "onRewardedVideoAdEnded", "onRewardedVideoAdRewarded",
                "onRewardedVideoAdClosed", "onRewardedVideoAvailabilityChanged"), methods.subList(before, methods.size()));
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        assertTrue(messages.get(before).msg.endsWith("(true)"));
        assertTrue(messages.get(messages.size() - 1).msg.endsWith("(false)"));
        // Pausing and resuming the activity is passed on to IronSource.
        controller.pause().resume();
        assertTrue(logged("IronSource", "onPause(MainActivity)"));
        assertTrue(logged("IronSource", "onResume(MainActivity)"));
    }

    @Test
    public void analyticsCallsReachTheirServices() {
        // AFEvent turns the JSON into event values, with an array becoming an index-keyed map:
        // [1,2] becomes {0=1, 1=2}. JSON that does not parse sends the event with null values.
        PrideraCenter.AFEvent("af_purchase", "{\"count\":3,\"items\":[1,2]}");
        assertTrue(logged("AppsFlyerLib", "trackEvent(af_purchase, "));
        assertTrue(logged("AppsFlyerLib", "count=3"));
        assertTrue(logged("AppsFlyerLib", "items={0=1, 1=2}"));
        PrideraCenter.AFEvent("af_level", "{\"level\":");
        assertTrue(logged("AppsFlyerLib", "trackEvent(af_level, null)"));
        PrideraCenter.setCustomerUserId("10000009");
        assertTrue(logged("AppsFlyerLib", "setCustomerUserId(10000009)"));
        PrideraCenter.logToFireBase("boss defeated");
        assertTrue(logged("FirebaseCrashlytics", "log: boss defeated"));
        PrideraCenter.SetUserId("10000009");
        assertTrue(logged("FirebaseCrashlytics", "setUserId: 10000009"));
    }

    /**
     * Delivers a push with the given data through the messaging service and returns the last
     * notification posted.
     */
    private Notification push(Bundle data) {
        Robolectric.buildService(FcmClient.MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void aPushMessagePostsANotification() {
        // Title and Content fill the notification text, and ActionURL becomes a view intent on
        // that address.
        Bundle data = new Bundle();
        data.putString("Title", "Event");
        data.putString("Content", "Double drops today");
        data.putString("ActionURL", "https://www.pridera.com.tw/event");
        Notification notification = push(data);

        assertEquals("default_notification_channel_id", notification.getChannelId());
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getResources().getIdentifier("notification_white_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        Intent action = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("https://www.pridera.com.tw/event"), action.getData());
    }

    @Test
    public void aPushMessageWithoutAnActionOpensTheGame() {
        // With no ActionURL, tapping the notification opens MainActivity.
        Intent action = shadowOf(push(new Bundle()).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), action.getComponent().getClassName());
    }

    @Test
    public void theAnnouncementShowsInADialog() {
        // The dialog's first content child is the WebView. It loads the announcement page with the
        // SDK's language code as Accept-Language.
        PrideraCenter.show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.pridera.com.tw", shadowOf(page).getLastLoadedUrl());
        assertEquals(CustomLocale.INSTANCE.getLanguageCode(), shadowOf(page).getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void eachReviewFlowCallsBackOnce() {
        // The real and the fake review flow each call back exactly once. The array lets the
        // lambdas raise the count.
        int[] calls = new int[1];
        InAppReview.INSTANCE.requestReviewFlow(activity, () -> calls[0]++);
        assertEquals(1, calls[0]);
        InAppReview.INSTANCE.fakeRequestReviewFlow(activity, () -> calls[0]++);
        assertEquals(2, calls[0]);
    }

    @Test
    public void theAdvertisingIdIsFetchedOnceAndCached() throws Exception {
        // The first call fetches the id in the background, hence settle. The second gets the same
        // non-empty id, and both callbacks run.
        List<String> ids = new ArrayList<>();
        AdvertisingID.INSTANCE.getAdvertisingID(activity, ids::add);
        settle();
        AdvertisingID.INSTANCE.getAdvertisingID(activity, ids::add);
        assertEquals(2, ids.size());
        assertFalse(ids.get(0).isEmpty());
        assertEquals(ids.get(0), ids.get(1));
    }

    @Test
    public void formatAndLocaleChecks() {
        // ann@example, with no dotted domain, is rejected, and a space breaks the
        // letters-and-digits check. Value 87 maps to TOKEN, while 4 maps to UNKNOWN.
        assertTrue(FormatChecker.INSTANCE.isEmailFormat("ann@mail.example.com"));
        assertFalse(FormatChecker.INSTANCE.isEmailFormat("ann@example"));
        assertTrue(FormatChecker.INSTANCE.justAlphabetMixNumber("Knight05"));
        assertFalse(FormatChecker.INSTANCE.justAlphabetMixNumber("Knight 05"));
        assertTrue(CustomLocale.INSTANCE.isValidCountryCode("TW"));
        assertFalse(CustomLocale.INSTANCE.isValidCountryCode("1"));
        assertTrue(CustomLocale.INSTANCE.isValidLanguageCode("zh"));
        assertFalse(CustomLocale.INSTANCE.isValidLanguageCode("-"));
        assertEquals("vi", CustomLocale.INSTANCE.getString(CustomLocale.Language.VI));
        assertEquals(LoginClient.Type.TOKEN, LoginClient.Companion.getInstance().getTypeByValue(87));
        assertEquals(LoginClient.Type.UNKNOWN, LoginClient.Companion.getInstance().getTypeByValue(4));
    }

    @Test
    public void theLocaleTargetServerGoesWithThePushToken() throws Exception {
        // A locale target server set before login goes with the FCMToken request that the login
        // sends.
        PrideraSdk.GameLocaleParameters locale = new PrideraSdk.GameLocaleParameters();
        locale.setLocaleTargetServer("JP-2");
        PrideraSdk.Companion.getInstance().setGameLocaleParams(locale);
        guestLogin("guest-locale");
        assertEquals("JP-2", awaitServed("FCMToken").get(0).getString("TargetServer"));
    }

    /** URLRequest's answer to a post sent off the main thread, or "unanswered" when none came in 15 s. */
    private static String postOffMain(String url, SSLSocketFactory factory) throws InterruptedException {
        // The request runs on its own thread, and answer keeps unanswered only if the join times
        // out. So a null result means URLRequest itself returned null.
        String[] answer = {"unanswered"};
        Thread thread = new Thread(() -> answer[0] = URLRequest.INSTANCE.sendSynchronousRequest(url, "{}", factory));
        thread.start();
        thread.join(15000);
        return answer[0];
    }

    @Test
    public void aSocketFactoryTrustsOnlyTheCaFromAssetsAndASilentServerTimesOut() throws Exception {
        String url = "https://fs-japicore.pridera.com.tw/api/v5/log";
        // A factory built from the CA in assets reaches the test server and gets resultCode 1.
        SSLSocketFactory pinned = URLRequest.INSTANCE.makeSSLSocketFactory(activity, "stand-in-ca.crt");
        assertEquals(1, new JSONObject(postOffMain(url, pinned)).getInt("resultCode"));

        // An empty trust store trusts no server, so the handshake fails and the request returns
        // null.
        KeyStore noCa = KeyStore.getInstance(KeyStore.getDefaultType());
        noCa.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(noCa);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        assertNull(postOffMain(url, context.getSocketFactory()));

        // A loopback socket that listens on a free port (0) but is never accepted from gives no
        // answer. The request must time out within the 15 s join and return null.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertNull(postOffMain("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/", null));
        }
    }
}
