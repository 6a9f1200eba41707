package com.mivato.taskhub;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of every Robolectric test: the app (MyApp from the manifest) is created anew for each
 * test, but static fields live on in the JVM, so they are put back to their defaults after each
 * test and the next MyApp.onCreate starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** "class#field" of every static to reset (null, false or 0); add a line for a new one. */
    protected static final String[] STATICS = {
            "com.mivato.taskhub.webView.WebViewManager#instance",
            "com.mivato.taskhub.utils.PrivacyPolicyHelper#instance",
            "com.mivato.taskhub.utils.SPUtil#mSharedPreferences",
            "com.mivato.taskhub.ad.ads.CsjAdInitManager#initialized",
            "com.mivato.taskhub.ad.ads.CsjSplashAdManager#instance",
            "com.mivato.taskhub.ad.ads.CsjRewardAdManager#instance",
            "com.mivato.taskhub.ad.AdPlatformManager#instance",
            "com.mivato.taskhub.ad.baidu.BaiduAdInitManager#initialized",
            "com.mivato.taskhub.ad.baidu.BaiduRewardAdManager#instance",
            "com.mivato.taskhub.ad.gdt.GdtAdInitManager#initialized",
            "com.mivato.taskhub.ad.gdt.GdtRewardAdManager#instance",
            "com.mivato.taskhub.utils.ScanQRCodeHelper#instance",
            "com.mivato.taskhub.alipayapi.AlipayAuthHelper#instance",
            "com.mivato.taskhub.wxapi.WxLoginHelper#instance",
            "com.blankj.utilcode.util.Utils#sApp",
            "com.bytedance.sdk.openadsdk.TTAdSdk#ready",
            "com.bytedance.sdk.openadsdk.TTAdSdk#config",
    };

    @After
    public void resetStatics() throws Exception {
        for (String entry : STATICS) {
            String[] parts = entry.split("#");
            Field f = Class.forName(parts[0], false, AppTestBase.class.getClassLoader())
                    .getDeclaredField(parts[1]);
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0
                    : t == long.class ? (Object) 0L : null);
        }
    }
}
