package com.tibco.spotfireframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.views.SFClearableEditText;

/**
 * Barcode entry activity to allow user to manually enter a barcode value.
 * <p/>
 * The entered value is returned to the caller as the activity result.
 */
public class SFBarcodeEntryActivity extends AppCompatActivity {

    // region - Constants

    protected static final String EXTRA_FIELDNAME_BARCODE = "barcode";

    // endregion

    // region - Member variables

    private static final String TAG = SFBarcodeEntryActivity.class.getName();

    private SFClearableEditText barcodeEntryTextView = null;
    private Button barcodeEntryOkButton = null;

    // endregion

    // region - Overridden methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_entry);

        // Setup view and listeners
        // Set the action bar title
        setTitle(R.string.barcodescan_activity_title);

        // Set back arrow
        SFActivityHelper activityHelper = new SFActivityHelper();
        // Null when the theme provides no action bar; the screen then has no up arrow.
        ActionBar actionBar = activityHelper.getActionBar(this);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
        }

        // Set a listener on the Ok button
        barcodeEntryTextView = findViewById(R.id.barcode_entry_field);
        barcodeEntryOkButton = findViewById(R.id.barcode_entry_ok);
        barcodeEntryOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is dropped, so blank input counts as empty.
                String barcode = barcodeEntryTextView.getText().toString().trim();
                // On cancel no barcode extra is set, so callers must check the result code before
                // reading it.
                if (TextUtils.isEmpty(barcode)) {
                    // Empty barcode was entered, so return RESULT_CANCELED
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                } else {
                    Intent returnIntent = new Intent();
                    // Callers read the value with this key; it is protected, so only this package
                    // and subclasses see the constant.
                    returnIntent.putExtra(EXTRA_FIELDNAME_BARCODE, barcode);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded on every resume, including returns from other apps, not only on first open.
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("BarcodeManualEntry");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to a click on the Up button (back arrow) in the action bar
            case android.R.id.home:
                // Leaving via the up arrow is treated the same as submitting an empty field.
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                // Return true to indicate this event has been handled, so do not propagate (further up the stack).
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    // endregion

}
