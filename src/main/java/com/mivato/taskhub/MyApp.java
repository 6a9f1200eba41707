/*
 * Application entry point that keeps a static reference to itself for getAppContext. At startup it
 * sets up event tracking, starts the ad SDK only if the privacy policy was already agreed, creates
 * the WebViewManager singleton early and installs the crash handler. On low memory it drops the
 * preloaded WebView.
 */
package com.mivato.taskhub;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.mivato.taskhub.ad.ads.CsjAdInitManager;
import com.mivato.taskhub.utils.CrashHandler;
import com.mivato.taskhub.utils.EventTrackerUtil;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;
import com.mivato.taskhub.webView.WebViewManager;

public class MyApp extends Application {

    private static MyApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 初始化全局配置
        EventTrackerUtil.init(this);
        Log.i("MyApp","Application started");
        checkPrivacyAndInitSDK();
        // 预初始化WebView管理器
        WebViewManager.getInstance(this);
        CrashHandler.getInstance().init(this);
    }

    public static Context getAppContext() {
        // instance is set in onCreate, so calling this before the Application is created throws a
        // NullPointerException.
        return instance.getApplicationContext();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // 系统内存不足时清理WebView资源
        WebViewManager.getInstance(this).clearPreloadedWebView();
    }

    private void checkPrivacyAndInitSDK() {
        PrivacyPolicyHelper privacyHelper = PrivacyPolicyHelper.getInstance(this);
        // Without a recorded agreement, no ad SDK is initialized at startup.
        if (privacyHelper.isAgreed()) {
            Log.i("MyApp","用户已同意过隐私协议，直接初始化SDK");
            CsjAdInitManager.initIfNeeded(this);
        }
    }
}
