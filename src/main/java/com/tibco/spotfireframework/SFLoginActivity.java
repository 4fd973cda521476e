package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.views.SFClearableEditText;

import java.util.Locale;

/**
 * SFLoginActivity handles the Spotfire Mobile login screen and updates connection items with
 * the provided credentials upon being dismissed.
 */
public class SFLoginActivity extends SFSecureAppCompatActivity {

    private static final String TAG = "com.tibco.spotfireframework.SFLoginActivity";

    /**
     * These keys are shared by the launching intent, which presets the form, and by the result
     * intent that updateServerItemFromIntent reads.
     */
    protected static final String EXTRA_FIELDNAME_USERNAME = "username";
    protected static final String EXTRA_FIELDNAME_PASSWORD = "password";
    protected static final String EXTRA_FIELDNAME_SERVERNAME = "servername";

    // UI references.
    private SFClearableEditText usernameView;
    private SFClearableEditText passwordView;

    private String serverName = null;
    private String initialUsername = null;
    private String initialPassword = null;

    /**
     * Updates an SFServerItem object from the user interface
     *
     * @param serverItem the server item that needs to be updated from the user interface
     * @param data       the user interface data bundle
     */
    public static void updateServerItemFromIntent(SFServerItem serverItem, Intent data) {
        // Without both a server item and a result intent, nothing is stored or changed.
        if (serverItem == null || data == null) {
            return;
        }

        // read the credentials from the intent
        String username = data.getStringExtra(EXTRA_FIELDNAME_USERNAME);
        // A missing extra yields null, and that null is passed to SFCredentials as it is.
        String password = data.getStringExtra(EXTRA_FIELDNAME_PASSWORD);
        SFCredentials credentials = new SFCredentials(username, password);

        // store the user credentials for the server url
        credentials.storeCredentialsForURL(serverItem.getUrl());

        // get the connection for the server item
        SFLibraryConnection libraryConnection = SFApplication.getSharedInstance().getConnectionManager().getConnectionForServerItem(serverItem.getUid());

        // Connections are looked up by the item's uid, so this method gives each uid at most one
        // connection: a new one is registered only when none exists, otherwise the existing one
        // gets the new credentials.
        if (libraryConnection == null) {
            // create a library connection if not existing
            libraryConnection = new SFLibraryConnection(serverItem, credentials);
            SFApplication.getSharedInstance().getConnectionManager().addConnection(libraryConnection);
        } else {
            libraryConnection.setCredentials(credentials);
            // update the credentials for the existing connection
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        if (intent != null) {
            // pre-set the username and password fields from the extra params
            this.initialUsername = intent.getStringExtra(EXTRA_FIELDNAME_USERNAME);
            this.initialPassword = intent.getStringExtra(EXTRA_FIELDNAME_PASSWORD);

            this.serverName = intent.getStringExtra(EXTRA_FIELDNAME_SERVERNAME);
        }

        // A null or empty server name falls back to the default title.
        if (this.serverName == null || this.serverName.length() <= 0) {
            setTitle(getString(R.string.title_activity_login_default));
        } else {
            setTitle(String.format(Locale.getDefault(), getString(R.string.title_activity_login), this.serverName));
        }

        ActionBar actionBar = new SFActivityHelper().getActionBar(this);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
        }

        // Set up the login form.
        usernameView = findViewById(R.id.login_username);
        // Any non-null preset username, even an empty one, is shown with the invalid-credentials
        // error and takes focus; only a missing extra skips this.
        if (this.initialUsername != null) {
            usernameView.setText(this.initialUsername);
            usernameView.setError(getString(R.string.login_error_invalid_credentials));
            usernameView.requestFocus();
        }

        passwordView = findViewById(R.id.login_password);
        if (this.initialPassword != null) {
            passwordView.setText(this.initialPassword);
        }

        Button signInButton = findViewById(R.id.login_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateCredentials();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Login");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent result = new Intent();
            // Cancelling returns an intent with no credential extras.
            setResult(RESULT_CANCELED, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the given credentials
     */
    private void validateCredentials() {
        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();

        Intent result = new Intent();
        result.putExtra(EXTRA_FIELDNAME_USERNAME, username);
        result.putExtra(EXTRA_FIELDNAME_PASSWORD, password);
        setResult(RESULT_OK, result);

        finish();
    }

}
