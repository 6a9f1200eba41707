/*
 * Starts the GDT ad SDK by calling initWithoutStart and then start, and keeps the outcome in a
 * static flag that isInitialized reports.
 */
package com.mivato.taskhub.ad.gdt;

import android.content.Context;
import android.util.Log;

import com.mivato.taskhub.config.Constants;
import com.qq.e.comm.managers.GDTAdSdk;

public class GdtAdInitManager {
    //初始化状态
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initIfNeeded(Context context) {
        // The flag turns true only in the asynchronous onStartSuccess callback, so a call made
        // before that callback arrives runs both SDK calls again.
        if (initialized) {
            Log.i("Daji", "优量汇 SDK 已初始化，无需重复操作");
            return;
        }
        Log.i("Daji", "优量汇 SDK 开始初始化");
        try {
            GDTAdSdk.initWithoutStart(context, Constants.GdtConfig.APP_ID);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override
                public void onStartSuccess() {
                    Log.i("Daji", "优量汇SDK初始化成功");
                    initialized = true;
                }

                @Override
                public void onStartFailed(Exception e) {
                    Log.e("Daji", "优量汇SDK初始化失败");
                    initialized = false;
                }
            });
        } catch (Exception e) {
            // A synchronous exception from either SDK call leaves the flag false, so the next call
            // tries again.
            initialized = false;
            Log.e("Daji", "初始化优量汇 SDK 失败", e);
        }
    }
}
