/*
 * Checks the settings screen's support-mail action from end to end. It turns logging on through
 * its settings row, writes one warning through the app's log, taps the email button, and reads the
 * ACTION_SEND intent that the app started. It then opens the attached content URI through the
 * content resolver and checks that the text starts with an "App: " header and holds the formatted
 * warning line.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Scanner;

import stubs.host.Host;
import stubs.host.Launcher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LogMailTest {
    @Test
    public void mailButtonSendsTheLogWithHeaderToSupport() throws Exception {
        Host.setUp();
        Activity screen = Robolectric.setupActivity(SFSettingsActivity.class);
        Launcher.settle();
        SettingsTest.tap(screen, "do_logging");
        // The "%s" argument is formatted in, so the log line should read "W/Test: something went
        // wrong".
        SFApplication.getSharedInstance().getLog().warn("Test", "something went %s", "wrong");
        SettingsTest.row(screen, "email_support").findViewById(R.id.preference_email_button).performClick();
        Launcher.settle();

        // Robolectric records started activities instead of running them; this takes the mail
        // intent the button sent.
        Intent mail = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@help.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the app's own file provider, so the test can read it through
        // the resolver below.
        assertEquals("content://com.tibco.spotfireframework.SFLogFileProvider/applog.txt", attachment.toString());
        try (InputStream in = screen.getContentResolver().openInputStream(attachment)) {
            // The "\A" delimiter makes Scanner return the whole stream as one token.
            String log = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(log.startsWith("App: ") && log.contains("W/Test: something went wrong"));
        }
    }
}
