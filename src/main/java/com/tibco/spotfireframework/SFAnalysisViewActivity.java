/*
 * Hosts one analysis in a gesture-aware web view and keeps the native screen around it in step
 * with the page. onCreate reads the analysis item from the intent, installs the web view clients
 * and loads the analysis URL; when the page reports an analysis URL, ReadyStateTask polls it until
 * it is ready and then connects an SFAppIntegration, whose callbacks deliver metadata and document
 * properties. Metadata drives the colors, the page selector or history arrows, the page indicator
 * and which menu items are enabled. Three named document properties drive the geolocation and
 * barcode actions, which write values back through the same integration. Swipes, double taps and
 * the spinner request page or visual changes and wait on a CountDownLatch that the change
 * callbacks release; resume and reload paths reset the cached state and reapply the last location
 * or page once fresh properties arrive.
 */
package com.tibco.spotfireframework;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tibco.spotfireframework.adapters.SFAnalysisPageSelectorAdapter;
import com.tibco.spotfireframework.appintegration.SFAppIntegration;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationDocumentProperties;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationDocumentProperty;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationError;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationInterface;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationMetadata;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationNavigationMode;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationPage;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationPanelIdentifier;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionErrorType;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFFavorites;
import com.tibco.spotfireframework.models.SFRecents;
import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.utils.SFColorHelper;
import com.tibco.spotfireframework.utils.SFDrawableHelper;
import com.tibco.spotfireframework.utils.SFLatchWaiter;
import com.tibco.spotfireframework.utils.SFLatchWaiterInterface;
import com.tibco.spotfireframework.utils.URLHelper;
import com.tibco.spotfireframework.views.SFGestureWebView;
import com.tibco.spotfireframework.views.SFGestureWebViewInterface;
import com.tibco.spotfireframework.views.SFGestureWebViewIsReadyListener;
import com.tibco.spotfireframework.views.SFPageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the delegate of the app integration, the gesture web view, the page selector spinner,
 * the Google API client and the fused location provider. All of these callbacks arrive at this one
 * instance, so the shared state declared below is read and written from each of them, which is why
 * most of it is held in atomic wrappers.
 */
public class SFAnalysisViewActivity extends SFSecureAppCompatActivity
        implements SFAppIntegrationInterface, SFGestureWebViewInterface,
        AdapterView.OnItemSelectedListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Log tag, and also the source name given to every SFAppIntegrationError built in this class.
     */
    private static final String TAG = SFAnalysisViewActivity.class.getCanonicalName();

    /**
     * Intent extra holding the serialized SFAnalysisItem to open; onCreate casts it back, so a
     * sender must put an SFAnalysisItem under this key or the item stays null.
     */
    public static final String EXTRA_FIELDNAME_ANALYSIS = "analysis";
    /**
     * Only the presence of this extra is checked, never its value; when present, a successful
     * analysis load stores the recents activity as the startup activity.
     */
    public static final String EXTRA_FIELDNAME_FROMLIBRARY = "fromlibrary";

    /**
     * Used as the auto-hide delay for the loading spinner after actions whose completion may never
     * be reported, so the spinner clears itself after at most this time.
     */
    private static final int MAX_PROGRESS_DISPLAY_TIME = 5000; // milliseconds
    /**
     * Passed to SFLatchWaiter while a page or visual change waits for onPageCollectionChanged or
     * onActiveVisualChanged to confirm it.
     */
    private static final int MAX_PAGE_CHANGE_TIME = 10; // seconds
    /**
     * Passed to SFLatchWaiter while one location fix is awaited; when the waiter reports a timeout
     * the user is offered manual entry.
     */
    private static final int MAX_GEOLOCATION_REQUEST_TIME = 10; // seconds
    /**
     * Fraction of the screen width the web view is pushed before springing back when no further
     * page exists; on a 1080 px wide display that is 216 px.
     */
    private static final float PAGE_SWIPE_BOUNCE_PAGE_PERCENTAGE = 0.2f; // 20%
    private static final int PAGE_SWIPE_BOUNCE_DURATION_MILLISECONDS = 250; // milliseconds
    private static final int PAGE_SWIPE_DURATION_MILLISECONDS = 300; // milliseconds
    /**
     * Spacing handed to the page indicator once in onCreate.
     */
    private static final int PAGE_INDICATOR_DOT_SPACING = 5;
    /**
     * The indicator stays fully visible for this delay and then fades over
     * PAGE_INDICATOR_FADE_OUT_TIME_MILLISECONDS, so it disappears five seconds after its last
     * update.
     */
    private static final int PAGE_INDICATOR_FADE_OUT_DELAY_MILLISECONDS = 4000; // milliseconds
    private static final int PAGE_INDICATOR_FADE_OUT_TIME_MILLISECONDS = 1000; // milliseconds

    /**
     * Request code of the OAuth2 activity; a RESULT_OK for it clears the paused flag and reloads
     * the analysis.
     */
    private static final int OAUTH2_AUTH_REQUEST = 9995;

    private static final String ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_NAME =
            Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Request code for the location permission request; onConnectionFailed also passes it when
     * starting a Play services resolution.
     */
    private static final int ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_ID = 88;

    /**
     * Request code of the manual geolocation entry activity, whose result carries a Location under
     * the extra name location.
     */
    private static final int ANALYSIS_VIEW_ENTER_GEOLOCATION_ACTIVITY = 91;

    private static final int INFO_POPUP_WINDOW_ELEVATION = 5; // dp
    /**
     * Alpha passed to applyDimmedBackground behind the info popup, both when it opens and when the
     * dim is redone after a rotation.
     */
    private static final float INFO_POPUP_WINDOW_DIMMED_BACKGROUND_ALPHA = 0.5f;

    private static final String ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_NAME =
            Manifest.permission.CAMERA;

    /**
     * Request code for the camera permission request and also for the barcode scan activity;
     * onActivityResult reads a barcode extra for it.
     */
    private static final int ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_ID = 89;

    /**
     * Request code of the manual barcode entry activity, whose result is handled exactly like a
     * scan.
     */
    private static final int ANALYSIS_VIEW_ENTER_BARCODE_ACTIVITY = 90;

    /**
     * Name and type pair used to look up the two numeric document properties; the geolocation
     * action appears only when the analysis defines both with the Double type.
     */
    private static final String PROPERTY_NAME_GEO_LATITUDE = "AppGeoLatitude";
    private static final String PROPERTY_NAME_GEO_LONGITUDE = "AppGeoLongitude";
    private static final String PROPERTY_TYPE_GEO = "Double";

    /**
     * The barcode action is offered only when the analysis defines a String property with this
     * name.
     */
    private static final String PROPERTY_NAME_BARCODE = "AppMachineReadableCode";
    private static final String PROPERTY_TYPE_BARCODE = "String";

    /**
     * Authority passed to FileProvider.getUriForFile when handing the shared screenshot and the
     * exported PDF to other apps.
     */
    private static final String FILE_PROVIDER_AUTHORITY =
            "com.tibco.spotfireframework.fileprovider";

    /**
     * Both files are written to an images folder under the app files directory with these fixed
     * names, so each new share or export replaces the previous file.
     */
    private static final String FILE_PROVIDER_IMAGE_NAME = "latest_clip_image.jpg";
    private static final String FILE_PROVIDER_PATH_IMAGES = "images";
    private static final String FILE_PROVIDER_PDF_NAME = "latest_pdf_export.pdf";

    /**
     * Analysis being shown, taken from the intent in onCreate; loading, sharing, copying,
     * favorites and reloads all read it.
     */
    private SFAnalysisItem analysisItem = null;
    /**
     * Current bridge to the page; openAnalysis replaces it on every load, ReadyStateTask creates
     * one if it is still null, and onPause disconnects it. Null before the first load has started.
     */
    private AtomicReference<SFAppIntegration> appIntegrationRef = new AtomicReference<>(null);
    /**
     * Last metadata received from the page. Null means no page state is known yet, which disables
     * bookmark, filter, share and copy in the menu and makes most navigation methods return early.
     */
    private AtomicReference<SFAppIntegrationMetadata> latestMetadataRef =
            new AtomicReference<>(null);

    /**
     * Last set of activity-specific document properties; while it is null, onMetadata asks the
     * page for them and the geolocation and barcode actions stay hidden.
     */
    private AtomicReference<SFAppIntegrationDocumentProperties> latestDocumentPropertiesRef =
            new AtomicReference<>(null);

    private SFGestureWebView webView = null;
    private ImageView analysisLoadingView = null;
    private ProgressBar analysisLoadingProgress = null;
    private TextView analysisLoadingPrompt = null;
    private SFActivityHelper activityHelper = new SFActivityHelper();
    private SFDrawableHelper drawableHelper = new SFDrawableHelper();
    private WebViewClient webViewClient = null;
    private WebChromeClient webChromeClient = null;
    private boolean loadedFromLibrary = false;
    /**
     * Optional listener, set through setTestDelegate, that receives each app integration callback
     * after this activity has handled it.
     */
    private SFAppIntegrationInterface testDelegate = null;
    private PopupWindow infoPopupWindow = null;
    /**
     * Spinner in the action bar, created only for tab navigation with more than one page;
     * showAppropriateNavigation resets it to null before rebuilding, so a stale spinner is never
     * updated.
     */
    private AppCompatSpinner pageSelector = null;
    private ImageButton historyBackButton = null;
    private ImageButton historyForwardButton = null;
    private SFPageIndicator pageIndicator = null;
    private ObjectAnimator pageIndicatorAnimatorFadeOut = null;
    /**
     * Set once showAppropriateNavigation has built the action bar for the current load, so later
     * metadata only refreshes it; resetAnalysisState clears it to force a rebuild.
     */
    private AtomicBoolean updatedNavigationControls = new AtomicBoolean(false);
    /**
     * A count of 0 means no page change is pending. swipeView and onItemSelected replace it with a
     * latch of count 1, and onPageCollectionChanged or onActiveVisualChanged count it down, which
     * lets the next request through.
     */
    private CountDownLatch isRequestingPageChange = new CountDownLatch(0);
    /**
     * Same pattern for location: count 1 while a fix is awaited, released by
     * updateGeoLocationPropertiesFromLastLocation so the waiter in requestCurrentGeolocation ends
     * early.
     */
    private CountDownLatch isRequestingGeolocation = new CountDownLatch(0);
    private GoogleApiClient googleApiClient = null;
    private LocationRequest locationRequest = null;
    /**
     * At most one dialog is tracked; presentAlertDialog closes the previous one before creating
     * another, and onStop closes it.
     */
    private SFAlertDialog alertDialog = null;
    /**
     * True between asking for a permission and receiving its result, so onPause keeps the location
     * client connected while the system permission dialog covers this activity.
     */
    private AtomicBoolean isRequestingPermissions = new AtomicBoolean(false);
    /**
     * Colors derived from the page colors by computeUIColors; while a value is null the element it
     * styles keeps its default look.
     */
    private AtomicReference<Integer> actionBarColorRef = new AtomicReference<>(null);
    private AtomicReference<Integer> actionBarIconColorRef = new AtomicReference<>(null);
    private AtomicReference<Integer> pageIndicatorColorRef = new AtomicReference<>(null);
    private AtomicReference<Integer> actionBarTextColorRef = new AtomicReference<>(null);
    private AtomicReference<Integer> activityViewBackgroundColorRef = new AtomicReference<>(null);
    private AtomicReference<Integer> progressBarColorRef = new AtomicReference<>(null);
    /**
     * Set when the page has delivered metadata; onResume and reloadAnalysis reload only after
     * that, and openAnalysis clears it again for each new load.
     */
    private AtomicBoolean webviewSuccessfullyLoadedRef = new AtomicBoolean(false);

    /**
     * Running readiness poller, if any; load errors, login redirects and onPause cancel it through
     * this reference.
     */
    private AtomicReference<ReadyStateTask> readyStateTask =
            new AtomicReference<ReadyStateTask>();
    /**
     * Latest location from the fused provider or from the manual entry activity; turning
     * geolocation off clears it.
     */
    private AtomicReference<Location> lastLocationRef = new AtomicReference<Location>(null);
    /**
     * When true, the next document properties received write the last location back;
     * resetAnalysisState sets it so a reloaded page gets the location again.
     */
    private AtomicBoolean setLastLocationRef = new AtomicBoolean(false);
    /**
     * Marks a location that has not yet been written to the document; cleared once it has been
     * sent.
     */
    private AtomicBoolean lastLocationChangedRef = new AtomicBoolean(false);

    /**
     * True between onPause and onResume; reloads, dialogs and external browser launches are
     * skipped while it is set.
     */
    private AtomicBoolean activityPaused = new AtomicBoolean(false);
    /**
     * Page index last requested by a swipe or the selector; -1 means none was requested, so no
     * page is restored after a reload.
     */
    private AtomicLong lastActivePageIndex = new AtomicLong(-1);
    /**
     * When true, a later document properties delivery moves the page back to lastActivePageIndex;
     * set by resetAnalysisState and cleared after one attempt.
     */
    private AtomicBoolean setLastActivePageRef = new AtomicBoolean(false);

    /**
     * Polls the page on a background thread until it reports ready, then connects the app
     * integration on the UI thread. It holds the activity only weakly, so a running poll does not
     * keep a finished activity reachable, and it records the last failure for onPostExecute to
     * log.
     */
    private static class ReadyStateTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<SFAnalysisViewActivity> activityWeakReference = null;
        /**
         * Last failure seen by the polling loop; onPostExecute logs it when the result is false.
         */
        private final AtomicReference<SFAppIntegrationError> error =
                new AtomicReference<>(null);

        ReadyStateTask(SFAnalysisViewActivity activity) {
            super();
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * No-argument execute that forwards to the varargs form, so callers need not pass an empty
         * Void array.
         */
        @SuppressLint("NewApi")
        public void execute() {
            super.execute();
        }

        /**
         * Each iteration posts isReady to the main thread, since the web view must be used there,
         * and waits up to 2000 ms for the answer. A true answer ends the loop; a false answer
         * sleeps 2000 ms and tries again; a timeout or an interruption records an error and tries
         * again at once. Only readiness or cancellation ends the loop, so the result is false only
         * after a cancel or when no web view exists.
         */
        protected Boolean doInBackground(Void... params) {

            // Reads the web view through the weak reference; a collected activity and a missing
            // view both end the task with false.
            SFGestureWebView webView = activityWeakReference.get() == null ? null :
                    activityWeakReference.get().webView;

            if (webView == null) {
                error.set(new SFAppIntegrationError(TAG, "ReadyStateTask.doInBackground",
                        "invalid webview passed to async task"));
                return false;
            }

            long iterations = 0;
            // Written by the main-thread callback and read here after the latch, so it must be
            // safe to share between the two threads.
            final AtomicBoolean isReady = new AtomicBoolean(false);

            while (true) {

                SFApplication.getSharedInstance().getLog().info(
                        TAG, "ReadyStateTask.doInBackground: readystate iteration %d", iterations);

                // cancel(true) from onPause or a load error interrupts the sleep or await below,
                // and this check then ends the loop on the next pass.
                if (isCancelled()) {
                    error.set(new SFAppIntegrationError(TAG, "ReadyStateTask.doInBackground",
                            "task cancelled - bailing out"));
                    SFApplication.getSharedInstance().getLog().warn(
                            TAG, "ReadyStateTask.doInBackground: task cancelled - bailing out.");
                    break;
                }

                // A fresh latch for every iteration, so a late answer from an earlier round counts
                // down its own latch and cannot release this one.
                final CountDownLatch latch = new CountDownLatch(1);
                final SFGestureWebView theWebView = webView;

                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        theWebView.isReady(new SFGestureWebViewIsReadyListener() {
                            @Override
                            public void readyResponse(String readyResponse) {
                                SFApplication.getSharedInstance().getLog().info(
                                        TAG, "ReadyStateTask.doInBackground: isReady() = %s",
                                        readyResponse);
                                // Only the text true, in any letter case, counts as ready; null or
                                // any other answer leaves the flag unchanged.
                                if (Boolean.parseBoolean(readyResponse))
                                    isReady.set(true);
                                latch.countDown();
                            }
                        });
                    }
                });

                try {
                    SFApplication.getSharedInstance().getLog().info(
                            TAG, "ReadyStateTask.doInBackground: waiting 1 second...");
                    // Returns false when 2000 ms pass without an answer; that case does not sleep
                    // before the next try.
                    boolean completed = latch.await(2000, TimeUnit.MILLISECONDS);
                    if (!completed) {
                        error.set(new SFAppIntegrationError(TAG, "ReadyStateTask.doInBackground",
                                "timed out"));
                        SFApplication.getSharedInstance().getLog().error(
                                TAG, error.get().getMessage(), error.get());
                    }
                    else {
                        if (isReady.get())
                            break;
                        else
                            Thread.sleep(2000);
                    }
                }
                catch (InterruptedException e) {
                    error.set(new SFAppIntegrationError(TAG, "ReadyStateTask.doInBackground",
                            "waiting interruped", e));
                    SFApplication.getSharedInstance().getLog().error(
                            TAG, error.get().getMessage(), error.get());
                }

                iterations++;
            }

            // True only when the loop ended on a ready answer.
            return isReady.get();
        }

        /**
         * Runs on the UI thread, and AsyncTask does not call it for a cancelled task. On success
         * it keeps the integration created by openAnalysis, or creates one if none exists, then
         * connects it to the current web view with this activity as delegate; on failure it logs
         * the recorded error.
         */
        protected void onPostExecute(Boolean result) {
            if (activityWeakReference.get() != null) {
                if (result) {
                    if (activityWeakReference.get().appIntegrationRef.get() == null) {
                        SFApplication.getSharedInstance().getLog().warn(
                                TAG, "ReadyStateTask.onPostExecute: initializing appintegration connection");
                        activityWeakReference.get().appIntegrationRef.set(
                                new SFAppIntegration(
                                        activityWeakReference.get().webView,
                                        activityWeakReference.get()));
                    }
                    activityWeakReference.get().appIntegrationRef.get().connect(
                            activityWeakReference.get().webView, activityWeakReference.get());
                }
                else {
                    SFApplication.getSharedInstance().getLog().error(
                            TAG, error.get().getMessage(), error.get());
                }
            }
            else {
                SFApplication.getSharedInstance().getLog().error(
                        TAG, "ReadyStateTask.onPostExecute: activity reference invalid");
            }
        }
    }

    /**
     * Returns null before openAnalysis has run its UI-thread part.
     */
    public SFAppIntegration getAppIntegration() {
        return appIntegrationRef.get();
    }

    /**
     * Each app integration callback forwards to this delegate after the activity's own handling;
     * null turns forwarding off.
     */
    public void setTestDelegate(SFAppIntegrationInterface delegate) {
        testDelegate = delegate;
    }

    /**
     * Starts a fresh load: clears the success flag, shows the three loading overlays, replaces the
     * integration with a new one bound to the web view, and loads the analysis URL with the
     * customization options from resources appended. The work is posted to the UI thread so the
     * method can be called from callbacks on other threads. A null item shows the overlays but
     * loads nothing.
     */
    public void openAnalysis(final SFAnalysisItem analysisItem) {
        webviewSuccessfullyLoadedRef.set(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAnalysisLoadingView(true);
                showAnalysisLoadingPrompt(true);
                showAnalysisLoadingProgress(true);
                // A new integration for each load, so nothing from the previous page is reused;
                // ReadyStateTask connects it once the page is ready.
                appIntegrationRef.set(
                        new SFAppIntegration(webView, SFAnalysisViewActivity.this));
                if (analysisItem != null) {
                    String url = analysisItem.getUrl().toString();
                    String customQueryParameters = SFApplication.getSharedInstance().getResources().
                            getString(R.string.analysis_loading_customization_options);
                    // Appended as is to the item URL, with no separator added.
                    if (customQueryParameters != null)
                        url += customQueryParameters;
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Called again each time supportInvalidateOptionsMenu runs, which the metadata, property and
     * connection callbacks trigger, so every item's state is recomputed from latestMetadataRef and
     * latestDocumentPropertiesRef. Items that need the page stay disabled or hidden until metadata
     * and properties arrive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionmenu_analysisview, menu);

        // info
        MenuItem item_info = menu.findItem(R.id.action_info);
        if (item_info != null) {
            updateMenuItemWithIcon(item_info, R.string.actionmenuitem_info, R.drawable.ic_info);
        }

        // bookmarks
        MenuItem item_bookmarks = menu.findItem(R.id.action_bookmark);
        if (item_bookmarks != null) {
            updateMenuItemWithIcon(
                    item_bookmarks, R.string.actionmenuitem_bookmark, R.drawable.ic_bookmark);
            item_bookmarks.setEnabled(latestMetadataRef.get() != null);
            item_bookmarks.setChecked(isPanelVisible(SFAppIntegrationPanelIdentifier.BOOKMARKS));
        }

        // filter
        MenuItem item_filter = menu.findItem(R.id.action_filter);
        if (item_filter != null) {
            updateMenuItemWithIcon(item_filter, R.string.actionmenuitem_filter, R.drawable.ic_filter);
            item_filter.setEnabled(latestMetadataRef.get() != null);
            item_filter.setChecked(isPanelVisible(SFAppIntegrationPanelIdentifier.FILTER));
        }

        // geolocation support
        SFAppIntegrationDocumentProperty latitudeProperty = null;
        SFAppIntegrationDocumentProperty longitudeProperty = null;
        if (latestDocumentPropertiesRef.get() != null)
            latitudeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_GEO_LATITUDE, PROPERTY_TYPE_GEO);

        if (latestDocumentPropertiesRef.get() != null)
            longitudeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_GEO_LONGITUDE, PROPERTY_TYPE_GEO);

        // Geolocation needs both properties in the document and Google Play services on the
        // device; without either the item is hidden.
        boolean hasLatitudeLongitude = (latitudeProperty != null && longitudeProperty != null);
        boolean hasPlayServices =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext()) == ConnectionResult.SUCCESS;
        boolean hasGeolocation = hasLatitudeLongitude && hasPlayServices;
        // On means the latitude holds a Double and latitude or longitude is non-zero. For example
        // 0.0 and 0.0 count as off, while 0.0 and 12.5 count as on. The latitude's class is
        // checked before its cast, and the longitude is expected to hold a Double as well.
        boolean hasGeolocationEnabled = hasGeolocation &&
                (latitudeProperty.getPropertyValue() != null &&
                 latitudeProperty.getPropertyValue()
                         .getClass().isAssignableFrom(Double.class)) &&
                (((Double)latitudeProperty.getPropertyValue()).doubleValue() != 0 ||
                 ((Double)longitudeProperty.getPropertyValue()).doubleValue() != 0);

        MenuItem item_geolocation = menu.findItem(R.id.action_geolocation);
        if (item_geolocation != null) {
            // While geolocation is on the off icon is shown, and while it is off the on icon,
            // matching what a tap will do in toggleGeolocation.
            item_geolocation.setIcon(hasGeolocationEnabled ?
                    R.drawable.ic_geolocation_off : R.drawable.ic_geolocation_on);
            Drawable drawable = item_geolocation.getIcon();
            drawableHelper.tintDrawable(actionBarIconColorRef.get(), drawable);
            item_geolocation.setVisible(hasGeolocation);
        }

        // barcode scan support
        SFAppIntegrationDocumentProperty barcodeProperty = null;
        if (latestDocumentPropertiesRef.get() != null)
            barcodeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_BARCODE, PROPERTY_TYPE_BARCODE);
        boolean hasPlayServicesBarcode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                        getApplicationContext()) == ConnectionResult.SUCCESS;
        // Hidden unless the document defines the barcode property and Play services are available;
        // a non-empty value counts as set and shows the off icon, the same way toggleBarcodeScan
        // decides to clear it.
        boolean hasBarcode = (barcodeProperty != null) && hasPlayServicesBarcode;
        boolean hasBarcodeEnabled = (hasBarcode &&
                !TextUtils.isEmpty(((String)barcodeProperty.getPropertyValue())));

        MenuItem item_scanbarcode = menu.findItem(R.id.action_scanbarcode);
        if (item_scanbarcode != null) {
            item_scanbarcode.setIcon(hasBarcodeEnabled ?
                    R.drawable.ic_barcode_scan_off : R.drawable.ic_barcode_scan_on);
            Drawable drawable = item_scanbarcode.getIcon();
            drawableHelper.tintDrawable(actionBarIconColorRef.get(), drawable);
            item_scanbarcode.setVisible(hasBarcode);
        }

        // manual refresh support
        MenuItem item_manualRefresh = menu.findItem(R.id.action_manualdatarefresh);
        if (item_manualRefresh != null) {
            Drawable drawable = item_manualRefresh.getIcon();
            drawableHelper.tintDrawable(actionBarIconColorRef.get(), drawable);
            // Shown only when the latest metadata asks for manual refresh;
            // onManualRefreshEnabledChanged and the snackbar action change that flag and rebuild
            // the menu.
            item_manualRefresh.setVisible(latestMetadataRef.get() != null ?
                    latestMetadataRef.get().shouldShowManualRefresh() : false);
        }

        // share
        MenuItem item_share = menu.findItem(R.id.action_share);
        if (item_share != null) {
            updateMenuItemWithIcon(
                    item_share, R.string.actionmenuitem_share, R.drawable.ic_share);
            item_share.setEnabled(latestMetadataRef.get() != null);
        }

        // copy to clipboard
        MenuItem item_copy = menu.findItem(R.id.action_copy);
        if (item_copy != null) {
            updateMenuItemWithIcon(
                    item_copy, R.string.actionmenuitem_copy, R.drawable.ic_content_copy);
            item_copy.setEnabled(latestMetadataRef.get() != null);
        }

        // favorites
        MenuItem item_addremovefavorites = menu.findItem(R.id.action_addremovefavorites);
        if (item_addremovefavorites != null) {
            // Membership is looked up by the analysis uid; a collection error leaves isMember
            // false, so the item then offers adding.
            boolean isMember = false;
            SFFavorites favorites = new SFFavorites();
            try {
                isMember = favorites.get(analysisItem.getUid()) != null;
            }
            catch(SFCollectionError e) {
                // do nothing
            }
            updateMenuItemWithIcon(item_addremovefavorites, isMember ?
                            R.string.actionmenuitem_removefromfavorites :
                            R.string.actionmenuitem_addtofavorites,
                    isMember ?
                            R.drawable.ic_star_filled_grey :
                            R.drawable.ic_star_grey);
        }

        return true;
    }

    /**
     * Back first leaves a maximized visual, as the up button does, and only otherwise closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (isVisualMaximized()) {
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "Visuals", "UnMaximize", null);
            appIntegrationRef.get().unmaximizeVisual();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Every handled item returns true so the framework does not process it further; unknown ids
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up behaves like back: it unmaximizes when a visual is maximized and otherwise
            // finishes directly, without going through onBackPressed.
            if (isVisualMaximized()) {
                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                        "Analysis", "Visuals", "UnMaximize", null);
                appIntegrationRef.get().unmaximizeVisual();
            }
            else {
                finish();
            }
            return true;
        }
        else if (id == R.id.action_info) {
            showAnalysisInfo();
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "Info", null, null);
            return true;
        }
        else if (id == R.id.action_bookmark) {
            // Toggles from the visibility last reported in metadata; the menu check mark follows
            // only when onPanelVisibilityChanged delivers new metadata and rebuilds the menu.
            // Without an integration only the usage event is sent.
            boolean panelVisible = isPanelVisible(SFAppIntegrationPanelIdentifier.BOOKMARKS);
            if (appIntegrationRef.get() != null) {
                appIntegrationRef.get().setPanelVisibility(
                        SFAppIntegrationPanelIdentifier.BOOKMARKS, !panelVisible);
            }
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "BookmarksPanel", panelVisible ? "off" : "on", null);
            return true;
        }
        else if (id == R.id.action_filter) {
            boolean panelVisible = isPanelVisible(SFAppIntegrationPanelIdentifier.FILTER);
            if (appIntegrationRef.get() != null) {
                appIntegrationRef.get().setPanelVisibility(
                        SFAppIntegrationPanelIdentifier.FILTER, !panelVisible);
            }
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "FilterPanel", panelVisible ? "off" : "on", null);
            return true;
        }
        else if (id == R.id.action_copy) {
            // Copies the analysis URL as plain text, with the analysis title as the clip label.
            ClipboardManager clipboard =
                    (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(
                    analysisItem.getTitle(), analysisItem.getUrl().toString());
            clipboard.setPrimaryClip(clip);
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "Copy", null, null);
            return true;
        }
        else if (id == R.id.action_share) {

            // The share intent is built asynchronously, so the chooser opens from this listener on
            // the main thread after the screenshot file has been written.
            getShareIntent(new SFAnalysisViewActivityShareInterface() {
                @Override
                public void onShareIntent(Intent intent) {
                    startActivity(Intent.createChooser(
                            intent, getString(R.string.actionmenuitem_share)));
                    SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                            "Analysis", "Share", null, null);
                }
            });
            return true;
        }
        else if (id == R.id.action_geolocation) {
            toggleGeolocation();
            return true;
        }
        else if (id == R.id.action_scanbarcode) {
            toggleBarcodeScan();
            return true;
        }
        else if (id == R.id.action_manualdatarefresh) {
            handleManualDataRefreshAction();
            return true;
        }
        else if (id == R.id.action_addremovefavorites) {
            // Looks up membership, then removes or adds and confirms with a snackbar. On a
            // collection error the method returns before touching the label. Otherwise the label
            // and icon flip: after removing they offer adding again, and after adding they offer
            // removing.
            boolean isMember = false;
            SFFavorites favorites = new SFFavorites();
            try {
                isMember = favorites.get(analysisItem.getUid()) != null;
                if (isMember)
                    favorites.remove(analysisItem);
                else
                    favorites.add(analysisItem);

                activityHelper.showSnackbar(this,
                        SFApplication.getSharedInstance().getSFResources().getString(isMember
                                ? "analysis_removefromfavorites_snackbar_message" :
                                "analysis_addtofavorites_snackbar_message"));
            }
            catch(SFCollectionError e) {
                // nothing changed, so the label keeps its state
                return true;
            }

            updateMenuItemWithIcon(item, isMember ?
                            R.string.actionmenuitem_addtofavorites :
                            R.string.actionmenuitem_removefromfavorites,
                    isMember ?
                            R.drawable.ic_star_grey :
                            R.drawable.ic_star_filled_grey);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the layout and views are bound, the location client and request are built,
     * the analysis is read from the intent, both web view clients are installed, and only then is
     * the analysis loaded, so every load event reaches the handlers defined here. The location
     * client itself is connected later, in onResume.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "RequiresApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityPaused.set(false);

        // Disables the window transition animation when this activity appears.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_analysisview);

        // setup being an API client for location services
        googleApiClient = new GoogleApiClient.Builder(this).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(LocationServices.API).
                build();

        // High-accuracy request that ends after one fix, with a 10 s preferred and 1 s fastest
        // interval; requestCurrentGeolocation reuses it for every geolocation request.
        locationRequest = LocationRequest.create().
                setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                setInterval(10 * 1000).
                setFastestInterval(1 * 1000).
                setNumUpdates(1);

        // allow up navigation
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // parse intent to retrieve the analysis we should load
        Intent intent = getIntent();
        // With no intent or no extra, analysisItem stays null, no title is set and openAnalysis
        // loads nothing.
        if (intent != null) {

            // populate analysis
            analysisItem = (SFAnalysisItem)intent.getSerializableExtra(EXTRA_FIELDNAME_ANALYSIS);

            // retrieve flag for whether we were loaded from library
            loadedFromLibrary = intent.hasExtra(EXTRA_FIELDNAME_FROMLIBRARY);
        }

        if (analysisItem != null)
            setTitle(analysisItem.getTitle());

        // webview
        webView = findViewById(R.id.webView);
        // Swipe and double-tap gestures from the web view arrive in onSwipeLeft, onSwipeRight and
        // onDoubleTapAt.
        webView.setDelegate(this);

        // overlays
        analysisLoadingView = findViewById(R.id.analysis_loading_image);
        analysisLoadingProgress = findViewById(R.id.analysis_loading_progress);
        analysisLoadingPrompt = findViewById(R.id.analysis_loading_prompt);

        // page indicator
        pageIndicator = findViewById(R.id.analysis_page_indicator);
        pageIndicator.setPageDotSpacing(PAGE_INDICATOR_DOT_SPACING);

        // init webview client handler
        webViewClient = new WebViewClient() {

            // This overload is called for errors on subresources as well as on the main page; any
            // of them hides the loading overlays, cancels the readiness poll and offers a retry
            // dialog whose accept restarts the load through openAnalysis.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(webView, request, error);
                // WebResourceError.getDescription needs API 23, so older devices log the error
                // object itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SFApplication.getSharedInstance().getLog().error(
                            TAG, "WebViewClient: onReceivedError (%s)", error.getDescription());
                }
                else {
                    SFApplication.getSharedInstance().getLog().error(
                            TAG, "WebViewClient: onReceivedError (%s)", error);
                }
                showAnalysisLoadingProgress(false);
                showAnalysisLoadingPrompt(false);
                showAnalysisLoadingView(false);
                if (readyStateTask.get() != null) {
                    SFApplication.getSharedInstance().getLog().warn(
                            TAG, "WebViewClient: onReceivedError - cancelling ReadyStateTask if running.");
                    readyStateTask.get().cancel(true);
                }
                presentAlertDialog(
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_webview_load_failed_title"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_webview_load_failed_message"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_webview_load_failed_okcaption"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_webview_load_failed_cancelcaption"),
                        new SFAlertDialogInterface() {
                            @Override
                            public void onAccept() {
                                openAnalysis(analysisItem);
                            }

                            @Override
                            public void onCancel() {
                                // do nothing
                            }
                        });
            }

            // Pre-Nougat path: the string overload carries no gesture information, so
            // disallowLoadingOfUrl gets false and every listed server path loads in place. The
            // version check prevents a second check on Nougat and later, where the request
            // overload below calls super, which lands here.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    SFApplication.getSharedInstance().getLog().info(
                            TAG, "WebViewClient: shouldOverrideUrlLoading - url = %s.", url);
                    if (disallowLoadingOfUrl(view, url, false))
                        return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                SFApplication.getSharedInstance().getLog().info(
                        TAG, "WebViewClient: shouldOverrideUrlLoading - request = %s.",
                        request.getUrl().toString());
                Uri url = request.getUrl();
                String urlString = url == null ? null : url.toString();
                // A null URI becomes a null string, which disallowLoadingOfUrl blocks.
                if (disallowLoadingOfUrl(view, urlString, request.hasGesture()))
                    return true;
                return super.shouldOverrideUrlLoading(view, request);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SFApplication.getSharedInstance().getLog().info(
                        TAG, "WebViewClient: onPageStarted - starting to load '%s'", url);
            }

            // Sorts the finished URL into three cases with URLHelper: an error page hides the
            // overlays and cancels the poll; an analysis page hides them, records the analysis in
            // recents and starts a new ReadyStateTask; any other page is only logged, unless it is
            // a tool result, whose URL is downloaded as a PDF.
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                SFApplication.getSharedInstance().getLog().info(
                        TAG, "WebViewClient: onPageFinished - finished loading '%s'", url);
                if (URLHelper.isErrorUrl(url)) {
                    showAnalysisLoadingProgress(false);
                    showAnalysisLoadingView(false);
                    showAnalysisLoadingPrompt(false);
                    SFApplication.getSharedInstance().getLog().error(
                            TAG, "WebViewClient: onPageFinished - content url: '%s' is an error page.", url);
                    if (readyStateTask.get() != null) {
                        SFApplication.getSharedInstance().getLog().warn(
                                TAG, "WebViewClient: onPageFinished - cancelling ReadyStateTask if running.");
                        readyStateTask.get().cancel(true);
                    }
                }
                else if (URLHelper.isAnalysisUrl(url)) {
                    showAnalysisLoadingProgress(false);
                    showAnalysisLoadingView(false);
                    showAnalysisLoadingPrompt(false);
                    try {
                        new SFRecents().addToRecents(analysisItem);
                    }
                    catch (SFCollectionError e) {
                        SFApplication.getSharedInstance().getLog().error(
                                TAG, "WebViewClient: onPageFinished - failed to add selected analysis to recents collection", e);
                    }
                    // When opened from the library, the next app start goes to the recents screen.
                    if (loadedFromLibrary) {
                        SFApplication.getSharedInstance().getSFSettings().putString(
                                "startup_activity",
                                SFRecentsActivity.class.getCanonicalName());
                    }

                    // start ready state task
                    readyStateTask.set(new ReadyStateTask(SFAnalysisViewActivity.this));
                    // An AsyncTask instance can run only once, so each analysis load gets its own
                    // task, stored first so error handlers and onPause can cancel it.
                    readyStateTask.get().execute();
                }
                else {
                    SFApplication.getSharedInstance().getLog().warn(
                            TAG, "WebViewClient: onPageFinished - content url: '%s' not for an analysis.", url);
                    if (URLHelper.isToolResultUrl(url)) {
                        shareExportedPDFFromUrl(url);
                    }
                }
            }

            // Certificate errors are decided once per library connection: the first error asks the
            // user and records that a prompt happened, and later errors proceed or cancel from the
            // connection's stored permission. Without an active connection the default handling
            // runs, which cancels the load.
            public void onReceivedSslError(
                    final WebView view, final SslErrorHandler handler, final SslError error) {
                final SFLibraryConnection connection =
                        SFApplication.getSharedInstance().
                        getConnectionManager().getActiveConnection();

                if (connection == null) {
                    SFApplication.getSharedInstance().getLog().error(TAG,
                            "WebViewClient.onReceivedSslError(): no active connection found for (%s).",
                            analysisItem.getUrlServer().toString());
                    super.onReceivedSslError(view, handler, error);
                }
                else {
                    if (connection.wasPromptedForInvalidCertificate()) {
                        if (connection.isAllowedInvalidCertifiates())
                            handler.proceed();
                        else
                            handler.cancel();
                    }
                    else {
                        // Recorded before the dialog shows, so further errors arriving while it is
                        // open take the stored-decision branch instead of opening a second dialog.
                        connection.setPromptedForInvalidCertificate(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SFAnalysisViewActivity.this);
                        // Only the buttons close it, so the handler always gets an answer.
                        builder.setCancelable(false);
                        builder.setTitle(SFApplication.getSharedInstance().getSFResources().
                                getString("collectionview_alertdialog_invalidcert_title"));
                        builder.setMessage(SFApplication.getSharedInstance().getSFResources().
                                getString("collectionview_alertdialog_invalidcert_message"));
                        builder.setPositiveButton(
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("collectionview_alertdialog_invalidcert_okcaption"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Hands the user's choice to the connection before letting
                                        // this load continue.
                                        connection.resetConnection(true);
                                        handler.proceed();
                                    }
                                });
                        builder.setNegativeButton(
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("collectionview_alertdialog_invalidcert_cancelcaption"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The refusal is also handed to the connection, and the
                                        // load is cancelled.
                                        connection.resetConnection(false);
                                        handler.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        };

        // init webview client delegate
        webChromeClient = new WebChromeClient() {

            // Page alerts are only logged and left to the default WebChromeClient handling.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final android.webkit.JsResult result) {
                SFApplication.getSharedInstance().getLog().info(
                        TAG, "javascript alert '%s'", url);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Each console message is also handed to the gesture web view's
                // checkConsoleMessage before the default handling.
                SFApplication.getSharedInstance().getLog().warn(
                        TAG, "console message: '%s'", consoleMessage);
                webView.checkConsoleMessage(consoleMessage);
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsPrompt(
                    WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Page prompts are likewise only logged and handled by the default implementation.
                SFApplication.getSharedInstance().getLog().info(
                        TAG, "javascript prompt: '%s' url: '%s'", message, url);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // Confirm dialogs are answered yes at once without showing anything, so page scripts
            // waiting on confirm never block.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                return true;
            }

            // Leave-page prompts are accepted silently as well, so navigation away from the page
            // is not held up by a dialog.
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                return true;
            }
        };

        // register event handlers
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // load analysis
        openAnalysis(analysisItem);
    }

    /**
     * Hides the spinner first, since the actions that launch these activities may have shown it.
     * Scan and manual barcode entry share one path that writes a non-empty barcode extra into the
     * document; manual geolocation stores the returned Location and writes it like a live fix.
     * Cancelled or empty results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        showAnalysisLoadingProgress(false);

        if (requestCode == ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String content = data.getStringExtra("barcode");
                if (!TextUtils.isEmpty(content))
                    updateBarcodePropertyFromString(content);
            }
        }
        else if (requestCode == ANALYSIS_VIEW_ENTER_BARCODE_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String content = data.getStringExtra("barcode");
                if (!TextUtils.isEmpty(content))
                    updateBarcodePropertyFromString(content);
            }
        }
        else if (requestCode == ANALYSIS_VIEW_ENTER_GEOLOCATION_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Location location = data.getParcelableExtra("location");
                if (location != null) {
                    lastLocationRef.set(location);
                    lastLocationChangedRef.set(true);
                    updateGeoLocationPropertiesFromLastLocation();
                }
            }
        }
        else if (requestCode == OAUTH2_AUTH_REQUEST) {
            // onActivityResult runs before onResume, while activityPaused is still true from
            // onPause, and reloadAnalysis refuses to run when paused; clearing the flag here lets
            // the reload after OAuth go ahead.
            if (resultCode == Activity.RESULT_OK) {
                activityPaused.set(false);
                reloadAnalysis();
            }
        }
    }

    /**
     * Cancels the readiness poll, disconnects the integration and pauses the web view and its
     * timers. The location client is disconnected only when no permission request is pending: the
     * permission dialog itself pauses this activity, and requestCurrentGeolocation returns early
     * on a disconnected client when the grant comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        activityPaused.set(true);

        if (readyStateTask.get() != null)
            readyStateTask.get().cancel(true);

        if (appIntegrationRef.get() != null)
            appIntegrationRef.get().disconnect();

        SFApplication.getSharedInstance().getLog().info(TAG, "onPause() - pausing web view.");
        if (webView != null) {
            // pauseTimers acts on all web views in the process, which is why onResume must call
            // resumeTimers.
            webView.onPause();
            webView.pauseTimers();
        }

        if (!isRequestingPermissions.get()) {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient, this);
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Reconnects the location client and resumes the web view. A page that never delivered
     * metadata is left alone, since the first load started in onCreate is still running or has
     * failed; otherwise the cached state is reset and the page reloaded, after which the last
     * location and page are reapplied as fresh properties arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SFApplication.getSharedInstance().getLog().info(TAG, "onResume() - resuming web view.");
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("Analysis");

        activityPaused.set(false);

        if (!googleApiClient.isConnected())
            googleApiClient.connect();

        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }

        if (!webviewSuccessfullyLoadedRef.get()) {
            SFApplication.getSharedInstance().getLog().warn(TAG,
                    "onResume() - never successfully loaded (%s).", analysisItem);
        } else {
            resetAnalysisState();
            showAnalysisLoadingProgress(true);
            reloadWebViewWithOptions();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes any open dialog so it does not stay attached to an activity that is no longer
        // visible.
        if (alertDialog != null)
            alertDialog.close();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOnConfigurationChanged();
    }

    /**
     * An empty permissions or results array, as when the request is interrupted, goes to the
     * superclass. For either request code the pending flag is cleared and a grant continues with
     * the location fix or the scan. A denial offers manual entry, directly when a rationale may
     * still be shown, otherwise through presentAlertDialog, whose buttons both lead there.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length != 0 && grantResults.length != 0) {
            if (requestCode == ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_ID) {
                isRequestingPermissions.set(false);
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    requestCurrentGeolocation();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permissions[0])) {
                        presentAlertDialog(
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("analysis_alertdialog_geolocation_request_title"),
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("analysis_alertdialog_geolocation_request_message2"),
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("analysis_alertdialog_geolocation_request_okcaption"),
                                null,
                                new SFAlertDialogInterface() {
                                    @Override
                                    public void onAccept() {
                                        startGeolocationEntryActivity();
                                    }

                                    @Override
                                    public void onCancel() {
                                        startGeolocationEntryActivity();
                                    }
                                });
                    } else {
                        startGeolocationEntryActivity();
                    }
                }
                return;
            }
            else if (requestCode == ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_ID) {
                isRequestingPermissions.set(false);
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    requestBarcodeScan();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permissions[0])) {
                        presentAlertDialog(
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("analysis_alertdialog_barcodescan_request_title"),
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("analysis_alertdialog_barcodescan_request_message2"),
                                SFApplication.getSharedInstance().getSFResources().
                                        getString("analysis_alertdialog_barcodescan_request_okcaption"),
                                null,
                                new SFAlertDialogInterface() {
                                    @Override
                                    public void onAccept() {
                                        startBarcodeEntryActivity();
                                    }

                                    @Override
                                    public void onCancel() {
                                        startBarcodeEntryActivity();
                                    }
                                });
                    } else {
                        startBarcodeEntryActivity();
                    }
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConnectFailed(SFAppIntegrationError error) {
        // Only logged; the loading overlays stay as they are.
        SFApplication.getSharedInstance().getLog().error(TAG, "AppIntegration connection failed", error);
    }

    /**
     * First metadata after a load applies it to the UI, asks for the activity-specific properties
     * only if none are cached, hides the overlays and marks the load as successful, which enables
     * later reloads from onResume and reloadAnalysis.
     */
    @Override
    public void onMetadata(SFAppIntegrationMetadata metadata) {
        SFApplication.getSharedInstance().getLog().info(TAG, "AppIntegration metadata received.");
        updateUIFromMetadata(metadata);
        if (latestDocumentPropertiesRef.get() == null) {
            getActivitySpecificDocumentProperties();
        }
        showAnalysisLoadingProgress(false);
        showAnalysisLoadingView(false);
        webviewSuccessfullyLoadedRef.set(true);
        if (testDelegate != null) testDelegate.onMetadata(metadata);
    }

    /**
     * Delivers the answer to getActivitySpecificDocumentProperties, which also runs after each
     * property change; updateUIFromDocumentProperties stores the set and may reapply the location
     * or page.
     */
    @Override
    public void onDocumentProperties(SFAppIntegrationDocumentProperties properties) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration document properties received.");
        showAnalysisLoadingProgress(false);
        showAnalysisLoadingView(false);
        updateUIFromDocumentProperties(properties);
        if (testDelegate != null) testDelegate.onDocumentProperties(properties);
    }

    /**
     * Refetches the three properties instead of patching the cached set, so the menu and toggles
     * read the page's current values.
     */
    @Override
    public void onDocumentPropertyChanged() {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration document properties changed.");
        showAnalysisLoadingProgress(false);
        getActivitySpecificDocumentProperties();
        if (testDelegate != null) testDelegate.onDocumentPropertyChanged();
    }

    /**
     * A page change requested by a swipe or the selector is confirmed here or in
     * onActiveVisualChanged; counting the latch down ends the waiter and allows the next change.
     */
    @Override
    public void onPageCollectionChanged(SFAppIntegrationMetadata metadata) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration page collection changed.");
        updateUIFromMetadata(metadata);
        if (isRequestingPageChange.getCount() != 0)
            isRequestingPageChange.countDown();
        if (testDelegate != null) testDelegate.onPageCollectionChanged(metadata);
    }

    @Override
    public void onPanelVisibilityChanged(SFAppIntegrationMetadata metadata) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration panel visibility changed.");
        updateUIFromMetadata(metadata);
        if (testDelegate != null) testDelegate.onPanelVisibilityChanged(metadata);
    }

    @Override
    public void onExportedPDFReceived(byte[] pdfBytes, SFAppIntegrationError error, long generationNumber) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration export PDF completed.");
        if (testDelegate != null) testDelegate.onExportedPDFReceived(pdfBytes, error, generationNumber);
    }

    /**
     * Ignored until metadata exists. When enabled, the menu item appears and a snackbar offers the
     * refresh right away.
     */
    @Override
    public void onManualRefreshEnabledChanged(boolean enable, SFAppIntegrationError error) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration manual refresh event.");
        if (latestMetadataRef.get() != null) {
            latestMetadataRef.get().setShouldShowManualRefresh(enable);
            if (enable)
                handleManualDataRefreshAction();
            supportInvalidateOptionsMenu();
        }
        if (testDelegate != null) testDelegate.onManualRefreshEnabledChanged(enable, error);
    }

    /**
     * A forced reload, which loads the item URL with options afresh instead of reloading the
     * current request.
     */
    @Override
    public void onUpdateRequired(SFAppIntegrationMetadata metadata) {
        SFApplication.getSharedInstance().getLog().info(TAG, "AppIntegration update document event.");
        reloadAnalysis(true);
        if (testDelegate != null) testDelegate.onUpdateRequired(metadata);
    }

    @Override
    public void onDocumentSaved() {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration document saved event.");
        if (testDelegate != null) testDelegate.onDocumentSaved();
    }

    @Override
    public void onStyleChanged() {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration document style changed event.");
        if (testDelegate != null) testDelegate.onStyleChanged();
    }

    @Override
    public void onCommentsChanged() {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration comments changed event.");
        if (testDelegate != null) testDelegate.onCommentsChanged();
    }

    @Override
    public void onCommentsVisibilityChanged(boolean visible, SFAppIntegrationError error) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration comments visibility changed event.");
        if (testDelegate != null) testDelegate.onCommentsVisibilityChanged(visible, error);
    }

    /**
     * Integration errors only hide the overlays; no dialog is shown.
     */
    @Override
    public void onError(SFAppIntegrationError error) {
        SFApplication.getSharedInstance().getLog().error(
                TAG, "AppIntegration ERROR: %s", error);
        showAnalysisLoadingProgress(false);
        showAnalysisLoadingView(false);
        if (testDelegate != null) testDelegate.onError(error);
    }

    @Override
    public void onVisualCollectionChanged(SFAppIntegrationMetadata metadata) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration visual collection changed event.");
        updateUIFromMetadata(metadata);
        if (testDelegate != null) testDelegate.onVisualCollectionChanged(metadata);
    }

    @Override
    public void onActiveVisualChanged() {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration active visual changed event.");
        // Either this callback or onPageCollectionChanged releases a pending change; the indicator
        // dots are then refreshed for the new visual or page.
        if (isRequestingPageChange.getCount() != 0)
            isRequestingPageChange.countDown();
        updatePageIndicator();
        if (testDelegate != null) testDelegate.onActiveVisualChanged();
    }

    /**
     * Keeps the cached active page in step, so isVisualMaximized, back handling and swipes see the
     * new state before the next metadata arrives.
     */
    @Override
    public void onShowActiveVisualMaximizedChanged(boolean maximized, SFAppIntegrationError error) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "AppIntegration active visual maximized state changed to %s.",
                maximized ? "maximized" : "normal");
        if (latestMetadataRef.get() != null) {
            SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();
            if (activePage != null)
                activePage.setShowActiveVisualMaximized(maximized);
        }
        updatePageIndicator();
        if (testDelegate != null) testDelegate.onShowActiveVisualMaximizedChanged(maximized, error);
    }

    /**
     * False until both metadata and an integration exist, and when there is no active page; only
     * then is the page's maximized flag consulted.
     */
    private boolean isVisualMaximized() {
        if (latestMetadataRef.get() == null || appIntegrationRef.get() == null)
            return false;

        SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();
        return activePage != null && activePage.isShowActiveVisualMaximized();
    }

    /**
     * Drops everything learned from the previous page so the next metadata rebuilds the action
     * bar, and flags the last location and page to be reapplied. It expects a support action bar
     * to exist.
     */
    private void resetAnalysisState() {
        if (pageSelector != null) pageSelector.setVisibility(View.INVISIBLE);
        if (historyBackButton != null) historyBackButton.setVisibility(View.INVISIBLE);
        if (historyForwardButton != null) historyForwardButton.setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        updatedNavigationControls.set(false);
        latestMetadataRef.set(null);
        latestDocumentPropertiesRef.set(null);
        setLastLocationRef.set(true);
        setLastActivePageRef.set(true);
    }

    /**
     * Reloads in one of two ways. Unforced, a URL that already contains &options, or that is not
     * an analysis URL at all, is reloaded as is. Forced, or for an analysis URL without options,
     * loading stops and the item URL plus the customization options is loaded instead. Example: a
     * request ending in /viewanalysis?file=x with forced false has no &options but contains
     * /viewanalysis, so it is replaced by the item URL with options.
     */
    private void reloadWebViewWithOptions(boolean forced) {

        if (webView == null) {
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "reloadWebViewWithOptions: webview is null.");
            return;
        }

        if (webView.getUrl() == null) {
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "reloadWebViewWithOptions: webview has null current request and cannot be reloaded.");
            return;
        }

        String webViewCurrentRequest = webView.getUrl().toString().trim();
        if (TextUtils.isEmpty(webViewCurrentRequest)) {
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "reloadWebViewWithOptions: webview has empty current request and cannot be reloaded.");
            return;
        }

        // Matching is case-insensitive and by substring, so /analysis anywhere in the URL counts
        // as an analysis URL.
        String webViewCurrentRequestLower = webViewCurrentRequest.toLowerCase(Locale.US);
        boolean containsAnalysisUrl =
                webViewCurrentRequestLower.contains("/analysis") ||
                webViewCurrentRequestLower.contains("/viewanalysis");

        if (!forced && (webViewCurrentRequestLower.contains("&options") ||
                !containsAnalysisUrl)) {
            SFApplication.getSharedInstance().getLog().info(TAG,
                    "reloadWebViewWithOptions: reloading webview with request '%s'.",
                    webViewCurrentRequest);
            webView.reload();
        }
        else {
            webView.stopLoading();
            String urlString = analysisItem.getUrl().toString();
            String customQueryParameters = SFApplication.getSharedInstance().getResources().
                    getString(R.string.analysis_loading_customization_options);
            if (customQueryParameters != null)
                urlString += customQueryParameters;
            SFApplication.getSharedInstance().getLog().warn(TAG,
                    "reloadWebViewWithOptions: loading webview with request '%s' instead of '%s'.",
                    urlString, webViewCurrentRequest);
            webView.loadUrl(urlString);
        }
    }

    private void reloadWebViewWithOptions() {
        reloadWebViewWithOptions(false);
    }

    /**
     * Reloads only after a successful first load and while not paused. It first reconnects the
     * library connection; success resets the cached state and reloads the web view with the same
     * forced flag. Unauthorized or forbidden answers reset the connection, clear all cookies and
     * retry on the main thread; an OAuth request starts the OAuth2 activity, whose result triggers
     * another reload; other errors show a dialog with a retry.
     */
    private void reloadAnalysis(final boolean forced) {

        if (!webviewSuccessfullyLoadedRef.get()) {
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "reloadAnalysis: never successfully loaded (%s).", analysisItem);
            return;
        }

        if (activityPaused.get()) {
            SFApplication.getSharedInstance().getLog().warn(TAG,
                    "reloadAnalysis: can't reload analysis when activity paused - bailing out.");
            return;
        }

        final SFLibraryConnection connection =
                SFApplication.getSharedInstance().
                        getConnectionManager().getActiveConnection();

        if (connection == null) {
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "reloadAnalysis: no active connection found for (%s).",
                    analysisItem.getUrlServer().toString());
        }
        else {
            SFApplication.getSharedInstance().getLog().warn(TAG,
                    "reloadAnalysis: reloading analysis (%s).", analysisItem);
            showAnalysisLoadingProgress(true);
            connection.connect(new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response,
                                                SFLibraryConnectionError error) {

                    // The connection answer can arrive after the user has left; in that case only
                    // the spinner is hidden.
                    if (activityPaused.get()) {
                        SFApplication.getSharedInstance().getLog().warn(TAG,
                                "reloadAnalysis: library connect onRequestCompletion called when activity paused - bailing out.");
                        showAnalysisLoadingProgress(false);
                        return;
                    }

                    if (error != null) {
                        SFApplication.getSharedInstance().getLog().error(
                                TAG, error.getMessage(), error);
                        response = error.getResponse();
                        // Status 401 or 403 resets the connection and clears every cookie before
                        // the retry, so the retry does not send the rejected session cookies
                        // again.
                        if (response != null &&
                            (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                             response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN)) {
                            connection.reset();
                            SFApplication.getSharedInstance().
                                    getCookieManager().removeAllCookiesNonBlocking(
                                    new ValueCallback<Boolean>() {
                                        @Override
                                        public void onReceiveValue(Boolean value) {
                                            SFApplication.getSharedInstance().runOnMainThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showAnalysisLoadingProgress(false);
                                                            reloadAnalysis(forced);
                                                        }
                                                    });
                                        }
                                    });
                        }
                        else {
                            if (error != null && response != null &&
                                    error.getErrorType() == SFLibraryConnectionErrorType.OAuthRequest) {
                                // The error response content is cast to a map holding initial,
                                // success and public endpoints; a null map falls through to the
                                // failure dialog below.
                                HashMap oauth2Endpoints = (HashMap)response.getContent();
                                if (oauth2Endpoints != null) {
                                    // start oauth 2 activity to get user to authorize access
                                    Intent intent = new Intent(
                                            SFApplication.getSharedInstance().getApplicationContext(),
                                            SFOAuth2Activity.class);
                                    intent.putExtra("initialendpoint",
                                            (Parcelable) oauth2Endpoints.get("initial"));
                                    intent.putExtra("successendpoint",
                                            (Parcelable) oauth2Endpoints.get("success"));
                                    intent.putExtra("publicendpoint",
                                            (Parcelable) oauth2Endpoints.get("public"));
                                    // Returns with the spinner still visible; onActivityResult
                                    // hides it when the OAuth2 activity returns.
                                    startActivityForResult(intent, OAUTH2_AUTH_REQUEST);
                                    return;
                                }
                            }

                            showAnalysisLoadingProgress(false);
                            presentAlertDialog(
                                    SFApplication.getSharedInstance().getSFResources().
                                            getString("analysis_alertdialog_webview_load_failed_title"),
                                    SFApplication.getSharedInstance().getSFResources().
                                            getString("analysis_alertdialog_webview_load_failed_message"),
                                    SFApplication.getSharedInstance().getSFResources().
                                            getString("analysis_alertdialog_webview_load_failed_okcaption"),
                                    SFApplication.getSharedInstance().getSFResources().
                                            getString("analysis_alertdialog_webview_load_failed_cancelcaption"),
                                    new SFAlertDialogInterface() {
                                        @Override
                                        public void onAccept() {
                                            reloadAnalysis(forced);
                                        }

                                        @Override
                                        public void onCancel() {
                                            // do nothing
                                        }
                                    });
                        }
                    } else {
                        resetAnalysisState();
                        reloadWebViewWithOptions(forced);
                    }
                }
            });
        }
    }

    private void reloadAnalysis() {
        reloadAnalysis(false);
    }

    /**
     * Decides whether the web view may load a URL itself; true blocks it. Checks run in order on
     * the lowercased URL, so an earlier match wins: about:blank is blocked; login pages cancel the
     * poll and start reloadAnalysis; home, start, library and closed-analysis pages end the
     * activity; known server paths load when no user gesture started them; anything else is
     * blocked and, unless paused, opened in an external browser.
     */
    private Boolean disallowLoadingOfUrl(WebView view, String url, Boolean hasGesture) {

        if (view == null) {
            SFApplication.getSharedInstance().getLog().error(
                    TAG, "disallowLoadingOfUrl: invalid web view");
            return true;
        }

        if (TextUtils.isEmpty(url)) {
            SFApplication.getSharedInstance().getLog().error(
                    TAG, "disallowLoadingOfUrl: invalid web view request");
            return true;
        }

        String urlLower = url.toLowerCase(Locale.US);
        // Only logged; control reaches the final return true, so the blank page is blocked.
        if (urlLower.contains("about:blank")) {
            SFApplication.getSharedInstance().getLog().warn(
                    TAG, "disallowLoadingOfUrl: stopped loading request '%s'.", url);
        } else if (urlLower.contains("/login.aspx") || urlLower.contains("/login.html")) {
            // A login page is never shown in place: the poll is cancelled, the load stopped and a
            // library reconnect started through reloadAnalysis. Because this check comes before
            // the server paths, a login URL that also contains /analysis is still caught here.
            SFApplication.getSharedInstance().getLog().warn(
                    TAG, "disallowLoadingOfUrl: stopped loading request '%s'.", url);
            if (readyStateTask.get() != null)
                readyStateTask.get().cancel(true);
            view.stopLoading();
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    reloadAnalysis();
                }
            });
        } else if (urlLower.contains("/#/home") ||
                   urlLower.contains("/startpage") ||
                   urlLower.contains("/library.aspx") ||
                   urlLower.contains("/closedanalysis.aspx")) {
            SFApplication.getSharedInstance().getLog().warn(
                    TAG, "disallowLoadingOfUrl: exiting activity with request '%s'.", url);
            // Navigating to a library or home page closes this activity, returning to whatever
            // started it.
            view.stopLoading();
            finish();
        } else if (!hasGesture && (urlLower.contains("/viewanalysis.aspx") ||
                urlLower.contains("/loggedout.aspx") ||
                urlLower.contains("/customvisualpage.aspx") ||
                urlLower.contains("/error.aspx") ||
                urlLower.contains("/openanalysis") ||
                urlLower.contains("/analysis") ||
                urlLower.contains("/logout.jsp") ||
                urlLower.contains("/customview/") ||
                urlLower.contains("/errorredirect") ||
                urlLower.contains("/toolresult") ||
                urlLower.contains("/webviewread.ashx") ||
                urlLower.contains("/getimage.ashx"))) {
            // The gesture test means a link the user taps to one of these paths goes to the
            // external browser instead, while redirects and script navigation load in place.
            // Example: /spotfire/wp/analysis?file=x loads in place without a gesture but opens in
            // the browser on a tap.
            SFApplication.getSharedInstance().getLog().info(TAG, "disallowLoadingOfUrl: loading request '%s'.", url);
            return false;
        } else {

            // While paused no browser is launched; the load is simply blocked.
            if (activityPaused.get()) {
                SFApplication.getSharedInstance().getLog().info(TAG,
                        "disallowLoadingOfUrl: activity is paused, disallow loading of '%s'.", url);
                return true;
            }

            SFApplication.getSharedInstance().getLog().warn(TAG,
                    "disallowLoadingOfUrl: loading request '%s' into external browser.", url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            return true;
        }

        return true;
    }

    /**
     * Builds a title of the form asterisk, two spaces, label, and replaces the asterisk at index 0
     * with an ImageSpan of the icon, so the overflow menu shows the icon before the text. For
     * example a label of Info is shown as the icon, two spaces and Info.
     */
    private void updateMenuItemWithIcon(MenuItem item, int labelresid, int iconresid) {
        if (item == null)
            return;

        String label = getString(labelresid);
        SpannableStringBuilder ssb = new SpannableStringBuilder("*  " + label);
        ssb.setSpan(new ImageSpan(this, iconresid), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(ssb);
    }

    /**
     * Fills the popup from the analysis item, shows it centered and focusable on a black
     * background and dims the window behind it. The dismiss listener removes the dim, and
     * updateOnConfigurationChanged reapplies it after a rotation. The touch interceptor consumes
     * every down and up event, so only a short tap closes the popup.
     */
    private void showAnalysisInfo() {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
                LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_analysisinfo, null);

        TextView tv = popupView.findViewById(R.id.analysis_info_title);
        if (tv != null)
            tv.setText(analysisItem.getTitle());

        tv = popupView.findViewById(R.id.analysis_info_url);
        if (tv != null)
            tv.setText(analysisItem.getUrl().toString());

        tv = popupView.findViewById(R.id.analysis_info_description);
        if (tv != null)
            tv.setText(analysisItem.getDesc());

        tv = popupView.findViewById(R.id.analysis_info_lastmodifieddate);
        if (tv != null) {
            // Formatted in the long date style of the default locale and prefixed with the
            // localized caption.
            String modifiedDate = DateFormat.getDateInstance(DateFormat.LONG).
                    format(analysisItem.getModificationDate());
            tv.setText(SFApplication.getSharedInstance().getSFResources().
                    getString("analysis_info_lastmodified_caption") + " " + modifiedDate);
        }

        // Kept in a field so updateOnConfigurationChanged can tell whether the popup is showing.
        infoPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        infoPopupWindow.setTouchable(true);
        infoPopupWindow.setFocusable(true);
        infoPopupWindow.setOutsideTouchable(true);
        infoPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            infoPopupWindow.setElevation(INFO_POPUP_WINDOW_ELEVATION);
        }

        infoPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            private long lastTouchDown;
            private float initialTouchX, initialTouchY;
            private static final int CLICK_ACTION_THRESHHOLD = 200;
            private static final int CLICK_POSITION_THRESHOLD = 10;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchDown = System.currentTimeMillis();
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        int dX = (int)(event.getRawX() - initialTouchX);
                        int dY = (int)(event.getRawY() - initialTouchY);
                        // A release within 200 ms of the press, with x and y offsets each below 10
                        // px either way, counts as a tap and dismisses the popup. Every down and up
                        // event is consumed.
                        if (System.currentTimeMillis() - lastTouchDown < CLICK_ACTION_THRESHHOLD &&
                            Math.abs(dX) < CLICK_POSITION_THRESHOLD && Math.abs(dY) < CLICK_POSITION_THRESHOLD) {
                            infoPopupWindow.dismiss();
                        }
                        return true;
                }
                // Move and other events are not consumed and reach the popup normally.
                return false;
            }
        });

        infoPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
                activityHelper.clearDimmedBackground(root);
            }
        });

        View root = findViewById(android.R.id.content);
        infoPopupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);

        ViewGroup dimmedTarget = (ViewGroup)getWindow().getDecorView().getRootView();
        activityHelper.applyDimmedBackground(
                dimmedTarget, INFO_POPUP_WINDOW_DIMMED_BACKGROUND_ALPHA);
    }

    /**
     * False until metadata has arrived.
     */
    private boolean isPanelVisible(SFAppIntegrationPanelIdentifier identifier) {
        return latestMetadataRef.get() != null ?
                latestMetadataRef.get().panelVisibilityForIdentifier(identifier) : false;
    }

    /**
     * The dim overlay and the page indicator depend on the window size, so when either is in use
     * this waits for a layout pass with the new size and redoes them. The listener acts only on a
     * pass where both width and height differ from the values captured here, as on a rotation, and
     * then removes itself.
     */
    private void updateOnConfigurationChanged() {

        boolean infoPopupShowing = infoPopupWindow != null && infoPopupWindow.isShowing();
        boolean showingTabNavigation = (latestMetadataRef.get() == null
                ? SFAppIntegrationNavigationMode.None
                : latestMetadataRef.get().getNavigationMode()) ==
                        SFAppIntegrationNavigationMode.Tabs;

        if (infoPopupShowing || showingTabNavigation) {
            final boolean popupShowing = infoPopupShowing;
            final boolean tabsNavigation = showingTabNavigation;
            final ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
            final int oldHeight = root.getHeight();
            final int oldWidth = root.getWidth();

            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            if (root.getHeight() != oldHeight && root.getWidth() != oldWidth) {
                                if (popupShowing) {
                                    activityHelper.clearDimmedBackground(root);
                                    activityHelper.applyDimmedBackground(
                                            root, INFO_POPUP_WINDOW_DIMMED_BACKGROUND_ALPHA);
                                }
                                if (tabsNavigation) {
                                    updatePageIndicator();
                                }
                                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Builds the action bar for the current load once: colors, icons and title text from
     * computeUIColors, then either a page selector spinner for tab navigation with more than one
     * page or history arrows when the page has no navigation mode. Other modes get no custom view.
     * It is skipped without metadata and after it has run, until resetAnalysisState clears
     * updatedNavigationControls.
     */
    private void showAppropriateNavigation() {

        if (latestMetadataRef.get() == null)
            return;

        if (updatedNavigationControls.get())
            return;

        pageSelector = null;
        computeUIColors();

        // With no computed background color the root view is left untouched; the transparent
        // fallback is never applied because rootView is then null.
        int requestedBackgroundColor = activityViewBackgroundColorRef.get() != null ?
                activityViewBackgroundColorRef.get() : Color.TRANSPARENT;
        ViewGroup rootView =
                activityViewBackgroundColorRef.get() != null ?
                        (ViewGroup)getWindow().getDecorView().getRootView() : null;
        if (rootView != null) rootView.setBackgroundColor(requestedBackgroundColor);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            // update color of action bar
            if (actionBarColorRef.get() != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColorRef.get()));

            // update status bar and navigation bar
            if (actionBarColorRef.get() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Status and navigation bars take the action bar color on Lollipop and later,
                // where these window calls exist.
                getWindow().setNavigationBarColor(actionBarColorRef.get());
                getWindow().setStatusBarColor(actionBarColorRef.get());
            }

            // back / up navigation icon
            Drawable backIcon = ContextCompat.getDrawable(
                    SFApplication.getSharedInstance().getApplicationContext(),
                    R.drawable.ic_arrow_back);
            drawableHelper.tintDrawable(actionBarIconColorRef.get(), backIcon);
            actionBar.setHomeAsUpIndicator(backIcon);

            // tint the overflow icon
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            List<View> foundViews = new ArrayList<>();
            // The overflow icon belongs to the ActionMenuView inside the decor view; the first
            // found view that casts to ActionMenuView is used.
            activityHelper.findViewOfClass(ActionMenuView.class, foundViews, decor);
            ActionMenuView actionMenuView = null;
            for (View view : foundViews) {
                try {
                    actionMenuView = (ActionMenuView)view;
                }
                catch (ClassCastException e) {
                    continue;
                }
                break;
            }
            if (actionMenuView != null) {
                Drawable overflowIcon = actionMenuView.getOverflowIcon();
                drawableHelper.tintDrawable(actionBarIconColorRef.get(), overflowIcon);
            }

            // get text element (AppCompatTextView) representing the activity title
            foundViews.clear();
            // The title text is found by searching the first Toolbar for an AppCompatTextView and
            // falling back to a TextView; a second, TextView-only search runs only when the first
            // search found nothing at all.
            activityHelper.findViewOfClass(Toolbar.class, foundViews, decor);
            Toolbar toolbar = null;
            for (View view : foundViews) {
                try {
                    toolbar = (Toolbar)view;
                }
                catch (ClassCastException e) {
                    continue;
                }
                break;
            }
            if (toolbar != null) {
                foundViews.clear();
                activityHelper.findViewOfClass(AppCompatTextView.class, foundViews, toolbar);
                AppCompatTextView titleView = null;
                TextView textView = null;
                for (View view : foundViews) {
                    try {
                        titleView = (AppCompatTextView) view;
                        textView = null;
                    }
                    catch (ClassCastException e) {
                        try {
                            textView = (TextView) view;
                            titleView = null;
                        } catch (ClassCastException e2) {
                            continue;
                        }
                    }
                    break;
                }

                if (titleView != null) {
                    if (actionBarTextColorRef.get() != null) {
                        titleView.setTextColor(actionBarTextColorRef.get());
                    }
                } else if (textView != null) {
                    if (actionBarTextColorRef.get() != null) {
                        textView.setTextColor(actionBarTextColorRef.get());
                    }
                }
                else if (foundViews.isEmpty()) {
                    foundViews.clear();
                    activityHelper.findViewOfClass(TextView.class, foundViews, toolbar);
                    for (View view : foundViews) {
                        try {
                            textView = (TextView)view;
                        }
                        catch (ClassCastException e) {
                            continue;
                        }
                        break;
                    }
                    if (textView != null) {
                        if (actionBarTextColorRef.get() != null)
                            textView.setTextColor(actionBarTextColorRef.get());
                    }
                }
            }
        }

        SFAppIntegrationNavigationMode navigationMode = latestMetadataRef.get().getNavigationMode();
        if (navigationMode == SFAppIntegrationNavigationMode.Tabs) {

            SFAppIntegrationPage pages[] = latestMetadataRef.get().getPages();
            SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();
            // A single page gets no selector and keeps the normal title.
            if (pages != null && pages.length > 1) {

                if (activePage != null) {

                    long activePageIndex = activePage.getIndex();
                    if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(false);
                        View actionbarItem = LayoutInflater.from(this).
                                inflate(R.layout.activity_analysisview_actionbar_pageselector, null);
                        pageSelector = actionbarItem.findViewById(R.id.analysis_page_selector);
                        SFAnalysisPageSelectorAdapter pageSelectorAdapter =
                                new SFAnalysisPageSelectorAdapter(this,
                                        R.layout.activity_analysisview_pageselector_selecteditem,
                                        pages,
                                        actionBarTextColorRef.get());
                        pageSelectorAdapter.setDropDownViewResource(
                                R.layout.activity_analysisview_pageselector_item);
                        pageSelector.setAdapter(pageSelectorAdapter);
                        // Any selection event this causes is ignored by onItemSelected, whose
                        // first check returns when the position equals the active page index.
                        pageSelector.setSelection((int)activePageIndex, true);
                        pageSelector.setOnItemSelectedListener(this);
                        if (actionBarIconColorRef.get() != null) {
                            // A single empty state set applies the icon color to the spinner
                            // background in every state.
                            int[][] states = {new int[] {}};
                            int[] colors = {actionBarIconColorRef.get()};
                            ColorStateList list = new ColorStateList(states, colors);
                            ViewCompat.setBackgroundTintList(pageSelector, list);
                        }
                        pageSelector.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Once the spinner is measured, its dropdown is pushed
                                        // down by its own height so the list opens below the
                                        // action bar item; the listener then removes itself so the
                                        // offset is added only once.
                                        pageSelector.setDropDownVerticalOffset(
                                                pageSelector.getDropDownVerticalOffset() +
                                                        pageSelector.getHeight());
                                        pageSelector.getViewTreeObserver().
                                                removeOnGlobalLayoutListener(this);
                                    }
                                }
                        );
                        // Centered custom view, so the selector takes the place of the hidden
                        // title.
                        actionBar.setCustomView(actionbarItem, new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER));
                        actionBar.setDisplayShowCustomEnabled(true);
                    }
                }
            }
        }
        else if (navigationMode == SFAppIntegrationNavigationMode.None) {
            // History mode: back and forward arrows drive the page history through the
            // integration, and updateHistoryButtons sets their enabled state.
            if (actionBar != null) {
                View actionbarItem = LayoutInflater.from(this).
                        inflate(R.layout.activity_analysisview_actionbar_historyarrows, null);
                historyBackButton = actionbarItem.findViewById(R.id.analysis_history_back);
                if (historyBackButton != null) {
                    historyBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (appIntegrationRef.get() != null)
                                appIntegrationRef.get().historyGoBack();
                            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                                    "Analysis", "History", "Back", null);
                        }
                    });
                }
                historyForwardButton = actionbarItem.findViewById(R.id.analysis_history_forward);
                if (historyForwardButton != null) {
                    historyForwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (appIntegrationRef.get() != null)
                                appIntegrationRef.get().historyGoForward();
                            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                                    "Analysis", "History", "Forward", null);
                        }
                    });
                }
                actionBar.setCustomView(actionbarItem);
                actionBar.setDisplayShowCustomEnabled(true);
            }
        }

        // Set even when no custom view was built, so later metadata does not retry until the next
        // reset.
        updatedNavigationControls.set(true);
    }

    /**
     * Enables each arrow from the history flags in metadata and swaps in the grey drawable when
     * disabled. A tint is applied only when an icon color was computed: that color when enabled,
     * gray when disabled.
     */
    private void updateHistoryButtons() {

        if (latestMetadataRef.get() == null)
            return;

        if (historyBackButton != null) {
            boolean enable = latestMetadataRef.get().hasHistoryBack();
            historyBackButton.setEnabled(enable);
            Drawable arrowIcon = ContextCompat.getDrawable(
                    SFApplication.getSharedInstance().getApplicationContext(),
                    enable ? R.drawable.ic_navigate_before : R.drawable.ic_navigate_before_grey);
            if (actionBarIconColorRef.get() != null)
                drawableHelper.tintDrawable(enable ? actionBarIconColorRef.get() : Color.GRAY, arrowIcon);
            historyBackButton.setImageDrawable(arrowIcon);
        }

        if (historyForwardButton != null) {
            boolean enable = latestMetadataRef.get().hasHistoryForward();
            historyForwardButton.setEnabled(enable);

            Drawable arrowIcon = ContextCompat.getDrawable(
                    SFApplication.getSharedInstance().getApplicationContext(),
                    enable ? R.drawable.ic_navigate_next : R.drawable.ic_navigate_next_grey);
            if (actionBarIconColorRef.get() != null)
                drawableHelper.tintDrawable(enable ? actionBarIconColorRef.get() : Color.GRAY, arrowIcon);
            historyForwardButton.setImageDrawable(arrowIcon);
        }
    }

    /**
     * Shows dots for the visuals of the active page while a visual is maximized, otherwise for the
     * pages in tab navigation when there is more than one, and switches the up icon between
     * minimize and back arrow. Each call shows the indicator at full opacity and restarts the
     * fade-out, so it disappears five seconds after the last change.
     */
    private void updatePageIndicator() {

        if (pageIndicator == null)
            return;

        if (latestMetadataRef.get() == null)
            return;

        int activePageIndex;
        int pageCount = 0;
        SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();

        boolean isMaximized = isVisualMaximized();
        // isVisualMaximized returns true only with an active page, so activePage is not null in
        // this branch.
        if (isMaximized) {
            // when maximized, the indicator shows the visuals of the active page
            pageCount = (int) activePage.getVisualsCount();
            activePageIndex = (int) activePage.getActiveVisualIndex();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Drawable minimizeIcon = ContextCompat.getDrawable(
                        SFApplication.getSharedInstance().getApplicationContext(),
                        R.drawable.ic_minimize_visual);
                drawableHelper.tintDrawable(actionBarIconColorRef.get(), minimizeIcon);
                actionBar.setHomeAsUpIndicator(minimizeIcon);
            }
        }
        else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // back / up navigation icon
                Drawable backIcon = ContextCompat.getDrawable(
                        SFApplication.getSharedInstance().getApplicationContext(),
                        R.drawable.ic_arrow_back);
                drawableHelper.tintDrawable(actionBarIconColorRef.get(), backIcon);
                actionBar.setHomeAsUpIndicator(backIcon);
            }
            // The back arrow is restored before this return, so leaving maximized mode fixes the
            // up icon even without tab navigation.
            if (latestMetadataRef.get().getNavigationMode() != SFAppIntegrationNavigationMode.Tabs)
                return;
            pageCount = latestMetadataRef.get().getPages() == null ? 0 :
                    latestMetadataRef.get().getPages().length;
            if (pageCount <= 1)
                return;
            activePageIndex = (int)activePage.getIndex();
        }

        pageIndicator.setTintColor(pageIndicatorColorRef.get());
        pageIndicator.setPageCount(pageCount);
        pageIndicator.setActivePageIndex(activePageIndex);
        pageIndicator.refresh();

        pageIndicator.setAlpha(1.0f);
        pageIndicator.setVisibility(View.VISIBLE);

        // Cancelling the running fade triggers its cancel listener, which restores full opacity
        // and keeps that animator from hiding the view.
        if (pageIndicatorAnimatorFadeOut != null &&
        pageIndicatorAnimatorFadeOut.isStarted())
            pageIndicatorAnimatorFadeOut.cancel();

        pageIndicatorAnimatorFadeOut = ObjectAnimator.ofFloat(
                pageIndicator, "alpha", 1.0f, 0.0f);
        pageIndicatorAnimatorFadeOut.setDuration(PAGE_INDICATOR_FADE_OUT_TIME_MILLISECONDS);
        pageIndicatorAnimatorFadeOut.setStartDelay(PAGE_INDICATOR_FADE_OUT_DELAY_MILLISECONDS);
        pageIndicatorAnimatorFadeOut.addListener(new Animator.AnimatorListener() {

            // Per-animator flag; a cancelled fade must not hide the indicator, and onAnimationEnd
            // also runs after a cancel.
            private boolean isCanceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isCanceled) {
                    pageIndicator.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isCanceled = true;
                pageIndicator.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        pageIndicatorAnimatorFadeOut.start();
    }

    /**
     * Derives native colors from the page's foreground and background color strings. Nothing is
     * set unless both parse and the background is not pure white, so white backgrounds keep the
     * default theme. The foreground colors the progress bar, page indicator and title text; the
     * background colors the window, and the action bar colors are derived from it below.
     */
    private void computeUIColors() {

        if (latestMetadataRef.get() == null)
            return;

        Integer foregoundARGB = null;
        Integer backgroundARGB = null;

        // An unparsable string leaves the color null, which skips every derived color below.
        try {
            foregoundARGB = Color.parseColor(latestMetadataRef.get().getForegroundColor());
        }
        catch (IllegalArgumentException exception) {}

        try {
            backgroundARGB = Color.parseColor(latestMetadataRef.get().getBackgroundColor());
        }
        catch (IllegalArgumentException exception) {}

        if (foregoundARGB != null && backgroundARGB != null && backgroundARGB != Color.WHITE) {

            progressBarColorRef.set(foregoundARGB);

            // set page indicator color
            pageIndicatorColorRef.set(foregoundARGB);

            // set text color in action bar
            actionBarTextColorRef.set(foregoundARGB);

            // set activityview background from information of web page
            activityViewBackgroundColorRef.set(backgroundARGB);

            SFColorHelper colorHelper = new SFColorHelper();

            // derive action bar colors from the document background color
            if (colorHelper.isLightColor(backgroundARGB)) {

                // force light background colors!
                float backgroundHSV[] = new float[3];
                // A light background keeps the action bar light: only when its saturation is above
                // 0.1 is the bar set to the same hue at saturation 0.02 and value 0.98, with icons
                // at 0.34 and 0.59. For a background of hue 200 and saturation 0.5, the bar
                // becomes HSV(200, 0.02, 0.98) and the icons HSV(200, 0.34, 0.59). A grayish light
                // background leaves both refs as they were.
                Color.colorToHSV(backgroundARGB, backgroundHSV);

                if (backgroundHSV[1] > 0.1f) {
                    backgroundHSV[1] = 0.02f;
                    backgroundHSV[2] = 0.98f;
                    actionBarColorRef.set(Color.HSVToColor(backgroundHSV));

                    backgroundHSV[1] = 0.34f;
                    backgroundHSV[2] = 0.59f;
                    actionBarIconColorRef.set(Color.HSVToColor(backgroundHSV));
                }
            }
            else {

                // force dark background colors!
                float backgroundHSV[] = new float[3];
                // A dark background first gets neutral grays, value 0.22 for the bar and 0.93 for
                // icons; a background with saturation above 0.1 then replaces them with its own
                // hue at saturation 0.66 and value 0.33 for the bar and 0.06 and 0.98 for icons.
                int defaultColor = Color.HSVToColor(new float[]{ 0.0f, 0.0f, 0.22f });
                actionBarColorRef.set(defaultColor);
                defaultColor = Color.HSVToColor(new float[]{ 0.0f, 0.0f, 0.93f });
                actionBarIconColorRef.set(defaultColor);

                Color.colorToHSV(backgroundARGB, backgroundHSV);

                if (backgroundHSV[1] > 0.1f) {
                    backgroundHSV[1] = 0.66f;
                    backgroundHSV[2] = 0.33f;
                    actionBarColorRef.set(Color.HSVToColor(backgroundHSV));

                    backgroundHSV[1] = 0.06f;
                    backgroundHSV[2] = 0.98f;
                    actionBarIconColorRef.set(Color.HSVToColor(backgroundHSV));
                }
            }
        }
    }

    /**
     * Central handler for metadata from any integration event: caches it, hides the web player's
     * own maximize controls, builds navigation once, syncs the selector's pages and selection,
     * then refreshes the history arrows, page indicator and menu. Null metadata is ignored.
     */
    private void updateUIFromMetadata(SFAppIntegrationMetadata metadata) {

        if (metadata == null)
            return;

        latestMetadataRef.set(metadata);

        if (appIntegrationRef.get() != null) {
            appIntegrationRef.get().showMaximizeWebPlayerControls(false);
        }

        // update navigation controls based on paging mode
        showAppropriateNavigation();

        SFAppIntegrationPage[] pages = latestMetadataRef.get().getPages();
        SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();

        if (pageSelector != null && pages != null && pages.length > 1) {

            if (activePage != null) {

                // update pages of adapter
                SFAnalysisPageSelectorAdapter adapter =
                        (SFAnalysisPageSelectorAdapter) pageSelector.getAdapter();

                if (adapter != null) {
                    adapter.updateData(pages);
                    adapter.notifyDataSetChanged();
                }

                // When the listener is attached this may reach onItemSelected, which returns at
                // once because the position equals the active page index.
                pageSelector.setSelection((int)activePage.getIndex(), true);
            }
        }

        // update history back / forward
        updateHistoryButtons();

        // update page indicator
        updatePageIndicator();

        // update options menu
        supportInvalidateOptionsMenu();
    }

    /**
     * Stores the properties, rebuilds the menu and performs at most one pending restore per call,
     * the last location taking priority. After a reset both flags are set, so the first delivery
     * handles the location and a later one the page. Example: with lastActivePageIndex 2 and the
     * page open on index 0 in tab mode, the spinner is shown with a five-second limit and page 2
     * is requested; the flag is cleared even when no request was made.
     */
    private void updateUIFromDocumentProperties(SFAppIntegrationDocumentProperties properties) {
        if (properties != null && properties.getProperties() != null) {
            latestDocumentPropertiesRef = new AtomicReference<>(properties);
            supportInvalidateOptionsMenu();
            // Cleared after the attempt even when no location or property exists, so a location
            // restore is tried once per reset.
            if (setLastLocationRef.get()) {
                updateGeoLocationPropertiesFromLastLocation();
                setLastLocationRef.set(false);
            }
            else if (setLastActivePageRef.get() && lastActivePageIndex.get() >= 0) {
                if (latestMetadataRef.get() != null && appIntegrationRef.get() != null) {
                    if (latestMetadataRef.get().getNavigationMode() ==
                            SFAppIntegrationNavigationMode.Tabs) {
                        if (latestMetadataRef.get().getPages() != null) {
                            if (latestMetadataRef.get().getActivePage().getIndex() !=
                                    lastActivePageIndex.get()) {
                                showAnalysisLoadingProgress(true, MAX_PROGRESS_DISPLAY_TIME);
                                appIntegrationRef.get().setActivePageToIndex(
                                        lastActivePageIndex.get());
                            }
                        }
                    }
                }
                setLastActivePageRef.set(false);
            }
        }
    }

    /**
     * Answers whether a swipe in the given direction can move; left means the previous page,
     * visual or history entry. Maximized: any page with at least two visuals, since visual
     * switching wraps. Tabs: the neighbor index must lie in 0 to pageCount - 1, so with 4 pages a
     * left swipe from index 0 gives -1 and a right swipe from index 3 gives 4, both refused. No
     * navigation mode: the history flags decide. Any other mode refuses.
     */
    private boolean canChangePage(boolean left) {

        if (latestMetadataRef.get() == null) return false;

        SFAppIntegrationNavigationMode navigationMode =
                latestMetadataRef.get().getNavigationMode();
        SFAppIntegrationPage activePage =
                latestMetadataRef.get().getActivePage();
        boolean isMaximized = isVisualMaximized();

        if (isMaximized) {
            // switching visuals requires more than one visual on the page
            return activePage.getVisualsCount() > 1;
        }
        else {
            if (navigationMode == SFAppIntegrationNavigationMode.Tabs) {
                long pageCount = latestMetadataRef.get().getPages().length;
                long activePageIndex = activePage.getIndex();
                long nextPageIndex = left ? activePageIndex - 1 : activePageIndex + 1;
                return nextPageIndex >= 0 && nextPageIndex < pageCount;
            }
            else if (navigationMode == SFAppIntegrationNavigationMode.None) {
                return left ? latestMetadataRef.get().hasHistoryBack() :
                        latestMetadataRef.get().hasHistoryForward();
            }
            else {
                return false;
            }
        }
    }

    /**
     * Performs the move that canChangePage approved. A maximized visual index wraps: with 3
     * visuals, next from index 2 becomes 0 and previous from 0 becomes 2, and the cached index is
     * updated before the integration is asked. Tab changes remember the target in
     * lastActivePageIndex so a reload can restore it.
     */
    private void changePage(boolean left) {

        if (!canChangePage(left)) return;

        SFAppIntegrationNavigationMode navigationMode =
                latestMetadataRef.get().getNavigationMode();
        SFAppIntegrationPage activePage =
                latestMetadataRef.get().getActivePage();
        boolean isMaximized = isVisualMaximized();

        if (isMaximized) {
            if (appIntegrationRef.get() != null) {
                long newIndex = activePage.getActiveVisualIndex() + (left ? -1 : 1);
                if (newIndex >= activePage.getVisualsCount()) {
                    newIndex = 0;
                }
                else if (newIndex < 0) {
                    newIndex = activePage.getVisualsCount() - 1;
                }
                activePage.setActiveVisualIndex(newIndex);
                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                        "Analysis", "Visuals", left ? "previous" : "next", null);
                if (left)
                    appIntegrationRef.get().setActiveVisualToPrevious();
                else
                    appIntegrationRef.get().setActiveVisualToNext();
            }
        }
        else if (navigationMode == SFAppIntegrationNavigationMode.Tabs) {
            long activePageIndex = activePage.getIndex();
            long nextPageIndex = left ? activePageIndex - 1 : activePageIndex + 1;
            if (appIntegrationRef.get() != null) {
                lastActivePageIndex.set(nextPageIndex);
                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                        "Analysis", "Pages", left ? "previous" : "next", null);
                appIntegrationRef.get().setActivePageToIndex(nextPageIndex);
            }
        }
        else if (navigationMode == SFAppIntegrationNavigationMode.None) {
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "History", left ? "back" : "forward", null);
            if (left) {
                if (appIntegrationRef.get() != null)
                    appIntegrationRef.get().historyGoBack();
            } else {
                if (appIntegrationRef.get() != null)
                    appIntegrationRef.get().historyGoForward();
            }
        }
    }

    /**
     * Animates the web view for a swipe and starts the matching change, one swipe at a time. A
     * refused swipe bounces: on a 1080 px screen the view starts 216 px toward the swipe and
     * springs back over 250 ms, then releases the latch. A permitted swipe slides the view a full
     * screen width over 300 ms, then calls changePage and waits for the change callbacks before
     * putting the view back.
     */
    private void swipeView(final boolean left) {

        if (isRequestingPageChange.getCount() != 0)
            return;

        if (latestMetadataRef.get() == null)
            return;

        // Set before anything else, so a second swipe during the animation is ignored.
        isRequestingPageChange = new CountDownLatch(1);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        if (!canChangePage(left)) {
            final ObjectAnimator animator =
                    ObjectAnimator.ofFloat(webView,
                            "translationX", left ? screenWidth * PAGE_SWIPE_BOUNCE_PAGE_PERCENTAGE :
                                    -screenWidth * PAGE_SWIPE_BOUNCE_PAGE_PERCENTAGE, 0);
            animator.setInterpolator(new AnticipateOvershootInterpolator());
            animator.setDuration(PAGE_SWIPE_BOUNCE_DURATION_MILLISECONDS);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isRequestingPageChange.countDown();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isRequestingPageChange.countDown();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // do nothing
                }
            });
            animator.start();
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "PageSwipe", left ? "BounceRight" : "BounceLeft", null);
        }
        else {
            final ObjectAnimator animator =
                    ObjectAnimator.ofFloat(webView, "translationX", left ? screenWidth : -screenWidth);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(PAGE_SWIPE_DURATION_MILLISECONDS);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    showAnalysisLoadingProgress(true, MAX_PROGRESS_DISPLAY_TIME);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view stays off-screen until the change is confirmed or the waiter
                    // reports a timeout, and returns to translation 0 in both cases.
                    changePage(left);
                    new SFLatchWaiter(isRequestingPageChange).
                            wait(MAX_PAGE_CHANGE_TIME, new SFLatchWaiterInterface() {
                        @Override
                        public void onCompleted(boolean timedOut) {
                            showAnalysisLoadingProgress(false);
                            webView.setTranslationX(0);
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled slide takes the same path as a finished one, so the page still
                    // changes and the view is still put back.
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // do nothing
                }
            });
            animator.start();
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "PageSwipe", left ? "right" : "left", null);
        }
    }

    /**
     * Asks the page for only the three properties this activity uses; the answer arrives through
     * onDocumentProperties, which hides the spinner shown here.
     */
    private void getActivitySpecificDocumentProperties() {
        if (appIntegrationRef.get() != null) {
            showAnalysisLoadingProgress(true);
            appIntegrationRef.get().documentProperties(new String[]{
                    PROPERTY_NAME_GEO_LATITUDE,
                    PROPERTY_NAME_GEO_LONGITUDE,
                    PROPERTY_NAME_BARCODE});
        }
    }

    /**
     * Replaces any open dialog. While paused the previous dialog is still closed but no new one is
     * shown, so the request is dropped.
     */
    private void presentAlertDialog(String title, String message, String okCaption,
                                    String cancelCaption, SFAlertDialogInterface listener) {
        if (alertDialog != null)
            alertDialog.close();
        if (activityPaused.get()) {
            SFApplication.getSharedInstance().getLog().warn(TAG,
                    "presentAlertDialog: no dialogs allowed when activity paused - bailing out.");
            return;
        }
        alertDialog = new SFAlertDialog(this, title, message, okCaption, cancelCaption, listener);
        alertDialog.show();
    }

    private void startGeolocationEntryActivity() {
        startActivityForResult(
                new Intent(this, SFGeolocationEntryActivity.class),
                ANALYSIS_VIEW_ENTER_GEOLOCATION_ACTIVITY);
    }

    /**
     * Writes the last location into the two document properties and sends the whole cached set
     * back through the integration. It needs a location, an integration and both properties, and
     * acts only for a new fix or a pending restore. It also ends a pending geolocation wait, so
     * the timeout dialog does not appear after a fix has been applied.
     */
    private void updateGeoLocationPropertiesFromLastLocation() {

        Location location = lastLocationRef.get();
        if (location == null)
            return;

        if (appIntegrationRef.get() == null)
            return;

        SFAppIntegrationDocumentProperty latitudeProperty = null;
        SFAppIntegrationDocumentProperty longitudeProperty = null;
        if (latestDocumentPropertiesRef.get() != null)
            latitudeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_GEO_LATITUDE, PROPERTY_TYPE_GEO);

        if (latestDocumentPropertiesRef.get() != null)
            longitudeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_GEO_LONGITUDE, PROPERTY_TYPE_GEO);

        boolean hasLatitudeLongitude = (latitudeProperty != null && longitudeProperty != null);

        if (!hasLatitudeLongitude)
            return;

        if (!(lastLocationChangedRef.get() || setLastLocationRef.get()))
            return;

        // Cleared before the write, so a later call with the same fix returns early unless a
        // restore is pending.
        lastLocationChangedRef.set(false);

        if (isRequestingGeolocation.getCount() != 0)
            isRequestingGeolocation.countDown();

        showAnalysisLoadingProgress(true, MAX_PROGRESS_DISPLAY_TIME);

        // Values are written into the cached property objects, and the whole cached set is sent,
        // not only the two changed properties.
        latitudeProperty.setPropertyValue(location.getLatitude());
        longitudeProperty.setPropertyValue(location.getLongitude());
        appIntegrationRef.get().setDocumentProperties(latestDocumentPropertiesRef.get());
    }

    /**
     * With the permission granted, asks the fused provider for one fix and waits for it; without
     * it, asks for the permission, first explaining why when the system allows a rationale, and
     * falls back to manual entry when the user declines.
     */
    private void requestCurrentGeolocation() {

        // determine if we have permission to access the device's geolocation
        if (ContextCompat.checkSelfPermission(this,
                ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_NAME)
                == PackageManager.PERMISSION_GRANTED) {

            // A request is already in flight; a second tap does nothing.
            if (isRequestingGeolocation.getCount() != 0)
                return;

            // The client connects asynchronously from onResume, so a request before it is ready is
            // only logged.
            if (!googleApiClient.isConnected()) {
                SFApplication.getSharedInstance().getLog().warn(TAG,
                        "requesting geolocation before being connected to Google Play services");
                return;
            }

            // Replaced before requesting updates, so onLocationChanged can release it through
            // updateGeoLocationPropertiesFromLastLocation.
            isRequestingGeolocation = new CountDownLatch(1);
            showAnalysisLoadingProgress(true);

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this);

            new SFLatchWaiter(isRequestingGeolocation).
                    wait(MAX_GEOLOCATION_REQUEST_TIME, new SFLatchWaiterInterface() {
                        @Override
                        public void onCompleted(boolean timedOut) {
                            showAnalysisLoadingProgress(false);
                            // A timeout with the permission still granted means no fix arrived in
                            // time; both buttons of the dialog lead to manual entry.
                            if (timedOut) {
                                if (ContextCompat.checkSelfPermission(
                                        SFAnalysisViewActivity.this,
                                        ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_NAME)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    presentAlertDialog(
                                            SFApplication.getSharedInstance().getSFResources().
                                                    getString("analysis_alertdialog_geolocation_request_title"),
                                            SFApplication.getSharedInstance().getSFResources().
                                                    getString("analysis_alertdialog_geolocation_request_message3"),
                                            SFApplication.getSharedInstance().getSFResources().
                                                    getString("analysis_alertdialog_geolocation_request_okcaption"),
                                            null,
                                            new SFAlertDialogInterface() {
                                                @Override
                                                public void onAccept() {
                                                    startGeolocationEntryActivity();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    startGeolocationEntryActivity();
                                                }
                                            });
                                }
                            }
                        }
                    });

        } else {

            // do we have a reason to request permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_NAME)) {

                presentAlertDialog(
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_geolocation_request_title"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_geolocation_request_message1"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_geolocation_request_okcaption"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_geolocation_request_cancelcaption"),
                        new SFAlertDialogInterface() {
                            @Override
                            public void onAccept() {
                                // Set before the system request so onPause leaves the location
                                // client connected while the permission dialog is up.
                                isRequestingPermissions.set(true);
                                ActivityCompat.requestPermissions(
                                        SFAnalysisViewActivity.this,
                                        new String[]{ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_NAME},
                                        ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_ID);
                            }

                            @Override
                            public void onCancel() {
                                startGeolocationEntryActivity();
                            }
                        });
            }
            else {
                // request permission required to access device's geolocation
                isRequestingPermissions.set(true);
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_NAME},
                        ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_ID);
            }
        }
    }

    /**
     * Turns geolocation off by clearing the stored location and writing 0 to both properties,
     * which onCreateOptionsMenu reads as off, or turns it on by asking for a fix. Nothing happens,
     * not even the usage event, when the document lacks either property.
     */
    private void toggleGeolocation() {

        SFAppIntegrationDocumentProperty latitudeProperty = null;
        SFAppIntegrationDocumentProperty longitudeProperty = null;
        if (latestDocumentPropertiesRef.get() != null)
            latitudeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_GEO_LATITUDE, PROPERTY_TYPE_GEO);

        if (latestDocumentPropertiesRef.get() != null)
            longitudeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_GEO_LONGITUDE, PROPERTY_TYPE_GEO);

        boolean hasLatitudeLongitude = (latitudeProperty != null && longitudeProperty != null);
        boolean hasGeolocationEnabled = hasLatitudeLongitude &&
                (latitudeProperty.getPropertyValue() != null &&
                 latitudeProperty.getPropertyValue().
                     getClass().isAssignableFrom(Double.class)) &&
                (((Double)latitudeProperty.getPropertyValue()).doubleValue() != 0 ||
                 ((Double)longitudeProperty.getPropertyValue()).doubleValue() != 0);

        if (hasLatitudeLongitude) {

            if (hasGeolocationEnabled) {
                showAnalysisLoadingProgress(true, MAX_PROGRESS_DISPLAY_TIME);
                lastLocationRef.set(null);
                // Both values set to 0, read as off; clearing lastLocationRef keeps a later
                // restore from writing the old fix back.
                latitudeProperty.setPropertyValue(0);
                longitudeProperty.setPropertyValue(0);
                if (appIntegrationRef.get() != null)
                    appIntegrationRef.get().setDocumentProperties(latestDocumentPropertiesRef.get());
            }
            else {
                requestCurrentGeolocation();
            }

            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "Geolocation", hasGeolocationEnabled ? "off" : "on", null);
        }
    }

    private void startBarcodeScanActivity() {
        startActivityForResult(
                new Intent(this, SFBarcodeScanActivity.class),
                ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_ID);
    }

    private void startBarcodeEntryActivity() {
        startActivityForResult(
                new Intent(this, SFBarcodeEntryActivity.class),
                ANALYSIS_VIEW_ENTER_BARCODE_ACTIVITY);
    }

    /**
     * Writes the barcode text into the property and sends the cached property set back; without a
     * barcode property in the document the value is dropped.
     */
    private void updateBarcodePropertyFromString(String barcodeString) {

        SFAppIntegrationDocumentProperty barcodeProperty = null;
        if (latestDocumentPropertiesRef.get() != null)
            barcodeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_BARCODE, PROPERTY_TYPE_BARCODE);

        boolean hasBarcode = (barcodeProperty != null);

        if (!hasBarcode)
            return;

        showAnalysisLoadingProgress(true, MAX_PROGRESS_DISPLAY_TIME);

        barcodeProperty.setPropertyValue(barcodeString);
        if (appIntegrationRef.get() != null)
            appIntegrationRef.get().setDocumentProperties(latestDocumentPropertiesRef.get());
    }

    /**
     * Same permission flow as geolocation with the camera permission: a grant starts the scanner,
     * a rationale dialog lets the user allow the request or fall back to manual entry, and
     * otherwise the system request is made with isRequestingPermissions set.
     */
    private void requestBarcodeScan() {

        // determine if we have permission to use the device's camera
        if (ContextCompat.checkSelfPermission(this,
                ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_NAME)
                == PackageManager.PERMISSION_GRANTED) {

            // present the barcode scan activity
            startBarcodeScanActivity();
        } else {

            // do we have a reason to request permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_NAME)) {

                presentAlertDialog(
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_barcodescan_request_title"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_barcodescan_request_message1"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_barcodescan_request_okcaption"),
                        SFApplication.getSharedInstance().getSFResources().
                                getString("analysis_alertdialog_barcodescan_request_cancelcaption"),
                        new SFAlertDialogInterface() {
                            @Override
                            public void onAccept() {
                                isRequestingPermissions.set(true);
                                ActivityCompat.requestPermissions(
                                        SFAnalysisViewActivity.this,
                                        new String[]{ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_NAME},
                                        ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_ID);
                            }

                            @Override
                            public void onCancel() {
                                startBarcodeEntryActivity();
                            }
                        });
            }
            else {
                // request permission required to access device's camera
                isRequestingPermissions.set(true);
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_NAME},
                        ANALYSIS_VIEW_PERMISSIONS_REQUEST_BARCODESCAN_ID);
            }
        }
    }

    /**
     * A non-empty String value counts as set: tapping clears it to the empty string and sends it,
     * otherwise a scan starts. The spinner is shown with a five-second limit in both cases, and
     * onActivityResult hides it when the scanner returns.
     */
    private void toggleBarcodeScan() {

        SFAppIntegrationDocumentProperty barcodeProperty = null;
        if (latestDocumentPropertiesRef.get() != null)
            barcodeProperty = latestDocumentPropertiesRef.get().getPropertyByNameAndType(
                    PROPERTY_NAME_BARCODE, PROPERTY_TYPE_BARCODE);

        boolean hasBarcode = (barcodeProperty != null);
        boolean hasBarcodeValue = (hasBarcode &&
                barcodeProperty.getPropertyValue() != null &&
                barcodeProperty.getPropertyValue().
                        getClass().isAssignableFrom(String.class) &&
                !TextUtils.isEmpty(((String)barcodeProperty.getPropertyValue())));

        if (!hasBarcode)
            return;

        showAnalysisLoadingProgress(true, MAX_PROGRESS_DISPLAY_TIME);

        if (hasBarcodeValue) {
            // The empty string reads as unset both in onCreateOptionsMenu and in the check above.
            barcodeProperty.setPropertyValue("");
            if (appIntegrationRef.get() != null)
                appIntegrationRef.get().setDocumentProperties(latestDocumentPropertiesRef.get());
        }
        else {
            requestBarcodeScan();
        }

        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                "Analysis", "BarcodeScan", hasBarcodeValue ? "off" : "on", null);
    }

    /**
     * Only offers the refresh; the snackbar action hides the menu item and performs a forced
     * reload, which loads the item URL afresh.
     */
    private void handleManualDataRefreshAction() {
        activityHelper.showSnackbar(this,
                SFApplication.getSharedInstance().getSFResources().
                        getString("analysis_manualdatarefresh_snackbar_message"),
                SFApplication.getSharedInstance().getSFResources().
                        getString("analysis_manualdatarefresh_snackbar_action"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (latestMetadataRef.get() != null) {
                            latestMetadataRef.get().setShouldShowManualRefresh(false);
                            supportInvalidateOptionsMenu();
                        }
                        reloadAnalysis(true);
                    }
                });
    }

    /**
     * Does nothing when the bar is already in the requested state. Showing with a positive delay
     * schedules a hide after that many milliseconds, for example 5000 for
     * MAX_PROGRESS_DISPLAY_TIME. Hiding retints the indeterminate drawable with the computed
     * color, or colorPrimary, so the next appearance matches the page.
     */
    private void showAnalysisLoadingProgress(final boolean visible, int delayMilliseconds) {
        int newVisibilityMode = visible ? View.VISIBLE : View.INVISIBLE;
        if (analysisLoadingProgress.getVisibility() == newVisibilityMode)
            return;
        analysisLoadingProgress.setVisibility(newVisibilityMode);
        if (visible) {
            if (delayMilliseconds > 0) {
                // Posted to the main looper so the delayed hide runs on the UI thread whichever
                // thread scheduled it.
                new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAnalysisLoadingProgress(false, 0);
                    }
                }, delayMilliseconds);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable progressDrawable = analysisLoadingProgress.getIndeterminateDrawable();
                if (progressDrawable != null)
                    drawableHelper.tintDrawable(
                            progressBarColorRef.get() != null ? progressBarColorRef.get() :
                                    ContextCompat.getColor(this, R.color.colorPrimary),
                            progressDrawable);
            }
        }
    }

    private void showAnalysisLoadingProgress(boolean visible) {
        showAnalysisLoadingProgress(visible, 0);
    }

    /**
     * Like the progress bar, skips setting a visibility the view already has.
     */
    private void showAnalysisLoadingView(boolean visible) {
        int newVisibilityMode = visible ? View.VISIBLE : View.INVISIBLE;
        if (analysisLoadingView.getVisibility() == newVisibilityMode)
            return;
        analysisLoadingView.setVisibility(newVisibilityMode);
    }

    /**
     * Same guard as showAnalysisLoadingView, for the text prompt.
     */
    private void showAnalysisLoadingPrompt(boolean visible) {
        int newVisibilityMode = visible ? View.VISIBLE : View.INVISIBLE;
        if (analysisLoadingPrompt.getVisibility() == newVisibilityMode)
            return;
        analysisLoadingPrompt.setVisibility(newVisibilityMode);
    }

    private void getShareIntent(final SFAnalysisViewActivityShareInterface listener) {
        // capture a screenshot of current web view into a file that is shared
        final Bitmap bitmap = activityHelper.takeScreenshot(webView);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Resolves to an images folder under the app files directory, created on first
                // use; the fixed file name means each share replaces the last screenshot.
                File imagesDir = new File(
                        Uri.parse(getFilesDir().getAbsolutePath()).buildUpon().
                                appendPath(FILE_PROVIDER_PATH_IMAGES).build().toString());
                if (!imagesDir.exists())
                    imagesDir.mkdirs();
                File imagesFile = new File(imagesDir, FILE_PROVIDER_IMAGE_NAME);
                boolean saved = false;
                try (FileOutputStream out = new FileOutputStream(imagesFile)) {
                    // Quality 100 is the highest setting; PNG is lossless and ignores it.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    saved = true;
                } catch (Exception e) {
                    SFApplication.getSharedInstance().getLog().error(
                            TAG, "getShareIntent", e);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, analysisItem.getUrl().toString());
                intent.putExtra(Intent.EXTRA_SUBJECT, analysisItem.getTitle());
                if (saved) {
                    intent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                    SFAnalysisViewActivity.this,
                                    FILE_PROVIDER_AUTHORITY,
                                    imagesFile));
                    intent.setType("image/*");
                } else {
                    intent.setType("text/plain");
                }

                if (listener != null) {
                    SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onShareIntent(intent);
                        }
                    });
                }
            }
        }).start();
    }

    private void shareExportedPDFFromUrl(String exportedPDFUrl) {

        if (TextUtils.isEmpty(exportedPDFUrl)) {
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "shareExportedPDFFromUrl: pdf url specified is null or empty");
            return;
        }

        // retrieve a handle to the active connection to the Spotfire Library
        SFLibraryConnection activeConnection =
                SFApplication.getSharedInstance().getConnectionManager().getActiveConnection();

        // issue a request to download the PDF exported from the toolresult
        if (activeConnection != null) {
            showAnalysisLoadingProgress(true);
            activeConnection.request(exportedPDFUrl.replace(
                    activeConnection.getBaseAddress().toString(), "").trim().
                    replaceAll("^/+", "").replaceAll("/+$", ""),
                    new SFLibraryConnectionInterface() {
                        @Override
                        public void onRequestCompletion(
                                SFLibraryConnectionResponse response,
                                SFLibraryConnectionError error) {
                            if (error == null) {
                                // The response content is cast to bytes; the Runnable below is
                                // invoked directly with run(), so it executes on the thread that
                                // delivered this completion.
                                final byte[] pdfBytes = (byte[]) response.getContent();
                                // store PDF to file
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                        File imagesDir = new File(
                                                Uri.parse(getFilesDir().getAbsolutePath()).buildUpon().
                                                        appendPath(FILE_PROVIDER_PATH_IMAGES).build().toString());
                                        if (!imagesDir.exists())
                                            imagesDir.mkdirs();
                                        // Same images folder as the screenshot, with a fixed name,
                                        // so each export replaces the previous PDF.
                                        final File pdfFile = new File(imagesDir, FILE_PROVIDER_PDF_NAME);
                                        boolean saved = false;
                                        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
                                            out.write(pdfBytes);
                                            out.flush();
                                            saved = true;
                                        } catch (Exception e) {
                                            SFApplication.getSharedInstance().getLog().error(
                                                    TAG, "shareExportedPDFFromUrl: failed to write PDF to local storage", e);
                                        }
                                        showAnalysisLoadingProgress(false);
                                        if (saved) {
                                            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                                public void run() {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(FileProvider.getUriForFile(
                                                            SFAnalysisViewActivity.this,
                                                            FILE_PROVIDER_AUTHORITY,
                                                            pdfFile), "application/pdf");
                                                    // NO_HISTORY keeps the viewer out of the back stack
                                                    // once left, and the read grant lets it open the
                                                    // private file through the FileProvider URI.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    intent = Intent.createChooser(intent,
                                                            SFApplication.getSharedInstance().getSFResources().
                                                                    getString("analysis_share_pdf_chooser_prompt"));
                                                    try {
                                                        SFAnalysisViewActivity.this.startActivity(intent);
                                                    }
                                                    catch (ActivityNotFoundException e) {
                                                        // Reached when no activity can take the chooser
                                                        // intent; the user is told through a dialog instead.
                                                        SFApplication.getSharedInstance().getLog().error(
                                                                TAG, "shareExportedPDFFromUrl: no app for opening PDF found");
                                                        presentAlertDialog(
                                                                SFApplication.getSharedInstance().getSFResources().
                                                                        getString("analysis_alertdialog_noopenapp_pdf_failed_title"),
                                                                SFApplication.getSharedInstance().getSFResources().
                                                                        getString("analysis_alertdialog_noopenapp_pdf_failed_message"),
                                                                SFApplication.getSharedInstance().getSFResources().
                                                                        getString("analysis_alertdialog_geolocation_request_okcaption"),
                                                                null,
                                                                new SFAlertDialogInterface() {
                                                                    @Override
                                                                    public void onAccept() {
                                                                    }

                                                                    @Override
                                                                    public void onCancel() {
                                                                    }
                                                                });
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            SFApplication.getSharedInstance().getLog().error(
                                                    TAG, "shareExportedPDFFromUrl: failed to write PDF to local storage");
                                            presentAlertDialog(
                                                    SFApplication.getSharedInstance().getSFResources().
                                                            getString("analysis_alertdialog_writelocal_pdf_failed_title"),
                                                    SFApplication.getSharedInstance().getSFResources().
                                                            getString("analysis_alertdialog_writelocal_pdf_failed_message"),
                                                    SFApplication.getSharedInstance().getSFResources().
                                                            getString("analysis_alertdialog_geolocation_request_okcaption"),
                                                    null,
                                                    new SFAlertDialogInterface() {
                                                        @Override
                                                        public void onAccept() {
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                        }
                                                    });
                                        }
                                    }
                                }.run();
                            } else {
                                // Download failures hide the spinner before the dialog is offered.
                                showAnalysisLoadingProgress(false);
                                SFApplication.getSharedInstance().getLog().error(
                                        TAG, "shareExportedPDFFromUrl: pdf failed to download", error);
                                presentAlertDialog(
                                        SFApplication.getSharedInstance().getSFResources().
                                                getString("analysis_alertdialog_download_pdf_failed_title"),
                                        SFApplication.getSharedInstance().getSFResources().
                                                getString("analysis_alertdialog_download_pdf_failed_message"),
                                        SFApplication.getSharedInstance().getSFResources().
                                                getString("analysis_alertdialog_geolocation_request_okcaption"),
                                        null,
                                        new SFAlertDialogInterface() {
                                            @Override
                                            public void onAccept() {
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            }
                        }
                    });
        }
        else {
            // Without an active connection no download is attempted and the failure dialog is
            // offered directly.
            SFApplication.getSharedInstance().getLog().error(TAG,
                    "shareExportedPDFFromUrl: pdf failed to download - no active connection to server");
            presentAlertDialog(
                    SFApplication.getSharedInstance().getSFResources().
                            getString("analysis_alertdialog_download_pdf_failed_title"),
                    SFApplication.getSharedInstance().getSFResources().
                            getString("analysis_alertdialog_download_pdf_failed_message"),
                    SFApplication.getSharedInstance().getSFResources().
                            getString("analysis_alertdialog_geolocation_request_okcaption"),
                    null,
                    new SFAlertDialogInterface() {
                        @Override
                        public void onAccept() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /**
     * Handles page picks from the spinner. Picking the page already active, or any pick while a
     * change is pending, does nothing. Otherwise a latch is armed, the spinner shown, the index
     * remembered for a restore after reload and the page requested; the waiter hides the spinner
     * on confirmation or timeout.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (latestMetadataRef.get() != null) {
            SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();
            if (activePage != null && activePage.getIndex() == position)
                return;
        }
        if (isRequestingPageChange.getCount() != 0)
            return;
        SFAppIntegrationPage pageItem = adapterView != null ?
                (SFAppIntegrationPage) adapterView.getItemAtPosition(position) : null;
        if (pageItem != null) {
                isRequestingPageChange = new CountDownLatch(1);
                showAnalysisLoadingProgress(true);
                if (appIntegrationRef.get() != null) {
                    long pageIndex = pageItem.getIndex();
                    lastActivePageIndex.set(pageIndex);
                    appIntegrationRef.get().setActivePageToIndex(pageIndex);
                }
                SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                        "Analysis", "PageSelector", "ChangePage",
                        pageItem.getIndex());
                new SFLatchWaiter(isRequestingPageChange).
                        wait(MAX_PAGE_CHANGE_TIME, new SFLatchWaiterInterface() {
                            @Override
                            public void onCompleted(boolean timedOut) {
                                showAnalysisLoadingProgress(false);
                            }
                        });
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    /**
     * A left swipe moves forward, to the next page or visual, so left is false here.
     */
    @Override
    public void onSwipeLeft() {
        swipeView(false);
    }

    /**
     * A right swipe moves back, to the previous page or visual.
     */
    @Override
    public void onSwipeRight() {
        swipeView(true);
    }

    /**
     * Double tap toggles maximizing: a maximized visual is restored; otherwise, on a page with at
     * least two visuals, the page is asked whether a visual lies under the tap point in dp and, if
     * so, that visual is maximized on the main thread. Returns false only when metadata, the
     * integration or the active page is missing; a page with one visual still returns true without
     * doing anything.
     */
    @Override
    public boolean onDoubleTapAt(final Float dpX, final Float dpY) {
        if (latestMetadataRef.get() == null || appIntegrationRef.get() == null) return false;
        SFAppIntegrationPage activePage = latestMetadataRef.get().getActivePage();
        if (activePage == null) return false;
        if (isVisualMaximized()) {
            SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                    "Analysis", "Visuals", "UnMaximize", null);
            appIntegrationRef.get().unmaximizeVisual();
        }
        else {
            if (activePage.getVisualsCount() >= 2) {
                appIntegrationRef.get().isVisualAtPoint(dpX, dpY, new ValueCallback<RectF>() {
                    @Override
                    public void onReceiveValue(RectF value) {
                        if (value == null) {
                            SFApplication.getSharedInstance().getLog().warn(
                                    TAG, "onDoubleTapAt: no visual found at: {%f, %f}", dpX, dpY);
                        } else {
                            SFApplication.getSharedInstance().getLog().info(
                                    TAG, "onDoubleTapAt: visual found at: {%f, %f} with bounds: %s", dpX, dpY, value.toString());
                            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(
                                            "Analysis", "Visuals", "Maximize", null);
                                    appIntegrationRef.get().maximizeVisualAtPoint(dpX, dpY);
                                }
                            });
                        }
                    }
                });
            }
        }
        return true;
    }

    /**
     * Only logged; location is requested on demand by requestCurrentGeolocation, which checks
     * isConnected itself.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "GoogleApiClient.onConnected - connected to Google Play Services API client.");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        SFApplication.getSharedInstance().getLog().info(
                TAG, "GoogleApiClient.onConnectionSuspended - suspended connection to Google Play Services API client with code: %d", cause);
    }

    /**
     * Starts Play services' own resolution when one exists, otherwise logs the error code and
     * message. The menu is rebuilt in both cases, since its geolocation and barcode items depend
     * on Play services availability.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(SFAnalysisViewActivity.this,
                        ANALYSIS_VIEW_PERMISSIONS_REQUEST_GEOLOCATION_ID);
            }
            catch(IntentSender.SendIntentException e) {
                SFApplication.getSharedInstance().getLog().error(
                        TAG, "GoogleApiClient.onConnectionFailed", e);
            }
        }
        else {
            SFApplication.getSharedInstance().getLog().error(
                    TAG,
                    "GoogleApiClient.onConnectionFailed - failed to connect to Google Play Services API client: %d %s",
                    connectionResult.getErrorCode(), connectionResult.getErrorMessage());
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Stores the fix, marks it new and writes it to the document at once; a null location is only
     * logged.
     */
    @Override
    public void onLocationChanged(Location lastLocation) {
        if (lastLocation == null) {
            SFApplication.getSharedInstance().getLog().error(
                    TAG, "LocationListener.onLocationChanged - failed to get location");

        } else {
            lastLocationRef.set(lastLocation);
            lastLocationChangedRef.set(true);
            updateGeoLocationPropertiesFromLastLocation();
        }
    }
}
