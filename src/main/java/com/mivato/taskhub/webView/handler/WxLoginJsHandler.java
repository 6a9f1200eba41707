/*
 * Registers five bridge handlers that pass the page's requests to the WxLoginHelper singleton:
 * login returning an auth code, logout, "wxRewardClaimed", and two image-share handlers. Logout
 * also clears cookies, WebView cache, form data and history. Replies mix formats: login, logout
 * and reward use H5RespUtil, while missing-parameter and share replies are plain strings beginning
 * "success", "fail: " or "error: ". The two share handlers differ only in the boolean passed to
 * shareImage: false for "wxShareImage", true for "wxShareImageToTimeline".
 */
package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.mivato.taskhub.utils.H5RespUtil;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.mivato.taskhub.wxapi.WxLoginHelper;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WxLoginJsHandler implements JsHandlerRegistrar {
    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        // 注册 H5 → JS 的 Handler
        webView.registerHandler("wxLogin", (data, function) ->
                WxLoginHelper.getInstance().login(activity, new WxLoginHelper.LoginCallback() {
                    @Override
                    public void onSuccess(String code) {
                        // The code is wrapped as "authCode" inside the H5RespUtil success
                        // response.
                        Map<String, Object> response = new HashMap<>();
                        response.put("authCode", code);
                        function.onCallBack(H5RespUtil.success(response));
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        function.onCallBack(H5RespUtil.error(errorMsg));
                    }
                }));

        // Ignores its payload and always replies with success.
        webView.registerHandler("wxLogout", (data, function) -> {

            // The helper logout runs before the local cleanup; its outcome does not change the
            // reply.
            WxLoginHelper.getInstance().logout();

            // 1. 清除所有 Cookie
            CookieManager.getInstance().removeAllCookies(null);
            // removeAllCookies is called with no completion callback; flush then asks
            // CookieManager to persist the cookie store.
            CookieManager.getInstance().flush();

            // 2. 清除 WebView 缓存和历史
            webView.clearCache(true);
            // clearCache(true) also deletes disk cache files. Clearing form data and history keeps
            // the next user from seeing saved input or navigating back to earlier pages.
            webView.clearFormData();
            webView.clearHistory();

            function.onCallBack(H5RespUtil.success("退出成功"));
        });

        // The raw payload string is passed to openBusiness without parsing; only null or empty
        // data is rejected.
        webView.registerHandler("wxRewardClaimed", (data, function) -> {
            // data: 接口返回参数
            if (data == null || data.isEmpty()) {
                Log.e("Daji", "wxRewardClaimed 接口缺少必要参数");
                function.onCallBack("error: missing parameters");
                return;
            }

            WxLoginHelper.getInstance().openBusiness(activity, data);
            // The success reply is sent as soon as openBusiness returns; it does not wait for any
            // result.
            function.onCallBack(H5RespUtil.success("领取奖励"));

        });

        // H5 调用的方法名
        webView.registerHandler("wxShareImage", (data, function) -> {
            // 分享成功/失败通过 callback 回调
            if (data == null || data.isEmpty()) {
                Log.e("Daji", "wxShareImage 缺少必要参数");
                function.onCallBack("error: missing parameters");
                return;
            }

            try {
                // 解析 JSON 字符串
                JSONObject json = new JSONObject(data);
                // optString returns an empty string when the key is absent, so a missing
                // "qrcodeUrl" falls through to the URL branch.
                String qrcodeUrl = json.optString("qrcodeUrl");

                // 也可以支持直接传 Base64 图片
                if (qrcodeUrl.startsWith("data:image")) {
                    // JS 已经传 Base64，可直接解码分享
                    byte[] bytes = Base64.decode(qrcodeUrl.split(",")[1], Base64.DEFAULT);
                    // For a payload like "data:image/png;base64,AAAA", split(",")[1] takes the
                    // text after the first comma. With no comma, the index fails and the catch
                    // below replies with the error.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // false here is the only difference from the same call in
                    // wxShareImageToTimeline.
                    WxLoginHelper.getInstance().shareImage(bitmap, false, new WxLoginHelper.LoginCallback() {
                        @Override
                        public void onSuccess(String info) {

                            function.onCallBack("success");
                        }

                        @Override
                        public void onFailed(String errorMsg) {

                            function.onCallBack("fail: " + errorMsg);
                        }
                    });

                } else {
                    // 默认走原逻辑
                    WxLoginHelper.getInstance().shareImage(qrcodeUrl, false, new WxLoginHelper.LoginCallback() {
                        // The URL branch passes the string to shareImage unchanged and replies
                        // with the same strings as the Base64 branch.
                        @Override
                        public void onSuccess(String info) {

                            function.onCallBack("success");
                        }

                        @Override
                        public void onFailed(String errorMsg) {

                            function.onCallBack("fail: " + errorMsg);
                        }
                    });
                }
            } catch (Exception e) {
                // Malformed JSON or a bad data URI ends up here; the reply is "error: " plus the
                // exception message, which may read "null".
                Log.e("Daji", "wxShareImage error: " + e.getMessage());
                function.onCallBack("error: " + e.getMessage());
            }
        });

        // H5 调用的方法名
        webView.registerHandler("wxShareImageToTimeline", (data, function) -> {
            // Same parsing and branching as wxShareImage; only the true flag passed to shareImage
            // differs.
            if (data == null || data.isEmpty()) {
                Log.e("Daji", "wxShareImageToTimeline 缺少必要参数");
                function.onCallBack("error: missing parameters");
                return;
            }

            try {
                // 解析 JSON 字符串
                JSONObject json = new JSONObject(data);
                String qrcodeUrl = json.optString("qrcodeUrl");

                // 也可以支持直接传 Base64 图片
                if (qrcodeUrl.startsWith("data:image")) {
                    // JS 已经传 Base64，可直接解码分享
                    byte[] bytes = Base64.decode(qrcodeUrl.split(",")[1], Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // true is the flag that sets this handler apart from wxShareImage.
                    WxLoginHelper.getInstance().shareImage(bitmap, true, new WxLoginHelper.LoginCallback() {
                        @Override
                        public void onSuccess(String info) {

                            function.onCallBack("success");
                        }

                        @Override
                        public void onFailed(String errorMsg) {

                            function.onCallBack("fail: " + errorMsg);
                        }
                    });

                } else {
                    // 默认走原逻辑
                    WxLoginHelper.getInstance().shareImage(qrcodeUrl, true, new WxLoginHelper.LoginCallback() {
                        @Override
                        public void onSuccess(String info) {

                            function.onCallBack("success");
                        }

                        @Override
                        public void onFailed(String errorMsg) {

                            function.onCallBack("fail: " + errorMsg);
                        }
                    });
                }
            } catch (Exception e) {
                // Same error reply format as wxShareImage, with a different log prefix.
                Log.e("Daji", "wxShareImageToTimeline error: " + e.getMessage());
                function.onCallBack("error: " + e.getMessage());
            }
        });
    }
}
