// Stand-in for the CSJ/Pangle ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.bytedance.sdk.openadsdk;

/** How a load is meant to be used; the stand-in treats all the same. */
public enum TTAdLoadType {
    PRELOAD
}
