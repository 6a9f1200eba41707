/*
 * Drives the page's checkCameraPermission and scanQRCode calls from app start to the page's
 * answer. FrameCamera replaces the camera so every one-shot preview request gets a frame showing a
 * QR code of a chosen text. The permission paths run through Robolectric's grant and deny calls,
 * the rationale flag and the dialogs' buttons. askCamera plays the PermissionTransparentActivity
 * round trip, click presses a button on the camera dialog, and each outcome is read as the last
 * answer the page got. A result reaches the page only after the started activity's result is
 * handed back to MainActivity.
 */
package com.mivato.taskhub.webView.qrcode;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.H5Page;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.PermissionTransparentActivity;
import com.mivato.taskhub.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * checkCameraPermission and scanQRCode from the app's start: the page's part through the bridge,
 * the user's through Robolectric's permissions and dialogs, the camera's through FrameCamera.
 */
@Config(shadows = QRCodeScanTest.FrameCamera.class)
public class QRCodeScanTest extends AppTestBase {

    /** The camera: each one-shot preview request gets one NV21 frame showing a QR code of text. */
    @Implements(Camera.class)
    public static class FrameCamera extends ShadowCamera {
        /**
         * Volatile because the test thread writes it while frame reads it on whichever thread made
         * the preview request.
         */
        static volatile String text;

        @Implementation
        @Override
        protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
            // super records the callback that invokePreviewCallback later delivers to. The frame
            // is posted to the requesting thread's looper, so it arrives after this call returns,
            // one frame per request.
            super.setOneShotPreviewCallback(cb);
            Camera.Size size = getParameters().getPreviewSize();
            new Handler(Looper.myLooper()).post(() -> invokePreviewCallback(frame(size.width, size.height)));
        }

        /** Luminance: the code centred, half the short side; chroma grey. */
        static byte[] frame(int w, int h) {
            // The code is a square half the short side wide, centred. For a 640x480 preview: side
            // 240, left 200, top 120.
            int side = Math.min(w, h) / 2, left = (w - side) / 2, top = (h - side) / 2;
            BitMatrix qr;
            try {
                qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            } catch (WriterException e) {
                throw new IllegalStateException(e);
            }
            // NV21 holds w*h luminance bytes followed by w*h/2 interleaved chroma bytes. For
            // 640x480 that is 307200 + 153600 = 460800 bytes. Chroma set to 128 is neutral, so
            // only luminance carries the code.
            byte[] nv21 = new byte[w * h * 3 / 2];
            Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean dark = x >= left && y >= top && x < left + side && y < top + side
                            && qr.get(x - left, y - top);
                    // Dark modules become 0, everything else, including the border around the
                    // square, 255.
                    nv21[y * w + x] = (byte) (dark ? 0 : 255);
                }
            }
            return nv21;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers one back-facing camera at id 0, turned 90 degrees, so the scanner has a camera
        // to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the beep on a successful scan
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void checkCameraPermissionAnswersWhetherTheCameraIsAllowed() throws Exception {
        H5Page page = H5Page.of(H5Page.startApp());
        // Granting CAMERA on the shadow application is enough to flip the answer; no dialog is
        // involved.
        assertFalse(data(page.call("checkCameraPermission", "{}")).getBoolean("hasPermission"));
        shadowOf(app).grantPermissions(CAMERA);
        assertTrue(data(page.call("checkCameraPermission", "{}")).getBoolean("hasPermission"));
    }

    @Test
    public void scanQRCodeWithTheCameraAllowedAnswersTheTextOfTheCodeInFront() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);
        // A wait of 0 returns null because the answer only comes once the scanner activity
        // returns; its start is then read from MainActivity's shadow.
        assertNull(page.call("scanQRCode", "{}", 0));

        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // A fresh random text each run, so a matching answer can only have come from decoding this
        // frame.
        FrameCamera.text = "taskhub-" + UUID.randomUUID();
        ActivityController<QRCodeScannerActivity> c =
                Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup();
        QRCodeScannerActivity scanner = c.get();
        // TextureView gets no surface under Robolectric: hand it one.
        DecoratedBarcodeView view = scanner.findViewById(R.id.zxing_barcode_scanner);
        // The TextureView is taken as the barcode view's first child; the cast fails if the layout
        // changes.
        TextureView texture = (TextureView) view.getBarcodeView().getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        // The main looper advances in 20 ms steps with 5 ms real sleeps between them. Work on
        // other threads thus gets wall-clock time too, until the scanner finishes or 20 s pass.
        for (long end = System.currentTimeMillis() + 20000;
             !scanner.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's own result code and intent go back to MainActivity, which then answers the
        // page with qrResult.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(FrameCamera.text, data(lastAnswer(page)).getString("qrResult"));
        c.pause().stop().destroy();
    }

    @Test
    public void withoutPermissionTheTransparentActivityAsksThenScansOrAnswersTheDenial() throws Exception {
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);
        assertNull(page.call("scanQRCode", "{}", 0));
        // Without the permission, scanQRCode starts PermissionTransparentActivity; askCamera
        // answers it with allow.
        askCamera(main, true);

        // allowed: the scanner opens; the user leaves it with its back button
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        ActivityController<QRCodeScannerActivity> c =
                Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup();
        TextView back = c.get().findViewById(R.id.btn_back);
        assertEquals("返回", back.getText().toString());
        // Back is the cancel path. The scanner finishes, and its result, passed on unchanged,
        // makes MainActivity answer with a failure message.
        back.performClick();
        assertTrue(c.get().isFinishing());
        shadowOf(main).receiveResult(scan.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        assertEquals("用户取消或扫码失败", message(lastAnswer(page)));
        c.pause().stop().destroy();

        // denied (may be asked again)
        shadowOf(app).denyPermissions(CAMERA);
        assertNull(page.call("scanQRCode", "{}", 0));
        rationale(true);
        askCamera(main, false);
        assertEquals("相机权限被拒绝", message(lastAnswer(page)));
    }

    @Test
    public void aRationaleDialogAsksFirstWhenTheUserDeniedBefore() throws Exception {
        // Set before the app starts, so the first scanQRCode already sees an earlier denial and
        // shows the camera dialog before any permission request.
        rationale(true);
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);

        assertNull(page.call("scanQRCode", "{}", 0));
        // The negative button answers the refusal without ever requesting the permission.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("用户拒绝相机权限", message(lastAnswer(page)));

        assertNull(page.call("scanQRCode", "{}", 0));
        // The positive button goes on to the transparent activity, which carries the permission in
        // extra_permission.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionTransparentActivity.PERMISSION_TRANSPARENT_REQUEST_CODE, ask.requestCode);
        assertEquals(CAMERA, ask.intent.getStringExtra("extra_permission"));
    }

    @Test
    public void aPermanentDenialOffersTheSettingsOrCancel() throws Exception {
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);

        assertNull(page.call("scanQRCode", "{}", 0));
        // Denied while rationale stays false counts as permanent, so the camera dialog offers the
        // settings instead.
        askCamera(main, false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("相机权限被永久拒绝", message(lastAnswer(page)));

        assertNull(page.call("scanQRCode", "{}", 0));
        askCamera(main, false);
        // Drains the recorded activity starts, so the next one read is the one the positive button
        // makes.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop the activities started so far
        }
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("请前往设置开启相机权限", message(lastAnswer(page)));
    }

    /** The transparent activity MainActivity started asks; the user answers; its result goes back. */
    private void askCamera(MainActivity main, boolean allow) {
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionTransparentActivity.PERMISSION_TRANSPARENT_REQUEST_CODE, ask.requestCode);
        PermissionTransparentActivity activity =
                Robolectric.buildActivity(PermissionTransparentActivity.class, ask.intent).setup().get();
        // Runs 100 ms of main-looper time so the activity has made its permission request before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CAMERA, request.requestedPermissions[0]);
        // The shadow grant state must agree with the answer, because later permission checks read
        // it rather than the result array.
        if (allow) {
            shadowOf(app).grantPermissions(CAMERA);
        } else {
            shadowOf(app).denyPermissions(CAMERA);
        }
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        assertTrue(activity.isFinishing());
        // After the result goes back to MainActivity, idling runs the follow-up, such as starting
        // the scanner or answering the page, before askCamera returns.
        shadowOf(main).receiveResult(ask.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the camera-permission one before a
        // button is pressed.
        assertEquals("需要相机权限", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's latest answer from native (H5Page.call has returned by then). */
    private static String lastAnswer(H5Page page) {
        List<String> answers = page.answers();
        // Throws if the page has had no answer yet.
        return answers.get(answers.size() - 1);
    }

    private static JSONObject data(String answer) throws Exception {
        return new JSONObject(answer).getJSONObject("data");
    }

    private static String message(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        // Every message read here must come from a failed answer.
        assertFalse(json.getBoolean("success"));
        return json.getString("message");
    }
}
