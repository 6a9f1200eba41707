// Stand-in for the Alipay SDK (not served by any registry; the billing service is not rebuilt): only the members
// TaskHub calls, so the app's H5 pay interception runs. No payment is ever taken. Not the vendor's code.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Takes over Alipay's H5 payment pages: an http(s) URL on alipay.com (or a subdomain) whose path is the gateway
 * (/gateway.do) or the cashier (/cashier/...). The payment is left unpaid: the callback gets, on a worker thread,
 * the merchant's return URL from the page's return_url parameter ("" when it has none).
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || host == null || path == null
                || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))
                || !(path.equals("/gateway.do") || path.startsWith("/cashier/"))) {
            return false;
        }
        String returnUrl = uri.getQueryParameter("return_url");
        H5PayResultModel result = new H5PayResultModel(returnUrl == null ? "" : returnUrl);
        new Thread(() -> callback.onPayResult(result)).start();
        return true;
    }
}
