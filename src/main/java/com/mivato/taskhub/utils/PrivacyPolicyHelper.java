/*
 * Stores privacy-policy consent and a first-launch flag in a private SharedPreferences file,
 * through one process-wide instance returned by getInstance. Setting consent also records the
 * current time, and clearing removes both values. isFirstLaunch returns true once, then stores
 * false, until resetFirstLaunch sets the flag to true again.
 */
package com.mivato.taskhub.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 隐私政策管理工具类
 * 单例模式，管理隐私政策相关的配置信息
 */
public class PrivacyPolicyHelper {

    // SharedPreferences 文件名
    private static final String PRIVACY_PREF_NAME = "privacy_preferences";

    // 存储键名
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    /**
     * Written with every setAgreed call, so it records the time of the last change, whether
     * agreement was granted or withdrawn.
     */
    private static final String KEY_LAST_AGREED_TIME = "last_agreed_time";

    // 单例实例（使用volatile保证线程安全）
    private static volatile PrivacyPolicyHelper instance;

    // SharedPreferences 实例
    private final SharedPreferences sharedPreferences;

    /**
     * 私有构造函数
     */
    private PrivacyPolicyHelper(Context context) {
        // The application context is used, so the singleton does not keep an activity alive.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PRIVACY_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取单例实例（双重检查锁定）
     */
    public static PrivacyPolicyHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PrivacyPolicyHelper.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed in later calls are
                    // ignored.
                    instance = new PrivacyPolicyHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 检查用户是否已同意隐私政策
     */
    public boolean isAgreed() {
        return sharedPreferences.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    /**
     * 设置用户同意状态
     * @param agreed 是否同意
     */
    public void setAgreed(boolean agreed) {
        sharedPreferences.edit()
                .putBoolean(KEY_PRIVACY_AGREED, agreed)
                .putLong(KEY_LAST_AGREED_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * 清除用户同意状态（重置）
     */
    public void clearAgreement() {
        sharedPreferences.edit()
                .remove(KEY_PRIVACY_AGREED)
                .remove(KEY_LAST_AGREED_TIME)
                .apply();
    }

    /**
     * 获取上次同意的时间戳
     * @return 时间戳（毫秒），0表示从未同意
     */
    public long getLastAgreedTime() {
        // Returns 0 when setAgreed has never run or clearAgreement removed the value.
        return sharedPreferences.getLong(KEY_LAST_AGREED_TIME, 0);
    }

    /**
     * 检查是否是首次启动
     * @return true-首次启动，false-非首次启动
     */
    public boolean isFirstLaunch() {
        // Reading the flag also clears it; apply updates memory at once, so a second call in the
        // same process already returns false.
        boolean isFirst = sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, true);
        if (isFirst) {
            sharedPreferences.edit()
                    .putBoolean(KEY_FIRST_LAUNCH, false)
                    .apply();
        }
        return isFirst;
    }

    /**
     * 重置首次启动标记
     */
    public void resetFirstLaunch() {
        sharedPreferences.edit()
                .putBoolean(KEY_FIRST_LAUNCH, true)
                .apply();
    }
}
