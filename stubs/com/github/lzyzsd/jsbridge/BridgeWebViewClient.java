// Small working replacement of the com.github.lzyzsd.jsbridge library (not served by any registry),
// written for TaskHub from the app's callers: only the members TaskHub calls. Not the library's code.
package com.github.lzyzsd.jsbridge;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Takes the bridge's own URLs (yy://message/<URL-encoded JSON>, set by the page's script) and
 * hands the JSON to the bridge; other URLs load as usual. Puts the page-side script into each
 * page that finishes loading.
 */
public class BridgeWebViewClient extends WebViewClient {
    static final String MESSAGE = "yy://message/";
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("yy://")) {
            if (url.startsWith(MESSAGE)) {
                webView.handleMessage(Uri.decode(url.substring(MESSAGE.length())));
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        BridgeUtil.webViewLoadLocalJs(view, "WebViewJavascriptBridge.js");
    }
}
