/*
 * Drives the ad code through the app's own entry points with a local RewardServer: the splash ad
 * after consent, the page's loadAndShowAd and loadAndShowAd1 bridge calls, and the CSJ, GDT and
 * Baidu managers called directly. Before each test the server's URL is put into a system property,
 * and awaitReward polls the server while advancing the main looper, since loads finish in looper
 * callbacks and some on worker threads. The status pushes the page receives are read back through
 * H5Page, and each must come from the CSJ platform. Several cases use reflection on private fields
 * to check cleanup, clear the ad pool or make a cached ad older.
 */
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
import com.mivato.taskhub.ad.ads.CsjRewardAdImpl;
import com.mivato.taskhub.ad.ads.CsjRewardAdManager;
import com.mivato.taskhub.ad.ads.CsjSplashAdManager;
import com.mivato.taskhub.ad.baidu.BaiduRewardAdManager;
import com.mivato.taskhub.ad.dispatch.AdCachePoolManager;
import com.mivato.taskhub.ad.dispatch.AdLoadCallback;
import com.mivato.taskhub.ad.dispatch.AdShowCallback;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;
import com.mivato.taskhub.ad.dispatch.RewardAdManager;
import com.mivato.taskhub.ad.gdt.GdtRewardAdManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Splash ad and both reward-ad jobs from the app's start, rewards reaching the reward server. */
public class AdJobsTest extends AppTestBase {
    /**
     * Started fresh for each test; rewards are read back from it by user id.
     */
    private RewardServer server;

    @Before
    public void startRewardServer() throws Exception {
        // Port 0 lets the server take a free port, which port() reports.
        server = RewardServer.start(0);
        // RewardAdService reads this property for its base URL, so rewards are posted to the local
        // server.
        System.setProperty(RewardAdService.SERVER_URL_PROPERTY, "http://localhost:" + server.port());
    }

    @After
    public void stopRewardServer() {
        // Cleared, so that no later test posts to a stopped server.
        System.clearProperty(RewardAdService.SERVER_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void splashAdAfterEarlierConsentThenMain() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Consent is stored first, so the restart below finds it on record.
        PrivacyPolicyHelper.getInstance(app).setAgreed(true);
        // A new start of the app: fresh singletons, then MyApp.onCreate with consent on record.
        resetStatics();
        app.onCreate();
        // Runs what onCreate posted to the main looper; the SDK is checked as ready only
        // afterwards.
        looper().idle();
        assertTrue(TTAdSdk.isSdkReady());

        // SplashAdLimiter draws 80 %: start again until the draw allows the ad.
        ActivityController<SplashActivity> controller = null;
        SplashActivity splash = null;
        ViewGroup content = null;
        // At most 50 starts; if the ad were allowed 80 % of the time, all 50 would miss with a
        // chance of 0.2^50.
        for (int i = 0; i < 50 && content == null; i++) {
            controller = Robolectric.buildActivity(SplashActivity.class).setup();
            splash = controller.get();
            looper().idle();
            content = splash.findViewById(R.id.fl_content);
            // Each start without the ad must have gone on to MainActivity, and taking that intent
            // off the queue keeps it empty for the check after the loop.
            if (content == null) assertStarted(MainActivity.class);
        }
        assertNotNull(content);
        // One child: the ad view placed in the container.
        assertEquals(1, content.getChildCount());
        // While the ad shows, no other activity has been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // After five seconds of looper time, the checks below require the ad to be gone,
        // MainActivity started and the splash finishing.
        looper().idleFor(Duration.ofSeconds(5));
        assertEquals(0, content.getChildCount());
        assertStarted(MainActivity.class);
        assertTrue(splash.isFinishing());
        // Destroyed, the splash screen is no longer held by the process-wide ad manager.
        controller.destroy();
        // Each of these fields of the singleton must be null after destroy, so the manager keeps
        // no reference to the finished screen or its views.
        for (String held : new String[]{"mContext", "mSplashContainer", "splashAdCallback", "splashAd"}) {
            Field f = CsjSplashAdManager.class.getDeclaredField(held);
            f.setAccessible(true);
            assertNull(held, f.get(CsjSplashAdManager.getInstance()));
        }

        // The show was recorded: the next start today goes straight on.
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No ad container this time, and MainActivity is started at once.
        assertNull(next.findViewById(R.id.fl_content));
        assertStarted(MainActivity.class);
    }

    @Test
    public void loadAndShowAdReportsStatusAndRewardsUser() throws Exception {
        H5Page page = pageWithConsentAndUser("u42");
        // The bridge answers with JSON whose success flag must be true.
        assertTrue(new JSONObject(page.call("loadAndShowAd", "{}")).getBoolean("success"));

        List<String> statuses = statuses(page);
        // The whole status sequence of one load and show, in the order the pushes arrived.
        assertEquals(List.of("IDLE", "LOADING", "LOADED", "CACHED", "SHOWED", "SHOWING", "CLOSED"), statuses);
        List<JSONObject> closed = page.pushes("onAdClosed");
        assertEquals(1, closed.size());
        // Each onAdClosed push carries a callbackId, and answering it is the page's reply.
        for (JSONObject push : closed) page.answer(push.getString("callbackId"), "ok");
        // The page's answer starts the next load.
        List<String> after = statuses(page).subList(statuses.size(), statuses(page).size());
        assertEquals("LOADING", after.get(0));
        // The new load must end cached, ready for the next show.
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
        // The call returns a fixed text at once; loading, showing and the reward come later.
        assertEquals("loadAndShowAd: 矩阵尝试展示广告", page.call("loadAndShowAd1", "{}"));

        // The ads load on RewardAdManager's worker threads; its wait polls every 500 ms.
        Map<String, Object> reward = awaitReward("u7");
        // A different notify path from the one loadAndShowAd uses.
        assertEquals("/api/csj/reward-video/notify-client", reward.get("path"));
        assertEquals("CSJ", reward.get("channel"));
        assertEquals("150", reward.get("ecpm"));
        assertEquals(32, reward.get("requestId").toString().length());
    }

    @Test
    public void csjAdPreloadedWhileShowingRewardsWithTheWatchedAdsRequestId() throws Exception {
        pageWithConsentAndUser("u8");
        // An activity of its own, to load and show the ad in.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> loaded = new ArrayList<>();
        // Records the random id of each loaded ad, or else the failure message, in the order the
        // loads finish.
        AdLoadCallback loads = new AdLoadCallback() {
            @Override public void onSuccess(RewardAdInterface ad) { loaded.add(ad.getRandomId()); }
            @Override public void onFail(String platform, String message) { loaded.add(message); }
        };
        CsjRewardAdImpl ad = new CsjRewardAdImpl();
        ad.loadAd(activity, loads);
        looper().idle();
        // The first ad must be loaded before it is shown.
        assertTrue(ad.isAdAvailable());
        ad.showAd(activity, new Recorder());
        ad.loadAd(activity, loads); // the next ad, while this one shows
        looper().idle();

        // Two entries: the load started during the show has finished as well.
        assertEquals(2, loaded.size());
        // The reward must carry the shown ad's id, the first entry, and not the id of the ad
        // loaded while it showed.
        assertEquals(loaded.get(0), awaitReward("u8").get("requestId"));
    }

    @Test
    public void rewardAdManagerTellsTheCallerOfFailureAndOfClose() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // cacheManager is private; reflection reaches its pool so that ads left over from other
        // tests can be removed.
        Field cache = RewardAdManager.class.getDeclaredField("cacheManager");
        cache.setAccessible(true);
        // the pool is process-wide
        AdRulesTest.poolOf((AdCachePoolManager) cache.get(RewardAdManager.getInstance())).clear();

        // Nothing to show: no ad in the pool, then no ad loaded (SDK not started) within the wait.
        Recorder none = new Recorder();
        // With an empty pool, showAd fails at once, with no looper time run.
        RewardAdManager.getInstance().showAd(activity, none);
        assertEquals(List.of("fail"), none.events);
        Recorder timedOut = new Recorder();
        // Nothing has started the SDK in this test; six seconds of looper time lets the wait give
        // up, and exactly one fail must arrive.
        RewardAdManager.getInstance().loadAndShowAd(activity, timedOut);
        looper().idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("fail"), timedOut.events);

        // With the SDK started, the ad is loaded, shown and closed, and the caller hears each.
        CsjAdInitManager.initIfNeeded(activity);
        looper().idle();
        Recorder shown = new Recorder();
        RewardAdManager.getInstance().loadAndShowAd(activity, shown);
        // Loads finish on other threads, so the loop alternates looper time with a short real
        // sleep and stops after two events or 500 rounds.
        for (int i = 0; i < 500 && shown.events.size() < 2; i++) {
            looper().idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Exactly these two, in this order: no fail and no repeated event.
        assertEquals(List.of("success", "closed"), shown.events);
    }

    @Test
    public void gdtPreloadWaitsAndBaiduLoadsAgainAfterDestroy() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One counter shared by both managers' close callbacks.
        int[] closes = new int[1];
        GdtRewardAdManager gdt = new GdtRewardAdManager();
        gdt.setAdCloseCallback(() -> closes[0]++);
        // With false, the load ends in no close, as the 0 below shows.
        gdt.loadAd(activity, false);
        looper().idle();
        assertEquals(0, closes[0]);
        // This call shows an ad that closes, counted once.
        gdt.loadAndShowAd(activity);
        looper().idle();
        assertEquals(1, closes[0]);

        // Destroyed before the SDK answers: its late callbacks are ignored, the next call loads.
        BaiduRewardAdManager baidu = new BaiduRewardAdManager();
        baidu.setAdCloseCallback(() -> closes[0]++);
        baidu.loadAndShowAd(activity);
        // destroy comes right after the request, before the looper has run any of its callbacks.
        baidu.destroy();
        looper().idle();
        baidu.loadAndShowAd(activity);
        looper().idle();
        // Only the second Baidu request closes an ad: one close from GDT plus one from Baidu gives
        // 2.
        assertEquals(2, closes[0]);
    }

    @Test
    public void csjManagerReloadsExpiredAdAndResetsAfterFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CsjRewardAdManager manager = new CsjRewardAdManager();
        List<String> statuses = new ArrayList<>();
        // Records each status name in the order the manager reports it.
        manager.setStatusListener((status, message) -> statuses.add(status.name()));

        // A load before the SDK started fails; the next loadAndShowAd resets and loads afresh.
        manager.loadAd(activity, false);
        looper().idle();
        assertEquals(List.of("LOADING", "FAILED"), statuses);
        CsjAdInitManager.initIfNeeded(activity);
        looper().idle();
        SPUtil.putLong("last_ad_show_time", System.currentTimeMillis());
        statuses.clear();
        // The sequence starts at IDLE: the FAILED state was reset before loading again.
        manager.loadAndShowAd(activity);
        looper().idle();
        assertEquals(List.of("IDLE", "LOADING", "LOADED", "CACHED", "SHOWED", "SHOWING", "CLOSED"), statuses);

        // A cached ad older than 5 minutes, within 5 minutes of the last fresh load: reloaded, shown.
        statuses.clear();
        // Loads an ad into the cache without showing it.
        manager.loadAd(activity, false);
        looper().idle();
        Field cachedAt = CsjRewardAdManager.class.getDeclaredField("adLoadTimestamp");
        cachedAt.setAccessible(true);
        // Backdates the cached ad by 6 minutes, so the next show finds it EXPIRED.
        cachedAt.setLong(manager, System.currentTimeMillis() - 6 * 60_000);
        statuses.clear();
        manager.loadAndShowAd(activity);
        looper().idle();
        // EXPIRED first, then a fresh load and the full show sequence.
        assertEquals(List.of("EXPIRED", "LOADING", "LOADED", "CACHED", "SHOWED", "SHOWING", "CLOSED"), statuses);
    }

    /** A caller of the ad dispatch: what it was told, in order. */
    private static class Recorder implements AdShowCallback {
        /**
         * Events in call order; repeats are kept, so a doubled callback would show in the checks.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onSuccess() { events.add("success"); }
        @Override public void onClosed() { events.add("closed"); }
        @Override public void onFail(String platform, String reason) { events.add("fail"); }
    }

    private H5Page pageWithConsentAndUser(String userId) {
        // Starts the app and, through the bridge, records consent and the user id the rewards are
        // filed under.
        H5Page page = H5Page.of(H5Page.startApp());
        assertEquals("用户已同意隐私协议", page.call("agreePrivacy", "{}"));
        assertEquals("success", page.call("setUserId", "{\"userId\":\"" + userId + "\"}"));
        // The SDK must be ready right after these two calls, with no looper idling.
        assertTrue(TTAdSdk.isSdkReady());
        return page;
    }

    private static List<String> statuses(H5Page page) throws Exception {
        List<String> out = new ArrayList<>();
        // Each onAdStatus push carries its payload as a JSON string in data.
        for (JSONObject push : page.pushes("onAdStatus")) {
            JSONObject status = new JSONObject(push.getString("data"));
            assertEquals("CSJ", status.getString("platform"));
            out.add(status.getString("status"));
        }
        return out;
    }

    /** Runs the app's clock on until the server has a reward for userId (5 s at most). */
    private Map<String, Object> awaitReward(String userId) throws InterruptedException {
        // Real time bounds the wait, because the reward arrives over HTTP from other threads.
        long end = System.currentTimeMillis() + 5000;
        while (server.rewards(userId).isEmpty() && System.currentTimeMillis() < end) {
            // Advancing looper time lets posted and delayed callbacks run, and the short sleep
            // gives the other threads time.
            looper().idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Exactly one reward for this user; a second post would fail here.
        assertEquals(1, server.rewards(userId).size());
        Map<String, Object> reward = server.rewards(userId).get(0);
        assertEquals(userId, reward.get("userId"));
        return reward;
    }

    private static void assertStarted(Class<?> activity) {
        // Takes the next started intent off the queue, so each call checks a new start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(activity.getName(), next.getComponent().getClassName());
    }

    private static ShadowLooper looper() {
        // The main looper, whose clock the tests advance by hand with idle and idleFor.
        return shadowOf(Looper.getMainLooper());
    }
}
