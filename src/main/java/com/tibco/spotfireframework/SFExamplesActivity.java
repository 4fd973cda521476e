/*
 * Shows the example analyses from a demo library server in a list and keeps a local examples
 * collection in step with that server. Each time the screen starts, populateCollectionView binds a
 * fresh adapter to the stored collection, finds or registers a demo connection, makes it active
 * and connects. It then requests the demo folder's info and, on a background thread, merges the
 * folder's DXP children into the collection before refreshing the list on the UI thread.
 * Connection failures branch by HTTP status: 401 swaps in demo credentials, 403 resets the
 * connection and clears cookies, and anything else shows a retry dialog, with each retry
 * re-entering populateCollectionView. Each asynchronous callback first checks isActivityPaused,
 * and onPause interrupts the demo connection, so work begun before a pause does not touch the
 * screen afterward.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;

import com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapter;
import com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapterInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponseContentType;
import com.tibco.spotfireframework.libraryconnection.SFLibraryRequest;
import com.tibco.spotfireframework.libraryconnection.SFSetActiveConnectionListener;
import com.tibco.spotfireframework.models.SFAnalysisImage;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.models.SFExamples;
import com.tibco.spotfireframework.models.SFLibraryFolder;
import com.tibco.spotfireframework.models.SFLibraryItem;
import com.tibco.spotfireframework.models.SFLibraryItemType;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.URLHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SFExamplesActivity extends SFCollectionViewActivity implements SFCollectionViewActivityInterface
{
    /**
     * Used both as the log tag and, in onStart, as the value stored under the startup_activity
     * setting.
     */
    private static final String TAG = SFExamplesActivity.class.getCanonicalName();

    /**
     * Base URL handed to the list adapter for the preview images of the demo analyses.
     */
    private final static String DEMO_ANALYSIS_PREVIEWS_BASEURL = "https://previews.example";

    /**
     * Rebuilt on every populateCollectionView call; the background sync notifies whichever adapter
     * is current when it finishes.
     */
    private SFAnalysisItemListAdapter analysisItemListAdapter;

    /**
     * Local store of example items, created once per activity instance and shared by the adapter,
     * which displays it, and the background sync, which adds and removes items.
     */
    private SFExamples      collection  = new SFExamples();

    /**
     * Assigned in onCreate and read in onStart, so onCreate must run first.
     */
    private Button          buttonGetStarted = null;

    @Override
    public void onConnectionError(SFLibraryConnectionResponse response, SFLibraryConnectionError error)
    {
        // Connection errors reported through the activity interface only produce a user message;
        // retries for the list load happen inside populateCollectionView instead.
        presentLibraryConnectionErrorUserMessage(error);
    }

    @Override
    public void onConnectionSuccess() {
    }

    @Override
    public void onConnectionRetry() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean onNavigationMenuClicked() {
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(int itemId) {

        // Starts true and is cleared only for ids outside the three handled items, so any other id
        // returns false.
        boolean isNavigating = true;
        Intent intent;

        if (itemId == R.id.nav_favorites)
        {
            intent = new Intent(this, SFFavoritesActivity.class);
            startActivity(intent);
        }
        else if (itemId == R.id.nav_examples)
        {
            // Selecting Examples while already on this screen reloads the list in place instead of
            // starting another activity.
            populateCollectionView();
        }
        else if (itemId == R.id.nav_recents)
        {
            intent = new Intent(this, SFRecentsActivity.class);
            startActivity(intent);
        }
        else
        {
            isNavigating = false;
        }

        return isNavigating;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int itemLayoutId = R.layout.analysislist_item;
        // Tablets get a wider row layout; the chosen id is passed to create and later read back
        // through getItemLayoutIdentifier when the adapter is built.
        final boolean isTablet = (getResources().getBoolean(R.bool.isTablet));
        if (isTablet)
        {
            itemLayoutId = R.layout.analysislist_item_tablet;
        }

        create(R.layout.activity_examples, itemLayoutId);

        // The button opens the server connection screen; onStart decides whether it is visible.
        buttonGetStarted = findViewById(R.id.examples_buttongetstarted);
        buttonGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // take user to connect to server
                Intent intent = new Intent(SFExamplesActivity.this, SFConnectToServerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {

        super.onStart();

        start(getString(R.string.examples_activity_title), R.id.nav_examples, this);

        long serverCount = 0;
        SFServers servers = new SFServers();
        try
        {
            // If counting throws, serverCount stays 0 and the error is only logged, which can
            // leave the get-started button showing.
            serverCount = servers.count(true);
        }
        catch (SFCollectionError ex)
        {
            SFApplication.getSharedInstance().getLog().error(TAG, "onStart: failed to get collection of servers", ex);
        }

        // if started for the first time
        Boolean hasLoggedIn = SFApplication.getSharedInstance().getSFSettings().getBoolean("has_logged_in");
        // Shown only on a first run, meaning zero saved servers and has_logged_in false. For
        // example, one saved server hides it even if the user has never logged in.
        buttonGetStarted.setVisibility((serverCount <= 0 && !hasLoggedIn) ? View.VISIBLE : View.GONE);

        SFApplication.getSharedInstance().getSFSettings().putString("startup_activity", TAG);

        // Runs on every start, so returning to this screen always re-syncs the examples with the
        // server.
        populateCollectionView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports a visit on each resume, including returns from other screens.
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Examples");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // interrupt library connection
        SFLibraryConnection activeConnection = SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(URLHelper.demoServerURL(), true);
        // Looks up the same demo-URL connection that populateCollectionView uses and interrupts
        // it; any completion that still arrives is dropped by the isActivityPaused checks in the
        // callbacks.
        if (activeConnection != null)
        {
            activeConnection.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionmenu_examples, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private void populateCollectionView()
    {
        // This check and the ones in each callback keep network results from updating dialogs,
        // progress or the list after onPause.
        if (isActivityPaused())
        {
            SFApplication.getSharedInstance().getLog().warn(TAG, "populateCollectionView: no collection population allowed when activity paused - bailing out.");
            return;
        }

        long itemCount = 0;

        try
        {
            // A count failure is logged and treated as zero, which selects the full-view progress
            // below.
            itemCount = collection.count();
        }
        catch (SFCollectionError error)
        {
            SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to get examples collection item count", error);
        }

        // With nothing stored yet the whole view shows progress; with cached items only the
        // toolbar spinner shows, so the old list stays readable during the sync. Example: 4 stored
        // items give toolbar progress only.
        if (itemCount == 0)
        {
            showViewProgress(true);
        }

        showToolbarProgress(true);

        // The adapter reads the stored collection directly, so cached examples appear at once and
        // the later notifyDataSetChanged picks up whatever the sync changed.
        analysisItemListAdapter = new SFAnalysisItemListAdapter(collection, getItemLayoutIdentifier(), DEMO_ANALYSIS_PREVIEWS_BASEURL, true, false, false, new SFAnalysisItemListAdapterInterface()
        {
            @Override
            public void onSelectedItem(SFAnalysisItem analysisItem)
            {
                // A non-null selection opens the analysis viewer with the item passed as the
                // analysis extra.
                if (analysisItem != null)
                {
                    // view analysis
                    Intent intent = new Intent(SFExamplesActivity.this, SFAnalysisViewActivity.class);
                    intent.putExtra("analysis", analysisItem);
                    startActivity(intent);
                }
            }

            @Override
            public void onFavoritedItem(SFAnalysisItem analysisItem, Boolean newValue) {
            }
        });

        getCollectionView().setAdapter(analysisItemListAdapter);

        // Anonymous callbacks can only capture effectively final locals, so the connection, which
        // may be replaced before use, is held in an AtomicReference.
        final AtomicReference<SFLibraryConnection> connectionRef = new AtomicReference<>();
        // Reuses the connection already registered for the demo server URL when one exists.
        connectionRef.set(SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(URLHelper.demoServerURL(), true));

        if (connectionRef.get() == null)
        {
            // create new connection of type demo
            connectionRef.set(new SFLibraryConnection(URLHelper.demoServerURL(), SFCredentials.demoServerCredentials()));
            // A new connection uses the demo credentials, is flagged as demo and is registered
            // with the connection manager so later lookups, including the one in onPause, find it.
            connectionRef.get().setIsDemo(true);
            SFApplication.getSharedInstance().getConnectionManager().addConnection(connectionRef.get());
        }

        // Connecting happens only inside this listener, after the connection has been made active.
        SFApplication.getSharedInstance().getConnectionManager().setActiveConnection(connectionRef.get(), new SFSetActiveConnectionListener() {

            @Override
            public void onSetActiveConnection(SFLibraryConnection connection) {

                connectionRef.get().connect(new SFLibraryConnectionInterface() {

                    @Override
                    public void onRequestCompletion(SFLibraryConnectionResponse response, final SFLibraryConnectionError error) {

                        if (isActivityPaused())
                        {
                            SFApplication.getSharedInstance().getLog().warn(TAG, "populateCollectionView: library connect onRequestCompletion called when activity paused - bailing out.");
                            return;
                        }

                        if (error != null)
                        {
                            // Each error branch clears progress first, because the retry paths
                            // turn it on again in populateCollectionView.
                            showProgress(false);

                            SFApplication.getSharedInstance().getLog().error(TAG, error.getMessage(), error);

                            SFLibraryConnectionResponse responseError = error.getResponse();
                            if (responseError != null)
                            {
                                // A 401 replaces the credentials with the demo credentials and
                                // restarts the whole load; when the connection already holds the
                                // object returned by demoServerCredentials, it returns with no
                                // dialog.
                                if (responseError.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED)
                                {
                                    if (connectionRef.get().getCredentials() != SFCredentials.demoServerCredentials())
                                    {
                                        connectionRef.get().setCredentials(SFCredentials.demoServerCredentials());
                                        populateCollectionView();
                                    }
                                    return;
                                }
                                else if (responseError.getStatus() == HttpURLConnection.HTTP_FORBIDDEN)
                                {
                                    // A 403 resets the connection and clears all cookies; the
                                    // reload starts from the cookie callback so the reconnect
                                    // happens only after the cookies are gone.
                                    SFApplication.getSharedInstance().getLog().warn(TAG,  "populateCollectionView.onSetActiveConnection: resetting connection and removing all cookies before reconnecting.");

                                    connectionRef.get().reset();
                                    SFApplication.getSharedInstance().getCookieManager().removeAllCookiesNonBlocking(new ValueCallback<Boolean>() {
                                        @Override
                                        public void onReceiveValue(Boolean value) {
                                            populateCollectionView();
                                        }
                                    });
                                    return;
                                }
                            }

                            // Any other status, or an error without a response, gets a dialog
                            // whose title and message come from the error with the examples
                            // strings as fallback; accepting reruns the whole load and cancelling
                            // leaves the screen as it is.
                            String title = getHelper().getDialogTitleForError(error, SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_connectionfailed_title"));
                            String message = getHelper().getDialogMessageForError(error, SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_connectionfailed_message"));

                            presentAlertDialog(title, message,
                                    SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_connectionfailed_okcaption"),
                                    SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_connectionfailed_cancelcaption"), new SFAlertDialogInterface() {

                                        @Override
                                        public void onAccept() {

                                            populateCollectionView();
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                    });

                            return;
                        }

                        // Once connected, asks for info on the demo folder, whose children are the
                        // examples.
                        SFLibraryRequest getFolderInfo = new SFLibraryRequest().folderInfo(SFLibraryFolder.demoServerFolderId());
                        connectionRef.get().request(getFolderInfo, new SFLibraryConnectionInterface()
                        {
                            @Override
                            public void onRequestCompletion(SFLibraryConnectionResponse folderInfoResponse, SFLibraryConnectionError folderInfoError)
                            {
                                if (isActivityPaused())
                                {
                                    SFApplication.getSharedInstance().getLog().warn(TAG, "populateCollectionView: library folder info completion called when activity paused - bailing out.");
                                    return;
                                }

                                // A null error is not enough: the response must also be folder
                                // info, or the download-failed dialog is shown. Because of the
                                // short-circuit, folderInfoResponse is only read when there is no
                                // error.
                                if (folderInfoError != null || folderInfoResponse.getContentType() != SFLibraryConnectionResponseContentType.folderinfo)
                                {
                                    showProgress(false);

                                    SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to download examples list - response %s error %s", folderInfoResponse, folderInfoError);

                                    presentAlertDialog(SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_downloadfailed_title"),
                                            SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_downloadfailed_message"),
                                            SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_downloadfailed_okcaption"),
                                            SFApplication.getSharedInstance().getSFResources().getString("examples_alertdialog_downloadfailed_cancelcaption"), new SFAlertDialogInterface()
                                            {
                                                @Override
                                                public void onAccept()
                                                {
                                                    populateCollectionView();
                                                }

                                                @Override
                                                public void onCancel()
                                                {
                                                }
                                            });
                                    return;
                                }

                                // The content-type check above is what makes this cast match. The
                                // merge below writes to the collection on a background thread, and
                                // the adapter hears of the changes only when that run ends.
                                final SFLibraryFolder folder = (SFLibraryFolder) folderInfoResponse.getContent();

                                // sync the stored examples with the server folder off the UI thread
                                AsyncTask.execute(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        SFLibraryItem[] items = folder.getChildren();
                                        // An empty folder clears the whole stored collection in
                                        // the else branch.
                                        if (items.length > 0)
                                        {
                                            ArrayList<SFAnalysisItem> existingItems = new ArrayList<SFAnalysisItem>();

                                            try
                                            {
                                                // If reading fails, existingItems stays empty, so
                                                // every server item is treated as new and nothing is
                                                // removed afterward.
                                                existingItems = collection.getAll();
                                            }
                                            catch (SFCollectionError ex)
                                            {
                                                SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to get examples collection items", ex);
                                            }

                                            for (SFLibraryItem item : items)
                                            {
                                                // Only DXP children become analysis items; other
                                                // types are skipped, and if none are DXP every
                                                // stored item ends up removed below.
                                                if (item.getItemType() == SFLibraryItemType.DXP)
                                                {
                                                    SFAnalysisItem analysisItem = SFAnalysisItem.analysisItemFromLibraryItemAndConnection(item, connectionRef.get());
                                                    analysisItem.setIsDemo(true);

                                                    // Matching uses indexOf, so it relies on
                                                    // SFAnalysisItem's equals. A matched item keeps its
                                                    // saved images and is taken out of existingItems, so
                                                    // what remains at the end are stored items no longer
                                                    // on the server.
                                                    int existingItemIndex = existingItems.indexOf(analysisItem);

                                                    if (existingItemIndex >= 0)
                                                    {
                                                        SFAnalysisItem existingAnalysisItem = existingItems.get(existingItemIndex);

                                                        for (SFAnalysisImage savedImage : existingAnalysisItem.getAllImages())
                                                        {
                                                            analysisItem.addImage(savedImage);
                                                        }

                                                        existingItems.remove(existingItemIndex);
                                                    }

                                                    try
                                                    {
                                                        // Called for new and matched items alike; a failure
                                                        // is logged and the loop carries on with the next
                                                        // item.
                                                        collection.add(analysisItem);
                                                    }
                                                    catch (SFCollectionError ex)
                                                    {
                                                        SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to add/update examples collection", ex);
                                                    }
                                                }
                                            }

                                            // Example: stored A, B, C and server DXPs A, C, D give
                                            // A and C with their images kept, D added, and B left
                                            // in existingItems and removed here.
                                            if (existingItems.size() > 0)
                                            {
                                                for (SFAnalysisItem analysisItem : existingItems)
                                                {
                                                    try
                                                    {
                                                        collection.remove(analysisItem);
                                                    }
                                                    catch (SFCollectionError ex)
                                                    {
                                                        SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to remove item from examples collection", ex);
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            try
                                            {
                                                collection.removeAll();
                                            }
                                            catch (SFCollectionError ex)
                                            {
                                                SFApplication.getSharedInstance().getLog().error(TAG, "populateCollectionView: failed to remove all examples collection items", ex);
                                            }
                                        }

                                        // List changes are announced only after all adds and
                                        // removes are done, and on the UI thread, where adapter
                                        // notifications must run.
                                        SFExamplesActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                analysisItemListAdapter.notifyDataSetChanged();
                                                showProgress(false);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                });
            }

        });
    }
}
