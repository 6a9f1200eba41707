// Small working replacement of the com.github.lzyzsd.jsbridge library (not served by any registry),
// written for TaskHub from the app's callers: only the members TaskHub calls. Not the library's code.
package com.github.lzyzsd.jsbridge;

/** Handles one message from the page; answers through the function. */
public interface BridgeHandler {
    void handle(String data, CallBackFunction function);
}
