package com.tibco.spotfireframework;

import android.content.Intent;

/**
 * Lets the provider of the analysis adjust share intents before they are handed to the
 * native share system.
 */
public interface SFAnalysisViewActivityShareInterface {
    /**
     * Callback to (possibly) adjust the intent to be sent to the native share system.
     * @param intent the intent to be forwarded to the system
     */
    void onShareIntent(Intent intent);
}
