package com.mivato.taskhub.ad.dispatch;

/**
 * 广告缓存条目，包含广告实例、缓存时间和使用状态。
 */
public class AdCacheEntry {

    // 广告实例，继承自 RewardAdInterface
    public RewardAdInterface adInstance;

    // 广告缓存时间，单位毫秒
    public long cacheTime;

    // 是否已使用，true 表示已使用，false 表示未使用
    public boolean isUsed;

    // 广告实例的 eCPM（每千次展示收益）
    public final int ecpm;

    // 广告实例的过期时间
    public final long expireTime;

    // 广告实例的随机 ID
    public final String randomId;

    /**
     * 构造函数，用于初始化广告缓存条目。
     *
     * @param adInstance 广告实例，必须实现 RewardAdInterface
     * @param cacheTime 广告缓存时间
     * @param isUsed 是否已使用
     */
    public AdCacheEntry(RewardAdInterface adInstance, long cacheTime, boolean isUsed) {
        this.adInstance = adInstance;
        this.cacheTime = cacheTime;
        this.isUsed = isUsed;
        // These three values are read once here and never refreshed; isExpired reads the live
        // expire time from the ad instance instead. A null adInstance throws here.
        this.ecpm = adInstance.getECPM();  // 获取广告的 eCPM
        this.expireTime = adInstance.getExpireTime();  // 获取广告的过期时间
        this.randomId = adInstance.getRandomId();  // 获取广告的随机 ID
    }

    /**
     * 判断广告是否过期。
     *
     * @return true 表示广告已过期，false 表示广告未过期
     */
    public boolean isExpired() {
        // 当前时间大于广告的过期时间，认为广告已过期
        return System.currentTimeMillis() > adInstance.getExpireTime();
    }
}
