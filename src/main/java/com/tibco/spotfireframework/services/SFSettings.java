package com.tibco.spotfireframework.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

import java.lang.ref.WeakReference;

/**
 * Class is part of app services and is responsible for access to internal and external settings (such as
 * information configured in the app's settings screen).
 */
public class SFSettings {

    private static final String TAG = SFSettings.class.getCanonicalName();

    private WeakReference<SFApplication> application;
    private String packageName;
    /**
     * Held weakly like the application; every accessor assumes both references are still live.
     */
    private WeakReference<SharedPreferences> sharedPreferences;

    /**
     * Constructor for settings services
     * @param application the application the service lives in
     */
    public SFSettings(SFApplication application) {
        this.application = new WeakReference<>(application);
        this.packageName = application.getPackageName();
        // Preference values are written to and read from the default shared preferences file, the
        // one used by the settings screen.
        this.sharedPreferences = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext()));

        // Initialize the default preferences that are specified in the XML file, unless the
        // defaults have already been applied before.
        PreferenceManager.setDefaultValues(application.getApplicationContext(), R.xml.preferences, false);
    }

    /**
     * Retrieves an app setting
     * @param settingName the name of the setting to retrieve (as in strings.xml and preferences.xml)
     * @return the Long value of the setting
     */
    public Long getLong(String settingName) {
        // The integer resource of the same name is the fallback; id 0 means none exists, so the
        // result starts as null.
        int resId = application.get().getResources().getIdentifier(settingName, "integer", packageName);
        Long result = resId > 0 ? (long) application.get().getResources().getInteger(resId) : null;

        // A stored preference always wins over the resource default, and it must have been stored
        // as a long or getLong throws.
        if (sharedPreferences.get().contains(settingName)) {
            result = sharedPreferences.get().getLong(settingName, 0);
        }

        return result;
    }

    /**
     * Puts an app setting
     * @param settingName the name of the setting to put (as in strings.xml and preferences.xml)
     * @param value the Long value of the setting
     */
    public void putLong(String settingName, long value) {
        final SharedPreferences.Editor editor = sharedPreferences.get().edit();
        editor.putLong(settingName, value);

        // commit writes synchronously on the calling thread; its success flag is not checked.
        editor.commit();
    }

    /**
     * Retrieves an app setting
     * @param settingName the name of the setting to retrieve (as in strings.xml and preferences.xml)
     * @return the Integer value of the setting
     */
    public Integer getInt(String settingName) {
        int resId = application.get().getResources().getIdentifier(settingName, "integer", packageName);
        // Same fallback as getLong: the integer resource of the same name, or null when none
        // exists.
        Integer result = resId > 0 ? application.get().getResources().getInteger(resId) : null;

        if (sharedPreferences.get().contains(settingName)) {
            // Values edited in a preference screen are usually kept as strings, so parsing the
            // stored string comes first and a stored int is only read after the cast fails.
            try {
                // The "none" default is never used because contains was checked; a non-numeric
                // stored string keeps the resource default.
                result = Integer.parseInt(sharedPreferences.get().getString(settingName, "none"));
            }
            catch (NumberFormatException e) {
                // keep the resource default
            }
            catch (ClassCastException e) {
                // the setting is stored as an int rather than a string
                result = sharedPreferences.get().getInt(settingName, result != null ? result : 0);
            }
        }

        return result;
    }

    /**
     * Puts an app setting
     * @param settingName the name of the setting to put (as in strings.xml and preferences.xml)
     * @param value the Integer value of the setting
     */
    public void putInt(String settingName, int value) {
        final SharedPreferences.Editor editor = sharedPreferences.get().edit();
        editor.putInt(settingName, value);

        editor.commit();
    }

    /**
     * Retrieves an app setting
     * @param settingName the name of the setting to retrieve (as in strings.xml and preferences.xml)
     * @return the Boolean value of the setting
     */
    public Boolean getBoolean(String settingName) {
        int resId = application.get().getResources().getIdentifier(settingName, "bool", packageName);
        // Falls back to the bool resource of the same name, or null when there is none.
        Boolean result = resId > 0 ? application.get().getResources().getBoolean(resId) : null;

        if (sharedPreferences.get().contains(settingName)) {
            // The false default is never used because the key is known to exist.
            result = sharedPreferences.get().getBoolean(settingName, false);
        }

        return result;
    }

    /**
     * Puts an app setting
     * @param settingName the name of the setting to put (as in strings.xml and preferences.xml)
     * @param value the Boolean value of the setting
     */
    public void putBoolean(String settingName, boolean value) {
        final SharedPreferences.Editor editor = sharedPreferences.get().edit();
        editor.putBoolean(settingName, value);

        editor.commit();
    }

    /**
     * Retrieves an app setting
     * @param settingName the name of the setting to retrieve (as in strings.xml and preferences.xml)
     * @return the String value of the setting
     */
    public String getString(String settingName){
        int resId = application.get().getResources().getIdentifier(settingName, "string", packageName);
        // With no stored value, the string resource of the same name is returned, or null when
        // neither exists.
        String result = resId > 0 ? application.get().getResources().getString(resId) : null;

        // A value stored under this key with another type makes getString throw
        // ClassCastException.
        return sharedPreferences.get().getString(settingName, result);
    }

    /**
     * Puts an app setting
     * @param settingName the name of the setting to put (as in strings.xml and preferences.xml)
     * @param value the String value of the setting
     */
    public void putString(String settingName, String value) {
        final SharedPreferences.Editor editor = sharedPreferences.get().edit();
        editor.putString(settingName, value);

        editor.commit();
    }
}
