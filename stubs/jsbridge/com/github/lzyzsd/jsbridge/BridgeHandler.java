// Stand-in for the JsBridge library's BridgeHandler (com.github.lzyzsd:jsbridge), which no served
// registry holds: only the members this project calls.
package com.github.lzyzsd.jsbridge;

/** Handles a message the page's JavaScript sends; {@code function} answers it. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
