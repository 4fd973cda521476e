/*
 * Checks starring analyses in a server's library and the favorites screen that lists them. It
 * covers opening a favorite on its own server, drag reordering that persists, selecting and
 * deleting, and selection indices. openLibraryExamples signs in to a saved "Team server" and opens
 * its Examples folder, and star, row, titles, menu and drag then act on the screens as a user
 * would. selectDeleteAndSelectAllDelete and the other package-visible helpers take any
 * SFCollectionViewActivity, so they can be reused. A separate test with native graphics covers
 * SFBitmap's blur, equality and hashing.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFBitmap;
import com.tibco.spotfireframework.models.SFFavorites;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubs.host.Host;
import stubs.host.Launcher;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * The titles of three analyses in the Examples folder; tests star them in this order, and that
     * is the order the favorites list starts in.
     */
    static final String WORLD = "World Sales Overview", FLEET = "Fleet Tracking", TRIAL = "Clinical Trial Explorer";

    @Test
    public void starredInLibraryIsListedAndOpensOnItsOwnServer() throws Exception {
        Activity library = openLibraryExamples();
        star(library, FLEET);
        SFApplication.getSharedInstance().getConnectionManager().removeAllConnections(); // as after a restart
        SFFavoritesActivity favorites = (SFFavoritesActivity) Launcher.start(new Intent(library, SFFavoritesActivity.class));
        // After the restart only the starred analysis is listed, taken from stored favorites
        // rather than live connections.
        assertEquals(List.of(FLEET), titles(favorites));

        favorites.getCollectionView().getChildAt(0).performClick(); // with the server's stored credentials
        Launcher.settle();
        Intent opened = shadowOf(favorites).getNextStartedActivity();
        assertEquals(SFAnalysisViewActivity.class.getName(), opened.getComponent().getClassName());
        // The analysis opened is the starred one, read back from the "analysis" extra.
        assertEquals(FLEET, ((SFAnalysisItem) opened.getSerializableExtra("analysis")).getTitle());
    }

    @Test
    public void dragReorderShowsAndPersists() throws Exception {
        Activity library = openLibraryExamples();
        for (String title : new String[] {WORLD, FLEET, TRIAL}) star(library, title);
        // The screen is built with a controller instead of Launcher.start, so the test can drive
        // pause, stop, restart, resume and destroy itself.
        ActivityController<SFFavoritesActivity> screen = Robolectric.buildActivity(SFFavoritesActivity.class).setup();
        Launcher.settle();
        assertEquals(List.of(WORLD, FLEET, TRIAL), titles(screen.get()));
        screen.pause().stop().restart().resume(); // left for another screen and back
        Launcher.settle();

        // Dragging row 0 down one place swaps it with row 1, so [WORLD, FLEET, TRIAL] becomes
        // [FLEET, WORLD, TRIAL]; dragging row 2 up one place then gives [FLEET, TRIAL, WORLD].
        drag(screen.get().getCollectionView(), 0, 1);
        assertEquals(List.of(FLEET, WORLD, TRIAL), titles(screen.get()));
        drag(screen.get().getCollectionView(), 2, 1);
        assertEquals(List.of(FLEET, TRIAL, WORLD), titles(screen.get()));
        // The screen is destroyed and a new one started, which proves the order was saved and not
        // only held by the adapter.
        screen.pause().stop().destroy();
        assertEquals(List.of(FLEET, TRIAL, WORLD), titles((SFCollectionViewActivity) Launcher.start(new Intent(library, SFFavoritesActivity.class))));
    }

    @Test
    public void selectSelectAllAndDelete() throws Exception {
        Activity library = openLibraryExamples();
        for (String title : new String[] {WORLD, FLEET, TRIAL}) star(library, title);
        SFFavoritesActivity screen = (SFFavoritesActivity) Launcher.start(new Intent(library, SFFavoritesActivity.class));
        selectDeleteAndSelectAllDelete(screen);
    }

    @Test
    public void selectedUidThatIsNotListedMarksNoRow() throws Exception {
        Activity library = openLibraryExamples();
        for (String title : new String[] {WORLD, FLEET}) star(library, title);
        SFFavorites favorites = new SFFavorites();
        // Marks the second of the two favorites by its uid.
        favorites.setSelected(favorites.getAll().get(1).getUid(), true);
        favorites.setSelected("no-such-uid", true);
        // Only index 1 comes back: "no-such-uid" matches no row, so it adds nothing and causes no
        // failure.
        assertArrayEquals(new long[] {1}, favorites.getSelectionIndecies());
    }

    /** The editing mode's blurred preview: a blur of a decoded image, and previews compared and hashed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blurredPreviewIsANewBitmapAndReleasesItsRenderScript() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 blank ARGB image compressed to PNG gives a real encoded stream for SFBitmap to
        // decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        SFBitmap preview = new SFBitmap(new ByteArrayInputStream(png.toByteArray()));
        Bitmap decoded = preview.getActualBitmap();
        // Clears close-guard errors recorded earlier, so only resources left open by blur count.
        ShadowCloseGuard.reset();
        preview.blur(RuntimeEnvironment.getApplication(), 5);
        // blur must put a new Bitmap in place instead of drawing into the decoded one.
        assertNotSame(decoded, preview.getActualBitmap());
        // No close-guard errors means the resources blur opened were all released.
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
        // Two SFBitmaps read from empty streams must compare equal, so equality has to cope with
        // data that does not decode.
        assertTrue(new SFBitmap(new ByteArrayInputStream(new byte[0])).equals(new SFBitmap(new ByteArrayInputStream(new byte[0]))));
        // An SFBitmap wrapping the blurred bitmap equals the blurred preview and hashes the same,
        // so the HashSet keeps only one.
        assertEquals(1, new HashSet<>(List.of(preview, new SFBitmap(preview.getActualBitmap()))).size());
    }

    /** Select one row, delete it; then select all and delete: the list ends empty. */
    static void selectDeleteAndSelectAllDelete(SFCollectionViewActivity screen) throws Exception {
        menu(screen, R.id.action_select);
        assertTrue(screen.isEditing());
        // In editing mode Delete stays disabled until a row is selected.
        assertFalse(screen.getToolbar().getMenu().findItem(R.id.action_delete).isEnabled());
        // Selecting FLEET and deleting it leaves WORLD and TRIAL in order; the helper expects the
        // screen to hold those three titles.
        row(screen, FLEET).performClick();
        Launcher.settle();
        menu(screen, R.id.action_delete);
        Launcher.settle();
        assertEquals(List.of(WORLD, TRIAL), titles(screen));

        // onBackPressed runs before select all, and the menu helper then requires select all to be
        // visible and enabled.
        screen.onBackPressed();
        menu(screen, R.id.action_selectall);
        menu(screen, R.id.action_delete);
        Launcher.settle();
        assertEquals(List.of(), titles(screen));
        // Emptying the list must end editing mode and show the empty-list view.
        assertFalse(screen.isEditing());
        assertEquals(View.VISIBLE, screen.getEmptyCollectionView().getVisibility());
    }

    /** The library screen of an own server "Team server", signed in, in its Examples folder. */
    static Activity openLibraryExamples() throws Exception {
        // Host.setUp comes first. The server is then saved in SFServers before the library screen
        // is started with it as the "server" extra.
        Host.setUp();
        SFServerItem server = new SFServerItem();
        server.setTitle("Team server");
        server.setUrl(new URL("https://localhost"));
        new SFServers().add(server);
        Activity library = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), SFLibraryFolderViewActivity.class).putExtra("server", server));
        ServerScreens.logIn(library, "alice", "alice-pass-1");
        // Examples is a folder row; the click and the settle load its contents into the same
        // screen.
        row(library, "Examples").performClick();
        Launcher.settle();
        return library;
    }

    static void star(Activity library, String title) throws Exception {
        // The star is the row's analysis_favorite_button; settling lets the change finish before
        // the next star or a screen switch.
        row(library, title).findViewById(R.id.analysis_favorite_button).performClick();
        Launcher.settle();
    }

    static void menu(SFCollectionViewActivity screen, int id) throws Exception {
        // Settles first so the toolbar menu shows the latest state, and asserts that the item is
        // visible and enabled, as a user's tap needs, before calling onOptionsItemSelected
        // directly.
        Launcher.settle();
        MenuItem item = screen.getToolbar().getMenu().findItem(id);
        assertTrue(item.isVisible() && item.isEnabled());
        screen.onOptionsItemSelected(item);
    }

    /** The row that shows the given title. */
    static View row(Activity screen, String title) {
        // Only attached children are searched, so the row must be on screen; when no row matches,
        // the error lists every text shown.
        RecyclerView list = ((SFCollectionViewActivity) screen).getCollectionView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + Launcher.texts(screen));
    }

    private static boolean contains(View row, String title) {
        // Rows use different title view ids for analyses, folders and analysis items, and a match
        // in any of the three counts; contentEquals needs the whole text to match.
        for (int id : new int[] {R.id.analysis_title, R.id.folder_title, R.id.analysis_item_title}) {
            View text = row.findViewById(id);
            if (text instanceof TextView && title.contentEquals(((TextView) text).getText())) return true;
        }
        return false;
    }

    /** The titles the list shows, top to bottom. */
    static List<String> titles(SFCollectionViewActivity screen) {
        RecyclerView list = screen.getCollectionView();
        List<String> titles = new ArrayList<>();
        // Counts over the adapter but reads views by layout position, and positions without a
        // laid-out holder are skipped, so rows off screen are missing from the result.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForLayoutPosition(i);
            if (holder != null) titles.add(((TextView) holder.itemView.findViewById(R.id.analysis_item_title)).getText().toString());
        }
        return titles;
    }

    /** A user's drag: press on a row, hold, move it over the target row, release. */
    static void drag(RecyclerView list, int from, int to) throws Exception {
        View row = list.findViewHolderForLayoutPosition(from).itemView;
        // The drag starts from the centre of the source row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // With 1.3 row heights the centre passes the middle of the neighbour; the sign sets the
        // direction, so going from 2 to 1 gives -1.3 heights, upward. Only the sign of the
        // distance is used, so the row always moves one place.
        float dy = Math.signum(to - from) * 1.3f * row.getHeight(); // over the next row
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout plus the tap timeout plus 50 ms lets the long press
        // start the drag before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        // Four equal steps of a quarter of dy each, 20 ms apart, so the drag follows the finger
        // instead of jumping.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 4, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // A second of idle time lets the drop animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Launcher.settle();
        // Draws one frame so pending animation is applied; then every row must have translationY
        // 0, so no row is left mid-animation.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888))); // a frame
        for (int i = 0; i < list.getChildCount(); i++) assertEquals("a row drawn off its place", 0f, list.getChildAt(i).getTranslationY(), 0f);
    }
}
