// Stand-in for the GDT ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One reward video: loadAD -> onADLoad, onVideoCached (valid from then on until shown); showAD ->
 * onADShow, onADExpose, onVideoComplete, onReward (transId and the verification user id), onADClose.
 * Callbacks arrive on the main looper.
 */
public class RewardVideoAD {

    /** eCPM (cents) of the stand-in's ad. */
    private static final int PRICE = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private ServerSideVerificationOptions options;
    private volatile boolean loaded;
    private volatile boolean valid;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAD() {
        if (posId == null || posId.isEmpty()) {
            main.post(() -> listener.onError(new AdError(4001, "pos id missing")));
            return;
        }
        main.post(() -> {
            loaded = true;
            listener.onADLoad();
        });
        main.post(() -> {
            valid = true;
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return valid;
    }

    /** Shows in the Activity given at construction. */
    public void showAD() {
        showAD(context instanceof Activity ? (Activity) context : null);
    }

    /** Shows once; a second show, or no usable Activity, reports an error instead. */
    public void showAD(Activity activity) {
        if (!valid || activity == null || activity.isFinishing()) {
            main.post(() -> listener.onError(new AdError(5002, "ad not valid or no activity")));
            return;
        }
        valid = false;
        main.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", UUID.randomUUID().toString().replace("-", ""));
            if (options != null) reward.put("userId", options.userId);
            listener.onReward(reward);
            listener.onADClose();
        });
    }

    public int getECPM() {
        return loaded ? PRICE : -1;
    }

    public String getECPMLevel() {
        return loaded ? String.valueOf(PRICE) : "";
    }

    /** The app's custom verification data, as given. */
    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        if (options != null) extra.put("customData", options.customData);
        return extra;
    }
}
