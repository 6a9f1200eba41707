/*
 * Loads and shows a GDT rewarded video for the RewardAdInterface dispatch layer. loadAd needs an
 * Activity, picks a random slot, builds the RewardVideoAD with a listener and server-side
 * verification data, then starts loading. The listener moves adStatus through LOADING, LOADED,
 * IDLE and FAILED and reports to the stored load and show callbacks. Load success goes to the
 * caller only once the video is cached, which also sets a 30-minute expiry and settles the eCPM.
 * showAd plays the ad only while isAdAvailable holds, and onReward adds requestId, ecpm and
 * channel to the SDK's reward map and posts it to the server.
 */
package com.mivato.taskhub.ad.gdt;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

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
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class GdtRewardAdImpl implements RewardAdInterface {
    private static final String TAG = "GdtRewardAdImpl";
    private static final Gson gson = new Gson();
    /**
     * Replaced on each loadAd and set to null in onADClose, so isAdAvailable is false after an ad
     * has been shown and closed.
     */
    private RewardVideoAD rewardVideoAD;

    private AdStatus adStatus = AdStatus.IDLE;

    /**
     * A new IdGenUtil.uuid32 value per load; it goes into the verification custom data and the
     * reward map, and getRandomId returns it.
     */
    private String requestId = "";

    private long expireTime = 0;

    /**
     * Stays 20 until a load replaces it in onADLoad or onVideoCached.
     */
    private int ecpm = 20;

    private AdLoadCallback loadCallback;

    private AdShowCallback showCallback;

    @Override
    public RewardAdInterface init(Context context) {
        return this;
    }

    //获取广告位随机ID
    private String getRandomAdCodeId() {
        // Math.random is in [0,1), so with three slots 0.7 * 3 = 2.1 truncates to index 2; the
        // index never reaches the array length.
        int randomIndex = (int) (Math.random() * Constants.GdtConfig.SlotId.REWARD_VIDEO.length);
        return Constants.GdtConfig.SlotId.REWARD_VIDEO[randomIndex];
    }

    @Override
    public void loadAd(Context context, AdLoadCallback callback) {
        //广告加载时必须传入 activity 上下文，gdtAd 强制要求
        if (!(context instanceof Activity)) {
            Log.e(TAG, "GDT loadAd context is not Activity");
            callback.onFail(AdPlatform.GDT.name(), "context is not Activity");
            return;
        }
        Activity activity = (Activity) context;

        // A repeat call while loading returns without invoking the new callback; only the first
        // caller's callback hears the result.
        if (adStatus == AdStatus.LOADING) {
            Log.w(TAG, "广告正在加载中，请勿重复调用");
            return;
        }
        // Status and callback are set before the SDK object exists so the listener's events find
        // them in place.
        adStatus = AdStatus.LOADING;
        loadCallback = callback;

        requestId = IdGenUtil.uuid32();
        String adCodeId = getRandomAdCodeId();
        //如果用户id为空，传入默认值
        String userId = UserPrefs.getUserId();
        if (userId == null) {
            userId = "defaultUserId";
        }
        Log.i(TAG, "GDT开始加载广告, 用户ID：" +userId + " adCodeId:" + adCodeId + " requestId:" + requestId);
        rewardVideoAD = new RewardVideoAD(activity, adCodeId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                Log.i(TAG, "GDT 广告加载成功");
                adStatus = AdStatus.LOADED;
                String ecpmLevel = rewardVideoAD.getECPMLevel();
                int ecpm = rewardVideoAD.getECPM();
                Log.i(TAG, "GDT onADLoad ecpm: " + rewardVideoAD.getECPM());
                Log.i(TAG, "GDT onADLoad ecpmLevel: " +  rewardVideoAD.getECPMLevel());
                // A positive getECPM wins; otherwise the level string is parsed, so a level of
                // "1.5" with getECPM 0 gives 150.
                GdtRewardAdImpl.this.ecpm = ecpm > 0 ? ecpm : parseEcpm(ecpmLevel);
                Log.i(TAG, "GDT onADLoad eCPM: " + GdtRewardAdImpl.this.ecpm);
            }

            @Override
            public void onVideoCached() {
                Log.i(TAG, "GDT 视频缓存完成");
                adStatus = AdStatus.LOADED;
                //广告物料过期时间是 30 分钟
                expireTime = System.currentTimeMillis() + 30 * 60 * 1000;
                // A positive getECPM() replaces the value chosen in onADLoad; otherwise it stays.
                if (rewardVideoAD.getECPM() > 0) ecpm = rewardVideoAD.getECPM();
                // Load success reaches the caller only here, after caching, not in onADLoad.
                if (loadCallback != null) loadCallback.onSuccess(GdtRewardAdImpl.this);
            }

            @Override
            public void onADShow() {
                Log.i(TAG, "广告展示");

                // onReward also calls showCallback.onSuccess, so a caller can receive onSuccess
                // both when the ad appears and when the reward fires.
                if (showCallback != null) {
                    showCallback.onSuccess();
                }
            }

            @Override
            public void onADExpose() {
                Log.i(TAG, "广告曝光");
            }

            @Override
            public void onReward(Map<String, Object> map) {
                Log.i(TAG, "奖励触发：" + gson.toJson(map));
                // The SDK's map is changed in place before sending; the ecpm added is the value
                // settled during load.
                map.put("requestId", requestId);
                map.put("ecpm", ecpm);
                map.put("channel", AdPlatform.GDT.name());
                map.put("extra", rewardVideoAD.getExtraInfo());
                //发送广告回调给服务端
                RewardAdService.getInstance()
                        .sendRewardToServer(Constants.GdtConfig.REWARD_PATH, map);

                if (showCallback != null) {
                    showCallback.onSuccess();
                }
            }

            @Override
            public void onADClick() {
                Log.i(TAG, "广告点击");
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "广告播放完成");
            }

            @Override
            public void onADClose() {
                Log.i(TAG, "广告关闭");
                // Dropping the ad makes a later showAd report not-ready until loadAd runs again.
                adStatus = AdStatus.IDLE;
                rewardVideoAD = null;

                if (showCallback != null) {
                    showCallback.onClosed();
                }
            }

            @Override
            public void onError(AdError adError) {
                Log.e(TAG, "广告加载失败：" + adError.getErrorCode() + ", " + adError.getErrorMsg());
                // FAILED is not LOADING, so the next loadAd call goes ahead.
                adStatus = AdStatus.FAILED;

                if (loadCallback != null)
                    loadCallback.onFail(AdPlatform.GDT.name(), adError.getErrorMsg());
            }
        });

        //设置广告服务器端验证
        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setUserId(userId) //设置需与请求广告时userID字段一致，该值会在广告服务端回调给媒体方，方便媒体确认是哪个用户的行为
                .setCustomData(gson.toJson(Map.of(
                        "requestId", requestId,
                        "adCodeId", adCodeId,
                        "channel", AdPlatform.GDT.name()
                )))
                .build();
        // The verification options are attached before loadAD starts the request.
        rewardVideoAD.setServerSideVerificationOptions(options);
        rewardVideoAD.loadAD();
    }

    /**
     * Keeps only digits and dots and scales by 100: "1.23" gives 123; null, a string with no
     * digits (empty after stripping) or "1.2.3" ends in 0.
     */
    private int parseEcpm(String ecpmLevel) {
        //如果为null直接返回默认
        if (ecpmLevel == null) return 0;
        try {
            // 使用正则表达式提取数字部分
            String numericPart = ecpmLevel.replaceAll("[^0-9.]", "");
            return (int) Math.round(Double.parseDouble(numericPart) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean isAdAvailable() {
        // All three must hold: an ad object exists, the SDK reports it valid, and the listener has
        // reached LOADED.
        return rewardVideoAD != null && rewardVideoAD.isValid() && adStatus == AdStatus.LOADED;
    }

    @Override
    public void showAd(Activity activity, AdShowCallback callback) {
        // An unusable activity returns without invoking the callback and leaves the previous
        // showCallback stored.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Activity 不可用");
            return;
        }

        // Stored before the availability check so both the failure below and later listener events
        // reach this caller.
        showCallback = callback;

        if (isAdAvailable()) {
            rewardVideoAD.showAD(activity);
        } else {
            Log.e(TAG, "广告未就绪");
            if (showCallback != null)
                showCallback.onFail(AdPlatform.GDT.name(), "广告未就绪");
        }
    }

    @Override
    public long getExpireTime() {
        // 0 until the first video of this instance has been cached.
        return expireTime;
    }

    @Override
    public int getECPM() {
        return ecpm;
    }

    @Override
    public String getPlatform() {
        return AdPlatform.GDT.name();
    }

    @Override
    public String getRandomId() {
        // The id of the most recent load, or "" before any load.
        return requestId;
    }
}
