/*
 * Exposes location features to the web page over a JS bridge: registerHandlers binds five handler
 * names that check the fine-location permission, fetch a one-off location, or start and stop
 * continuous updates through the injected LocationHelper. When permission is missing, getLocation
 * and flushLocation keep the page's callback in currentLocationHandler and launch
 * PermissionTransparentActivity. Its result comes back through onActivityResult into
 * onRequestPermissionsResult, which either resumes with getLocationInternal or answers with a 403
 * denial. Location JSON is pushed to the page as listenLocationChanged events by
 * notifyH5LocationChanged, which needs currentWebView from registerHandlers.
 */
package com.mivato.taskhub.webView.handler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivato.taskhub.PermissionTransparentActivity;
import com.mivato.taskhub.utils.H5RespUtil;
import com.mivato.taskhub.utils.LocationHelper;
import com.mivato.taskhub.utils.SPUtil;
import com.mivato.taskhub.webView.JsHandlerRegistrar;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJsHandler implements JsHandlerRegistrar {
    /**
     * Captured by registerHandlers and used by the permission-result path and the dialogs instead
     * of a passed-in activity, so those paths see null until registration has run.
     */
    private Activity currentActivity;
    private BridgeWebView currentWebView;
    /**
     * Page callback waiting on a permission outcome; each getLocation or flushLocation call
     * overwrites it, so only the latest pending request is answered, and
     * onRequestPermissionsResult clears it once answered.
     */
    private CallBackFunction currentLocationHandler;
    private final LocationHelper locationHelper;
    // 权限请求码
    public static final int PERMISSION_TRANSPARENT_REQUEST_CODE = 1002;
    /**
     * The transparent activity's result must arrive under PERMISSION_TRANSPARENT_REQUEST_CODE and
     * carry this value in extra_request_code before it is treated as a location permission result.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    // Set once the location permission has been asked for, so flushLocation can tell "never asked"
    // from "don't ask again" (neither has a rationale due).
    private static final String KEY_LOCATION_PERMISSION_ASKED = "location_permission_asked";
    private ActivityResultLauncher<Intent> permissionResultLauncher;

    public LocationJsHandler(LocationHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    @Override
    public void registerHandlers(BridgeWebView webView, Activity activity) {
        currentActivity = activity;
        currentWebView = webView;
        Log.i("Daji", "注册位置信息处理handler");

        // Answers success or error from the current permission state alone and never prompts; like
        // most replies here, it is posted to the UI thread.
        webView.registerHandler("isLocationPermission", (data, function) -> {
            Log.i("Daji", "检查H5的位置权限");
            boolean hasPermission = LocationHelper.checkLocationPermission(activity);
            if (hasPermission) {
                activity.runOnUiThread(() -> function.onCallBack(H5RespUtil.success()));
            } else {
                activity.runOnUiThread(() -> function.onCallBack(H5RespUtil.error()));
            }
        });
        webView.registerHandler("getLocation", (data, function) -> {
            Log.i("Daji", "H5请求获取位置信息");
            // Stored before the permission check so a later permission result can reply to this
            // same call; on the granted path getLocationInternal answers through the function
            // directly.
            currentLocationHandler = function;
            if (!LocationHelper.checkLocationPermission(activity)) {
                Log.i("Daji", "当前没有位置权限");
                requestLocationPermission(activity);
                return;
            }
            getLocationInternal(activity, function);
        });
        // Differs from getLocation only when permission is missing, where flushLocationPermission
        // can route to the settings dialog instead of a request.
        webView.registerHandler("flushLocation", (data, function) -> {
            Log.i("Daji", "H5请求强制刷新位置信息");
            currentLocationHandler = function;
            if (!LocationHelper.checkLocationPermission(activity)) {
                Log.i("Daji", "当前没有位置权限");
                flushLocationPermission(activity);
                return;
            }
            getLocationInternal(activity, function);
        });
        webView.registerHandler("startLocationUpdates", (data, function) -> {
            Log.i("Daji", "H5请求启动位置监听");

            try {
                // 校验参数是否为合法 JSON
                JSONObject jsonData = new JSONObject(data);
                // Installs the same push listener as getLocationInternal, while the callback
                // passed below answers this call; unlike getLocation, no permission check precedes
                // it.
                locationHelper.setLocationChangedListener(this::notifyH5LocationChanged);
                locationHelper.startMultiSourceLocationUpdates(
                        activity,
                        new LocationHelper.H5LocationCallback() {
                            @Override
                            public void onSuccess(double longitude, double latitude, String address, String provider) {
                                String json = LocationHelper.locationToJson(longitude, latitude, address, provider);
                                Log.i("LocationHelper", "onSuccess: " + json);
                                activity.runOnUiThread(() -> function.onCallBack(json));
                            }

                            @Override
                            public void onFailure(String error) {
                                Log.e("LocationHelper", "onFailure: " + error);
                                activity.runOnUiThread(() ->
                                        function.onCallBack(H5RespUtil.error(error))
                                );
                            }
                        }

                );
            } catch (JSONException e) {
                // Replied directly on the bridge's calling thread, without runOnUiThread.
                function.onCallBack(H5RespUtil.error("参数解析失败"));
            }
        });
        webView.registerHandler("stopLocationUpdates", (data, function) -> {
            // Also replies synchronously on the calling thread, with a fixed success message.
            locationHelper.stopAllLocationUpdates();
            function.onCallBack(H5RespUtil.success("message", "位置监听已停止"));
        });
    }

    /**
     * Depends on currentWebView from registerHandlers; the page's acknowledgement is only logged.
     * onRequestPermissionsResult also sends denial JSON through here, so page listeners receive
     * error payloads as well as locations.
     */
    private void notifyH5LocationChanged(String locationJson) {
        Log.i("Daji", "notifyH5LocationChanged: " + locationJson);
        currentWebView.callHandler("listenLocationChanged", locationJson, data -> {
            Log.i("Daji", "H5确认收到定位更新" + locationJson);
        });
    }

    /**
     * Answers one call with either location JSON from locationToJson or an H5RespUtil error, both
     * on the UI thread, and reinstalls the push listener first.
     */
    private void getLocationInternal(Activity activity, CallBackFunction function) {
        locationHelper.setLocationChangedListener(this::notifyH5LocationChanged);

        locationHelper.getCurrentLocation(
                activity,
                new LocationHelper.H5LocationCallback() {
                    @Override
                    public void onSuccess(double longitude, double latitude, String address, String provider) {
                        String json = LocationHelper.locationToJson(longitude, latitude, address, provider);
                        Log.i("LocationHelper", "getCurrentLocation onSuccess: " + json);

                        activity.runOnUiThread(() ->
                                function.onCallBack(json)
                        );
                    }

                    @Override
                    public void onFailure(String error) {
                        activity.runOnUiThread(() ->
                                function.onCallBack(H5RespUtil.error(error))
                        );
                    }
                }
        );
    }


    /**
     * When the platform reports a rationale is due (denied before, but not with "don't ask
     * again"), an explanation dialog comes first; otherwise the request is launched at once.
     * Cancelling the dialog answers the pending call with an error.
     */
    private void requestLocationPermission(Activity activity) {
        Log.i("Daji", "requestLocationPermission: 111");
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i("Daji", "requestLocationPermission: 222");
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("需要位置权限")
                    .setMessage("请允许位置权限以使用定位功能")
                    .setPositiveButton("确定", (d, which) -> {
                        d.dismiss();
                        startPermissionLaunch(activity);
                    })
                    .setNegativeButton("取消", (d, which) -> {
                        // 用户主动取消弹窗
                        d.dismiss();
                        if (currentLocationHandler != null) {
                            activity.runOnUiThread(() -> currentLocationHandler.onCallBack(H5RespUtil.error("用户拒绝权限")));
                        }
                    })
                    .create();
            dialog.show();
            // 检查弹窗是否真的显示了
            Log.i("Daji", "requestLocationPermission Dialog 是否显示: " + dialog.isShowing());
            Log.i("Daji", "requestLocationPermission: 444");
        } else {
            Log.i("Daji", "requestLocationPermission: 333");
            startPermissionLaunch(activity);
        }
    }

    /**
     * Records in SPUtil that the permission has been asked for before launching, so
     * flushLocationPermission can later read a no-rationale state as "don't ask again".
     */
    private static void startPermissionLaunch(Activity activity) {
        SPUtil.putBoolean(KEY_LOCATION_PERMISSION_ASKED, true);
        PermissionTransparentActivity.launch(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
                "位置权限申请",
                "位置权限：获取您的位置信息，用于为您推荐附近的优惠商品和门店服务。",
                LOCATION_PERMISSION_REQUEST_CODE
        );
    }


    // 检查权限是否被永久拒绝
    private void flushLocationPermission(Activity activity) {
        // Same rationale dialog as requestLocationPermission; only the no-rationale branch adds
        // the asked-before test.
        Log.i("Daji", "flushLocationPermission: 111");
        // 检查用户是否勾选“不再询问”
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i("Daji", "flushLocationPermission: 222");
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("需要位置权限")
                    .setMessage("请允许位置权限以使用定位功能")
                    .setPositiveButton("确定", (d, which) -> {
                        d.dismiss();
                        startPermissionLaunch(activity);
                    })
                    .setNegativeButton("取消", (d, which) -> {
                        // 用户主动取消弹窗
                        d.dismiss();
                        if (currentLocationHandler != null) {
                            activity.runOnUiThread(() -> currentLocationHandler.onCallBack(H5RespUtil.error("用户拒绝权限")));
                        }
                    })
                    .create();
            dialog.show();
            // 检查弹窗是否真的显示了
            Log.i("Daji", "flushLocationPermission Dialog 是否显示: " + dialog.isShowing());
            Log.i("Daji", "flushLocationPermission: 444");
        } else {
            Log.i("Daji", "flushLocationPermission: 333");
            Log.i("Daji", "Activity状态: isFinishing=" + activity.isFinishing() +
                    ", isDestroyed=" + activity.isDestroyed());
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 如果既没有权限，又不需要弹窗，说明可能被永久拒绝
                Log.i("Daji", "flushLocationPermission: 第二次判断");
                // This is reached with no rationale due. Without a grant, once the permission has
                // been asked for, that is "don't ask again" and the settings dialog is shown. A
                // permission never asked for yet is requested below.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && SPUtil.getBoolean(KEY_LOCATION_PERMISSION_ASKED, false)) {
                    // 显示引导去设置页的对话框（因为弹窗已不可用）
                    Log.i("Daji", "flushLocationPermission: 不再询问");
                    showGoToSettingsDialog();
                    return;
                }
            }
            // Reached on a first-ever request (flag still false) or if the permission was granted
            // meanwhile. For example, a fresh install with no rationale goes straight to the
            // system prompt, while the same state after one earlier request opens the settings
            // dialog instead.
            startPermissionLaunch(activity);
        }
    }

    /**
     * Converts the transparent activity's result into the onRequestPermissionsResult shape. For
     * example, isGranted=true with extra_request_code 1001 becomes permissions=[extra_permission]
     * and grantResults=[PERMISSION_GRANTED]. Another request code, a non-OK result or missing data
     * is ignored, which leaves the pending callback unanswered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Daji", "onActivityResult requestCode: " + requestCode);
        if (requestCode == PERMISSION_TRANSPARENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            String permission = data.getStringExtra("extra_permission");
            // A missing extra_request_code yields -1, which never matches and drops the result.
            int originalRequestCode = data.getIntExtra("extra_request_code", -1);
            boolean isGranted = data.getBooleanExtra("isGranted", false);

            if (originalRequestCode == LOCATION_PERMISSION_REQUEST_CODE) {
                int[] grantResults = isGranted ?
                        new int[]{PackageManager.PERMISSION_GRANTED} :
                        new int[]{PackageManager.PERMISSION_DENIED};
                onRequestPermissionsResult(originalRequestCode, new String[]{permission}, grantResults);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Daji", "onRequestPermissionsResult requestCode: " + requestCode);
        Log.i("Daji", "onRequestPermissionsResult grantResults: " + Arrays.toString(grantResults));
        // 只处理 LOCATION_PERMISSION_REQUEST_CODE
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (currentLocationHandler != null) {
                // Only the first grant entry is read, and an empty array counts as denied; nothing
                // happens when no call is pending.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocationInternal(currentActivity, currentLocationHandler);
                } else {
                    // A denial is pushed as a listenLocationChanged event carrying code 403, and
                    // the pending callback gets the same answer.
                    String denied = H5RespUtil.error(403, "位置权限被拒绝");
                    notifyH5LocationChanged(denied);
                    safeCallback(currentLocationHandler, denied);
                }
                // 回调结束后将其置为空
                currentLocationHandler = null;
            }
        }
    }


    /**
     * 权限被拒绝后的处理。
     */
    private void handlePermissionDenied() {
        // Returns early when no activity has been captured or it is finishing, since the dialogs
        // below need a live window.
        if (currentActivity == null || currentActivity.isFinishing()) return;
        // 检查是否应该显示申请权限解释
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity, Manifest.permission.ACCESS_FINE_LOCATION
        );
        // 如果 shouldShow==true，说明用户只是简单拒绝了，但还没勾选"不再询问"
        if (!shouldShow) {
            // 显示引导去设置页的对话框
            showGoToSettingsDialog();
        } else {
            showPermissionDeniedDialog();
        }
    }

    /**
     * 首次拒绝后提示重新请求权限
     */
    private void showPermissionDeniedDialog() {
        // Not cancelable, so the user must choose: retry re-enters requestLocationPermission,
        // which may show its own rationale dialog, and cancel answers the pending call with an
        // error.
        new AlertDialog.Builder(currentActivity)
                .setTitle("权限未授予")
                .setMessage("您拒绝了位置权限，将无法使用定位功能\n\n如需使用，请点击\"重新请求\"")
                .setPositiveButton("重新请求", (dialog, which) -> requestLocationPermission(currentActivity))
                .setNegativeButton("取消", (dialog, which) -> notifyH5PermissionDenied("用户取消授权"))
                .setCancelable(false)
                .show();
    }

    /**
     * 引导去设置位置权限（处理永久拒绝）。
     */
    private void showGoToSettingsDialog() {
        // Choosing settings only opens the system page and sends nothing to the page; only cancel
        // answers the pending callback.
        new AlertDialog.Builder(currentActivity)
                .setTitle("需要位置权限")
                .setMessage("您已拒绝位置权限且勾选了“不再询问”，如需使用该功能：\n" +
                        "1. 点击\"去设置\"\n" +
                        "2. 找到本应用\n" +
                        "3. 开启位置权限")
                .setPositiveButton("去设置", (dialog, which) -> openAppSettings())
                .setNegativeButton("取消", (dialog, which) -> notifyH5PermissionDenied("权限被永久拒绝"))
                .setCancelable(false)
                .show();
    }

    /**
     * Open app settings page
     */
    private void openAppSettings() {
        // A package: URI naming this app makes the system open its detail page, where permissions
        // can be changed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        intent.setData(uri);
        currentActivity.startActivity(intent);
    }

    // ==================== 通知H5相关方法 ====================

    /**
     * 通知H5权限被拒绝
     */
    private void notifyH5PermissionDenied(String reason) {
        // Answers the pending callback but does not clear currentLocationHandler.
        String errorJson = H5RespUtil.error(reason);
        safeCallback(currentLocationHandler, errorJson);
    }

    /**
     * 安全回调H5
     */
    private void safeCallback(CallBackFunction callback, String message) {
        // Drops the message when there is no callback, no captured activity, or the activity is
        // finishing, rather than posting to it.
        if (callback != null && currentActivity != null && !currentActivity.isFinishing()) {
            currentActivity.runOnUiThread(() -> callback.onCallBack(message));
        }
    }
}
