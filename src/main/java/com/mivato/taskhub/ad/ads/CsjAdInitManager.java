/*
 * Starts the TTAdSdk once per process, with mediation enabled and a fixed set of privacy switches.
 * initIfNeeded first trusts the SDK's own ready flag, then a static flag raised before
 * TTAdSdk.start, so calls made during the asynchronous start return early. A failed start lowers
 * the flag so the next call retries. isInitialized reports only the SDK's readiness, not the flag,
 * so it can be false while a start is still pending.
 */
package com.mivato.taskhub.ad.ads;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public class CsjAdInitManager {

    /**
     * Set true when a start begins or the SDK is ready. Reset on start failure so that a later
     * call tries again.
     */
    private static boolean initialized = false;

    /**
     * 尝试初始化穿山甲SDK
     */
    public static void initIfNeeded(Context context) {
        // The SDK's own readiness wins, and the flag is synced to true so later calls also return
        // early.
        if (TTAdSdk.isSdkReady()) {
            Log.i("Daji", "穿山甲SDK 已初始化1，无需重复操作");
            initialized = true;
            return;
        }
        if (initialized) {
            Log.i("Daji", "穿山甲SDK 已初始化2，无需重复操作");
            return;
        }
        Log.i("Daji", "穿山甲SDK 开始初始化");
        // Set now, so a second call before the start's callback does not start again.
        initialized = true;

        TTAdConfig config = new TTAdConfig.Builder()
                .appId("YOUR_CSJ_APP_ID")
                .appName("示例应用")
                .useMediation(true)
                .titleBarTheme(1)
                .allowShowNotify(true)
                .themeStatus(0)
                .supportMultiProcess(false)
                .customController(getTTCustomController())
                .build();
        // Given the application context, so the SDK does not keep a reference to an Activity
        // passed in as context.
        TTAdSdk.init(context.getApplicationContext(), config);
        // success only confirms the flag that is already set; fail is the one path that clears it.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.i("Daji", "穿山甲SDK TTAdSdk init success: " + TTAdSdk.isSdkReady());
                initialized = true;
            }

            @Override
            public void fail(int code, String msg) {
                Log.i("Daji", "穿山甲SDK TTAdSdk init fail " + code + " " + msg);
                initialized = false;
            }
        });
    }

    /**
     * Unlike the flag, this is true only once the SDK reports ready. It stays false between start
     * and success, and after a failed start.
     */
    public static boolean isInitialized() {
        return TTAdSdk.isSdkReady();
    }

    /**
     * Privacy answers the SDK reads. Phone state, Android ID, Wi-Fi state, the app list, audio and
     * SMS are refused, while location and external-storage writes are allowed.
     */
    private static TTCustomController getTTCustomController() {
        return new TTCustomController() {

            @Override
            public boolean isCanUsePhoneState() {
                return false; // 不使用设备识别
            }


            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                // Mediation privacy: programmatic recommendation is on and personalised ads are
                // not limited.
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true; // 程序化推荐
                    }

                    @Override
                    public boolean isLimitPersonalAds() {
                        return false; // 可定制广告
                    }
                };
            }

            @Override
            public boolean isCanUseLocation() {
                return true; // 允许上报地理位置
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return true; // 允许使用外部存储写权限
            }

            @Override
            public boolean alist() {
                return false; // 不采集APP安装列表
            }

            @Override
            public boolean isCanUseWifiState() {
                return false; // 不允许获取WIFI权限
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return false; // 不允许获取录音权限
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false; // 不允许使用AndroidId
            }

            @Override
            public boolean isCanUseMessage() {
                return false; // 不允许获取短信验证码权限
            }

        };


    }


}
