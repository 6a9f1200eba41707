/*
 * Registers an agreePrivacy bridge handler that records the user's consent through
 * PrivacyPolicyHelper, then calls CsjAdInitManager.initIfNeeded with the activity. The page gets
 * back a fixed plain-text string rather than JSON, sent on the calling thread.
 */
package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.util.Log;

import com.mivato.taskhub.ad.ads.CsjAdInitManager;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * 隐私相关 JS 调用
 */
public class PrivacyJsHandler implements JsHandlerRegistrar {

    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {

        // h5 调用: window.WebViewJavascriptBridge.callHandler("agreePrivacy", {}, callback);
        webView.registerHandler("agreePrivacy", (data, function) -> {
            Log.i("Daji", "用户已同意隐私协议，初始化穿山甲 SDK");

            PrivacyPolicyHelper.getInstance(activity).setAgreed(true);
            // 初始化穿山甲SDK
            CsjAdInitManager.initIfNeeded(activity);

            function.onCallBack("用户已同意隐私协议");
        });
    }
}
