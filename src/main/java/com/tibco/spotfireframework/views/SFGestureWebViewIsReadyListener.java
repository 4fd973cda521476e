/*
 * Receives the raw result string of SFGestureWebView.isReady's readiness script.
 */
package com.tibco.spotfireframework.views;

public interface SFGestureWebViewIsReadyListener {
    void readyResponse(String isReadyValue);
}
