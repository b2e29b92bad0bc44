// Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), which no served registry has:
// only the members this app calls.
package com.github.lzyzsd.jsbridge;

/**
 * Answers a call that the page makes with WebViewJavascriptBridge.callHandler(name, data, cb).
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
