// Stand-in for GoogleAnalytics of the Play services analytics library, which is not served in a
// version that loads beside the other Play services parts. Sends nothing: keeps the hits.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, which sends hits to Google Analytics, this stub only stores them, and opting
 * out drops hits instead of stopping dispatch.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;

    private final Context context;
    private volatile boolean appOptOut = false;

    /** Hits the trackers would have sent, oldest first; none are kept while opted out. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application (a new application, as in each test, gets a new one). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /** @param configResId the tracker's XML configuration; kept only as a field */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    void keep(Map<String, String> hit) {
        if (!appOptOut) {
            hits.add(hit);
        }
    }
}
