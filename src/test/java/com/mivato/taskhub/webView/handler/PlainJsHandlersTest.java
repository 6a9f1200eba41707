/*
 * Calls five plain bridge handlers from the page and checks their answers and side effects. Each
 * test starts the app through H5Page.startApp and reads results from the view's shadow, toasts,
 * the package manager, CsjAdInitManager and UserPrefs. The consent test also resets statics and
 * reruns the application's onCreate. This shows that stored consent and the ad SDK start survive a
 * restart.
 */
package com.mivato.taskhub.webView.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.H5Page;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.ad.ads.CsjAdInitManager;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;
import com.mivato.taskhub.utils.UserPrefs;
import com.mivato.taskhub.webView.WebViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** echo, refreshPage, isMeituanInstalled, agreePrivacy and setUserId, called by the page. */
public class PlainJsHandlersTest extends AppTestBase {

    @Test
    public void echoAnswersOnNewAndPreloadedView() throws Exception {
        MainActivity first = H5Page.startApp();
        assertEquals("Android 返回: hi", H5Page.of(first).call("echo", "hi"));

        // The view SplashActivity preloads is built on the application context.
        BridgeWebView preloaded = WebViewManager.getInstance(first).createAndPreloadWebView();
        // The next MainActivity must take this exact view rather than build its own. The bridge
        // must still answer on it, even though its context is the application rather than an
        // activity.
        assertSame(RuntimeEnvironment.getApplication(), preloaded.getContext());
        H5Page page = H5Page.of(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertSame(preloaded, page.view());
        assertEquals("Android 返回: again", page.call("echo", "again"));
    }

    @Test
    public void refreshPageReloadsOnlyWhenConnected() {
        H5Page page = H5Page.of(H5Page.startApp());
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A wait of 0 returns null at once, so the effect is read from the view's reload count
        // instead of from an answer.
        assertNull(page.call("refreshPage", null, 0));
        assertEquals(1, shadowOf(page.view()).getReloadInvocations());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // When disconnected the count stays at 1, so no reload happened, and a network-unavailable
        // toast is shown instead.
        assertNull(page.call("refreshPage", null, 0));
        assertEquals(1, shadowOf(page.view()).getReloadInvocations());
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isMeituanInstalledFollowsThePackage() throws Exception {
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);
        // Only the package entry is checked: once com.sankuai.meituan is registered the answer
        // flips to success=true.
        assertFalse(new JSONObject(page.call("isMeituanInstalled", null)).getBoolean("success"));

        PackageInfo meituan = new PackageInfo();
        meituan.packageName = "com.sankuai.meituan";
        shadowOf(main.getPackageManager()).installPackage(meituan);
        assertTrue(new JSONObject(page.call("isMeituanInstalled", null)).getBoolean("success"));
    }

    @Test
    public void agreePrivacyStoresConsentAndStartsAdSdk() throws Exception {
        H5Page page = H5Page.of(H5Page.startApp());
        assertFalse(CsjAdInitManager.isInitialized());

        assertEquals("用户已同意隐私协议", page.call("agreePrivacy", "{}"));
        // The looper is idled before the check, so any posted part of the SDK start has run by
        // then.
        page.idle();
        assertTrue(CsjAdInitManager.isInitialized());

        // A new start of the app: fresh singletons, MyApp.onCreate again, splash -> main.
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        H5Page.startApp();
        assertTrue(PrivacyPolicyHelper.getInstance(app).isAgreed());
        assertTrue(CsjAdInitManager.isInitialized());
    }

    @Test
    public void setUserIdStoresIdOrRejectsBadData() {
        H5Page page = H5Page.of(H5Page.startApp());
        assertEquals("success", page.call("setUserId", "{\"userId\":\"u42\"}"));
        assertEquals("u42", UserPrefs.getUserId());

        // Text that is not JSON and JSON without a userId key get the same error, and neither
        // overwrites the stored u42.
        assertEquals("error: invalid data format", page.call("setUserId", "not json"));
        assertEquals("error: invalid data format", page.call("setUserId", "{\"id\":\"u7\"}"));
        assertEquals("u42", UserPrefs.getUserId());
    }
}
