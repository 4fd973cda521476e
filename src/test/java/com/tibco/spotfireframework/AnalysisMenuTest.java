/*
 * Robolectric tests for the analysis screen's toolbar actions, each starting from Host.setUp and
 * opening a named analysis through Analyses.open. The helpers item and select find a menu item in
 * the action_bar toolbar and trigger it the same way a tap on it would, then wait for
 * Launcher.settle, so every assertion runs after the action's work has finished. Results are read
 * from started intents, popups, the clipboard, files in the app's files directory and visible
 * texts.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import com.tibco.spotfireframework.utils.URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.host.Analyses;
import stubs.host.Host;
import stubs.host.Launcher;

@RunWith(RobolectricTestRunner.class)
public class AnalysisMenuTest {
    @Test
    public void bookmarkAndFilterPanelsToggle() throws Exception {
        // Each test calls Host.setUp first so it starts from the same stub host state.
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        assertFalse(item(view, R.id.action_filter).isChecked());
        select(view, R.id.action_filter);
        assertTrue(item(view, R.id.action_filter).isChecked());
        select(view, R.id.action_bookmark);
        assertTrue(item(view, R.id.action_bookmark).isChecked());
        // Filter and bookmark are independent toggles: checking bookmark leaves filter checked,
        // and unchecking filter leaves bookmark checked.
        select(view, R.id.action_filter);
        assertFalse(item(view, R.id.action_filter).isChecked());
        assertTrue(item(view, R.id.action_bookmark).isChecked());
    }

    @Test
    public void infoPopupShowsTitleDescriptionModifiedAndUrl() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        select(view, R.id.action_info);
        // The info popup is found as the latest popup window recorded by the application's shadow.
        PopupWindow popup = shadowOf(view.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // All texts are joined by newlines so a failed check prints everything the popup showed.
        String shown = String.join("\n", texts(popup.getContentView()));
        assertTrue(shown, shown.contains("World Sales Overview"));
        assertTrue(shown, shown.contains("Sales by region and year"));
        assertTrue(shown, shown.contains("Last modified: January 15, 2024"));
        assertTrue(shown, shown.contains("https://us.cloud.example/spotfire/wp/OpenAnalysis?file=c5f55ed4-8bbc-4a37-9717-7d47027fa214"));
    }

    @Test
    public void shareSendsScreenshotAndLinkAndCopyPutsLinkOnClipboard() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        select(view, R.id.action_share);
        assertEquals(0, android.os.Process.getThreadPriority(android.os.Process.myTid())); // the screen keeps its priority
        // Share starts a chooser whose EXTRA_INTENT holds the actual SEND intent.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.contains("/wp/OpenAnalysis?file=c5f55ed4-8bbc-4a37-9717-7d47027fa214"));
        Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is exposed through the file provider; its path
        // /images/latest_clip_image.jpg maps to images/latest_clip_image.jpg under the files
        // directory, which must be non-empty.
        assertEquals("com.tibco.spotfireframework.fileprovider", shot.getAuthority());
        assertEquals("/images/latest_clip_image.jpg", shot.getPath());
        assertTrue(new File(view.getFilesDir(), "images/latest_clip_image.jpg").length() > 0);
        select(view, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy must put exactly the same link text on the clipboard as share sent.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void addToAndRemoveFromFavourites() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("Fleet Tracking");
        select(view, R.id.action_addremovefavorites);
        assertTrue(Launcher.texts(view).contains("Added to favorites"));
        Activity favourites = Launcher.start(new Intent(view, SFFavoritesActivity.class));
        assertTrue(Launcher.texts(favourites).contains("Fleet Tracking"));
        // Selecting the same item again removes the analysis, so one menu item covers both
        // actions.
        select(view, R.id.action_addremovefavorites);
        assertTrue(Launcher.texts(view).contains("Removed from favorites"));
        // A leading asterisk and whitespace are stripped before comparing, so a title such as "*
        // X" counts as "X".
        assertEquals(view.getString(R.string.actionmenuitem_addtofavorites), item(view, R.id.action_addremovefavorites).getTitle().toString().replaceFirst("^\\*\\s*", ""));
    }

    @Test
    public void manualDataRefreshFromItsSnackbarReloads() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("Fleet Tracking");
        WebView web = view.findViewById(R.id.webView);
        String before = web.getUrl();
        View action = null;
        // Up to 70 one-second steps of the main looper, stopping as soon as the snackbar action
        // exists; 70 leaves ten seconds beyond the minute.
        for (int s = 0; s < 70 && action == null; s++) { // the page offers a refresh after a minute
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            action = view.findViewById(com.google.android.material.R.id.snackbar_action);
        }
        assertTrue(item(view, R.id.action_manualdatarefresh).isVisible());
        assertTrue(Launcher.texts(view).contains("New data is available"));
        assertEquals("Refresh", ((android.widget.TextView) action).getText().toString());
        action.performClick();
        Launcher.settle();
        // After the refresh the menu item is hidden again until the page offers new data.
        assertFalse(item(view, R.id.action_manualdatarefresh).isVisible());
        Analyses.awaitMetadata(view);
        assertNotEquals(before, web.getUrl()); // opened again: a new waid
    }

    @Test
    public void exportedPdfIsDownloadedAndOfferedToPdfViewer() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        WebView web = view.findViewById(R.id.webView);
        // the page's export link navigates the main frame to the tool result
        web.loadUrl("https://us.cloud.example/spotfire/wp/toolresult?file=c5f55ed4-8bbc-4a37-9717-7d47027fa214");
        Launcher.settle();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // Compared for equality, so the view intent must carry exactly these two flags and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags());
        assertEquals("/images/latest_pdf_export.pdf", open.getData().getPath());
        // ISO-8859-1 maps each byte to one character, so the binary PDF survives decoding and its
        // text markers can be searched.
        String pdf = new String(Files.readAllBytes(new File(view.getFilesDir(), "images/latest_pdf_export.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(World Sales Overview)") && pdf.contains("(Regions)"));
    }

    @Test
    public void postfixGoesAfterTheFirstPieceOfAFileNameAndKeepsTheRest() throws Exception {
        // Example: the postfix "_1" goes before the first dot of latest_pdf_export.v2.pdf, giving
        // latest_pdf_export_1.v2.pdf; the directory part is kept.
        assertEquals("/images/latest_pdf_export_1.v2.pdf", URLHelper.appendToFileName(new URL("file:///images/latest_pdf_export.v2.pdf"), "_1").getPath());
    }

    private static MenuItem item(Activity view, int id) {
        return ((Toolbar) view.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    private static void select(Activity view, int id) throws Exception {
        view.onOptionsItemSelected(item(view, id));
        Launcher.settle();
    }

    /**
     * Depth first: a TextView's text comes before its children's, and every TextView subclass,
     * such as EditText, counts.
     */
    private static List<String> texts(View root) {
        List<String> out = new java.util.ArrayList<>();
        if (root instanceof android.widget.TextView) out.add(((android.widget.TextView) root).getText().toString());
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
