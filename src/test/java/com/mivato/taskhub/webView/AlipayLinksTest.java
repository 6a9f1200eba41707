/*
 * Hands URLs straight to the page view's WebViewClient and checks what it does with each. Every
 * test starts the app afresh. open passes one URL to shouldOverrideUrlLoading and then runs the
 * main looper so posted work happens. install registers an app whose activity views a given
 * scheme, so intent resolution can find it. Outcomes are read from the started activities, the
 * latest alert dialog and the URL the view last loaded.
 */
package com.mivato.taskhub.webView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.H5Page;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** Links the page opens, taken by CustomWebViewClient: Alipay, its H5 cashier, Meituan. */
public class AlipayLinksTest extends AppTestBase {
    private MainActivity main;
    private H5Page page;
    private ShadowApplication app;

    @Before
    public void start() {
        main = H5Page.startApp();
        page = H5Page.of(main);
        app = shadowOf(main.getApplication());
        app.clearNextStartedActivities();
        // With checking on, starting an intent that no activity resolves fails instead of being
        // quietly recorded.
        app.checkActivities(true); // starting an activity nothing handles throws, as on a device
    }

    private boolean open(String url) {
        boolean taken = shadowOf(page.view()).getWebViewClient().shouldOverrideUrlLoading(page.view(), url);
        page.idle();
        return taken;
    }

    /** Installs an app with an activity that views links of the scheme. */
    private void install(String pkg, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.installPackage(info);
        ComponentName viewer = new ComponentName(pkg, pkg + ".LinkActivity");
        // The package alone does not make an ACTION_VIEW intent resolve; the activity also needs
        // this DEFAULT-category filter for the scheme.
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void alipayLinkOpensAlipayOrInstallDialog() {
        String link = "alipays://platformapi/startapp?appId=20000067";
        assertTrue(open(link));
        // The link is still taken, but nothing starts; an install dialog is shown instead.
        assertNull(app.getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf(dialog).getMessage().toString());

        install("com.eg.android.AlipayGphone", "alipays");
        assertTrue(open(link));
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
    }

    @Test
    public void alipayPayPageLoadsMerchantReturnUrl() throws Exception {
        String returnUrl = "https://shop.example/order/7?from=alipay";
        String pay = "https://mclient.alipay.com/cashier/mobilepay.htm?out_trade_no=7&return_url="
                + Uri.encode(returnUrl);
        // Without consent the page is not handed to Alipay's interception.
        open(pay);
        // Without consent the return value is not checked. The sleep and idle give background work
        // time to post a load, and the loaded URL must still not be the merchant's.
        Thread.sleep(100);
        page.idle();
        assertNotEquals(returnUrl, shadowOf(page.view()).getLastLoadedUrl());

        PrivacyPolicyHelper.getInstance(main).setAgreed(true);
        assertTrue(open(pay));
        // With consent the return_url load arrives asynchronously, so the last loaded URL is
        // polled for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!returnUrl.equals(shadowOf(page.view()).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            page.idle();
        }
        assertEquals(returnUrl, shadowOf(page.view()).getLastLoadedUrl());
    }

    @Test
    public void meituanLinkGoesToMeituanWhenPresent() {
        String link = "imeituan://www.meituan.com/home";
        // Even without Meituan the link is taken, so the view does not load it, yet no activity is
        // started.
        assertTrue(open(link)); // absent: dropped
        assertNull(app.getNextStartedActivity());

        install("com.sankuai.meituan", "imeituan");
        assertTrue(open(link));
        assertEquals(link, app.getNextStartedActivity().getDataString());
    }
}
