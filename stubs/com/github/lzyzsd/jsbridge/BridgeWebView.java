// Small working replacement of the com.github.lzyzsd.jsbridge library (not served by any registry),
// written for TaskHub from the app's callers: only the members TaskHub calls. Not the library's code.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A WebView with a message bridge to its page. The page sends
 * {"handlerName","data","callbackId"} (a call) or {"responseId","responseData"} (an answer to a
 * native call) through BridgeWebViewClient; native sends the same two shapes to the page with
 * loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(<JSON string>);").
 */
public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final AtomicLong nextId = new AtomicLong();

    public BridgeWebView(Context context) {
        super(context);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /** A later registration under the same name replaces the earlier one. */
    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /** Calls the page's handler; its answer goes to callback (kept until the page answers). */
    public void callHandler(String name, String data, CallBackFunction callback) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("handlerName", name);
            msg.put("data", data);
            if (callback != null) {
                String id = "n_" + nextId.incrementAndGet();
                callbacks.put(id, callback);
                msg.put("callbackId", id);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(msg);
    }

    /** One message from the page (the JSON carried by a yy://message/ URL). */
    void handleMessage(String json) {
        JSONObject msg;
        try {
            msg = new JSONObject(json);
        } catch (JSONException e) {
            Log.w("BridgeWebView", "bad message from page: " + json);
            return;
        }
        if (msg.has("responseId")) {
            CallBackFunction callback = callbacks.remove(msg.optString("responseId"));
            if (callback != null) {
                callback.onCallBack(text(msg, "responseData"));
            }
            return;
        }
        BridgeHandler handler = handlers.get(msg.optString("handlerName"));
        String callbackId = text(msg, "callbackId");
        (handler != null ? handler : defaultHandler).handle(text(msg, "data"), data -> {
            if (callbackId == null) {
                return;
            }
            JSONObject answer = new JSONObject();
            try {
                answer.put("responseId", callbackId);
                answer.put("responseData", data);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            send(answer);
        });
    }

    private static String text(JSONObject msg, String key) {
        return msg.isNull(key) ? null : msg.opt(key).toString();
    }

    /**
     * Posted to the main thread, one loadUrl per message. '%' is written as a unicode escape so
     * the percent-decoding of javascript: URLs leaves the JSON string literal intact.
     */
    private void send(JSONObject msg) {
        String literal = JSONObject.quote(msg.toString()).replace("%", "\\u0025");
        String js = "javascript:WebViewJavascriptBridge._handleMessageFromNative(" + literal + ");";
        mainHandler.post(() -> loadUrl(js));
    }
}
