/*
 * Holds a username and password pair, and saves, loads and deletes such pairs in the application's
 * shared keystore, keyed per server URL. Each operation fetches the keystore from SFApplication's
 * shared instance and returns early with a warning when none is available. It then derives two
 * keys from URLHelper's unique identifier for the URL: the identifier plus "_u" for the username
 * and the identifier plus "_p" for the password. Keystore failures are logged and not rethrown, so
 * callers get a partial or null result instead of an exception.
 */
package com.tibco.spotfireframework.models;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.services.SFKeystore;
import com.tibco.spotfireframework.services.SFKeystoreError;
import com.tibco.spotfireframework.utils.URLHelper;

import java.net.URL;
import java.util.Locale;

/**
 * Both fields may be null, and neither the constructor nor the setters validate them.
 */
public class SFCredentials {
    private static final String TAG = SFCredentials.class.getCanonicalName();

    private String username = null;
    private String password = null;

    public SFCredentials(String username, String password) {
        super();
        this.username = username;
        this.password = password;
    }

    public static SFCredentials demoServerCredentials() {
        return null;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns a credentials object when at least one of the two values is found, so a URL with
     * only a stored username yields a password of null. Returns null when the keystore is missing,
     * or when both lookups come back null or fail.
     */
    public static SFCredentials retrieveCredentialsForURL(URL url) {
        String username = null;
        String password = null;

        SFKeystore keystore = SFApplication.getSharedInstance().getKeystore();

        if (keystore == null) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .warn(TAG, "retrieveCredentialsForURL: failed to get valid keystore");
            return null;
        }

        // These keys must match the ones built in storeCredentialsForURL and
        // removeCredentialsForURL, or a value saved by one method will not be found by the others.
        // For an identifier X the keys are X_u and X_p.
        String identifier = URLHelper.uniqueIdentifierFor(url);
        String usernameKey = String.format("%s_u", identifier);
        String passwordKey = String.format("%s_p", identifier);
        // A failed username lookup is logged and leaves username null, and the password lookup
        // still runs.
        try {
            username = keystore.valueForKey(usernameKey);
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(
                            TAG,
                            String.format(
                                    "storeCredentialsForURL: failed to get username for %s",
                                    url.toString()),
                            error);
        }

        try {
            password = keystore.valueForKey(passwordKey);
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(
                            TAG,
                            String.format(
                                    "storeCredentialsForURL: failed to get password for %s",
                                    url.toString()),
                            error);
        }

        // Both values null means nothing was stored for this URL, so no empty credentials object
        // is created.
        if (username == null && password == null) {
            return null;
        }

        return new SFCredentials(username, password);
    }

    /**
     * Deletes both keys for the URL. Each removal is attempted on its own, so a failure removing
     * the username does not stop removal of the password.
     */
    public static void removeCredentialsForURL(URL url) {
        SFKeystore keystore = SFApplication.getSharedInstance().getKeystore();

        if (keystore == null) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .warn(TAG, "removeCredentialsForURL: failed to get valid keystore");
            return;
        }

        String identifier = URLHelper.uniqueIdentifierFor(url);
        String usernameKey = String.format("%s_u", identifier);
        String passwordKey = String.format("%s_p", identifier);
        try {
            keystore.removeValueForKey(usernameKey);
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(
                            TAG,
                            String.format(
                                    "removeCredentialsForURL: failed to remove username for %s",
                                    url.toString()),
                            error);
        }

        try {
            keystore.removeValueForKey(passwordKey);
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(
                            TAG,
                            String.format(
                                    "removeCredentialsForURL: failed to remove password for %s",
                                    url.toString()),
                            error);
        }
    }

    /**
     * Writes this object's username and password under the URL's keys, but only when the
     * store_credentials setting is on.
     */
    public void storeCredentialsForURL(URL url) {
        // Check settings to see if we should save credentials
        Boolean shouldStoreCredentials =
                SFApplication.getSharedInstance()
                        .getSFSettings()
                        .getBoolean("store_credentials");
        // A missing setting (null) is treated the same as false, so credentials are stored only
        // when the setting is explicitly true.
        if (shouldStoreCredentials == null || !shouldStoreCredentials) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .warn(
                            TAG,
                            "storeCredentialsForURL: user has disabled saving credentials");
            return;
        }

        SFKeystore keystore = SFApplication.getSharedInstance().getKeystore();

        if (keystore == null) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .warn(TAG, "storeCredentialsForURL: failed to get valid keystore");
            return;
        }

        String identifier = URLHelper.uniqueIdentifierFor(url);
        String usernameKey = String.format("%s_u", identifier);
        String passwordKey = String.format("%s_p", identifier);
        // Values, including null fields, are passed to the keystore as they are. A failure storing
        // the username is logged, and the password is still attempted.
        try {
            keystore.storeKeyAndValue(usernameKey, getUsername());
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(
                            TAG,
                            String.format(
                                    "storeCredentialsForURL: failed to store username for %s",
                                    url.toString()),
                            error);
        }

        try {
            keystore.storeKeyAndValue(passwordKey, getPassword());
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(
                            TAG,
                            String.format(
                                    "storeCredentialsForURL: failed to store password for %s",
                                    url.toString()),
                            error);
        }
    }

    /**
     * Calls removeAllValues on the shared keystore, with no filtering by URL or by the _u/_p key
     * pattern.
     */
    public static void removeAllCredentials() {
        SFKeystore keystore = SFApplication.getSharedInstance().getKeystore();

        if (keystore == null) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .warn(TAG, "removeAllCredentials: failed to get valid keystore");
            return;
        }

        try {
            keystore.removeAllValues();
        } catch (SFKeystoreError error) {
            SFApplication.getSharedInstance()
                    .getLog()
                    .error(TAG, "removeAllCredentials: failed to remove all entries from keystore",
                            error);
        }
    }

    /**
     * Never includes the actual username or password, so logging a credentials object does not
     * reveal them.
     */
    @Override
    public String toString() {
        return String.format(
                Locale.US, "{credentials username: RESTRICTED, password: RESTRICTED}");
    }

    /**
     * Two credentials are equal when both usernames and both passwords match. Each field
     * comparison treats two nulls as equal and a null against a non-null as unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        } else {
            final SFCredentials other = (SFCredentials) obj;

            return (this.getUsername() == other.getUsername()
                            || (this.getUsername() != null
                                    && other.getUsername() != null
                                    && this.getUsername().equals(other.getUsername())))
                    & (this.getPassword() == other.getPassword()
                            || (this.getPassword() != null
                                    && other.getPassword() != null
                                    && this.getPassword().equals(other.getPassword())));
        }
    }
}
