/*
 * Registers an "alipayAuth" bridge handler that, only once the privacy policy has been agreed,
 * starts Alipay authorization with the data sent by the page. Success replies with the auth code
 * under the "authCode" key and failure replies with an error built from the result, both through
 * H5RespUtil and on the activity's UI thread.
 */
package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.util.Log;

import com.mivato.taskhub.alipayapi.AlipayAuthHelper;
import com.mivato.taskhub.utils.H5RespUtil;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;

public class AlipayJsHandler implements JsHandlerRegistrar {
    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        webView.registerHandler("alipayAuth", (data, callBack) -> {
            // Without agreement the handler returns without invoking the callback, so the page
            // gets no reply at all.
            if (!PrivacyPolicyHelper.getInstance(activity).isAgreed()) {
                return;
            }
            AlipayAuthHelper.getInstance().auth(activity, data, new AlipayAuthHelper.AuthCallback() {
                @Override
                public void onSuccess(String authCode) {
                    // The reply is posted to the activity's UI thread instead of being sent from
                    // whatever thread delivers onSuccess.
                    activity.runOnUiThread(() -> {
                        String message = H5RespUtil.success("authCode", authCode);
                        Log.i("Daji", "准备回调H5: " + message);
                        callBack.onCallBack(message);
                    });
                }

                @Override
                public void onFailed(String result) {
                    Log.i("Daji", "alipayAuth onFailed: " + result);
                    activity.runOnUiThread(() -> {
                        callBack.onCallBack(H5RespUtil.error(result));
                    });
                }
            });
        });
    }
}
