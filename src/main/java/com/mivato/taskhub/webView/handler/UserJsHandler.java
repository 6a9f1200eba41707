/*
 * Registers one bridge handler, "setUserId", which parses the page's JSON payload and saves its
 * "userId" through UserPrefs. It replies with the plain string "success", or "error: invalid data
 * format" when parsing fails.
 */
package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.util.Log;

import com.mivato.taskhub.utils.UserPrefs;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;

public class UserJsHandler implements JsHandlerRegistrar {
    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        // 注册 H5 → JS 的 Handler
        webView.registerHandler("setUserId", (data, function) -> {
            Log.i("Daji", "setUserId:" + data);
            // Any exception ends in the error reply, including null or malformed data and a
            // missing "userId" key, for which getString throws.
            try {
                JSONObject userData = new JSONObject(data);
                String userId = userData.getString("userId");
                UserPrefs.saveUserId(userId);
                function.onCallBack("success");
            } catch (Exception e) {
                function.onCallBack("error: invalid data format");
            }
        });
    }
}
