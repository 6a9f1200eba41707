/*
 * Runs the page's alipayAuth call through the bridge. Before privacy consent there is no answer.
 * Without the Alipay package the answer is a not-installed message, and once the package is
 * installed it is a 32-character auth code. Empty data gets a missing-parameter message. The
 * helpers build the request JSON, register the Alipay package and read failure messages, and
 * AlipayAuthResultTest reuses them.
 */
package com.mivato.taskhub.alipayapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.H5Page;
import com.mivato.taskhub.MainActivity;
import com.mivato.taskhub.utils.PrivacyPolicyHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The page's alipayAuth job, answered by the Alipay stand-in. */
public class AlipayAuthTest extends AppTestBase {
    static final String AUTH_INFO = "apiname=com.alipay.account.auth&app_id=2021000000000001"
            + "&method=alipay.open.auth.sdk.code.get&pid=2088000000000001&target_id=t20240001";

    static String authData(String authInfo) throws Exception {
        return new JSONObject().put("authInfo", authInfo).toString();
    }

    static void installAlipay(MainActivity main) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.eg.android.AlipayGphone";
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    static String message(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertEquals(false, json.getBoolean("success"));
        return json.getString("message");
    }

    @Test
    public void alipayAuth() throws Exception {
        MainActivity main = H5Page.startApp();
        H5Page page = H5Page.of(main);
        // The call waits 200 ms and gets null: before consent the handler sends no answer at all.
        assertNull("no answer before consent", page.call("alipayAuth", authData(AUTH_INFO), 200));

        PrivacyPolicyHelper.getInstance(main).setAgreed(true);
        assertEquals("未安装支付宝", message(page.call("alipayAuth", authData(AUTH_INFO))));

        // Only a package entry is registered, with no activities, and that already changes the
        // answer from not-installed to success.
        installAlipay(main);
        JSONObject ok = new JSONObject(page.call("alipayAuth", authData(AUTH_INFO)));
        assertTrue(ok.getBoolean("success"));
        assertEquals(32, ok.getJSONObject("data").getString("authCode").length());
        assertEquals("缺少authInfo参数", message(page.call("alipayAuth", "{}")));
    }
}
