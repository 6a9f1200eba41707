/*
 * Registers one bridge handler that tells the page whether an app with a fixed package name is
 * installed, by asking PackageManager for that package's info and replying success or error.
 */
package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mivato.taskhub.utils.H5RespUtil;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * Description: 美团APP相关 JS 调用
 */
public class MeituanJsHandler implements JsHandlerRegistrar {
    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        webView.registerHandler("isMeituanInstalled", (data, function) -> {
            try {
                // 核心代码：尝试获取美团的包信息
                activity.getPackageManager().getPackageInfo("com.sankuai.meituan", PackageManager.GET_ACTIVITIES);
                // 如果没有抛出异常,说明美团已安装
                function.onCallBack(H5RespUtil.success());
            } catch (Exception e) {
                // "com.sankuai.meituan"在手机中不存在
                Log.i("MeituanJsHandler", "isMeituanInstalled error", e);
                // Any exception, such as the NameNotFoundException thrown for a package the system
                // does not report, becomes a plain error reply.
                function.onCallBack(H5RespUtil.error());
            }
        });
    }
}
