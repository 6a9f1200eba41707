// Stand-in for the CSJ/Pangle ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

/** Privacy switches the app answers; the stand-in collects no device data, so it never reads them. */
public abstract class TTCustomController {
    public abstract boolean isCanUsePhoneState();

    public abstract MediationPrivacyConfig getMediationPrivacyConfig();

    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean alist();

    public abstract boolean isCanUseWifiState();

    public abstract boolean isCanUsePermissionRecordAudio();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseMessage();
}
