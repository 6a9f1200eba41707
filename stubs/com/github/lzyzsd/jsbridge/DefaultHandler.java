// Small working replacement of the com.github.lzyzsd.jsbridge library (not served by any registry),
// written for TaskHub from the app's callers: only the members TaskHub calls. Not the library's code.
package com.github.lzyzsd.jsbridge;

/** Answers a message that names no registered handler. */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handle(String data, CallBackFunction function) {
        function.onCallBack("no handler for this message");
    }
}
