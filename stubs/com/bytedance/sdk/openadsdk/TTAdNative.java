// Stand-in for the CSJ/Pangle ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

/** Loads the stand-in's one ad; every answer arrives on the main looper, from whatever thread asked. */
public class TTAdNative {

    /** eCPM (cents) of the stand-in's ad. */
    static final int PRICE = 150;

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        String error = check(slot);
        if (error != null) {
            main.post(() -> listener.onError(40000, error));
            return;
        }
        TTRewardVideoAd ad = new TTRewardVideoAd(PRICE);
        main.post(() -> listener.onRewardVideoAdLoad(ad));
        main.post(() -> {
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /** The stand-in answers at once, so the timeout never runs out. */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
        String error = check(slot);
        if (error != null) {
            main.post(() -> listener.onSplashLoadFail(new CSJAdError(40000, error)));
            return;
        }
        CSJSplashAd ad = new CSJSplashAd(slot.codeId, PRICE);
        main.post(() -> listener.onSplashLoadSuccess(ad));
        main.post(() -> listener.onSplashRenderSuccess(ad));
    }

    private static String check(AdSlot slot) {
        if (!TTAdSdk.isSdkReady()) return "SDK not started";
        if (slot.codeId == null || slot.codeId.isEmpty()) return "code id missing";
        return null;
    }
}
