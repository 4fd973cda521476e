package com.tibco.spotfireframework;

/**
 * Exactly one method runs per button press, after the dialog has been dismissed.
 */
public interface SFAlertDialogInterface {

    /**
     * Callback when accept button is clicked
     */
    void onAccept();

    /**
     * Callback when cancel button is clicked
     */
    void onCancel();
}
