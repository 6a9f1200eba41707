package com.mivato.taskhub.ad.dispatch;

/**
 * 广告展示结果回调接口。
 */
public interface AdShowCallback {

    /**
     * 当广告展示成功时被调用。
     */
    void onSuccess();

    /**
     * 当广告关闭时被调用（例如用户点击关闭或广告自动关闭）。
     */
    void onClosed();

    /**
     * 当广告展示失败时被调用。
     *
     * @param platform 平台标识
     * @param reason 失败原因
     */
    void onFail(String platform, String reason);
}
