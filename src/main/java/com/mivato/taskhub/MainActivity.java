/*
 * Hosts one BridgeWebView as the whole screen and keeps it alive across the activity lifecycle.
 * The view is reused from WebViewManager's preloaded instance when one exists; otherwise a new one
 * is built, configured and pointed at the home page. Pause and resume stop and restart the WebView
 * and its timers. After a pause or a state restore, the JavaScript interfaces are registered again
 * through WebViewManager, which also receives every activity result and permission result. As the
 * WebView event handler, it shows a bottom-sheet picker for camera or gallery, and at the task
 * root leaving takes two back presses plus a confirmation.
 */
package com.mivato.taskhub;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivato.taskhub.webView.CustomWebChromeClient;
import com.mivato.taskhub.webView.WebViewManager;
import com.mivato.taskhub.wxapi.WxLoginHelper;
import com.github.lzyzsd.jsbridge.BridgeWebView;

public class MainActivity extends AppCompatActivity implements WebViewManager.WebViewEventHandler {
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Time of the last back press that showed the toast; 0 means no press is pending, so the next
     * press only shows the toast again.
     */
    private long backPressedTime = 0;
    private static final long EXIT_INTERVAL = 2000;

    private CustomWebChromeClient webChromeClient;
    private AlertDialog currentDialog;
    private BridgeWebView bridgeWebView;
    /**
     * Set in onPause and cleared at the end of onResume, so the first resume after onCreate skips
     * WebView onResume and interface re-registration.
     */
    private boolean isWebViewPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null means no preloaded WebView is available, and a new one is built and configured
        // below.
        bridgeWebView = WebViewManager.getInstance(this).getPreloadedWebView();

        if(null == bridgeWebView) {
            Log.i("Daji", "onCreate bridgeWebView null");
            bridgeWebView = new BridgeWebView(this);
            // 配置WebView并传递自身作为事件处理器
            WebViewManager.getInstance(this).setupWebView(bridgeWebView, this);
            // Only a newly built WebView gets the home page load here; a preloaded one is shown
            // with whatever it already holds.
            bridgeWebView.loadUrl("https://front.app.example");
        }
        Log.i("Daji", "HOST_URL: https://front.app.example");

        // Runs on both paths to bind this activity to the WebView; reinitJavascriptInterfaces
        // repeats the same call later.
        WebViewManager.getInstance(this).setupMainActivity(bridgeWebView, this);
        // 设置WebView为内容视图
        setContentView(bridgeWebView);
        //在MainActivity的onCreate中初始化
        WxLoginHelper.getInstance().init(this);
    }

    /**
     * Does nothing once onDestroy has nulled the field, which covers the delayed call posted from
     * onRestoreInstanceState.
     */
    private void reinitJavascriptInterfaces() {
        if (bridgeWebView == null) return;
        Log.i("Daji", "重新初始化JavaScript接口");
        WebViewManager.getInstance(this).setupMainActivity(bridgeWebView, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bridgeWebView!= null) {
            if (isWebViewPaused) {
                reinitJavascriptInterfaces();
                bridgeWebView.onResume();
            }

            // Runs on every resume, including the first, because WebView timers are paused
            // process-wide in onPause.
            bridgeWebView.resumeTimers();

            String currentUrl = bridgeWebView.getUrl();
            // A null or empty URL means nothing is loaded, so the home page is loaded again rather
            // than leaving a blank screen.
            if (currentUrl == null || currentUrl.isEmpty()) {
                Log.w("Daji", "WebView URL 为空，重新加载首页");
                bridgeWebView.loadUrl("https://front.app.example");
            }
        }
        isWebViewPaused = false; // 重置状态
    }

    @Override
    protected void onPause() {
        super.onPause();
        isWebViewPaused = true;
        if (bridgeWebView!= null) {
            bridgeWebView.onPause();
            // pauseTimers pauses JavaScript timers and layout for all WebViews in the process, not
            // only this one.
            bridgeWebView.pauseTimers();
        }
        if (webChromeClient!= null) {
            webChromeClient.clearCallbacks();
        }
    }

    // 实现接口方法：处理图片选择器显示
    @Override
    public void showImagePicker(CustomWebChromeClient.ImagePickerCallback callback) {
        Log.i("Daji", "showImagePicker begin");
        // Keeps one picker at a time: an older dialog that is still showing is dismissed before
        // currentDialog is replaced.
        if (currentDialog!= null && currentDialog.isShowing()) {
            Log.i("Daji", "showImagePicker: dismiss");
            currentDialog.dismiss();
        }

        currentDialog = new AlertDialog.Builder(this, R.style.BottomSheetDialogTheme)
                .setTitle("选择图片来源")
                .setItems(new String[]{"拍照", "从相册选择"}, (dialog, which) -> {
                    // which is the index into the items array: 0 is the camera and 1 is the
                    // gallery; any other value is ignored.
                    switch (which) {
                        case 0:
                            callback.onCameraSelected();
                            break;
                        case 1:
                            callback.onGallerySelected();
                            break;
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // dismiss() does not fire the cancel listener, so this button reports onCancel
                    // once; back or an outside tap reports it through setOnCancelListener.
                    dialog.dismiss();
                    callback.onCancel();
                })
                .setOnCancelListener(dialog -> callback.onCancel())
                .create();

        // Window settings are applied after create() and before show(): full width, anchored at
        // the bottom, with the bottom-sheet background.
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.getWindow().setGravity(Gravity.BOTTOM);
        currentDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_bottom_sheet);
        currentDialog.show();
    }

    //该方法用于处理 startActivityForResult() 方法启动的 Activity 返回的结果。
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; WebViewManager decides by request code whether it belongs to
        // it.
        WebViewManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WebViewManager.getInstance(this).handlePermissionResult(requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Double-press exit only applies when this is the last activity in its task; otherwise
        // back behaves normally.
        if (isTaskRoot()) {
            handleDoubleBackPress();
        } else {
            super.onBackPressed();
        }
    }

    private void handleDoubleBackPress() {
        // Example: a press at t=10000 stores 10000 and shows the toast. A press at 11500 passes
        // 12000 > 11500 and opens the dialog; a press at 12500 fails and shows the toast again.
        if (backPressedTime + EXIT_INTERVAL > System.currentTimeMillis()) {
            showExitDialog();
            // Reset so that, if the dialog is cancelled, the next press starts the two-press cycle
            // over.
            backPressedTime = 0;
        } else {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            backPressedTime = System.currentTimeMillis();
        }
    }

    private void showExitDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("提示")
                .setMessage("确定要退出应用吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // finishAffinity closes this activity and those below it in the task, then
                    // System.exit ends the process.
                    finishAffinity();
                    System.exit(0);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 状态保存和恢复
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridgeWebView != null) {
            // Stores the WebView's back/forward history into the bundle, which
            // onRestoreInstanceState reads back.
            bridgeWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (bridgeWebView != null) {
            bridgeWebView.restoreState(savedInstanceState);
            // Interfaces are registered again 300 ms after the restore, posted on the WebView's
            // message queue.
            bridgeWebView.postDelayed(this::reinitJavascriptInterfaces, 300);
        }
    }

    @Override
    protected void onDestroy() {
        if (webChromeClient != null) {
            webChromeClient.clearCallbacks();
        }
        if (bridgeWebView != null) {
            // Child views are removed before destroy, and the field is nulled so that later null
            // checks, including the delayed re-registration, skip it.
            bridgeWebView.removeAllViews();
            bridgeWebView.destroy();
            bridgeWebView = null;
        }
        super.onDestroy();
    }
}
