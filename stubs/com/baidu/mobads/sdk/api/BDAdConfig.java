// Stand-in for the Baidu ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** SDK settings; init reports on the main looper, success when an app sid was given. */
public class BDAdConfig {

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    private final String appsid;
    private final BDAdInitListener listener;

    private BDAdConfig(String appsid, BDAdInitListener listener) {
        this.appsid = appsid;
        this.listener = listener;
    }

    public void init() {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appsid == null || appsid.isEmpty()) listener.fail();
            else listener.success();
        });
    }

    public static class Builder {
        private String appsid;
        private BDAdInitListener listener;

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setAppsid(String appsid) {
            this.appsid = appsid;
            return this;
        }

        public Builder setDialogParams(BDDialogParams params) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setWXAppid(String wxAppId) {
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener listener) {
            this.listener = listener;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(appsid, listener);
        }
    }
}
