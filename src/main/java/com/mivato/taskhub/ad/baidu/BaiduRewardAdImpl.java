/*
 * Wraps one Baidu reward video so it can be driven through `RewardAdInterface`. `loadAd` creates
 * the SDK ad with a listener that moves `adStatus` from LOADING to LOADED or FAILED, and back to
 * IDLE when the ad closes. Load results go to the stored load callback, and show events go to the
 * callback later passed to `showAd`. Callers run `loadAd`, wait for `onSuccess`, check
 * `isAdAvailable`, then call `showAd`. Each load gets a fresh `requestId`, which is sent to the
 * SDK as extra info and again in the reward payload posted to the server.
 */
package com.mivato.taskhub.ad.baidu;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.AdStatus;
import com.mivato.taskhub.ad.dispatch.AdLoadCallback;
import com.mivato.taskhub.ad.dispatch.AdShowCallback;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;
import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.service.RewardAdService;
import com.mivato.taskhub.utils.IdGenUtil;
import com.mivato.taskhub.utils.UserPrefs;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class BaiduRewardAdImpl implements RewardAdInterface {

    private static final String TAG = "BaiduRewardAdImpl";
    private static final Gson gson = new Gson();
    private RewardVideoAd rewardVideoAd;
    /**
     * Empty until the first `loadAd`, then replaced on every load, so it always names the most
     * recent request.
     */
    private String requestId = "";
    /**
     * Stays 0 until `onAdLoaded` sets it to load time plus 30 minutes.
     */
    private long expireTime = 0;
    /**
     * Starts at 10 and is overwritten by both download and load callbacks; a value that cannot be
     * parsed becomes 0.
     */
    private int ecpm = 10;
    private AdStatus adStatus = AdStatus.IDLE;
    private AdLoadCallback loadCallback;
    private AdShowCallback showCallback;

    /**
     * 随机获取 SLOT_IDs 列表中的一个
     *
     * @return 随机选中的 SLOT_ID
     */
    private String getRandomAdCodeId() {
        // Math.random() is in [0,1), so the index falls in 0..length-1; for example, length 3 and
        // 0.7 give 2.1, which truncates to 2. An empty slot array would throw here.
        int randomIndex = (int) (Math.random() * Constants.BaiduConfig.SlotId.REWARD_VIDEO.length);
        return Constants.BaiduConfig.SlotId.REWARD_VIDEO[randomIndex];
    }

    /**
     * 获取用户ID
     * 
     * @return 用户ID，如果未登录则返回默认用户ID
     */
    private String getUserId() {
        String userId = UserPrefs.getUserId();
        // When no user is stored, the SDK gets the literal "defaultUserId".
        return userId != null ? userId : "defaultUserId";
    }

    /**
     * 获取附加信息（包含requestId的JSON）
     */
    private String getExtraInfo() {
        // Produces JSON like {"requestId":"…"}; it must run after `loadAd` assigns the new
        // `requestId`.
        Map<String, String> extraInfoMap = new HashMap<>();
        extraInfoMap.put("requestId", requestId);
        return gson.toJson(extraInfoMap);
    }

    @Override
    public RewardAdInterface init(Context context) {
        // No setup is needed here; it returns this same instance for chaining.
        return this;
    }

    @Override
    public void loadAd(Context context, AdLoadCallback callback) {
        // The SDK ad is built with an Activity, so any other Context fails at once through the
        // callback, leaving the status unchanged.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "loadAd 需要 Activity Context");
            if (callback != null) {
                callback.onFail(AdPlatform.BAIDU.name(), "需要 Activity Context");
            }
            return;
        }
        Activity activity = (Activity) context;

        // A second load during loading returns silently: the new callback is never stored or
        // called, and the first caller's callback stays in place.
        if (adStatus == AdStatus.LOADING) {
            Log.i(TAG, "广告正在加载中");
            return;
        }

        // The callback is stored before `load()` so the listener can reach it when the SDK
        // answers.
        this.loadCallback = callback;
        this.adStatus = AdStatus.LOADING;
        requestId = IdGenUtil.uuid32();
        String adCodeId = getRandomAdCodeId();
        String userId = getUserId();
        Log.i(TAG, "百度加载广告: userId=" + userId + ", adCodeId=" + adCodeId + ", requestId=" + requestId);

        rewardVideoAd = new RewardVideoAd(activity, adCodeId, new RewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onAdShow() {
                Log.i(TAG, "广告展示");
                // `showCallback` is only set by `showAd`, so display is reported to whoever last
                // called `showAd`.
                if (showCallback != null) {
                    showCallback.onSuccess();
                }
            }

            @Override
            public void onAdClick() {
                Log.i(TAG, "广告点击");
            }

            @Override
            public void onAdClose(float progress) {
                Log.i(TAG, "广告关闭，播放进度：" + progress);
                // Returning to IDLE lets a later `loadAd` run, since only LOADING blocks a new
                // load.
                adStatus = AdStatus.IDLE;
                if (showCallback != null) {
                    showCallback.onClosed();
                }
            }

            @Override
            public void onAdFailed(String message) {
                Log.e(TAG, "广告加载失败：" + message);
                // FAILED does not block `loadAd`, so a retry can start straight away.
                adStatus = AdStatus.FAILED;
                if (loadCallback != null) {
                    loadCallback.onFail(AdPlatform.BAIDU.name(), message);
                }
            }

            @Override
            public void onVideoDownloadSuccess() {
                Log.i(TAG, "视频缓存成功，准备状态：" + (rewardVideoAd != null && rewardVideoAd.isReady()));
                // This callback sets `ecpm` from PECPM, while `onAdLoaded` sets it from the ECPM
                // level, so whichever arrives last decides `getECPM`.
                String ecpmStr = rewardVideoAd.getPECPM();
                ecpm = getIntEcpm(ecpmStr);
                Log.i(TAG, "广告加载完成，ecpm：" + ecpm);
            }

            @Override
            public void onVideoDownloadFailed() {
                Log.e(TAG, "视频缓存失败");
            }

            @Override
            public void playCompletion() {
                Log.i(TAG, "广告播放完成");
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "广告加载完成，状态：" + (rewardVideoAd != null && rewardVideoAd.isReady()));
                Log.i(TAG, "百度onAdLoaded，ECPMLevel：" + rewardVideoAd.getECPMLevel());
                // A non-numeric level string gives 0 through `getIntEcpm`.
                ecpm = getIntEcpm(rewardVideoAd.getECPMLevel());
                Log.i(TAG, "百度onAdLoaded，ecpm：" + ecpm);
                adStatus = AdStatus.LOADED;
                // 30 × 60 × 1000 = 1,800,000 ms, so the ad counts as expiring half an hour after
                // loading.
                expireTime = System.currentTimeMillis() + 30 * 60 * 1000;
                if (loadCallback != null) {
                    // Hands this wrapper itself to the caller as the loaded ad.
                    loadCallback.onSuccess(BaiduRewardAdImpl.this);
                }
            }

            @Override
            public void onAdSkip(float progress) {
                Log.i(TAG, "用户跳过广告");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify) {
                Log.i(TAG, "奖励验证结果：" + rewardVerify);
                // Only a verified reward is posted; the payload carries `requestId`, the raw PECPM
                // string and the channel name "BAIDU".
                if (rewardVerify) {
                    Map<String, Object> rewardBundleModel = new HashMap<>();
                    rewardBundleModel.put("requestId", requestId);
                    rewardBundleModel.put("ecpm", rewardVideoAd.getPECPM());
                    rewardBundleModel.put("channel", AdPlatform.BAIDU.name());
                    Log.i(TAG, "奖励验证发放服务端结构rewardBundleModel：" + gson.toJson(rewardBundleModel));
                    RewardAdService.getInstance()
                            .sendRewardToServer(Constants.BaiduConfig.REWARD_PATH, rewardBundleModel);
                    Log.i(TAG, "矩阵奖励验证通过，发放奖励");
                }
            }
        });
        rewardVideoAd.setUserId(userId);
        rewardVideoAd.setExtraInfo(getExtraInfo());
        rewardVideoAd.load();
    }

    /**
     * Trims the input and parses it: " 35 " gives 35. Null, blank, non-numeric and
     * out-of-int-range strings such as "99999999999" all give 0.
     */
    public int getIntEcpm(String ecpmStr) {
        if (ecpmStr == null || ecpmStr.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(ecpmStr.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid PECPM format: " + ecpmStr);
            return 0;
        }
    }

    @Override
    public boolean isAdAvailable() {
        // Needs both the LOADED status set by `onAdLoaded` and the SDK's own readiness; after a
        // close the status is IDLE, so this turns false.
        return rewardVideoAd != null && adStatus == AdStatus.LOADED && rewardVideoAd.isReady();
    }

    @Override
    public void showAd(Activity activity, AdShowCallback callback) {
        // Stored before the readiness check so a not-ready failure is reported to it, and so later
        // `onAdShow` and `onAdClose` events reach it.
        this.showCallback = callback;
        // Only the SDK's readiness is checked here, not `adStatus`.
        if (rewardVideoAd != null && rewardVideoAd.isReady()) {
            rewardVideoAd.show();
        } else {
            Log.e(TAG, "广告未准备好，无法展示");
            if (showCallback != null) {
                showCallback.onFail(AdPlatform.BAIDU.name(), "广告未准备好，无法展示");
            }
        }
    }

    @Override
    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public int getECPM() {
        return ecpm;
    }

    @Override
    public String getPlatform() {
        return AdPlatform.BAIDU.name();
    }

    @Override
    public String getRandomId() {
        // Returns the `requestId` of the latest `loadAd`, or an empty string before any load.
        return requestId;
    }
}
