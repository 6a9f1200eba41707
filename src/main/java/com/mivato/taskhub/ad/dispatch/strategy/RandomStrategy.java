/*
 * Picks one unused, unexpired entry uniformly at random and flags it as used, so the pool's next
 * cleanup removes it.
 */
package com.mivato.taskhub.ad.dispatch.strategy;

import com.mivato.taskhub.ad.dispatch.AdCacheEntry;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 随机策略，随机选择一个广告。
 */
class RandomStrategy implements AdSelectionStrategy {

    /**
     * 根据指定的广告缓存条目列表随机选择一个广告。
     *
     * @param candidates 广告缓存条目列表
     * @return 返回随机选中的广告实例，如果没有可用广告则返回 null
     */
    @Override
    public RewardAdInterface selectAd(List<AdCacheEntry> candidates) {
        // 过滤掉已使用或已过期的广告条目
        List<AdCacheEntry> available = candidates.stream()
                .filter(entry -> !entry.isUsed && !entry.isExpired())
                .collect(Collectors.toList());

        if (available.isEmpty()) {
            return null;
        }

        // Shuffles only the filtered copy, so the pool's own order, which addAd relies on for
        // evicting the oldest entry, stays as it is.
        Collections.shuffle(available);
        AdCacheEntry selected = available.get(0);
        selected.isUsed = true;
        return selected.adInstance;
    }
}
