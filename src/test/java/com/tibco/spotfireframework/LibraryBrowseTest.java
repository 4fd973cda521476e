/*
 * Drives a signed-in session through Screens: each screen test starts at the US cloud's library
 * root, taps rows or toolbar actions, lets the app settle, and then reads back row texts, visible
 * texts and drawables. The tests cover moving into and out of folders with Back, an empty folder,
 * analysis previews, search results and suggestions, and toggling a favourite. Favourites are read
 * back through SFFavorites as well as through the star icon, so the stored state is checked too.
 * One test uses no screens and only checks SFLibraryFolder's equality and text form.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFFavorites;
import com.tibco.spotfireframework.models.SFLibraryFolder;
import com.tibco.spotfireframework.models.SFLibraryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A signed-in library: browse folders, search, favourites, and the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browseFoldersBackUpEmptyFolderAndPreviews() throws Exception {
        Screens s = Screens.usCloud();
        s.tapRow("Sales");
        assertEquals("Sales", s.top().getTitle());
        // rows() takes the first text of each bound row, so these are the two analysis titles in
        // list order.
        assertEquals(List.of("Quarterly Revenue", "Customer Churn"), s.rows());
        RecyclerView list = s.top().findViewById(R.id.collection_view);
        ImageView preview = list.getChildAt(0).findViewById(R.id.analysis_preview);
        // NATIVE graphics mode gives the bitmap real pixels, so the preview's colour at (10, 10)
        // can be compared as an ARGB int.
        assertEquals(0xFF8E44AD, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(10, 10));
        s.back();
        // Back closes the Sales screen, and the root listing below it shows again in the same
        // order.
        assertEquals(List.of("Examples", "Sales", "Operations"), s.rows());
        s.tapRow("Operations");
        s.tapRow("Old dashboards");
        assertEquals("Old dashboards", s.top().getTitle());
        // rows() is empty both when the list has no children and when it is hidden, so the
        // empty-folder message checked next is what tells this case apart.
        assertEquals(List.of(), s.rows());
        assertTrue(s.texts().contains("This folder is empty."));
        s.back();
        // Back returns to Operations, whose rows include the folder just left.
        assertEquals(List.of("Warehouse Stock", "Old dashboards"), s.rows());
    }

    /**
     * Expanding the search action puts the SearchView into the toolbar; find then walks the
     * toolbar's views and returns the first SearchView, or null.
     */
    private static SearchView search(Screens s) {
        Toolbar toolbar = s.top().findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        return Screens.find(toolbar, SearchView.class);
    }

    @Test
    public void searchShowsResultsCountNoFilesAndSuggestions() throws Exception {
        Screens s = Screens.usCloud();
        SearchView search = search(s);
        // The second argument true submits the query, which fills the list with the matches.
        search.setQuery("tr", true);
        s.settle();
        assertEquals(List.of("Fleet Tracking", "Clinical Trial Explorer"), s.rows());
        // The count text is plural for two matches here and singular ("1 result") for one match
        // below.
        assertTrue(s.texts().contains("2 results"));
        search.setQuery("Churn", true);
        s.settle();
        assertEquals(List.of("Customer Churn"), s.rows());
        assertTrue(s.texts().contains("1 result"));
        search.setQuery("zzz", true);
        s.settle();
        assertEquals(List.of(), s.rows());
        assertTrue(s.texts().contains("No files found."));
        // the window manager shows a restarted screen's window again; the host leaves it hidden
        s.top().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        s.settle();
        // Passing false only types without submitting; typing "t" and then "tr" should open a
        // suggestion popup holding the single entry "tr".
        search.setQuery("t", false);
        search.setQuery("tr", false);
        s.settle();
        assertEquals(List.of("tr"), Screens.popups());
    }

    @Test
    public void starMarksAndUnmarksAFavourite() throws Exception {
        Screens s = Screens.usCloud();
        s.tapRow("Examples");
        // The star button of the first row in Examples; the same button object is clicked twice,
        // so its drawable shows each change of state.
        ImageButton star = ((RecyclerView) s.top().findViewById(R.id.collection_view)).getChildAt(0).findViewById(R.id.analysis_favorite_button);
        s.click(star);
        // getCreatedFromResId names the resource the button's current drawable was loaded from:
        // filled blue once marked, grey once unmarked.
        assertEquals(R.drawable.ic_star_filled_blue, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(s.texts().contains("Added to favorites"));
        assertEquals(List.of("World Sales Overview"), favourites());
        s.click(star);
        assertEquals(R.drawable.ic_star_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(List.of(), favourites());
    }

    @Test
    public void folderWithoutCurrentFolderOrChildrenComparesAndPrints() {
        // A folder built from an empty child array equals another one built the same way, is not
        // equal to a default-constructed folder, and prints its null current folder.
        SFLibraryFolder listing = new SFLibraryFolder(new SFLibraryItem[0]);
        assertTrue(listing.equals(new SFLibraryFolder(new SFLibraryItem[0])));
        assertFalse(new SFLibraryFolder().equals(listing));
        assertEquals("{folder: null}", listing.toString());
    }

    /**
     * Reads the stored favourites and returns their titles in the order getAll gives them.
     */
    private static List<String> favourites() throws Exception {
        List<String> titles = new ArrayList<>();
        for (SFAnalysisItem item : new SFFavorites().getAll()) titles.add(item.getTitle());
        return titles;
    }
}
