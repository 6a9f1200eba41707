/*
 * Checks three ad rules through their public calls: SplashAdLimiter's daily cap kept in shared
 * preferences, HighestEcpmStrategy's pick of the best unused, unexpired entry, and
 * AdCachePoolManager's removal of expired and used entries. FakeAd supplies ads with a fixed
 * platform, eCPM and expiry. The entries helper wraps them as cache entries. poolOf reads the
 * manager's private list so the tests can count what each call left behind.
 */
package com.mivato.taskhub.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.ad.dispatch.AdCacheEntry;
import com.mivato.taskhub.ad.dispatch.AdCachePoolManager;
import com.mivato.taskhub.ad.dispatch.AdLoadCallback;
import com.mivato.taskhub.ad.dispatch.AdShowCallback;
import com.mivato.taskhub.ad.dispatch.RewardAdInterface;
import com.mivato.taskhub.ad.dispatch.strategy.HighestEcpmStrategy;
import com.mivato.taskhub.utils.SplashAdLimiter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The rules the ad jobs rest on: splash cap, eCPM pick, pool cleanup. */
public class AdRulesTest extends AppTestBase {

    @Test
    public void splashLimiterCapsShowsPerDayAndStartsAgainNextDay() {
        Context app = RuntimeEnvironment.getApplication();
        // The second argument is the cap. With a third argument of 0 the limiter refuses even
        // under a cap of 5, while 100 lets a first show through under a cap of 1.
        assertTrue(SplashAdLimiter.shouldTryShow(app, 1, 100));
        assertFalse(SplashAdLimiter.shouldTryShow(app, 5, 0));
        // One recorded show fills a cap of 1 but not a cap of 2. The second show then fills the
        // cap of 2.
        SplashAdLimiter.recordSuccess(app);
        assertFalse(SplashAdLimiter.shouldTryShow(app, 1, 100));
        assertTrue(SplashAdLimiter.shouldTryShow(app, 2, 100));
        SplashAdLimiter.recordSuccess(app);
        assertFalse(SplashAdLimiter.shouldTryShow(app, 2, 100));

        // A count from another day no longer counts.
        app.getSharedPreferences("splash_ad_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_date", "20000101").commit();
        assertTrue(SplashAdLimiter.shouldTryShow(app, 1, 100));
    }

    @Test
    public void highestEcpmWinsAndTiesGoByPlatform() {
        FakeAd gdt = new FakeAd("GDT", 500), baidu = new FakeAd("BAIDU", 500), csj = new FakeAd("CSJ", 500);
        FakeAd richer = new FakeAd("GDT", 600), expired = new FakeAd("CSJ", 900);
        // At 900 this entry would win on eCPM, so the pick order below only holds if expired
        // entries are skipped outright.
        expired.expireTime = System.currentTimeMillis() - 1;
        List<AdCacheEntry> pool = entries(gdt, baidu, expired, richer, csj);
        HighestEcpmStrategy strategy = new HighestEcpmStrategy();

        // Each call marks its pick used, so repeated calls walk the pool. The order is 600 first,
        // then the 500 ties as CSJ, BAIDU, GDT, then null once only the expired entry is left.
        assertSame(richer, strategy.selectAd(pool));
        assertSame(csj, strategy.selectAd(pool));
        assertSame(baidu, strategy.selectAd(pool));
        assertSame(gdt, strategy.selectAd(pool));
        assertNull(strategy.selectAd(pool));
        // Index 3 holds richer, which was picked. Index 2 holds the expired entry, which was never
        // picked and so stays unmarked.
        assertTrue(pool.get(3).isUsed);
        assertFalse(pool.get(2).isUsed);

        // selectAd2 breaks ties the other way round.
        assertSame(gdt, strategy.selectAd2(entries(csj, gdt, baidu)));
    }

    @Test
    public void poolDropsUsedAndExpiredEntries() throws Exception {
        AdCachePoolManager manager = new AdCachePoolManager();
        FakeAd best = new FakeAd("CSJ", 300), later = new FakeAd("BAIDU", 200), gone = new FakeAd("GDT", 100);
        manager.addAd(best);
        manager.addAd(later);
        manager.addAd(gone);
        // Expiry is moved back after addAd, so the entry is accepted into the pool and only turns
        // stale before the first pick.
        gone.expireTime = System.currentTimeMillis() - 1;
        assertTrue(manager.hasAvailableAd());

        // The sizes asserted below fit getBestAd dropping expired and already used entries before
        // it picks, then marking its pick used. Three entries become two here, and the used 200
        // entry disappears on the call that returns null.
        assertSame(best, manager.getBestAd());
        // The expired entry is gone; the shown one stays, marked used, until the next cleanup.
        assertEquals(2, poolOf(manager).size());
        manager.cleanup();
        assertEquals(1, poolOf(manager).size());
        assertSame(later, manager.getBestAd());
        assertNull(manager.getBestAd());
        assertEquals(0, poolOf(manager).size());
        assertFalse(manager.hasAvailableAd());
    }

    static List<?> poolOf(AdCachePoolManager manager) throws Exception {
        // adPool has no getter, so the field is looked up by name; renaming it makes this throw
        // NoSuchFieldException.
        Field f = AdCachePoolManager.class.getDeclaredField("adPool");
        f.setAccessible(true);
        return (List<?>) f.get(manager);
    }

    private static List<AdCacheEntry> entries(RewardAdInterface... ads) {
        List<AdCacheEntry> out = new ArrayList<>();
        for (RewardAdInterface ad : ads) out.add(new AdCacheEntry(ad, System.currentTimeMillis(), false));
        return out;
    }

    /** A loaded ad of one platform at one eCPM. */
    private static class FakeAd implements RewardAdInterface {
        final String platform;
        final int ecpm;
        long expireTime = System.currentTimeMillis() + 60_000;

        FakeAd(String platform, int ecpm) {
            this.platform = platform;
            this.ecpm = ecpm;
        }

        @Override public void loadAd(Context context, AdLoadCallback callback) { }
        @Override public RewardAdInterface init(Context context) { return this; }
        @Override public int getECPM() { return ecpm; }
        @Override public String getPlatform() { return platform; }
        @Override public void showAd(Activity activity, AdShowCallback callback) { }
        @Override public boolean isAdAvailable() { return true; }
        @Override public long getExpireTime() { return expireTime; }
        @Override public String getRandomId() { return platform + ecpm; }
    }
}
