// Stand-in for the Alipay SDK (not served by any registry; the billing service is not rebuilt): only the members
// TaskHub calls. Not the vendor's code.
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

/** Receives the outcome of an H5 payment that PayTask took over. */
public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
