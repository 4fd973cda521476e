/*
 * Collects a manually typed latitude and longitude and hands them back to the calling activity as
 * a Location. Tapping OK validates latitude (-90 to 90) first, and checks longitude (-180 to 180)
 * only if latitude passed. The first bad field gets an error message and focus. On success the
 * activity returns RESULT_OK with the Location under the "location" extra and finishes, while the
 * toolbar's home button returns RESULT_CANCELED with no location.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.views.SFClearableEditText;

public class SFGeolocationEntryActivity
    extends SFSecureAppCompatActivity
{
  /**
   * Besides identifying the class, this string is the provider name given to the Location built on
   * OK.
   */
  private static final String TAG = SFGeolocationEntryActivity.class.getCanonicalName();

  // Constants
  protected static final String EXTRA_FIELDNAME_LOCATION = "location";

  // Fields
  private SFClearableEditText latitudeEntryTextView = null;
  private SFClearableEditText longitudeEntryTextView = null;
  private Button entryOkButton = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Inflate content and set title
    setContentView(R.layout.activity_geolocation_entry);
    setTitle(R.string.geolocationentry_activity_title);

    // Customize action bar (replace navigation '<' with cancel 'x')
    ActionBar actionBar = (new SFActivityHelper()).getActionBar(this);
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The home button shows a clear icon and acts as cancel, which onOptionsItemSelected
      // handles.
      actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
    }

    // Entry fields
    latitudeEntryTextView = findViewById(R.id.geolocation_latitude_entry_field);
    longitudeEntryTextView = findViewById(R.id.geolocation_longitude_entry_field);

    // Associate a click handler with the OK button
    entryOkButton = findViewById(R.id.geolocation_entry_ok);
    entryOkButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Reset errors
        latitudeEntryTextView.setError(null);
        longitudeEntryTextView.setError(null);

        // Validate fields
        String latitudeStr = latitudeEntryTextView.getText().toString().trim();
        String longitudeStr = longitudeEntryTextView.getText().toString().trim();
        // A non-null focusView means some field failed validation, so no result is returned.
        View focusView = null;
        double latitude = 0;
        try
        {
          latitude = Double.parseDouble(latitudeStr);
          // An out-of-range value is sent to the same catch as unparseable text, so "95" parses
          // but still shows the invalid-latitude error; empty text fails in parseDouble.
          if (latitude < -90 || latitude > 90)
          {
            throw new NumberFormatException();
          }
        }
        catch (NullPointerException npe)
        {
          latitudeEntryTextView.setError(getString(R.string.geolocationentry_activity_textfield_error_invalid_latitude));
          focusView = latitudeEntryTextView;
        }
        catch (NumberFormatException nfe)
        {
          latitudeEntryTextView.setError(getString(R.string.geolocationentry_activity_textfield_error_invalid_latitude));
          focusView = latitudeEntryTextView;
        }
        double longitude = 0;
        // Longitude is checked only when latitude passed, so at most one field shows an error per
        // tap.
        if (focusView == null)
        {
          try
          {
            longitude = Double.parseDouble(longitudeStr);
            if (longitude < -180 || longitude > 180)
            {
              throw new NumberFormatException();
            }
          }
          catch (NullPointerException | NumberFormatException e)
          {
            longitudeEntryTextView.setError(getString(R.string.geolocationentry_activity_textfield_error_invalid_longitude));
            focusView = longitudeEntryTextView;
          }
        }

        // Abort?
        if (focusView != null)
        {
          focusView.requestFocus();
        }
        else
        {
          // Create location
          Location manualLocation = new Location(TAG);
          manualLocation.setLatitude(latitude);
          manualLocation.setLongitude(longitude);

          // Return result
          Intent returnIntent = new Intent();
          returnIntent.putExtra(SFGeolocationEntryActivity.EXTRA_FIELDNAME_LOCATION, manualLocation);
          // The result is set before finish() so the caller receives it.
          setResult(RESULT_OK, returnIntent);
          SFGeolocationEntryActivity.this.finish();
        }
      }
    });
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Send Google Analytics hit
    SFApplication.getSharedInstance().getGATracker().sendActivityVisit("GeolocationManualEntry");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == android.R.id.home)
    {
      // Cancel, return result canceled
      Intent returnIntent = new Intent();
      // The intent carries no extra, so the caller sees a cancel without a location.
      setResult(RESULT_CANCELED, returnIntent);
      finish();

      return true;
    }

    // Call base class
    return super.onOptionsItemSelected(item);
  }
}
