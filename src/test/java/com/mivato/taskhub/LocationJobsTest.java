/*
 * Drives the location bridge handlers through H5Page the way the web page would. Robolectric's
 * LocationManager shadow stands in for the device, and a geocoder shadow names each point by its
 * own coordinates. The tests cover the permission answer, the last-known fix and the better fixes
 * pushed later, the permission banner's request and result, the settings dialog after a permanent
 * denial, and continuous updates. The better-fix and same-place rules of LocationHelper are called
 * by reflection. Each test starts the app fresh, and AppTestBase resets the statics afterwards.
 */
package com.mivato.taskhub;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.mivato.taskhub.utils.LocationHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registers the geocoder shadow for every test in this class.
 */
@Config(shadows = LocationJobsTest.ShadowStreetGeocoder.class)
public class LocationJobsTest extends AppTestBase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the app's LocationManager; the tests enable providers, set
     * last-known fixes and simulate new fixes through it.
     */
    private final ShadowLocationManager device =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * The device's geocoder. ShadowGeocoder keeps its addresses per instance and the app makes a
     * new Geocoder on its own thread for every fix, so this one names each point by itself.
     */
    @Implements(Geocoder.class)
    public static class ShadowStreetGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present on the device.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            // The address line carries the coordinates, so assertFix can check that each answer
            // was geocoded from its own point, for example "南京东路 31.23,121.47".
            address.setAddressLine(0, "南京东路 " + latitude + "," + longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void isLocationPermissionReportsTheGrant() throws Exception {
        H5Page page = H5Page.of(H5Page.startApp());
        // Without the fine location grant the handler answers code 500; after the grant it answers
        // 200.
        assertEquals(500, new JSONObject(page.call("isLocationPermission", "")).getInt("code"));
        shadowOf(app).grantPermissions(FINE);
        assertEquals(200, new JSONObject(page.call("isLocationPermission", "")).getInt("code"));
    }

    @Test
    public void getLocationAnswersTheLastFixThenPushesBetterOnes() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        device.setProviderEnabled(NETWORK_PROVIDER, true);
        H5Page page = H5Page.of(H5Page.startApp());
        long now = System.currentTimeMillis();
        // Set after startup but before the call, so the GPS last-known fix becomes the immediate
        // answer.
        device.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.23, 121.47, 30, now));

        assertFix(new JSONObject(page.call("getLocation", "{}")), 31.23, 121.47, GPS_PROVIDER);
        assertFix(new JSONObject(page.call("getLocation", "{}")), 31.23, 121.47, GPS_PROVIDER);

        // This fix is 5 s newer and 10 m more accurate (20 m against 30 m), so it counts as better
        // and is pushed.
        device.simulateLocation(fix(NETWORK_PROVIDER, 31.24, 121.48, 20, now + 5000));
        // Two calls plus the simulated fix give three listenLocationChanged pushes in all.
        List<JSONObject> pushes = awaitPushes(page, 3);
        assertFix(new JSONObject(pushes.get(2).getString("data")), 31.24, 121.48, NETWORK_PROVIDER);
        // The live fix answers the newer request, not the first one.
        List<String> answered = page.answeredCalls();
        // Three answers: one for each call, and a third that reuses the second call's callback id.
        assertEquals(3, answered.size());
        assertEquals(answered.get(1), answered.get(2));
    }

    @Test
    public void withoutPermissionTheBannerAsksThenDenyPushes403AndAllowAnswers() throws Exception {
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);

        // With no grant there is no answer within 50 ms; instead MainActivity starts the
        // permission banner for a result.
        assertNull(page.call("getLocation", "{}", 50));
        // A denial arrives both as a 403 push and as a late answer to the call that is still
        // pending.
        handBack(main, answerBanner(main, PackageManager.PERMISSION_DENIED));
        JSONObject denied = new JSONObject(awaitPushes(page, 1).get(0).getString("data"));
        assertEquals(403, denied.getInt("code"));
        assertEquals("位置权限被拒绝", denied.getString("message"));
        assertEquals(403, new JSONObject(awaitAnswer(page, "位置权限被拒绝")).getInt("code"));

        assertNull(page.call("getLocation", "{}", 50));
        // The fix and the grant are in place before the banner reports granted, so the pending
        // call is answered with this fix.
        device.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 30.5, 114.3, 10, System.currentTimeMillis()));
        shadowOf(app).grantPermissions(FINE);
        handBack(main, answerBanner(main, PackageManager.PERMISSION_GRANTED));
        assertFix(new JSONObject(awaitAnswer(page, "latitude")), 30.5, 114.3, GPS_PROVIDER);
    }

    @Test
    public void flushLocationAsksFirstThenOffersTheSettingsPage() throws Exception {
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);

        // Never asked for yet: the banner asks, and a denial answers the call.
        assertNull(page.call("flushLocation", "{}", 50));
        handBack(main, answerBanner(main, PackageManager.PERMISSION_DENIED));
        assertEquals(403, new JSONObject(awaitAnswer(page, "位置权限被拒绝")).getInt("code"));

        // Asked and denied with no rationale due: "don't ask again", so the settings page.
        assertNull(page.call("flushLocation", "{}", 50));
        // After the first denial, the next call shows a dialog instead of the banner; its positive
        // button opens this package's details page in system settings.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("不再询问"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mivato.taskhub", settings.getDataString());

        // A third try: the negative button answers the pending call with code 500.
        assertNull(page.call("flushLocation", "{}", 50));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(500, new JSONObject(awaitAnswer(page, "权限被永久拒绝")).getInt("code"));
    }

    @Test
    public void startLocationUpdatesAnswersFixesUntilStopped() throws Exception {
        H5Page page = H5Page.of(H5Page.startApp());
        // Data that is not JSON is rejected at once with a parse-failure message, even though no
        // permission has been granted yet.
        assertEquals("参数解析失败",
                new JSONObject(page.call("startLocationUpdates", "not json")).getString("message"));

        shadowOf(app).grantPermissions(FINE);
        device.setProviderEnabled(NETWORK_PROVIDER, true);
        // With the grant in place the call gets no answer at first; it registers listeners on both
        // GPS and network, and the first fix then arrives as the call's answer and as one push.
        assertNull(page.call("startLocationUpdates", "{}", 50));
        assertFalse(device.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        assertFalse(device.getLocationUpdateListeners(NETWORK_PROVIDER).isEmpty());
        device.simulateLocation(fix(GPS_PROVIDER, 39.9, 116.4, 8, System.currentTimeMillis()));
        assertFix(new JSONObject(awaitAnswer(page, "latitude")), 39.9, 116.4, GPS_PROVIDER);
        assertEquals(1, page.pushes("listenLocationChanged").size());

        // Stop answers at once and removes the listeners from both providers.
        JSONObject stopped = new JSONObject(page.call("stopLocationUpdates", ""));
        assertEquals("位置监听已停止", stopped.getJSONObject("data").getString("message"));
        assertTrue(device.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        assertTrue(device.getLocationUpdateListeners(NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void theBannerReturnsTheOutcomeInItsExtras() {
        Intent ask = new Intent(app, PermissionTransparentActivity.class)
                .putExtra("extra_permission", FINE).putExtra("extra_request_code", 1001);
        PermissionTransparentActivity banner =
                Robolectric.buildActivity(PermissionTransparentActivity.class, ask).setup().get();
        // A result for request code 7 is ignored; the banner finishes only for its own code, 1001,
        // taken from the launch extras.
        banner.onRequestPermissionsResult(7, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(banner.isFinishing()); // another request's result

        // Empty arrays, which Android gives for an interrupted request, still finish the banner
        // with RESULT_OK; the getters default to true, so reading false proves the extras were
        // written as false.
        banner.onRequestPermissionsResult(1001, new String[0], new int[0]); // interrupted request
        assertTrue(banner.isFinishing());
        Intent result = shadowOf(banner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(banner).getResultCode());
        assertEquals(FINE, result.getStringExtra("extra_permission"));
        assertEquals(1001, result.getIntExtra("extra_request_code", -1));
        assertFalse(result.getBooleanExtra("isGranted", true));
        assertFalse(result.getBooleanExtra("isPermanentlyDenied", true));
    }

    @Test
    public void aBetterFixIsNewerMoreAccurateOrMovedAndNeverTheSamePlace() throws Exception {
        LocationHelper helper = new LocationHelper(app);
        Method better = LocationHelper.class.getDeclaredMethod("isBetterLocation", Location.class, Location.class);
        Method same = LocationHelper.class.getDeclaredMethod("isSameLocationSmart", Location.class, Location.class);
        better.setAccessible(true);
        same.setAccessible(true);
        // Reference fix: GPS, 30 m accuracy, time 100 000 ms.
        Location best = fix(GPS_PROVIDER, 31.0, 121.0, 30, 100_000);

        // With no current best, any candidate is better.
        assertEquals(true, better.invoke(helper, best, null));
        // metres north of best; 1 m is about 1/111000 of a degree
        assertEquals(false, better.invoke(helper, north(best, 0, 30, 60_000), best)); // same spot, much later
        assertEquals(true, better.invoke(helper, north(best, 100, 90, 3_001), best)); // > 3 s newer
        assertEquals(false, better.invoke(helper, north(best, 100, 5, -1), best));    // older
        assertEquals(true, better.invoke(helper, north(best, 10, 15, 500), best));    // 15 m better
        assertEquals(false, better.invoke(helper, north(best, 14, 25, 500), best));   // 5 m better, no move
        assertEquals(true, better.invoke(helper, north(best, 100, 25, 500), best));   // better and moved
        // A move of 100 m with worse accuracy (40 m against 30 m) must be more than 1.5 s newer: 1
        // 500 ms fails and 1 501 ms passes.
        assertEquals(false, better.invoke(helper, north(best, 100, 40, 1_500), best)); // moved, too soon
        assertEquals(true, better.invoke(helper, north(best, 100, 40, 1_501), best));  // moved, later

        // same place: within half the smaller accuracy (at least 2 m), or < 5 m within 2 s
        assertEquals(true, same.invoke(helper, north(best, 5.5, 12, 60_000), best));   // 30/12 -> 6 m
        // 6.5 m is past the 6 m threshold, which is half of the smaller accuracy, 12 m.
        assertEquals(false, same.invoke(helper, north(best, 6.5, 12, 60_000), best));
        // The smaller accuracy is 3 m, half of it is 1.5 m, which the 2 m floor raises to 2 m; 3 m
        // apart and 60 s later, so this is a different place.
        assertEquals(false, same.invoke(helper, north(best, 3, 3, 60_000), best));     // 3/30 -> 2 m
        // 1 999 ms earlier is within 2 s, and 3 m is under 5 m, so this counts as the same place
        // despite the 2 m threshold.
        assertEquals(true, same.invoke(helper, north(best, 3, 3, -1_999), best));      // < 2 s either way
        // Exactly 2 000 ms apart no longer counts as within 2 s.
        assertEquals(false, same.invoke(helper, north(best, 3, 3, 2_000), best));
    }

    /** The page's part of the banner: opens it as Android would, checks it and answers it. */
    private PermissionTransparentActivity answerBanner(MainActivity main, int answer) {
        // MainActivity must have started the banner for a result with its request code; the banner
        // is then built from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionTransparentActivity.PERMISSION_TRANSPARENT_REQUEST_CODE, started.requestCode);
        PermissionTransparentActivity banner = Robolectric.buildActivity(
                PermissionTransparentActivity.class, started.intent).setup().get();
        View top = banner.findViewById(R.id.top_permission_view);
        // The top view is checked after 100 ms of looper time, which lets any delayed showing of
        // the view run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("位置权限申请", ((TextView) top.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) top.findViewById(R.id.tv_message)).getText().toString().startsWith("位置权限："));

        ShadowActivity.PermissionsRequest asked = shadowOf(banner).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[]{FINE}, asked.requestedPermissions);
        // Answers the system permission request as Android would, with the request code the banner
        // used.
        banner.onRequestPermissionsResult(1001, new String[]{FINE}, new int[]{answer});
        assertTrue(banner.isFinishing());
        return banner;
    }

    private static void handBack(MainActivity main, PermissionTransparentActivity banner) {
        // Delivers the banner's result to MainActivity as an activity result, matched by the
        // intent that started the banner.
        shadowOf(main).receiveResult(banner.getIntent(),
                shadowOf(banner).getResultCode(), shadowOf(banner).getResultIntent());
    }

    private static List<JSONObject> awaitPushes(H5Page page, int count) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s, because fixes are geocoded on another thread; it
        // then asserts the exact count, so extra pushes also fail.
        for (int i = 0; i < 500 && page.pushes("listenLocationChanged").size() < count; i++) {
            Thread.sleep(10);
        }
        List<JSONObject> pushes = page.pushes("listenLocationChanged");
        assertEquals(count, pushes.size());
        return pushes;
    }

    /** An answer that came after the call returned (the page's callback runs whenever it comes). */
    private static String awaitAnswer(H5Page page, String containing) throws Exception {
        // Every round scans all answers so far, so an earlier answer that contains the text also
        // matches.
        for (int i = 0; i < 500; i++) {
            page.idle();
            for (String answer : page.answers()) {
                if (answer != null && answer.contains(containing)) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer with " + containing);
    }

    private static void assertFix(JSONObject json, double latitude, double longitude, String provider)
            throws Exception {
        assertEquals(latitude, json.getDouble("latitude"), 1e-9);
        assertEquals(longitude, json.getDouble("longitude"), 1e-9);
        // The address proves that the shadow geocoder was given this very point.
        assertEquals("南京东路 " + latitude + "," + longitude, json.getString("address"));
        assertEquals(provider, json.getString("provider"));
    }

    private static Location north(Location from, double metres, float accuracy, long later) {
        // Moves north only, at 111 000 m per degree of latitude; for example, 100 m adds about
        // 0.0009°.
        return fix(from.getProvider(), from.getLatitude() + metres / 111_000d, from.getLongitude(),
                accuracy, from.getTime() + later);
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
