/*
 * Drives the app's WeChat bridge end to end under Robolectric and plays WeChat's side itself. Each
 * test calls a bridge method on the H5 page. weChatAnswer() catches the WXEntryActivity start that
 * the call triggers, decodes the response it carries and stores the intent in lastIntent.
 * deliver() then replays that intent into a freshly built WXEntryActivity, so the page receives
 * its answer. WeChat counts as present once installWeChat() registers its package. serve() starts
 * a local HTTP server for image fetches, and stopServer() shuts it down after each test.
 */
package com.mivato.taskhub.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.mivato.taskhub.AppTestBase;
import com.mivato.taskhub.H5Page;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** WeChat sign-in, share, reward claim and links, from the app's start; WeChat's answers played by Robolectric. */
public class WxLoginHelperTest extends AppTestBase {
    /**
     * WeChat's package name, used both to install the fake WeChat and to check where weixin links
     * are sent.
     */
    private static final String WECHAT = "com.tencent.mm";
    private ShadowApplication app;
    private H5Page page;
    /**
     * Holds at most one server per test, set by serve() and stopped in stopServer().
     */
    private HttpServer server;
    /** The intent of the last WXEntryActivity start seen by weChatAnswer(). */
    private Intent lastIntent;

    @Before
    public void setUp() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        page = H5Page.of(H5Page.startApp());
        // Drops any starts made while the app launched, so getNextStartedActivity() only sees
        // starts caused by the test.
        app.clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void wxLoginAnswersAuthCodeWhenWeChatInstalledAndErrorWhenAbsent() throws Exception {
        // Without WeChat, wxLogin answers at once with a failure and starts nothing.
        JSONObject absent = new JSONObject(page.call("wxLogin", ""));
        assertEquals(false, absent.getBoolean("success"));
        assertEquals("未安装微信", absent.getString("message"));
        assertNull(app.getNextStartedActivity());

        installWeChat();
        // With WeChat present the call returns null, so the result can only arrive later among
        // page.answers().
        assertNull(page.call("wxLogin", "", 0));
        BaseResp sent = weChatAnswer();
        deliver(lastIntent);
        JSONObject ok = new JSONObject(lastAnswer());
        assertTrue(ok.getBoolean("success"));
        // The code the page gets must be the same code WeChat's response carried, and it must be
        // 32 lowercase hex digits.
        assertEquals(((SendAuth.Resp) sent).code, ok.getJSONObject("data").getString("authCode"));
        assertTrue(ok.getJSONObject("data").getString("authCode").matches("[0-9a-f]{32}"));
    }

    @Test
    public void wxLogoutClearsCookiesAndCacheAndDropsPendingLogin() throws Exception {
        CookieManager.getInstance().setCookie("https://front.app.example", "sid=abc");
        installWeChat();
        page.call("wxLogin", "", 0);
        weChatAnswer();
        // Keeps the pending login's answer so it can be delivered after logout.
        Intent loginAnswer = lastIntent;

        JSONObject resp = new JSONObject(page.call("wxLogout", ""));
        assertTrue(resp.getBoolean("success"));
        assertEquals("退出成功", resp.getString("message"));
        assertNull(CookieManager.getInstance().getCookie("https://front.app.example"));
        ShadowWebView view = shadowOf(page.view());
        assertTrue(view.wasClearCacheCalled());
        assertTrue(view.wasClearHistoryCalled());

        int before = page.answers().size();
        // A login answer that arrives after logout must add no answer to the page.
        deliver(loginAnswer);
        assertEquals(before, page.answers().size());
    }

    @Test
    public void wxRewardClaimedSendsOpenBusinessRequest() throws Exception {
        // Missing parameters are reported before WeChat's presence is checked.
        assertEquals("error: missing parameters", page.call("wxRewardClaimed", ""));

        installWeChat();
        String answer = page.call("wxRewardClaimed", "{\"package_info\":\"ABC=1&d\"}");
        assertTrue(new JSONObject(answer).getBoolean("success"));
        WXOpenBusinessView.Resp resp = (WXOpenBusinessView.Resp) weChatAnswer();
        assertEquals("requestMerchantTransfer", resp.businessType);
        // package_info is URL-encoded, so "ABC=1&d" becomes "ABC%3D1%26d" and its '=' and '&'
        // cannot split extMsg's own pairs.
        assertEquals("mchId=YOUR_WX_MCH_ID&appId=YOUR_WX_APP_ID&package=ABC%3D1%26d", resp.extMsg);
        assertTrue(deliver(lastIntent).isFinishing());
    }

    @Test
    public void wxRewardClaimedSendsNothingWithoutWeChatOrPackage() throws Exception {
        // Here the absence of WeChat is reported only as a toast, not through the returned string.
        page.call("wxRewardClaimed", "{\"package_info\":\"ABC\"}");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        // Neither JSON without package_info nor text that is not JSON may start WeChat.
        page.call("wxRewardClaimed", "{\"other\":1}");
        page.call("wxRewardClaimed", "not json");
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void wxShareImageSharesBase64ImageToChat() throws Exception {
        installWeChat();
        // The image travels inline as a base64 data URL, so no network fetch is needed.
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP);
        assertNull(page.call("wxShareImage", new JSONObject().put("qrcodeUrl", dataUrl).toString(), 0));
        // The transaction prefix tells a chat share ("session_") from a timeline share
        // ("timeline_").
        assertTrue(weChatAnswer().transaction.startsWith("session_"));
        deliver(lastIntent);
        assertEquals("success", lastAnswer());
    }

    @Test
    public void wxShareImageToTimelineSharesFetchedImage() throws Exception {
        String url = serve(200, png());
        installWeChat();
        assertNull(page.call("wxShareImageToTimeline", new JSONObject().put("qrcodeUrl", url).toString(), 0));
        assertTrue(weChatAnswer().transaction.startsWith("timeline_"));
        deliver(lastIntent);
        assertEquals("success", lastAnswer());
    }

    @Test
    public void shareFailsOnBadImageMissingWeChatOrFailedFetch() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String garbage = "data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        // Decoding happens before the WeChat check: the bad image fails on parsing, while the good
        // one then fails because WeChat is absent.
        assertEquals("fail: 图片解析失败", page.call("wxShareImage", "{\"qrcodeUrl\":\"" + garbage + "\"}"));
        String good = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP);
        assertEquals("fail: 未安装微信", page.call("wxShareImage", "{\"qrcodeUrl\":\"" + good + "\"}"));

        installWeChat();
        String missing = serve(404, new byte[0]);
        assertEquals("fail: 图片下载失败: HTTP 404",
                page.call("wxShareImageToTimeline", "{\"qrcodeUrl\":\"" + missing + "\"}"));
        // A request with no qrcodeUrl at all fails through the download path.
        assertTrue(page.call("wxShareImage", "{}").startsWith("fail: 图片下载失败: "));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void weChatErrorAnswersAndStaleAnswersReachNoWrongCallback() throws Exception {
        installWeChat();
        page.call("wxLogin", "", 0);
        weChatAnswer();
        Intent first = lastIntent;
        // A second login replaces the first one while the first is still pending.
        page.call("wxLogin", "", 0);
        BaseResp second = weChatAnswer();

        int before = page.answers().size();
        // The superseded first answer must reach no callback.
        deliver(first);
        assertEquals(before, page.answers().size());

        // Turns the second response into a user cancel and rebundles it into a copy of its intent,
        // so the page sees the failure "用户取消".
        second.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle extras = new Bundle();
        second.toBundle(extras);
        deliver(new Intent(lastIntent).replaceExtras(extras));
        JSONObject resp = new JSONObject(lastAnswer());
        assertEquals(false, resp.getBoolean("success"));
        assertEquals("用户取消", resp.getString("message"));
    }

    @Test
    public void weixinLinkOpensWeChatAndIsDroppedWithoutIt() {
        // Makes activity starts resolve against the package manager, so the link can only open
        // once an activity that accepts weixin URLs exists.
        app.checkActivities(true);
        String link = "weixin://dl/business/?t=abc";
        ShadowWebView view = shadowOf(page.view());
        // The link is consumed even without WeChat, so the WebView never tries to load it.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(page.view(), link));
        assertNull(app.getNextStartedActivity());

        installWeChat();
        ComponentName wechat = new ComponentName(WECHAT, WECHAT + ".ui.LauncherUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("weixin");
        // Registers a WeChat activity with a VIEW filter for the weixin scheme, so the link's
        // intent can resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, filter);
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(page.view(), link));
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        // The intent is pinned to WeChat's package rather than left open to any handler.
        assertEquals(WECHAT, started.getPackage());
    }

    // --- WeChat's part ---

    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        // A PackageInfo carrying only the package name is enough for the app to count WeChat as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for the WXEntryActivity start that answers the app, and reads the answer it carries. */
    private BaseResp weChatAnswer() throws InterruptedException {
        // Gives the app 5 s to start the entry activity. Each round idles the main looper and
        // sleeps 10 ms, since the start may follow work done on another thread, such as an image
        // fetch.
        long end = System.currentTimeMillis() + 5000;
        Intent intent;
        while ((intent = app.getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("WeChat did not answer", intent);
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        lastIntent = intent;
        List<BaseResp> out = new ArrayList<>();
        // The API instance is used only to decode the intent, so an empty app id is fine.
        // handleIntent must succeed, and onResp collects the response.
        assertTrue(WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "", false)
                .handleIntent(intent, new IWXAPIEventHandler() {
                    @Override
                    public void onReq(BaseReq req) {
                    }

                    @Override
                    public void onResp(BaseResp resp) {
                        out.add(resp);
                    }
                }));
        // Only the first response is read; each start carries one.
        return out.get(0);
    }

    private Activity deliver(Intent intent) {
        // setup() runs the activity through create, start and resume, so WXEntryActivity handles
        // the intent. page.idle() then lets the resulting answer reach the page.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        page.idle();
        return entry;
    }


    private String lastAnswer() {
        List<String> all = page.answers();
        // Fails with an index error when the page has received no answers yet.
        return all.get(all.size() - 1);
    }

    private static byte[] png() {
        // A 4×4 opaque green bitmap compressed to PNG gives real, decodable image bytes.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00aa00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/qr.png", exchange -> {
            // An empty body is sent with length -1, meaning no response body, as in the 404 case.
            // Otherwise the exact length is declared.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/qr.png";
    }
}
