package com.mivato.taskhub.webView.handler;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.NetworkUtils;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * "echo" replies with the request data behind a fixed prefix. "refreshPage" reloads only when a
 * network is connected; otherwise it shows a toast and sends no reply.
 */
public class EchoJsHandler implements JsHandlerRegistrar {
    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        // 注册一个名为 "echo" 的处理器，用于回显信息
        webView.registerHandler("echo", (data, callBack) -> {
            // The activity argument, not the view's context: a preloaded view is built on the
            // application context.
            Log.i("Daji", "收到 H5 请求: " + data);
            // 在 Activity 所在的 UI 线程中执行回调
            activity.runOnUiThread(() -> {
                // 回调 JavaScript 函数，返回 Android 的响应
                callBack.onCallBack("Android 返回: " + data);
            });
        });

        // 注册一个名为 "refreshPage" 的处理器，用于刷新页面
        webView.registerHandler("refreshPage", (data, function) -> {
            // 在 Activity 所在的 UI 线程中执行回调
            activity.runOnUiThread(() -> {
                // 检查当前是否有网络连接
                if (NetworkUtils.isConnected()) {
                    // 若有网络，重新加载 WebView 页面
                    webView.reload();
                } else {
                    // 若无网络，显示“网络不可用”的提示信息
                    Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
