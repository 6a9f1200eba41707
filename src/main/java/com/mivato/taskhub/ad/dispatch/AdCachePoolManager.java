/*
 * Keeps loaded reward ads in a list of at most 100 entries and hands out the best one through a
 * replaceable selection strategy. Every method that changes the pool runs under the instance lock.
 * addAd and getBestAd first call cleanup, which drops entries flagged used or past their expire
 * time. The default strategy flags its pick as used, so a picked ad leaves the pool on the next
 * call. hasAvailableAd only reads the pool, which lets a poller check for an ad without using one
 * up.
 */
package com.mivato.taskhub.ad.dispatch;

import android.util.Log;

import com.mivato.taskhub.ad.dispatch.strategy.AdSelectionStrategy;
import com.mivato.taskhub.ad.dispatch.strategy.HighestEcpmStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告缓存池管理器负责广告的缓存管理、过期清理和策略选择
 */
public class AdCachePoolManager {

    // 广告池，存放所有广告缓存条目
    private final List<AdCacheEntry> adPool = new ArrayList<>();

    // 广告缓存池的最大容量
    private final int MAX_POOL_SIZE  = 100;

    // 广告选择策略，默认为 HighestEcpmStrategy
    private AdSelectionStrategy strategy = new HighestEcpmStrategy();

    /**
     * 添加广告到缓存池。
     *
     * @param ad 要添加的广告实例
     */
    public synchronized void addAd(RewardAdInterface ad) {
        // Runs before the size check so that expired or used entries free room before any live ad
        // is evicted.
        cleanup();  // 清理过期或已使用的广告

        // 如果广告池已满，移除过期或最旧的广告
        if (adPool.size() >= MAX_POOL_SIZE) {
            // Reached only when 100 entries are still left after cleanup. It then removes index 0,
            // the earliest added, because new entries are always appended, so the pool is back at
            // 100 after the add.
            removeExpiredOrOldest();
        }

        // 将广告包装成缓存条目
        AdCacheEntry addEntry = new AdCacheEntry(ad, System.currentTimeMillis(), false);
        // The entry takes the current time as its cache time and keeps a copy of the ad's eCPM,
        // expire time and random ID from this moment.
        adPool.add(addEntry);

        // 打印日志，记录添加的广告信息
        Log.i("Daji", "添加广告: " + ad.getPlatform() + " eCPM1:" + ad.getECPM() + " eCPM2:" + addEntry.adInstance.getECPM() + " 随机值1:" + ad.getRandomId() + " 随机值2:" + addEntry.adInstance.getRandomId()+ " expireTime1:" + ad.getExpireTime()+ " expireTime2:" + addEntry.adInstance.getExpireTime() + " 当前缓存池大小: " + adPool.size());
    }

    /**
     * 获取缓存池中最合适的广告。
     *
     * @return 返回最合适的广告实例，若无可用广告则返回 null
     */
    public synchronized RewardAdInterface getBestAd() {
        // Clears entries picked by earlier calls, so the strategy sees only unused candidates.
        cleanup();  // 清理过期或已使用的广告

        // 打印当前缓存池大小
        Log.i("Daji", "getBestAd 当前缓存池大小: " + adPool.size());

        // 使用选择策略从广告池中选择最合适的广告
        RewardAdInterface ad = strategy.selectAd(adPool);
        // The strategy returns null for an empty pool or when nothing is left unused and
        // unexpired.
        if (ad != null) {
            // 打印选中的广告信息
            Log.i("Daji", "getBestAd 展示广告, 平台: " + ad.getPlatform() + " eCPM:" + ad.getECPM() + " expireTime:" + ad.getExpireTime()+ " expireTime:" + ad.getExpireTime());
        } else {
            Log.i("Daji", "getBestAd 没有广告");
        }
        // The returned ad has not been checked with isAdAvailable, so callers do that themselves.
        return ad;
    }


    /**
     * A null argument is ignored and the current strategy stays.
     */
    public void setSelectionStrategy(AdSelectionStrategy strategy) {
        if (strategy != null) {
            this.strategy = strategy;
        }
    }

    /**
     * Only reads the pool. Unlike getBestAd, it marks nothing as used. It holds the same lock as
     * the synchronized methods that change the pool.
     */
    public boolean hasAvailableAd() {
        synchronized (this) {
            for (AdCacheEntry entry : adPool) {
                // Unlike cleanup, this also asks the SDK's isAdAvailable, so an unexpired entry
                // that reports unavailable stays in the pool but is skipped here.
                if (!entry.isUsed && !entry.isExpired() && entry.adInstance.isAdAvailable()) {
                    return true;
                }
            }
            return false;
        }
    }

    // 清理过期或已使用的广告条目
    public synchronized void cleanup() {
        adPool.removeIf(entry -> entry.isUsed || entry.isExpired());
    }

    // 移除过期或最旧的广告条目
    private void removeExpiredOrOldest() {
        // addAd has already cleaned up, so this pass only catches entries that expired in between.
        cleanup();  // 清理过期或已使用的广告
        if (!adPool.isEmpty()) {
            adPool.remove(0);  // 移除最旧的广告
        }
    }
}
