package com.mivato.taskhub.ad.dispatch.strategy;

import android.util.Log;

import com.mivato.taskhub.ad.dispatch.AdCacheEntry;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;

import java.util.List;
import java.util.PriorityQueue;

/**
 * Picks the unused, unexpired entry with the highest eCPM and marks it as used on the shared
 * entry.
 */
public class HighestEcpmStrategy implements AdSelectionStrategy {

    private static final int MAX_CANDIDATES = 20;  // 允许的最大候选广告数量

    @Override
    public RewardAdInterface selectAd(List<AdCacheEntry> candidates) {
        if (candidates.isEmpty()) return null;

        // 初始化优先队列，用于排序广告
        // 比较规则：优先按广告的 eCPM 从高到低，如果 eCPM 相同，则比较广告平台优先级
        PriorityQueue<AdCacheEntry> topQueue = new PriorityQueue<>((a, b) -> {
            // The queue head has the highest eCPM. On a tie, the lower priority number wins: with
            // two ads at eCPM 500, BAIDU (2) beats GDT (3), and any unlisted platform (100) comes
            // last.
            int cmp = Integer.compare(b.adInstance.getECPM(), a.adInstance.getECPM());  // 按 eCPM 降序排列
            if (cmp != 0) return cmp;
            // 如果 eCPM 相同，比较广告平台的优先级
            return getPlatformPriority(a.adInstance.getPlatform()) - getPlatformPriority(b.adInstance.getPlatform());
        });

        // 遍历所有广告实例，只考虑未使用且未过期的广告
        for (AdCacheEntry entry : candidates) {
            // The strategy checks this again itself, because the list it receives may not have
            // been cleaned.
            if (entry.isUsed || entry.isExpired()) continue;

            Log.i("HighestEcpmStrategy", "offer: " + entry.adInstance.getPlatform()+" eCPM1："+entry.adInstance.getECPM()+" eCPM2："+entry.ecpm+" 随机值1："+entry.adInstance.getRandomId()+" 随机值2："+entry.randomId+" hashCode："+entry.adInstance.hashCode()+" getExpireTime2："+entry.expireTime+" getExpireTime1："+entry.adInstance.getExpireTime());
            // 将未使用且未过期的广告加入优先队列
            topQueue.offer(entry);
        }

        // 从队列中取出最合适的广告（根据排序规则）
        AdCacheEntry selected = topQueue.poll();
        // Marking the entry used is what removes a shown ad: the next cleanup drops it. getBestAd
        // calls this while holding the manager lock.
        if (selected != null) {
            // 标记广告为已使用
            selected.isUsed = true;

            // 打印选中广告的平台和 eCPM 信息
            Log.i("HighestEcpmStrategy", "best: " + selected.adInstance.getPlatform()+" eCPM："+selected.adInstance.getECPM());

            // 返回选中的广告实例
            return selected.adInstance;
        }

        // 如果没有找到合适的广告，返回 null
        return null;
    }


    /**
     * 选择最佳广告方法，基于 eCPM 值最高的广告
     *
     * @param candidates 广告实例的候选列表
     * @return 返回选中的最佳广告实例，如果没有找到则返回 null
     */
    public RewardAdInterface selectAd2(List<AdCacheEntry> candidates) {
        // Here the tie-break runs the other way: the higher priority number wins, so on equal eCPM
        // GDT comes before CSJ.
        return candidates.stream()
                .filter(entry -> !entry.isUsed && !entry.isExpired())  // 只考虑未使用且未过期的广告
                .sorted((a, b) -> {
                    int cmp = Integer.compare(b.adInstance.getECPM(), a.adInstance.getECPM());  // 按 eCPM 降序排列

                    if (cmp != 0) return cmp;
                    // 如果 eCPM 相同，比较广告平台的优先级
                    return getPlatformPriority(b.adInstance.getPlatform()) - getPlatformPriority(a.adInstance.getPlatform());

                })
                .findFirst()  // 取第一个符合条件的广告
                .map(entry -> {
                    entry.isUsed = true;  // 标记广告为已使用
                    return entry.adInstance;  // 返回选中的广告实例
                })
                .orElse(null);  // 如果没有找到合适的广告，返回 null
    }


    /**
     * 获取广告平台的优先级
     *
     * @param platform 平台名称
     * @return 返回该平台的优先级
     */
    private int getPlatformPriority(String platform) {
        // A null platform throws NullPointerException from this switch. Unknown names get 100 and
        // sort after the three listed platforms.
        switch (platform) {
            case "CSJ": return 1;
            case "BAIDU": return 2;
            case "GDT": return 3;
            default: return 100;  // 默认优先级
        }
    }
}
