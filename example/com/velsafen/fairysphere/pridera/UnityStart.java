package com.velsafen.fairysphere.pridera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/**
 * Plays Unity's part: Android (Robolectric) creates MainActivity, then the PrideraCenter calls given
 * in the system property "calls" are made in order (calls apart by ';', a method name and its
 * string or int arguments apart by spaces, quoted with "" or '' where needed), and every
 * UnitySendMessage is printed, as are the value a call returns and each screen the app starts for a
 * result. The call "screen ok name=value ..." answers the screen started last with RESULT_OK and its
 * own extras plus the given string extras; "screen cancel" answers it with RESULT_CANCELED.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    /**
     * Index of the first "Unity" log line not yet printed, so each message is printed once across
     * all calls.
     */
    private int printed = 0;
    private Activity activity;
    /**
     * Intent of the screen started last that has not been answered yet; null when there is none.
     */
    private Intent waiting;

    @Test
    public void start() throws Exception {
        GameServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        printUnityMessages();
        printScreens();
        // An unset property gives one empty call, and blank entries such as "a;;b" give empty
        // calls; both are skipped below.
        for (String call : System.getProperty("calls", "").split(";")) {
            List<String> words = new ArrayList<>();
            // Quotes are stripped, so `Bind "a b" 'c' 3` gives the words Bind, a b, c and 3, and
            // "" gives one empty word.
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(call);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + call.trim());
            if (words.get(0).equals("screen")) {
                answerScreen(words.subList(1, words.size()));
            } else {
                invoke(words.get(0), words.subList(1, words.size()));
            }
            // Settling before printing lets the output show everything the call set off, including
            // later background work.
            settle();
            printUnityMessages();
            printScreens();
        }
    }

    private void answerScreen(List<String> words) {
        if (waiting == null) {
            System.out.println("no screen is waiting for an answer");
            return;
        }
        Intent started = waiting;
        // Cleared before answering, so a screen is answered at most once and a screen started by
        // the answer is picked up by the next printScreens.
        waiting = null;
        if (!words.isEmpty() && words.get(0).equals("ok")) {
            Intent data = new Intent().putExtras(started);
            for (String pair : words.subList(1, words.size())) {
                // Each pair needs an '='. The value keeps any later '=', so a=b=c sets a to "b=c".
                String[] nameAndValue = pair.split("=", 2);
                data.putExtra(nameAndValue[0], nameAndValue[1]);
            }
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        } else {
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        }
    }

    private void printScreens() {
        // Drains every screen started so far, but only the last one stays answerable through
        // waiting.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            waiting = next.intent;
            Bundle bundle = waiting.getExtras() != null ? waiting.getExtras() : new Bundle();
            List<String> extras = new ArrayList<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Arrays are printed element by element rather than as an object reference.
                extras.add(key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            }
            System.out.println("screen: " + waiting.getAction() + " {" + String.join(", ", extras) + "}");
        }
    }

    private void invoke(String name, List<String> words) throws Exception {
        for (Method method : PrideraCenter.class.getMethods()) {
            // getMethods also lists inherited public methods. The first one that matches both name
            // and argument count is used.
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                Object[] args = new Object[words.size()];
                for (int i = 0; i < args.length; i++) {
                    // Only int parameters are parsed, and a non-number throws
                    // NumberFormatException. Every other parameter gets the word as a String.
                    args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(words.get(i)) : words.get(i);
                }
                // Static methods are called without an instance; any other method gets a fresh
                // PrideraCenter for each call.
                Object value = method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : new PrideraCenter(), args);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + value);
                }
                return;
            }
        }
        throw new IllegalArgumentException("PrideraCenter has no method " + name + " with " + words.size() + " arguments");
    }

    /**
     * Runs the main looper until it and the background pool have been quiet for half a second (at
     * most 30 s).
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        // Ends once 500 ms pass with the looper idle and no pool thread active, or after 30 s at
        // most. One busy check at 2 s pushes the end to about 2.5 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives pool threads time to post their results to the main looper before
            // the next check.
            Thread.sleep(20);
        }
    }

    private void printUnityMessages() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (; printed < items.size(); printed++) {
            System.out.println(items.get(printed).msg);
        }
    }
}
