package com.tibco.spotfireframework.utils;

/**
 * Called once a waited-on operation finishes, reporting whether it succeeded.
 */
public interface SFLatchWaiterInterface {

    void onCompleted(boolean success);
}
