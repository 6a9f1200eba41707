/*
 * Lets the web page start a QR scan and check camera permission through two bridge handlers,
 * "scanQRCode" and "checkCameraPermission". A scan runs only once camera permission is granted.
 * Otherwise the request goes through PermissionTransparentActivity, and the host activity must
 * forward its onActivityResult here so the scan can resume, an error can be returned, or a
 * settings dialog can be shown. The page callback waiting on that round trip is kept in
 * currentHandler, which the handler lambda, onActivityResult, the denial dialog and
 * openAppSettings all share; it is set to null once an error is sent back.
 */
package com.mivato.taskhub.webView.handler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivato.taskhub.PermissionTransparentActivity;
import com.mivato.taskhub.utils.H5RespUtil;
import com.mivato.taskhub.utils.ScanQRCodeHelper;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

public class ScanQRCodeJsHandler implements JsHandlerRegistrar {

    /**
     * Passed to PermissionTransparentActivity.launch and expected back as the "extra_request_code"
     * extra; onRequestPermissionsResult also matches it.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    /**
     * Request code that onActivityResult treats as a result coming back from the permission
     * activity.
     */
    private static final int PERMISSION_TRANSPARENT_REQUEST_CODE = 1002;
    /**
     * Set by registerHandlers; every method that reads it assumes registration has already
     * happened.
     */
    private Activity activity;
    /**
     * Page callback waiting on the permission round trip; each scanQRCode call overwrites it, so
     * only the latest request receives the permission outcome.
     */
    private CallBackFunction currentHandler;

    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        this.activity = activity;

        // 注册 H5 → JS 的 Handler
        webView.registerHandler("scanQRCode", (data, function) -> {
            // Stored before the permission check so onActivityResult can still answer this request
            // after the permission activity returns.
            this.currentHandler = function;

            if (!hasCameraPermission(activity)) {
                requestCameraPermission(activity, function);
                return;
            }

            // Permission already granted, so the scan starts at once; currentHandler is left set
            // on this path.
            executeScan(activity, function);
        });

        // Reports the current grant state without prompting the user.
        webView.registerHandler("checkCameraPermission", (data, function) -> {
            boolean hasPermission = hasCameraPermission(activity);
            function.onCallBack(H5RespUtil.success("hasPermission", hasPermission));
        });
    }

    /**
     * Must be called from the host activity's onActivityResult; it resumes a pending scan from the
     * permission result, then hands every result to ScanQRCodeHelper.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Daji", "ScanQRCodeJsHandler onActivityResult requestCode: " + requestCode);
        // The permission block runs only for an OK result with a non-null intent; any other result
        // skips straight to the helper call below.
        if (requestCode == PERMISSION_TRANSPARENT_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String permission = data.getStringExtra("extra_permission");
            // The -1 default never equals 200, so a result without this extra is ignored.
            int permissionRequestCode = data.getIntExtra("extra_request_code", -1);
            boolean isGranted = data.getBooleanExtra("isGranted", false);
            boolean isPermanentlyDenied = data.getBooleanExtra("isPermanentlyDenied", false);

            if (permissionRequestCode == CAMERA_PERMISSION_REQUEST_CODE && currentHandler != null) {
                if (isGranted) {
                    // Permission is now granted, so the saved callback is reused for the actual
                    // scan.
                    executeScan(activity, currentHandler);
                } else if (isPermanentlyDenied) {
                    handlePermanentDenial();
                } else {
                    activity.runOnUiThread(() -> {
                        currentHandler.onCallBack(H5RespUtil.error("相机权限被拒绝"));
                    });
                    currentHandler = null;
                }
            }
        }
        // Runs for every result, whether or not the permission block above matched.
        ScanQRCodeHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both scan outcomes are posted to the UI thread before the page callback runs, whichever
     * thread the helper reports on.
     */
    private void executeScan(Activity activity, CallBackFunction function) {
        ScanQRCodeHelper.getInstance().scan(activity, new ScanQRCodeHelper.ScanCallback() {
            @Override
            public void onSuccess(String result) {
                activity.runOnUiThread(() -> {
                    String callbackJson = H5RespUtil.success("qrResult", result);
                    Log.i("Daji", "扫码成功，回调H5: " + callbackJson);
                    function.onCallBack(callbackJson);
                });
            }

            @Override
            public void onFailed(String errorMsg) {
                activity.runOnUiThread(() -> {
                    Log.i("Daji", "扫码失败: " + errorMsg);
                    function.onCallBack(H5RespUtil.error(errorMsg));
                });
            }
        });

    }

    /**
     * True only when permission is missing and the system would not show a rationale. For example,
     * not granted with rationale false returns true. A null or finishing activity returns false.
     */
    private boolean isHasPermanentlyDenied() {
        if (activity != null && !activity.isFinishing()) {
            boolean hasPermission = hasCameraPermission(activity);

            // 检查是否永久拒绝
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.CAMERA);

            Log.i("Daji", "isHasPermanentlyDenied: hasPermission=" + hasPermission +
                    ", shouldShowRationale=" + shouldShowRationale);
            return !hasPermission && !shouldShowRationale;
        }
        return false;
    }

    /**
     * Also used by checkCameraPermission, so the page and the scan gate see the same check.
     */
    public boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    // 权限请求分发方法
    private void requestCameraPermission(Activity activity, CallBackFunction function) {
        // 检查是否需要解释权限
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // 显示权限解释弹窗
            new AlertDialog.Builder(activity)
                    .setTitle("需要相机权限")
                    .setMessage("请允许相机权限以使用扫码功能")
                    .setPositiveButton("允许", (dialog, which) -> {
                        // 通过透明Activity请求权限
                        startCameraLaunch(activity);
                    })
                    .setNegativeButton("拒绝", (dialog, which) -> {
                        // Answers through the function passed in, not through currentHandler, and
                        // leaves currentHandler set.
                        function.onCallBack(H5RespUtil.error("用户拒绝相机权限"));
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // 通过透明Activity直接请求权限
            startCameraLaunch(activity);
        }
    }

    private void startCameraLaunch(Activity activity) {
        // The title and message go to the transparent activity, and CAMERA_PERMISSION_REQUEST_CODE
        // comes back in its result extras.
        PermissionTransparentActivity.launch(activity,
                Manifest.permission.CAMERA,
                "相机权限说明",
                "相机权限用于扫描二维码或条形码，绑定好友推荐关系等。",
                CAMERA_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Shown only while the activity is alive. The dialog cannot be cancelled, so one of its two
     * buttons settles the pending callback.
     */
    private void handlePermanentDenial() {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要相机权限")
                    .setMessage("您已拒绝相机权限且勾选了\"不再询问\"，如需使用该功能：\n" +
                            "1. 点击\"去设置\"\n" +
                            "2. 找到本应用\n" +
                            "3. 开启相机权限")
                    .setPositiveButton("去设置", (dialog, which) -> {
                        // openAppSettings also sends the page its error reply.
                        openAppSettings();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        // Guarded because the callback may already have been answered and cleared.
                        if (currentHandler != null) {
                            activity.runOnUiThread(() -> {
                                currentHandler.onCallBack(H5RespUtil.error("相机权限被永久拒绝"));
                            });
                            currentHandler = null;
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The page gets its error straight after the settings screen opens; it does not wait for
        // the user to come back.
        activity.startActivity(intent);

        // 返回错误信息给H5
        if (currentHandler != null) {
            activity.runOnUiThread(() -> {
                currentHandler.onCallBack(H5RespUtil.error(
                        "请前往设置开启相机权限"));
            });
            currentHandler = null;
        }
    }

    // 处理系统权限请求回调
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Acts only when the code matches and a callback is pending. It reports whether permission
        // was granted, not a scan result.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && currentHandler != null) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread(() -> {
                    currentHandler.onCallBack(H5RespUtil.success("permissionGranted", true));
                });
            } else {
                activity.runOnUiThread(() -> {
                    currentHandler.onCallBack(H5RespUtil.error("相机权限被拒绝"));
                });
            }
            // Cleared in both branches so a later result cannot answer the same request twice.
            currentHandler = null;
        }
    }
}
