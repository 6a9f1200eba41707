/*
 * Picks one of the registered reward-ad networks at random and drives its manager to load or show
 * an ad. One shared instance builds a manager per network and remembers the last pick, so
 * consecutive picks differ whenever more than one network is registered. Test mode replaces the
 * pick with a fixed network. showRewardAd checks the Activity, picks a network, rebinds that
 * manager's callbacks and calls loadAndShowAd. It reports each early exit, and each synchronous
 * exception, as FAILED to the global listener and the log.
 */
package com.mivato.taskhub.ad;

import android.app.Activity;
import android.util.Log;

import com.mivato.taskhub.ad.ads.CsjRewardAdManager;
import com.mivato.taskhub.ad.baidu.BaiduRewardAdManager;
import com.mivato.taskhub.ad.gdt.GdtRewardAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdPlatformManager {
    private static AdPlatformManager instance;
    private final List<AdPlatform> availablePlatforms = new ArrayList<>();
    /**
     * This is the single receiver for every platform's status. A later setAdStatusListener
     * replaces it, and null leaves only the log line.
     */
    private AdStatusListener globalStatusListener;
    // 记录上次使用的平台
    private AdPlatform lastUsedPlatform = null;

    // 随机数发生器
    private final Random random = new Random();

    //测试平台专用
    private AdPlatform testPlatform = null; // 测试用平台
    /**
     * Both setters keep this equal to testPlatform != null, so the combined check in
     * getRandomPlatform acts on this flag alone.
     */
    private boolean isTestMode = false;     // 测试模式开关

    /**
     * 广告平台实现映射表
     * 使用 HashMap 存储平台标识到具体实现的映射关系
     */
    private final Map<AdPlatform, RewardAdManageInterface> adImplementations = new HashMap<>();


    // 构造函数中初始化可用平台
    private AdPlatformManager() {
        adImplementations.put(AdPlatform.CSJ, new CsjRewardAdManager());
        adImplementations.put(AdPlatform.BAIDU, new BaiduRewardAdManager());
        adImplementations.put(AdPlatform.GDT, new GdtRewardAdManager());

        // Candidates come only from the registered keys, so UNKNOWN is never picked at random.
        // Their HashMap order does not matter because selection is random.
        availablePlatforms.addAll(adImplementations.keySet());
    }

    public static synchronized AdPlatformManager getInstance() {
        if (instance == null) {
            instance = new AdPlatformManager();
        }
        return instance;
    }

    /**
     * 设置测试平台（仅测试模式生效）
     */
    public void setTestPlatform(AdPlatform platform) {
        this.testPlatform = platform;
        // Passing null leaves test mode, just as disableTestMode does. Passing UNKNOWN makes every
        // show fail with the missing-implementation status, since no manager is registered for it.
        this.isTestMode = (platform != null);
    }

    /**
     * 关闭测试模式
     */
    public void disableTestMode() {
        this.isTestMode = false;
        this.testPlatform = null;
    }

    // 查询测试模式
    public boolean isInTestMode() {
        return isTestMode;
    }

    /**
     * 获取随机平台（避免连续两次相同）
     */
    public AdPlatform getRandomPlatform() {
        if (availablePlatforms.isEmpty()) {
            return null;
        }

        // 测试模式强制返回测试平台
        if (isTestMode && testPlatform != null) {
            // A forced test pick does not update lastUsedPlatform, so after test mode ends the
            // exclusion still refers to the last random pick.
            return testPlatform;
        }

        // 创建可用平台的副本用于操作
        List<AdPlatform> candidates = new ArrayList<>(availablePlatforms);

        // 如果上次使用了平台，从候选列表中排除
        if (lastUsedPlatform != null) {
            // Example: with CSJ, BAIDU and GDT registered and BAIDU picked last, CSJ and GDT
            // remain, and nextInt(2) chooses between them.
            candidates.remove(lastUsedPlatform);
        }

        // 如果排除后列表为空（只有一个平台可用），则恢复原始列表
        if (candidates.isEmpty()) {
            // With one registered platform the exclusion leaves nothing, so that platform is
            // allowed again.
            candidates = new ArrayList<>(availablePlatforms);
        }

        // 随机选择一个平台
        AdPlatform selectedPlatform = candidates.get(random.nextInt(candidates.size()));

        // 记录本次选择的平台
        lastUsedPlatform = selectedPlatform;

        return selectedPlatform;
    }


    /**
     * 加载广告
     */
    public void loadAd(Activity activity) {
        // 随机选择平台
        AdPlatform platform = getRandomPlatform();
        if (platform == null) {
            return;
        }

        // 根据平台选择具体实现
        RewardAdManageInterface adInstance = adImplementations.get(platform);
        if (adInstance != null) {
            // Preloads with isCache false. This goes through getRandomPlatform and moves
            // lastUsedPlatform, so the next showRewardAd excludes the network loaded here whenever
            // another is registered.
            adInstance.loadAd(activity, false);
        }

    }

    /**
     * 状态监听接口
     */
    public interface AdStatusListener {
        void onAdStatusChanged(AdPlatform platform, AdStatus status, String message);
    }

    // 设置全局状态监听器
    public void setAdStatusListener(AdStatusListener listener) {
        this.globalStatusListener = listener;
    }

    // 通知状态变更
    private void notifyStatus(AdPlatform platform, AdStatus status, String message) {
        // 通知全局监听器
        if (globalStatusListener != null) {
            // The listener runs before the log call, so an exception it throws reaches the caller
            // and skips the log line.
            globalStatusListener.onAdStatusChanged(platform, status, message);
        }
        // 日志输出
        Log.i("AdStatus", platform + " - " + status + ": " + message);
    }


    /**
     * 展示广告的主要入口方法
     * <p>
     * 流程：校验参数 -> 随机选平台(getRandomPlatform 会排除上次平台) -> 绑定状态回调 -> 加载并展示
     *
     * @param activity      当前宿主 Activity
     * @param closeCallback 广告关闭回调
     */
    public void showRewardAd(Activity activity, Runnable closeCallback) {
        // 1. 校验 activity 是否可用
        if (activity == null || activity.isFinishing()) {
            notifyStatus(AdPlatform.UNKNOWN, AdStatus.FAILED, "Activity不可用或已销毁");
            return;
        }

        // 2. 随机选平台（内部会排除上次用过的，避免连续同平台）
        AdPlatform platform = getRandomPlatform();
        if (platform == null) {
            notifyStatus(AdPlatform.UNKNOWN, AdStatus.FAILED, "无可用广告平台");
            return;
        }

        // 3. 根据平台拿到具体的广告管理实现
        RewardAdManageInterface adInstance = adImplementations.get(platform);
        // Reached when test mode forces a platform with no registered manager, such as UNKNOWN.
        if (adInstance == null) {
            notifyStatus(platform, AdStatus.FAILED, "广告实现未初始化");
            return;
        }

        // 4. 绑定广告状态回调，转发到全局 listener
        adInstance.setStatusListener((status, msg) ->
                notifyStatus(platform, status, msg));

        // 5. 绑定关闭回调（业务侧传入）
        adInstance.setAdCloseCallback(closeCallback);

        // The status listener set above replaces any earlier one on this shared manager, and its
        // lambda captures this call's platform. The close callback is bound before loading. Only
        // exceptions thrown synchronously by loadAndShowAd land in this catch.
        try {
            // 6. 加载并展示广告
            adInstance.loadAndShowAd(activity);
        } catch (Exception e) {
            // 7. 捕获调用异常，避免影响主流程
            notifyStatus(platform, AdStatus.FAILED, "广告调用异常: " + e.getMessage());
            Log.e("Daji", "广告展示异常", e);
        }
    }

}
