/*
 * Asks the user to confirm deleting one server. The server item arrives in the launching intent
 * and its title fills the prompt. Delete returns the same item as a RESULT_OK extra, while the
 * close button returns RESULT_CANCELED. The caller then passes that result to the static
 * removeServerItemFromIntent, which removes the server from the stored list, along with its saved
 * credentials and its connection.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.SFActivityHelper;

public class SFDeleteServerActivity extends SFSecureAppCompatActivity {

    /**
     * Extra key used both for the incoming item and for the item returned on delete.
     */
    protected static final String EXTRA_FIELDNAME_SERVERITEM = "serveritem";

    private static final String TAG = SFDeleteServerActivity.class.getName();

    private SFServerItem initialServerItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deleteserver);

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent is expected to carry the item here; the prompt below reads its
            // title.
            initialServerItem = (SFServerItem)intent.getSerializableExtra(SFDeleteServerActivity.EXTRA_FIELDNAME_SERVERITEM);
        }
        setTitle(getString(R.string.deleteserver_activity_title));

        SFActivityHelper activityHelper = new SFActivityHelper();
        ActionBar actionBar = activityHelper.getActionBar(this);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
        }

        TextView messageTextView = findViewById(R.id.deleteserver_activity_message_textview);
        // The prompt resource has a format placeholder that receives the server's title.
        messageTextView.setText(String.format(getString(R.string.deleteserver_activity_prompt), initialServerItem.getTitle()));

        Button deleteButton = findViewById(R.id.deleteserver_activity_button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Returns the unchanged item so the caller knows which server to remove; this
                // screen itself deletes nothing.
                resultIntent.putExtra(SFDeleteServerActivity.EXTRA_FIELDNAME_SERVERITEM, initialServerItem);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("DeleteServer");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                Intent cancelResultIntent = new Intent();
                setResult(RESULT_CANCELED, cancelResultIntent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns null for null data; otherwise it returns the removed item, so the caller can update
     * what it shows. The removals run in order: the stored list entry, then the credentials, then
     * the connection.
     */
    public static SFServerItem removeServerItemFromIntent(Intent data) {
        if (data == null) {
            return null;
        }

        SFServerItem updatedItem = (SFServerItem) data.getSerializableExtra(SFDeleteServerActivity.EXTRA_FIELDNAME_SERVERITEM);


        try {
            SFServers servers = new SFServers();
            servers.remove(updatedItem);
        }
        catch (SFCollectionError error) {
            // Ignored; credentials and connection are still removed below.
        }

        // Credentials and the connection are both looked up by the server's URL, not by the item
        // itself.
        SFCredentials.removeCredentialsForURL(updatedItem.getUrl());

        SFApplication.getSharedInstance().getConnectionManager().removeConnectionFor(updatedItem.getUrl());
        return updatedItem;
    }
}
