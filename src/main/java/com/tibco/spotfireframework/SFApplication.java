package com.tibco.spotfireframework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionCookieManager;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionManager;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.services.SFDatastore;
import com.tibco.spotfireframework.services.SFGoogleAnalytics;
import com.tibco.spotfireframework.services.SFKeystore;
import com.tibco.spotfireframework.services.SFLog;
import com.tibco.spotfireframework.services.SFLogHeaderInterface;
import com.tibco.spotfireframework.services.SFResources;
import com.tibco.spotfireframework.services.SFSettings;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.Locale;

/**
 * The main Application class
 * Defines what is global throughout the app.
 */
public class SFApplication extends Application {

    // region - Member variables

    private static final String TAG = SFApplication.class.getName();
    /**
     * Set only in onCreate; stays null until the Application has been created.
     */
    private static SFApplication sharedInstance = null;

    // Settings
    private SFSettings settings = null;

    // Resources
    private SFResources resources = null;

    // Keystore
    private SFKeystore keystore = null;

    // Logger
    private SFLog log = null;

    // Connection manager
    private SFLibraryConnectionManager connectionManager = null;

    // Datastore
    private SFDatastore datastore = null;

    // Cookie Manager
    private SFLibraryConnectionCookieManager cookieManager = null;

    // Google Analytics
    private SFGoogleAnalytics gaTracker = null;

    // endregion

    // region - Constants

    public static final String LOGFILENAME = "applog.txt";

    // endregion

    // region - Overridden methods

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any service is built, so getSharedInstance() already returns this object
        // for code run by the constructors below.
        sharedInstance = this;

        // Initialize settings instance
        settings = new SFSettings(this);
        gaTracker = new SFGoogleAnalytics(this);

        // Initialize resources
        resources = new SFResources(this);

        // Initialize logger instance
        log = new SFLog(new File(getFilesDir(), LOGFILENAME), new SFLogHeaderInterface() {
            // Builds the header from current app and device values each time it is called.
            @Override
            public String onLogHeader() {
                StringBuilder sb = new StringBuilder();

                // Get app info
                ApplicationInfo appInfo = getApplicationInfo();
                String applicationName = appInfo.loadLabel(getPackageManager()).toString();
                int targetApi = appInfo.targetSdkVersion;

                sb.append(String.format(Locale.US, "App: %s\n", applicationName));
                try {
                    // If the package lookup fails, the Version line is left out of the header.
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    sb.append(String.format(Locale.US, "Version: %s\n", version));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                sb.append(String.format(Locale.US, "API: %d\n", targetApi));
                sb.append(String.format(Locale.US, "Locale: %s\n", Locale.getDefault()));

                // Get device info
                int apiLevel = android.os.Build.VERSION.SDK_INT;
                String deviceName = android.os.Build.DEVICE;
                String model = android.os.Build.MODEL;
                String manufacturer = android.os.Build.MANUFACTURER;

                sb.append(String.format(Locale.US, "Device API: %d\n", apiLevel));
                sb.append(String.format(Locale.US, "Device name: %s\n", deviceName));
                sb.append(String.format(Locale.US, "Device model: %s\n", model));
                sb.append(String.format(Locale.US, "Device manufacturer: %s\n", manufacturer));
                sb.append(String.format(Locale.US, "Locale: %s\n", Locale.getDefault().toString()));

                Context context = getApplicationContext();
                // getSystemService may return null; the memory line is then omitted.
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    // availMem is in bytes and is printed unformatted.
                    sb.append(String.format(Locale.US, "Available memory: %d\n", memoryInfo.availMem));
                }

                sb.append("------------------------------------------------------------------------\n");

                return sb.toString();
            }
        });

        // Create the keystore
        keystore = new SFKeystore(this);

        // Create the datastore
        datastore = new SFDatastore(this);

        // Force the creation of the database and table here
        datastore.getWritableDatabase();

        // Enable cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // Below API 21 the WebView cookie store needs a CookieSyncManager instance; from API 21 it
        // syncs itself and the class is deprecated.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getApplicationContext());
        }
        cookieManager.setAcceptCookie(true);

        // Set our own cookie handler
        this.cookieManager = new SFLibraryConnectionCookieManager(CookiePolicy.ACCEPT_ALL);
        // Process-wide default for java.net connections, separate from the WebView cookie store
        // above; ACCEPT_ALL keeps cookies from every host.
        CookieHandler.setDefault(this.cookieManager);

        // Initialize the connection manager instance
        connectionManager = new SFLibraryConnectionManager(this);

        // The instance is not kept after this call.
        SFServers servers = new SFServers();
        servers.addCloudServers();

    }

    // endregion

    // region - Public methods

    /**
     * @return Returns a reference to the SFApplication instance.
     */
    public static SFApplication getSharedInstance() {
        // Returns null if called before onCreate has run.
        return sharedInstance;
    }

    /**
     * @return Returns a reference to the SFSettings instance
     */
    public SFSettings getSFSettings() {
        return settings;
    }

    /**
     * @return Returns a reference to the SFResources instance
     */
    public SFResources getSFResources() {
        return resources;
    }

    /**
     * @return Returns a reference to the SFKeystore instance.
     */
    public SFKeystore getKeystore() {
        return keystore;
    }

    /**
     * @return Returns a reference to the SFLog instance.
     */
    public SFLog getLog() {
        return log;
    }

    /**
     * @return Returns a reference to the SFLibraryConnectionManager instance.
     */
    public SFLibraryConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * @return Returns a reference to the SFDatastore instance.
     */
    public SFDatastore getDatastore() {
        return datastore;
    }

    /**
     * @return Returns a reference to the SFLibraryConnectionCookieManager instance.
     */
    public SFLibraryConnectionCookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * @return Returns a reference to the SFGoogleAnalytics instance.
     */
    public SFGoogleAnalytics getGATracker() {
        return gaTracker;
    }

    /**
     * @return Returns the app version string.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Returned when the package lookup fails.
        return "Unknown";
    }

    /**
     * Queue a Runnable on the main thread.
     *
     * @param runnable Runnable
     */
    public void runOnMainThread(Runnable runnable) {
        // Always posts, even when already on the main thread, so the runnable runs after the
        // current message rather than inline.
        new Handler(this.getApplicationContext().getMainLooper()).post(runnable);
    }

    // endregion
}
