/*
 * Base host URLs; both fields currently hold the same value.
 */
package com.mivato.taskhub.config;

/**
 * URL常量类
 */
public class UrlConstants {

    // 正式地址
    public static final String HOST_URL = "https://front.taskhub.example";
    public static final String HOST_SERVER_URL = "https://front.taskhub.example";

}
