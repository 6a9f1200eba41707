/*
 * A single shared manager that loads a GDT rewarded video and either shows it as soon as it is
 * cached or keeps it for a later call. loadAd picks a random slot, stores a fresh requestId,
 * creates the RewardVideoAD with a listener and attaches server-side verification data before
 * loading. The listener moves adStatus between LOADING, LOADED, IDLE and FAILED. loadAndShowAd
 * uses that status to choose between loading with auto-show and showing the ad already held. On
 * reward the SDK's map gains request, slot and eCPM data and is sent to the server; on close the
 * ad is dropped and the close callback runs.
 */
package com.mivato.taskhub.ad.gdt;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.AdStatus;
import com.mivato.taskhub.ad.RewardAdManageInterface;
import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.service.RewardAdService;
import com.mivato.taskhub.utils.IdGenUtil;
import com.mivato.taskhub.utils.UserPrefs;
import com.google.gson.Gson;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public  class GdtRewardAdManager implements RewardAdManageInterface {
    private static final String TAG = "GdtRewardAdManager";
    private static final Gson gson = new Gson();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile GdtRewardAdManager instance;
    // 广告对象
    private RewardVideoAD rewardVideoAD;
    private AdStatus adStatus = AdStatus.IDLE;
    private Runnable adCloseCallback;
    private StatusListener statusListener;
    private String requestId = "";

    /**
     * The context argument is not used; the first caller creates the one instance, and later
     * callers get it back without locking.
     */
    public static GdtRewardAdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GdtRewardAdManager.class) {
                if (instance == null) {
                    instance = new GdtRewardAdManager();
                }
            }
        }
        return instance;
    }

    // 设置状态监听器
    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    //获取广告位随机ID
    private String getRandomAdCodeId() {
        int randomIndex = (int) (Math.random() * Constants.GdtConfig.SlotId.REWARD_VIDEO.length);
        return Constants.GdtConfig.SlotId.REWARD_VIDEO[randomIndex];
    }

    @Override
    public void setAdCloseCallback(Runnable callback) {
        this.adCloseCallback = callback;
    }

    public boolean isAdLoaded() {
        // Needs all three conditions, including adStatus LOADED.
        return rewardVideoAD != null && rewardVideoAD.isValid() && adStatus == AdStatus.LOADED;
    }

    private boolean canShowAd() {
        // Ignores adStatus; it only needs an existing ad that the SDK reports valid.
        return rewardVideoAD != null && rewardVideoAD.isValid();
    }

    @Override
    public void loadAd(Activity activity, boolean autoShowAfterLoad) {
        // A repeat call while loading returns at once, so autoShowAfterLoad from that call is
        // lost.
        if (adStatus == AdStatus.LOADING) {
            Log.w(TAG, "广告正在加载中，请勿重复调用");
            return;
        }
        adStatus = AdStatus.LOADING;
        // Generated before the listener is built, so onReward and the custom data carry this
        // load's id.
        requestId = IdGenUtil.uuid32();
        String adCodeId = getRandomAdCodeId();
        String userId = UserPrefs.getUserId();
        if (userId == null) {
            userId = "defaultUserId";
        }
        Log.i(TAG, "开始加载广告 adCodeId = " + adCodeId + " userId = " + userId + " requestId = " + requestId);
        // The listener captures adCodeId and autoShowAfterLoad from this call; requestId is read
        // from the field when a reward fires.
        rewardVideoAD = new RewardVideoAD(activity, adCodeId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                Log.i(TAG, "广告加载成功");
                adStatus = AdStatus.LOADED;
            }

            @Override
            public void onVideoCached() {
                Log.i(TAG, "广告视频已缓存");
                adStatus = AdStatus.LOADED;
                // With autoShowAfterLoad, shows as soon as the video is cached, using the
                // no-argument showAD; a preload waits for loadAndShowAd.
                if (autoShowAfterLoad && canShowAd()) {
                    Log.i(TAG, "开始展示广告");
                    rewardVideoAD.showAD();
                }
            }

            @Override
            public void onADShow() {
                Log.i(TAG, "广告展示");
            }

            @Override
            public void onADExpose() {
                Log.i(TAG, "广告曝光");
            }

            @Override
            public void onReward(Map<String, Object> map) {
                Log.i(TAG, "奖励触发，调用奖励发放逻辑" + gson.toJson(map));
                map.put("requestId", requestId);
                map.put("adCodeId", adCodeId);
                // The eCPM and its level are read from the ad at reward time, not stored at load.
                map.put("ecpm", rewardVideoAD.getECPM());
                map.put("ecpmLevel", rewardVideoAD.getECPMLevel());
                map.put("extra", rewardVideoAD.getExtraInfo());

                //发放奖券 or 其它奖励
                RewardAdService.getInstance()
                        .sendRewardToServer(Constants.GdtConfig.REWARD_PATH, map);

            }

            @Override
            public void onADClick() {
                Log.i(TAG, "广告点击");
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "广告视频播放完成");
            }

            @Override
            public void onADClose() {
                Log.i(TAG, "广告关闭");
                //清理广告对象
                rewardVideoAD = null;
                adStatus = AdStatus.IDLE;
                if (adCloseCallback != null) {
                    adCloseCallback.run(); // 调用预设的关闭回调
                }
            }

            @Override
            public void onError(AdError adError) {
                Log.e(TAG, "广告加载失败：" + adError.getErrorCode() + ", " + adError.getErrorMsg());
                // From FAILED, loadAndShowAd loads again.
                adStatus = AdStatus.FAILED;
            }
        });

        //设置广告服务器端验证
        Map<String, String> customMap = new HashMap<>();
        customMap.put("requestId", requestId);
        customMap.put("adCodeId", adCodeId);
        customMap.put("channel", AdPlatform.GDT.name());
        String customJson = gson.toJson(customMap);

        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setUserId(userId) //设置需与请求广告时userID字段一致，该值会在广告服务端回调给媒体方，方便媒体确认是哪个用户的行为
                .setCustomData(customJson)
                .build();
        rewardVideoAD.setServerSideVerificationOptions(options);
        rewardVideoAD.loadAD();
    }

    /**
     * Shows any ad that canShowAd accepts, without checking adStatus; an unusable activity or a
     * missing ad only logs.
     */
    public void showAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Activity 不可用");
            return;
        }

        if (canShowAd()) {
            rewardVideoAD.showAD(activity);
            Log.i(TAG, "showAD 调用成功");
        } else {
            Log.e(TAG, "广告未加载或已失效");
        }
    }

    @Override
    public void loadAndShowAd(Activity activity) {
        // IDLE or FAILED loads and shows when cached; otherwise a valid ad is shown right away,
        // and LOADING only logs.
        if (adStatus == AdStatus.IDLE || adStatus == AdStatus.FAILED) {
            // loadAd 加载完自动show
            loadAd(activity, true);
        } else if (canShowAd()) {
            // 使用当前广告展示
            showAd(activity);
        } else {
            Log.i(TAG, "广告正在加载，加载完成后可展示");
        }
    }

    /**
     * Drops the ad and returns to IDLE, so the next loadAndShowAd loads again.
     */
    public void destroy() {
        rewardVideoAD = null;
        adStatus = AdStatus.IDLE;
    }

}
