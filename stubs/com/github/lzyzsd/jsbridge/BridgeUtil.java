// Small working replacement of the com.github.lzyzsd.jsbridge library (not served by any registry),
// written for TaskHub from the app's callers: only the members TaskHub calls. Not the library's code.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class BridgeUtil {
    /**
     * Runs a script asset in the view's page. Its lines are joined into one javascript: URL, so
     * the script ends each statement with ';' and has no line comments.
     */
    public static void webViewLoadLocalJs(WebView view, String path) {
        StringBuilder js = new StringBuilder("javascript:");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                view.getContext().getAssets().open(path), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                js.append(line.trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException("bridge script missing: " + path, e);
        }
        view.loadUrl(js.toString());
    }
}
