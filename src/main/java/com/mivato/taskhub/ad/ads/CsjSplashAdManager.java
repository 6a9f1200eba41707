/*
 * Loads a splash ad through the mediation SDK into a caller's container as one shared instance,
 * and reports the end of the splash through one callback. loadSplashAd stores the Context and
 * container, builds the load listener and starts a load sized to the screen. Once the ad is loaded
 * it is kept in a field. Once it is rendered, showSplashAd attaches the interaction listener and
 * puts the ad view into the stored container. SplashAdCallback.onAdFinished fires on load failure,
 * render failure or ad close.
 */
package com.mivato.taskhub.ad.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.mivato.taskhub.utils.SplashAdLimiter;
import com.mivato.taskhub.utils.UIUtils;

public class CsjSplashAdManager {

    private static final String TAG = "SplashAdManager";
    private static final String AD_CODE_ID = "YOUR_SPLASH_AD_CODE_ID";
    /**
     * Volatile so the double-checked locking in getInstance cannot publish a partly built
     * instance.
     */
    private static volatile CsjSplashAdManager instance;
    private Context mContext;
    private TTAdNative.CSJSplashAdListener mCSJSplashAdListener;
    private CSJSplashAd.SplashAdListener mCSJSplashInteractionListener;
    private CSJSplashAd splashAd;
    private TTAdNative adNativeLoader;
    private SplashAdCallback splashAdCallback;
    private ViewGroup mSplashContainer;

    private CsjSplashAdManager() {
    }

    public static CsjSplashAdManager getInstance() {
        if (instance == null) {
            synchronized (CsjSplashAdManager.class) {
                if (instance == null) {
                    instance = new CsjSplashAdManager();
                }
            }
        }
        return instance;
    }

    public void setSplashAdCallback(SplashAdCallback splashAdCallback) {
        this.splashAdCallback = splashAdCallback;
    }

    public void loadSplashAd(Context context, ViewGroup container) {
        // Both are required: the Context creates the SDK loader and measures the screen, and the
        // container receives the ad view.
        if (context == null || container == null) {
            Log.e("Daji", "Activity或容器无效，无法展示开屏广告");
            return;
        }

        // The Context and container are kept in fields because the render callback reads them
        // later; a new call replaces both, and destroy() drops them.
        this.mContext = context;
        this.mSplashContainer = container;

        Log.i("Daji", "开始加载开屏广告， 屏幕宽高：" + UIUtils.getScreenWidthInPx(mContext) + "x" + UIUtils.getScreenHeightInPx(mContext));
        // The accepted image size is the screen size in pixels, so the creative is requested at
        // full-screen dimensions.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AD_CODE_ID)
                .setImageAcceptedSize(UIUtils.getScreenWidthInPx(mContext), UIUtils.getScreenHeightInPx(mContext))
                .build();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(mContext);
        // The listener is created fresh for each load. It reads mSplashContainer when rendering
        // finishes, not when it is built.
        initListeners();
        // The last argument is the load timeout in milliseconds, 3500 ms here.
        adNative.loadSplashAd(adSlot, mCSJSplashAdListener, 3500);
    }

    private void initListeners() {
        mCSJSplashAdListener = new TTAdNative.CSJSplashAdListener() {

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.i("Daji", "渲染成功后，展示广告");
                // showSplashAd shows the splashAd field, not this argument, so it depends on
                // onSplashLoadSuccess having stored the ad first.
                showSplashAd(csjSplashAd, mSplashContainer);
            }

            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
                Log.i("Daji", "开屏广告加载成功，准备渲染");
                splashAd = ad;
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.i("Daji", "开屏广告加载失败, errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());

                // A failure ends the splash at once, so the caller can move on without waiting for
                // a close.
                if (splashAdCallback != null) {
                    splashAdCallback.onAdFinished();
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.i("Daji", "开屏广告渲染失败, errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());

                if (splashAdCallback != null) {
                    splashAdCallback.onAdFinished();
                }
            }
        };
    }

    private void showSplashAd(CSJSplashAd ad, ViewGroup container) {
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd ad) {
                Log.i("Daji", "开屏广告展示show");
                // A shown ad is recorded with the limiter using the stored Context, which
                // destroy() sets to null.
                SplashAdLimiter.recordSuccess(mContext);

                MediationBaseManager mediationManager = splashAd.getMediationManager();
                // The ECPM details are logged only when the mediation manager reports a shown
                // ecpm.
                if (mediationManager != null && mediationManager.getShowEcpm() != null) {
                    MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    String ecpmResult = "onSplashAdShow ecpm:" + showEcpm.getEcpm() + ",sdkName:" + showEcpm.getSdkName() + ",slotId:" + showEcpm.getSlotId();
                    Log.i(TAG, ecpmResult);
                }
            }

            @Override
            public void onSplashAdClick(CSJSplashAd ad) {
                Log.i("Daji", "开屏广告点击click");
            }

            @Override
            public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                Log.i("Daji", "开屏广告关闭close");

                // Close is the normal end of the splash, and it uses the same callback as the
                // failure paths.
                if (splashAdCallback != null) {
                    splashAdCallback.onAdFinished();
                }

            }
        });

        // A null container only logs, and onAdFinished is not called on this path.
        if (container != null) {
            Log.i("Daji", "开屏广告放入容器addView");
            splashAd.showSplashView(container);
        } else {
            Log.e("Daji", "Splash 容器为空，无法显示广告视图");
        }
    }

    /**
     * Drops the splash screen's Context, container, callback and ad, so this singleton does not
     * keep the finished Activity alive.
     */
    public void destroy() {
        mContext = null;
        mSplashContainer = null;
        splashAdCallback = null;
        splashAd = null;
    }

    public interface SplashAdCallback {
        void onAdFinished();
    }
}
