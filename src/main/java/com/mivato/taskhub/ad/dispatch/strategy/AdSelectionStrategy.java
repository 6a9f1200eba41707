package com.mivato.taskhub.ad.dispatch.strategy;

import com.mivato.taskhub.ad.dispatch.AdCacheEntry;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;

import java.util.List;

/**
 * 广告选择策略接口。
 */
public interface AdSelectionStrategy {

    /**
     * 根据指定的广告缓存条目列表选择合适的广告。
     *
     * @param candidates 广告缓存条目列表
     * @return 返回选中的广告实例
     */
    RewardAdInterface selectAd(List<AdCacheEntry> candidates);
}
