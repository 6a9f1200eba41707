// Stand-in for the WeChat open SDK (not served by any registry): only the members TaskHub calls. A sign-in
// service is not rebuilt: when WeChat is installed, its answer is played on this device (see WXApiImpl). Not the
// vendor's code.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** False when WeChat is absent or the request is incomplete; otherwise WeChat answers through WXEntryActivity. */
    boolean sendReq(BaseReq req);

    /** Turns WeChat's answer in an intent back into a response for the handler; false if it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
