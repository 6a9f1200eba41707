/*
 * Shows a reward ad by pulling candidates from a supplier up to tryCount times. A null ad, an
 * unavailable ad and an exception thrown by showAd each use up one try. The first showAd call that
 * returns without throwing ends the loop.
 */
package com.mivato.taskhub.ad.dispatch.strategy;

import android.app.Activity;
import android.util.Log;

import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.dispatch.AdShowCallback;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;

import java.util.function.Supplier;

/**
 * 广告展示降级策略，展示失败时按顺序尝试下一个广告。
 */
public class AdDisplayFallbackStrategy {
    private static final String TAG = "AdDisplayFallbackStrategy";

    /**
     * 尝试展示广告，失败时按顺序尝试下一个广告。
     *
     * @param activity 上下文对象
     * @param ecpmSupplier 提供下一个最高价广告的供应商
     * @param tryCount 尝试次数
     * @param callback 广告展示回调接口
     */
    public static void tryShowAd(Activity activity, Supplier<RewardAdInterface> ecpmSupplier,
                                 int tryCount, AdShowCallback callback) {
        // If tryCount is zero or negative, the loop is skipped and the caller goes straight to
        // onFail.
        for (int i = 0; i < tryCount; i++) {
            RewardAdInterface  ad = ecpmSupplier.get();

            if (ad == null || !ad.isAdAvailable()) {
                Log.w(TAG, "第 " + (i + 1) + " 次尝试，没有可用广告");
                continue;
            }

            try {
                Log.i(TAG, "尝试展示第 " + (i + 1) + " 个广告，平台: " + ad.getPlatform());

                // The callback is passed on unchanged, so a failure the SDK reports later reaches
                // the caller directly and is not retried here.
                ad.showAd(activity, callback);
                return; // 成功后退出
            } catch (Exception e) {
                Log.e(TAG, "广告展示异常，第 " + (i + 1) + " 次，平台: " + ad.getPlatform(), e);
            }
        }

        Log.e(TAG, "所有广告展示失败，触发 callback.onFail()");

        // When no attempt shows an ad, the caller receives onFail.
        callback.onFail(AdPlatform.UNKNOWN.name(), "所有广告展示失败");
    }
}
