package com.mivato.taskhub.ad.dispatch;

/**
 * 广告加载结果回调接口。
 */
public interface AdLoadCallback {

    /**
     * 当广告加载成功时被调用。
     *
     * @param ad 加载成功的广告实例
     */
    void onSuccess(RewardAdInterface ad);

    /**
     * 当广告加载失败时被调用。
     *
     * @param platform 广告平台标识
     * @param reason 加载失败的原因
     */
    void onFail(String platform, String reason);
}
