// Stand-in for the GDT ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward(Map<String, Object> map);

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
