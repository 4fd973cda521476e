/*
 * Robolectric test of adding a server whose TLS certificate is not trusted:
 * ServerScreens.addServer logs in to a StubServer started untrusted with form login, and the app
 * must ask before going on. Cancelling leaves the library empty; opening the library again with
 * the same intent asks again, and OK lets the listing load, so the answer is not remembered after
 * cancel.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.host.Launcher;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    @Test
    public void untrustedCertificateAsksAndOkTrustsItForTheConnection() throws Exception {
        Host.setUp();
        StubServer server = StubServer.startUntrusted(StubServer.FORM);
        try {
            Activity library = ServerScreens.addServer(server.url(), "Untrusted", "alice", "alice-pass-1");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog must show exactly the app's invalid-certificate message text.
            assertEquals(library.getString(R.string.collectionview_alertdialog_invalidcert_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Launcher.settle();
            // After cancelling, the Sales entry from the server must not be listed.
            assertFalse(Launcher.texts(library).contains("Sales"));

            // Restarting with the same intent makes the app ask again, which shows the refusal was
            // not stored.
            library = Launcher.start(library.getIntent());
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launcher.settle();
            // After OK the connection goes ahead and the library lists Sales.
            assertTrue(Launcher.texts(library).contains("Sales"));
        } finally {
            // Closed in finally so the untrusted server never outlives a failing assertion.
            server.close();
        }
    }
}
