// Stand-in for the CSJ/Pangle ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/** A rendered splash ad: a plain coloured placeholder that closes after SHOW_MS, or at once when tapped. */
public class CSJSplashAd {

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    /** closeType when the user tapped to skip, and when the countdown ran out. */
    private static final int CLOSE_SKIP = 1, CLOSE_COUNTDOWN = 2;
    static final long SHOW_MS = 3000;

    private MediationAdEcpmInfo showEcpm;
    private final String codeId;
    private final int price;
    private SplashAdListener listener;
    private boolean closed;

    CSJSplashAd(String codeId, int price) {
        this.codeId = codeId;
        this.price = price;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return () -> showEcpm;
    }

    public void showSplashView(ViewGroup container) {
        TextView view = new TextView(container.getContext());
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF3F51B5);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showEcpm = new MediationAdEcpmInfo(String.valueOf(price), "csj", codeId);
        view.setOnClickListener(v -> close(container, view, CLOSE_SKIP));
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener != null) listener.onSplashAdShow(this);
        });
        main.postDelayed(() -> close(container, view, CLOSE_COUNTDOWN), SHOW_MS);
    }

    private void close(ViewGroup container, View view, int closeType) {
        if (closed) return;
        closed = true;
        container.removeView(view);
        if (listener != null) listener.onSplashAdClose(this, closeType);
    }
}
