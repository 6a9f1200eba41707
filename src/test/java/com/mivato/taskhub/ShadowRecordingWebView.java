package com.mivato.taskhub;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * ShadowWebView keeps only the last loaded URL; this one also keeps every script the app runs
 * with loadUrl("javascript:..."), which, as in a real WebView, leaves the page's URL alone.
 * Registered for all tests in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url);
        }
    }
}
