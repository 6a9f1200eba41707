/*
 * Wraps one app-wide private SharedPreferences file in static typed getters and setters. The file
 * is opened on first use with an application context obtained by reflection, so callers need no
 * Context. The instance is then cached in a volatile field guarded by double-checked locking. Each
 * write opens its own editor and commits with apply(), which updates memory at once and writes to
 * disk in the background.
 */
package com.mivato.taskhub.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String DEFAULT_SP_NAME = "sp_utils";
    private static volatile SharedPreferences mSharedPreferences;

    /**
     * Checks the cached instance twice, outside and inside the class lock, so concurrent first
     * callers open the file only once and later calls skip locking.
     */
    private static SharedPreferences getSP() {
        if (mSharedPreferences == null) {
            synchronized (SPUtil.class) {
                if (mSharedPreferences == null) {
                    mSharedPreferences = getApplicationContext()
                            .getSharedPreferences(DEFAULT_SP_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return mSharedPreferences;
    }
    
    /**
     * Calls the hidden ActivityThread.currentApplication() by reflection. Any failure, including a
     * missing method, becomes a RuntimeException thrown from whichever accessor first touched the
     * preferences.
     */
    private static Context getApplicationContext() {
        try {
            @SuppressLint("PrivateApi")
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            return (Context) application;
        } catch (Exception e) {
            throw new RuntimeException("Failed to get ApplicationContext", e);
        }
    }

    // 字符串存储
    public static void putString(String key, String value) {
        getSP().edit().putString(key, value).apply();
    }

    /**
     * Returns defValue when the key is absent.
     */
    public static String getString(String key, String defValue) {
        return getSP().getString(key, defValue);
    }

    // 整型存储
    public static void putInt(String key, int value) {
        getSP().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getSP().getInt(key, defValue);
    }

    // 长整型存储
    public static void putLong(String key, long value) {
        getSP().edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getSP().getLong(key, defValue);
    }

    // 浮点存储
    public static void putFloat(String key, float value) {
        getSP().edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return getSP().getFloat(key, defValue);
    }

    // 布尔值存储
    public static void putBoolean(String key, boolean value) {
        getSP().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSP().getBoolean(key, defValue);
    }

    // 通用删除
    public static void remove(String key) {
        getSP().edit().remove(key).apply();
    }

    // 清除所有数据
    public static void clear() {
        // Removes every key in this one file only; other preference files are untouched.
        getSP().edit().clear().apply();
    }

    // 判断是否存在
    public static boolean contains(String key) {
        return getSP().contains(key);
    }
}
