package com.mivato.taskhub.alipayapi;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.AuthTask;
import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.H5Page;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * AlipayAuthHelper.handleAuthResult and its result parsing, reached through alipayAuth: Alipay's part (the
 * result map authV2 hands back, or a failure) is played by a shadow of the SDK's AuthTask.
 */
@Config(instrumentedPackages = "com.alipay.sdk.app", shadows = AlipayAuthResultTest.AlipayAnswers.class)
public class AlipayAuthResultTest extends AppTestBase {

    @Implements(AuthTask.class)
    public static class AlipayAnswers {
        static Map<String, String> answer;
        static RuntimeException failure;

        @Implementation
        protected Map<String, String> authV2(String authInfo, boolean showLoading) {
            if (failure != null) {
                throw failure;
            }
            return answer;
        }
    }

    private H5Page page;

    /** The page's answer when Alipay answers status, result and memo (null: key absent). */
    private String auth(String status, String result, String memo) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("result", result);
        map.put("memo", memo);
        map.values().removeIf(v -> v == null);
        AlipayAnswers.answer = map;
        JSONObject json = new JSONObject(page.call("alipayAuth", AlipayAuthTest.authData(AlipayAuthTest.AUTH_INFO)));
        return json.getBoolean("success") ? "code:" + json.getJSONObject("data").getString("authCode")
                : json.getString("message");
    }

    @Test
    public void resultStatusAndResultBranches() throws Exception {
        MainActivity main = H5Page.startApp();
        page = H5Page.of(main);
        PrivacyPolicyHelper.getInstance(main).setAgreed(true);
        AlipayAuthTest.installAlipay(main);

        // Not 9000: a known code's text wins over memo; unknown and missing codes get their own texts.
        assertEquals("用户中途取消", auth("6001", "", "用户取消"));
        assertEquals("未知错误(7777)", auth("7777", null, null));
        assertEquals("授权失败: 未知错误", auth(null, null, "x"));
        // 9000 without a result.
        assertEquals("支付宝返回数据异常：缺少result字段", auth("9000", "", ""));
        // Success needs success=true, result_code=200 and an auth_code; values are URL-decoded, a repeated key
        // keeps its last value, pairs without '=' or key are skipped.
        assertEquals("code:a+b/c", auth("9000", "auth_code=old&=x&junk&success=true&result_code=200"
                + "&auth_code=a%2Bb%2Fc", ""));
        // Not a success: memo first, then the result's sub_msg, then a fixed text.
        assertEquals("账户已冻结", auth("9000", "success=true&result_code=1005&auth_code=a", "账户已冻结"));
        assertEquals("sub msg", auth("9000", "success=false&result_code=200&auth_code=a&sub_msg=sub+msg", ""));
        assertEquals("授权未成功", auth("9000", "success=true&result_code=200&auth_code=", null));
        // A value that cannot be decoded stops parsing: the pairs read before it are kept, auth_code is lost.
        assertEquals("授权未成功", auth("9000", "success=true&result_code=200&auth_code=%zz", null));
        // authV2 failing is answered too.
        AlipayAnswers.failure = new IllegalStateException("boom");
        assertEquals("授权异常: boom", auth("9000", null, null));
    }
}
