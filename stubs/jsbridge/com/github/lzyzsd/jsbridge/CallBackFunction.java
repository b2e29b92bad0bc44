// Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), which no served registry has:
// only the members this app calls.
package com.github.lzyzsd.jsbridge;

/**
 * Carries an answer across the bridge, in either direction.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
