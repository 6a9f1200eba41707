/*
 * Contract for registering JavaScript bridge handlers on a BridgeWebView.
 */
package com.mivato.taskhub.webView;

import android.app.Activity;

import com.github.lzyzsd.jsbridge.BridgeWebView;

public interface JsHandlerRegistrar {
    void registerHandlers(BridgeWebView webView, Activity activity);
}
