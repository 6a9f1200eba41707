// Stand-in for the WeChat open SDK (not served by any registry): only the members TaskHub calls. A sign-in
// service is not rebuilt: when WeChat is installed, its answer is played on this device (see WXApiImpl). Not the
// vendor's code.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXOpenBusinessView {
    private WXOpenBusinessView() {
    }

    public static class Req extends BaseReq {
        public String businessType;
        public String query;

        @Override
        public boolean checkArgs() {
            return businessType != null && !businessType.isEmpty();
        }
    }

    public static class Resp extends BaseResp {
        public static final int TYPE = 3;
        public String businessType;
        public String extMsg;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wxapi_business_type", businessType);
            bundle.putString("wxapi_business_extmsg", extMsg);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            businessType = bundle.getString("wxapi_business_type");
            extMsg = bundle.getString("wxapi_business_extmsg");
        }
    }
}
