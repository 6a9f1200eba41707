// Stand-in for the CSJ/Pangle ad SDK (not served by any registry; ad services are not rebuilt): only the members
// TaskHub calls, with a plain load -> show -> reward flow so the app's own code runs. Not the vendor's code.
package com.bytedance.sdk.openadsdk.mediation.manager;

/** Mediation view of an ad: which ad was shown (null before it shows). */
public interface MediationBaseManager {
    MediationAdEcpmInfo getShowEcpm();
}
