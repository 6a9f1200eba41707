/*
 * Exposes two reward-ad entry points to the page. loadAndShowAd goes through AdPlatformManager: it
 * forwards every status to the page as onAdStatus events, pins the platform to CSJ, and shows a
 * reward ad whose close sends an onAdClosed event and then loads the next ad. loadAndShowAd1 goes
 * through RewardAdManager, and its callbacks only log. Both reply to the page as soon as the
 * request has been handed off.
 */
package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.util.Log;

import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.AdPlatformManager;
import com.mivato.taskhub.ad.dispatch.AdShowCallback;
import com.mivato.taskhub.ad.dispatch.RewardAdManager;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardAdJsHandler implements JsHandlerRegistrar {
    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        // 注册H5调用激励广告的方法
        webView.registerHandler("loadAndShowAd", (data, function) -> {
            Log.i("Daji", "调用了聚合loadAndShowAd" + data);
            try {
                // 注册广告状态监听
                AdPlatformManager.getInstance().setAdStatusListener(
                        (platform, status, message) -> {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("platform", platform.name());
                                obj.put("status", status.name());
                                obj.put("message", message);

                                Log.i("Daji", "向h5发送状态: " + obj);

                                // 通知 H5 当前状态
                                webView.callHandler("onAdStatus", obj.toString(), resp -> {
                                    Log.i("Daji", "H5确认收到状态: " + status + " " + message);
                                });

                            } catch (JSONException e) {
                                Log.e("Daji", "构建状态消息失败", e);
                            }
                        }
                );

                // Runs when the ad closes; the next ad is loaded only inside the page's
                // acknowledgement of onAdClosed, so nothing is preloaded if the page never
                // answers.
                Runnable closeCallback = () -> {
                    webView.callHandler(
                            "onAdClosed",
                            null, // 不需要传参
                            resp -> {
                                Log.i("Daji", "聚合通知H5广告关闭完成: " + resp);
                                AdPlatformManager.getInstance().loadAd(activity);
                            }
                    );
                };
                // The platform is fixed to AdPlatform.CSJ whatever the request carries; data is
                // only logged.
                AdPlatformManager.getInstance().setTestPlatform(AdPlatform.CSJ);
                AdPlatformManager.getInstance().showRewardAd(activity, closeCallback);

                // Confirms only that the request was accepted; the outcome reaches the page later
                // through onAdStatus and onAdClosed.
                JSONObject response = new JSONObject();
                response.put("success", true);
                response.put("message", "广告请求已接收");
                function.onCallBack(response.toString());
            } catch (Exception e) {
                Log.e("Daji", "解析JSON数据失败", e);
                // Covers JSONException from building the reply and anything thrown by the manager
                // calls, answering with fixed failure JSON.
                function.onCallBack("{\"success\":false,\"error\":\"广告请求失败\"}");
            }
        });
        webView.registerHandler("loadAndShowAd1", (data, function) -> {
            Log.i("Daji", "调用了矩阵loadAndShowAd" + data);
            try {
                // These callbacks only log, so on this path the page hears nothing about success,
                // failure or close.
                RewardAdManager.getInstance().loadAndShowAd(
                        activity,
                        new AdShowCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d(
                                        "RewardAdManager",
                                        "loadAndShowAd: 矩阵尝试展示广告"
                                );
                            }

                            @Override
                            public void onFail(String source, String message) {
                                Log.e(
                                        "RewardAdManager",
                                        source + " load failed: " + message
                                );
                            }

                            @Override
                            public void onClosed() {
                                Log.d(
                                        "RewardAdManager",
                                        "loadAndShowAd: 矩阵广告已关闭"
                                );
                            }
                        }
                );
                // Plain text rather than JSON, sent right after the call returns; the catch below
                // replies with the exception message prefixed by "error: ".
                function.onCallBack("loadAndShowAd: 矩阵尝试展示广告");
            } catch (Exception e) {
                Log.e("Daji", "解析JSON数据失败", e);
                function.onCallBack("error: " + e.getMessage());
            }
        });
    }
}
