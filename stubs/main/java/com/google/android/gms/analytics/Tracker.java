// Stand-in for Tracker of the Play services analytics library, which is not served in a version
// that loads beside the other Play services parts. send() keeps the hit in GoogleAnalytics.hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's tracker, this one adds no client ID or other fields of its own to a hit,
 * only the screen name.
 */
public class Tracker {

    final GoogleAnalytics analytics;
    final int configResId;
    private String screenName = null;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    /** Sets the screen name ("&cd") sent with later hits. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        analytics.keep(hit);
    }
}
