/*
 * Contract each per-network manager meets, so AdPlatformManager can load, show, and route status
 * and close events without knowing the network.
 */
package com.mivato.taskhub.ad;

import android.app.Activity;

/**
 * 广告管理接口。
 */
public interface RewardAdManageInterface {
    void loadAd(Activity activity, boolean isCache);

    void loadAndShowAd(Activity activity);

    void setAdCloseCallback(Runnable callback);

    /** 供实现类状态回调使用 */
    interface StatusListener {
        void onStatusChanged(AdStatus status, String message);
    }

    void setStatusListener(StatusListener listener);
}
