/*
 * A transparent activity that shows a top banner explaining one permission, asks the system for
 * it, and returns the outcome to the caller. launch packs the permission, banner text and the
 * caller's own request code into the intent and starts the activity for result with the fixed code
 * 1002. onCreate applies the transparent window, reads the extras, slides the banner in, and then
 * requests the permission 100 ms later. When the system result arrives with the matching code, the
 * activity sets RESULT_OK with the permission, the request code, isGranted and isPermanentlyDenied
 * as extras, fades the banner and finishes.
 */
package com.mivato.taskhub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionTransparentActivity extends AppCompatActivity {

    // 权限请求常量
    public static final int PERMISSION_TRANSPARENT_REQUEST_CODE = 1002;

    // 参数常量
    private static final String EXTRA_PERMISSION = "extra_permission";
    /**
     * Title and message are read only from the launch intent; the permission and request-code keys
     * are reused in the result intent.
     */
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MESSAGE = "extra_message";
    /**
     * Carries the caller's own code through requestPermissions and back out in the result, since
     * the activity result itself always uses 1002.
     */
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";

    private String requestedPermission;  // 当前请求的权限
    private int requestCode;              // 请求码
    private View customTopView;           // 引导弹窗视图

    /**
     * 权限请求入口方法
     *
     * @param activity    宿主Activity
     * @param permission  要请求的权限
     * @param title       引导弹窗标题
     * @param message     引导弹窗消息
     * @param requestCode 请求码
     */
    public static void launch(Activity activity, String permission, String title,
                              String message, int requestCode) {
        Intent intent = new Intent(activity, PermissionTransparentActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        // The caller's onActivityResult always sees PERMISSION_TRANSPARENT_REQUEST_CODE, whatever
        // requestCode was passed.
        activity.startActivityForResult(intent, PERMISSION_TRANSPARENT_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTopPermissionView looks up its views; the later steps
        // depend on parseIntent having filled the fields.
        setContentView(R.layout.activity_permission_transparent);

        setupWindowProperties();
        parseIntent();
        initTopPermissionView();
        requestSystemPermission();
    }

    /**
     * 设置窗口属性，实现透明效果
     */
    private void setupWindowProperties() {
        // 设置状态栏透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Lets the layout extend behind the status bar, which is transparent, so the banner can
        // sit at the very top.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // 设置背景透明
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 解析Intent参数
     */
    private void parseIntent() {
        Intent intent = getIntent();
        requestedPermission = intent.getStringExtra(EXTRA_PERMISSION);
        // Falls back to -1 when the extra is missing.
        requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
    }

    /**
     * 初始化顶部权限引导视图
     */
    private void initTopPermissionView() {
        customTopView = findViewById(R.id.top_permission_view);

        TextView tvTitle = customTopView.findViewById(R.id.tv_title);
        TextView tvMessage = customTopView.findViewById(R.id.tv_message);

        // 设置标题和消息
        tvTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
        tvMessage.setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        // 显示动画效果
        customTopView.post(() -> {
            // Posted so the view is laid out and getHeight is real. A 200 px banner starts at
            // -200, fully above its place, and slides to 0 over 300 ms.
            customTopView.setTranslationY(-customTopView.getHeight());
            customTopView.setVisibility(View.VISIBLE);
            customTopView.animate().translationY(0).setDuration(300).start();
        });
    }

    /**
     * 获取系统状态栏高度
     */
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status bar dimension; a missing resource id or a zero size falls
        // through to the window-frame fallback.
        int resourceId = Resources.getSystem().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }

        // 备用方案
        if (result == 0) {
            try {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // The top of the window's visible frame sits just below the status bar, so it
                // equals the bar's height.
                result = rect.top;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 请求系统权限（延迟执行）
     */
    private void requestSystemPermission() {
        // Runs 100 ms later on the main thread. If the permission extra was absent, no request is
        // made and no result is set here.
        new Handler().postDelayed(() -> {
            if (requestedPermission != null) {
                ActivityCompat.requestPermissions(this,
                        new String[]{requestedPermission}, requestCode);
            }
        }, 100); // 延迟100ms执行
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("Daji", "PermissionTransparentActivity onRequestPermissionsResult requestCode: " + requestCode);

        // Only a result for the code from the intent sets the result and finishes; any other code
        // leaves the activity open.
        if (this.requestCode == requestCode) {
            // 构建返回结果
            Intent resultIntent = createResultIntent(permissions, grantResults);
            // RESULT_OK is set whether or not the permission was granted; the outcome travels in
            // the extras.
            setResult(RESULT_OK, resultIntent);

            // 移除顶部视图并关闭Activity
            removeTopView();
            finish();
        }
    }

    /**
     * 创建权限请求结果Intent
     */
    private Intent createResultIntent(String[] permissions, int[] grantResults) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_PERMISSION, requestedPermission);
        resultIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        // Empty arrays occur when the request is interrupted; they are reported as neither granted
        // nor permanently denied.
        if (permissions.length > 0 && grantResults.length > 0) {
            boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // After a denial, a false rationale flag means the system will no longer show the
            // prompt. A first denial still returns true, so the flag is false; a later "don't ask
            // again" denial returns false, so the flag is true.
            boolean isPermanentlyDenied = !isGranted &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);

            resultIntent.putExtra("isGranted", isGranted);
            resultIntent.putExtra("isPermanentlyDenied", isPermanentlyDenied);
        } else {
            resultIntent.putExtra("isGranted", false);
            resultIntent.putExtra("isPermanentlyDenied", false);
        }

        return resultIntent;
    }

    /**
     * 移除顶部权限引导视图
     */
    private void removeTopView() {
        // Fades out over 300 ms and only then sets GONE; a banner that is already hidden is left
        // alone.
        if (customTopView != null && customTopView.getVisibility() == View.VISIBLE) {
            customTopView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> customTopView.setVisibility(View.GONE))
                    .start();
        }
    }

    @Override
    protected void onDestroy() {
        // Also covers exits that do not go through a matching permission result.
        removeTopView();
        super.onDestroy();
    }
}
