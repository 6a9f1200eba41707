package com.mivato.taskhub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page in MainActivity's BridgeWebView: it sends what WebViewJavascriptBridge.js would
 * send (yy://message/ URLs through the view's WebViewClient) and reads back every script the
 * bridge loads into the view (_handleMessageFromNative calls, kept by ShadowRecordingWebView).
 */
public class H5Page {
    private static final String PUSH = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
    private static int seq;
    private final BridgeWebView view;

    private H5Page(BridgeWebView view) {
        this.view = view;
    }

    /** Starts SplashActivity as Android would and follows it to MainActivity. */
    public static MainActivity startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Intent next = app.getNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            if (next == null) {
                runMainLooper();
            }
        }
        throw new AssertionError("SplashActivity did not start MainActivity");
    }

    /** The page in MainActivity's BridgeWebView. */
    public static H5Page of(Activity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        return new H5Page((BridgeWebView) content.getChildAt(0));
    }

    public BridgeWebView view() {
        return view;
    }

    /** The page calls a handler; returns its answer, or null if none came within ~5 s. */
    public String call(String handlerName, String data) {
        return call(handlerName, data, 5000);
    }

    public String call(String handlerName, String data, long waitMs) {
        String id = "cb_" + (++seq);
        send(json("handlerName", handlerName, "data", data, "callbackId", id));
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            idle();
            for (JSONObject m : messages()) {
                if (id.equals(m.optString("responseId"))) {
                    return m.isNull("responseData") ? null : m.opt("responseData").toString();
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            sleep();
        }
    }

    /** Answers to the page's calls so far, oldest first, also those that came after call() returned. */
    public List<String> answers() {
        List<String> out = new ArrayList<>();
        for (JSONObject m : pushes("")) {
            out.add(m.isNull("responseData") ? null : m.opt("responseData").toString());
        }
        return out;
    }

    /** The call (callbackId) each answer went to, oldest first. */
    public List<String> answeredCalls() {
        List<String> out = new ArrayList<>();
        for (JSONObject m : pushes("")) {
            out.add(m.optString("responseId"));
        }
        return out;
    }

    /** Native -> page calls received so far under this name (handlerName, data, callbackId). */
    public List<JSONObject> pushes(String handlerName) {
        idle();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages()) {
            if (handlerName.equals(m.optString("handlerName"))) {
                out.add(m);
            }
        }
        return out;
    }

    /** The page answers a native call. */
    public void answer(String callbackId, String responseData) {
        send(json("responseId", callbackId, "responseData", responseData));
        idle();
    }

    /** Runs the main looper until quiet. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(JSONObject msg) {
        ShadowRecordingWebView shadow = Shadow.extract(view);
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, "yy://message/" + Uri.encode(msg.toString()));
    }

    private List<JSONObject> messages() {
        ShadowRecordingWebView shadow = Shadow.extract(view);
        List<JSONObject> out = new ArrayList<>();
        for (String s : new ArrayList<>(shadow.scripts)) {
            if (s.startsWith(PUSH) && s.endsWith(");")) {
                try {
                    String literal = s.substring(PUSH.length(), s.length() - 2);
                    out.add(new JSONObject((String) new JSONTokener(literal).nextValue()));
                } catch (JSONException e) {
                    throw new AssertionError("bad message to the page: " + s, e);
                }
            }
        }
        return out;
    }

    private static JSONObject json(String... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put(kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return o;
    }

    /** Runs what is due, then moves the clock on to the next delayed task (a splash ad's end). */
    private static void runMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        Duration next = looper.getNextScheduledTaskTime();
        long now = SystemClock.uptimeMillis();
        if (next.toMillis() > now) {
            looper.idleFor(Duration.ofMillis(next.toMillis() - now));
        } else {
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
