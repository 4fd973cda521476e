package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapter;
import com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapterInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFFavorites;
import com.tibco.spotfireframework.models.SFServerItem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows the favorites list, lets the user reorder it by dragging, select and delete items in
 * editing mode, and open an analysis by connecting to its server.
 */
public class SFFavoritesActivity
    extends SFCollectionViewActivity
    implements SFCollectionViewActivityInterface
{
  private static final String TAG = SFFavoritesActivity.class.getCanonicalName();

  private SFFavorites collection = new SFFavorites();
  private SFAnalysisItemListAdapter analysisItemListAdapter;
  private AtomicReference<SFAnalysisItem> selectedAnalysisItem = new AtomicReference<SFAnalysisItem>(null);
  private ItemTouchHelper itemTouchHelper = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Create
    int itemLayoutIdentifier = getResources().getBoolean(R.bool.isTablet) ? R.layout.analysislist_item_tablet : R.layout.analysislist_item;
    create(R.layout.activity_favorites, itemLayoutIdentifier);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Start
    start(getString(R.string.favorites_activity_title), R.id.nav_favorites, this);

    // Save this as startup activity
    SFApplication.getSharedInstance().getSFSettings().putString("startup_activity", TAG);

    // Support drag-to-reorder (the helper of an earlier start is detached first)
    if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
    itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback()
    {
      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
      {
        // Dragging is allowed in all four directions. Swiping is given no directions, so onSwiped
        // is never reached.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.END | ItemTouchHelper.START;
        final int swipeFlags = 0;
        return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags) | makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, swipeFlags);
      }

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolderDragging, RecyclerView.ViewHolder viewHolderTarget)
      {
        // Reorder the collection
        try
        {
          // Remember `from' co-ordinate then reorder the collection to the `to' co-ordinate
          int fromPosition = viewHolderDragging.getAdapterPosition();
          int toPosition = viewHolderTarget.getAdapterPosition();
          // The positions are read before the move, while both holders still report their old
          // adapter positions. The model is changed before the adapter is notified, so the redraw
          // shows the new order.
          collection.move(fromPosition, toPosition > fromPosition ? toPosition + 1 : toPosition); // move() inserts before `to'

          // Notify view
          analysisItemListAdapter.notifyItemMoved(fromPosition, toPosition);
          return true;
        }
        catch (SFCollectionError e)
        {
          SFApplication.getSharedInstance().getLog().error(TAG, "onStart: failed to move item in collection", e);
          // Returning false tells the helper the move did not happen, so the list keeps its old
          // order.
          return false;
        }
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirection)
      {
        // Not supported
      }
    });

    // Associate with view
    itemTouchHelper.attachToRecyclerView(getCollectionView());

    // Populate collection view
    populateCollectionView();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Send Google Analytics hit
    SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Favorites");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Construct 'Actions' menu
    getMenuInflater().inflate(R.menu.actionmenu_favorites, menu);

    // Set visibility
    updateMenu(menu);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Set visibility
    updateMenu(menu);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_select)
    {
      enableEditingMode(true);

      // Send Google Analytics hit
      SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Favorites", "EditCollection", "Select", null);

      return true;
    }

    if (id == R.id.action_selectall)
    {
      // Selections are set before entering editing mode. Editing mode clears selections only when
      // it is turned off, so this order keeps them.
      collection.selectAll();
      enableEditingMode(true);
      supportInvalidateOptionsMenu();

      // Send Google Analytics hit
      SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Favorites", "EditCollection", "SelectAll", null);

      return true;
    }

    if (id == R.id.action_delete)
    {
      // Remove selected items from collection
      long[] selectionIndices = collection.getSelectionIndecies();
      if (selectionIndices.length > 0)
      {
        try
        {
          collection.removeAt(selectionIndices);
        }
        catch (SFCollectionError e)
        {
          SFApplication.getSharedInstance().getLog().error(TAG, "onOptionsItemSelected: failed to remove items from favorites", e);
        }
        // Notifies from the last entry backwards. When the indices are ascending, each removal
        // leaves the earlier positions unchanged.
        for (int selectionIndex = selectionIndices.length - 1; selectionIndex >= 0; --selectionIndex)
        {
          long selectionIndexToRemove = selectionIndices[selectionIndex];
          analysisItemListAdapter.notifyItemRemoved((int) selectionIndexToRemove);
        }
      }

      // If that was the last item, then exit editing mode
      long collectionSize;
      long selectedItemsSize;
      try
      {
        collectionSize = collection.count();
        selectedItemsSize = collectionSize;
      }
      catch (SFCollectionError e)
      {
        collectionSize = 0;
        selectedItemsSize = 0;
      }
      // Editing mode ends only when the collection is empty, and also when counting fails, because
      // a failed count is treated as zero.
      if (selectedItemsSize == collectionSize && collectionSize == 0)
      {
        enableEditingMode(false);
      }

      // Invalidate menu options
      supportInvalidateOptionsMenu();

      // Display empty message if appropriate
      displayEmptyCollectionViewIfEmpty();

      // Send Google Analytics hit
      SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Favorites", "EditCollection", "Delete", null);

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void enableEditingMode(boolean enable)
  {
    super.enableEditingMode(enable);

    // Leaving editing mode, reset selections
    if (!enable)
    {
      // Clearing here means a later select or delete never sees selections left over from an
      // earlier editing session.
      collection.clearSelections();
    }

    // Change title text according to editing mode
    getToolbar().setTitle(enable ? R.string.favorites_activity_title_selectitems : R.string.favorites_activity_title);

    // Update adapter and redraw
    analysisItemListAdapter.setEditing(enable);
    // Every row is redrawn, because each row's look depends on the editing flag.
    analysisItemListAdapter.notifyDataSetChanged();
  }

  private void displayEmptyCollectionViewIfEmpty()
  {
    // Empty collection?
    long collectionSize = 0;
    try
    {
      collectionSize = collection.count();
    }
    catch (SFCollectionError e)
    {
      // A failed count is treated as empty, so the empty view is shown.
      collectionSize = 0;
    }
    if (getEmptyCollectionView() != null)
    {
      getEmptyCollectionView().setVisibility(collectionSize > 0 ? View.GONE : View.VISIBLE);
    }

    // Send Google Analytics hit
    if (collectionSize == 0)
    {
      SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Favorites", "EmptyCollection", null, null);
    }
  }

  private void populateCollectionView()
  {
    // Is the collection empty?
    displayEmptyCollectionViewIfEmpty();

    // Populate analysis item list adapter
    analysisItemListAdapter = new SFAnalysisItemListAdapter(collection, getItemLayoutIdentifier(), null, true, true, false, new SFAnalysisItemListAdapterInterface()
    {
      @Override
      public void onFavoritedItem(SFAnalysisItem analysisItemToFavorite, Boolean isFavorited)
      {
        // Not implemented
      }

      @Override
      public void onSelectedItem(SFAnalysisItem selectedAnalysisItem)
      {
        // A null selection is stored too; the connection callbacks then return early without
        // opening anything.
        SFFavoritesActivity.this.selectedAnalysisItem = new AtomicReference<SFAnalysisItem>(selectedAnalysisItem);

        if (selectedAnalysisItem != null)
        {
          // Edit mode?
          if (isEditing())
          {
            // In editing mode a tap flips this item's selection instead of opening it.
            collection.setSelected(selectedAnalysisItem.getUid(), !collection.isSelected(selectedAnalysisItem.getUid()));
            analysisItemListAdapter.notifyDataSetChanged();

            // Refresh to ensure "Delete" button is enabled/disabled appropriately
            supportInvalidateOptionsMenu();
          }
          else
          {
            // Show a busy indicator
            showProgress(true);

            // Attempt to connect
            SFServerItem serverItemForSelectedAnalysisItem = getServerItemForAnalysisItem(selectedAnalysisItem);
            // The result arrives through onConnectionSuccess, onConnectionError or
            // onConnectionRetry, which all hide the busy indicator.
            connectToServerItem(serverItemForSelectedAnalysisItem, selectedAnalysisItem.getIsDemo());
          }
        }
      }
    });
    getCollectionView().setAdapter(analysisItemListAdapter);
  }

  private void updateMenu(Menu menu)
  {
    // Select/Select All (only visible when there are items in the collection)
    long collectionSize = 0;
    try
    {
      collectionSize = collection.count();
    }
    catch (SFCollectionError e)
    {
      collectionSize = 0;
    }
    // Select and Select All appear only when there is something to select and editing mode is off.
    menu.findItem(R.id.action_select).setVisible(collectionSize > 0 && !isEditing());
    menu.findItem(R.id.action_selectall).setVisible(collectionSize > 0 && !isEditing());

    // Delete (visible while editing, enabled when items are selected)
    MenuItem menuItem = menu.findItem(R.id.action_delete);
    menuItem.setVisible(isEditing());
    // Delete is visible throughout editing mode but enabled only while at least one item is
    // selected.
    getHelper().setEnabledMenuItem(menuItem, collection.getSelectionIndecies().length > 0);
  }

  @Override
  public boolean onNavigationMenuClicked()
  {
    // Returning false leaves handling of the navigation menu click to the caller.
    return false;
  }

  @Override
  public boolean onNavigationItemSelected(int menuItemResourceId)
  {
    // Update activity contents as appropriate
    // This method is called when the user clicks on a navigation menu item
    if (menuItemResourceId == R.id.nav_favorites)
    {
      // Populate collection view - refresh
      populateCollectionView();
    }
    else if (menuItemResourceId == R.id.nav_recents)
    {
      // Launch recents activity
      startActivity(new Intent(this, SFRecentsActivity.class));
    }
    else if (menuItemResourceId == R.id.nav_examples)
    {
      // Launch examples activity
      startActivity(new Intent(this, SFExamplesActivity.class));
    }
    else
    {
      return false;
    }

    return true;
  }

  // Connection callbacks
  @Override
  public void onConnectionSuccess()
  {
    // Remember login, hide busy indicator
    SFApplication.getSharedInstance().getSFSettings().putBoolean("has_logged_in", true);
    showProgress(false);

    // Handle connect success, launch into analysis view
    if (null == selectedAnalysisItem.get())
    {
      return;
    }
    // The selected item itself is passed to the analysis view as the "analysis" extra.
    Intent viewAnalysisItem = new Intent(SFFavoritesActivity.this, SFAnalysisViewActivity.class);
    viewAnalysisItem.putExtra("analysis", selectedAnalysisItem.get());
    startActivity(viewAnalysisItem);

    // Send Google Analytics hit
    SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Favorites", "AnalysisLoaded", null, null);
  }

  @Override
  public void onConnectionError(SFLibraryConnectionResponse libraryConnectionResponse, SFLibraryConnectionError libraryConnectionError)
  {
    // Show error, hide busy indicator
    presentLibraryConnectionErrorUserMessage(libraryConnectionError);
    showProgress(false);
  }

  @Override
  public void onConnectionRetry()
  {
    // Hide busy indicator
    showProgress(false);

    // Handle retry, attempt to connect again
    if (null == selectedAnalysisItem.get())
    {
      return;
    }
    // The busy indicator is hidden before retrying; the item selected most recently is the one
    // reconnected.
    connectToServerItem(getServerItemForAnalysisItem(selectedAnalysisItem.get()), selectedAnalysisItem.get().getIsDemo());
  }

  @Override
  public void onRefresh()
  {
    // Not used
  }
}
