/*
 * Shows the recent analyses as a list, lets the user select and delete entries, and opens an
 * analysis by connecting to its server. onCreate picks a tablet or phone row layout for the base
 * class. onStart passes this activity to the base class's start, records it as the startup
 * activity and rebuilds the adapter over the shared collection. Tapping a row either toggles its
 * selection while editing or starts a connection for it, and the connection callbacks then open
 * that analysis, retry with it or show an error. Menu visibility follows the item count and
 * editing state through updateMenu.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapter;
import com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapterInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFRecents;
import com.tibco.spotfireframework.models.SFServerItem;

import java.util.concurrent.atomic.AtomicReference;

public class SFRecentsActivity extends SFCollectionViewActivity implements SFCollectionViewActivityInterface {

    // * Data Members
    private static final String TAG = SFRecentsActivity.class.getName();
    /**
     * The model behind the list, including each item's selection state, so menu updates, deletion
     * and tap toggling all read and write this one object.
     */
    private SFRecents collection = new SFRecents();
    private SFAnalysisItemListAdapter analysisItemListAdapter;
    /**
     * Holds the item most recently passed to onSelectedItem, including taps made while editing;
     * the connection callbacks read it later to know which analysis to open or retry.
     */
    private AtomicReference<SFAnalysisItem> selectedAnalysisItem = new AtomicReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isTablet boolean resource picks the row layout that the base class receives along
        // with the screen layout.
        int itemLayoutIdentifier = (getResources().getBoolean(R.bool.isTablet))
                ? R.layout.analysislist_item_tablet
                : R.layout.analysislist_item;
        super.create(R.layout.activity_recents, itemLayoutIdentifier);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs before populateCollectionView, so the base setup is done before the adapter is
        // attached to the collection view.
        super.start(getString(R.string.recents_activity_title), R.id.nav_recents, this);

        // Update the startup activity setting.
        SFApplication.getSharedInstance().getSFSettings().putString("startup_activity", TAG);

        // Builds a new adapter on every start, replacing any adapter from an earlier visit.
        populateCollectionView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Recents");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionmenu_recents, menu);

        // Called here and from onPrepareOptionsMenu, so each supportInvalidateOptionsMenu call
        // re-applies visibility for the current count and editing state.
        updateMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_select) {
            enableEditingMode(true);
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Recents", "EditCollection", "Select", null);
            return true;
        }
        if (id == R.id.action_selectall) {
            // Selections are made before entering editing mode; enableEditingMode clears them only
            // when called with false, so they survive this call.
            collection.selectAll();
            enableEditingMode(true);
            supportInvalidateOptionsMenu();
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Recents", "EditCollection", "SelectAll", null);
            return true;
        }
        if (id == R.id.action_delete) {
            // Removal and row notifications both work by position, taken from the collection's
            // current selection.
            long[] selectionIndecies = collection.getSelectionIndecies();
            if (selectionIndecies.length > 0) {
                try {
                    collection.removeAt(selectionIndecies);
                } catch (SFCollectionError sfCollectionError) {
                    SFApplication.getSharedInstance().getLog().error(TAG, "onOptionsItemSelected: failed to remove items from recents", sfCollectionError);
                }
                // Going from the last index down keeps the other positions valid if the indices
                // are ascending: for indices 1 and 3, removing row 3 and then row 1 hits both
                // rows, whereas removing row 1 first would move the old row 3 to position 2.
                for (int index = selectionIndecies.length - 1; index >= 0; index--) { // Start from the end to avoid collection changes
                    long selectionIndex = selectionIndecies[index];
                    analysisItemListAdapter.notifyItemRemoved((int) selectionIndex);
                }
            }
            // If counting fails, the count stays 0 and editing mode ends as if the list were
            // empty.
            long listCount = 0;
            try { listCount = collection.count(); } catch (SFCollectionError sfCollectionError) { /* be quiet */ }
            if (listCount == 0) {
                // Leaving editing mode also clears selections and restores the normal title.
                enableEditingMode(false);
            }
            supportInvalidateOptionsMenu();
            displayEmptyCollectionViewIfEmpty();
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Recents", "EditCollection", "Delete", null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void enableEditingMode(boolean isBeingEdited) {
        super.enableEditingMode(isBeingEdited);

        // Clearing on exit keeps an old selection from enabling Delete the next time editing
        // starts.
        if (!isBeingEdited)
            collection.clearSelections();

        getToolbar().setTitle(isBeingEdited ? R.string.recents_activity_title_selectitems : R.string.recents_activity_title);
        analysisItemListAdapter.setEditing(isBeingEdited);
        // A full refresh redraws every row with or without its editing controls.
        analysisItemListAdapter.notifyDataSetChanged();
    }

    private void displayEmptyCollectionViewIfEmpty() {
        long listCount = 0;
        try {
            listCount = collection.count();
        } catch (SFCollectionError sfCollectionError) {
            /* be quiet */
        }
        // The empty view may be absent, and then nothing is shown or tracked; a failed count is
        // treated as empty, which shows the empty view and sends the empty-collection event.
        if (getEmptyCollectionView() != null) {
            getEmptyCollectionView().setVisibility((listCount > 0) ? View.GONE : View.VISIBLE);
            if (listCount == 0)
                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Recents", "EmptyCollection", null, null);
        }
    }

    private void populateCollectionView() {

        // The empty view depends only on the collection count, so it can be set before the adapter
        // exists.
        displayEmptyCollectionViewIfEmpty();

        analysisItemListAdapter =
                new SFAnalysisItemListAdapter(collection, getItemLayoutIdentifier(), null, true, true, true, new SFAnalysisItemListAdapterInterface() {
                    @Override
                    public void onSelectedItem(SFAnalysisItem analysisItem) {
                        selectedAnalysisItem = new AtomicReference<>(analysisItem);
                        if (analysisItem != null) {
                            // Just toggle selection if the collection is edited
                            if (isEditing()) {
                                // Toggles by uid rather than position, then redraws the rows and
                                // refreshes the menu so Delete's enabled state follows the new
                                // selection.
                                collection.setSelected(analysisItem.getUid(), !collection.isSelected(analysisItem.getUid()));
                                analysisItemListAdapter.notifyDataSetChanged();
                                supportInvalidateOptionsMenu();
                            } else {
                                // The progress indicator is hidden again in onConnectionSuccess,
                                // onConnectionRetry or onConnectionError.
                                showProgress(true);
                                final SFServerItem serverItem = getServerItemForAnalysisItem(analysisItem);
                                connectToServerItem(serverItem, analysisItem.getIsDemo());
                            }
                        }
                    }

                    @Override
                    public void onFavoritedItem(SFAnalysisItem analysisItem, Boolean isFavorite) {
                        getHelper().showSnackbar(SFRecentsActivity.this, SFApplication.getSharedInstance().getSFResources().getString(isFavorite ? "recents_activity_addtofavorites_snackbar_message" : "recents_activity_removefromfavorites_snackbar_message"));
                    }
                });

        getCollectionView().setAdapter(analysisItemListAdapter);
    }

    /**
     * Select and Select All show only when the list has items and editing is off, and a failed
     * count hides both; Delete shows only while editing and is enabled only when something is
     * selected.
     */
    private void updateMenu(Menu menu) {
        boolean hasItems = false;
        try {
            hasItems = collection.count() > 0;
        } catch (SFCollectionError sfCollectionError) {
            /* be quiet */
        }

        // Selection item(s)
        menu.findItem(R.id.action_select).setVisible(hasItems && !isEditing());

        // SelectAll item
        menu.findItem(R.id.action_selectall).setVisible(hasItems && !isEditing());

        // Delete item
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        deleteItem.setVisible(isEditing());
        getHelper().setEnabledMenuItem(deleteItem, collection.getSelectionIndecies().length > 0);
    }

    @Override
    public boolean onNavigationMenuClicked() {
        return false;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(int id) {
        // Handle navigation view item clicks here.
        if (id == R.id.nav_favorites) {
            startActivity(new Intent(this, SFFavoritesActivity.class));
        } else if (id == R.id.nav_examples) {
            startActivity(new Intent(this, SFExamplesActivity.class));
        } else if (id == R.id.nav_recents) {
            // Choosing Recents while already here rebuilds the list instead of starting a new
            // activity.
            populateCollectionView();
        } else {
            // Any other id is reported as not handled.
            return false;
        }

        return true;
    }

    @Override
    public void onConnectionSuccess() {
        // Recorded even when no item is pending.
        SFApplication.getSharedInstance().getSFSettings().putBoolean("has_logged_in", true);

        showProgress(false);
        // Progress is hidden before this check, so the indicator clears even when there is nothing
        // to open.
        if (selectedAnalysisItem.get() == null)
            return;

        final Intent intent = new Intent(SFRecentsActivity.this, SFAnalysisViewActivity.class);
        // This putExtra overload compiles only if the analysis item is Parcelable or Serializable.
        intent.putExtra("analysis", selectedAnalysisItem.get());
        startActivity(intent);

        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Recents", "AnalysisLoaded", null, null);
    }

    @Override
    public void onConnectionRetry() {
        showProgress(false);
        if (selectedAnalysisItem.get() == null)
            return;

        // Reconnects with the same item and its demo flag, showing progress again after it was
        // just hidden.
        showProgress(true);
        final SFServerItem serverItem = getServerItemForAnalysisItem(selectedAnalysisItem.get());
        connectToServerItem(serverItem, selectedAnalysisItem.get().getIsDemo());
    }

    @Override
    public void onConnectionError(SFLibraryConnectionResponse libraryConnectionResponse, SFLibraryConnectionError libraryConnectionError) {
        // The user sees the error message and the progress indicator is then hidden; the selected
        // item is kept, so a later retry can reuse it.
        presentLibraryConnectionErrorUserMessage(libraryConnectionError);
        showProgress(false);
    }

    /**
     * Intentionally empty; the list is rebuilt in onStart instead.
     */
    @Override
    public void onRefresh() {
    }
}
