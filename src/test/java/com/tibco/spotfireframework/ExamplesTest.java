/*
 * Checks the examples screen, which is the first screen the app opens and is filled from the stub
 * server's demo folder, and checks how the connection manager handles demo connections. The first
 * test follows a user: it sees three stored examples with their previews and opens one in the
 * analysis view. It then goes from Get started through the connect and edit-server screens, and
 * once one server is saved the button is hidden. The second test adds one real and two demo
 * connections for the same URL and checks that lookups keep them apart. The third stops the stub
 * server before launch to get the failure dialog, restarts it, and checks that Retry fills the
 * list.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionManager;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFExamples;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;

import stubs.host.Host;
import stubs.host.Launcher;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExamplesTest {
    @Test
    public void examplesListDemoFolderWithPreviewsOpenOneAndGetStarted() throws Exception {
        Host.setUp();
        SFExamplesActivity screen = (SFExamplesActivity) Launcher.launch();
        List<SFAnalysisItem> stored = new SFExamples().getAll();
        // SFExamples holds the items the screen stored; the list must show one row per item, so
        // three rows for three items.
        assertEquals(3, stored.size());
        RecyclerView list = screen.getCollectionView();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            // Rows and stored items are compared by index, so the list order must match the stored
            // order.
            assertTrue(Launcher.texts(screen).contains(stored.get(i).getTitle()));
            ImageView preview = row.findViewById(R.id.analysis_item_preview);
            assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth()); // the previews host's image
        }
        // Every stored item must also have an image saved under its own uid, not only one shown in
        // its row.
        for (SFAnalysisItem item : new SFExamples().getAll()) assertTrue(item.getImage(item.getUid()) != null);

        // Clicking the second row must open the analysis view for that same item.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SFAnalysisViewActivity.class.getName(), opened.getComponent().getClassName());
        // The analysis travels as a Serializable extra named "analysis"; matching the uid shows
        // the second row's item arrived.
        assertEquals(stored.get(1).getUid(), ((SFAnalysisItem) opened.getSerializableExtra("analysis")).getUid());

        screen.findViewById(R.id.examples_buttongetstarted).performClick();
        Intent connect = shadowOf(screen).getNextStartedActivity();
        assertEquals(SFConnectToServerActivity.class.getName(), connect.getComponent().getClassName());
        Activity connectScreen = Launcher.start(connect);
        // A single ACTION_UP touch at (1, 1) is sent instead of performClick, so the test
        // exercises the row's touch handling.
        connectScreen.findViewById(R.id.serverConnection).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent edit = shadowOf(connectScreen).getNextStartedActivity();
        Activity editScreen = Launcher.start(edit);
        ((EditText) editScreen.findViewById(R.id.server_url)).setText("https://localhost");
        editScreen.findViewById(R.id.login_sign_in_button).performClick();
        // The edit screen's result is handed back to the connect screen by hand, because
        // Robolectric does not pass results between activities that were started separately.
        shadowOf(connectScreen).receiveResult(edit, Activity.RESULT_OK, shadowOf(editScreen).getResultIntent());
        // count(true) must now be 1, so the server was saved when the connect screen received the
        // result.
        assertEquals(1, new SFServers().count(true));
        SFExamplesActivity again = (SFExamplesActivity) Launcher.start(new Intent(screen, SFExamplesActivity.class));
        // With a server saved, a fresh examples screen hides Get started.
        assertEquals(View.GONE, again.findViewById(R.id.examples_buttongetstarted).getVisibility());
    }

    @Test
    public void demoConnectionIsReplacedAndRemovedApartFromTheRealOneOfItsAddress() throws Exception {
        Host.setUp();
        SFLibraryConnectionManager manager = SFApplication.getSharedInstance().getConnectionManager();
        URL url = URLHelper.demoServerURL();
        // The real and demo connections share one URL and only setIsDemo(true) tells them apart;
        // after the loop, demo holds the second of the two demo connections added.
        SFLibraryConnection real = new SFLibraryConnection(url, null), demo = null;
        manager.addConnection(real);
        for (int i = 0; i < 2; i++) {
            demo = new SFLibraryConnection(url, null);
            demo.setIsDemo(true);
            manager.addConnection(demo);
        }
        // The boolean picks the kind: false returns the real connection and true the newest demo,
        // so the second demo took the place of the first.
        assertSame(real, manager.getConnectionFor(url, false));
        assertSame(demo, manager.getConnectionFor(url, true));
        // Removing the demo entry must leave the real connection at the same address in place.
        manager.removeConnectionFor(url, true);
        assertSame(real, manager.getConnectionFor(url, false));
        assertNull(manager.getConnectionFor(url, true));
    }

    @Test
    public void failingDemoServerShowsDialogAndRetryReloads() throws Exception {
        Host.setUp();
        // Stopping the server makes the first load fail; the finally restarts it even if launch
        // throws, so Retry and later tests find it running.
        StubServer.stop();
        SFExamplesActivity screen;
        try {
            screen = (SFExamplesActivity) Launcher.launch();
        } finally {
            StubServer.start();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The server did not answer.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // While the failure dialog shows, the list has no rows.
        assertEquals(0, screen.getCollectionView().getChildCount());

        // Retry, with the server back up, must close the dialog and load all three examples.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.settle();
        assertFalse(dialog.isShowing());
        assertEquals(3, screen.getCollectionView().getChildCount());
        assertTrue(Launcher.texts(screen).contains("Fleet Tracking"));
    }
}
