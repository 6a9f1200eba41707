/*
 * Tests the page's file input from end to end: the chrome client's onShowFileChooser opens
 * MainActivity's picker dialog, an item starts the camera or the gallery for a result, and
 * MainActivity's result and permission handlers hand a Uri array or null back to the
 * ValueCallback, which here appends to the page list. Within a test, openPicker creates one
 * MainActivity and reuses it, and the size of page proves each request was answered exactly once.
 * FileProvider's static root cache is cleared before each test. One test checks that low memory
 * destroys the preloaded WebView while the visible one and the location bridge keep working.
 */
package com.mivato.taskhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.mivato.taskhub.webView.CustomWebChromeClient;
import com.mivato.taskhub.webView.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A page's file input through MainActivity's chrome client and bottom picker; low memory. */
public class PageFileInputTest extends AppTestBase {
    /**
     * A few fixed bytes used as image content, both for the gallery stream and for the camera
     * photo; unlike the empty file, it is not rejected.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00, 0x10};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every answer the page's file input receives, in order; a null entry is a cancelled or failed
     * request.
     */
    private final List<Uri[]> page = new ArrayList<>();
    /**
     * The callback handed to onShowFileChooser: each call appends its argument, so page.size()
     * counts how often the app answered.
     */
    private final ValueCallback<Uri[]> fileInput = page::add;
    /**
     * Set by openPicker on first use, or directly by the low-memory test.
     */
    private MainActivity main;

    /** FileProvider keeps each authority's roots in a static map: drop the last test's folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private, so it is read by reflection; clearing it makes FileProvider build
        // its roots again from the current test's app directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void galleryHandsThePickedImageToThePage() {
        // With the gallery permission granted, choosing the gallery starts it directly, with no
        // permission request in between.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AlertDialog picker = openPicker();
        assertArrayEquals(new CharSequence[]{"拍照", "从相册选择"}, shadowOf(picker).getItems());
        // Item 1 is the gallery choice, following the item order asserted above.
        shadowOf(picker).clickOnItem(1);

        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // Any content Uri will do; the shadow content resolver serves its bytes from the supplier
        // registered below.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The provider streams the image through a channel, which reports no bytes available.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(JPEG))));
        // receiveResult calls MainActivity.onActivityResult with the request code the app used to
        // start the gallery, as a real gallery app's answer would.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Exactly one answer, holding only the picked Uri.
        assertEquals(1, page.size());
        assertArrayEquals(new Uri[]{picked}, page.get(0));

        // An older WebView's file input waits on a single Uri.
        List<Uri> legacy = new ArrayList<>();
        // openFileChooser is the single-Uri entry point; it opens the same picker, and its gallery
        // result must reach legacy as one Uri.
        BridgeWebView view = H5Page.of(main).view();
        ((CustomWebChromeClient) shadowOf(view).getWebChromeClient()).openFileChooser(legacy::add, "image/*");
        // The picker opened by openFileChooser is now the latest dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of(picked), legacy);
    }

    @Test
    public void cameraHandsThePhotosFileProviderUriToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Item 0 is the camera choice; CAMERA was granted above, so the capture intent starts with
        // no permission request.
        shadowOf(openPicker()).clickOnItem(0);

        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app passes a Uri under its own FileProvider authority for the camera to write into.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.mivato.taskhub.fileprovider", output.getAuthority());
        // The camera writes the file itself; the app learns nothing more about it than the Uri it
        // made.
        takePhoto(output);
        // The result carries no data Intent, so the Uri that reaches the page must be the one the
        // app created for EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertEquals(1, page.size());
        assertArrayEquals(new Uri[]{output}, page.get(0));
    }

    @Test
    public void cancelHandsNullToThePage() {
        // Cancelling the picker with its negative button must still answer the file input, here
        // with null.
        openPicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        H5Page.of(main).idle();
        assertEquals(1, page.size());
        assertNull(page.get(0));
    }

    @Test
    public void lowMemoryDropsThePreloadedWebView() {
        main = H5Page.startApp();
        WebViewManager manager = WebViewManager.getInstance(main);
        BridgeWebView preloaded = manager.createAndPreloadWebView();

        // onLowMemory on the Application reaches the manager; the checks below show it destroys
        // only the preloaded view and drops the manager's reference to it.
        app.onLowMemory();
        assertTrue(shadowOf(preloaded).wasDestroyCalled());
        assertNull(manager.getPreloadedWebView());
        assertFalse(shadowOf(H5Page.of(main).view()).wasDestroyCalled());
        // The location helper it also stopped still serves the page.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix set as the last known location, which the getLocation bridge handler must
        // report.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        String answer = H5Page.of(main).call("getLocation", "{}");
        // The answer is passed as the failure message, so a mismatch shows the whole JSON text.
        assertTrue(answer, answer.contains("\"latitude\":22.5"));
    }

    @Test
    public void failedOrForeignResultsHandNullToThePage() throws Exception {
        // Both permissions are granted up front, so each picker choice below starts its activity
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // The camera is left without a photo: the half-written file is removed.
        shadowOf(openPicker()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The file exists before the cancelled result arrives, so its absence afterwards shows the
        // app deleted it.
        File photo = takePhoto(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
        // The gallery answers OK but with nothing picked.
        shadowOf(openPicker()).clickOnItem(1);
        // RESULT_OK with a null data Intent gives the second null answer.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The gallery hands back an empty file.
        shadowOf(openPicker()).clickOnItem(1);
        Uri empty = Uri.parse("content://media/external/images/media/0");
        // A zero-byte stream: the app rejects it with a toast and answers null, the third answer.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(empty, () -> new ByteArrayInputStream(new byte[0]));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(empty));
        assertEquals("无效的图片文件", ShadowToast.getTextOfLatestToast());
        // Another request's result arrives while the picker waits.
        openPicker();
        main.onActivityResult(12345, Activity.RESULT_OK, new Intent());

        // Four requests and four answers: one for each failure, none dropped and none doubled.
        assertEquals(4, page.size());
        for (Uri[] answer : page) {
            assertNull(answer);
        }
    }

    @Test
    public void deniedCameraHandsNullAndPointsToSettings() {
        // CAMERA is not granted here, so choosing the camera asks for the permission instead of
        // starting the camera.
        shadowOf(openPicker()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(CustomWebChromeClient.CAMERA_PERMISSION_CODE, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The denial must answer the waiting file input with null, show a toast and open a dialog
        // that points to the app's settings.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(1, page.size());
        assertNull(page.get(0));
        assertEquals("需要相机权限才能拍照", ShadowToast.getTextOfLatestToast());
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请在设置中开启相机权限", shadowOf(settings).getMessage().toString());
    }

    /** The page's file input opens: the chrome client shows MainActivity's bottom picker. */
    private AlertDialog openPicker() {
        // Only the first call creates the activity; later calls in the same test reuse it.
        if (main == null) {
            main = H5Page.startApp();
        }
        BridgeWebView view = H5Page.of(main).view();
        CustomWebChromeClient chrome = (CustomWebChromeClient) shadowOf(view).getWebChromeClient();
        // Returning true tells the WebView that the app will call fileInput itself later.
        assertTrue(chrome.onShowFileChooser(view, fileInput, null));
        // The picker must be the newest dialog right after onShowFileChooser returns.
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertEquals("选择图片来源", shadowOf(picker).getTitle().toString());
        return picker;
    }

    /** The camera app's part: writes the photo where EXTRA_OUTPUT points (the app's Pictures). */
    private File takePhoto(Uri output) throws Exception {
        // Only the Uri's last segment is used, as the file name under that directory, which relies
        // on the app's provider mapping its Uris there.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Non-empty bytes, unlike the empty file that the gallery test shows is rejected.
            out.write(JPEG);
        }
        return photo;
    }
}
