/*
 * Shows the contents of one library server as a list that the user can browse folder by folder or
 * replace with search results. populateCollectionView resets the views and calls
 * connectToServerItem, and the listing itself is requested in onConnectionSuccess. That method
 * asks the server's connection either for the folder on top of folderStack or for a search on the
 * current query, then installs a new list adapter holding the answer. folderStack and
 * currentQueryStringRef are the shared state: selecting a folder pushes it, Back pops it, and a
 * non-empty query puts every reload into search mode. Both survive recreation through the saved
 * instance state, and typed queries are debounced on operationHandler before they reload the list.
 */
package com.tibco.spotfireframework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.adapters.SFLibraryFolderListAdapter;
import com.tibco.spotfireframework.adapters.SFLibraryFolderListAdapterInterface;
import com.tibco.spotfireframework.adapters.SFSearchSuggestionsCursorAdapter;
import com.tibco.spotfireframework.adapters.SFSearchSuggestionsCursorAdapterInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponseContentType;
import com.tibco.spotfireframework.libraryconnection.SFLibraryRequest;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFLibraryFolder;
import com.tibco.spotfireframework.models.SFLibraryItem;
import com.tibco.spotfireframework.models.SFLibraryItemType;
import com.tibco.spotfireframework.models.SFSearchSuggestions;
import com.tibco.spotfireframework.models.SFServerItem;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The activity is the callback target for its own list adapter, the suggestions adapter and the
 * search view, so folder selection, searches, refreshes and retries all lead back into
 * populateCollectionView.
 */
public class SFLibraryFolderViewActivity extends SFCollectionViewActivity implements SFCollectionViewActivityInterface, SFLibraryFolderListAdapterInterface, SFSearchSuggestionsCursorAdapterInterface, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    /**
     * Tag passed to the application log when a folder or search request fails.
     */
    private static final String TAG = "com.tibco.spotfireframework.SFLibraryFolderViewActivity";

    // Fields that are manipulated by this class
    private SFLibraryFolderListAdapter libraryFolderListAdapter = null;
    /**
     * Server whose library is shown, read from the intent extra EXTRA_FIELDNAME_SERVER. When it is
     * null the title falls back to Library and onConnectionSuccess returns before loading
     * anything.
     */
    private SFServerItem serverItem = null;

    /**
     * The top of the stack is the folder currently shown. An empty stack means no folder has been
     * entered, so the folder request passes a null id. The stack is created or restored in
     * restoreFolderStack and saved as a Serializable under folders.
     */
    private Deque<SFLibraryItem> folderStack = null;                         // Stack of folders currently being browsed

    /**
     * Set in onCreateOptionsMenu. expandSearchView dereferences both fields, so it can only work
     * once the menu has been created.
     */
    private MenuItem searchItem = null;
    private SearchView searchView = null;

    // Text field inside the search view
    private AutoCompleteTextView autoCompleteTextView = null;

    /**
     * Shows the result count after a search that has hits, and is hidden again at the start of
     * every reload.
     */
    private TextView searchResultsBar = null;

    // Help object for search suggestions
    private SFSearchSuggestions searchSuggestions = null;

    /**
     * Runs every delayed task of this screen: re-enabling touches, redrawing the dropdown, and the
     * typed-query debounce.
     */
    private final Handler operationHandler = new Handler();
    // The pending debounced reload of a typed query, the only task a new keystroke removes
    private Runnable queryChangeRunnable = null;
    /**
     * Holds the active search text. Null or empty means folder browsing, and anything else makes
     * the next reload a search. It is saved under currentquery.
     */
    private AtomicReference<String> currentQueryStringRef = new AtomicReference<>(null);
    /**
     * True while the suggestions dropdown is open and for 500 ms after it closes. While it is
     * true, the list's touch listener swallows every touch.
     */
    private AtomicBoolean collectionViewDisabled = new AtomicBoolean(false);

    /**
     * Key under which a caller places the SFServerItem in the launching intent.
     */
    protected static final String EXTRA_FIELDNAME_SERVER = "server";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // What type of layout should the default folder view adapter use
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Tablets use a different row layout for the folder list. The choice is passed to create
        // and read back through getItemLayoutIdentifier whenever an adapter is built.
        int layoutIdentifier = isTablet ? R.layout.libraryfolderlist_item_tablet : R.layout.libraryfolderlist_item;

        // Set up common parent view controller
        create(R.layout.activity_libraryfolder, layoutIdentifier);

        // Get intent's extras
        Intent intent = getIntent();
        // Without an intent or extra, serverItem stays null and the screen shows no listing.
        if (intent != null)
            serverItem = (SFServerItem) intent.getSerializableExtra(EXTRA_FIELDNAME_SERVER);
        // The query is restored here so that onResume and onPrepareOptionsMenu find search mode
        // again after recreation.
        if (savedInstanceState != null)
            currentQueryStringRef.set(savedInstanceState.getString("currentquery", null));

        RecyclerView collectionView = getCollectionView();
        if (collectionView != null) {
            // Returning true from onInterceptTouchEvent routes the gesture to the empty
            // onTouchEvent below. The list therefore ignores taps and scrolls while
            // collectionViewDisabled is set.
            collectionView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent ev) {
                    return collectionViewDisabled.get();
                }

                @Override
                public void onTouchEvent(RecyclerView view, MotionEvent ev) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean b) {
                }
            });
        }

        Button emptyCollectionViewSearchButton = getEmptyCollectionViewSearchButton();
        if (emptyCollectionViewSearchButton != null) {
            emptyCollectionViewSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the search field with the current query, so the user can search from
                    // an empty folder.
                    expandSearchView();
                    SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "EmptyCollection", "SearchButton", null);
                }
            });
        }
        searchResultsBar = findViewById(R.id.search_results_bar);
        searchSuggestions = new SFSearchSuggestions();

        // Runs last in onCreate. onBackPressed and onConnectionSuccess dereference folderStack, so
        // it must be set before either is called.
        restoreFolderStack(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {

        super.onResume();

        // Set up title bar and navigation drawer
        start(serverItem == null ? "Library" : serverItem.getTitle(), -1, this);
        setIdentifier(serverItem == null ? null : serverItem.getUid());

        // Reloads on every resume, so coming back from an analysis or another screen refreshes the
        // listing.
        if (! disablePopulation())
            populateCollectionView();

        // Log to Google Analytics page visit
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Library");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Store the current folder stack and current query
        outState.putSerializable("folders", (Serializable) folderStack);
        outState.putString("currentquery", currentQueryStringRef.get());
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Interrupts the shared connection for this server's URL when the screen pauses. The
        // connection is looked up by URL in the connection manager and may be absent.
        if (serverItem != null) {
            // Interrupt if doing anything with library connection
            SFLibraryConnection libraryConnection = SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(serverItem.getUrl());
            if (libraryConnection != null)
                libraryConnection.interrupt();
        }
    }

    // --------------------------------------------------------------------------------
    // * Options menu handling
    // --------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionmenu_libraryfolder, menu);
        searchItem = menu.findItem(R.id.action_search);
        // The action view of the search menu item is the SearchView. This activity receives its
        // query changes and suggestion clicks.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        // Lifts the default width cap so the expanded field can use the full bar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        autoCompleteTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Suggestions are offered from the first typed character.
        autoCompleteTextView.setThreshold(1);

        // Re-enable touches on the collection view shortly after the
        // suggestions dropdown has been dismissed
        autoCompleteTextView.setOnDismissListener(
                new AutoCompleteTextView.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // The 500 ms delay keeps list touches blocked for a moment after the
                        // dropdown closes. A tap that closes the dropdown is therefore not also
                        // taken by a row underneath it.
                        operationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                collectionViewDisabled.set(false);
                            }
                        }, 500);
                    }
                });

        // Keep the search dropdown as wide as the display
        View anchorView = searchView.findViewById(autoCompleteTextView.getDropDownAnchor());
        // Each layout of the anchor resets the dropdown width to the full display width, so after
        // rotation the dropdown follows the new display size.
        if (anchorView != null) {
            anchorView.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            Rect rect = new Rect();
                            getWindowManager().getDefaultDisplay().getRectSize(rect);
                            autoCompleteTextView.setDropDownWidth(rect.width());
                        }
                    }
            );
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // A restored or active query reopens the search field with its text each time the menu is
        // prepared.
        if (! TextUtils.isEmpty(currentQueryStringRef.get()))
            expandSearchView();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------------------------
    // * Back button pressed
    // --------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {

        // Go up one folder if inside a subfolder
        if (folderStack.size() > 0) {
            // Popping returns to the parent folder. The reload then requests the new top, or a
            // null folder id once the stack is empty.
            folderStack.pop();
            populateCollectionView();
        } else
            super.onBackPressed();
    }

    // --------------------------------------------------------------------------------
    // * Support functions
    // --------------------------------------------------------------------------------

    private void expandSearchView() {

        // The query is read before expanding, then applied in a runnable posted to the search
        // view, so it is set only after the expansion call has returned. Passing false fills the
        // field without submitting it.
        final String query = currentQueryStringRef.get();
        MenuItemCompat.expandActionView(searchItem);

        searchView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(query, false);
                    }
                }
        );
    }

    @SuppressWarnings("unchecked")
    private void restoreFolderStack(Bundle savedInstanceState) {

        // With no saved state, a new empty stack starts browsing at the server level. With saved
        // state, the stored deque is taken as it is.
        folderStack = (savedInstanceState != null) ?
                (ArrayDeque<SFLibraryItem>) savedInstanceState.getSerializable("folders"):
                new ArrayDeque<>();
    }

    private boolean isValidQuery(String query) {

        // A query is accepted when either the stored or the new text has content and the two
        // differ. If stored is null and new is "sales", the result is true. If both are "sales",
        // it is false, so repeated callbacks for the same text do nothing. If stored is "sales"
        // and new is "", it is true, which lets clearing the field reload the plain folder. If
        // stored is null and new is "", it is false.
        return ((currentQueryStringRef.get() != null && ! currentQueryStringRef.get().trim().isEmpty()) ||
                (query != null && ! query.isEmpty())) &&
               (currentQueryStringRef.get() == null ||
                query == null ||
                ! currentQueryStringRef.get().equals(query));
    }

    private void populateCollectionView() {

        // Clears the empty page and the result count before connecting. onConnectionSuccess shows
        // them again to match the new listing.
        showProgress(true);
        if (getEmptyCollectionView() != null)
            getEmptyCollectionView().setVisibility(View.GONE);
        searchResultsBar.setVisibility(View.GONE);

        // The folder or search listing is requested in onConnectionSuccess, not here.
        connectToServerItem(serverItem);
    }

    // --------------------------------------------------------------------------------
    // * Implementation of SFCollectionViewActivityInterface interface
    // --------------------------------------------------------------------------------

    @Override
    public boolean onNavigationMenuClicked() {

        // Reports the navigation menu click as not handled.
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(int itemId) {

        // Each known drawer item opens its own activity. Any other id leaves handled false, so it
        // counts as not handled.
        boolean handled = true;
        if (itemId == R.id.nav_favorites)
            startActivity(new Intent(SFLibraryFolderViewActivity.this, SFFavoritesActivity.class));
        else if (itemId == R.id.nav_examples)
            startActivity(new Intent(SFLibraryFolderViewActivity.this, SFExamplesActivity.class));
        else if (itemId == R.id.nav_recents)
            startActivity(new Intent(SFLibraryFolderViewActivity.this, SFRecentsActivity.class));
        else
            handled = false;

        return handled;
    }

    @Override
    public void onRefresh() {

        // A refresh reloads whatever is current: the top folder or the active query.
        populateCollectionView();
    }

    // --------------------------------------------------------------------------------
    // * Detect orientation change
    // --------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Dismiss and redraw search suggestions list with new extents
        if (autoCompleteTextView != null && autoCompleteTextView.isPopupShowing()) {

            // Dismisses the dropdown after 100 ms and shows it again 100 ms later, so it reopens
            // with extents for the new orientation. Nothing happens if the dropdown was closed.
            operationHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            autoCompleteTextView.dismissDropDown();
                            operationHandler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            autoCompleteTextView.showDropDown();
                                        }
                                    },
                                    100);
                        }
                    },
                    100);
        }
    }

    // --------------------------------------------------------------------------------
    // * Implementation of SFLibraryFolderListAdapterInterface
    // --------------------------------------------------------------------------------

    @Override
    public void onConnectionSuccess() {
        // Records that a library login succeeded before checking for a server item.
        SFApplication.getSharedInstance().getSFSettings().putBoolean("has_logged_in", true);

        showProgress(false);

        if (serverItem == null)
            return;

        // Makes a trimmed copy of the query, where null stays null. A blank query such as "  "
        // trims to empty and is treated as folder browsing.
        String query = currentQueryStringRef.get() == null ? currentQueryStringRef.get() : currentQueryStringRef.get().trim();

        // Held in an AtomicReference so the anonymous callbacks below reach the same connection
        // when they build adapters.
        final AtomicReference<SFLibraryConnection> connectionRef = new AtomicReference<>(SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(serverItem.getUrl()));

        // Start with new empty folder list
        libraryFolderListAdapter = new SFLibraryFolderListAdapter(connectionRef.get(), new SFLibraryFolder(), getItemLayoutIdentifier(), this);
        getCollectionView().setAdapter(libraryFolderListAdapter);
        showProgress(true);

        if (query == null || query.isEmpty()) {

            // peek returns null on an empty stack, which gives a null folder id and the server's
            // title.
            SFLibraryItem targetFolder = folderStack.peek();
            String targetFolderId = (targetFolder != null) ? targetFolder.getId() : null;
            setTitle((targetFolder != null) ? targetFolder.getTitle() : serverItem.getTitle());

            connectionRef.get().request(new SFLibraryRequest().folderInfo(targetFolderId), new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    showProgress(false);
                    // Only a folderinfo answer without error replaces the list. Otherwise the
                    // failure is just logged and the empty placeholder adapter stays.
                    if (error == null && response.getContentType() == SFLibraryConnectionResponseContentType.folderinfo) {
                        SFLibraryFolder libraryFolder = (SFLibraryFolder) response.getContent();
                        libraryFolderListAdapter = new SFLibraryFolderListAdapter(connectionRef.get(), libraryFolder, getItemLayoutIdentifier(), SFLibraryFolderViewActivity.this);
                        getCollectionView().setAdapter(libraryFolderListAdapter);

                        if (getEmptyCollectionView() != null) {
                            SFLibraryItem[] items = libraryFolder.getChildren();

                            // The list and the empty page are shown one at a time. With 0 children
                            // the list is hidden and the empty-folder caption is shown; with 3
                            // children it is the reverse. This toggling only runs when the layout
                            // has an empty view.
                            getCollectionView().setVisibility(items.length > 0 ? View.VISIBLE : View.GONE);
                            getEmptyCollectionView().setVisibility(items.length > 0 ? View.GONE : View.VISIBLE);

                            if (items.length == 0) {

                                setEmptyCollectionViewNoFilesFoundTextViewCaption(SFApplication.getSharedInstance().getSFResources().getString("libraryfolderviewactivity_emptypage_caption_emptyfolder"));
                                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "EmptyCollection", null, null);
                            }
                        }

                        // Refresh the connection menu
                        updateConnectionMenu();
                    } else
                        SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to download list - response %s error %s", response, error);
                }
            });

        } else {

            // Perform search operation
            connectionRef.get().request(new SFLibraryRequest().searchForAnalysis(query), new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    showProgress(false);
                    // A search answer carries an array of items, which is wrapped in a new
                    // SFLibraryFolder so the same adapter type can show it.
                    if (error == null && response.getContentType() == SFLibraryConnectionResponseContentType.search) {
                        SFLibraryItem[] libraryItems = (SFLibraryItem[]) response.getContent();
                        SFLibraryFolder libraryFolder = new SFLibraryFolder(libraryItems);
                        libraryFolderListAdapter = new SFLibraryFolderListAdapter(connectionRef.get(), libraryFolder, getItemLayoutIdentifier(), SFLibraryFolderViewActivity.this);
                        getCollectionView().setAdapter(libraryFolderListAdapter);

                        if (getEmptyCollectionView() != null) {
                            getCollectionView().setVisibility(libraryItems.length > 0 ? View.VISIBLE : View.GONE);
                            getEmptyCollectionView().setVisibility(libraryItems.length > 0 ? View.GONE : View.VISIBLE);

                            if (libraryItems.length == 0) {

                                // The empty page here says no files were found, rather than that
                                // the folder is empty.
                                setEmptyCollectionViewNoFilesFoundTextViewCaption(SFApplication.getSharedInstance().getSFResources().getString("libraryfolderviewactivity_emptypage_caption_nofilesfound"));
                                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "EmptyCollection", null, null);
                            }
                        }

                        // The count bar appears only when there are hits. One item picks the
                        // singular text and 3 items pick the plural one, each formatted with the
                        // count.
                        if (libraryItems.length > 0) {

                            searchResultsBar.setVisibility(View.VISIBLE);
                            String searchResultsFormattedString = String.format(SFApplication.getSharedInstance().getSFResources().getString(libraryItems.length > 1 ? "libraryfolderviewactivity_search_results_bar_text" : "libraryfolderviewactivity_search_result_bar_text"), libraryItems.length);
                            searchResultsBar.setText(searchResultsFormattedString);
                        }
                        // Refresh the connection menu
                        updateConnectionMenu();
                    } else
                        SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to download list - response %s error %s", response, error);
                }
            });
        }
    }

    @Override
    public void onConnectionRetry() {

        // Hides the spinner and starts the whole load again unless population is disabled, the
        // same check onResume makes.
        showProgress(false);
        if (! disablePopulation())
            populateCollectionView();
    }

    @Override
    public void onConnectionError(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {

        // Shows a user message for the error and stops the spinner. No reload is attempted here.
        presentLibraryConnectionErrorUserMessage(error);
        showProgress(false);
    }

    @Override
    public void onSelectedItem(SFLibraryItem libraryItem) {

        // DXP items open an analysis and folders are pushed and loaded. Items of any other type
        // are ignored.
        if (libraryItem.getItemType() == SFLibraryItemType.DXP) {

            // The analysis is built from the item and the connection for this server's URL. When
            // this returns null, nothing is opened or tracked.
            SFAnalysisItem analysisItem = SFAnalysisItem.analysisItemFromLibraryItemAndConnection(libraryItem, SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(serverItem.getUrl()));
            if (analysisItem != null) {
                Intent intent = new Intent(SFLibraryFolderViewActivity.this, SFAnalysisViewActivity.class);
                intent.putExtra("analysis", analysisItem);
                intent.putExtra("fromlibrary", true);
                startActivity(intent);

                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "AnalysisLoaded", null, null);
            }
        } else if (libraryItem.getItemType() == SFLibraryItemType.FOLDER) {

            // Navigate into new folder
            folderStack.push(libraryItem);
            populateCollectionView();
        }
    }

    @Override
    public void onFavoritedItem(SFLibraryItem libraryItem, Boolean becameFavorite) {

        // becameFavorite picks between the added and the removed message.
        getHelper().showSnackbar(SFLibraryFolderViewActivity.this, SFApplication.getSharedInstance().getSFResources().getString(becameFavorite ? "libraryfolderviewactivity_addtofavorites_snackbar_message" : "libraryfolderviewactivity_removefromfavorites_snackbar_message"));
    }

    // --------------------------------------------------------------------------------
    // * Implementation of SearchView.OnSuggestionsListener
    // --------------------------------------------------------------------------------

    @Override
    public boolean onSuggestionSelect(int position) {

        // Highlighting a suggestion keeps the SearchView's default behavior.
        return false;
    }

    @SuppressLint("Range")
    @Override
    public boolean onSuggestionClick(int position) {

        // Reads the clicked row's text from the suggestion column and puts it in the field without
        // submitting. Setting the text still passes through onQueryTextChange, so the debounced
        // reload runs the search. Returning true skips the SearchView's own handling of the click.
        SQLiteCursor cursor = (SQLiteCursor) searchView.getSuggestionsAdapter().getItem(position);
        int index = cursor.getColumnIndex("suggestion");
        String searchTerm = cursor.getString(index);
        searchView.setQuery(searchTerm, false);

        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "Search", "SearchSuggestionUsed", null);
        return true;
    }

    // --------------------------------------------------------------------------------
    // * Implementation of SearchView.OnQueryTextListener
    // --------------------------------------------------------------------------------

    @Override
    public boolean onQueryTextSubmit(String s) {

        // Every submitted text is stored as a suggestion, even when it starts no reload.
        long rowId = searchSuggestions.insertSuggestion(s);

        // Submitting text that typing has already stored fails isValidQuery. Typing "sales" and
        // then submitting "sales" therefore starts no second reload.
        if (isValidQuery(s)) {
            currentQueryStringRef.set(s);
            populateCollectionView();

            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "Search", "SearchSubmitted", null);
        }

        // Reports true only when insertSuggestion returned a row id other than -1.
        return rowId != -1;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Rejected text leaves the query, the pending reload and the suggestions untouched.
        if (! isValidQuery(s))
            return false;
        currentQueryStringRef.set(s);

        // Debounce collection view updates while the query is being typed
        operationHandler.removeCallbacks(queryChangeRunnable);
        queryChangeRunnable = new Runnable() {
                public void run() {
                    populateCollectionView();
                }
            };
        operationHandler.postDelayed(queryChangeRunnable, 1000);

        // Stored suggestions that match the typed text feed the dropdown. A non-empty cursor is
        // handed to a new adapter, while an empty one is closed here.
        Cursor cursor = searchSuggestions.getSuggestionsForText(s);
        if (cursor.getCount() != 0) {
            // Maps the row id column to the icon view and the suggestion column to the text view
            // of each row.
            String[] from = new String[] { BaseColumns._ID, "suggestion" };
            int[] to = new int[] { R.id.searchsuggestions_icon, R.id.searchsuggestions_text };
            SFSearchSuggestionsCursorAdapter suggestionAdapter = new SFSearchSuggestionsCursorAdapter(getBaseContext(), R.layout.listitem_searchsuggestions, cursor, from, to, 0, this);
            searchView.setSuggestionsAdapter(suggestionAdapter);

            return true;
        } else {

            cursor.close();
            return false;
        }
    }

    // --------------------------------------------------------------------------------
    // * Implementation of SFSearchSuggestionsCursorAdapterInterface
    // --------------------------------------------------------------------------------

    @Override
    public void onSuggestionsDropListOpened() {

        // Blocks list touches while the dropdown is open. The dismiss listener set in
        // onCreateOptionsMenu clears the flag again.
        collectionViewDisabled.set(true);
    }
}
