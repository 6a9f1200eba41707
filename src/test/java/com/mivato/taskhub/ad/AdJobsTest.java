package com.mivato.taskhub.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.mivato.taskhub.H5Page;
import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.MyApp;
import com.mivato.taskhub.R;
import com.mivato.taskhub.SplashActivity;
import com.mivato.taskhub.ad.ads.CsjAdInitManager;
import com.mivato.taskhub.ad.ads.CsjRewardAdManager;
import com.mivato.taskhub.service.RewardAdService;
import com.mivato.taskhub.stubserver.RewardServer;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;
import com.mivato.taskhub.utils.SPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Splash ad and both reward-ad jobs from the app's start, rewards reaching the reward server. */
public class AdJobsTest extends AppTestBase {
    private RewardServer server;

    @Before
    public void startRewardServer() throws Exception {
        server = RewardServer.start(0);
        System.setProperty(RewardAdService.SERVER_URL_PROPERTY, "http://localhost:" + server.port());
    }

    @After
    public void stopRewardServer() {
        System.clearProperty(RewardAdService.SERVER_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void splashAdAfterEarlierConsentThenMain() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        PrivacyPolicyHelper.getInstance(app).setAgreed(true);
        // A new start of the app: fresh singletons, then MyApp.onCreate with consent on record.
        resetStatics();
        app.onCreate();
        looper().idle();
        assertTrue(TTAdSdk.isSdkReady());

        // SplashAdLimiter draws 80 %: start again until the draw allows the ad.
        SplashActivity splash = null;
        ViewGroup content = null;
        for (int i = 0; i < 50 && content == null; i++) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            looper().idle();
            content = splash.findViewById(R.id.fl_content);
            if (content == null) assertStarted(MainActivity.class);
        }
        assertNotNull(content);
        assertEquals(1, content.getChildCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        looper().idleFor(Duration.ofSeconds(5));
        assertEquals(0, content.getChildCount());
        assertStarted(MainActivity.class);
        assertTrue(splash.isFinishing());

        // The show was recorded: the next start today goes straight on.
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(next.findViewById(R.id.fl_content));
        assertStarted(MainActivity.class);
    }

    @Test
    public void loadAndShowAdReportsStatusAndRewardsUser() throws Exception {
        H5Page page = pageWithConsentAndUser("u42");
        assertTrue(new JSONObject(page.call("loadAndShowAd", "{}")).getBoolean("success"));

        List<String> statuses = statuses(page);
        assertEquals(List.of("IDLE", "LOADING", "LOADED", "CACHED", "SHOWED", "SHOWING", "CLOSED"), statuses);
        List<JSONObject> closed = page.pushes("onAdClosed");
        assertFalse(closed.isEmpty());
        for (JSONObject push : closed) page.answer(push.getString("callbackId"), "ok");
        // The page's answer starts the next load.
        List<String> after = statuses(page).subList(statuses.size(), statuses(page).size());
        assertEquals("LOADING", after.get(0));
        assertEquals("CACHED", after.get(after.size() - 1));

        Map<String, Object> reward = awaitReward("u42");
        assertEquals("/api/reward-video/notify-client", reward.get("path"));
        assertEquals("CSJ", reward.get("channel"));
        assertEquals("150", reward.get("ecpm"));
        assertEquals(32, reward.get("requestId").toString().length());
        assertFalse(reward.get("transId").toString().isEmpty());
    }

    @Test
    public void loadAndShowAd1LoadsPoolShowsBestAndRewards() throws Exception {
        H5Page page = pageWithConsentAndUser("u7");
        assertEquals("loadAndShowAd: 矩阵尝试展示广告", page.call("loadAndShowAd1", "{}"));

        // The ads load on RewardAdManager's worker threads; its wait polls every 500 ms.
        Map<String, Object> reward = awaitReward("u7");
        assertEquals("/api/csj/reward-video/notify-client", reward.get("path"));
        assertEquals("CSJ", reward.get("channel"));
        assertEquals("150", reward.get("ecpm"));
        assertEquals(32, reward.get("requestId").toString().length());
    }

    @Test
    public void csjManagerReloadsExpiredAdAndResetsAfterFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CsjRewardAdManager manager = new CsjRewardAdManager();
        List<String> statuses = new ArrayList<>();
        manager.setStatusListener((status, message) -> statuses.add(status.name()));

        // A load before the SDK started fails; the next loadAndShowAd resets and loads afresh.
        manager.loadAd(activity, false);
        looper().idle();
        assertEquals(List.of("LOADING", "FAILED"), statuses);
        CsjAdInitManager.initIfNeeded(activity);
        looper().idle();
        SPUtil.putLong("last_ad_show_time", System.currentTimeMillis());
        statuses.clear();
        manager.loadAndShowAd(activity);
        looper().idle();
        assertEquals(List.of("IDLE", "LOADING", "LOADED", "CACHED", "SHOWED", "SHOWING", "CLOSED"), statuses);

        // A cached ad older than 5 minutes, within 5 minutes of the last fresh load: reloaded, shown.
        statuses.clear();
        manager.loadAd(activity, false);
        looper().idle();
        Field cachedAt = CsjRewardAdManager.class.getDeclaredField("adLoadTimestamp");
        cachedAt.setAccessible(true);
        cachedAt.setLong(manager, System.currentTimeMillis() - 6 * 60_000);
        statuses.clear();
        manager.loadAndShowAd(activity);
        looper().idle();
        assertEquals(List.of("EXPIRED", "LOADING", "LOADED", "CACHED", "SHOWED", "SHOWING", "CLOSED"), statuses);
    }

    private H5Page pageWithConsentAndUser(String userId) {
        H5Page page = H5Page.of(H5Page.startApp());
        assertEquals("用户已同意隐私协议", page.call("agreePrivacy", "{}"));
        assertEquals("success", page.call("setUserId", "{\"userId\":\"" + userId + "\"}"));
        assertTrue(TTAdSdk.isSdkReady());
        return page;
    }

    private static List<String> statuses(H5Page page) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject push : page.pushes("onAdStatus")) {
            JSONObject status = new JSONObject(push.getString("data"));
            assertEquals("CSJ", status.getString("platform"));
            out.add(status.getString("status"));
        }
        return out;
    }

    /** Runs the app's clock on until the server has a reward for userId (5 s at most). */
    private Map<String, Object> awaitReward(String userId) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (server.rewards(userId).isEmpty() && System.currentTimeMillis() < end) {
            looper().idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(1, server.rewards(userId).size());
        Map<String, Object> reward = server.rewards(userId).get(0);
        assertEquals(userId, reward.get("userId"));
        return reward;
    }

    private static void assertStarted(Class<?> activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(activity.getName(), next.getComponent().getClassName());
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }
}
