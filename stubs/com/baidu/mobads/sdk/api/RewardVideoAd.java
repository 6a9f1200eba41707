// Stand-in for the Baidu ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One reward video: load -> onAdLoaded, then onVideoDownloadSuccess (ready from then on); show ->
 * onAdShow, playCompletion, onRewardVerify, onAdClose. Callbacks arrive on the main looper.
 */
public class RewardVideoAd {

    public interface RewardVideoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose(float playProgress);

        void onAdFailed(String message);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdLoaded();

        void onAdSkip(float playProgress);

        void onRewardVerify(boolean rewardVerify);
    }

    /** eCPM (cents) of the stand-in's ad. */
    private static final int PRICE = 120;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adPlaceId;
    private final RewardVideoAdListener listener;
    private volatile boolean loaded;
    private volatile boolean ready;

    public RewardVideoAd(Context context, String adPlaceId, RewardVideoAdListener listener) {
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    public void setUserId(String userId) {
    }

    public void setExtraInfo(String extraInfo) {
    }

    public void load() {
        if (adPlaceId == null || adPlaceId.isEmpty()) {
            main.post(() -> listener.onAdFailed("ad place id missing"));
            return;
        }
        main.post(() -> {
            loaded = true;
            listener.onAdLoaded();
        });
        main.post(() -> {
            ready = true;
            listener.onVideoDownloadSuccess();
        });
    }

    /** Loaded and not shown yet. */
    public boolean isReady() {
        return ready;
    }

    /** Shows once; a second show of the same ad does nothing. */
    public void show() {
        if (!ready) return;
        ready = false;
        main.post(() -> {
            listener.onAdShow();
            listener.playCompletion();
            listener.onRewardVerify(true);
            listener.onAdClose(1f);
        });
    }

    /** Price once loaded, "" before. */
    public String getPECPM() {
        return loaded ? String.valueOf(PRICE) : "";
    }

    public String getECPMLevel() {
        return getPECPM();
    }
}
