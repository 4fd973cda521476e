/*
 * Tests the Recents screen with analyses opened from the Examples library that FavoritesTest sets
 * up. openFromLibrary taps each title, takes the SFAnalysisItem from the started intent's
 * "analysis" extra, and records it, so Recents holds exactly what the library handed on. The tests
 * then check newest-first order and trimming to "recents_max_items", opening and starring from
 * Recents, selecting and deleting through a helper shared with FavoritesTest, and that launching
 * the app lands on whichever list screen was started last.
 */
package com.tibco.spotfireframework;

import static com.tibco.spotfireframework.FavoritesTest.FLEET;
import static com.tibco.spotfireframework.FavoritesTest.TRIAL;
import static com.tibco.spotfireframework.FavoritesTest.WORLD;
import static com.tibco.spotfireframework.FavoritesTest.row;
import static com.tibco.spotfireframework.FavoritesTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFRecents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.host.Host;
import stubs.host.Launcher;

/**
 * The analysis view adds an analysis to Recents once its page has loaded (SFRecents.addToRecents); with no page
 * renderer here, the tests make that call with the item the library screen hands to the analysis view.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    @Test
    public void openedFromLibraryListedNewestFirstTrimmedOpenAndStar() throws Exception {
        Activity library = FavoritesTest.openLibraryExamples();
        // With at most 2 items, opening WORLD, then FLEET, then TRIAL leaves only the newest two,
        // TRIAL before FLEET.
        SFApplication.getSharedInstance().getSFSettings().putLong("recents_max_items", 2);
        openFromLibrary(library, WORLD, FLEET, TRIAL);
        SFRecentsActivity screen = (SFRecentsActivity) Launcher.start(new Intent(library, SFRecentsActivity.class));
        assertEquals(List.of(TRIAL, FLEET), titles(screen));

        // Tapping a Recents row starts the analysis view with that row's item under the same
        // "analysis" extra the library uses.
        row(screen, FLEET).performClick();
        Launcher.settle();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SFAnalysisViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(FLEET, ((SFAnalysisItem) opened.getSerializableExtra("analysis")).getTitle());

        // Starring TRIAL from Recents should make it the only title the Favorites screen lists.
        row(screen, TRIAL).findViewById(R.id.analysis_favorite_button).performClick();
        assertEquals(List.of(TRIAL), titles((SFCollectionViewActivity) Launcher.start(new Intent(screen, SFFavoritesActivity.class))));
    }

    @Test
    public void selectSelectAllAndDelete() throws Exception {
        Activity library = FavoritesTest.openLibraryExamples();
        // The order here is the reverse of the first test's, so the shared select and delete
        // helper sees a different list order.
        openFromLibrary(library, TRIAL, FLEET, WORLD);
        SFRecentsActivity screen = (SFRecentsActivity) Launcher.start(new Intent(library, SFRecentsActivity.class));
        FavoritesTest.selectDeleteAndSelectAllDelete(screen);
    }

    @Test
    public void startupScreenFollowsLastListScreenUsed() throws Exception {
        Host.setUp();
        // Each list screen is started in turn; Launcher.launch() is then expected to open that
        // same class as the startup screen.
        for (Class<?> screen : new Class<?>[] {SFRecentsActivity.class, SFFavoritesActivity.class, SFExamplesActivity.class}) {
            Launcher.start(new Intent(RuntimeEnvironment.getApplication(), screen));
            assertEquals(screen, Launcher.launch().getClass());
        }
    }

    /** Taps each analysis in the library; the analysis view it starts adds it to Recents. */
    private static void openFromLibrary(Activity library, String... titles) throws Exception {
        for (String title : titles) {
            row(library, title).performClick();
            Intent view = shadowOf(library).getNextStartedActivity();
            // The item is cast from the intent's serializable extra, so a missing or wrongly typed
            // extra fails the test here.
            new SFRecents().addToRecents((SFAnalysisItem) view.getSerializableExtra("analysis"));
            Thread.sleep(5); // opened one after another
        }
    }
}
