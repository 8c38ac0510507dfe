package com.velsafen.fairysphere.pridera;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/**
 * Plays Unity's part: Android (Robolectric) creates MainActivity, then the PrideraCenter calls given
 * in the system property "calls" are made in order (calls apart by ';', a method name and its
 * string or int arguments apart by spaces, quoted with "" or '' where needed), and every
 * UnitySendMessage is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    private int printed = 0;

    @Test
    public void start() throws Exception {
        GameServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        printUnityMessages();
        for (String call : System.getProperty("calls", "").split(";")) {
            List<String> words = new ArrayList<>();
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(call);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + call.trim());
            invoke(words.get(0), words.subList(1, words.size()));
            settle();
            printUnityMessages();
        }
    }

    private void invoke(String name, List<String> words) throws Exception {
        for (Method method : PrideraCenter.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                Object[] args = new Object[words.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(words.get(i)) : words.get(i);
                }
                method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : new PrideraCenter(), args);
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
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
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
