/*
 * Loads and shows rewarded video ads through the mediation SDK as one process-wide instance, and
 * sends verified rewards to the server. loadAd starts a request, and the SDK callbacks move
 * adStatus from LOADING to CACHED or FAILED. showAd and loadAndShowAd read the cached ad, its load
 * time and that status to decide whether to show it or load again. Every status change is also
 * pushed to the one registered StatusListener. The listeners attached to each loaded ad clear the
 * ad on close, run the close callback, and post the reward with the request id of the load that
 * produced the ad.
 */
package com.mivato.taskhub.ad.ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.mivato.taskhub.ad.AdPlatform;
import com.mivato.taskhub.ad.AdStatus;
import com.mivato.taskhub.ad.RewardAdManageInterface;
import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.service.RewardAdService;
import com.mivato.taskhub.utils.IdGenUtil;
import com.mivato.taskhub.utils.SPUtil;
import com.mivato.taskhub.utils.UserPrefs;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频广告管理类，负责激励视频广告的加载与展示
 * <p>
 * 核心功能：
 * <ul>
 *   <li>加载和展示穿山甲激励视频广告</li>
 *   <li>管理广告状态和回调</li>
 *   <li>处理广告关闭和奖励发放</li>
 * </ul>
 */
public class CsjRewardAdManager implements RewardAdManageInterface {
    private static final String TAG = "RewardAdManager";

    private static final int DEFAULT_REWARD_AMOUNT = 1;

    private static final String DEFAULT_REWARD_NAME = "送你祝福";

    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so
     * another thread cannot see a partly built instance.
     */
    private static volatile CsjRewardAdManager instance;

    private static final Gson gson = new Gson();

    private RewardAdManageInterface.StatusListener statusListener;

    private Runnable adCloseCallback;

    private TTRewardVideoAd rewardVideoAd;

    /**
     * Five minutes, 5 * 60 * 1000 = 300000 ms. It is both the lifetime of a cached ad and the
     * window loadAndShowAd measures since the last fresh load.
     */
    private static final long AD_EXPIRE_DURATION_MS = 5 * 60 * 1000;

    /**
     * Set when the ad is cached. At 0 the ad counts as expired, because the current epoch time is
     * far beyond 300000 ms.
     */
    private long adLoadTimestamp = 0;

    private String requestId = "";

    /**
     * Written only to LOADING, FAILED, CACHED or IDLE. LOADED, SHOWED, SHOWING and CLOSED reach
     * the listener without changing this field.
     */
    private AdStatus adStatus = AdStatus.IDLE;

    public static CsjRewardAdManager getInstance() {
        if (instance == null) {
            synchronized (CsjRewardAdManager.class) {
                if (instance == null) {
                    instance = new CsjRewardAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setStatusListener(RewardAdManageInterface.StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * 通知广告状态变化
     *
     * @param status  广告状态
     * @param message 状态消息
     */
    private void notifyStatus(AdStatus status, String message) {
        // The listener is optional; with none set, the status is only logged.
        if (statusListener != null) {
            statusListener.onStatusChanged(status, message);
        }
        Log.i(TAG, "notifyStatus - " + status + " - " + message);
    }

    /**
     * 获取随机广告位ID
     *
     * @return 广告位ID，用于标识不同的广告位
     */
    private String getRandomAdCodeId() {
        // Math.random() lies in [0, 1), so with three slot ids the index is 0, 1 or 2. The array
        // must not be empty, or reading index 0 throws.
        int randomIndex = (int) (Math.random() * Constants.PangleConfig.SlotId.GROMORE_REWARD_VIDEO.length);
        return Constants.PangleConfig.SlotId.GROMORE_REWARD_VIDEO[randomIndex];
    }

    @Override
    public void setAdCloseCallback(Runnable callback) {
        this.adCloseCallback = callback;
    }

    /**
     * 获取用户ID
     *
     * @return 用户ID，用于标识用户
     */
    private String getUserId() {
        String userId = UserPrefs.getUserId();
        // A missing id falls back to a fixed literal, so the ad slot and the reward payload get a
        // non-null user id.
        if (userId == null) {
            userId = "defaultUserId";
        }
        return userId;
    }

    /**
     * 检查广告是否过期
     *
     * @return 如果广告过期返回true，否则返回false
     */
    private boolean isAdExpired() {
        long currentTime = System.currentTimeMillis();
        // The test is strictly greater than, so an ad cached at t can still be shown at t + 300000
        // ms and expires at t + 300001 ms.
        return currentTime - adLoadTimestamp > AD_EXPIRE_DURATION_MS;
    }

    /**
     * 检查广告是否可以显示
     *
     * @return 如果广告可以显示返回true，否则返回false
     */
    private boolean canShowAd() {
        // Checks run in order: missing ad, then age, then status. The first one that fails sends
        // its own status to the listener before returning false.
        if (rewardVideoAd == null) {
            notifyStatus(AdStatus.FAILED, "广告未加载");
            return false;
        }
        if (isAdExpired()) {
            notifyStatus(AdStatus.EXPIRED, "广告已过期");
            return false;
        }
        if (adStatus != AdStatus.CACHED) {
            notifyStatus(AdStatus.FAILED, "广告未缓存完成");
            return false;
        }
        return true;
    }

    /**
     * 加载激励视频广告
     *
     * @param mActivity 触发广告加载的Activity
     * @param isShowAd  是否在广告加载完成后自动展示广告
     */
    @Override
    public void loadAd(Activity mActivity, boolean isShowAd) {
        Log.i(TAG, "进入loadAd函数的状态:" + adStatus);
        // A load in flight is not restarted, so the pending request's isShowAd decides whether its
        // result is shown.
        if (adStatus == AdStatus.LOADING) {
            Log.i(TAG, "广告正在加载中，请勿重复调用");
            notifyStatus(AdStatus.LOADING, "广告正在加载中，请勿重复调用");
            return;
        }

        adStatus = AdStatus.LOADING;
        notifyStatus(AdStatus.LOADING, "开始加载广告");
        String adCodeId = getRandomAdCodeId();

        // requestId is replaced on every load. Each ad's listeners keep the id of the load that
        // brought it, and onRewardArrived reports that one.
        this.requestId = IdGenUtil.uuid32();
        String currentUserId = getUserId();

        Log.i(TAG, "CSJ聚合开始加载广告, 用户ID：" + currentUserId + " adCodeId:" + adCodeId + " requestId:" + requestId + " isShowAd:" + isShowAd);

        // The request id and slot id reach the mediation layer as one JSON string under
        // gromoreExtra, for example {"requestId":"…","adCodeId":"…"}.
        Map<String, String> modelMap = new HashMap<>();
        modelMap.put("requestId", requestId);
        modelMap.put("adCodeId", adCodeId);
        String gromoreExtra = gson.toJson(modelMap);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCodeId)
                .setOrientation(1) // 竖屏
                .setUserID(currentUserId)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(false)
                        .setExtraObject("gromoreExtra", gromoreExtra)
                        .build())
                .build();

        TTAdSdk.getAdManager().createAdNative(mActivity).loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String errorMsg) {
                Log.e(TAG, "广告加载失败: " + code + ", " + errorMsg);
                // With FAILED set, the next loadAndShowAd resets state and starts a fresh load.
                adStatus = AdStatus.FAILED;
                notifyStatus(AdStatus.FAILED, "广告加载失败: " + code + ", " + errorMsg);
            }

            @Override
            public void onRewardVideoCached() {
                // Do nothing
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.i(TAG, "广告加载成功");
                rewardVideoAd = ad;

                // Only the listener hears LOADED. adStatus stays LOADING until the cached
                // callback, so canShowAd rejects the ad until then.
                notifyStatus(AdStatus.LOADED, "广告加载成功");

                setupAdListeners(rewardVideoAd);
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                rewardVideoAd = ad;
                adStatus = AdStatus.CACHED;

                notifyStatus(AdStatus.CACHED, "广告缓存完成");

                // The expiry clock starts when the ad is cached, not when the load succeeds.
                adLoadTimestamp = System.currentTimeMillis();

                try {
                    if (ad.getMediaExtraInfo() != null) {
                        Log.i(TAG, "onRewardVideoAdLoad mediaExtraInfo: " + ad.getMediaExtraInfo());
                    } else {
                        Log.e(TAG, "onRewardVideoAdLoad mediaExtraInfo null");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析eCPM失败", e);
                }

                // showAd repeats its checks. They pass here because the ad was just cached, unless
                // the Activity is finishing.
                if (isShowAd) {
                    showAd(mActivity);
                }
            }
        });
    }

    /**
     * 展示已加载的激励视频广告
     *
     * @param activity 展示广告的Activity
     */
    public void showAd(Activity activity) {
        Log.i(TAG, "调起了 showAd");
        // A missing or finishing Activity is rejected without starting a reload.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Activity不可用或已销毁");
            notifyStatus(AdStatus.FAILED, "Activity不可用");
            return;
        }

        // A missing ad triggers a load with auto-show, so the ad is shown as soon as it is cached.
        if (rewardVideoAd == null) {
            notifyStatus(AdStatus.FAILED, "广告未加载");

            loadAd(activity, true);
            return;
        }

        if (isAdExpired()) {
            notifyStatus(AdStatus.EXPIRED, "广告已过期");

            // The stale ad is dropped before reloading, so a later call cannot show it.
            rewardVideoAd = null;
            loadAd(activity, true);
            return;
        }

        Log.i(TAG, "调用showAd adStatus：" + adStatus);
        // At this point the ad exists and is fresh, so this mainly catches a status other than
        // CACHED. The listener then gets canShowAd's status followed by EXPIRED.
        if (!canShowAd()) {
            notifyStatus(AdStatus.EXPIRED, "广告不可用");

            rewardVideoAd = null;
            loadAd(activity, true);
            return;
        }
        Log.i(TAG, "调用showAd adStatus：" + adStatus);

        rewardVideoAd.showRewardVideoAd(activity);
        // SHOWED is reported right after the show call, while adStatus itself stays CACHED.
        notifyStatus(AdStatus.SHOWED, "广告展示完成");
        Log.i(TAG, "showAd finish");
    }

    /**
     * 加载并展示激励视频广告
     * <p>
     * 如果广告已加载完成，直接展示；否则开始加载流程
     * 如果超过5分钟未观看广告，强制重置状态
     *
     * @param activity 触发广告加载和展示的Activity
     */
    @Override
    public void loadAndShowAd(Activity activity) {
        Log.i(TAG, "loadAndShowAd 调用开始...");
        if (activity == null) {
            Log.e(TAG, "Activity不可用或已销毁");
            notifyStatus(AdStatus.FAILED, "Activity不可用");
            return;
        }
        if (activity.isFinishing()) {
            Log.e(TAG, "Activity已销毁");
            notifyStatus(AdStatus.FAILED, "Activity已销毁");
            return;
        }

        // The stored time is written only on the fresh-load path below, so this measures time
        // since that load began. For example, a stored 1000000 and a current 1200000 give 200000
        // ms, which is inside the window.
        long lastAdWatchTime = SPUtil.getLong("last_ad_show_time", 0L);
        long currentTime = System.currentTimeMillis();
        boolean isAdExpiredMoreThanFive = (currentTime - lastAdWatchTime) > AD_EXPIRE_DURATION_MS;

        // Once the window has passed, or after a failed load, the ad and the state are cleared.
        // adStatus becomes IDLE, so the next check falls through to a fresh load.
        if (isAdExpiredMoreThanFive || adStatus == AdStatus.FAILED) {
            Log.i(TAG, "超过5分钟未观看广告，强制重置状态");
            destroy();

            adStatus = AdStatus.IDLE;
            adLoadTimestamp = 0;

            notifyStatus(AdStatus.IDLE, "广告状态已重置");
        }

        // Inside the window with state left over, the method shows a cached ad, waits for a load
        // already running, or clears and reloads; it does not touch the stored time.
        if (!isAdExpiredMoreThanFive && adStatus != AdStatus.IDLE) {
            Log.i(TAG, "loadAndShowAd adStatus:" + adStatus);
            if (canShowAd()) {
                Log.i(TAG, "已有加载好的广告，直接展示广告");
                showAd(activity);
            } else if (adStatus == AdStatus.LOADING) {
                Log.i(TAG, "广告正在加载中，等待完成后自动展示");
            } else {
                Log.w(TAG, "广告状态异常，尝试重新加载");
                destroy();
                loadAd(activity, true);
            }
            Log.i(TAG, "穿山甲调用loadAndShowAd finish adStatus：" + adStatus);
            return;
        }

        Log.i(TAG, "开始全新广告加载流程");
        SPUtil.putLong("last_ad_show_time", currentTime);
        loadAd(activity, true);
    }

    /**
     * 设置广告交互监听器
     * <p>
     * 配置各种广告事件的回调处理
     *
     * @param ad 要设置监听器的激励视频广告对象
     */
    private void setupAdListeners(TTRewardVideoAd ad) {
        if (ad == null) return;
        // The id of the load that brought this ad; a later loadAd replaces the field, not this.
        final String adRequestId = requestId;
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                notifyStatus(AdStatus.SHOWING, "广告展示中");
                Log.i(TAG, "广告展示111");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i(TAG, "视频点击");
            }

            @Override
            public void onAdClose() {
                Log.i(TAG, "广告关闭");
                notifyStatus(AdStatus.CLOSED, "广告已关闭");

                // Clearing the ad on close means the next show must load again. adStatus is left
                // as it was, so loadAndShowAd takes its reload branch.
                rewardVideoAd = null;
                if (adCloseCallback != null) {
                    Log.i(TAG, "关闭回调");
                    adCloseCallback.run();
                }
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "视频播放完成");
                // The close callback runs once, from onAdClose.
            }

            @Override
            public void onVideoError() {
                Log.e(TAG, "视频出错");
            }

            /*
             * 已废弃
             */
            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                Log.i(TAG, "已废弃:奖励验证通过，发放奖励");
            }

            /**
             * 验证结果回调
             * @param success 是否发放成功
             * @param rewardType 行为获取奖励的类型
             * @param extraInfo 奖励附加信息，包含 transId 和 ecpm
             */
            @Override
            public void onRewardArrived(boolean success, int rewardType, Bundle extraInfo) {
                Log.i(TAG, "奖励到达 - isRewardValid:" + success + ", extraInfo:" + extraInfo);
                // On failure the bundle carries errorCode and errorMsg, and nothing is sent to the
                // server.
                if (!success) {
                    Log.e(TAG, "发送奖励失败 code：" + extraInfo.get("errorCode") + "\n msg：" + extraInfo.get("errorMsg"));
                    return;
                }

                if (success) {
                    // transId and ecpm are read from the bundle as strings. The payload pairs them
                    // with the captured request id, the channel name CSJ and the user id, and
                    // RewardAdService posts it to the reward path.
                    String transId = (String) extraInfo.get("transId");
                    String ecpm = (String) extraInfo.get("ecpm");

                    Log.i(TAG, "奖励到达 - transId:" + transId + ", ecpm:" + ecpm);
                    Map<String, String> modelMap = new HashMap<>();
                    modelMap.put("transId", transId);
                    modelMap.put("requestId", adRequestId);
                    modelMap.put("ecpm", ecpm);
                    modelMap.put("channel", AdPlatform.CSJ.name());

                    modelMap.put("userId", getUserId());

                    Log.i(TAG, "CSJ矩阵奖励验证发放服务端结构rewardBundleModel：" + gson.toJson(modelMap));
                    RewardAdService.getInstance().sendRewardToServer(Constants.PangleConfig.GROMORE_REWARD_PATH, modelMap);
                }
            }

            @Override
            public void onSkippedVideo() {
                Log.i(TAG, "用户跳过视频");
            }
        });
    }

    /**
     * 销毁广告资源
     * <p>
     * 清理与广告相关的所有资源
     */
    public void destroy() {
        // Only the ad reference is cleared. adStatus and adLoadTimestamp are left for the caller
        // to reset, as loadAndShowAd does.
        if (rewardVideoAd != null) {
            rewardVideoAd = null;
        }
    }
}
