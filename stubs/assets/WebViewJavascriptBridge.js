/* Small working replacement of the com.github.lzyzsd.jsbridge page script (not served by any
   registry), written for TaskHub. BridgeUtil joins its lines into one javascript: URL, so every
   statement ends with a semicolon and comments are block comments. Page -> native: a hidden
   iframe goes to yy://message/<URL-encoded JSON>; native -> page: _handleMessageFromNative. */
(function () {
    if (window.WebViewJavascriptBridge) { return; }
    var handlers = {}, callbacks = {}, uid = 0;
    function send(msg) {
        var frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = 'yy://message/' + encodeURIComponent(JSON.stringify(msg));
        document.documentElement.appendChild(frame);
        setTimeout(function () { frame.parentNode.removeChild(frame); }, 0);
    }
    window.WebViewJavascriptBridge = {
        registerHandler: function (name, fn) { handlers[name] = fn; },
        callHandler: function (name, data, callback) {
            var msg = { handlerName: name, data: data };
            if (callback) {
                msg.callbackId = 'cb_' + (++uid) + '_' + Date.now();
                callbacks[msg.callbackId] = callback;
            }
            send(msg);
        },
        _handleMessageFromNative: function (json) {
            var msg = JSON.parse(json);
            if (msg.responseId) {
                var cb = callbacks[msg.responseId];
                delete callbacks[msg.responseId];
                if (cb) { cb(msg.responseData); }
                return;
            }
            var fn = handlers[msg.handlerName];
            var reply = function (data) {
                if (msg.callbackId) { send({ responseId: msg.callbackId, responseData: data }); }
            };
            if (fn) { fn(msg.data, reply); } else { reply(); }
        }
    };
    var ready = document.createEvent('Events');
    ready.initEvent('WebViewJavascriptBridgeReady');
    ready.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(ready);
})();
