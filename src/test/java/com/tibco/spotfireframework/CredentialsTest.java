/*
 * Drives the app under Robolectric against a StubServer to check how sign-in details saved on the
 * device behave when a server is opened again. The one test adds the server with a user name and
 * password, then reopens its library screen several times through reopen. reopen drops the
 * in-memory connections, so only what sits in the "kstr" preferences can sign in again. deviceKey
 * reads the certificate stored under the package name in the AndroidKeyStore, so the test can see
 * the key pair change after the "lstk" time is pushed back. The last step turns off
 * store_credentials in the settings screen and expects the login screen next.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.security.PublicKey;

import stubs.host.Host;
import stubs.host.Launcher;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    @Test
    public void storedCredentialsReopenTheServerAreRenewedAndWipedWhenTurnedOff() throws Exception {
        Host.setUp();
        // The server is closed in the finally block, so a failed assertion does not leave it
        // running for later tests.
        StubServer server = StubServer.startInstance(true, 0, StubServer.FORM);
        try {
            Activity library = ServerScreens.addServer(server.url(), "Own server", "alice", "alice-pass-1");
            assertTrue(Launcher.texts(library).contains("Sales"));
            SharedPreferences stored = library.getSharedPreferences("kstr", Context.MODE_PRIVATE);
            // The stored map, printed as text, must not contain the password in plain form.
            assertFalse(stored.getAll().toString().contains("alice-pass-1"));

            // the server opens again with the stored credentials (no login screen)
            library = reopen(library);
            // A null next activity means the library did not send the user on to another screen
            // such as login.
            assertNull(shadowOf(library).getNextStartedActivity());
            assertTrue(Launcher.texts(library).contains("Sales"));

            // keystore_certificate_expire_seconds later the key pair is new and the credentials still open the server
            PublicKey key = deviceKey(library);
            String before = stored.getAll().toString();
            // Sets "lstk" to one expire period plus one second in the past: with an expiry of 3600
            // s, the value is now minus 3,601,000 ms. commit() writes synchronously, so the reopen
            // that follows reads the new value.
            stored.edit().putLong("lstk", System.currentTimeMillis() - 1000L * library.getResources().getInteger(R.integer.keystore_certificate_expire_seconds) - 1000).commit();
            library = reopen(library);
            assertNotEquals(key, deviceKey(library));
            // A changed stored text shows the credentials were written again under the new key,
            // and the following open must still list Sales without a login.
            assertNotEquals(before, stored.getAll().toString());
            assertNull(shadowOf(library).getNextStartedActivity());
            assertTrue(Launcher.texts(library).contains("Sales"));

            // turning store_credentials off wipes them: the server asks for them again
            Activity settings = Launcher.start(new Intent(library, SFSettingsActivity.class));
            ListView preferences = settings.findViewById(android.R.id.list);
            // Every row of the settings list is scanned because the position of store_credentials
            // is not fixed; clicking that row switches it off.
            for (int i = 0; i < preferences.getCount(); i++) {
                Object row = preferences.getItemAtPosition(i);
                if (row instanceof Preference && "store_credentials".equals(((Preference) row).getKey())) preferences.performItemClick(null, i, i);
            }
            Launcher.settle();
            // After settling, "kstr" must hold nothing at all, not just lack the password.
            assertTrue(stored.getAll().isEmpty());
            library = reopen(library);
            assertEquals(SFLoginActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.close();
        }
    }

    /** Opens the server again as after a new start of the app (no connections in memory). */
    private static Activity reopen(Activity library) throws Exception {
        // Clearing the connection manager makes the relaunch sign in from stored data instead of
        // reusing a live connection.
        SFApplication.getSharedInstance().getConnectionManager().removeAllConnections();
        return Launcher.start(library.getIntent());
    }

    private static PublicKey deviceKey(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null parameters is how the AndroidKeyStore is opened; its certificate alias
        // is the package name, so a renewed key pair shows up as a different public key.
        keys.load(null);
        return keys.getCertificate(context.getPackageName()).getPublicKey();
    }
}
