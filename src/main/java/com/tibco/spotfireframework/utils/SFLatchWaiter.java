package com.tibco.spotfireframework.utils;

import com.tibco.spotfireframework.SFApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for providing a helper method for waiting for a latch to be counted down
 * asynchronously
 */
public class SFLatchWaiter {

    private static final String TAG = URLHelper.class.getCanonicalName();

    private CountDownLatch latchRef = null;

    /**
     * Constructor for waiter
     * @param latchRef latch to be waited on
     */
    public SFLatchWaiter(CountDownLatch latchRef){
        this.latchRef = latchRef;
    }

    /**
     * Waits on a background thread for the latch and notifies the listener on the main thread
     * @param maxWaitTimeSeconds maximum time to wait for latch count to be decremented
     * @param listener a listener for wait completion notification/event
     */
    public void wait(final int maxWaitTimeSeconds, final SFLatchWaiterInterface listener){
        if (latchRef == null){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An AtomicBoolean holds the result because the main-thread runnable needs a final
                // reference to read it.
                final AtomicBoolean successRef = new AtomicBoolean(false);

                try {
                    // await returns false on timeout; an interrupt also leaves the result false.
                    successRef.set(latchRef.await(maxWaitTimeSeconds, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    SFApplication.getSharedInstance().getLog().warn(TAG, "wait", e);
                }

                if (!successRef.get()) {
                    // Decrement the latch to unblock other threads, the wait timed out or failed
                    latchRef.countDown();
                    SFApplication.getSharedInstance().getLog().warn(TAG, "wait - latch timed out or failed.");
                }

                if (listener != null) {
                    // The listener is called on the main thread, after the latch has been counted
                    // down when the wait failed.
                    SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener receives true when the wait timed out or was
                            // interrupted, false when the latch reached zero.
                            listener.onCompleted(!successRef.get());
                        }
                    });
                }
            }
        }).start();
    }
}
