/*
 * Runs whole sign-in flows against a StubServer started in integrated (NTLM) or OAuth2 mode. Each
 * test checks whether the library screen lists "Sales" afterwards. ServerScreens drives the
 * screens. OAuth2 screens are built from the intent the library screen started, and Browser.signIn
 * plays the browser's part. The server is closed in finally so a failing assertion still shuts it
 * down.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Browser;
import stubs.host.Host;
import stubs.host.Launcher;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void integratedSignInChecksThePasswordThroughNtlm() throws Exception {
        Host.setUp();
        StubServer server = StubServer.startInstance(true, 0, StubServer.INTEGRATED);
        try {
            // A wrong password, so the first NTLM attempt must fail.
            Activity library = ServerScreens.addServer(server.url(), "Integrated", "bob", "not-bobs");
            // peek leaves the started intent in the queue, so logIn can still take it below.
            ServerScreens.await(() -> shadowOf(library).peekNextStartedActivity() != null);
            assertFalse(Launcher.texts(library).contains("Sales"));
            // The failed attempt led to the login screen, not to the library's contents.
            assertEquals(SFLoginActivity.class.getName(), shadowOf(library).peekNextStartedActivity().getComponent().getClassName());
            // The right password, which should make the library load.
            ServerScreens.logIn(library, "bob", "bob-pass-2");
            ServerScreens.await(() -> Launcher.texts(library).contains("Sales"));
            assertTrue(Launcher.texts(library).contains("Sales"));
        } finally {
            server.close();
        }
    }

    @Test
    public void oauth2SignsInInTheBrowserAndAnErrorRedirectCancels() throws Exception {
        Host.setUp();
        StubServer server = StubServer.startInstance(true, 0, StubServer.OAUTH2);
        try {
            // User and password stay empty because OAuth2 sign-in happens in the browser.
            Activity library = ServerScreens.addServer(server.url(), "OAuth2", "", "");
            ActivityController<SFOAuth2Activity> oauth = Robolectric.buildActivity(SFOAuth2Activity.class, shadowOf(library).getNextStartedActivity()).setup();
            // A wrong password makes the browser end at a redirect that carries
            // error=access_denied.
            assertTrue(Browser.signIn(oauth, "alice", "wrong").toString().contains("error=access_denied"));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth.get()).getResultCode());
            // The error from the redirect travels back in the result intent.
            assertEquals("access_denied", SFOAuth2Activity.getErrorFromData(shadowOf(oauth.get()).getResultIntent()).getMessage());
            ServerScreens.returnResult(oauth.get(), library);
            assertFalse(Launcher.texts(library).contains("Sales"));

            // Restarts the library screen from its own intent so the second attempt starts afresh.
            library = Launcher.start(library.getIntent());
            oauth = Robolectric.buildActivity(SFOAuth2Activity.class, shadowOf(library).getNextStartedActivity()).setup();
            Browser.signIn(oauth, "alice", "alice-pass-1");
            assertEquals(Activity.RESULT_OK, shadowOf(oauth.get()).getResultCode());
            ServerScreens.returnResult(oauth.get(), library);
            assertTrue(Launcher.texts(library).contains("Sales"));
        } finally {
            server.close();
        }
    }

    @Test
    public void oauth2RedirectWithoutCodeOrWithoutStateCancels() throws Exception {
        Host.setUp();
        StubServer server = StubServer.startInstance(true, 0, StubServer.OAUTH2);
        try {
            Intent start = shadowOf(ServerScreens.addServer(server.url(), "OAuth2", "", "")).getNextStartedActivity();
            // The redirect URI is built from the app's scheme resource; each pass adds only one of
            // code and state.
            String redirect = SFApplication.getSharedInstance().getSFResources().getString("app_scheme_redirect_oauth2") + ":/oauth2redirect/ios-provider?";
            for (boolean codeOnly : new boolean[] {true, false}) {
                ActivityController<SFOAuth2Activity> oauth = Robolectric.buildActivity(SFOAuth2Activity.class, start).setup();
                // The state the OAuth screen sent to the browser, read from the intent it started.
                String state = shadowOf(oauth.get()).getNextStartedActivity().getData().getQueryParameter("state");
                // Delivers the redirect as a new intent, as the browser would: the first pass
                // carries only code, the second only state.
                oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + (codeOnly ? "code=abc" : "state=" + state))));
                Launcher.settle();
                assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth.get()).getResultCode());
                // Both incomplete redirects cancel with the same message.
                assertEquals("missing code or state", SFOAuth2Activity.getErrorFromData(shadowOf(oauth.get()).getResultIntent()).getMessage());
            }
        } finally {
            server.close();
        }
    }
}
