/*
 * Hosts the preference fragment and applies side effects when preferences change. onCreate places
 * SFSettingsFragment in the content container and turns the up button into a close icon. The
 * activity listens to the default SharedPreferences from onCreate and onResume until onPause. Each
 * change is first sent to tracking. Then store_credentials removes stored credentials when
 * switched off, do_logging toggles the log and the support email entry, and do_tracking toggles
 * tracking.
 */
package com.tibco.spotfireframework;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.utils.SFActivityHelper;

public class SFSettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Data Members
    private static final String TAG = SFSettingsActivity.class.getName();
    /**
     * Kept so the do_logging handler can reach the fragment's preference screen.
     */
    private SFSettingsFragment settingsFragment = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Also registered in onResume and unregistered in onPause, so after the first pause,
        // listening resumes only through onResume.
        PreferenceManager.getDefaultSharedPreferences(SFApplication.getSharedInstance().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

        setTitle(R.string.settings_activity_title);

        settingsFragment = new SFSettingsFragment();

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.activity_settings_content, settingsFragment).commit();

        // The helper may return no action bar, in which case the close-style up button is not set
        // up.
        ActionBar actionBar = new SFActivityHelper().getActionBar(this);
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Remove divider between preference items
        ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
        if (root != null) {
            // Assumes the preference list is in the window; findViewById returning null here would
            // throw on the next line.
            ListView lv = root.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
            lv.setDivider(null);
        }

        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Settings");

        PreferenceManager.getDefaultSharedPreferences(SFApplication.getSharedInstance().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(SFApplication.getSharedInstance().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The close icon in the action bar arrives as the home item and simply finishes the
        // activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preferenceKey) {
        // TextUtils.isEmpty also covers a null key, so keyless change notifications are ignored.
        if (TextUtils.isEmpty(preferenceKey)) {
            return;
        }
        // Every change is reported to tracking with its key and value before any handler below
        // runs; a removed key has no value.
        Object preferenceValue = sharedPreferences.getAll().get(preferenceKey);
        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Settings", preferenceKey, preferenceValue != null ? preferenceValue.toString() : null, null);
        if (preferenceKey.equalsIgnoreCase("store_credentials")) {
            // Credentials are cleared only when the switch turns off; turning it on does nothing
            // here.
            if (!sharedPreferences.getBoolean(preferenceKey, false))
                SFCredentials.removeAllCredentials();
        }
        else if (preferenceKey.equalsIgnoreCase("do_logging")) {
            boolean isLoggingEnabled = sharedPreferences.getBoolean(preferenceKey, false);
            SFApplication.getSharedInstance().getLog().enableLogging(isLoggingEnabled);
            // The support email entry is enabled only while logging is on; the fragment sets it to
            // look disabled when it is disabled.
            settingsFragment.getPreferenceScreen().findPreference("email_support").setEnabled(isLoggingEnabled);
        }
        else if (preferenceKey.equalsIgnoreCase("do_tracking")) {
            boolean isTrackingEnabled = sharedPreferences.getBoolean(preferenceKey, false);
            // The tracker is updated after this change has already been reported through it.
            SFApplication.getSharedInstance().getGATracker().setTracking(isTrackingEnabled);
        }
    }
}
