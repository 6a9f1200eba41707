/*
 * Starts the Baidu ad SDK once per process and records the outcome in one static flag.
 * `initIfNeeded` builds the SDK config and calls `init()`, and the SDK's listener later sets the
 * flag to true on success or false on failure. Both `isInitialized` and `isBaiduSdkReady` only
 * read that flag.
 */
package com.mivato.taskhub.ad.baidu;

import android.content.Context;
import android.util.Log;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.BDDialogParams;

/**
 * 百度广告SDK初始化管理器
 */
public class BaiduAdInitManager {
     /**
      * Written only by the init listener, so it stays false until the SDK reports success; a call
      * to `initIfNeeded` made before that callback arrives starts initialisation again.
      */
     private static boolean initialized = false;
     public  static boolean isInitialized() {
          return initialized;
     }

     public static void initIfNeeded(Context context) {
          if (initialized) {
               Log.i("Daji", "百度 SDK 已初始化，无需重复操作");
               return;
          }
          Log.i("Daji", "百度 SDK 开始初始化");
          new BDAdConfig.Builder()
                  .setAppName("点拥")
                  .setAppsid("YOUR_BAIDU_APP_SID")
                  .setDialogParams(new BDDialogParams.Builder().setDlDialogType(0).setDlDialogAnimStyle(0).build())
                  .setDebug(false) // 建议正式环境关闭debug
                  .setWXAppid("") // 可选
                  .setBDAdInitListener(new BDAdConfig.BDAdInitListener() {
                       @Override
                       public void success() {
                            Log.i("Daji", "百度SDK初始化成功");
                            // From here on `initIfNeeded` returns at its first check without
                            // touching the SDK.
                            initialized = true;
                       }

                       @Override
                       public void fail() {
                            Log.e("Daji", "百度SDK初始化失败");
                            // A failed start leaves the flag false, so the next `initIfNeeded`
                            // call retries initialisation.
                            initialized = false;
                       }
                  })
                  .build(context)
                  .init();
     }

    public static boolean isBaiduSdkReady() {
        return initialized;
    }
}
