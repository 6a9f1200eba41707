package com.mivato.taskhub.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivato.taskhub.config.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this to answer a login, share or open-business request; the answer goes to
 * WxLoginHelper and the activity closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.WxConfig.APP_ID, true);
        api.handleIntent(getIntent(), this);
        finish();
    }

    // singleTask: a second answer arrives here while an earlier instance is still finishing.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WxLoginHelper.getInstance().handleResp(resp);
    }
}
