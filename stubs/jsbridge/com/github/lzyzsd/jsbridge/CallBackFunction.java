// Stand-in for the JsBridge library's CallBackFunction (com.github.lzyzsd:jsbridge), which no
// served registry holds: only the members this project calls.
package com.github.lzyzsd.jsbridge;

/** Receives the answer to a bridge call, as the string the other side sent. */
public interface CallBackFunction {
    void onCallBack(String data);
}
