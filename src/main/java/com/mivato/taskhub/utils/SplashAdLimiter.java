/*
 * Rate-limits splash ads with a per-day counter kept in its own preferences file, plus a random
 * draw. Both methods compare the stored date string with today's and treat a different value as a
 * new day. shouldTryShow only decides, resetting the counter on a new day, and never counts.
 * recordSuccess must therefore be called after an ad actually shows, or the daily cap is never
 * reached.
 */
package com.mivato.taskhub.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Random;

/**
 * 开屏广告频控工具类
 * 功能：
 *   1. 基于概率（如 80%）决定是否尝试显示
 *   2. 基于每日最大次数限制
 *   3. 记录每日展示次数
 */
public class SplashAdLimiter {
    private static final String PREFS_NAME = "splash_ad_prefs";
    private static final String KEY_LAST_DATE = "last_date";
    private static final String KEY_DAILY_COUNT = "daily_count";
    
    // 默认配置
    private static final int DEFAULT_MAX_PER_DAY = 1;
    private static final int DEFAULT_PROBABILITY_PERCENT = 80;
    
    private static final Random random = new Random();
    
    /**
     * 判断是否应尝试显示广告（使用默认配置）
     * @param context 上下文
     * @return true 表示本次应"争取"显示
     */
    public static boolean shouldTryShow(Context context) {
        return shouldTryShow(context, DEFAULT_MAX_PER_DAY, DEFAULT_PROBABILITY_PERCENT);
    }
    
    /**
     * 判断是否应尝试显示广告（自定义配置）
     * @param context 上下文
     * @param maxPerDay 每日最大次数
     * @param probabilityPercent 展示概率（0-100）
     * @return true 表示本次应"争取"显示
     */
    public static boolean shouldTryShow(Context context, int maxPerDay, int probabilityPercent) {
        // After the day check the result is a draw: nextInt(100) yields 0 to 99, so a probability
        // of 80 passes for 80 of the 100 values. A probability of 0 never passes, and 100 or more
        // always passes.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // 获取当前日期（格式：20250101）
        String today = getTodayDateString();
        String lastDate = prefs.getString(KEY_LAST_DATE, "");
        int todayCount = prefs.getInt(KEY_DAILY_COUNT, 0);
        
        // 如果是新的一天，重置计数
        if (!today.equals(lastDate)) {
            prefs.edit()
                 .putString(KEY_LAST_DATE, today)
                 .putInt(KEY_DAILY_COUNT, 0)
                 .apply();
            todayCount = 0;
        }
        
        // 检查是否已达每日上限
        if (todayCount >= maxPerDay) {
            // With the default cap of 1, one recorded show makes every later call that day return
            // false; a cap of 0 or less always returns false.
            return false;
        }
        
        // 基于概率决定是否尝试
        return random.nextInt(100) < probabilityPercent;
    }
    
    /**
     * 记录一次成功展示
     */
    public static void recordSuccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String today = getTodayDateString();
        String lastDate = prefs.getString(KEY_LAST_DATE, "");
        int todayCount = prefs.getInt(KEY_DAILY_COUNT, 0);
        
        // A different stored date means the count belongs to an earlier day, so the count is
        // overwritten with 1 instead of incremented.
        if (!today.equals(lastDate)) {
            // 新的一天，重置为1
            prefs.edit()
                 .putString(KEY_LAST_DATE, today)
                 .putInt(KEY_DAILY_COUNT, 1)
                 .apply();
        } else {
            // 同一天，计数+1
            prefs.edit()
                 .putInt(KEY_DAILY_COUNT, todayCount + 1)
                 .apply();
        }
    }
    
    /**
     * 获取今天的日期字符串（格式：20250101）
     */
    private static String getTodayDateString() {
        // Uses the default time zone, so the day changes at local midnight. MONTH is zero-based,
        // hence the plus one, and the format pads to four, two and two digits.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d%02d%02d", year, month, day);
    }
}
