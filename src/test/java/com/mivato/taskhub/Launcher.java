/*
 * Runs the app under Robolectric from its launcher activity to MainActivity and prints what
 * happened. start resolves the manifest's launcher activity and then loops: it builds and sets up
 * the activity for the current intent, takes the next intent the application started, and if there
 * is none yet, advances the main looper one second at a time for up to ten seconds. When
 * MainActivity appears, its first content child is kept as the page. The loop ends when no further
 * activity is started or after 60 steps.
 */
package com.mivato.taskhub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start command (README): Robolectric plays Android. It creates the manifest's application, starts the
 * manifest's launcher activity, follows every activity the app starts until MainActivity shows the bridge
 * WebView with the home page loaded, and prints the app's log. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // resolveActivity gives only the class name; setClassName makes the intent explicit, so
        // getComponent in the loop is not null.
        intent.setClassName(app, launcher.activityInfo.name);

        WebView page = null;
        for (int step = 0; intent != null && step < 60; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Activity: " + cls.getSimpleName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            intent = shadowOf(app).getNextStartedActivity();
            // Ten one-second idles give an activity that starts the next one after a delay the
            // time to do so.
            for (int wait = 0; intent == null && wait < 10; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (activity instanceof MainActivity) {
                // Overwritten if MainActivity is built again, so the page of the last MainActivity
                // is the one printed.
                page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            }
        }
        if (page == null) {
            throw new AssertionError("MainActivity did not show the bridge WebView");
        }
        System.out.println("MainActivity shows " + page.getClass().getSimpleName() + ", page: " + page.getUrl());
        System.out.println("---- app log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        }
    }
}
