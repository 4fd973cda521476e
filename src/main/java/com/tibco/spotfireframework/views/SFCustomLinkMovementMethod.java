/*
 * A shared LinkMovementMethod that records a help feature-usage event when a touch is released on
 * the connection help text view. It then lets normal link handling run.
 */
package com.tibco.spotfireframework.views;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

public class SFCustomLinkMovementMethod extends LinkMovementMethod {

    private static final String TAG = SFCustomLinkMovementMethod.class.getCanonicalName();
    private static final SFCustomLinkMovementMethod ourInstance = new SFCustomLinkMovementMethod();

    public static SFCustomLinkMovementMethod getInstance() {
        return ourInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                && widget.getId() == R.id.textViewConnectionNeedHelp) {
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Help", "Connection", null, null);
        }

        // Delegating on every event keeps link clicks working; the tracking call only observes the
        // event.
        return super.onTouchEvent(widget, buffer, event);
    }
}
