/*
 * Decides, for each navigation in the bridge WebView, whether the app handles it or the page loads
 * it. Links with app schemes are handed to an installed app and never loaded by the WebView. Once
 * the privacy policy is agreed, http and https links are first offered to the Alipay SDK's payment
 * interceptor. Anything not handled falls through to BridgeWebViewClient, so the JS bridge still
 * sees its own URLs.
 */
package com.mivato.taskhub.webView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;
import com.mivato.taskhub.wxapi.WxLoginHelper;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

public class CustomWebViewClient extends BridgeWebViewClient {

    private final Activity context;
    private String mOriginalUrl;

    public CustomWebViewClient(BridgeWebView webView, Activity context) {
        super(webView);
        this.context = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Keeps the URL of the page whose load just began, then runs the bridge's own start
        // handling.
        mOriginalUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("customWebViewClient", "Intercepting url: " + url);
        // 拦截支付宝的URL
        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
            // Any URL starting with alipay, which includes alipays:, is opened by the system. Any
            // exception, such as no app for the scheme, shows a dialog offering to install one.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
                // 抛出异常说明没有安装支付宝客户端
                new AlertDialog.Builder(context)
                        .setMessage("未检测到支付宝客户端，请安装后重试。")
                        .setPositiveButton("立即安装", (dialog, which) -> {
                            Uri alipayUrl = Uri.parse("https://d.alipay.com");
                            context.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            return true;
        }
        if (url.startsWith("imeituan://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            // Returns true even when no app handles the scheme, so the WebView never tries to load
            // it as a page.
            return true;
        }
        if (url.startsWith("weixin://")) {
            try {
                // The URL goes to WxLoginHelper.launchFromH5Url with the view's context; returning
                // true keeps the WebView from loading it.
                WxLoginHelper.getInstance().launchFromH5Url(view.getContext(), url);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
        // 处理 HTTP/HTTPS 请求（可能是支付链接）
        if (url.startsWith("http") || url.startsWith("https")) {
            // 检查是否已同意隐私政策
            if (PrivacyPolicyHelper.getInstance(context).isAgreed()) {
                try {
                    // A new PayTask is built for each http navigation. The result callback is not
                    // assumed to run on the UI thread, so a non-empty return URL is loaded through
                    // runOnUiThread, and an empty one loads nothing.
                    PayTask task = new PayTask(context);
                    // 支付宝支付拦截，等待支付结果返回，再加载返回的url
                    boolean isIntercepted = task.payInterceptorWithUrl(url, true, h5PayResultModel -> {
                        final String returnUrl = h5PayResultModel.getReturnUrl();
                        if (!TextUtils.isEmpty(returnUrl)) {
                            context.runOnUiThread(() -> {
                                view.loadUrl(returnUrl);
                            });
                        }
                    });

                    // 未被支付宝拦截时交给父类处理
                    if (!isIntercepted) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    // Alipay takes the payment page; the WebView loads only its return URL.
                    return true;
                } catch (Exception e) {
                    // An SDK exception is only logged, and the URL falls through to the bridge
                    // client as if it had not been intercepted.
                    Log.e("Daji", "支付宝SDK异常PayTask:", e);
                }
            }
        } else {
            // 其他自定义协议，打印日志
            Log.d("CustomWebViewClient", "拦截URL消息: " + url);
        }
        // Reached for non-http schemes, for http links when the policy is not agreed, and after an
        // SDK exception.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
