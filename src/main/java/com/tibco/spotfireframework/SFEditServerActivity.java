package com.tibco.spotfireframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.views.SFClearableEditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * SFEditServerActivity
 *
 * Activity to prompt the user for a new server to add
 * or to edit an existing server (in that case, this activity will pre-populate the fields in the UI).
 *
 * The component that instantiates this activity should be an activity that implements
 * SFEditServerActivityInterface and pass that activity as a parameter to method SFEditServerActivity.addOrUpdateServerItemFromIntent
 * in onActivityResult.
 */
public class SFEditServerActivity extends SFSecureAppCompatActivity {

    /**
     * Used only as the log tag when adding a server item to the collection fails.
     */
    private static final String TAG = SFEditServerActivity.class.getName();

    /**
     * These three keys are used both for the intent that opens this activity and for its result
     * intent, which addOrUpdateServerItemFromIntent reads back with the same keys.
     */
    protected static final String EXTRA_FIELDNAME_SERVERITEM = "serveritem";
    protected static final String EXTRA_FIELDNAME_USERNAME = "username";
    protected static final String EXTRA_FIELDNAME_PASSWORD = "password";

    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    private SFServerItem initialServerItem = null;
    private String initialUsername = null;
    private String initialPassword = null;
    private SFClearableEditText serverUrlView;
    private SFClearableEditText serverDisplayNameView;
    private SFClearableEditText usernameView;
    private SFClearableEditText passwordView;
    /**
     * Read for the autocomplete suggestions and for the duplicate URL check; this activity never
     * writes to it.
     */
    private SFServers servers = new SFServers();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editserver);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves this null, which puts the whole screen in add mode: title,
            // button label, analytics name and the duplicate rule all depend on it.
            this.initialServerItem = (SFServerItem)intent.getSerializableExtra(EXTRA_FIELDNAME_SERVERITEM);
            this.initialUsername = intent.getStringExtra(EXTRA_FIELDNAME_USERNAME);
            this.initialPassword = intent.getStringExtra(EXTRA_FIELDNAME_PASSWORD);
        }
        setTitle(this.getString(initialServerItem != null ? R.string.title_activity_editserver : R.string.title_activity_addserver));

        // Set up the action bar.
        SFActivityHelper helper = new SFActivityHelper();

        ActionBar actionBar = helper.getActionBar(SFEditServerActivity.this);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
        }

        // Set up the server URL and display name text fields
        serverUrlView = findViewById(R.id.server_url);
        serverDisplayNameView = findViewById(R.id.server_displayname);

        // Set up the username and password fields
        usernameView = findViewById(R.id.login_username);
        passwordView = findViewById(R.id.login_password);

        // We do not allow editing of preconfigured servers
        boolean isPreconfigured = (initialServerItem != null) && initialServerItem.isPreconfigured();
        // Preconfigured servers keep their URL and display name fixed, but username and password
        // stay editable.
        serverUrlView.setEnabled(!isPreconfigured);
        serverDisplayNameView.setEnabled(!isPreconfigured);

        // Initialize autocomplete values for the Spotfire server URL and Display Name fields
        try {
            // Create list of url and title suggestions from servers
            ArrayList<String> allServerUrls = new ArrayList<>();
            ArrayList<String> allServerTitles = new ArrayList<>();
            for (SFServerItem aServer : servers.getAll()) {
                allServerUrls.add(aServer.getUrl().getHost() + aServer.getUrl().getPath());
                allServerTitles.add(aServer.getTitle());
            }

            ArrayAdapter<String> urlAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_dropdown_item_1line, allServerUrls.toArray(new String[0]));
            // If reading the collection fails, no adapter is set and both fields simply offer no
            // suggestions.
            serverUrlView.setAdapter(urlAdapter);

            ArrayAdapter<String> titleAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_dropdown_item_1line, allServerTitles.toArray(new String[0]));
            serverDisplayNameView.setAdapter(titleAdapter);
        }
        catch (SFCollectionError error) {
            // No suggestions if we failed to get our servers list
        }

        // When focus changes on the server URL text field, fix up the text so it is valid
        serverUrlView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs when focus is gained as well as lost; the prefix is only added when no
                // scheme is present, so repeated calls leave the text unchanged.
                fixupServerUrlText((TextView)view);
            }
        });

        // We're editing an existing server item; populate the fields
        if (initialServerItem != null) {
            serverUrlView.setText(initialServerItem.getUrl().toString());
            serverDisplayNameView.setText(initialServerItem.getTitle());
        }

        // Credentials are filled independently of the server item, so an add screen can still open
        // with a prefilled username or password.
        if (initialUsername != null) {
            usernameView.setText(initialUsername);
        }

        if (initialPassword != null) {
            passwordView.setText(initialPassword);
        }

        Button mLoginSignInButton = findViewById(R.id.login_sign_in_button);
        mLoginSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateEntries();
            }
        });
        mLoginSignInButton.setText(initialServerItem != null ? R.string.login_action_edit_done : R.string.login_action_sign_in);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Log screen view to GoogleAnalytics
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit(initialServerItem != null ? "EditServer" : "AddServer");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The user completed this activity by navigating up (cancelled his entries)
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Processes result intent from SFEditServerActivity by adding/updating the corresponding server item and credentials in SFServers
     * @param resultIntent result intent from SFEditServerActivity (generally created in SFEditServerActivity.validateEntries)
     * @param listener A listener to notify upon completion
     */
    public static void addOrUpdateServerItemFromIntent(Intent resultIntent, final SFEditServerActivityInterface listener) {
        // A null intent still notifies the listener, with a null item and on the main thread, so
        // callers can rely on exactly one callback.
        if (resultIntent == null) {
            if (listener != null) {
                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdatedServerItem(null);
                    }
                });
            }
            return;
        }

        // Get the data contents of the resultIntent
        final SFServerItem serverItem = (SFServerItem)resultIntent.getSerializableExtra(SFEditServerActivity.EXTRA_FIELDNAME_SERVERITEM);
        String username = resultIntent.getStringExtra(SFEditServerActivity.EXTRA_FIELDNAME_USERNAME);
        String password = resultIntent.getStringExtra(SFEditServerActivity.EXTRA_FIELDNAME_PASSWORD);

        // Add the server item to our collection
        SFServers servers = new SFServers();
        try {
            servers.add(serverItem);
        }
        catch (SFCollectionError error) {
            // A failed add is only logged; credentials and the connection are still set up for the
            // item.
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to add server item to collection", error);
        }

        // Set credentials for server item
        final SFCredentials credentials = new SFCredentials(username, password);
        // Credentials are stored per server URL, so changing an existing item's URL stores them
        // under the new URL.
        credentials.storeCredentialsForURL(serverItem.getUrl());

        // Create library connection for server item
        SFLibraryConnection connection = SFApplication.getSharedInstance().getConnectionManager().getConnectionForServerItem(serverItem.getUid());
        // Connections are looked up by uid; an edited item keeps its uid, so it finds its existing
        // connection.
        if (connection == null) {
            connection = new SFLibraryConnection(serverItem, credentials);
            SFApplication.getSharedInstance().getConnectionManager().addConnection(connection);
        }
        else {
            // Reset credentials for tethered library connection
            connection.setCredentials(credentials);

            // If this is the active connection, reset it from the server item and clear cookies
            if (connection == SFApplication.getSharedInstance().getConnectionManager().getActiveConnection()) {
                // Only the active connection is rebuilt from the edited item and has its cookies
                // cleared; other connections just get the new credentials.
                connection.resetFromServerItem(serverItem);
                // The listener fires only after cookie removal reports back, so the caller never
                // sees the update while old session cookies are still present.
                SFApplication.getSharedInstance().getCookieManager().removeAllCookiesNonBlocking(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        if (listener != null) {
                            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUpdatedServerItem(serverItem);
                                }
                            });
                        }
                    }
                });
                // Returning here keeps the listener from being notified a second time below.
                return;
            }
        }

        // Every path ends in at most one onUpdatedServerItem call, always posted to the main
        // thread.
        if (listener != null) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdatedServerItem(serverItem);
                }
            });
        }
    }

    /*
    PRIVATE MEMBERS
     */

    /**
     * Ensures that the server URL text appears to be a valid URL and prepends the text
     * with 'https' if a scheme was not specified.
     * @param view The TextView with the server URL text
     */
    private void fixupServerUrlText(TextView view) {
        if (view == null) return;

        String urlText = view.getText().toString().trim();
        if (urlText.isEmpty()) return;

        // If the user didn't specify a protocol/scheme, set it to be https
        if (!urlText.toLowerCase(Locale.US).startsWith(HTTPS_SCHEME) && !urlText.toLowerCase(Locale.US).startsWith(HTTP_SCHEME)) {
            view.setText(HTTPS_SCHEME + urlText);
        }
    }

    /**
     * Ensures the users text fields are correct. If so, finishes the current activity with
     * result intent containing the inputs. If not, shows the errors to the user.
     */
    private void validateEntries() {
        // Reset errors.
        serverUrlView.setError(null);
        serverDisplayNameView.setError(null);
        usernameView.setError(null);
        passwordView.setError(null);

        // Must run before parsing: new URL("host") throws MalformedURLException when there is no
        // scheme, so a typed bare host would otherwise be rejected.
        fixupServerUrlText(serverUrlView);

        String urlString = serverUrlView.getText().toString().trim();
        String servertitle = serverDisplayNameView.getText().toString().trim();
        String username = usernameView.getText().toString().trim();
        // The password is taken as typed; leading and trailing spaces belong to it.
        String password = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Stays null only when cancel is true, so everything guarded by !cancel may use it.
        URL url = null;
        if (urlString.isEmpty()) {
            serverUrlView.setError(getString(R.string.editserver_error_field_required));
            focusView = serverUrlView;
            cancel = true;
        }
        else {
            try {
                url = new URL(urlString);
            }
            catch (MalformedURLException error) {
                serverUrlView.setError(getString(R.string.editserver_error_field_invalid_url));
                focusView = serverUrlView;
                cancel = true;
            }
        }

        // If the collection cannot be read, the duplicate check is skipped and the entry is
        // accepted.
        if (!cancel) {
            // Make sure a server item with that URL does not already exist
            try {
                ArrayList<SFServerItem> serversWithUrl = servers.getUrl(url);
                // A null list means no server uses this URL.
                if (serversWithUrl != null) {
                    // When adding, any existing server with this URL is a duplicate.
                    if (initialServerItem == null) {
                        serverUrlView.setError(getString(R.string.editserver_error_field_duplicate_url));
                        focusView = serverUrlView;
                        cancel = true;
                    } else {

                        // Every server item for this URL must have the same ID as our initial server item
                        boolean hasDiffServerItem = false;
                        // When editing, the item may keep its own URL; only a match with another
                        // uid, compared case-insensitively, counts as a duplicate.
                        for (SFServerItem aServerItem : serversWithUrl) {
                            if (!aServerItem.getUid().equalsIgnoreCase(initialServerItem.getUid())) {
                                hasDiffServerItem = true;
                                break;
                            }
                        }
                        if (hasDiffServerItem) {
                            serverUrlView.setError(getString(R.string.editserver_error_field_duplicate_url));
                            focusView = serverUrlView;
                            cancel = true;
                        }
                    }
                }
            } catch (SFCollectionError exc) {
                // Skip the duplicate check if the servers collection can't be read
            }
        }

        // If the title is empty, set it to be the host name
        if ((!cancel) && servertitle.isEmpty()) {
            servertitle = url.getHost();
            serverDisplayNameView.setText(servertitle);
        }

        if (cancel) {
            // Set focus to the first field that contains an error
            focusView.requestFocus();
        }
        else {
            // Editing reuses the initial item so its uid, and with it the existing connection, is
            // kept.
            SFServerItem serverItem = initialServerItem != null ? initialServerItem : new SFServerItem();
            serverItem.setUrl(url);
            serverItem.setTitle(servertitle);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_FIELDNAME_SERVERITEM, serverItem);
            resultIntent.putExtra(EXTRA_FIELDNAME_USERNAME, username);
            resultIntent.putExtra(EXTRA_FIELDNAME_PASSWORD, password);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }
}
