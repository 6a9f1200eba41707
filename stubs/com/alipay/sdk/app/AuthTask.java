// Stand-in for the Alipay SDK (not served by any registry; the sign-in service is not rebuilt): only the members
// TaskHub calls, so the app's auth flow runs. Not the vendor's code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * authV2 reads the auth string (key=value pairs joined by '&'). With app_id, pid, target_id and apiname all
 * present it answers "9000" and an auth_code made from the string (first 32 hex digits of its SHA-256);
 * otherwise "4001" (data format wrong). The map has the keys resultStatus, result and memo.
 */
public class AuthTask {
    private static final String[] REQUIRED = {"app_id", "pid", "target_id", "apiname"};

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : authInfo.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0 && idx < pair.length() - 1) {
                fields.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        Map<String, String> answer = new HashMap<>();
        for (String key : REQUIRED) {
            if (!fields.containsKey(key)) {
                answer.put("resultStatus", "4001");
                answer.put("result", "");
                answer.put("memo", "缺少参数: " + key);
                return answer;
            }
        }
        answer.put("resultStatus", "9000");
        answer.put("result", "success=true&result_code=200&auth_code=" + sha256Hex(authInfo).substring(0, 32));
        answer.put("memo", "处理成功");
        return answer;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
