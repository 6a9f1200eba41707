package com.mivato.taskhub.ad;

/**
 * 广告生命周期回调。
 */
public interface AdLifecycleListener {
    /** 状态回调，message 为可读描述（含错误原因） */
    void onStatusChanged(AdStatus status, String message);
}
