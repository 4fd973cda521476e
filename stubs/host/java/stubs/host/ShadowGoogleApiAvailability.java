/*
 * Stand-in for the Google Play services app on the device (not here: under Robolectric the availability check
 * answers 9, SERVICE_INVALID). A Robolectric shadow of GoogleApiAvailability that answers "available" (SUCCESS).
 */
package stubs.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored, and no installed-package or version check is made.
        return ConnectionResult.SUCCESS;
    }
}
