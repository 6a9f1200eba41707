/*
 * Answers a page's file-input requests with one image, either taken by the camera or picked from
 * the gallery. A request arrives through onShowFileChooser or an openFileChooser overload, which
 * stores the page's callback and asks the host, through the wrapper, to show a picker. The user's
 * choice leads to a permission check, a permission request if needed, then a camera or gallery
 * activity. The host must forward permission and activity results to handlePermissionResult and
 * handleActivityResult, which pass a Uri or null back. The callbacks, photo file and pending flag
 * are shared across these steps.
 */
package com.mivato.taskhub.webView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomWebChromeClient extends WebChromeClient {

    /**
     * These request codes tell the host which results belong here, so they must not collide with
     * other codes used in the same activity.
     */
    public static final int CAMERA_REQUEST_CODE = 10001;
    public static final int GALLERY_REQUEST_CODE = 10002;
    public static final int CAMERA_PERMISSION_CODE = 10003;
    public static final int STORAGE_PERMISSION_CODE = 10004;

    private final Activity context;
    /**
     * Callback from onShowFileChooser, taking an array. Only one of the two callbacks is set at a
     * time, because each entry point clears both first.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Callback from the openFileChooser overloads, taking a single Uri.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Target file of the running capture. The camera app writes it through its content Uri, and it
     * is read back when the result arrives.
     */
    private File currentPhotoFile;

    // 标记文件选择弹窗是否待处理（true=弹窗已打开，等待用户选择或取消）
    private boolean isFileChooserPending = false;

    // 图片选择回调：拍照、相册、取消
    public interface ImagePickerCallback {
        void onCameraSelected();
        void onGallerySelected();
        void onCancel();
    }

    /**
     * Lets the host show its own picker UI. It receives an ImagePickerCallback and should call
     * exactly one of its methods; otherwise the page's callback stays unanswered until the next
     * request.
     */
    public interface ImagePickerCallbackWrapper {
        void invoke(ImagePickerCallback callback);
    }

    private final ImagePickerCallbackWrapper onShowImagePicker;

    public CustomWebChromeClient(Activity context, ImagePickerCallbackWrapper onShowImagePicker) {
        this.context = context;
        this.onShowImagePicker = onShowImagePicker;
    }

    // 统一处理 Activity Result
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than camera or gallery cancels the pending chooser and answers
        // the page with null, so the host should route only these two codes here.
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                handleCameraResult(resultCode);
                break;
            case GALLERY_REQUEST_CODE:
                handleGalleryResult(resultCode, data);
                break;
            default:
                // 未知 requestCode 也取消回调
                cancelFileChooser();
                break;
        }
    }

    // 相机结果处理
    private void handleCameraResult(int resultCode) {
        // Success needs RESULT_OK and a photo file that now exists; the content Uri is then
        // rebuilt from that same file.
        if (resultCode == Activity.RESULT_OK && currentPhotoFile != null && currentPhotoFile.exists()) {
            Uri photoUri = getCameraUri(currentPhotoFile);
            if (photoUri == Uri.EMPTY) {
                showToast("无法获取相机拍照后的图片");
                return;
            }
            Log.i("Daji", "Camera result: " + photoUri);
            handleFileResult(photoUri);
        } else {
            // 拍照取消时删除临时文件，并返回 null
            deleteTempFile();
            // This call comes after the file deletion because it ends in clearCallbacks, which
            // drops the file reference.
            cancelFileChooser();
        }
        // 清空临时文件引用（无论成功失败）
        currentPhotoFile = null;
    }

    private void handleGalleryResult(int resultCode, Intent data) {
        // ACTION_PICK returns the chosen image as the Intent's data Uri, so a missing Intent or a
        // missing Uri counts as a cancellation.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            handleFileResult(data.getData());
        } else {
            cancelFileChooser(); // 取消系统相册时返回 null
        }
    }

    /**
     * 处理上传结果并回调给H5
     * @param uri 文件/图片路径
     */
    private void handleFileResult(Uri uri) {
        // The finally block runs on every exit, including the early returns, so a callback not yet
        // answered gets null and the pending flag and callbacks are always reset here.
        try {
            Log.i("Daji", "handleFileResult: 111");
            // 1. 验证 URI 是否有效
            if (uri != Uri.EMPTY) {
                Log.i("Daji", "handleFileResult: 222");
                // 2. 验证文件是否可读 (one stream, closed after the check)
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        Log.i("Daji", "handleFileResult 222-4");
                        showToast("无法读取文件");
                        return;
                    }
                    Log.i("Daji", "handleFileResult 222-1");
                    // An empty stream is rejected, so a zero-byte capture never reaches the page.
                    // A first byte is read, since available() may be 0 for a provider's stream.
                    int firstByte = in.read();
                    if (firstByte < 0) {
                        Log.i("Daji", "handleFileResult 222-2");
                        showToast("无效的图片文件");
                        return;
                    }
                    Log.i("Daji", "handleFileResult 222-3");
                } catch (Exception e) {
                    Log.i("Daji", "handleFileResult Exception" + e.getMessage());
                    showToast("无法读取文件");
                    return;
                }
                if (uploadMessageAboveL != null) {
                    Log.i("Daji", "handleFileResult: 555-1");
                } else {
                    Log.i("Daji", "handleFileResult: 555-2");
                }
                // The field is cleared before onReceiveValue so that the cancelFileChooser in
                // finally cannot answer the same callback a second time with null.
                ValueCallback<Uri[]> callback = uploadMessageAboveL;
                uploadMessageAboveL = null;
                Log.i("Daji", "handleFileResult: 333");

                if (callback != null) {
                    Log.i("Daji", "handleFileResult: 333-1");
                    // Only a single image is passed back, even if the page's input allowed
                    // several.
                    callback.onReceiveValue(new Uri[]{uri});
                    Log.i("Daji", "handleFileResult 333 onReceiveValue: " + uri);
                } else {
                    Log.i("Daji", "handleFileResult: 333-2");
                }
                // An older WebView's openFileChooser waits on the single-Uri callback.
                ValueCallback<Uri> single = uploadMessage;
                uploadMessage = null;
                if (single != null) {
                    single.onReceiveValue(uri);
                }
            }
        } catch (Exception e) {
            Log.e("Daji", "处理文件失败", e);
            showToast("文件处理失败");
        } finally {
            isFileChooserPending = false; // 确保状态重置
            Log.i("Daji", "handleFileResult finally");
            cancelFileChooser(); // 未回调的返回 null，并清空回调
            Log.i("Daji", "文件选择流程结束");
        }
    }


    // ========== 权限结果回调处理 ==========
    public void handlePermissionResult(int requestCode, int[] grantResults) {
        Log.i("Daji", "handlePermissionResult requestCode: " + requestCode);
        Log.i("Daji", "handlePermissionResult grantResults: " + grantResults);
        // Other request codes are ignored. An empty grantResults array, as after an interrupted
        // request, is handled as a denial.
        switch (requestCode) {
            case CAMERA_PERMISSION_CODE:
                handleCameraPermission(grantResults);
                break;
            case STORAGE_PERMISSION_CODE:
                handleStoragePermission(grantResults);
                break;
        }
    }

    private void handleCameraPermission(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("Daji", "handleCameraPermission invoke openCamera");

            openCamera();
        } else {
            showToast("需要相机权限才能拍照");
            // 用户拒绝权限时取消回调
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
                // Reached when, after a denial, the rationale check answers false. That is taken
                // as a permanent refusal, so the user is pointed to settings.
                showPermissionSettingsDialog("相机");
            }
            cancelFileChooser();
        }
    }

    private void handleStoragePermission(int[] grantResults) {
        // Same choice as in checkStoragePermission: READ_MEDIA_IMAGES from TIRAMISU on,
        // READ_EXTERNAL_STORAGE before. The two must stay in step so the rationale check asks
        // about the permission that was requested.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("Daji", "handleStoragePermission invoke openGallery");
            openGallery();
        } else {
            // 用户拒绝权限时处理
            showToast("需要存储权限访问相册");
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                showPermissionSettingsDialog("存储");
            }
            cancelFileChooser();
        }
    }

    // 引导用户去设置中开启权限
    private void showPermissionSettingsDialog(String permissionName) {
        // The positive button opens the system details screen for this package, where the
        // permission can be granted. Cancelling only closes the dialog; the caller answers the
        // chooser with null either way.
        new AlertDialog.Builder(context)
                .setTitle("权限被永久拒绝")
                .setMessage("请在设置中开启" + permissionName + "权限")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // 跳转到应用设置
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ========== 打开相机 ==========
    private void openCamera() {
        // The flag is set before any work so it is already true while the camera app runs; each
        // failure path below clears it again.
        isFileChooserPending = true; // 记录弹窗已打开
        try {
            currentPhotoFile = createImageFile();
            if (currentPhotoFile != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image to this content Uri instead
                // of returning a thumbnail. The grant flags let the camera app write to it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraUri(currentPhotoFile));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } else {
                showToast("无法创建临时文件");
                cancelFileChooser();
            }
        } catch (Exception e) {
            isFileChooserPending = false;
            Log.e("Daji", "openCamera Exception: " + e.getMessage());
            showToast("启动相机失败: " + e.getLocalizedMessage());
            cancelFileChooser();
        }
    }

    // ========== 文件操作 ==========
    private File createImageFile() {
        // Names the file IMG_ plus a yyyyMMdd_HHmmss stamp plus .jpg, in the app's external
        // pictures directory. Two captures within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(storageDir, "IMG_" + timeStamp + ".jpg");
        // 确保临时目录存在
        if (imageFile.getParentFile() != null) {
            imageFile.getParentFile().mkdirs();
        }
        return imageFile;
    }

    /**
     * The authority is the package name plus .fileprovider. FileProvider throws
     * IllegalArgumentException unless a provider with that authority covers the file's directory.
     */
    private Uri getCameraUri(File file) {
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        );
    }

    /**
     * A SecurityException is caught and printed, and a false return from delete() is ignored.
     */
    private void deleteTempFile() {
        try {
            if (currentPhotoFile != null && currentPhotoFile.exists()) {
                currentPhotoFile.delete();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    // ========== 获取文件选择弹窗状态 ==========
    public boolean isFileChooserPending() {
        // True from the moment a picker, camera or gallery flow starts until a result, a
        // cancellation or clearCallbacks resets it.
        return isFileChooserPending;
    }

    // ========== 文件选择入口 ==========
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.i("Daji", "onShowFileChooser: 111");
        clearCallbacks(); // 先清空之前的回调，避免残留
        // fileChooserParams, including accepted types and multiple selection, is not used.
        uploadMessageAboveL = filePathCallback;
        showImagePicker();
        // Returning true tells the WebView that this client will call filePathCallback.
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        Log.i("Daji", "onShowFileChooser: 222");
        clearCallbacks();
        uploadMessage = valueCallback;
        showImagePicker();
    }

    /**
     * acceptType is not used, so the picker offers the same camera and gallery choices for any
     * type.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        Log.i("Daji", "onShowFileChooser: 333");
        clearCallbacks();
        uploadMessage = valueCallback;
        showImagePicker();
    }

    /** Hidden WebChromeClient callback with capture support, used by older WebViews. */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        Log.i("Daji", "onShowFileChooser: 444");
        clearCallbacks();
        // capture is ignored as well, so a capture hint does not skip the picker.
        uploadMessage = valueCallback;

        showImagePicker();
    }

    /**
     * Sets the pending flag, then hands the host a fresh ImagePickerCallback. Camera and gallery
     * choices go through their permission checks, while a cancel answers the page with null.
     */
    private void showImagePicker() {
        Log.i("Daji", "showImagePicker invoke");
        Log.i("Daji", "showImagePicker called, uploadMessageAboveL: " + uploadMessageAboveL);
        isFileChooserPending = true;
        onShowImagePicker.invoke(new ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                checkCameraPermission();
            }

            @Override
            public void onGallerySelected() {
                checkStoragePermission();
            }

            // 用户取消时返回空
            @Override
            public void onCancel() {
                isFileChooserPending = false;
                cancelFileChooser();
            }
        });
    }

    // ========== 权限检查 ==========
    private void checkCameraPermission() {
        // With the permission already held the camera opens at once; otherwise the flow resumes in
        // handlePermissionResult with CAMERA_PERMISSION_CODE.
        if (hasPermission(context, Manifest.permission.CAMERA)) {
            openCamera();
        } else {
            requestPermission(context, Manifest.permission.CAMERA, CAMERA_PERMISSION_CODE);
        }
    }

    /**
     * Same flow as the camera check but resuming with STORAGE_PERMISSION_CODE, and the permission
     * depends on the SDK level.
     */
    private void checkStoragePermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (hasPermission(context, permission)) {
            openGallery();
        } else {
            requestPermission(context, permission, STORAGE_PERMISSION_CODE);
        }
    }

    private void openGallery() {
        isFileChooserPending = true; // 记录弹窗已打开
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        try {
            context.startActivityForResult(intent, GALLERY_REQUEST_CODE);
        } catch (Exception e) {
            // 捕获系统相册启动异常
            isFileChooserPending = false;
            Log.e("Daji", "openGallery Exception: " + e.getMessage());
            showToast("选中图库失败: " + e.getLocalizedMessage());
            cancelFileChooser();
        }
    }

    // ========== 取消文件选择（返回空）==========
    private void cancelFileChooser() {
        // Each stored callback gets null at most once and is cleared right after, so the page's
        // file input is released. An exception from a callback is logged, and clearCallbacks still
        // runs to reset all state.
        try {
            // 回调空值，防止 H5 挂死
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
        } catch (Exception e) {
            Log.e("Daji", "Cancel error", e);
        } finally {
            // 最终清空资源
            clearCallbacks();
        }
    }

    /**
     * 清空所有回调和临时变量，避免状态异常
     */
    public void clearCallbacks() {
        // Drops both callbacks without answering them, forgets the photo file and clears the
        // pending flag.
        uploadMessage = null;
        uploadMessageAboveL = null;
        currentPhotoFile = null;
        isFileChooserPending = false;
        deleteTempFile();
    }

    // ========== 工具方法 ==========
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result arrives later in the activity's onRequestPermissionsResult, which must pass it on
     * to handlePermissionResult.
     */
    private static void requestPermission(Activity activity, String permission, int requestCode) {
        Log.i("Daji", "requestPermission: " + permission);

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
