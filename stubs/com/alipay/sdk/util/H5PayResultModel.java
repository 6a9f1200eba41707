// Stand-in for the Alipay SDK (not served by any registry; the billing service is not rebuilt): only the members
// TaskHub calls. Not the vendor's code.
package com.alipay.sdk.util;

/** Outcome of an H5 payment: the merchant page to go back to. */
public class H5PayResultModel {
    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
