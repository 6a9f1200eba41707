/*
 * Wraps the WeChat open SDK for login, image sharing and merchant transfer confirmation. init must
 * run first, because every request method uses the api it creates. login and shareImage go through
 * send, which tags the request with a fresh transaction id and stores that id together with the
 * callback. handleResp later matches WeChat's answer against the stored id, clears the pending
 * pair and calls the callback. Every callback call is posted to the main thread, whether it starts
 * from the caller, from the download thread or from the SDK.
 */
package com.mivato.taskhub.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivato.taskhub.config.Constants;
import com.mivato.taskhub.utils.IdGenUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 微信登录、分享、商家转账确认。WeChat answers through WXEntryActivity, which hands the response to
 * handleResp; only the response to the latest login or share request reaches its callback.
 */
public class WxLoginHelper {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static WxLoginHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IWXAPI api;
    /**
     * Only one request is pending at a time; a new send overwrites these fields, so the earlier
     * request's answer no longer matches and its callback is never called.
     */
    private LoginCallback pendingCallback;
    private String pendingTransaction;

    public interface LoginCallback {
        void onSuccess(String result);
        void onFailed(String errorMsg);
    }

    public static WxLoginHelper getInstance() {
        if (instance == null) {
            instance = new WxLoginHelper();
        }
        return instance;
    }

    /**
     * 创建并注册微信API
     */
    public void init(Activity activity) {
        api = WXAPIFactory.createWXAPI(activity, Constants.WxConfig.APP_ID, true);
        api.registerApp(Constants.WxConfig.APP_ID);
    }

    /**
     * 微信授权登录，成功回调 code
     */
    public void login(Activity activity, LoginCallback callback) {
        // Checked before send, so no pending state is stored when WeChat is missing; the failure
        // still reaches the callback through the main handler.
        if (!api.isWXAppInstalled()) {
            fail(callback, "未安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is a fresh 32-character id for this request, but handleResp matches answers by
        // transaction, not by state.
        req.state = IdGenUtil.uuid32();
        send(req, "login", callback);
    }

    /**
     * A login or share still waiting for WeChat is dropped; its callback is never called.
     */
    public void logout() {
        pendingCallback = null;
        pendingTransaction = null;
    }

    /**
     * 领取奖励：拉起微信确认收款（商家转账）。data is the server's transfer answer, a JSON object
     * with package_info. WeChat's answer is only logged.
     */
    public void openBusiness(Activity activity, String data) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // getString throws when package_info is missing, and the catch below only logs the
            // error.
            String packageInfo = new JSONObject(data).getString("package_info");
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = "requestMerchantTransfer";
            // Each value is URL-encoded, so characters such as & or = in package_info cannot break
            // up the query.
            req.query = "mchId=" + URLEncoder.encode(Constants.WxConfig.MCH_ID, "UTF-8")
                    + "&appId=" + URLEncoder.encode(Constants.WxConfig.APP_ID, "UTF-8")
                    + "&package=" + URLEncoder.encode(packageInfo, "UTF-8");
            // This transaction is never stored as pending, so handleResp only logs WeChat's answer
            // to it.
            req.transaction = "business_" + IdGenUtil.uuid32();
            if (!api.sendReq(req)) {
                Log.e(Constants.TAG, "拉起微信确认收款失败");
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "wxRewardClaimed 参数错误: " + e.getMessage());
        }
    }

    /**
     * 分享图片到会话或朋友圈
     */
    public void shareImage(Bitmap bitmap, boolean timeline, LoginCallback callback) {
        // The URL overload also arrives here with null when decodeStream cannot decode the
        // download.
        if (bitmap == null) {
            fail(callback, "图片解析失败");
            return;
        }
        if (!api.isWXAppInstalled()) {
            fail(callback, "未安装微信");
            return;
        }
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = new WXImageObject(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        send(req, timeline ? "timeline" : "session", callback);
    }

    /**
     * 下载网络图片后分享；下载在子线程进行
     */
    public void shareImage(String imageUrl, boolean timeline, LoginCallback callback) {
        // Starts a new thread for every call; the decoded bitmap is posted back to the main
        // looper, so the bitmap overload, which writes the pending fields, runs on the main
        // thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(imageUrl).openConnection();
                conn.setConnectTimeout(Constants.Common.CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(Constants.Common.CONNECT_TIMEOUT_MS);
                int code = conn.getResponseCode();
                // Any code other than 200, for example 404, fails the share without reading the
                // body.
                if (code != HttpURLConnection.HTTP_OK) {
                    fail(callback, "图片下载失败: HTTP " + code);
                    return;
                }
                Bitmap bitmap;
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                mainHandler.post(() -> shareImage(bitmap, timeline, callback));
            } catch (Exception e) {
                fail(callback, "图片下载失败: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Opens a weixin:// link in WeChat. Throws ActivityNotFoundException when WeChat cannot take it.
     */
    public void launchFromH5Url(Context context, String weixinUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weixinUrl));
        intent.setPackage(WECHAT_PACKAGE);
        // NEW_TASK lets a context that is not an activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * WeChat's answer, from WXEntryActivity. An answer to an earlier or other request is ignored.
     */
    public void handleResp(BaseResp resp) {
        LoginCallback callback = pendingCallback;
        // An answer that arrives with nothing pending, or that carries an earlier or different
        // transaction such as an openBusiness one, is only logged.
        if (callback == null || !TextUtils.equals(resp.transaction, pendingTransaction)) {
            Log.i(Constants.TAG, "微信回调: " + resp.transaction + " errCode=" + resp.errCode);
            return;
        }
        // Cleared first, so a second answer with the same transaction is ignored.
        logout();
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            fail(callback, errorText(resp));
            return;
        }
        // A login answer yields its authorization code; any other matching answer, such as a
        // share, yields "ok".
        String result = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : "ok";
        mainHandler.post(() -> callback.onSuccess(result));
    }

    private void send(BaseReq req, String type, LoginCallback callback) {
        // The id is the type plus 32 hex characters, for example "login_" + uuid32(); it is stored
        // before sendReq, and if sendReq reports failure it is cleared again and the callback
        // fails.
        req.transaction = type + "_" + IdGenUtil.uuid32();
        pendingCallback = callback;
        pendingTransaction = req.transaction;
        if (!api.sendReq(req)) {
            logout();
            fail(callback, "拉起微信失败");
        }
    }

    private static String errorText(BaseResp resp) {
        // User cancel and denied authorization get their own text; any other code is placed in the
        // message with its number.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                return "用户取消";
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                return "用户拒绝授权";
            default:
                return "微信返回错误(" + resp.errCode + ")";
        }
    }

    private void fail(LoginCallback callback, String errorMsg) {
        // The callback is posted even when the caller is already on the main thread, so it always
        // runs after the calling method has returned.
        mainHandler.post(() -> callback.onFailed(errorMsg));
    }
}
