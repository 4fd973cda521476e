package com.tibco.spotfireframework;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Shows the preferences from the preferences XML resource, minus any keys listed in the
 * pref_keys_hidden array.
 */
@SuppressWarnings("deprecation")
public class SFSettingsFragment extends PreferenceFragment {

    // Data Members
    private static final String TAG = SFSettingsFragment.class.getName();

    public SFSettingsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Remove any preferences that were marked as hidden in the resources
        final String[] prefKeysHidden = getResources().getStringArray(R.array.pref_keys_hidden);
        if (prefKeysHidden != null && prefKeysHidden.length > 0) {
            PreferenceScreen rootScreen = (PreferenceScreen) findPreference("pref_key_root");
            if(rootScreen != null) {
                // Keys that are not found are skipped, so the hidden list may name preferences
                // absent from the XML. A preference that is no child of the root is removed from
                // the category that holds it.
                for (String prefKey : prefKeysHidden) {
                    final Preference preference = findPreference(prefKey);
                    if (preference != null && !rootScreen.removePreference(preference))
                        for (int i = 0; i < rootScreen.getPreferenceCount(); i++)
                            if (rootScreen.getPreference(i) instanceof PreferenceCategory)
                                ((PreferenceCategory) rootScreen.getPreference(i)).removePreference(preference);
                }
            }
        }

        // Runs after hiding, so email_support and its category must not appear in the hidden list.
        PreferenceScreen root = (PreferenceScreen) findPreference("pref_key_root");
        PreferenceCategory troubleShootingCategory = (PreferenceCategory) root.findPreference("pref_key_support_settings");
        Preference supportEmailPreference = troubleShootingCategory.findPreference("email_support");
        // When disabled, the support email entry is also drawn as disabled.
        supportEmailPreference.setShouldDisableView(true);

    }
}
