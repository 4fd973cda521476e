/*
 * Callbacks SFGestureWebView uses to report double taps in dp and swipes.
 */
package com.tibco.spotfireframework.views;

public interface SFGestureWebViewInterface {
    boolean onDoubleTapAt(Float x, Float y);

    void onSwipeLeft();

    void onSwipeRight();
}
