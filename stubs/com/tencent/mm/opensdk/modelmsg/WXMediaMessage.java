// Stand-in for the WeChat open SDK (not served by any registry): only the members TaskHub calls. A sign-in
// service is not rebuilt: when WeChat is installed, its answer is played on this device (see WXApiImpl). Not the
// vendor's code.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public interface IMediaObject {
        boolean checkArgs();
    }

    public IMediaObject mediaObject;
}
