// Small working replacement of the com.github.lzyzsd.jsbridge library (not served by any registry),
// written for TaskHub from the app's callers: only the members TaskHub calls. Not the library's code.
package com.github.lzyzsd.jsbridge;

/** Carries an answer: native to the page's callback, or the page's answer to a native call. */
public interface CallBackFunction {
    void onCallBack(String data);
}
