package com.mivato.taskhub.ad.dispatch;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivato.taskhub.ad.AdPlatform;

/**
 * 广告展示工具类，用于在指定时间内等待广告可用，并展示广告。
 */
public class AdWaitUtil {

    // 最大等待时间，单位为毫秒，这里设置为 5 秒
    private static final long MAX_WAIT_MS = 5000;

    // 轮询间隔，单位为毫秒，这里设置为 0.5 秒
    private static final long INTERVAL_MS = 500;

    /**
     * 在指定时间内等待广告可用，并展示广告。
     *
     * @param cacheManager 广告缓存管理类，用于检查广告可用性
     * @param activity 用于展示广告的 Activity
     * @param callback 广告展示结果的回调接口
     */
    public static void waitForAdAndShow(AdCachePoolManager cacheManager, Activity activity, AdShowCallback callback) {
        // 创建一个 Handler，用于处理主线程的定时任务
        Handler handler = new Handler(Looper.getMainLooper());

        // 记录开始时间
        long start = System.currentTimeMillis();

        // The first check runs on the main thread right away, then every 500 ms until 5000 ms have
        // passed, which is about eleven checks. On timeout the caller gets onFail.
        // The ad seen here is not reserved, because showAd picks its own.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cacheManager.hasAvailableAd()) {
                    // 如果广告可用，调用 showAd 方法展示广告
                    RewardAdManager.getInstance().showAd(activity, callback);
                } else if (System.currentTimeMillis() - start < MAX_WAIT_MS) {
                    // 如果广告不可用且未超过最大等待时间，继续等待
                    handler.postDelayed(this, INTERVAL_MS);
                } else {
                    // 如果广告一直不可用，超时后执行回调的 onFail 方法
                    callback.onFail(AdPlatform.UNKNOWN.name(), "等待广告超时");
                }
            }
        });
    }
}
