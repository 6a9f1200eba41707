/*
 * States an ad moves through, from IDLE via loading and caching to showing, closing or failure.
 */
package com.mivato.taskhub.ad;

/**
 * 广告状态
 */
public enum AdStatus {
    IDLE, LOADING, LOADED, CACHED, SHOWING, SHOWED, EXPIRED, CLOSED, FAILED
}
