/*
 * Starts the Alipay app-authorization flow and turns its outcome into either an auth code or a
 * readable error message, passed to an AuthCallback. auth checks that the client is installed
 * through AlipayUtils, reads authInfo from a JSON map, runs AuthTask.authV2 on a new thread, and
 * sends the raw result map to mHandler as an SDK_AUTH_FLAG message. The handler that auth creates
 * runs handleAuthResult on the main looper. handleAuthResult first checks resultStatus, then
 * parses the URL-encoded result string with parseUrlParams. The shared instance keeps a single
 * callback and handler, so a second auth call replaces the callback that a pending result will
 * reach.
 */
package com.mivato.taskhub.alipayapi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.blankj.utilcode.util.StringUtils;
import com.mivato.taskhub.config.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝授权助手
 */
public class AlipayAuthHelper {
    /**
     * Message.what tag that marks the authorization result, so the handler ignores any other
     * messages it receives.
     */
    private static final int SDK_AUTH_FLAG = 1001;
    private Handler mHandler;
    /**
     * Created on the first getInstance call and then reused, so mHandler and callback persist
     * across auth calls.
     */
    private static AlipayAuthHelper instance;

    public interface AuthCallback {
        void onSuccess(String authCode);
        void onFailed(String errorMsg);
    }

    /**
     * Overwritten by each auth call; handleAuthResult reads it only when the result arrives.
     */
    private AuthCallback callback;

    public static AlipayAuthHelper getInstance() {
        if (instance == null) {
            instance = new AlipayAuthHelper();
        }
        return instance;
    }

    /**
     * 初始化Handler
     */
    public void initHandler(Handler handler) {
        // If set before auth, auth does not create its own handler, and the SDK_AUTH_FLAG result
        // message goes to this handler instead.
        mHandler = handler;
    }

    /**
     * 检查支付宝是否已安装
     */
    public boolean isAlipayInstalled(Context context) {
        try {
            // Any exception from the lookup is logged and reported as not installed.
            return AlipayUtils.hasInstalledAlipayClient(context);
        } catch (Exception e) {
            Log.e(Constants.TAG, "检查支付宝安装状态异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 拉起支付宝授权（纯原生回调，异常保底返回）
     */
    public void auth(Activity activity, String params, final AuthCallback callback) {
        this.callback = callback;
        //1.先检查是否安装
        if (!isAlipayInstalled(activity)) {
            callback.onFailed("未安装支付宝");
            return;
        }

        // 解析 JSON 字符串（自定义 TypeToken 解析）
        Map<String, String> paramsMap = new Gson().fromJson(params, new TypeToken<Map<String, String>>() {}.getType());
        // A missing key becomes "", so the empty check below rejects it the same way as an empty
        // value.
        final String authInfo = paramsMap.getOrDefault("authInfo", "");

        Log.d(Constants.TAG, "alipayAuth authInfo: " + authInfo);

        //2.凭证参数验证
        if (StringUtils.isEmpty(authInfo)) {
            this.callback.onFailed("缺少authInfo参数");
            return;
        }
        //3.子线程执行授权
        if (mHandler == null) {
            // Bound to the activity's main looper so that handleAuthResult and the callbacks run
            // on the UI thread; once created it is kept and reused by later calls.
            mHandler = new Handler(activity.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SDK_AUTH_FLAG) {
                        @SuppressWarnings("unchecked")
                        Map<String, String> result = (Map<String, String>) msg.obj;
                        handleAuthResult(result);
                    }
                }
            };
        }

        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // authV2 blocks until the Alipay flow returns, which is why it runs on this
                    // background thread.
                    AuthTask authTask = new AuthTask(activity);
                    // 拉起支付宝 (showLoading = true)
                    Map<String, String> result = authTask.authV2(authInfo, true);
                    Message msg = new Message();
                    msg.what = SDK_AUTH_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(Constants.TAG, "支付宝授权异常: " + e.getMessage());
                    // On this path too the callback runs on the UI thread, through mHandler.
                    if (AlipayAuthHelper.this.callback != null) {
                        mHandler.post(() -> AlipayAuthHelper.this.callback.onFailed("授权异常: " + e.getMessage()));
                    }
                }
            }
        };

        // Each auth call starts its own thread, with no limit on concurrent calls.
        new Thread(authRunnable).start();
    }

    /**
     * 处理授权结果
     */
    private void handleAuthResult(Map<String, String> result) {
        if (callback == null) return;
        Log.i(Constants.TAG,"handleAuthResult授权结果: "+result);
        String resultCode = result.get("resultStatus");
        String authResult = result.get("result");
        String memo = result.get("memo");

        // 非成功码直接返回错误
        if (!"9000".equals(resultCode)) {
            String realMsg = getErrorMsg(resultCode);
            if (TextUtils.isEmpty(realMsg)) {
                realMsg = TextUtils.isEmpty(memo) ? "支付宝授权失败" : memo;
            }
            callback.onFailed(realMsg);
            return;
        }

        // 解析授权结果
        if (TextUtils.isEmpty(authResult)) {
            callback.onFailed("支付宝返回数据异常：缺少result字段");
            return;
        }

        // For example, "success=true&result_code=200&auth_code=abc" gives auth_code "abc",
        // result_code "200" and success "true", which passes the check below.
        Map<String, String> authResultMap = parseUrlParams(authResult);
        String authCode = authResultMap.get("auth_code");
        String resultSubCode = authResultMap.get("result_code");
        String success = authResultMap.get("success");
        boolean isAuthSuccess = "true".equals(success);

        // 返回授权成功/失败
        if ("200".equals(resultSubCode) && isAuthSuccess && !TextUtils.isEmpty(authCode)) {
            Log.i(Constants.TAG, "授权成功authCode: " + authCode);
            callback.onSuccess(authCode);
        } else {
            Log.e(Constants.TAG, "授权失败: " + getErrorMsg(resultSubCode));
            // Fallback order for the failure message: the SDK memo, then sub_msg from the parsed
            // result, then a generic message.
            if (TextUtils.isEmpty(memo)) {
                memo = authResultMap.get("sub_msg") != null ? authResultMap.get("sub_msg") : "授权未成功";
            }
            callback.onFailed(memo);
        }
    }

    /**
     * 解析URL参数（异常时返回已解析的部分）
     */
    private Map<String, String> parseUrlParams(String url) {
        Map<String, String> paramsMap = new HashMap<>();
        try {
            // Splits on "&" and then at the first "=", so "a=x%3Dy=z" gives key "a" with value
            // "x=y=z". Pairs with no "=", or with "=" in first position, are skipped, and a
            // repeated key keeps its last value.
            String[] params = url.split("&");
            for (String param : params) {
                int idx = param.indexOf("=");
                if (idx > 0) {
                    String key = param.substring(0, idx);
                    String value = param.substring(idx + 1);
                    paramsMap.put(key, URLDecoder.decode(value, "UTF-8"));
                }
            }
        } catch (Exception e) {
            // A decode failure stops the loop, but the pairs parsed before it are still returned.
            Log.e(Constants.TAG, "解析支付宝参数异常", e);
        }
        return paramsMap;
    }

    /**
     * 错误码映射（保底返回"未知错误"）
     */
    private String getErrorMsg(String code) {
        // A null or empty code gets a fixed message; an unlisted code such as "7000" becomes
        // "未知错误(7000)".
        if (StringUtils.isEmpty(code)) return "授权失败: 未知错误";
        return switch (code) {
            case "9000" -> "操作成功";
            case "8000" -> "正在处理中";
            case "4000" -> "系统异常";
            case "4001" -> "数据格式不正确";
            case "4003" -> "支付宝账户被冻结";
            case "4004" -> "支付宝账户未生效";
            case "4005" -> "支付宝账户不存在";
            case "4006" -> "支付失败";
            case "4010" -> "重新绑定账户";
            case "6000" -> "支付服务正在升级";
            case "6001" -> "用户中途取消";
            case "6002" -> "网络连接出错";
            case "6004" -> "支付结果未知";
            default -> "未知错误(" + code + ")";
        };
    }
}
