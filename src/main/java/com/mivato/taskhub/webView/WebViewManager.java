/*
 * Keeps one process-wide manager that builds and configures jsbridge WebViews, installs a fixed
 * list of JS handler registrars on them, and routes activity and permission results back to the
 * chrome client and handlers. getInstance creates the singleton and stores any Activity it is
 * given as the current activity, behind a weak reference. The overloads that take no activity read
 * that reference and stop with a log when it is empty. One preloaded view can be built ahead of
 * time and handed out once. The main activity gets a CustomWebChromeClient that is kept across
 * re-setup while a file choice is pending.
 */
package com.mivato.taskhub.webView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.utils.LocationHelper;
import com.mivato.taskhub.webView.handler.AlipayJsHandler;
import com.mivato.taskhub.webView.handler.EchoJsHandler;
import com.mivato.taskhub.webView.handler.LocationJsHandler;
import com.mivato.taskhub.webView.handler.MeituanJsHandler;
import com.mivato.taskhub.webView.handler.PrivacyJsHandler;
import com.mivato.taskhub.webView.handler.RewardAdJsHandler;
import com.mivato.taskhub.webView.handler.ScanQRCodeJsHandler;
import com.mivato.taskhub.webView.handler.UserJsHandler;
import com.mivato.taskhub.webView.handler.WxLoginJsHandler;
import com.github.lzyzsd.jsbridge.BridgeUtil;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class WebViewManager {

    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards, so later
     * context arguments only update the current activity.
     */
    private static WebViewManager instance;

    /**
     * Set only by setupMainActivityWebChromeClient and null until then, which is why both
     * result-forwarding methods check it before use.
     */
    private CustomWebChromeClient webChromeClient;

    /**
     * Held until getPreloadedWebView hands it out or clearPreloadedWebView destroys it;
     * createAndPreloadWebView destroys any view still held before replacing it.
     */
    private BridgeWebView preloadedWebView;
    /**
     * Application context, so the singleton and the views it preloads do not keep an Activity
     * alive.
     */
    private final Context applicationContext;

    /**
     * getCurrentActivity returns null both before any activity is set and after the referenced
     * activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Activity 事件处理接口，定义处理事件的回调方法
     */
    public interface WebViewEventHandler {
        /**
         * 显示自定义图片选择器
         * @param callback 选择结果回调
         */
        void showImagePicker(CustomWebChromeClient.ImagePickerCallback callback);

        /**
         * 处理 Activity 结果
         * @param requestCode 请求码
         * @param resultCode 结果码
         * @param data 意图数据
         */
        default void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 默认空实现，子类按需重写
        }

        /**
         * 处理权限请求结果
         * @param requestCode 请求码
         * @param grantResults 权限授予结果
         */
        default void onPermissionResult(int requestCode, int[] grantResults) {
            // 默认空实现，子类按需重写
        }
    }

    /**
     * Shared with the LocationJsHandler built in the constructor, and cleaned up by
     * clearPreloadedWebView.
     */
    private LocationHelper locationHelper;

    // 存储 JS 处理器注册器的列表
    private final List<JsHandlerRegistrar> handlerRegistrars;

    /**
     * Runs once, from getInstance; LocationHelper receives the context as passed, which may be an
     * Activity, while applicationContext is derived from it.
     */
    private WebViewManager(Context context) {
        this.applicationContext = context.getApplicationContext();

        locationHelper = new LocationHelper(context);

        // 初始化处理器注册器列表
        handlerRegistrars = Arrays.asList(
                new EchoJsHandler(),
                new MeituanJsHandler(),
                new PrivacyJsHandler(),
                new LocationJsHandler(locationHelper),
                new WxLoginJsHandler(),
                new AlipayJsHandler(),
                new RewardAdJsHandler(),
                new ScanQRCodeJsHandler(),
                new UserJsHandler()
        );
    }

    /**
     * For example, a first call with an Activity builds the manager and stores that activity; a
     * later call with the application context returns the same instance and leaves the stored
     * activity unchanged.
     */
    public static synchronized WebViewManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebViewManager(context);
        }

        if (context instanceof Activity) {
            instance.setCurrentActivity((Activity) context);
        }

        return instance;
    }

    /**
     * Overwrites the previous reference, so the overloads that take no activity always use the
     * most recently set one.
     */
    public void setCurrentActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return activityRef != null
                ? activityRef.get()
                : null;
    }

    public CustomWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * Hands the view out at most once: the field is cleared, so a second call returns null until
     * createAndPreloadWebView runs again, and clearPreloadedWebView no longer destroys the
     * returned view, which the caller then owns.
     */
    public BridgeWebView getPreloadedWebView() {
        BridgeWebView toReturn = preloadedWebView;
        preloadedWebView = null;
        return toReturn;
    }

    /**
     * Builds the view on the application context, configures it against the current activity and
     * starts loading the page, so the content can be ready before the view is shown.
     */
    public BridgeWebView createAndPreloadWebView() {
        // 先释放旧的 WebView
        if (preloadedWebView != null) {
            preloadedWebView.destroy();
        }
        // 创建新的 WebView
        preloadedWebView = new BridgeWebView(applicationContext);

        // 获取当前 Activity，避免因无 Activity 引用导致的 NPE
        Activity activity = getCurrentActivity();
        // With no activity available the method returns null and the new view is neither
        // configured nor loaded.
        if (activity == null) {
            Log.e("Daji", "当前 Activity 为 null，无法创建 WebView");
            return null;
        }

        // 配置新的 WebView
        setupWebView(preloadedWebView, activity);
        // 加载指定 URL
        preloadedWebView.loadUrl("https://h5.example");
        return preloadedWebView;
    }

    /**
     * Same setup as the two-argument overload, using the activity last stored by getInstance or
     * setCurrentActivity.
     */
    public void setupWebView(BridgeWebView webView) {
        // 获取当前 Activity
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e("Daji", "当前 Activity 为 null，无法创建 WebView");
            return;
        }
        setupWebView(webView, activity);
    }


    /**
     * Applies settings, the bridge script, both clients and then the handlers. It installs a plain
     * WebChromeClient, so calling it after setupMainActivity would replace the
     * CustomWebChromeClient and stop file-chooser results from reaching it.
     */
    public void setupWebView(BridgeWebView webView, Activity activity) {
        // 配置 WebSettings
        WebSettings webSettings = webView.getSettings();
        // 启用 DOM 存储，用于在浏览器中存储数据
        webSettings.setDomStorageEnabled(true);
        // 启用 JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 允许加载混合内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 允许 WebView 访问文件
        webSettings.setAllowFileAccess(true);
        // 不允许文件协议URL中的脚本访问其他本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        // 不允许从WebView的文件协议URL访问其他协议的资源
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 允许 WebView 访问内容
        webSettings.setAllowContentAccess(true);

        // 设置 User-Agent
        String originalUA = webSettings.getUserAgentString();
        // Appends a marker to the platform user agent. Each call appends again, so configuring the
        // same view twice leaves the suffix in it twice.
        webSettings.setUserAgentString(originalUA + " isDyAppWebView");
        // 设置默认处理器
        webView.setDefaultHandler(new DefaultHandler());

        // 加载本地 JavaScript 文件
        BridgeUtil.webViewLoadLocalJs(webView, "WebViewJavascriptBridge.js");

        // 设置自定义的 WebViewClient
        webView.setWebViewClient(new CustomWebViewClient(webView, activity));

        // 设置 WebChromeClient
        webView.setWebChromeClient(new WebChromeClient());

        // 注册 JavaScript 处理器
        registerJsHandlers(webView, activity);
    }

    /**
     * Unlike setupWebView, leaves the WebSettings, bridge script and WebViewClient as they are and
     * only swaps the chrome client and registers handlers.
     */
    public void setupMainActivity(BridgeWebView webView, MainActivity activity) {
        // 设置主 Activity 的 WebChromeClient
        setupMainActivityWebChromeClient(webView, activity);
        // 注册 JavaScript 处理器
        registerJsHandlers(webView, activity);
    }

    public void setupMainActivityWebChromeClient(BridgeWebView webView, MainActivity activity) {
        Log.i("Daji", "Setting up CustomWebChromeClient for MainActivity");
        // Reusing the client keeps the pending chooser callback with the object that
        // handleActivityResult forwards to; replacing the field here would route the result to a
        // new client that knows nothing of it.
        if (webChromeClient != null && webChromeClient.isFileChooserPending()) {
            Log.i("Daji", "有未完成的文件选择，保持原有WebChromeClient");
            webView.setWebChromeClient(webChromeClient);
            return;
        }
        Log.i("Daji", "setupMainActivityWebChromeClient: 新初始化webChromeClient对象");
        // The client's image-picker request is forwarded to the activity's own picker, which
        // returns the selection through the same callback.
        this.webChromeClient = new CustomWebChromeClient(activity, (callback) -> {
            Log.i("Daji", "Image picker callback triggered");

            // 显示自定义图片选择器
            activity.showImagePicker(callback);
        });
        webView.setWebChromeClient(webChromeClient);
    }


    /**
     * Same registration as the two-argument overload, with the stored activity; nothing is
     * registered when that reference is empty.
     */
    public void registerJsHandlers(BridgeWebView webView) {
        // 获取当前 Activity
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e("Daji", "当前 Activity 为 null，无法创建 WebView");
            return;
        }
        registerJsHandlers(webView, activity);
    }

    /**
     * Registers in list order, from the echo handler through the user handler; each registrar adds
     * its own named handlers to this view with the given activity.
     */
    public void registerJsHandlers(BridgeWebView webView, Activity activity) {
        // 遍历所有的处理器注册器，并让它们注册自己的处理器
        for (JsHandlerRegistrar registrar : handlerRegistrars) {
            registrar.registerHandlers(webView, activity);
        }
    }

    /**
     * Linear search over the fixed list; it finds the single LocationJsHandler created in the
     * constructor.
     */
    public LocationJsHandler getLocationJsHandler() {
        for (JsHandlerRegistrar registrar : handlerRegistrars) {
            if (registrar instanceof LocationJsHandler) {
                return (LocationJsHandler) registrar;
            }
        }
        return null;
    }

    /**
     * Same search as getLocationJsHandler, for the QR code scan handler built in the constructor.
     */
    public ScanQRCodeJsHandler getScanQRCodeJsHandler() {
        for (JsHandlerRegistrar registrar : handlerRegistrars) {
            if (registrar instanceof ScanQRCodeJsHandler) {
                return (ScanQRCodeJsHandler) registrar;
            }
        }
        return null;
    }

    /**
     * Fans one result out to the chrome client, the location handler and the QR scan handler in
     * that order; this method does no filtering, so each of them receives every requestCode.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("Daji", "handleActivityResult: 111");
        // 将文件选择结果回调给 WebChromeClient 处理
        if (webChromeClient != null) {
            webChromeClient.handleActivityResult(requestCode, resultCode, intent);
        }
        // 将 Activity 结果回调给 LocationJsHandler 处理
        LocationJsHandler locationJsHandler = getLocationJsHandler();
        if (locationJsHandler != null) {
            locationJsHandler.onActivityResult(requestCode, resultCode, intent);
        }

        // The handler takes the permission result and passes every result on to ScanQRCodeHelper.
        getScanQRCodeJsHandler().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Forwards in the same order as handleActivityResult, again passing every requestCode to every
     * receiver.
     */
    public void handlePermissionResult(int requestCode, int[] grantResults) {
        // 将权限请求结果回调给 WebChromeClient 处理
        if (webChromeClient != null) {
            webChromeClient.handlePermissionResult(requestCode, grantResults);
        }
        // 将权限请求结果回调给 LocationJsHandler 处理
        locationPermissionResult(requestCode, grantResults);

        // 将权限请求结果回调给 ScanQRCodeJsHandler 处理
        scanQRCodePermissionResult(requestCode, grantResults);
    }

    private void scanQRCodePermissionResult(int requestCode, int[] grantResults) {
        getScanQRCodeJsHandler().onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * For example, the location request code with one grant entry passes the fine-location
     * permission together with that entry.
     */
    private void locationPermissionResult(int requestCode, int[] grantResults) {
        LocationJsHandler locationJsHandler = getLocationJsHandler();
        if (locationJsHandler != null) {
            String[] permissions;
            // Only the location request code maps to fine location. For any other code the handler
            // gets an empty permission array alongside the grant results.
            if (requestCode == LocationJsHandler.LOCATION_PERMISSION_REQUEST_CODE) {
                permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
            } else {
                permissions = new String[]{};
            }
            locationJsHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Releases a view that has not been handed out and the shared LocationHelper; the singleton,
     * its handlers and the current chrome client stay in place.
     */
    public void clearPreloadedWebView() {
        if (preloadedWebView != null) {
            preloadedWebView.destroy();
            preloadedWebView = null;
        }
        if (locationHelper != null) {
            locationHelper.cleanup();
        }
    }
}
