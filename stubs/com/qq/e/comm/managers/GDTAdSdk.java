// Stand-in for the GDT ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** SDK entry: start succeeds, on the main looper, once initWithoutStart gave an app id. */
public final class GDTAdSdk {

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static volatile String appId;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        String id = appId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (id == null || id.isEmpty()) listener.onStartFailed(new IllegalStateException("app id missing"));
            else listener.onStartSuccess();
        });
    }
}
