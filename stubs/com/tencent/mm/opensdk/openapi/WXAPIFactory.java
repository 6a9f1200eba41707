// Stand-in for the WeChat open SDK (not served by any registry): only the members TaskHub calls. A sign-in
// service is not rebuilt: when WeChat is installed, its answer is played on this device (see WXApiImpl). Not the
// vendor's code.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context.getApplicationContext(), appId);
    }
}
