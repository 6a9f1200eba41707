package com.mivato.taskhub.model;

import android.os.Bundle;

/**
 * The reward bundle the CSJ SDK passes to onRewardArrived: "ecpm" (a string) when the reward is
 * valid, "errorCode" and "errorMsg" when it is not.
 */
public class RewardBundleModel {

    private final String ecpm;
    private final int serverErrorCode;
    private final String serverErrorMsg;

    public RewardBundleModel(Bundle extraInfo) {
        this.ecpm = extraInfo.getString("ecpm");
        this.serverErrorCode = extraInfo.getInt("errorCode");
        this.serverErrorMsg = extraInfo.getString("errorMsg");
    }

    public String getEcpm() {
        return ecpm;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    public String getServerErrorMsg() {
        return serverErrorMsg;
    }
}
