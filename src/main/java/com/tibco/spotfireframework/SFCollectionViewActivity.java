/*
 * Hosts a list or grid of items next to a navigation drawer. The drawer header shows the active
 * library connection, and its menu switches between the app's views and a list of saved servers. A
 * subclass first calls create with its layouts to bind the toolbar, drawer, header and
 * RecyclerView. It then calls start with a title, its checked menu item id and a delegate, which
 * gets refresh, navigation and connection outcomes through a weak reference. connectToServerItem
 * reuses or registers a connection, makes it active and connects. Failures lead to OAuth, login,
 * cookie-reset or alert flows, whose results come back through onActivityResult.
 */
package com.tibco.spotfireframework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionErrorType;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.libraryconnection.SFSetActiveConnectionListener;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.SFActionBarDrawerToggle;
import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.utils.URLHelper;
import com.tibco.spotfireframework.views.SFRecyclerViewDividerItem;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The activity is its own drawer item listener, so onNavigationItemSelected below receives every
 * tap on the drawer menu, whichever of the two menus is loaded.
 */
public class SFCollectionViewActivity extends SFSecureAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = SFCollectionViewActivity.class.getName();
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on these exact values,
     * so the five must stay distinct from one another.
     */
    private static final int ADD_SERVER_DIALOG_ID = 9996;
    private static final int REMOVE_SERVER_DIALOG_ID = 9997;
    private static final int EDIT_SERVER_DIALOG_ID = 9998;
    private static final int LOGIN_DIALOG_ID = 9999;
    private static final int OAUTH2_AUTH_REQUEST = 9995;

    private RecyclerView collectionView = null;
    private View emptyCollectionView = null;
    private Button emptyCollectionViewSearchButton = null;
    private TextView emptyCollectionViewNoFilesFoundTextView = null;

    /**
     * True while editing mode is on. The toolbar then shows a back arrow and the drawer is locked
     * closed. Back, pause and navigation-icon taps all leave editing through
     * enableEditingMode(false).
     */
    private boolean isEditing = false;
    /**
     * At most one alert is kept. presentAlertDialog closes the previous one before showing
     * another, and onStop closes whatever is still open.
     */
    private SFAlertDialog alertDialog = null;

    private Toolbar toolbar = null;
    private ProgressBar toolbarProgress = null;
    private ProgressBar viewProgress = null;
    private DrawerLayout navigationDrawer = null;
    private SFActionBarDrawerToggle navigationDrawerToggle = null;
    private NavigationView navigationView = null;
    private View navigationHeaderView = null;
    private Button addLibraryButton = null;
    private Button connectButton = null;
    private TextView connectionUsernameTextView = null;
    private TextView connectionDropDownTextView = null;
    private ImageView connectionDropDown = null;
    private View connectionBlock = null;
    private ImageView userIdentityEmptyIcon = null;
    private ImageView userIdentityNonEmptyIcon = null;
    private TextView userIdentityInitials = null;

    /**
     * Held weakly, so every callback fetches get() and checks it for null before calling. It
     * starts empty and is replaced in start.
     */
    WeakReference<SFCollectionViewActivityInterface> delegate = new WeakReference<>(null);
    /**
     * -1 means no drawer item to mark. onResume and rebuildViewsMenu only check and colour the
     * item when this is zero or more.
     */
    private int currentActivityMenuItemId = -1;
    /**
     * A GridLayoutManager on tablets and a LinearLayoutManager otherwise; updateItemSpan only
     * changes the span when this is the grid.
     */
    private RecyclerView.LayoutManager collectionViewLayoutManager;
    /**
     * Maps the generated ids of server entries in the connections menu to server uids.
     * rebuildConnectionsMenu fills it and getSelectedServerItem reads it. It stays null until the
     * connections menu is first built, and is cleared on each rebuild.
     */
    private SparseArray<String> mapMenuItemIdToServerUid = null;
    private final SFActivityHelper helper = new SFActivityHelper();
    /**
     * Uid of the server this screen shows, if any. It is compared with selected or active server
     * uids to choose between refreshing in place and opening a folder view. It also decides
     * whether removing a server finishes this activity.
     */
    private String identifier = null;
    /**
     * Layout id of one collection item. updateItemSpan inflates it off-screen only to read its
     * minimum width.
     */
    private int itemLayoutId = 0;

    /**
     * Set to true when login or OAuth sign-in is cancelled or fails. Set back to false when a
     * login, OAuth or retry succeeds or is accepted. Exposed through disablePopulation() and kept
     * across recreation via the saved instance state.
     */
    private AtomicBoolean disablePopulation = new AtomicBoolean(false);
    /**
     * The server last passed to connectToServerItem. The login screen takes its title from it, and
     * the login result updates it.
     */
    private AtomicReference<SFServerItem> lastConnectedServerItem = new AtomicReference<>(null);
    /**
     * True from onPause until onResume or start. While set, presentAlertDialog shows nothing, and
     * connectToServerItem and its completion callback stop early.
     */
    private AtomicBoolean activityPaused = new AtomicBoolean(false);

    public RecyclerView getCollectionView() {
        return this.collectionView;
    }
    public View getEmptyCollectionView() { return this.emptyCollectionView; }

    public Button getEmptyCollectionViewSearchButton() {
        return this.emptyCollectionViewSearchButton;
    }

    /**
     * Does nothing when the layout has no empty-page view, because create then never looks this
     * text view up.
     */
    public void setEmptyCollectionViewNoFilesFoundTextViewCaption(String text) {
        if(this.emptyCollectionViewNoFilesFoundTextView != null) {
            this.emptyCollectionViewNoFilesFoundTextView.setText(text);
        }
    }
    public boolean isEditing() { return this.isEditing; }

    public ProgressBar getToolbarProgress() {
        return this.toolbarProgress;
    }

    public ProgressBar getViewProgress() { return this.viewProgress; }

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    public SFActivityHelper getHelper() {
        return this.helper;
    }

    public String getIdentifier() {
        return this.identifier;
    }
    public void setIdentifier(String s) {
        this.identifier = s;
    }

    public int getItemLayoutIdentifier() {
        return this.itemLayoutId;
    }

    public boolean disablePopulation() {
        return this.disablePopulation.get();
    }

    public boolean isActivityPaused() {
        return this.activityPaused.get();
    }

    /**
     * Must run after super.onCreate and before start or any other method here, since it sets the
     * content view and fills the view fields the rest of the class dereferences. itemLayout is
     * stored before updateItemSpan runs because the span is computed from that layout.
     */
    protected void create(int layout, int itemLayout) {
        setContentView(layout);
        this.itemLayoutId = itemLayout;
        this.toolbar = findViewById(R.id.toolbar);

        // "night mode" - dark theme.
        int currentNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Only the night-yes case changes anything; in any other mode the toolbar keeps its
        // default popup theme.
        switch(currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                this.toolbar.setPopupTheme(R.style.DefaultAppTheme_PopupOverlayDark);
                break;
        }

        // The toolbar must become the support action bar before the drawer toggle below is built
        // on it.
        setSupportActionBar(this.toolbar);

        this.toolbarProgress = findViewById(R.id.toolbar_progress);
        this.viewProgress = findViewById(R.id.view_progress);
        this.navigationDrawer = findViewById(R.id.drawer_layout);
        // The toggle is added as a drawer listener so it follows open and close. syncState then
        // sets the toolbar icon to match the drawer's current state. Drawer actions later are
        // queued with runWhenIdle on this same toggle.
        this.navigationDrawerToggle = new SFActionBarDrawerToggle(this, this.navigationDrawer, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.navigationDrawer.addDrawerListener(this.navigationDrawerToggle);
        this.navigationDrawerToggle.syncState();
        // The navigation icon view is found through the helper; if none is found, no touch hook is
        // installed and the toggle alone handles the icon.
        View navigationIcon = this.helper.getToolbarNavigationIcon(this.toolbar);
        if (navigationIcon != null) {
            navigationIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    // Acts on ACTION_DOWN only, so a tap triggers once. In editing mode the touch
                    // leaves editing and is consumed; the delegate may also claim it. Returning
                    // false lets the toolbar's normal handling open the drawer.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isEditing) {
                            enableEditingMode(false);
                            handled = true;
                        }

                        if (delegate.get() != null) {
                            handled |= delegate.get().onNavigationMenuClicked();
                        }
                    }
                    return handled;
                }
            });
        }

        this.navigationView = findViewById(R.id.navview);
        this.navigationView.setNavigationItemSelectedListener(this);

        // A null tint list keeps menu icons in their own colours, such as the check mark set on
        // the active server's entry.
        this.navigationView.setItemIconTintList(null);

        // The drawer's first header view; every connection widget bound below lives inside it.
        this.navigationHeaderView = this.navigationView.getHeaderView(0);
        this.connectButton = this.navigationHeaderView.findViewById(R.id.navheader_button_connect);
        this.connectionUsernameTextView = this.navigationHeaderView.findViewById(R.id.navheader_currentconnection_username);
        this.connectionDropDownTextView = this.navigationHeaderView.findViewById(R.id.navheader_connection_dropdown_text);
        this.connectionDropDown = this.navigationHeaderView.findViewById(R.id.navheader_connection_dropdown);
        this.connectionBlock = this.navigationHeaderView.findViewById(R.id.navheader_currentconnection_block);
        this.collectionView = findViewById(R.id.collection_view);
        this.emptyCollectionView = findViewById(R.id.empty_collection_page);
        // The empty page is optional in the subclass layout, so its children are looked up only
        // when it exists; otherwise both fields stay null.
        if(this.emptyCollectionView != null) {
            this.emptyCollectionViewSearchButton = this.emptyCollectionView.findViewById(R.id.buttonSearch);
        }
        if(this.emptyCollectionView != null) {
            this.emptyCollectionViewNoFilesFoundTextView = this.emptyCollectionView.findViewById(R.id.textViewNoFilesFound);
        }

        this.userIdentityEmptyIcon = this.navigationHeaderView.findViewById(R.id.navheader_currentconnection_empty_user_icon);
        this.userIdentityNonEmptyIcon = this.navigationHeaderView.findViewById(R.id.navheader_currentconnection_valid_user_icon);
        this.userIdentityInitials = this.navigationHeaderView.findViewById(R.id.navheader_currentconnection_valid_user_initials);
        // Touching the current-connection block opens the edit screen for the active server. The
        // stored username and password are added when credentials exist for its URL. The result
        // returns under EDIT_SERVER_DIALOG_ID. It does not filter by action type and returns
        // false, leaving the touch unconsumed.
        this.connectionBlock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SFLibraryConnection currentConnection = SFApplication.getSharedInstance().getConnectionManager().getActiveConnection(true);
                if (currentConnection != null) {
                    SFServerItem activeServerItem = null;
                    SFServers servers = new SFServers();
                    // A failed lookup is logged and leaves activeServerItem null, so no edit
                    // screen opens.
                    try {
                        activeServerItem = servers.get(currentConnection.getServerItemUid());
                    } catch (SFCollectionError e) {
                        SFApplication.getSharedInstance().getLog().error(TAG, "create.onTouch: failed to find server item", e);
                    }
                    if (activeServerItem != null) {
                        Intent serverEditIntent = new Intent(SFCollectionViewActivity.this, SFEditServerActivity.class);
                        serverEditIntent.putExtra("serveritem", activeServerItem);
                        SFCredentials credentials = SFCredentials.retrieveCredentialsForURL(activeServerItem.getUrl());
                        if (credentials != null) {
                            serverEditIntent.putExtra("username", credentials.getUsername());
                            serverEditIntent.putExtra("password", credentials.getPassword());
                        }
                        startActivityForResult(serverEditIntent, EDIT_SERVER_DIALOG_ID);
                    }
                }
                return false;
            }
        });

        // Tells RecyclerView that adapter changes never resize the view itself, so it can skip
        // relayout of its own bounds on content updates.
        this.collectionView.setHasFixedSize(true);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // the span count is adjusted in updateItemSpan()
            this.collectionViewLayoutManager = new GridLayoutManager(this, 1);
        } else {
            this.collectionViewLayoutManager = new LinearLayoutManager(this);
        }

        this.collectionView.setLayoutManager(this.collectionViewLayoutManager);
        // Called after the layout manager is attached, so a tablet grid gets its real span count
        // right away instead of the placeholder 1.
        updateItemSpan();

        // Dividers are added only to the phone list; tablet grid cells have none.
        if (!isTablet) {
            this.collectionView.addItemDecoration(new SFRecyclerViewDividerItem(this));
        }
    }

    /**
     * Clears the paused flag and records which drawer item stands for this screen and which
     * delegate gets callbacks. It then rebuilds the drawer menu and header. Invalidating the
     * options menu leads to onPrepareOptionsMenu, which refreshes the header again.
     */
    protected void start(String title, int currentActivityMenuItemId, SFCollectionViewActivityInterface newDelegate) {
        this.activityPaused.set(false);

        this.currentActivityMenuItemId = currentActivityMenuItemId;
        this.delegate = new WeakReference<>(newDelegate);

        setTitle(title);
        setupConnectionMenu();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animation ids turn off the enter transition for this activity.
        overridePendingTransition( 0, 0);
        // Restores disablePopulation only when a saved state exists; a fresh launch leaves it
        // false. The key must match the one written in onSaveInstanceState.
        this.disablePopulation.set((savedInstanceState != null && savedInstanceState.getBoolean("disablePopulation")));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("disablePopulation", this.disablePopulation.get());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marked paused first, so connection callbacks arriving after this point stop early.
        // Editing mode is left and progress hidden, so the screen returns in its plain state.
        this.activityPaused.set(true);

        if (isEditing) {
            enableEditingMode(false);
        }

        showProgress(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityPaused.set(false);

        // Each return to the foreground re-applies the checked state and selected colour to this
        // screen's drawer item.
        if (this.currentActivityMenuItemId >= 0) {
            this.navigationView.setCheckedItem(this.currentActivityMenuItemId);
            this.helper.setStyleForNavMenuItem(this.navigationView, this.currentActivityMenuItemId, ContextCompat.getColor(this, R.color.colorMenuItemsSelected),true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closing here leaves no alert attached once the activity is no longer visible.
        if (this.alertDialog != null) {
            this.alertDialog.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves editing mode, then closes an open drawer; only when neither applies
        // does the default handling leave the activity.
        if (isEditing) {
            enableEditingMode(false);
        } else if (this.navigationDrawer.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else
        { super.onBackPressed(); }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each options menu preparation refreshes the drawer header. This includes the ones
        // requested by supportInvalidateOptionsMenu in start and enableEditingMode.
        this.updateConnectionMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every branch queues its work with runWhenIdle and then closes the drawer. The result tells
     * NavigationView whether to display the item as selected. Server entries and delegate items
     * return true; add library, help and settings return false, so they never stay highlighted.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        // A non-null result means the id belongs to a server entry in the connections menu. App
        // view items have no map entry and fall through to the id checks below.
        final SFServerItem selectedServerItem = getSelectedServerItem(id);
        if (selectedServerItem != null) {
            String uid = selectedServerItem.getUid();
            String ssid = getIdentifier();
            // Choosing the server this screen already shows asks the delegate to refresh instead
            // of opening another folder view. Example: with identifier "a1", selecting uid "a1"
            // refreshes, while uid "b2" opens SFLibraryFolderViewActivity for b2.
            if (ssid != null && uid.equals(ssid)) {
                this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate.get() != null) {
                            delegate.get().onRefresh();
                        }
                    }
                });
                closeDrawer();
            } else {
                this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        Intent libraryViewIntent = new Intent(SFCollectionViewActivity.this, SFLibraryFolderViewActivity.class);
                        libraryViewIntent.putExtra("server", selectedServerItem);
                        startActivity(libraryViewIntent);
                    }
                });

                closeDrawer();
            }
        } else if (id == R.id.nav_addlibrary) {
            this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    Intent serverAddIntent = new Intent(SFCollectionViewActivity.this, SFEditServerActivity.class);
                    startActivityForResult(serverAddIntent, ADD_SERVER_DIALOG_ID);
                }
            });
            closeDrawer();
            handled = false;
        } else if (id == R.id.nav_help) {
            this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // The help URL comes from app settings. When no app can handle the view
                    // intent, the failure is logged and an alert with only an OK button is shown.
                    try {
                        String helpUrl = SFApplication.getSharedInstance().getSFSettings().getString("help_url");
                        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                        helpIntent.setData(Uri.parse(helpUrl));
                        startActivity(helpIntent);
                    } catch (ActivityNotFoundException ex) {
                        SFApplication.getSharedInstance().getLog().error(TAG, "onNavigationItemSelected", ex);
                        String title = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_helpfailed_title");
                        String message = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_helpfailed_message");
                        String okCaption = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_helpfailed_okcaption");
                        presentAlertDialog(title, message, okCaption, null, null);
                    }
                }
            });

            closeDrawer();
            handled = false;
        } else if (id == R.id.nav_settings) {
            this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    Intent settingsIntent = new Intent(SFCollectionViewActivity.this, SFSettingsActivity.class);
                    startActivity(settingsIntent);
                }
            });

            closeDrawer();
            handled = false;
        } else {
            // Any other id goes to the delegate, so the subclass handles its own drawer entries.
            this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    if (delegate.get() != null) {
                        delegate.get().onNavigationItemSelected(id);
                    }
                }
            });
            closeDrawer();
        }

        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_SERVER_DIALOG_ID) {
            // Only a result carrying data is applied. The added server is saved through
            // SFEditServerActivity, and its callback opens it in a folder view.
            if (resultCode == RESULT_OK && data != null) {
                SFEditServerActivity.addOrUpdateServerItemFromIntent(data, new SFEditServerActivityInterface() {
                    @Override
                    public void onUpdatedServerItem(SFServerItem serverItem) {
                        Intent libraryFolderViewIntent = new Intent(SFCollectionViewActivity.this, SFLibraryFolderViewActivity.class);
                        libraryFolderViewIntent.putExtra("server", serverItem);
                        startActivity(libraryFolderViewIntent);
                    }
                });
            }
        } else if (requestCode == EDIT_SERVER_DIALOG_ID) {
            // After an edit the connections menu is rebuilt so changed titles appear, then a
            // snackbar confirms the update.
            if (resultCode == RESULT_OK && data != null) {
                SFEditServerActivity.addOrUpdateServerItemFromIntent(data, new SFEditServerActivityInterface() {
                    @Override
                    public void onUpdatedServerItem(SFServerItem serverItem) {
                        SFCollectionViewActivity.this.rebuildConnectionsMenu(navigationView.getMenu());
                        SFCollectionViewActivity.this.getHelper().showSnackbar(SFCollectionViewActivity.this, SFApplication.getSharedInstance().getSFResources().getString("collectionview_snackbar_message_updated_connection"));
                    }
                });
            }
        } else if (requestCode == REMOVE_SERVER_DIALOG_ID) {
            // After a removal the connections menu is rebuilt. When the removed uid equals this
            // screen's identifier, the activity finishes, since its server no longer exists.
            if (resultCode == RESULT_OK && data != null) {
                SFServerItem removedServerItem = SFDeleteServerActivity.removeServerItemFromIntent(data);
                SFCollectionViewActivity.this.rebuildConnectionsMenu(navigationView.getMenu());

                final String removedServerItemUid = removedServerItem.getUid();
                String currentIdentifier = SFCollectionViewActivity.this.getIdentifier();
                if (currentIdentifier != null) {
                    if (removedServerItemUid.equals(currentIdentifier)) {
                        SFCollectionViewActivity.this.finish();
                    }
                }
            }
        } else if (requestCode == LOGIN_DIALOG_ID) {
            // On success with data, the last connected server is updated from the login result.
            // The delegate is then asked to retry once the flags are cleared. Cancelling or
            // failing sets disablePopulation and reports an error with no response and no error
            // object.
            if(resultCode == RESULT_OK) {
                if (data != null) {
                    SFLoginActivity.updateServerItemFromIntent(lastConnectedServerItem.get(), data);

                    if(lastConnectedServerItem.get() != null) {
                        // Cleared here because onActivityResult runs before onResume. The retried
                        // connection's completion would otherwise be dropped while the flag is
                        // still set.
                        activityPaused.set(false);
                        disablePopulation.set(false);

                        if (delegate.get() != null) {
                            delegate.get().onConnectionRetry();
                        }
                    }
                }
            } else {
                disablePopulation.set(true);

                if (delegate.get() != null) {
                    delegate.get().onConnectionError(null, null);
                }
            }
        } else if (requestCode == OAUTH2_AUTH_REQUEST) {
            // Success clears the same two flags and reports success directly, with no new connect.
            // Failure reads the error carried in the result data and passes it on.
            if (resultCode == RESULT_OK) {
                activityPaused.set(false);
                disablePopulation.set(false);
                if (delegate.get() != null) {
                    delegate.get().onConnectionSuccess();
                }
            } else {
                disablePopulation.set(true);
                if (delegate.get() != null) {
                    SFLibraryConnectionError connectionError = SFOAuth2Activity.getErrorFromData(data);
                    delegate.get().onConnectionError(null, connectionError);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation or size changes alter the screen width, so the grid span is computed again.
        super.onConfigurationChanged(newConfig);
        updateItemSpan();
    }

    /**
     * Switches the toolbar icon between back arrow and menu, and locks the drawer closed while
     * editing. The options menu is then invalidated so it is prepared again for the new mode.
     */
    public void enableEditingMode(boolean enable) {
        this.isEditing = enable;
        getToolbar().setNavigationIcon(this.isEditing ? R.drawable.ic_arrow_back : R.drawable.ic_menu);
        enableNavigationDrawer(!this.isEditing);
        supportInvalidateOptionsMenu();
    }

    public void enableNavigationDrawer(boolean enable) {
        this.navigationDrawer.setDrawerLockMode((enable) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The previous dialog is closed even when the new one is refused because the activity is
     * paused, so no stale alert remains. The delegate parameter receives accept and cancel; it
     * shadows the activity's delegate field and is unrelated to it.
     */
    public void presentAlertDialog(String title, String message, String okCaption, String cancelCaption, SFAlertDialogInterface delegate) {
        if (this.alertDialog != null) {
            this.alertDialog.close();
        }

        if(this.activityPaused.get()) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "presentAlertDialog: no dialogs allowed when activity paused - bailing out.");
            return;
        }

        this.alertDialog = new SFAlertDialog(this, title, message, okCaption, cancelCaption, delegate);
        this.alertDialog.show();
    }

    /**
     * Starts from the not-connected look: empty user icon, not-connected text and no-connection
     * header colour. Any active connection switches the header to the primary colour. The title,
     * username and icons change only when that connection's server is found among the saved
     * servers.
     */
    public void updateConnectionMenu() {
        this.userIdentityEmptyIcon.setVisibility(View.VISIBLE);
        this.userIdentityNonEmptyIcon.setVisibility(View.GONE);
        this.userIdentityInitials.setVisibility(View.GONE);
        this.connectionUsernameTextView.setText(R.string.navheader_currentconnection_username_notconnected);
        this.navigationHeaderView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorNavTrayHeaderNoConnection));

        SFServers servers = new SFServers();

        // A failed count is logged and treated as zero, which hides the dropdown arrow below.
        long numServers = 0;
        try {
            numServers = servers.count();
        } catch (SFCollectionError e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "updateConnectionMenu: failed to get collection of servers", e);
        }

        SFLibraryConnection currentConnection = SFApplication.getSharedInstance().getConnectionManager().getActiveConnection(true);
        if (currentConnection != null) {
            this.navigationHeaderView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            try {
                SFServerItem item = servers.get(currentConnection.getServerItemUid());

                if (item != null) {
                    SFCredentials credentials = currentConnection.getCredentials();
                    // An empty username counts as none. Example: username "analyst" is shown with
                    // the initial "A" and the user icon. An empty one keeps the empty-user icon
                    // and clears the username text.
                    String username = (credentials != null && !TextUtils.isEmpty(credentials.getUsername())) ? credentials.getUsername() : null;

                    this.connectionDropDownTextView.setText(item.getTitle());
                    this.connectionUsernameTextView.setText(username);

                    if(username != null) {
                        // Only the first character is used, upper-cased with the default locale.
                        String initials = credentials.getUsername().substring(0, 1).toUpperCase();
                        this.userIdentityInitials.setText(initials);
                    }

                    this.userIdentityEmptyIcon.setVisibility((username != null) ? View.GONE : View.VISIBLE);
                    this.userIdentityNonEmptyIcon.setVisibility((username != null) ? View.VISIBLE : View.GONE);
                    this.userIdentityInitials.setVisibility((username != null) ? View.VISIBLE : View.GONE);
                }
            } catch (SFCollectionError e) {
                String url = URLHelper.uniqueIdentifierFor(currentConnection.getBaseAddress());
                SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "updateConnectionMenu: failed to find server item for connection url %s", url), e);
            }
        }

        SFLibraryConnection[] connections = SFApplication.getSharedInstance().getConnectionManager().getAllConnections();
        // The connect button shows unless connections exist and one is active; the server title
        // shows exactly when the button is hidden. INVISIBLE keeps each view's space, so the
        // header layout does not shift.
        this.connectButton.setVisibility((connections.length > 0 && currentConnection != null) ? View.INVISIBLE : View.VISIBLE);
        this.connectionDropDownTextView.setVisibility((this.connectButton.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
        this.connectionDropDown.setVisibility((numServers <= 0) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Inflates one item without attaching it, reads the minimum width set in its layout, and
     * divides the screen width in pixels by it. Example: a 1920-pixel screen with a 600-pixel
     * minimum gives 1920 / 600 = 3 columns. Integer division drops the remainder. A minimum of
     * zero skips the change and avoids dividing by zero.
     */
    public void updateItemSpan() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView().getRootView();
            // The root is passed as parent so layout params resolve, with attach set to false so
            // the view never enters the window.
            View sizingView = inflater.inflate(this.itemLayoutId, rootView, false);
            int minWidth = sizingView.getMinimumWidth();
            if (minWidth > 0) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displaymetrics);

                int screenWidth = displaymetrics.widthPixels;
                int spanCount = screenWidth / minWidth;
                if (this.collectionViewLayoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager)this.collectionViewLayoutManager).setSpanCount(spanCount);
                }
            }
        }
    }

    /**
     * Finds the saved server whose URL matches the analysis item's server URL, taking the first
     * when several match. When none matches or the lookup fails, it returns a new unsaved server
     * item holding only that URL, so callers can still connect. Null comes back only for a null
     * item or one without a server URL.
     */
    public SFServerItem getServerItemForAnalysisItem(SFAnalysisItem analysisItem) {
        if (analysisItem == null) {
            return null;
        }

        URL urlServer = analysisItem.getUrlServer();
        if (urlServer == null) {
            return null;
        }

        SFServerItem serverItem = null;
        SFServers servers = new SFServers();
        try {
            ArrayList<SFServerItem> serverItems = servers.getUrl(urlServer);
            if (serverItems != null && serverItems.size() > 0) {
                serverItem = serverItems.get(0);
            }
        } catch (SFCollectionError e) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "server item not found for analysis: %s", analysisItem.toString());
        }

        if (serverItem == null) {
            serverItem = new SFServerItem();
            serverItem.setUrl(urlServer);
        }

        return serverItem;
    }

    public void connectToServerItem(SFServerItem serverItem, Boolean demo) {
        // Failures before connecting, a paused activity or a null server, are reported to the
        // delegate at once as connection errors, and nothing else happens.
        if(this.activityPaused.get()) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "connectToServerItem: no server connection when activity paused - bailing out.");
            if (this.delegate.get() != null) {
                this.delegate.get().onConnectionError(null, new SFLibraryConnectionError(TAG, "connectToServerItem", "no server connection when activity paused."));
            }
            return;
        }

        if (serverItem == null) {
            SFApplication.getSharedInstance().getLog().error(TAG, "connectToServerItem: invalid or null server item");
            if (this.delegate.get() != null) {
                this.delegate.get().onConnectionError(null, new SFLibraryConnectionError(TAG, "connectToServerItem", "invalid or null server item"));
            }
            return;
        }

        // Stored first so the login flow and its result can later find this server.
        this.lastConnectedServerItem = new AtomicReference<>(serverItem);
        // An existing connection for this URL and demo flag is reused. Otherwise a new one is
        // built from demo credentials, or the stored credentials for the URL, and registered with
        // the connection manager. The AtomicReference gives the anonymous callbacks a final
        // holder.
        final AtomicReference<SFLibraryConnection> connection = new AtomicReference<>(SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(this.lastConnectedServerItem.get().getUrl(), demo));
        if (connection.get() == null) {
            SFCredentials credentials = demo ? SFCredentials.demoServerCredentials() : SFCredentials.retrieveCredentialsForURL(serverItem.getUrl());
            connection.set(new SFLibraryConnection(serverItem, credentials));
            connection.get().setIsDemo(demo);
            SFApplication.getSharedInstance().getConnectionManager().addConnection(connection.get());
        }
        // Connecting waits until the manager has made this connection active, and any request
        // still running on it is interrupted before connect.
        SFApplication.getSharedInstance().getConnectionManager().setActiveConnection(connection.get(), new SFSetActiveConnectionListener() {
            @Override
            public void onSetActiveConnection(SFLibraryConnection activeConnection) {
                connection.get().interrupt();
                connection.get().connect(new SFLibraryConnectionInterface() {
                    @Override
                    public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                        // A completion that arrives after onPause is dropped without informing the
                        // delegate.
                        if(activityPaused.get()) {
                            SFApplication.getSharedInstance().getLog().warn(TAG, "connectToServerItem: library connect onRequestCompletion called when activity paused - bailing out.");
                            return;
                        }

                        // Each error is first reported to the delegate, then at most one recovery
                        // flow starts: the first that applies among OAuth sign-in, login on 401,
                        // cookie reset on 403, certificate prompt, and finally a generic retry
                        // dialog. Each flow returns, so later ones never run.
                        if (error != null) {
                            SFApplication.getSharedInstance().getLog().error(TAG, error.getMessage(), error);
                            if (delegate.get() != null) {
                                delegate.get().onConnectionError(response, error);
                            }

                            SFLibraryConnectionResponse connectionResponse = error.getResponse();
                            if (error.getErrorType() == SFLibraryConnectionErrorType.OAuthRequest && connectionResponse != null) {
                                // The OAuth error's response content is cast to a map whose
                                // initial, success and public entries go as parcelable extras to
                                // SFOAuth2Activity. Its result returns under OAUTH2_AUTH_REQUEST.
                                // With no content, the checks below continue.
                                HashMap content = (HashMap) connectionResponse.getContent();
                                if (content != null) {
                                    Context ctx = SFApplication.getSharedInstance().getApplicationContext();
                                    Intent authIntent = new Intent(ctx, SFOAuth2Activity.class);

                                    authIntent.putExtra("initialendpoint", (Parcelable) content.get("initial"));
                                    authIntent.putExtra("successendpoint", (Parcelable) content.get("success"));
                                    authIntent.putExtra("publicendpoint", (Parcelable) content.get("public"));

                                    startActivityForResult(authIntent, OAUTH2_AUTH_REQUEST);
                                    return;
                                }
                            }

                            // HTTP 401 opens the login screen with the server title and, when
                            // credentials exist, the current username; the outcome returns under
                            // LOGIN_DIALOG_ID.
                            if (connectionResponse != null && connectionResponse.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                Context loginContext = getApplicationContext();
                                Intent loginIntent = new Intent(loginContext, SFLoginActivity.class);
                                loginIntent.putExtra("servername", lastConnectedServerItem.get().getTitle());
                                SFCredentials credentials = connection.get().getCredentials();
                                if(credentials != null)
                                    loginIntent.putExtra("username", credentials.getUsername());
                                startActivityForResult(loginIntent, LOGIN_DIALOG_ID);
                                return;
                            }

                            if(connectionResponse != null && connectionResponse.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                                // reset the connection and wipe all cookies, then retry.
                                SFApplication.getSharedInstance().getLog().warn(TAG, "connectToServerItem: resetting connection and removing all cookies before reconnecting.");
                                connection.get().reset();
                                // The delegate is asked to retry only from the cookie callback, so
                                // the retry starts after removal has finished.
                                SFApplication.getSharedInstance().getCookieManager().removeAllCookiesNonBlocking(new ValueCallback<Boolean>() {
                                    @Override
                                    public void onReceiveValue(Boolean value) {
                                        if (delegate.get() != null) {
                                            delegate.get().onConnectionRetry();
                                        }
                                    }
                                });

                                return;
                            }

                            // Marks that the user was prompted about the certificate. Accepting
                            // resets the connection with true, clears disablePopulation and
                            // retries; cancelling reports the original response and error again.
                            if (error.getErrorType() == SFLibraryConnectionErrorType.InvalidCertificate) {
                                connection.get().setPromptedForInvalidCertificate(true);

                                String title = helper.getDialogTitleForError(error, SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_invalidcert_title"));
                                String message = helper.getDialogMessageForError(error, SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_invalidcert_message"));
                                String okCaption = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_invalidcert_okcaption");
                                String cancelCaption = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_invalidcert_cancelcaption");
                                presentAlertDialog(title, message, okCaption, cancelCaption, new SFAlertDialogInterface() {
                                    @Override
                                    public void onAccept() {
                                        connection.get().resetConnection(true);
                                        disablePopulation.set(false);
                                        if (delegate.get() != null) {
                                            delegate.get().onConnectionRetry();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        if (delegate.get() != null) {
                                            delegate.get().onConnectionError(response, error);
                                        }
                                    }
                                });
                                return;
                            }

                            // Any other error shows a retry dialog. The helper builds its title
                            // and message from the error and these default texts. Accepting clears
                            // disablePopulation and retries, while cancelling reports the error
                            // again.
                            String title = helper.getDialogTitleForError(error, SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_connectionfailed_title"));
                            String message = helper.getDialogMessageForError(error, SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_connectionfailed_message"));
                            String okCaption = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_connectionfailed_okcaption");
                            String cancelCaption = SFApplication.getSharedInstance().getSFResources().getString("collectionview_alertdialog_connectionfailed_cancelcaption");
                            presentAlertDialog(title, message, okCaption, cancelCaption, new SFAlertDialogInterface() {
                                @Override
                                public void onAccept() {
                                    disablePopulation.set(false);
                                    if (delegate.get() != null) {
                                        delegate.get().onConnectionRetry();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (delegate.get() != null) {
                                        delegate.get().onConnectionError(response, error);
                                    }
                                }
                            });

                            return;
                        }

                        // Only a completion without error counts as connected and reports success.
                        if (delegate.get() != null) {
                            delegate.get().onConnectionSuccess();
                        }
                    }
                });
            }
        });
    }

    /**
     * Overload for ordinary servers: demo is false, so stored credentials for the URL are used.
     */
    public void connectToServerItem(SFServerItem serverItem) {
        connectToServerItem(serverItem, false);
    }

    /**
     * Drives the view and toolbar indicators together; onPause calls it with false.
     */
    public void showProgress(boolean showProgress) {
        showViewProgress(showProgress);
        showToolbarProgress(showProgress);
    }

    public void showToolbarProgress(boolean showProgress) {
    }

    public void showViewProgress(boolean showProgress) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        getViewProgress().setVisibility((showProgress) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the error's user message in a snackbar; a null error or a null message shows nothing.
     */
    public void presentLibraryConnectionErrorUserMessage(SFLibraryConnectionError error) {
        if (error == null) {
            return;
        }

        String message = error.getUserMessage();
        if (message != null) {
            this.helper.showSnackbar(this, message);
        }
    }

    /**
     * Returns null when the connections menu was never built, when the id has no uid or an empty
     * one, or when the lookup fails, which is logged.
     */
    private SFServerItem getSelectedServerItem(int menuItemId){
        if (this.mapMenuItemIdToServerUid != null) {
            String uid = this.mapMenuItemIdToServerUid.get(menuItemId);
            if (uid != null && uid.length() > 0) {
                SFServerItem matchedServerItem = null;
                SFServers servers = new SFServers();
                try {
                    matchedServerItem = servers.get(uid);
                } catch (SFCollectionError e1) {
                    SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "getSelectedServerItem: failed to find server item for uid %s", uid), e1);
                }

                return matchedServerItem;
            }
        }

        return null;
    }

    /**
     * Checks the open state first, so callers can invoke it whether or not the drawer is showing.
     */
    private void closeDrawer() {
        if (this.navigationDrawer.isDrawerOpen(GravityCompat.START)) {
            this.navigationDrawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Rebuilds whichever menu the drawer holds, wires the connect button, title and dropdown
     * arrow, then refreshes the header. start calls it each time, and each set call replaces the
     * listener from the previous call.
     */
    private void setupConnectionMenu() {
        rebuildCurrentMenu();

        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFCollectionViewActivity.this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        Intent connectIntent = new Intent(SFCollectionViewActivity.this, SFConnectToServerActivity.class);
                        startActivity(connectIntent);

                    }
                });

                SFCollectionViewActivity.this.closeDrawer();
            }
        });

        this.connectionDropDownTextView.setClickable(false); // Intercept the whole view
        // Touching the title acts like choosing the active server: refresh when this screen shows
        // it, otherwise open its folder view. It acts on ACTION_DOWN only but consumes every touch
        // event.
        this.connectionDropDownTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SFLibraryConnection currentConnection = SFApplication.getSharedInstance().getConnectionManager().getActiveConnection(true);
                    if (currentConnection != null) {
                        String currentConnectionUid = currentConnection.getServerItemUid();
                        String ssid = getIdentifier();
                        if (ssid != null && currentConnectionUid.equals(ssid)) {
                            SFCollectionViewActivity.this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                                @Override
                                public void run() {
                                    if (delegate.get() != null) {
                                        delegate.get().onRefresh();
                                    }
                                }
                            });
                            SFCollectionViewActivity.this.closeDrawer();
                        } else {
                            try {
                                SFServers servers = new SFServers();
                                final SFServerItem activeServerItemFound = servers.get(currentConnection.getServerItemUid());
                                if (activeServerItemFound != null) {
                                    SFCollectionViewActivity.this.navigationDrawerToggle.runWhenIdle(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent libraryFolderViewIntent = new Intent(SFCollectionViewActivity.this, SFLibraryFolderViewActivity.class);
                                            libraryFolderViewIntent.putExtra("server", activeServerItemFound);
                                            startActivity(libraryFolderViewIntent);
                                        }
                                    });
                                    SFCollectionViewActivity.this.closeDrawer();
                                }
                            } catch (SFCollectionError e) {
                                SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "connectionDropDownTextView.OnTouchListener.onTouch: failed to find server item for connection uid %s", currentConnectionUid), e);
                            }
                        }
                    }
                }

                return true;
            }
        });

        this.connectionDropDown.setClickable(false); // Intercept the whole view
        // The arrow toggles between the two menus. The add-library item exists only in the
        // connections menu: finding it switches back to app views with a down arrow, and its
        // absence switches to servers with an up arrow.
        this.connectionDropDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Menu menu = navigationView.getMenu();
                    MenuItem addLibraryItem = menu.findItem(R.id.nav_addlibrary);
                    if(addLibraryItem != null) {
                        connectionDropDown.setImageResource(R.drawable.ic_arrow_drop_down);
                        rebuildViewsMenu(menu);
                    } else {
                        connectionDropDown.setImageResource(R.drawable.ic_arrow_drop_up);
                        rebuildConnectionsMenu(menu);
                    }
                }

                return true;
            }
        });

        updateConnectionMenu();
    }

    /**
     * The add-library item tells which menu is loaded, so the drawer keeps showing the same kind
     * of list while its contents are rebuilt.
     */
    private void rebuildCurrentMenu() {
        final Menu menu = this.navigationView.getMenu();
        MenuItem addLibraryItem = menu.findItem(R.id.nav_addlibrary);
        if(addLibraryItem != null) {
            rebuildConnectionsMenu(menu);
        } else {
            rebuildViewsMenu(menu);
        }
    }

    /**
     * Replaces the drawer contents with the app views menu, then marks and colours this screen's
     * item again.
     */
    private void rebuildViewsMenu(Menu menu) {
        if(menu == null)
            return;

        menu.clear();
        navigationView.inflateMenu(R.menu.navdrawer_menu);

        if (this.currentActivityMenuItemId >= 0) {
            this.navigationView.setCheckedItem(this.currentActivityMenuItemId);
            this.helper.setStyleForNavMenuItem(this.navigationView, this.currentActivityMenuItemId, ContextCompat.getColor(this, R.color.colorMenuItemsSelected), true);
        }

        if(this.addLibraryButton != null) {
            this.addLibraryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the id map and the menu, inflates the base connections menu, and adds one entry per
     * saved server in stored order. The active connection's entry is checked and gets a check icon
     * and the primary colour. If reading the servers fails, it is logged and only the base items
     * remain.
     */
    private void rebuildConnectionsMenu(Menu menu) {
        if(menu == null)
            return;

        if (this.mapMenuItemIdToServerUid == null) {
            this.mapMenuItemIdToServerUid = new SparseArray<>();
        }

        this.mapMenuItemIdToServerUid.clear();
        menu.clear();
        navigationView.inflateMenu(R.menu.navdrawer_connections_menu);

        try {
            SFServers servers = new SFServers();
            ArrayList<SFServerItem> serverItems = servers.getAll();
            if (serverItems.size() > 0) {
                SFLibraryConnection currentConnection = SFApplication.getSharedInstance().getConnectionManager().getActiveConnection(true);

                for (int i = 0; i < serverItems.size(); i++) {
                    // Generated ids never collide with build-time R.id values, so server entries
                    // cannot be mistaken for the fixed items handled in onNavigationItemSelected.
                    int itemId = View.generateViewId();
                    SFServerItem serverItem = serverItems.get(i);

                    this.mapMenuItemIdToServerUid.put(itemId, serverItem.getUid());
                    MenuItem menuItem = navigationView.getMenu().add(R.id.nav_group_primary, itemId, i, serverItem.getTitle());
                    // The two public cloud servers are matched by uid ignoring case; their options
                    // button is hidden below, so they cannot be edited or removed from the drawer.
                    boolean itemIsPublicCloudServer = (serverItem.getUid().equalsIgnoreCase(this.getString(R.string.public_cloud_server_us_uid)) || serverItem.getUid().equalsIgnoreCase(this.getString(R.string.public_cloud_server_eu_uid)));

                    menuItem.setActionView(R.layout.actionmenu_connections_item_layout); // NOTE: the action view holds the button for the popup menu.
                    boolean isCurrentConnection = (currentConnection != null) ? currentConnection.getServerItemUid().equalsIgnoreCase(serverItem.getUid()) : false;
                    menuItem.setChecked(isCurrentConnection);
                    menuItem.setIcon((isCurrentConnection) ? ContextCompat.getDrawable(this, R.drawable.ic_check) : null);

                    if (isCurrentConnection) {
                        this.helper.setStyleForNavMenuItem(this.navigationView, itemId, ContextCompat.getColor(this, R.color.colorPrimary));
                    }

                    ImageView ivOptions = menuItem.getActionView().findViewById(R.id.connection_more_button);
                    // The server travels as the button's tag, so the shared handler reads the
                    // server of the row that was clicked.
                    ivOptions.setTag(serverItem);
                    ivOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final SFServerItem serverItem = (SFServerItem) v.getTag();
                            if (serverItem != null) {
                                PopupMenu popupMenu = new PopupMenu(SFCollectionViewActivity.this, v);
                                android.view.MenuInflater menuInflater = popupMenu.getMenuInflater();
                                menuInflater.inflate(R.menu.navdrawer_connections_popup_menu, popupMenu.getMenu());
                                // Preconfigured servers lose the delete action but keep edit.
                                if(serverItem.isPreconfigured())
                                    popupMenu.getMenu().removeItem(R.id.action_deleteserver);
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        int actionId = item.getItemId();
                                        // Edit opens the editor with any stored credentials, under
                                        // EDIT_SERVER_DIALOG_ID; delete opens the removal screen
                                        // under REMOVE_SERVER_DIALOG_ID. Both report the click as
                                        // handled, and unknown actions return false.
                                        if (actionId == R.id.action_editserver) {
                                            Intent serverEditIntent = new Intent(SFCollectionViewActivity.this, SFEditServerActivity.class);
                                            serverEditIntent.putExtra("serveritem", serverItem);
                                            SFCredentials credentials = SFCredentials.retrieveCredentialsForURL(serverItem.getUrl());
                                            if (credentials != null) {
                                                serverEditIntent.putExtra("username", credentials.getUsername());
                                                serverEditIntent.putExtra("password", credentials.getPassword());
                                            }
                                            startActivityForResult(serverEditIntent, EDIT_SERVER_DIALOG_ID);
                                            return true;
                                        } else if (actionId == R.id.action_deleteserver) {
                                            Intent serverRemoveIntent = new Intent(SFCollectionViewActivity.this, SFDeleteServerActivity.class);
                                            serverRemoveIntent.putExtra("serveritem", serverItem);
                                            startActivityForResult(serverRemoveIntent, REMOVE_SERVER_DIALOG_ID);
                                            return true;
                                        }

                                        return false;
                                    }
                                });
                                popupMenu.show();
                            }
                        }
                    });
                    // The action view holding the options button is hidden only for public cloud
                    // servers.
                    menuItem.getActionView().setVisibility(itemIsPublicCloudServer ? View.GONE : View.VISIBLE);
                }
            }
        } catch (SFCollectionError e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "connectionDropDownTextView.OnTouchListener.onTouch: failed to get server items in collection", e);
        }

        if(this.addLibraryButton != null) {
            this.addLibraryButton.setVisibility(View.VISIBLE);
        }
    }
}
