// Stand-in for the CSJ/Pangle ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A loaded reward video. Its "video" plays at once: show, complete, reward, close, on the main looper. */
public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean isRewardValid, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private final int price;
    private RewardAdInteractionListener listener;
    private boolean rewarded;

    TTRewardVideoAd(int price) {
        this.price = price;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("price", price);
        return info;
    }

    /** Rewards once per ad: showing the same ad again reports the reward as refused. */
    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        boolean valid = !rewarded;
        rewarded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l == null) return;
            if (activity == null || activity.isFinishing()) {
                l.onVideoError();
                return;
            }
            l.onAdShow();
            l.onVideoComplete();
            Bundle extra = new Bundle();
            if (valid) {
                extra.putString("transId", UUID.randomUUID().toString().replace("-", ""));
                extra.putString("ecpm", String.valueOf(price));
            } else {
                extra.putInt("errorCode", 60002);
                extra.putString("errorMsg", "reward already granted for this ad");
            }
            l.onRewardArrived(valid, 0, extra);
            l.onAdClose();
        });
    }
}
