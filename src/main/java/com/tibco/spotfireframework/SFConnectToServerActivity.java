/*
 * Lets the user choose where to connect: the US cloud, the EU cloud, or a server they enter
 * themselves. The two cloud rows open the library folder view directly with a preset server item.
 * The server row opens SFEditServerActivity for a result; onActivityResult then hands the returned
 * data to SFEditServerActivity.addOrUpdateServerItemFromIntent, and that callback opens the folder
 * view for the item. Each choice is also reported to the analytics tracker, and a help text
 * containing a configurable link is shown below the rows.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.views.SFCustomLinkMovementMethod;

public class SFConnectToServerActivity extends SFSecureAppCompatActivity
		 {
	private static final String TAG = SFConnectToServerActivity.class.getName();
	/**
	 * Request code that ties the result from SFEditServerActivity back to onActivityResult.
	 */
	private static final int ADD_SERVER_DIALOG_ID = 9998;
	private TextView textViewConnectionNeedHelp=null;
	private View usCloudConnection=null;
	private View euCloudConnection=null;
	private ImageView buttonConnectToCloud=null;
    private View serverConnection=null;
	private TextView textViewConnectionNewCloudUser=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connectserver);
		// The title comes from the framework's string lookup by key, not from an Android resource
		// id as in the other screens.
		setTitle(SFApplication.getSharedInstance().getSFResources().getString("connectserver_activity_title"));

		SFActivityHelper activityHelper = new SFActivityHelper();
		ActionBar actionBar = activityHelper.getActionBar(this);
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
		}
		textViewConnectionNeedHelp = findViewById(R.id.textViewConnectionNeedHelp);
		usCloudConnection = findViewById(R.id.usCloudConnection);
		usCloudConnection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only the end of a tap acts; the other events of the gesture are taken, so that
				// its up event comes here too.
				if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				SFServers servers = new SFServers();
				SFServerItem serverItem = servers.getUSCloudServer();
				handleCloudServer(serverItem);
				// Returning false leaves the up event unconsumed, so the view's normal touch
				// handling still runs.
				return false;
			}
		});
		euCloudConnection = findViewById(R.id.euCloudConnection);
		// Handles touches the same way as the US row, but with the EU cloud server item.
		euCloudConnection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				SFServers servers = new SFServers();
				SFServerItem serverItem = servers.getEUCloudServer();
				handleCloudServer(serverItem);
				return false;
			}
		});
		serverConnection = findViewById(R.id.serverConnection);
		// Same touch handling as the cloud rows, but an up event opens the server editor instead
		// of a preset server.
		serverConnection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				handleSpotfireServer();
				return false;
			}
		});
		// The help URL comes from settings and is substituted into the localized text's format
		// placeholder before the result is parsed as HTML.
		String helpUrl = SFApplication.getSharedInstance().getSFSettings().getString("help_url");
		String helpText = String.format(SFApplication.getSharedInstance().getSFResources().getString("connectserver_activity_needhelp_text"), helpUrl);
		textViewConnectionNeedHelp.setMovementMethod(SFCustomLinkMovementMethod.getInstance());
		// From API 24 the one-argument Html.fromHtml is deprecated, so the mode is passed
		// explicitly; FROM_HTML_MODE_LEGACY keeps the older block spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			textViewConnectionNeedHelp.setText(Html.fromHtml(helpText, Html.FROM_HTML_MODE_LEGACY));
		} else {
			textViewConnectionNeedHelp.setText(Html.fromHtml(helpText));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SFApplication.getSharedInstance().getGATracker().sendActivityVisit("ConnectToServer");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				// The close button finishes without setting a result.
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ADD_SERVER_DIALOG_ID: {
				// A cancelled edit, or one that returns no data, does nothing.
				if (resultCode != RESULT_OK || data == null) {
					break;
				}

				// The callback opens the folder view for the stored server item, in the same way
				// the cloud rows do.
				SFEditServerActivityInterface serverActivityInterface = new SFEditServerActivityInterface() {
					@Override
					public void onUpdatedServerItem(SFServerItem serverItem) {
						Intent intent = new Intent(SFConnectToServerActivity.this, SFLibraryFolderViewActivity.class);
						intent.putExtra("server", serverItem);
						startActivity(intent);

					}
				};
				SFEditServerActivity.addOrUpdateServerItemFromIntent(data, serverActivityInterface);
			}
		}
	}

	/**
	 * Shared by both cloud rows: the server item goes to the folder view under the "server" extra,
	 * and then a cloud login is counted.
	 */
	private void handleCloudServer(SFServerItem serverItem){
		Intent intent = new Intent(SFConnectToServerActivity.this, SFLibraryFolderViewActivity.class);
		intent.putExtra("server", serverItem);
		startActivity(intent);
		SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Cloud", "Login", null, null);
	}

	/**
	 * Unlike the cloud path, nothing opens the folder view here; that waits for the edit screen's
	 * result in onActivityResult.
	 */
	private void handleSpotfireServer(){
		SFServers servers = new SFServers();
		SFServerItem serverItem = servers.getUSCloudServer();
		Intent intent = new Intent(this, SFEditServerActivity.class);
		startActivityForResult(intent, ADD_SERVER_DIALOG_ID);
		SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("NonCloud", "Add", null, null);
	}
}
