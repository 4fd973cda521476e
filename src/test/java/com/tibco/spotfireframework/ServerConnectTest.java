/*
 * Goes from the first-run Examples screen to each kind of connection: the built-in US and EU cloud
 * entries, and a StubServer started just for one test, with either anonymous or form sign-in.
 * Successful paths end on the library root listing. A wrong password keeps the login screen, with
 * the username kept and an error on that field. The last test uses a port that is closed and then
 * a delayed server to drive the connection-failed dialog and its Retry. The field own holds the
 * test's own server and is closed after every test.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.StubServer;

/** Connecting to a server: the cloud servers, sign-in after 401, anonymous sign-in, a server that fails to answer. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectTest {
    /**
     * Stays null in tests that use only the built-in cloud servers, which is why the close is
     * guarded.
     */
    private StubServer own;

    @After
    public void closeOwnServer() {
        if (own != null) own.close();
    }

    @Test
    public void usCloudListsTheLibraryRootAfterSignIn() throws Exception {
        Screens s = Screens.usCloud();
        assertEquals(SFLibraryFolderViewActivity.class, s.top().getClass());
        assertEquals("Cloud (US)", s.top().getTitle());
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());
    }

    @Test
    public void euCloudWrongPasswordComesBackToLoginAndTheRightOneListsTheLibrary() throws Exception {
        Screens s = Screens.launch();
        s.click(R.id.examples_buttongetstarted);
        s.tap(s.top().findViewById(R.id.euCloudConnection));
        assertEquals(SFLoginActivity.class, s.top().getClass());
        assertEquals("Sign in to Cloud (EU)", s.top().getTitle());
        s.signIn("bob", "wrong");
        assertEquals(SFLoginActivity.class, s.top().getClass());
        TextView user = s.top().findViewById(R.id.login_username);
        // After a failed sign-in the username field keeps what was typed and holds the error
        // message.
        assertEquals("bob", user.getText().toString());
        assertEquals("Invalid username or password", String.valueOf(user.getError()));
        s.signIn("bob", "bob-pass-2");
        assertEquals(SFLibraryFolderViewActivity.class, s.top().getClass());
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());
    }

    @Test
    public void anonymousOnlyServerSignsInWithoutLogin() throws Exception {
        // Port 0 is passed here; url() gives the address the app is then told to use.
        own = StubServer.startInstance(true, 0, StubServer.ANONYMOUS);
        Screens s = Screens.launch();
        s.click(R.id.examples_buttongetstarted);
        s.tap(s.top().findViewById(R.id.serverConnection));
        // Empty credentials; the app still reaches the library, which the anonymous server is
        // expected to allow.
        s.serverForm(own.url(), "Guest", "", "");
        assertEquals(SFLibraryFolderViewActivity.class, s.top().getClass());
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());
    }

    @Test
    public void serverThatDoesNotAnswerInTimeShowsConnectionFailedAndRetryConnects() throws Exception {
        // The timeout is stored as a string preference of 1000.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("connection_timeout", "1000").commit();
        own = StubServer.startInstance(true, 0, StubServer.FORM);
        int port = Integer.parseInt(own.url().replaceAll(".*:", ""));
        // Closing the server leaves nothing listening on that port, so the first connect fails and
        // the dialog offers Retry.
        own.close();
        Screens s = Screens.launch();
        s.click(R.id.examples_buttongetstarted);
        s.tap(s.top().findViewById(R.id.serverConnection));
        s.serverForm("https://127.0.0.1:" + port, "Slow", "alice", "alice-pass-1");
        Dialog failed = Screens.dialog();
        // The message argument prints the dialog's texts if Retry is missing.
        assertTrue(Screens.texts(failed.getWindow().getDecorView()).toString(), Screens.texts(failed.getWindow().getDecorView()).contains("Retry"));
        // A server comes back on the same port with a 3000 delay, longer than the 1000 timeout, so
        // this Retry fails again.
        own = StubServer.startInstance(true, port, StubServer.FORM);
        own.setDelay(3000);
        ((AlertDialog) failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        Dialog late = Screens.dialog();
        assertTrue(Screens.texts(late.getWindow().getDecorView()).toString(), Screens.texts(late.getWindow().getDecorView()).contains("Retry"));
        // With no delay the second Retry connects, no dialog stays shown and the library lists.
        own.setDelay(0);
        ((AlertDialog) late).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        assertEquals(null, Screens.dialog());
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());
    }
}
