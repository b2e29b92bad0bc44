// Stand-in for the JsBridge library's DefaultHandler (com.github.lzyzsd:jsbridge), which no served
// registry holds: only the members this project calls.
package com.github.lzyzsd.jsbridge;

/** Handles page messages that name no registered handler: it answers each with a fixed text. */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("DefaultHandler response data");
        }
    }
}
