/*
 * A singleton that loads, caches and shows reward ads for the registered SDKs. loadAds builds a
 * fresh ad from each supplier and loads it on a three-thread pool, and every successful load goes
 * into the shared AdCachePoolManager. loadAndShowAd shows the best cached ad at once. If no cached
 * ad is usable, it starts loads and polls the pool on the main thread every 500 ms. showAd hands
 * the work to AdDisplayFallbackStrategy with up to three picks. When a show through
 * showAdWithCallback succeeds or fails, a new round of loads refills the pool.
 */
package com.mivato.taskhub.ad.dispatch;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.ads.CsjRewardAdImpl;
import com.mivato.taskhub.ad.dispatch.strategy.AdDisplayFallbackStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * 广告管理器，负责管理多个广告平台的广告加载、缓存和展示。
 */
public class RewardAdManager {
    private static final String TAG = "RewardAdManager";

    // 单例实例
    private static final RewardAdManager INSTANCE = new RewardAdManager();
    // 广告缓存池管理器
    private final AdCachePoolManager cacheManager = new AdCachePoolManager();

    // 存储不同 SDK 的广告加载供应商（可变列表，支持 registerSdk 追加）
    private final List<Supplier<RewardAdInterface>> adLoaderSuppliers = new ArrayList<>(Arrays.<Supplier<RewardAdInterface>>asList(
        CsjRewardAdImpl::new//穿山甲
    ));

    // 线程池，用于异步执行广告加载任务
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private RewardAdManager() {
    }

    // 获取单例实例
    public static RewardAdManager getInstance() {
        return INSTANCE;
    }

    /**
     * 注册一个广告加载供应商。
     *
     * @param loaderSupplier 广告加载供应商
     */
    public void registerSdk(Supplier<RewardAdInterface> loaderSupplier) {
        adLoaderSuppliers.add(loaderSupplier);
    }

    /**
     * 加载所有注册的广告。
     *
     * @param context 上下文对象
     */
    public void loadAds(Context context) {

        // 遍历所有注册的广告加载供应商
        for (Supplier<RewardAdInterface> supplier : adLoaderSuppliers) {
            // Each supplier becomes one task. The fixed pool runs at most three at once and queues
            // the rest, so with five suppliers two wait. supplier.get runs inside the task, so
            // every call of loadAds builds new ad instances.
            executor.execute(() -> {
                // 初始化广告实例
                RewardAdInterface ad =  supplier.get();

                // 加载广告
                ad.loadAd(context, new AdLoadCallback() {
                    @Override
                    public void onSuccess(RewardAdInterface ad) {
                          // The SDK decides which thread calls this. addAd takes the pool's lock
                          // whichever thread it runs on.
                          Log.i(TAG, "加载广告成功："+ad.getPlatform());

                        // 将加载成功的广告添加到缓存池
                        cacheManager.addAd(ad);
                    }

                    // A failed load is only logged and not retried here. Waiting code simply finds
                    // no new ad.
                    @Override
                    public void onFail(String platform, String message) {
                        // 输出加载失败的日志
                        Log.e(TAG, platform + " load failed: " + message);
                    }
                });
            });
        }
    }

    /**
     * With the default strategy, getBestAd flags the picked ad as used, so the ad leaves the pool
     * at the next cleanup whether or not it is shown here.
     */
    public void loadAndShowAd(Activity activity, AdShowCallback callback) {
        // 获取缓存池中最佳广告
        RewardAdInterface ad = cacheManager.getBestAd();

        // 检查广告是否存在且可用
        if (ad == null || !ad.isAdAvailable()) {
             Log.i(TAG, "loadAndShowAd无广告可用，开始加载广告并等待展示");
            // The activity serves as the Context for the background loads.
            loadAds(activity);


            // Starts at attempt 0. The first check comes 500 ms later, while the loads run in the
            // background.
            waitForFirstAvailableAdThenShow(activity, callback,0);
        } else {
            Log.i(TAG, "loadAndShowAd展示广告：" + ad.getPlatform()+" ecpm:" + ad.getECPM()+" expireTime:" + ad.getExpireTime());
            // 展示可用的广告
            showAdWithCallback(activity, ad, callback);
        }
    }

    /**
     * Each try calls getBestAd again. The default strategy flags every pick as used, so a later
     * try gets the next best ad: with a pool at eCPM 900 and 600, the tries get 900, then 600,
     * then null. The callback goes straight to the ad, without the refill wrapper.
     */
    public void showAd(Activity activity, AdShowCallback callback) {
        // 尝试展示广告
        AdDisplayFallbackStrategy.tryShowAd(activity, this.cacheManager::getBestAd, 3, callback);
    }

    /**
     * 展示广告。
     *
     * @param activity 上下文对象
     * @param ad       广告实例
     * @param callback 广告展示回调接口
     */
    private void showAdWithCallback(Activity activity, RewardAdInterface ad, AdShowCallback callback) {
        // The catch covers only exceptions thrown while showAd runs. Failures reported later
        // arrive through the wrapper's onFail.
        try {
            // After success or failure the wrapper starts a new loadAds to refill the pool.
            // onClosed is passed on to the caller.
            ad.showAd(activity, new AdShowCallback() {
                @Override
                public void onSuccess() {
                    // 输出广告展示成功的日志
                    Log.i(TAG, "展示广告成功："+ad.getPlatform() + " eCPM:" + ad.getECPM() + " 随机值:" + ad.getRandomId() + " expireTime:" + ad.getExpireTime());
                    callback.onSuccess();

                    // Loads replacement ads, since the shown one has already been taken from the
                    // pool.
                    loadAds(activity);
                }

                @Override
                public void onFail(String platform, String message) {
                    // 输出广告展示失败的日志
                    Log.e(TAG, "展示广告失败："+ad.getPlatform());
                    // The SDK's platform and message are replaced by this ad's platform and a
                    // fixed text.
                    callback.onFail(ad.getPlatform(), "展示广告失败");

                    loadAds(activity);
                }

                @Override
                public void onClosed() {
                    // 输出广告关闭的日志
                    Log.i(TAG, "广告已关闭："+ad.getPlatform());
                    callback.onClosed();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "广告展示异常: ", e);
            // Unlike onFail, this path starts no refill.
            callback.onFail(ad.getPlatform(), "展示广告异常: " + e.getMessage());
        }
    }

    /**
     * 等待第一个可用的广告，并在可用时进行展示
     *
     * @param activity 上下文对象
     * @param callback 广告展示回调接口
     */
    private void waitForFirstAvailableAdThenShow(Activity activity, AdShowCallback callback, int attempt) {
        // When waiting runs out, the caller gets onFail.
        if (attempt >= 10) { // 最大尝试次数限制：10 次 * 500ms = 5 秒
            // Attempts 0 to 9 each wait 500 ms before polling, so the timeout comes after ten
            // polls, about 5 seconds.
            Log.e(TAG, "等待广告超时");
            callback.onFail(AdPlatform.UNKNOWN.name(), "等待广告超时");
            return;
        }

        // Runs on the main looper, so the pool checks and showAdWithCallback happen on the main
        // thread. Each retry posts a new delayed task instead of blocking.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            RewardAdInterface ad = cacheManager.getBestAd();// 获取缓存池中最佳广告

            if (ad == null) {
                Log.i(TAG, "等待广告中..." + attempt);
                waitForFirstAvailableAdThenShow(activity, callback, attempt + 1); // 继续等待
                return;
            }

            Log.i(TAG, "等待广告成功：" + ad.getPlatform());

            // 再次确认广告是否可用
            if (ad.isAdAvailable()) {
                showAdWithCallback(activity, ad, callback); // 直接展示可用的广告
            } else {
                // getBestAd has already flagged this ad as used, so the next poll looks at a
                // different entry.
                Log.i(TAG, "广告不可用状态..." + attempt);
                waitForFirstAvailableAdThenShow(activity, callback, attempt + 1); // 继续等待
            }
        }, 500); // 每 500ms 检查一次广告状态
    }   }
