/*
 * Keeps one process-wide Baidu reward video and plays it either on request or as soon as it is
 * ready. `loadAndShowAd` is the entry point: from IDLE or FAILED it calls `loadAd` with auto-show
 * on; otherwise it shows an ad that is already ready. The SDK listener created in `loadAd` drives
 * `adStatus` through LOADING, LOADED, SHOWING and back to IDLE on close, and posts verified
 * rewards to the server tagged with the current `requestId`. `destroy` drops the ad and resets the
 * status so the next call loads again.
 */
package com.mivato.taskhub.ad.baidu;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.AdStatus;
import com.mivato.taskhub.ad.RewardAdManageInterface;
import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.service.RewardAdService;
import com.mivato.taskhub.utils.IdGenUtil;
import com.mivato.taskhub.utils.UserPrefs;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class BaiduRewardAdManager implements RewardAdManageInterface {

    private static final String TAG = "BaiduRewardAdManager";
    /**
     * `volatile` together with the double check in `getInstance` makes other threads see a fully
     * built instance.
     */
    private static volatile BaiduRewardAdManager instance;
    private RewardVideoAd rewardVideoAd;
    private static final String AD_UNIT_ID = "YOUR_BAIDU_AD_UNIT_ID";
    private static final Gson gson = new Gson();
    /**
     * The state machine runs LOADING → LOADED → SHOWING → IDLE on close, with FAILED after a load
     * or download error; only LOADING blocks `loadAd`.
     */
    private AdStatus adStatus = AdStatus.IDLE;
    /**
     * Run from `onAdClose` before the status returns to IDLE.
     */
    private Runnable adCloseCallback;
    private RewardAdManageInterface.StatusListener statusListener;
    private String requestId = "";

    public static BaiduRewardAdManager getInstance(Context context) {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two instances.
            synchronized (BaiduRewardAdManager.class) {
                if (instance == null) {
                    instance = new BaiduRewardAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setStatusListener(RewardAdManageInterface.StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setAdCloseCallback(Runnable callback) {
        this.adCloseCallback = callback;
    }

    /**
     * 随机获取 SLOT_IDs 列表中的一个
     *
     * @return 随机选中的 SLOT_ID
     */
    private String getRandomAdCodeId() {
        // Picks from 0..length-1 the same way: 0.7 × 3 = 2.1 truncates to index 2.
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
        // A missing user id is sent to the SDK as "defaultUserId".
        return userId != null ? userId : "defaultUserId";
    }

    /**
     * 获取附加信息（包含requestId的JSON）
     */
    private String getExtraInfo() {
        Map<String, String> extraInfoMap = new HashMap<>();
        // Reads `requestId`, so `loadAd` assigns a new id before calling this.
        extraInfoMap.put("requestId", requestId);
        return gson.toJson(extraInfoMap);
    }

    public boolean isAdLoaded() {
        // Checks status only, not SDK readiness; once an ad auto-shows, the status is SHOWING, so
        // this returns false.
        return rewardVideoAd != null && adStatus == AdStatus.LOADED;
    }

    /**
     * 检查是否可以展示广告
     */
    private boolean canShowAd() {
        return rewardVideoAd != null && rewardVideoAd.isReady();
    }

    /**
     * 异步加载广告
     */
    @Override
    public void loadAd(Activity activity, boolean showWhenReady) {
        Log.i(TAG, "loadAd begin");
        // A call made during a load is dropped, including its `showWhenReady` flag; the in-flight
        // load keeps the flag it started with.
        if (adStatus == AdStatus.LOADING) {
            Log.i(TAG, "广告正在加载中");
            return;
        }
        Log.i(TAG, "loadAd begin");
        String adCodeId = getRandomAdCodeId();
        requestId = IdGenUtil.uuid32();
        String userId = getUserId();
        // Set before the SDK ad exists, so a second call made meanwhile hits the LOADING guard.
        adStatus = AdStatus.LOADING;
        Log.i(TAG, "开始加载广告, 用户ID：" + userId + " adCodeId:" + adCodeId + " requestId:" + requestId);
        // With showWhenReady, whichever of onAdLoaded and onVideoDownloadSuccess first finds the
        // ad ready calls show(); without it the ad waits for loadAndShowAd.
        rewardVideoAd = new RewardVideoAd(activity, adCodeId, new RewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onAdShow() {
                Log.i(TAG, "广告展示");
            }

            @Override
            public void onAdClick() {
                Log.i(TAG, "广告点击");
            }

            @Override
            public void onAdClose(float progress) {
                Log.i(TAG, "广告关闭，播放进度：" + progress);
                // The close callback still sees the pre-close status, because IDLE is only set
                // afterwards.
                if (adCloseCallback != null)
                    adCloseCallback.run();
                adStatus = AdStatus.IDLE;

            }

            @Override
            public void onAdFailed(String message) {
                Log.e(TAG, "广告加载失败：" + message);
                // After a failure loadAndShowAd loads again.
                adStatus = AdStatus.FAILED;
            }

            @Override
            public void onVideoDownloadSuccess() {
                // destroy() may have dropped the ad before this callback arrived.
                if (rewardVideoAd == null) return;
                Log.i(TAG, "视频缓存成功,状态：" + rewardVideoAd.isReady());
                // 视频缓存成功，可以展示广告了; only if onAdLoaded has not shown it already
                if (showWhenReady && adStatus == AdStatus.LOADED && rewardVideoAd.isReady()) {
                    Log.i(TAG, "视频缓存成功，直接展示");
                    rewardVideoAd.show();
                    adStatus = AdStatus.SHOWING;
                } else {
                    Log.i(TAG, "视频缓存还没有准备好");
                }
            }

            @Override
            public void onVideoDownloadFailed() {
                Log.e(TAG, "视频缓存失败");
                // The ad can never play, so loadAndShowAd loads a fresh one.
                adStatus = AdStatus.FAILED;
            }

            @Override
            public void playCompletion() {
                Log.i(TAG, "广告播放完成");
            }

            @Override
            public void onAdLoaded() {
                if (rewardVideoAd == null) return;
                Log.i(TAG, "广告加载完成,状态：" + rewardVideoAd.isReady());
                // 广告加载完成，可以直接展示
                Log.i(TAG, "广告加载完成ECPM：" + rewardVideoAd.getPECPM() + " ==> " + rewardVideoAd.getECPMLevel());
                // LOADED is set before the auto-show check so that a later
                // `onVideoDownloadSuccess` can tell loading has finished.
                adStatus = AdStatus.LOADED;
                // 如果已经缓存好了，直接展示
                if (showWhenReady && rewardVideoAd.isReady()) {
                    Log.i(TAG, "如果已经有加载好的广告，直接展示");
                    rewardVideoAd.show();
                    // SHOWING keeps `loadAndShowAd` from starting a new load while this ad plays.
                    adStatus = AdStatus.SHOWING;
                } else {
                    Log.i(TAG, "广告加载完成但不处于可播放状态");
                }
            }

            @Override
            public void onAdSkip(float progress) {
                Log.i(TAG, "用户跳过广告");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify) {
                Log.i(TAG, "奖励验证结果：" + rewardVerify);
                if (rewardVerify) {
                    Map<String, Object> rewardBundleModel = new HashMap<>();
                    rewardBundleModel.put("requestId", requestId);
                    // The payload pairs the current `requestId` with the raw PECPM string and the
                    // channel name "BAIDU".
                    rewardBundleModel.put("ecpm", rewardVideoAd.getPECPM());
                    rewardBundleModel.put("channel", AdPlatform.BAIDU.name());
                    Log.i(TAG, "奖励验证发放服务端结构rewardBundleModel：" + gson.toJson(rewardBundleModel));
                    RewardAdService.getInstance()
                            .sendRewardToServer(Constants.BaiduConfig.REWARD_PATH, rewardBundleModel);
                    Log.i(TAG, "奖励验证通过，发放奖励");
                }
            }
        });
        rewardVideoAd.setUserId(userId);
        rewardVideoAd.setExtraInfo(getExtraInfo());
        rewardVideoAd.load();
        Log.i(TAG, "广告加载执行end");
    }

    public void showAd(Activity activity) {
        // Manual showing skips `adStatus` and leaves it unchanged, so it stays LOADED until the
        // close callback sets IDLE.
        if (rewardVideoAd != null && rewardVideoAd.isReady()) {
            rewardVideoAd.show();
        } else {
            Log.e(TAG, "广告未就绪，请稍后重试");
        }
    }

    @Override
    public void loadAndShowAd(Activity activity) {
        if (activity == null) {
            Log.i(TAG, "loadAndShowAd activity is null");
        } else {
            // Any Activity other than MainActivity is logged as SplashActivity.
            if (activity instanceof MainActivity) {
                Log.i(TAG, "loadAndShowAd activity is MainActivity");
            } else {
                Log.i(TAG, "loadAndShowAd activity is SplashActivity");
            }
        }
        if (activity == null) {
            Log.e(TAG, "Activity不可用或已销毁");
            return;
        }
        // A finishing Activity cannot host the ad, so nothing is loaded or shown.
        if (activity.isFinishing()) {
            Log.e(TAG, "Activity已销毁");
            return;
        }
        // 空闲或失败的时候才加载广告
        if (adStatus == AdStatus.IDLE || adStatus == AdStatus.FAILED) {
            loadAd(activity, true);
        } else {
            // In LOADING, LOADED or SHOWING it only shows an ad the SDK reports ready; while a
            // load is still in flight, whether it shows depends on the `showWhenReady` that load
            // started with.
            if (rewardVideoAd != null && rewardVideoAd.isReady()) {
                showAd(activity);
            }
        }
        // Logs the status after the decision, for example LOADING right after a new load starts.
        Log.i(TAG, "百度调用loadAndShowAd finish adStatus：" + adStatus);
    }

    public void destroy() {
        // Back to IDLE, so the next loadAndShowAd loads again.
        rewardVideoAd = null;
        // The old SDK object is no longer referenced, and its listener's null checks stop late
        // callbacks from using it.
        adStatus = AdStatus.IDLE;
    }
}
