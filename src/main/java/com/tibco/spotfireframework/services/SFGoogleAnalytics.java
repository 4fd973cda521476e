/*
 * Sends screen views and feature-usage events to Google Analytics through a single lazily created
 * tracker. At construction it applies the app-wide opt-out taken from the do_tracking setting.
 * setTracking can change the opt-out later. Both send methods go through getDefaultTracker, which
 * builds the tracker from R.xml.global_tracker on first use.
 */
package com.tibco.spotfireframework.services;

import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

import java.lang.ref.WeakReference;

/**
 * Class for interacting with google analytics
 */
public class SFGoogleAnalytics {
    private static final String TAG = SFGoogleAnalytics.class.getName();

    private GoogleAnalytics googleAnalytics;
    /**
     * Stays null until the first send.
     */
    private Tracker         gaTracker;
    private WeakReference<SFApplication> application = null;

    public SFGoogleAnalytics(SFApplication app) {
        application = new WeakReference<>(app);
        googleAnalytics = GoogleAnalytics.getInstance(application.get());
        // A do_tracking value of true means hits are sent.
        setTracking(app.getSFSettings().getBoolean("do_tracking"));
    }

    /**
     * Enables and disables tracking
     *
     * @param enableTracking true to send hits, false to opt out
     */
    public void setTracking(Boolean enableTracking) {
        // The Boolean is auto-unboxed, so passing null throws NullPointerException.
        googleAnalytics.setAppOptOut(!enableTracking);
    }

    public void sendActivityVisit(String activityName) {
        // The screen name stays set on the shared tracker, so later hits also carry it until it is
        // replaced.
        getDefaultTracker().setScreenName(activityName);
        getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendFeatureUsage(String category, String action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder = builder.setCategory(category).setAction(action);

        // A null or empty label is left off the event instead of being sent empty.
        if (!TextUtils.isEmpty(label)) {
            builder = builder.setLabel(label);
        }

        // The value is optional; null leaves it out of the event.
        if (null != value) {
            builder = builder.setValue(value);
        }

        getDefaultTracker().send(builder.build());
    }

    /**
     * Synchronized so that two threads making their first send at the same time still end up
     * sharing one tracker.
     */
    synchronized private Tracker getDefaultTracker() {
        if (gaTracker == null) {
            gaTracker = googleAnalytics.newTracker(R.xml.global_tracker);
        }
        return gaTracker;
    }
}
