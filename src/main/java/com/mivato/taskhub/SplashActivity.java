/*
 * Decides at launch whether to show a splash ad. The ad is shown only when the ad SDK is
 * initialized and SplashAdLimiter allows it; otherwise MainActivity starts at once and this
 * activity finishes. When the ad is shown, the ad layout is set, WebViewManager starts preloading
 * the WebView that MainActivity can reuse, and the ad loads into the container with
 * goToMainActivity as its callback. On destroy, the process-wide ad manager is released.
 */
package com.mivato.taskhub;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.mivato.taskhub.ad.ads.CsjAdInitManager;
import com.mivato.taskhub.ad.ads.CsjSplashAdManager;
import com.mivato.taskhub.utils.SplashAdLimiter;
import com.mivato.taskhub.webView.WebViewManager;

public class SplashActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "ad_prefs";
    private static final String KEY_LAST_SPLASH_TIME = "last_splash_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CsjAdInitManager.isInitialized()) {
            Log.i("Daji","开屏广告isInitialized");
            if (SplashAdLimiter.shouldTryShow(this)) {
                Log.i("Daji","尝试展示开屏广告");
                setContentView(R.layout.mediation_activity_splash);
                ViewGroup container = findViewById(R.id.fl_content);
                // Preloading starts before the ad loads, so the WebView can be ready when
                // MainActivity asks for the preloaded instance.
                WebViewManager.getInstance(this).createAndPreloadWebView();
                showSplashAd(container);
            } else {
                Log.i("Daji","开屏广告未命中展示机会或24小时内已展示");
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            Log.i("Daji","开屏广告未初始化成功");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void showSplashAd(ViewGroup container) {
        CsjSplashAdManager splashAdManager = CsjSplashAdManager.getInstance();
        Log.i("Daji","splashAdManager");
        // Registered before loading, so the ad manager can hand control back through
        // goToMainActivity.
        splashAdManager.setSplashAdCallback(this::goToMainActivity);
        splashAdManager.loadSplashAd(this, container);
        Log.i("Daji","loadSplashAd end");
    }

    @Override
    protected void onDestroy() {
        // The splash ad manager is process-wide; it must not keep this Activity.
        CsjSplashAdManager.getInstance().destroy();
        super.onDestroy();
    }

    private void goToMainActivity() {
        // Guards against a repeated callback: once finishing, no second MainActivity is started.
        if (isFinishing()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
