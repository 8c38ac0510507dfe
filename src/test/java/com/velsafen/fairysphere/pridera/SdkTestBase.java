package com.velsafen.fairysphere.pridera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl;

/**
 * Starts the stand-in game server, gives each test a new SDK (the singleton is dropped) and a
 * MainActivity created by Android, and reads what Unity and the server received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int served;

    @Before
    public void startApp() throws Exception {
        GameServer.start();
        // The singletons are cleared by reflection, before the activity is built, so its start-up
        // makes a fresh SDK. A renamed field throws NoSuchFieldException here.
        Field instance = PrideraSdkImpl.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field verification = PrideraCenter.class.getDeclaredField("mResultForVerification");
        verification.setAccessible(true);
        verification.set(null, null);
        // A Facebook login must not carry over from an earlier test.
        AccessToken.setCurrentAccessToken(null);
        // Requests before this mark belong to earlier tests. It is taken before start-up, so
        // start-up requests count for this test.
        served = GameServer.requests().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void settleLeftovers() throws Exception {
        // Work still pending is finished here, so it cannot land in the next test.
        settle();
    }

    protected static void settle() throws InterruptedException {
        UnityStart.settle();
    }

    /** The last message Unity got for method, as JSON; null when none came. */
    protected static JSONObject unity(String method) throws JSONException {
        // Unity lines read "<Target_Camera>.<method>(<message>)". The search runs from the newest
        // line, and the closing ")" is cut off.
        String prefix = PrideraCenter.Target_Camera + "." + method + "(";
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (int i = items.size() - 1; i >= 0; i--) {
            String line = items.get(i).msg;
            if (line.startsWith(prefix)) {
                String message = line.substring(prefix.length(), line.length() - 1);
                return message.isEmpty() ? new JSONObject() : new JSONObject(message);
            }
        }
        return null;
    }

    /** The methods of the messages Unity got, in order. */
    protected static List<String> unityMethods() {
        List<String> methods = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Takes the text between the first '.' and the first '(', so Target_Camera must hold
            // no '.'.
            methods.add(item.msg.substring(item.msg.indexOf('.') + 1, item.msg.indexOf('(')));
        }
        return methods;
    }

    /** The requests of that name the stand-in server received during this test. */
    protected List<JSONObject> served(String name) {
        return received(name, false);
    }

    /** The replies the stand-in server gave to the requests of that name during this test. */
    protected List<JSONObject> replies(String name) {
        return received(name, true);
    }

    private List<JSONObject> received(String name, boolean replies) {
        List<JSONObject> found = new ArrayList<>();
        List<GameServer.Request> requests = GameServer.requests();
        for (int i = served; i < requests.size(); i++) {
            if (requests.get(i).name.equals(name)) {
                found.add(replies ? requests.get(i).reply : requests.get(i).body);
            }
        }
        return found;
    }

    /** The requests of that name received during this test, waiting up to 5 s for the first. */
    protected List<JSONObject> awaitServed(String name) throws InterruptedException {
        // 100 tries of 50 ms give 5 s. It returns as soon as one request arrives, and returns an
        // empty list on timeout.
        for (int i = 0; i < 100 && served(name).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return served(name);
    }

    protected static boolean logged(String tag, String text) {
        return logCount(tag, text) > 0;
    }

    protected static int logCount(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    /** Answers the screen the app started last for a result (login or share), through MainActivity.onActivityResult. */
    protected void answerScreen(int resultCode, Intent data) throws InterruptedException {
        // Each call takes the next screen off Robolectric's queue, so two answers need two started
        // screens.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        shadowOf(activity).receiveResult(started, resultCode, data);
        settle();
    }

    protected static Intent facebookUser(String id, String name, String email) {
        return new Intent()
                .putExtra("access_token", "token-" + id)
                .putExtra("user_id", id)
                .putExtra("name", name)
                .putExtra("email", email)
                .putExtra("permissions", new String[]{"public_profile", "email"})
                .putExtra("token_for_business", "business-" + id);
    }

    protected static Intent googleAccount(String id, String email) {
        return new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ACCOUNT_ID, id)
                .putExtra(GoogleSignInApi.EXTRA_ACCOUNT_EMAIL, email);
    }

    protected static String guestLogin(String guestId) throws Exception {
        PrideraCenter.GuestLogin(guestId);
        settle();
        // Reads the latest OnLoginResult, so a login that sent none fails here.
        return unity("OnLoginResult").getString("jbsn");
    }

    protected static final int RESULT_OK = Activity.RESULT_OK;
    protected static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
}
