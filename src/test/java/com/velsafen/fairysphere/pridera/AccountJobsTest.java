/*
 * Drives the account calls that Unity makes on PrideraCenter and checks where their results land:
 * guest, third-party and token login, log-out, binding, verification checks, event logs and
 * push-token registration. Each test starts a call and then either runs settle() or answers the
 * login screen the call opened with answerScreen. It then reads the results: unity(name) for the
 * message sent to Unity under that method name, served and awaitServed(path) for the request
 * bodies the game server got at that path, and logged(tag, text) for what a library wrote to the
 * log. Several tests depend on server state carried from one login to the next, so the order of
 * calls inside a test matters.
 */
package com.velsafen.fairysphere.pridera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.GameServer;
import tw.com.pridera.sdk.core.PrideraSdk;
import tw.com.pridera.sdk.fcm.FcmClient;
import tw.com.pridera.sdk.utility.coding.MD5;

public class AccountJobsTest extends SdkTestBase {

    @Test
    public void guestLoginLogsInAndSetsUpTheUser() throws Exception {
        PrideraCenter.GuestLogin("guest-a");
        settle();

        // The reply carries the new jbsn and token, and resultdata lists the login sources bound
        // to that jbsn. For a guest source, sourceID is the MD5 of the guest id rather than the
        // raw id.
        JSONObject reply = unity("OnLoginResult");
        assertTrue(reply.getBoolean("isSuccess"));
        assertEquals(20, reply.getInt("loginType"));
        assertEquals("", reply.getString("userDisplayName"));
        String jbsn = reply.getString("jbsn");
        JSONObject source = reply.getJSONArray("resultdata").getJSONObject(0);
        assertEquals(jbsn, source.getString("jbsn"));
        assertEquals(reply.getString("token"), source.getString("token"));
        assertEquals(MD5.INSTANCE.toString("guest-a"), source.getString("sourceID"));
        // Once logged in, the jbsn becomes the user id for IronSource and AppsFlyer, and the push
        // token is registered under it. The login also posts a log with EVENTID 9002.
        assertTrue(logged("IronSource", "userId=" + jbsn));
        assertTrue(logged("AppsFlyerLib", "setCustomerUserId(" + jbsn + ")"));
        JSONObject push = awaitServed("FCMToken").get(0);
        assertEquals(jbsn, push.getString("JBSN"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), push.getString("RegistrationToken"));
        assertEquals("9002", awaitServed("log").get(0).getString("EVENTID"));
    }

    @Test
    public void guestIdKeepsItsAccountAndAnEmptyIdMakesANewGuest() throws Exception {
        // The same guest id comes back to the same jbsn, while an empty id makes a new guest
        // instead of reusing one.
        String jbsn = guestLogin("guest-b");
        assertEquals(jbsn, guestLogin("guest-b"));
        assertNotEquals(jbsn, guestLogin(""));
    }

    @Test
    public void onlyOneLoginRunsAtATime() throws Exception {
        // The second login starts while the first is still running and is expected to be dropped.
        // Only one ThirdPartyLogin request reaches the server, and it carries the hash of the
        // first guest id.
        PrideraCenter.GuestLogin("guest-c1");
        PrideraCenter.GuestLogin("guest-c2");
        settle();
        assertEquals(1, served("ThirdPartyLogin").size());
        assertEquals(MD5.INSTANCE.toString("guest-c1"), served("ThirdPartyLogin").get(0).getString("SourceID"));
    }

    @Test
    public void loginWithTheServerDownReportsTheChineseMessage() throws Exception {
        // GameServer is started again in finally so that later tests find it running even if the
        // call throws.
        GameServer.stop();
        try {
            PrideraCenter.GuestLogin("guest-d");
            settle();
        } finally {
            GameServer.start();
        }
        JSONObject reply = unity("OnLoginResult");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals("無法連線至伺服器，請檢查網路後再試。", reply.getString("errorMessage"));
        assertTrue(reply.getString("errorCode").endsWith("(JB-3052)"));
    }

    @Test
    public void facebookLoginGoesThroughTheLoginScreen() throws Exception {
        // Login type 2 opens the Facebook login screen, and answerScreen hands it the user built
        // by facebookUser. That user's id, email and business id (business- followed by the
        // Facebook id) end up in the ThirdPartyLogin request.
        PrideraCenter.ThirdPartyLogin(2);
        answerScreen(RESULT_OK, facebookUser("fb-1", "Alice", "alice@example.com"));

        JSONObject reply = unity("OnLoginResult");
        assertTrue(reply.getBoolean("isSuccess"));
        assertEquals(2, reply.getInt("loginType"));
        assertEquals("Alice", reply.getString("userDisplayName"));
        JSONObject request = served("ThirdPartyLogin").get(0);
        assertEquals("fb-1", request.getString("SourceID"));
        assertEquals("alice@example.com", request.getString("Email"));
        assertEquals("business-fb-1", request.getString("ExtentInfo"));
    }

    @Test
    public void googleLoginGoesThroughTheSignInScreen() throws Exception {
        // Type 3 opens Google sign-in. googleAccount supplies only an id and an email, and the
        // reply uses the email as the display name.
        PrideraCenter.ThirdPartyLogin(3);
        answerScreen(RESULT_OK, googleAccount("g-1", "bob@example.com"));

        JSONObject reply = unity("OnLoginResult");
        assertTrue(reply.getBoolean("isSuccess"));
        assertEquals(3, reply.getInt("loginType"));
        assertEquals("bob@example.com", reply.getString("userDisplayName"));
        assertEquals("g-1", served("ThirdPartyLogin").get(0).getString("SourceID"));
    }

    @Test
    public void cancelledAndUnsupportedLoginsFailWithTheirCodes() throws Exception {
        // Three failure paths, none of which sends a ThirdPartyLogin request. A cancelled Facebook
        // screen gives JB-3010. Type 5 is refused with the unsupported-binding message, and type 0
        // gives JB-3051; both are expected to answer at once, without settle.
        PrideraCenter.ThirdPartyLogin(2);
        answerScreen(RESULT_CANCELED, null);
        assertTrue(unity("OnLoginResult").getString("errorCode").endsWith("(JB-3010)"));

        PrideraCenter.ThirdPartyLogin(5);
        assertEquals("不支援此綁定方式。", unity("OnLoginResult").getString("errorMessage"));

        PrideraCenter.ThirdPartyLogin(0);
        assertTrue(unity("OnLoginResult").getString("errorCode").endsWith("(JB-3051)"));
        assertTrue(served("ThirdPartyLogin").isEmpty());
    }

    @Test
    public void tokenLoginSetsTheJbsnWithoutAReply() throws Exception {
        // loginWithToken takes a jbsn and token from the game. It sets the SDK's jbsn and posts
        // the 9002 log, but sends no OnLoginResult to Unity.
        PrideraCenter.loginWithToken("20000001", "token-1");
        settle();

        assertEquals("20000001", PrideraSdk.Companion.getInstance().getPrideraSN());
        JSONObject log = awaitServed("log").get(0);
        assertEquals("20000001", log.getString("JBSN"));
        assertEquals("9002", log.getString("EVENTID"));
        assertNull(unity("OnLoginResult"));
    }

    @Test
    public void logOutSignsOutOfTheProvider() throws Exception {
        // Log-out ends the provider's session. The Facebook access token is cleared, and for
        // Google the sign-out shows up in the GoogleSignInApi log.
        PrideraCenter.ThirdPartyLogin(2);
        answerScreen(RESULT_OK, facebookUser("fb-2", "Dan", ""));
        assertNotNull(AccessToken.getCurrentAccessToken());
        PrideraCenter.LogOut();
        assertNull(AccessToken.getCurrentAccessToken());

        PrideraCenter.ThirdPartyLogin(3);
        answerScreen(RESULT_OK, googleAccount("g-2", "dan@example.com"));
        PrideraCenter.LogOut();
        assertTrue(logged("GoogleSignInApi", "signOut"));
    }

    @Test
    public void bindBeforeLoginIsRefused() throws Exception {
        // Binding needs a logged-in account. Before any login, FaceBookBind fails with JB-3150
        // appended to its message.
        PrideraCenter.FaceBookBind();
        settle();
        JSONObject reply = unity("OnBindResult");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals("請先登入後再進行綁定。(JB-3150)", reply.getString("errorMessage"));
    }

    @Test
    public void bindLinksTheSourceToTheLoggedInAccount() throws Exception {
        // GoogleBind adds a Google source to the guest account, so resultdata then holds two
        // sources. A later Google login with the same account lands on the same jbsn.
        String jbsn = guestLogin("guest-e");
        PrideraCenter.GoogleBind();
        answerScreen(RESULT_OK, googleAccount("g-3", "erin@example.com"));

        JSONObject reply = unity("OnBindResult");
        assertTrue(reply.getBoolean("isSuccess"));
        assertEquals(jbsn, reply.getString("jbsn"));
        assertEquals(2, reply.getJSONArray("resultdata").length());

        PrideraCenter.ThirdPartyLogin(3);
        answerScreen(RESULT_OK, googleAccount("g-3", "erin@example.com"));
        assertEquals(jbsn, unity("OnLoginResult").getString("jbsn"));
    }

    @Test
    public void bindingASourceOfAnotherAccountGivesTheServersMessage() throws Exception {
        // fb-3 first gets an account of its own by logging in; then a guest logs in and tries to
        // bind it. The server's error text is passed to Unity unchanged, and the Facebook token
        // from the bind attempt is cleared.
        PrideraCenter.ThirdPartyLogin(2);
        answerScreen(RESULT_OK, facebookUser("fb-3", "Fay", "fay@example.com"));
        guestLogin("guest-f");

        PrideraCenter.FaceBookBind();
        settle();
        JSONObject reply = unity("OnBindResult");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals("This account is already bound to another player.", reply.getString("errorMessage"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void accountVerificationReportsWhatTheServerSays() throws Exception {
        // The first check runs before any login and the second for a guest; neither reports a
        // verified email or any verification. A Google account checked while the server is down
        // stays unverified. Checked again with the server up, its email is reported verified but
        // its phone is not.
        PrideraCenter.checkAccountVerification();
        guestLogin("guest-g");
        PrideraCenter.checkAccountVerification();
        settle();
        assertFalse(PrideraCenter.getEmailVerificationStatus());
        assertFalse(PrideraCenter.getAnyVerification());

        PrideraCenter.ThirdPartyLogin(3);
        answerScreen(RESULT_OK, googleAccount("g-4", "gus@example.com"));
        GameServer.stop();
        try {
            PrideraCenter.checkAccountVerification();
            settle();
        } finally {
            GameServer.start();
        }
        assertFalse(PrideraCenter.getEmailVerificationStatus());
        PrideraCenter.checkAccountVerification();
        settle();
        assertTrue(PrideraCenter.getEmailVerificationStatus());
        assertFalse(PrideraCenter.getMobilePhoneVerificationStatus());
        assertTrue(PrideraCenter.getAnyVerification());
    }

    @Test
    public void sendLogPostsOnlyAfterALogin() throws Exception {
        // Before a login, sendLog posts nothing. After one, the log path is polled for up to 100
        // rounds of 50 ms. The request with EVENTID 1001 is picked out because the login's own
        // 9002 log arrives at the same path.
        PrideraCenter.sendLog("1001", "s1", "{}", "1.0");
        settle();
        assertTrue(served("log").isEmpty());

        guestLogin("guest-h");
        PrideraCenter.sendLog("1001", "s1", "{\"a\":1}", "1.0");
        JSONObject log = null;
        for (int i = 0; i < 100 && log == null; i++) {
            for (JSONObject each : awaitServed("log")) {
                log = "1001".equals(each.getString("EVENTID")) ? each : log;
            }
            Thread.sleep(50);
        }
        assertEquals("s1", log.getString("SERVERID"));
        assertEquals("{\"a\":1}", log.getString("JSON"));
        assertEquals("1.0", log.getString("Device_APP_Version"));
    }

    @Test
    public void aNewPushTokenIsRegistered() throws Exception {
        String jbsn = guestLogin("guest-i");
        // A new token from the messaging service is registered under the logged-in jbsn. The last
        // FCMToken request is checked because the login has already sent one.
        Robolectric.buildService(FcmClient.MessagingService.class).create().get().onNewToken("new-token");
        settle();
        JSONObject push = served("FCMToken").get(served("FCMToken").size() - 1);
        assertEquals("new-token", push.getString("RegistrationToken"));
        assertEquals(jbsn, push.getString("JBSN"));
    }
}
