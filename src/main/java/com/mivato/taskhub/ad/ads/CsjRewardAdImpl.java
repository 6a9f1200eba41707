/*
 * Preloads and shows one rewarded video through the TTAdSdk and reports valid rewards to the
 * server. loadAd picks a slot at random, tags the request with a fresh id, and moves adStatus from
 * LOADING through LOADED to CACHED. It records an eCPM and an expiry, and reports success to the
 * load callback only once the ad is cached. showAd plays the cached ad, and the interaction
 * listener attached at load moves the status through SHOWING, SHOWED or FAILED to CLOSED,
 * forwarding events to the show callback. A valid reward posts the load's request id, eCPM,
 * channel and user id to the reward endpoint.
 */
package com.mivato.taskhub.ad.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.AdStatus;
import com.mivato.taskhub.ad.dispatch.AdLoadCallback;
import com.mivato.taskhub.ad.dispatch.AdShowCallback;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;
import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.model.RewardBundleModel;
import com.mivato.taskhub.service.RewardAdService;
import com.mivato.taskhub.utils.IdGenUtil;
import com.mivato.taskhub.utils.UserPrefs;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 穿山甲激励视频广告实现（预加载）
 */
public class CsjRewardAdImpl implements RewardAdInterface {

    private static final String TAG = "CsjRewardAdImpl";
    //穿山甲广告
    private TTRewardVideoAd rewardVideoAd;

    /**
     * Epoch milliseconds, set to 30 minutes after caching. It stays 0 until the first ad caches
     * and is not cleared on close.
     */
    private long expireTime = 0; // 记录广告过期时间

    /**
     * Parsed from the loaded ad's price and not reset per load, so a load without extra info keeps
     * the previous value.
     */
    private int ecpm = 0; // 记录广告eCPM

    /**
     * Shared by the load and interaction callbacks. Only LOADING blocks a new load, and only
     * CACHED lets showAd play.
     */
    private AdStatus adStatus = AdStatus.IDLE;

    private AdLoadCallback loadCallback;
    private AdShowCallback showCallback;

    /**
     * Replaced by each loadAd, so getRandomId returns the latest request's id. That id can differ
     * from the one captured for an ad already loaded.
     */
    private String requestId = "";

    private final Gson gson = new Gson();


    @Override
    public RewardAdInterface init(Context context) {
        TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
        return this;
    }

    @Override
    public boolean isAdAvailable() {
        Log.i(TAG, "CSJ-isAdAvailable rewardVideoAd: " + (rewardVideoAd != null) + " adStatus: " + adStatus);
        // LOADED is not enough: the ad counts as available only after onRewardVideoCached. It
        // stops counting once onAdShow sets SHOWING.
        return rewardVideoAd != null && adStatus == AdStatus.CACHED;
    }

    /**
     * 随机选取激励视频代码位
     */
    private String getRandomAdCodeId() {
        // Math.random is in [0, 1), so truncation always gives a valid index; with three slots,
        // 0.7 * 3 = 2.1 gives index 2. The slot array must not be empty.
        int index = (int) (Math.random() * Constants.PangleConfig.SlotId.SINGLE_REWARD_VIDEO.length);
        return Constants.PangleConfig.SlotId.SINGLE_REWARD_VIDEO[index];
    }


    private String getUserId() {
        String userId = UserPrefs.getUserId();
        // Fixed fallback, so the slot always carries a user id even before one is stored.
        return userId == null ? "defaultUserId" : userId;
    }

    @Override
    public void loadAd(Context context, AdLoadCallback callback) {

        // Any other state, including CACHED, starts a fresh load that overwrites loadCallback and
        // requestId.
        if (adStatus == AdStatus.LOADING) {
            Log.w(TAG, "广告正在加载中，请勿重复调用");
            return;
        }
        adStatus = AdStatus.LOADING;

        this.loadCallback = callback;

        String adCodeId = getRandomAdCodeId();
        this.requestId = IdGenUtil.uuid32();
        String userId = getUserId();

        Map<String, Object> params = new HashMap<>();

        // Serialised to JSON and attached as media extra, so the request carries its own id and
        // slot.
        params.put("requestId", requestId);
        params.put("adCodeId", adCodeId);


        Log.i(TAG, "CSJ矩阵开始加载广告impl, 用户ID：" + userId + " adCodeId:" + adCodeId + " requestId:" + requestId);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCodeId)
                .setOrientation(1)
                .setUserID(userId)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .setMediaExtra(gson.toJson(params))
                .build();

        TTAdManager adManager = TTAdSdk.getAdManager();

        adManager.createAdNative(context).loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "广告加载失败: " + code + ", " + message);
                // FAILED frees the object for another loadAd. The callback read here is the latest
                // one stored, not necessarily the one passed with this load.
                adStatus = AdStatus.FAILED;
                if (loadCallback != null) {
                    loadCallback.onFail("Csj", message);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                rewardVideoAd = ad;
                adStatus = AdStatus.LOADED;
                // Listeners are attached here, capturing this load's request id, so they are in
                // place before showAd runs.
                setupAdListeners(ad);
                try {

                    if (ad.getMediaExtraInfo() != null) {
                        Log.i(TAG, "onRewardVideoAdLoad mediaExtraInfo: " + ad.getMediaExtraInfo());
                        Map<String, Object> extraInfo = ad.getMediaExtraInfo();
                        JSONObject jsonObject = new JSONObject(extraInfo);
                        // A missing price key gives 0, while a null extra map keeps the previous
                        // ecpm. Parse errors are only logged and leave the status at LOADED.
                        ecpm = jsonObject.optInt("price", 0);
                    } else {
                        Log.e(TAG, "onRewardVideoAdLoad mediaExtraInfo null");
                    }
                    Log.i(TAG, "eCPM: " + ecpm);
                } catch (Exception e) {
                    Log.e(TAG, "解析eCPM失败", e);
                }


            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                //   广告已缓存
                adStatus = AdStatus.CACHED;
                // 设置缓存过期时间（30分钟）
                expireTime = System.currentTimeMillis() + 30 * 60 * 1000;
                // expireTime above is 30 * 60 * 1000 = 1,800,000 ms after caching. Load success is
                // reported only here, never on plain load.
                if (loadCallback != null) {
                    loadCallback.onSuccess(CsjRewardAdImpl.this);
                }
            }

            // Left empty: success comes only from the overload that receives the ad.
            @Override
            public void onRewardVideoCached() {
            }
        });
    }

    @Override
    public void showAd(Activity activity, AdShowCallback showCallback) {
        if (activity == null || activity.isFinishing()) {
            showCallback.onFail(AdPlatform.CSJ.name(), "Activity 不可用");
            return;
        }

        if (!isAdAvailable()) {
            showCallback.onFail(AdPlatform.CSJ.name(), "CSJ矩阵广告未就绪");
            return;
        }

        // Stored before showing because the interaction listener reads this field when it forwards
        // show, close and error events.
        this.showCallback = showCallback;

        rewardVideoAd.showRewardVideoAd(activity);


    }

    private void setupAdListeners(TTRewardVideoAd ad) {
        if (ad == null) return;
        // The id of the load that brought this ad; a later loadAd replaces the field, not this.
        final String adRequestId = requestId;
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.i(TAG, "CSJ矩阵广告展示");
                // Leaving CACHED makes isAdAvailable false, so the same ad cannot be shown again.
                adStatus = AdStatus.SHOWING;
                if (showCallback != null) {
                    showCallback.onSuccess();
                }
            }

            // 广告在视频条中点击时调用。
            @Override
            public void onAdVideoBarClick() {
                Log.i(TAG, "CSJ矩阵视频点击");
            }

            @Override
            public void onAdClose() {
                Log.i(TAG, "CSJ矩阵广告关闭");
                // After close the ad reference is dropped and status is CLOSED, so a new loadAd is
                // needed before the next show.
                rewardVideoAd = null; // 释放广告
                adStatus = AdStatus.CLOSED;
                if (showCallback != null) {
                    showCallback.onClosed();
                }
            }

            // 视频播放完毕时调用
            @Override
            public void onVideoComplete() {
                Log.i(TAG, "CSJ矩阵视频播放完成");
                adStatus = AdStatus.SHOWED;
            }

            // 视频播放失败时调用
            @Override
            public void onVideoError() {
                Log.e(TAG, "视频出错");
                // A playback error is also passed to the show callback as a failure on the CSJ
                // channel.
                adStatus = AdStatus.FAILED;
                if (showCallback != null) {
                    showCallback.onFail(AdPlatform.CSJ.name(), "视频出错");
                }
            }

            /**
             * 已废弃，奖励统一在 onRewardArrived 中发放，这里只打日志
             */
            @Override
            public void onRewardVerify(boolean isRewardValid,
                                       int rewardAmount,
                                       String rewardName,
                                       int errorCode,
                                       String errorMsg) {
                Log.i(TAG, "CSJ矩阵已废弃:奖励验证通过，发放奖励");
            }

            /**
             * 奖励到达，校验通过后通知服务端发放奖励
             * @param isRewardValid 奖励是否有效
             * @param rewardType 奖励类型
             * @param extraInfo 奖励附加信息
             */
            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                Log.i(TAG, "CSJ矩阵奖励到达 - isRewardValid:" + isRewardValid + ", extraInfo:" + extraInfo);

                RewardBundleModel rewardBundleModel = new RewardBundleModel(extraInfo);

                if (!isRewardValid) {
                    // Invalid rewards are only logged, with the server error taken from the
                    // bundle; nothing is sent.
                    Log.e(TAG, "发送奖励失败 code：" + rewardBundleModel.getServerErrorCode() + "\n msg：" + rewardBundleModel.getServerErrorMsg());
                    return;
                }

                Map<String, Object> params = new HashMap<>();
                // The id sent with this ad's load, even if another loadAd has started since.
                params.put("requestId", adRequestId);
                // This eCPM comes from the reward bundle, not from the ecpm field parsed at load.
                params.put("ecpm", rewardBundleModel.getEcpm());
                params.put("channel", AdPlatform.CSJ.name());
                params.put("userId", getUserId());

                Log.i(TAG, "CSJ矩阵奖励验证发放服务端结构rewardBundleModel：" + gson.toJson(params));

                // 奖励只在此处发放
                RewardAdService.getInstance().sendRewardToServer(Constants.PangleConfig.SINGLE_REWARD_PATH, params);
            }

            @Override
            public void onSkippedVideo() {
                Log.i(TAG, "用户跳过视频");
            }
        });
    }

    @Override
    public long getExpireTime() {
        return this.expireTime;
    }

    @Override
    public int getECPM() {
        return this.ecpm;
    }

    @Override
    public String getPlatform() {
        return AdPlatform.CSJ.name();
    }

    @Override
    public String getRandomId() {
        return this.requestId;
    }

}
