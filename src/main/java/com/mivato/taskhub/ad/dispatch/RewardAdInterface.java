package com.mivato.taskhub.ad.dispatch;

import android.app.Activity;
import android.content.Context;

/**
 * 广告接口，定义了广告加载、展示及相关属性获取的方法。
 */
public interface RewardAdInterface {

    /**
     * 加载广告。
     *
     * @param context 上下文对象
     * @param callback 广告加载回调接口
     */
    void loadAd(Context context, AdLoadCallback callback);

    /**
     * 初始化广告。
     *
     * @param context 上下文对象
     * @return 广告接口实例
     */
    RewardAdInterface init(Context context);

    /**
     * 获取广告的 ECPM 值。
     *
     * @return 广告的 ECPM 值
     */
    int getECPM();

    /**
     * 获取广告所属的平台标识。
     *
     * @return 广告平台标识
     */
    String getPlatform();

    /**
     * 展示广告。
     *
     * @param activity 用于展示广告的 Activity
     * @param callback 广告展示回调接口
     */
    void showAd(Activity activity, AdShowCallback callback);

    /**
     * 判断广告是否可用。
     *
     * @return 如果广告可用则返回 true，否则返回 false
     */
    boolean isAdAvailable();

    /**
     * 获取广告的过期时间。
     *
     * @return 广告的过期时间（以毫秒为单位）
     */
    long getExpireTime();

    /**
     * 获取广告的随机 ID。
     *
     * @return 广告的随机 ID
     */
    String getRandomId();
}
