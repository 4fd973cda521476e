package com.tibco.spotfireframework.utils;

/**
 * Called once a waited-on operation finishes, reporting whether the wait timed out (true) or the
 * operation counted the latch down (false).
 */
public interface SFLatchWaiterInterface {

    void onCompleted(boolean timedOut);
}
