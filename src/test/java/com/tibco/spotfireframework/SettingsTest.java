/*
 * Uses SFSettingsActivity as a user would, by tapping or touching rows of its preference list.
 * Each test checks what a setting changes elsewhere: the kstr credentials file, the log file and
 * mail button, recorded analytics hits, the timeout of new SFLibraryConnection objects, and the
 * pages two rows open. openSettings gives each test a fresh host and a settled settings screen.
 * The static row, tap and touch helpers take any screen, so other tests can reuse them. The tall
 * h1200dp qualifier matters because row can only return rows that are laid out.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import stubs.host.Host;
import stubs.host.Launcher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsTest {
    /**
     * Kept so a test can pause and resume the screen, which the tracking test relies on.
     */
    private ActivityController<SFSettingsActivity> controller;
    private SFSettingsActivity screen;

    @Before
    public void openSettings() throws Exception {
        Host.setUp();
        controller = Robolectric.buildActivity(SFSettingsActivity.class).setup();
        screen = controller.get();
        // Lets work posted while the screen was created finish before any row is read.
        Launcher.settle();
    }

    /** The settings list row that shows the preference with this key. */
    static View row(Activity screen, String key) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The list's children are only the visible rows, so the adapter position is offset
                // by the first visible one. An off-screen row yields null here, not the
                // AssertionError below.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Reached only when no Preference in the adapter has this key.
        throw new AssertionError("no row " + key);
    }

    /** Taps the row as a user does: the list hands the tap to the preference. */
    static void tap(Activity screen, String key) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        int position = list.getPositionForView(row(screen, key));
        // performItemClick goes through the list's item-click listener, which the preference
        // screen uses to run the preference's own click handling; clicking the row view alone
        // would bypass it.
        list.performItemClick(row(screen, key), position, list.getItemIdAtPosition(position));
        Launcher.settle();
    }

    /** Touches the row with a finger (down, then up), as the web page rows expect. */
    static void touch(Activity screen, String key) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        View row = row(screen, key);
        // Centre of the row in list coordinates, since a row's left and top are relative to the
        // list. For example, a row with top 120 and height 48 gives y = 144.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, well short of a long press, so it
        // counts as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launcher.settle();
    }

    private View row(String key) {
        return row(screen, key);
    }

    private void tap(String key) throws Exception {
        tap(screen, key);
    }

    private boolean setting(String key) {
        // getBoolean can give null for an unknown key; Boolean.TRUE.equals turns that into false.
        return Boolean.TRUE.equals(SFApplication.getSharedInstance().getSFSettings().getBoolean(key));
    }

    @Test
    public void storeCredentialsOffWipesStoredCredentials() throws Exception {
        // Plants an entry in the kstr file so the test can see it disappear.
        screen.getSharedPreferences("kstr", Context.MODE_PRIVATE).edit().putString("https|us.cloud.example|443||_u", "sealed").commit();
        // Storing credentials is on after a fresh install.
        assertTrue(setting("store_credentials"));
        tap("store_credentials");
        assertFalse(setting("store_credentials"));
        // The whole kstr file is emptied, not only the planted key.
        assertTrue(screen.getSharedPreferences("kstr", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void loggingSwitchTurnsTheLogOnAndOffAndEnablesTheMailButton() throws Exception {
        File log = new File(screen.getFilesDir(), SFApplication.LOGFILENAME);
        // The mail button stays disabled while logging is off.
        assertFalse(row("email_support").findViewById(R.id.preference_email_button).isEnabled());
        tap("do_logging");
        SFApplication.getSharedInstance().getLog().info("Test", "first %s", "line");
        assertTrue(row("email_support").findViewById(R.id.preference_email_button).isEnabled());
        tap("do_logging");
        SFApplication.getSharedInstance().getLog().info("Test", "second line");
        assertFalse(row("email_support").findViewById(R.id.preference_email_button).isEnabled());
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
        // The file begins with an "App: " header and keeps only what was logged while logging was
        // on.
        assertTrue(text.startsWith("App: ") && text.contains("first line") && !text.contains("second line"));
    }

    @Test
    public void trackingSwitchOptsAnalyticsInAndOut() throws Exception {
        // hits collects the fields of every hit the GoogleAnalytics instance sends.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(screen).hits;
        assertTrue(hits.isEmpty());
        tap("do_tracking");
        // Pausing and resuming makes the screen report itself again, giving the Settings
        // screenview as hit 0. The next tap adds an event whose action (&ea) is store_credentials
        // as hit 1.
        controller.pause().resume();
        tap("store_credentials");
        assertEquals("Settings", hits.get(0).get("&cd"));
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("store_credentials", hits.get(1).get("&ea"));
        tap("do_tracking");
        // After opting out, neither a resume nor a tap may add hits, so the count must stay the
        // same.
        int kept = hits.size();
        controller.pause().resume();
        tap("store_credentials");
        assertEquals(kept, hits.size());
    }

    @Test
    public void connectionTimeoutIsWhatNewConnectionsUse() throws Exception {
        tap("connection_timeout");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // Picks the first choice in the dialog, which the summary check below shows to be 15
        // seconds.
        choices.performItemClick(choices.getChildAt(0), 0, choices.getItemIdAtPosition(0));
        Launcher.settle();
        assertTrue(Launcher.texts(screen).contains("15 seconds\n"));
        SFLibraryConnection connection = new SFLibraryConnection(new URL("https://us.cloud.example"), null, false);
        // The private field holds milliseconds: 15 seconds becomes 15000.
        assertEquals(15000, (int) ReflectionHelpers.getField(connection, "connectionTimeout"));
        // With the preference removed, a new connection falls back to 30000 ms.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().remove("connection_timeout").commit();
        connection = new SFLibraryConnection(new URL("https://us.cloud.example"), null, false);
        assertEquals(30000, (int) ReflectionHelpers.getField(connection, "connectionTimeout"));
    }

    @Test
    public void externalWebPageOpensTheBrowserAtItsUrl() throws Exception {
        // touch rather than tap, because these rows react to a finger on the list, not to an item
        // click.
        touch(screen, "pref_key_website");
        Intent view = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/", view.getDataString());
        // Exactly one activity was started.
        assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());
    }

    @Test
    public void embeddedWebPageShowsThePageWithTitleRefreshBackAndForward() throws Exception {
        touch(screen, "pref_key_legal");
        Intent open = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());
        // Builds the embedded browser from the very intent the row started.
        Activity browser = Robolectric.buildActivity(SFEmbeddedWebBrowserActivity.class, open).setup().get();
        Launcher.settle();
        WebView page = browser.findViewById(R.id.webView);
        assertEquals("https://help.example/legal", page.getUrl());
        assertEquals("Help", browser.getTitle().toString());

        page.loadUrl("https://help.example/legal/terms"); // a link in the page is followed
        Launcher.settle();
        // A variable set in the page disappears after refresh, which proves the page was reloaded.
        // evaluateJavascript returns JSON, hence the quoted "undefined".
        script(page, "var seen = true");
        menu(browser, R.id.action_browser_refresh);
        assertEquals("\"undefined\"", script(page, "typeof seen"));
        // Back and forward move through the two loaded URLs.
        menu(browser, R.id.action_browser_back);
        assertEquals("https://help.example/legal", page.getUrl());
        menu(browser, R.id.action_browser_forward);
        assertEquals("https://help.example/legal/terms", page.getUrl());
    }

    /** Picks an item of the screen's real options menu, as a user can only when it is enabled. */
    private static void menu(Activity screen, int id) throws Exception {
        Toolbar bar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(id);
        // Fails on a disabled item instead of triggering it where a user could not.
        assertTrue(item.isEnabled());
        screen.onOptionsItemSelected(item);
        Launcher.settle();
    }

    private static String script(WebView page, String script) throws Exception {
        // A one-element array because the lambda cannot assign a local. The result stays null if
        // the callback has not run by the end of the settle.
        String[] result = new String[1];
        page.evaluateJavascript(script, value -> result[0] = value);
        Launcher.settle();
        return result[0];
    }

    @Test
    public void versionShowsTheAppVersion() throws Exception {
        // The version name comes from the app's BuildConfig.
        assertTrue(Launcher.texts(screen).contains(com.tibco.spotfire.BuildConfig.VERSION_NAME + "\n"));
    }
}
