package com.tibco.spotfireframework;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An {@link AppCompatActivity} that marks its window as secure while it is paused, so that its
 * contents are hidden from the recent apps screen and screen capture while in the background.
 */
public class SFSecureAppCompatActivity extends AppCompatActivity {

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Allow the window contents to be captured again while in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        // Set on every pause and cleared on every resume, so after the first pause the flag is
        // present exactly while the activity is not resumed.
        super.onPause();
        // Hide the window contents from the recent apps screen and screen capture.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
