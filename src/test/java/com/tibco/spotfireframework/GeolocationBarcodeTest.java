/*
 * Drives SFAnalysisViewActivity on the Fleet Tracking analysis through its geolocation and barcode
 * menu actions, including the answers to runtime permission requests and the entry screens they
 * lead to. The view is held in one ActivityController field, so the helpers can move it through
 * pause, stop, restart and resume around each child screen, as Android would. child takes the next
 * start request with a given request code and starts that screen. back hands the child's result to
 * the view, and assertPage reads the document property values out of the WebView with JavaScript.
 * The calls must come in the order open, menu, then answerPermission or child, then back and
 * resume.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.tibco.spotfireframework.appintegration.SFAppIntegrationDocumentProperties;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationDocumentProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import stubs.host.Analyses;
import stubs.host.Host;
import stubs.host.Launcher;

/**
 * Location and barcode values into the analysis view, with the Play services stand-in. Fleet Tracking's document has
 * the two Double location properties (0, 0) and the String barcode property ("").
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocationBarcodeTest {
    /**
     * Set by open(); every helper reads it, so open must run first in each test.
     */
    private ActivityController<SFAnalysisViewActivity> view;

    @Test
    public void geolocationWaitsForAFixThenTypedValuesReachThePageAndOffSendsZeros() throws Exception {
        open();
        menu(R.id.action_geolocation);
        answerPermission(88, Manifest.permission.ACCESS_FINE_LOCATION, true);
        // No fix comes (the Play services app is not here): after the code's 10 s wait it says so.
        AlertDialog dialog = dialog(15000);
        assertEquals("Your location is not available.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the dialog must lead to the manual geolocation entry screen.
        SFGeolocationEntryActivity entry = child(91, SFGeolocationEntryActivity.class);
        TextView latitude = entry.findViewById(R.id.geolocation_latitude_entry_field);
        TextView longitude = entry.findViewById(R.id.geolocation_longitude_entry_field);
        // 91 is out of range, so OK keeps the screen open and puts an error naming the allowed
        // range on the latitude field.
        latitude.setText("91");
        entry.findViewById(R.id.geolocation_entry_ok).performClick();
        assertEquals("Enter a latitude between -90 and 90", String.valueOf(latitude.getError()));
        // With a valid latitude the check moves on to the empty longitude.
        latitude.setText("59.32932356");
        entry.findViewById(R.id.geolocation_entry_ok).performClick();
        assertEquals("Enter a longitude between -180 and 180", String.valueOf(longitude.getError()));
        longitude.setText("18.0686");
        // With both values valid, OK finishes the entry screen, which back() asserts.
        entry.findViewById(R.id.geolocation_entry_ok).performClick();
        back(entry);
        resume();
        // The expected values are joined by a space, in the order of the names.
        assertPage("59.32932356 18.0686", "AppGeoLatitude", "AppGeoLongitude");
        // Choosing geolocation again switches it off, and both properties go back to 0.
        menu(R.id.action_geolocation);
        assertPage("0 0", "AppGeoLatitude", "AppGeoLongitude");
    }

    @Test
    public void barcodeCameraDeniedOffersEntryWhoseValueReachesThePageAndOffSendsEmpty() throws Exception {
        open();
        menu(R.id.action_scanbarcode);
        // Denying also sets the rationale flag, which makes the view explain before asking the
        // next time.
        answerPermission(89, Manifest.permission.CAMERA, false);
        SFBarcodeEntryActivity entry = child(90, SFBarcodeEntryActivity.class);
        // OK with an empty field finishes the entry with RESULT_CANCELED.
        entry.findViewById(R.id.barcode_entry_ok).performClick();
        back(entry);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        resume();
        menu(R.id.action_scanbarcode);
        // asked before and denied: the view explains first; Cancel goes to typing the value
        dialog(5000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        entry = child(90, SFBarcodeEntryActivity.class);
        ((TextView) entry.findViewById(R.id.barcode_entry_field)).setText(" ABC-123 ");
        entry.findViewById(R.id.barcode_entry_ok).performClick();
        back(entry);
        resume(); // the view reloads the page, which keeps the value
        assertPage("ABC-123", "AppMachineReadableCode");
        menu(R.id.action_scanbarcode);
        // Choosing the action a second time switches it off and empties the property.
        assertPage("", "AppMachineReadableCode");
    }

    @Test
    public void barcodeCameraGrantedOpensTheScannerAndBackReturnsNoValue() throws Exception {
        open();
        menu(R.id.action_scanbarcode);
        answerPermission(89, Manifest.permission.CAMERA, true);
        SFBarcodeScanActivity scanner = child(89, SFBarcodeScanActivity.class);
        // isShown is true only when the camera view and all of its parents are visible.
        assertTrue(scanner.findViewById(R.id.barcode_camera_view).isShown());
        scanner.onBackPressed();
        back(scanner);
        // Back from the scanner finishes it without a result intent.
        assertNull(shadowOf(scanner).getResultIntent());
    }

    @Test
    public void documentPropertiesWithoutValuesReadAsNullAndPrint() {
        // A property built without a value gives null, and fromJson of an object without
        // documentProperties prints that field as null.
        assertNull(new SFAppIntegrationDocumentProperty("AppGeoLatitude", "Double").getPropertyValue());
        assertEquals("{documentProperties: null}", SFAppIntegrationDocumentProperties.fromJson("{}").toString());
    }

    // Driving the screens as a user, and the lifecycle as Android does.

    private void open() throws Exception {
        Host.setUp();
        // Launcher.launch returns the first screen and Analyses.tap gives the intent for Fleet
        // Tracking; the view is set up under this test's own controller.
        view = Robolectric.buildActivity(SFAnalysisViewActivity.class, Analyses.tap(Launcher.launch(), "Fleet Tracking")).setup();
        Analyses.awaitMetadata(view.get());
    }

    /** Selects the action bar's menu item once it shows (the document properties have arrived). */
    private void menu(int id) throws Exception {
        Toolbar bar = find(view.get().getWindow().getDecorView());
        // Settles for up to 20 s of wall time until the item shows; the assert after the loop
        // fails clearly if it never does.
        for (long end = System.currentTimeMillis() + 20000; !bar.getMenu().findItem(id).isVisible() && System.currentTimeMillis() < end; ) {
            Launcher.settle();
        }
        assertTrue(bar.getMenu().findItem(id).isVisible());
        view.get().onOptionsItemSelected(bar.getMenu().findItem(id));
        Launcher.settle();
    }

    /** The system's permission dialog pauses the view; the answer comes before it resumes. */
    private void answerPermission(int request, String permission, boolean grant) throws Exception {
        // The view must have asked for exactly this permission before the answer is given.
        assertEquals(permission, shadowOf(view.get()).getLastRequestedPermission().requestedPermissions[0]);
        view.pause();
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(permission); else shadowOf(app).denyPermissions(permission);
        // The rationale flag is set to the opposite of the answer, so only a denial makes the view
        // explain before it asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        // The result is delivered while the view is paused and before it resumes, as on a device.
        view.get().onRequestPermissionsResult(request, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        resume();
    }

    private void resume() throws Exception {
        view.resume();
        Launcher.settle();
    }

    private static AlertDialog dialog(long millis) throws Exception {
        // Settles after each check until a dialog is showing or time runs out; the latest dialog
        // is returned even if it never showed, so the caller's assertions report it.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Launcher.settle()) {
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) break;
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the screen the view asked for with this request code; the view goes to the back. */
    private <T extends Activity> T child(int request, Class<T> type) throws Exception {
        Launcher.settle();
        ShadowActivity.IntentForResult started;
        // Drops earlier requests until one has the wanted code; started is null if none does.
        while ((started = shadowOf(view.get()).getNextStartedActivityForResult()) != null && started.requestCode != request) { }
        assertNotNull(started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, started.intent).setup().get();
        // The view is paused and stopped once the child is up, since it is now behind the child.
        view.pause().stop();
        return child;
    }

    /** The finished screen's result reaches the view, which comes to the front (resume() follows). */
    private void back(Activity child) throws Exception {
        assertTrue(child.isFinishing());
        // Restarting before the result and calling resume() after it places the view's
        // onActivityResult between restart and resume.
        view.restart();
        // The intent only names the child's class; the result code and data come from the child's
        // shadow.
        shadowOf(view.get()).receiveResult(new Intent(view.get(), child.getClass()),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Launcher.settle();
    }

    /** The document properties' values that the page holds (waits up to 20 s for them). */
    private void assertPage(String expected, String... names) throws Exception {
        String values = null;
        // Runs the script again until the values match or 20 s pass, because the page may update
        // later.
        for (long end = System.currentTimeMillis() + 20000; !expected.equals(values) && System.currentTimeMillis() < end; ) {
            AtomicReference<String> value = new AtomicReference<>();
            ((WebView) view.get().findViewById(R.id.webView)).evaluateJavascript("var v = {}; sfDocument.properties.forEach("
                    + "function (p) { v[p.name] = p.value; }); ['" + String.join("','", names) + "'].map(function (n) { return v[n]; }).join(' ')", value::set);
            Launcher.settle();
            // evaluateJavascript hands back a JSON string, so its quotes are stripped; null means
            // the callback has not run yet.
            values = value.get() == null ? null : value.get().replace("\"", "");
        }
        assertEquals(expected, values);
    }

    /**
     * Depth-first search of the view tree for the first Toolbar; returns null when there is none.
     */
    private static Toolbar find(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
