/*
 * Identifies an ad network; UNKNOWN tags failures raised before any network is chosen.
 */
package com.mivato.taskhub.ad;

/**
 * 广告平台枚举
 */
public enum AdPlatform {
    UNKNOWN, CSJ, BAIDU, GDT
}
