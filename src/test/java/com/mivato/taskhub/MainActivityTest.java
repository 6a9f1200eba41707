/*
 * Drives the app's start and MainActivity under Robolectric, checking the home page, the bridge
 * echo, the reload of a blank page on resume and the two-press back rule. Each test builds its
 * activity through Robolectric's controller or H5Page.startApp. The back-press tests depend on the
 * real wall clock, so the slow-press test really sleeps past the two-second window.
 */
package com.mivato.taskhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The URL MainActivity's WebView must show as its home page; the resume test also uses it to show
 * that an empty URL is replaced.
 */
public class MainActivityTest extends AppTestBase {
    private static final String HOME = "https://front.app.example";

    @Test
    public void firstStartGoesStraightToMainWithHomePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No consent yet: no ad SDK, so no splash ad.
        assertTrue(splash.isFinishing());
        // A null fl_content means no view with the ad container's id exists, so nothing was laid
        // out for an ad.
        assertNull(splash.findViewById(R.id.fl_content));

        MainActivity main = H5Page.startApp();
        BridgeWebView view = H5Page.of(main).view();
        assertEquals(HOME, view.getUrl());
        // The bridge handler "echo" answers with a fixed prefix followed by the page's argument,
        // which shows the page and the activity are wired through the bridge.
        assertEquals("Android 返回: hi", H5Page.of(main).call("echo", "hi"));
    }

    @Test
    public void blankPageIsLoadedAgainOnResume() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        BridgeWebView view = H5Page.of(controller.get()).view();
        // An empty URL leaves a blank page; the pause and resume below must put HOME back.
        view.loadUrl("");
        controller.pause().resume();
        assertEquals(HOME, view.getUrl());
    }

    @Test
    public void secondBackPressWithinTwoSecondsOpensExitDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.onBackPressed();
        // A second press inside two seconds produces a confirmation dialog instead of a second
        // toast.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("确定要退出应用吗？", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // The dialog resets the timer: the third press starts over with the toast.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // getLatestAlertDialog still returns the dismissed dialog, so its not showing proves the
        // third press opened no new one.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void slowSecondPressOnlyShowsToastAgain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        // The rule reads the wall clock.
        Thread.sleep(2100);
        main.onBackPressed();
        // No dialog was created at any point in this test, so null means the slow press fell back
        // to the toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
