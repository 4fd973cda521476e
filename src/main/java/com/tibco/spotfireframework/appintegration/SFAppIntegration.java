/*
 * Bridges an Android WebView page and a host callback object. Commands go to the page as
 * JavaScript strings through evaluateJavascript, and results and page events come back through the
 * @JavascriptInterface methods, which parse the JSON and pass it to the callback on the main
 * thread. connect must run first: its background task reads the page's AppIntegration version,
 * then polls a metadata read until the page accepts it. Most commands go through internalRequest,
 * whose task refuses to run while the stored version is zero or below. PDF exports carry an
 * increasing generation number, so cancelled exports can be dropped when their event arrives.
 */
package com.tibco.spotfireframework.appintegration;

import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.views.SFGestureWebView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <h1> {@code SFAppIntegration} </h1> <p> The {@code SFAppIntegration} class gives
 * access to the services of the underlying {@link WebView} hosting the
 * "AppIntegration" JavaScript API.</p>
 *
 */
public class SFAppIntegration {

    /**
     * The page reaches this object under this name. Every script string below calls back through
     * the literal SFAppIntegration prefix, so the two must stay equal.
     */
    private static final String CLASSNAME = "SFAppIntegration";
    /**
     * Serves as the log tag and as the class-name field of each SFAppIntegrationError created in
     * this class.
     */
    private static final String TAG = SFAppIntegration.class.getName();

    // references

    private WeakReference<WebView> webViewWeakReference = new WeakReference<>(null);
    /**
     * Both references are weak, so this object does not keep the view or the callback alive. Every
     * use calls get() again and checks for null, because either may be cleared at any time.
     */
    private WeakReference<SFAppIntegrationInterface> callbackWeakReference = new WeakReference<>(null);

    // status variables

    private final AtomicInteger appIntegrationVersion = new AtomicInteger(0);
    /**
     * The version is 0 until the connect task parses a positive value, and connect resets it to 0.
     * The handlers flag makes gotMetadata install the page event handlers once per connect.
     */
    private final AtomicBoolean eventHandlersAdded = new AtomicBoolean(false);

    /**
     * Starts at 0 and is only incremented, so the first export gets number 1. connect does not
     * reset it.
     */
    private final AtomicLong currentGenerationNumber = new AtomicLong(0);
    /**
     * Created lazily by isCanceledGenerationNumber and touched only inside synchronized methods.
     * Numbers are added on cancel and never removed.
     */
    private final AtomicReference<ArrayList<Long>> cancelledGenerationNumbers =
            new AtomicReference<>();

    // asynchronous tasks

    private final AtomicReference<AppIntegrationConnectTask> appIntegrationConnectTask =
            new AtomicReference<>();
    /**
     * Each field holds only the most recently started task of its kind, so disconnect can cancel
     * only the latest request task.
     */
    private final AtomicReference<AppIntegrationConnectCheckTask> appIntegrationConnectCheckTask =
            new AtomicReference<>();

    // constructors

    /**
     * Creates a {@code SFAppIntegration} object interacting with the given {@link WebView}
     * and {@link SFAppIntegrationInterface} callback interface
     */
    public SFAppIntegration(WebView view, SFAppIntegrationInterface callback) {
        // The constructor only registers the bridge. It starts nothing, so connect must still be
        // called before any request.
        super();
        callbackWeakReference = new WeakReference<>(callback);
        webViewWeakReference = new WeakReference<>(view);
        // The view passed in must be non-null, because get() is dereferenced here without a check.
        // JavaScript must be enabled, since every command is a script.
        webViewWeakReference.get().getSettings().setJavaScriptEnabled(true);
        // Registers this object so page scripts can call the @JavascriptInterface methods. Those
        // calls arrive on a WebView background thread, not the main thread.
        webViewWeakReference.get().addJavascriptInterface(this, CLASSNAME);
    }

    // getters and setters

    /**
     * Returns the version of JavaScript "AppIntegration" API being used by the web view
     * associated with the current {@code SFAppIntegration} object.
     */
    public int version() {
        // Reads the value last set by the connect task. The version-gated methods below compare it
        // with 4.
        return appIntegrationVersion.get();
    }

    // methods


    /**
     * Disconnects the current {@link SFAppIntegration} object by cancelling any
     * connect and request tasks that are currently running.
     *
     * <p>Callbacks to the {@link SFAppIntegrationInterface} received from any requests
     * that were actively being processed before this method was called may still be received.
     */
    public void disconnect() {
        // Cancelling does not reset the version or the handlers flag. Requests made afterwards can
        // therefore still pass the version check in AppIntegrationConnectCheckTask.
        SFApplication.getSharedInstance().getLog().warn(TAG, "disconnect: disconnecting AppIntegration.");
        if (appIntegrationConnectTask.get() != null) {
            // cancel(true) may interrupt the background thread. In the connect task, an
            // interrupted wait ends the loop with an error, and the isCancelled check ends it at
            // the next iteration. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
            // so onConnectFailed is not sent.
            appIntegrationConnectTask.get().cancel(true);
        }
        if (appIntegrationConnectCheckTask.get() != null) {
            appIntegrationConnectCheckTask.get().cancel(true);
        }
    }


    /**
     * Connects the current {@link SFAppIntegration} object to the given {@link WebView}
     * and {@link SFAppIntegrationInterface}.
     */
    public void connect(WebView view, SFAppIntegrationInterface callback) {
        // The references are replaced before the null check. A null view therefore also clears the
        // stored view, and later requests report "null webview".
        callbackWeakReference = new WeakReference<>(callback);
        webViewWeakReference = new WeakReference<>(view);

        if (webViewWeakReference.get() == null) {
            // The error is posted to the main thread, where all other callbacks are delivered too.
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null) {
                        callbackWeakReference.get().onError(new SFAppIntegrationError(TAG,
                                "connect", "null webview"));
                    }
                }
            });
            return;
        }

        // Both are reset before the task starts. Until the new version is read, request tasks fail
        // with "invalid AppIntegration version", and the next gotMetadata installs the event
        // handlers again.
        appIntegrationVersion.set(0);
        eventHandlersAdded.set(false);

        // An AsyncTask can run only once, so each connect creates a new task. Any earlier connect
        // task is not cancelled here.
        appIntegrationConnectTask.set(new AppIntegrationConnectTask(this, "connect"));
        appIntegrationConnectTask.get().execute();
    }


    /// request metadata
    public void metadata() {
        // The page calls the function passed to read with its result, and that function forwards
        // the JSON to gotMetadata. The answer arrives there, not through the request task.
        internalRequest("metadata", "Spotfire.AppIntegration.read('GetMetadata', '', function(result) { SFAppIntegration.gotMetadata(JSON.stringify(result)); });");
    }

    /// request document properties
    public void documentProperties(String[] propertyNames) {
        HashMap<String, String[]> args = new HashMap<>();
        args.put("propertyNames", propertyNames);
        // Gson writes the array as a JSON array, e.g. names a and b give
        // {"propertyNames":["a","b"]}. The answer arrives through gotDocumentProperties.
        internalRequest("documentProperties", "Spotfire.AppIntegration.read('GetDocumentProperties', " + new Gson().toJson(args) + ", function(result) { SFAppIntegration.gotDocumentProperties(JSON.stringify(result)); });");
    }


    /// sets document properties
    public void setDocumentProperties(SFAppIntegrationDocumentProperties docProps) {
        // Modify calls pass no result function, so success is known only from the request task's
        // retry loop or from a later page event.
        internalRequest("setDocumentProperties", "Spotfire.AppIntegration.modify('SetDocumentProperties', " + new Gson().toJson(docProps, SFAppIntegrationDocumentProperties.class) + ");");
    }

    /// sets active page by index
    public void setActivePageToIndex(long index) {
        HashMap<String, Long> args = new HashMap<String, Long>();
        args.put("pageIndex", index);
        // For example, index 2 is sent as {"pageIndex":2}.
        internalRequest("setActivePageToIndex", "Spotfire.AppIntegration.modify('SetActivePage', " + new Gson().toJson(args, HashMap.class) + ");");
    }

    /// sets the visibility of the internal panels
    public void setPanelVisibility(SFAppIntegrationPanelIdentifier panelId, boolean visible) {
        HashMap<String, Object> args = new HashMap<>();
        // The page receives the identifier's string form, as given by SFAppIntegrationPanel.
        args.put("id", SFAppIntegrationPanel.stringForIdentifier(panelId));
        args.put("visible", visible);
        internalRequest("setPanelVisibility", "Spotfire.AppIntegration.modify('SetPanelVisibility', " + new Gson().toJson(args, HashMap.class) + ");");
    }

    /// requests a PDF export and returns its generation number
    public long exportToPDF(String paperSize,
                            String pageOrientation,
                            String exportScope,
                            HashMap<String, Object> additionalParameters) {
        // incrementAndGet gives each export in this instance a unique number. The number travels
        // in the arguments, and onExportedPDF reads the "generation" field of the ExportedPDF
        // event to find cancelled exports.
        long generationNumber = currentGenerationNumber.incrementAndGet();
        HashMap<String, Object> args = new HashMap<>();
        args.put("generation", generationNumber);
        args.put("paperSize", paperSize);
        args.put("pageOrientation", pageOrientation);
        args.put("exportScope", exportScope);
        if (additionalParameters != null && !additionalParameters.isEmpty()) {
            // These are merged after the fixed keys, so a key such as "paperSize" or "generation"
            // here replaces the value set above. A replaced "generation" would no longer match the
            // returned number.
            args.putAll(additionalParameters);
        }
        // The result function is empty. The document reaches the caller only through the
        // ExportedPDF event handler that gotMetadata installs, which then leads to
        // onExportedPDFReceived.
        internalRequest("exportToPDF", "Spotfire.AppIntegration.read('ExportToPDF', " + new Gson().toJson(args, HashMap.class) + ", function(result) {});");
        // Callers pass this number to cancelExportToPDF, or match it against the number given with
        // onExportedPDFReceived.
        return generationNumber;
    }

    /// cancels the PDF export with the given generation number
    public void cancelExportToPDF(long generationNumber) {
        // Only marks the number. Nothing is sent to the page, so the export still runs, and
        // onExportedPDF drops its result without a callback.
        cancelGenerationNumber(generationNumber);
    }

    /// close analysis
    public void closeAnalysis(boolean shouldCloseWithoutSaving) {
        HashMap<String, Boolean> args = new HashMap<String, Boolean>();
        args.put("forceClose", shouldCloseWithoutSaving);
        // shouldCloseWithoutSaving is sent as the "forceClose" flag.
        internalRequest("closeAnalysis", "Spotfire.AppIntegration.modify('CloseAnalysis', " + new Gson().toJson(args, HashMap.class) + ");");
    }

    /// close analysis without forcing
    public void closeAnalysis() {
        // Same as closing with forceClose false.
        this.closeAnalysis(false);
    }

    /// initiate a manual refresh
    public void performManualRefresh() {
        // Nothing is sent to the page. The callback gets onUpdateRequired with null metadata, so
        // implementations must accept null there.
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) {
                    callbackWeakReference.get().onUpdateRequired(null);
                }
            }
        });
    }

    /// set the visibility of the comments panel
    public void setCommentsVisibility(boolean commentsVisible) {
        HashMap<String, Boolean> args = new HashMap<String, Boolean>();
        args.put("commentsVisible", commentsVisible);
        // Sent as {"commentsVisible":true} or false. The page reports changes through the
        // CommentsVisibilityChanged event.
        internalRequest("setCommentsVisibility", "Spotfire.AppIntegration.modify('SetCommentsVisibility', " + new Gson().toJson(args, HashMap.class) + ");");
    }

    /// history forward/back
    public void historyGoForward() {
        // These take no arguments, so an empty string literal is passed as the argument.
        internalRequest("historyGoForward", "Spotfire.AppIntegration.modify('HistoryGoForward', '');");
    }

    /// history forward/back continued
    public void historyGoBack() {
        internalRequest("historyGoBack", "Spotfire.AppIntegration.modify('HistoryGoBack', '');");
    }

    /// return bounds for the visual at a client point
    public void isVisualAtPoint(final Float x, final Float y, final ValueCallback<RectF> valueCallback) {
        // Requires version 4 or higher, which also excludes the unconnected state (0). In that
        // case the callback is invoked right away on the calling thread with null.
        if (this.version() < 4) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "isVisualAtPoint: invalid app integration version %d", this.version());
            if (valueCallback != null)
                valueCallback.onReceiveValue(null);
            return;
        }

        // Without a view, the callback likewise gets null right away.
        if (webViewWeakReference.get() == null) {
            if (valueCallback != null)
                valueCallback.onReceiveValue(null);
            return;
        }

        // Bypasses internalRequest: the script is evaluated once, with no retry and no request
        // task, and its return value is the bounds object. evaluateJavascript is called on the
        // current thread, which WebView requires to be the main thread. Locale.US keeps the
        // decimal point, so 1.5 is written as 1.500000.
        webViewWeakReference.get().evaluateJavascript(String.format(Locale.US, "Spotfire.PageLayout.getBoundsForVisualAtPoint({ x:%f, y:%f });", x, y), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                RectF rect = null;
                try {
                    // Gson parses JSON numbers in an untyped map as Double. If the page returns
                    // "null", the map is null and rect stays null.
                    HashMap<String, Double> result = new Gson().fromJson(value, HashMap.class);
                    if (result != null && result.containsKey("x") && result.containsKey("y") &&
                            result.containsKey("width") && result.containsKey("height")) {
                        // Converts x/y/width/height into edges. For example, x 10, y 20, width
                        // 100, height 50 gives left 10, top 20, right 110, bottom 70. If any key
                        // is missing, the result stays null.
                        Float top = result.get("y").floatValue();
                        Float left = result.get("x").floatValue();
                        Float bottom = top + result.get("height").floatValue();
                        Float right = left + result.get("width").floatValue();
                        rect = new RectF(left, top, right, bottom);
                    }
                } catch (NumberFormatException | JsonSyntaxException ignored) {
                }

                // The callback gets a value in every path, null when the bounds are missing or
                // cannot be parsed.
                if (valueCallback != null)
                    valueCallback.onReceiveValue(rect);
            }
        });
    }


    /// sets the active visual to previous
    public void setActiveVisualToPrevious() {
        // These version-gated commands only log and return below version 4. Unlike
        // isVisualAtPoint, they give the caller no callback.
        if (this.version() < 4) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "setActiveVisualToPrevious: invalid app integration version %d", this.version());
            return;
        }
        internalRequest("setActiveVisualToPrevious", "Spotfire.PageLayout.setActiveVisualToPrevious();");
    }

    /// sets the active visual to next
    public void setActiveVisualToNext() {
        if (this.version() < 4) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "setActiveVisualToNext: invalid app integration version %d", this.version());
            return;
        }
        internalRequest("setActiveVisualToNext", "Spotfire.PageLayout.setActiveVisualToNext();");
    }

    /// maximize visual at point
    public void maximizeVisualAtPoint(Float x, Float y) {
        if (this.version() < 4) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "maximizeVisualAtPoint: invalid app integration version %d", this.version());
            return;
        }
        // Locale.US keeps the coordinates in decimal-point form inside the script.
        internalRequest("maximizeVisualAtPoint", String.format(Locale.US, "Spotfire.PageLayout.enterMaximizedVisualMode({ x:%f, y:%f});", x, y));
    }

    /// unmaximize visual
    public void unmaximizeVisual() {
        if (this.version() < 4) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "unmaximizeVisual: invalid app integration version %d", this.version());
            return;
        }
        internalRequest("unmaximizeVisual", "Spotfire.PageLayout.exitMaximizedVisualMode();");
    }

    /// show or hide the maximized visual controls of the web player
    public void showMaximizeWebPlayerControls(boolean show) {
        if (this.version() < 4) {
            SFApplication.getSharedInstance().getLog().warn(TAG, "showMaximizeWebPlayerControls: invalid app integration version %d", this.version());
            return;
        }
        // The flag is inverted: show true sends turnOffMaximizedVisualControl(false), and show
        // false sends true.
        internalRequest("showMaximizeWebPlayerControls", String.format(Locale.US, "Spotfire.PageLayout.turnOffMaximizedVisualControl(%s);", show ? "false" : "true"));
    }

    // JavaScript callbacks

    @JavascriptInterface
    public void gotMetadata(String metadata) {
        // Answers both metadata() and each metadata read submitted by the connect task, so the
        // callback may get onMetadata several times per connect. Parsing runs on the JavaScript
        // bridge thread; only the delivery is posted to the main thread.
        final SFAppIntegrationMetadata response = SFAppIntegrationMetadata.fromJson(metadata);
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null)
                    callbackWeakReference.get().onMetadata(response);

                // Only the first metadata answer after connect installs the handlers. Later
                // answers skip this, because the flag stays true until the next connect.
                if (!eventHandlersAdded.get()) {
                    eventHandlersAdded.set(true);
                    SFApplication.getSharedInstance().getLog().info(TAG, "%s: installing event handlers...", "gotMetadata");
                    // The stored view must be an SFGestureWebView for this cast; its anyErrors
                    // check is used below.
                    SFGestureWebView webView = webViewWeakReference.get() != null ? (SFGestureWebView) webViewWeakReference.get() : null;
                    if (webView != null) {
                        // Registers page handlers for fourteen events. Each handler calls the
                        // matching @JavascriptInterface method below and passes the event
                        // arguments through JSON.stringify where the event has any. PagesChanged
                        // maps to onPageCollectionChanged.
                        webView.evaluateJavascript("javascript:(function() {" +
                                "Spotfire.AppIntegration.addEventHandler('PagesChanged', function(args) { SFAppIntegration.onPageCollectionChanged(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('PanelVisibilityChanged', function(args) { SFAppIntegration.onPanelVisibilityChanged(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('DocumentPropertyChanged', function() { SFAppIntegration.onDocumentPropertyChanged(); }); " +
                                "Spotfire.AppIntegration.addEventHandler('DocumentSaved', function() { SFAppIntegration.onDocumentSaved(); }); " +
                                "Spotfire.AppIntegration.addEventHandler('StyleChanged', function() { SFAppIntegration.onStyleChanged(); }); " +
                                "Spotfire.AppIntegration.addEventHandler('CommentsChanged', function() { SFAppIntegration.onCommentsChanged(); }); " +
                                "Spotfire.AppIntegration.addEventHandler('CommentsVisibilityChanged', function(args) { SFAppIntegration.onCommentsVisibilityChanged(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('ErrorOccurred', function(args) { SFAppIntegration.onErrorOccurred(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('UpdateRequired', function(args) { SFAppIntegration.onUpdateRequired(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('ManualRefreshEnabledChanged', function(args) { SFAppIntegration.onManualRefreshEnabledChanged(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('ExportedPDF', function(args) { SFAppIntegration.onExportedPDF(JSON.stringify(args)); });" +
                                "Spotfire.AppIntegration.addEventHandler('ActiveVisualChanged', function() { SFAppIntegration.onActiveVisualChanged(); }); " +
                                "Spotfire.AppIntegration.addEventHandler('VisualCollectionChanged', function(args) { SFAppIntegration.onVisualCollectionChanged(JSON.stringify(args)); }); " +
                                "Spotfire.AppIntegration.addEventHandler('ShowActiveVisualMaximizedChanged', function(args) { SFAppIntegration.onShowActiveVisualMaximizedChanged(JSON.stringify(args)); }); " +
                                "})()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // The wrapping function returns nothing, which evaluateJavascript
                                // reports as "null". Any other value, or an error recorded by the
                                // view, counts as failure. A failure is only logged, and because
                                // the flag is already true it is not retried until the next
                                // connect.
                                if (value.equalsIgnoreCase("null") && !webView.anyErrors()) {
                                    SFApplication.getSharedInstance().getLog().info(TAG, "%s: successfully installed event handlers.", "gotMetadata");
                                } else {
                                    SFApplication.getSharedInstance().getLog().error(TAG, "%s: failed to install event handlers.", "gotMetadata");
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void gotDocumentProperties(String documentProperties) {
        // Answers documentProperties() through the function passed in its read script.
        final SFAppIntegrationDocumentProperties response =
                SFAppIntegrationDocumentProperties.fromJson(documentProperties);
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null)
                    callbackWeakReference.get().onDocumentProperties(response);
            }
        });
    }

    @JavascriptInterface
    public void onPageCollectionChanged(String metadata) {
        // PagesChanged event arguments are parsed with the same metadata type as the metadata
        // answer.
        final SFAppIntegrationMetadata response = SFAppIntegrationMetadata.fromJson(metadata);
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null)
                    callbackWeakReference.get().onPageCollectionChanged(response);
            }
        });
    }

    @JavascriptInterface
    public void onPanelVisibilityChanged(String metadata) {
        final SFAppIntegrationMetadata response = SFAppIntegrationMetadata.fromJson(metadata);
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null)
                    callbackWeakReference.get().onPanelVisibilityChanged(response);
            }
        });
    }

    @JavascriptInterface
    public void onDocumentPropertyChanged() {
        // Events without arguments go straight to the matching callback on the main thread.
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) callbackWeakReference.get().onDocumentPropertyChanged();
            }
        });
    }

    @JavascriptInterface
    public void onDocumentSaved() {
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) callbackWeakReference.get().onDocumentSaved();
            }
        });
    }


    @JavascriptInterface
    public void onStyleChanged() {
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) callbackWeakReference.get().onStyleChanged();
            }
        });
    }

    @JavascriptInterface
    public void onCommentsChanged() {
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) callbackWeakReference.get().onCommentsChanged();
            }
        });
    }

    @JavascriptInterface
    public void onCommentsVisibilityChanged(String visibility) {
        // Gson turns a JSON boolean into Boolean. A missing key gives null, which is reported as
        // false with an error, so the callback always sees a definite flag.
        final Boolean commentsVisible = (Boolean) new Gson().fromJson(visibility, HashMap.class).get("commentsVisible");
        if (commentsVisible == null) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null) {
                        SFAppIntegrationError error = new SFAppIntegrationError(TAG, "onCommentsVisibilityChanged", "missing or invalid 'commentsVisible' flag from server");
                        callbackWeakReference.get().onCommentsVisibilityChanged(false, error);
                    }
                }
            });
        } else {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null)
                        callbackWeakReference.get().onCommentsVisibilityChanged(commentsVisible, null);
                }
            });
        }
    }

    @JavascriptInterface
    public void onErrorOccurred(String error) {
        // The whole page error payload is attached as additional info under a generic message, and
        // sent through sendError to onError.
        HashMap<String, Object> errorInfo = new Gson().fromJson(error, HashMap.class);
        SFAppIntegrationError err = new SFAppIntegrationError(TAG, "onErrorOccurred", "AppIntegration error");
        err.setAdditionalInfo(errorInfo);
        sendError(err);
    }

    @JavascriptInterface
    public void onUpdateRequired(String metadata) {
        // Unlike performManualRefresh, the callback gets parsed metadata here.
        final SFAppIntegrationMetadata response = SFAppIntegrationMetadata.fromJson(metadata);
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null)
                    callbackWeakReference.get().onUpdateRequired(response);
            }
        });
    }

    @JavascriptInterface
    public void onManualRefreshEnabledChanged(String visibility) {
        // Same pattern as comments visibility: a missing "showManualRefresh" flag is reported as
        // false with an error.
        final Boolean showManualRefresh = (Boolean) new Gson().fromJson(visibility, HashMap.class).get("showManualRefresh");
        if (showManualRefresh == null) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null) {
                        SFAppIntegrationError error = new SFAppIntegrationError(TAG, "onManualRefreshEnabledChanged", "missing or invalid 'showManualRefresh' flag from server");
                        callbackWeakReference.get().onManualRefreshEnabledChanged(false, error);
                    }
                }
            });
        } else {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null)
                        callbackWeakReference.get().onManualRefreshEnabledChanged(showManualRefresh, null);
                }
            });
        }
    }

    @JavascriptInterface
    public void onExportedPDF(String exportedPDF) {
        // Runs on the bridge thread. It drops cancelled exports, resolves the relative document
        // URL against the page's base URI, finds a library connection for that server, downloads
        // the document and passes the bytes to the callback.
        HashMap<String, Object> metadata = new Gson().fromJson(exportedPDF, HashMap.class);
        final AtomicLong generationNumber = new AtomicLong(0);
        // JSON numbers arrive as Double, so generation 3 comes as 3.0 and is truncated to 3. If
        // the field is missing, the number stays 0 and the cancellation check is skipped. The
        // AtomicLong holder lets the inner classes below read the value.
        Double generationNumberTemp = (Double) metadata.get("generation");
        if (generationNumberTemp != null) {
            generationNumber.set(generationNumberTemp.longValue());
            // A cancelled export ends here with no download and no callback.
            if (isCanceledGenerationNumber(generationNumber.get())) {
                // user doesn't want this - don't bother fetching it from the server
                SFApplication.getSharedInstance().getLog().warn(TAG, "onExportedPDF: generation number '%d' associated with exportPDF was cancelled", generationNumber.get());
                return;
            }
        }
        // This is a path relative to the page base, which is resolved below.
        final String urlToExportedDocument = (String) metadata.get("urlToExportedDocument");
        if (urlToExportedDocument == null || urlToExportedDocument.length() == 0) {
            // server response lacks the document url - bail
            SFApplication.getSharedInstance().getLog().error(TAG, "onExportedPDF: metadata value 'urlToExportedDocument' is missing from response");
            return;
        }
        // Nothing is downloaded unless a callback is present now. evaluateJavascript must run on
        // the main thread, hence the post.
        if (callbackWeakReference.get() != null) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewWeakReference.get() == null) return;
                    // The base URI comes back as a JSON string literal wrapped in double quotes.
                    webViewWeakReference.get().evaluateJavascript("document.baseURI;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String baseUrl) {
                            // Removes only the first and last double quote, leaving the bare URI
                            // for Uri.parse.
                            baseUrl = baseUrl.replaceAll("^\"|\"$", ""); // chop off leading and trailing quotes
                            Uri baseUrlUri = Uri.parse(baseUrl);
                            // Rebuilds the base from scheme, authority and path alone, dropping
                            // any query and fragment.
                            final Uri fullUrlToBase = new Uri.Builder().
                                    scheme(baseUrlUri.getScheme()).
                                    encodedAuthority(baseUrlUri.getEncodedAuthority()).
                                    encodedPath(baseUrlUri.getEncodedPath()).
                                    build();
                            String lastPathSegment = fullUrlToBase.getLastPathSegment();
                            // If the last segment is "analysis" in any case, the greedy (.*)
                            // matches up to its last occurrence and $1 keeps everything before it.
                            // A path /a/b/analysis becomes /a/b/, and any other path is kept as
                            // is.
                            Uri tempBaseUri = lastPathSegment.equalsIgnoreCase("analysis") ? Uri.parse(fullUrlToBase.toString().replaceFirst("(.*)" + lastPathSegment, "$1")) : fullUrlToBase;
                            URL baseUrlOnly;
                            try {
                                // Scheme plus authority only. It is used solely to look up the
                                // library connection for that server.
                                baseUrlOnly = new URL(new Uri.Builder().
                                        scheme(tempBaseUri.getScheme()).
                                        encodedAuthority(tempBaseUri.getEncodedAuthority()).
                                        build().toString());
                            } catch (final MalformedURLException e) {
                                // Errors are sent as onExportedPDFReceived with null data and the
                                // export's generation number.
                                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // bad URL - should never happen...
                                        if (callbackWeakReference.get() != null) {
                                            SFAppIntegrationError exportError = new SFAppIntegrationError(TAG, "onExportedPDF", "invalid url to exported file on server", e);
                                            callbackWeakReference.get().onExportedPDFReceived(null, exportError, generationNumber.get());
                                        }
                                    }
                                });
                                return;
                            }
                            // Appends the already-encoded relative path without re-encoding it. A
                            // base /a/b/ plus export/1.pdf gives a path like /a/b/export/1.pdf.
                            final String resolvedUrlToExportedDocument = tempBaseUri.buildUpon().appendEncodedPath(urlToExportedDocument).build().toString();
                            // The connection is looked up by server (scheme, host and port) and
                            // must already be known to the connection manager.
                            SFLibraryConnection connection = SFApplication.getSharedInstance().getConnectionManager().getConnectionFor(baseUrlOnly);
                            if (connection == null) {
                                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callbackWeakReference.get() != null) {
                                            // no connection for this server
                                            SFAppIntegrationError exportError = new SFAppIntegrationError(TAG, "onExportedPDF", "failed to find connection for downloading export results");
                                            callbackWeakReference.get().onExportedPDFReceived(null, exportError, generationNumber.get());
                                        }
                                    }
                                });
                                return;
                            }
                            connection.request(resolvedUrlToExportedDocument.replace(connection.getBaseAddress().toString(), ""), new SFLibraryConnectionInterface() {
                                @Override
                                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                                    // This completion is not posted to the main thread here, so it
                                    // runs on whatever thread the library connection uses.
                                    if (callbackWeakReference.get() != null) {
                                        // The response content must be a byte array. A null
                                        // response gives null data.
                                        byte[] data = response == null ? null : (byte[]) response.getContent();
                                        // A connection error keeps its class, method and message
                                        // in the new SFAppIntegrationError. Data and error are
                                        // passed together as received.
                                        SFAppIntegrationError exportError = error == null ? null : new SFAppIntegrationError(error.getClassName(), error.getMethodName(), error.getMessage());
                                        callbackWeakReference.get().onExportedPDFReceived(data, exportError, generationNumber.get());
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }


    @JavascriptInterface
    public void onVisualCollectionChanged(String metadata) {
        // VisualCollectionChanged event arguments are parsed as metadata.
        final SFAppIntegrationMetadata response = SFAppIntegrationMetadata.fromJson(metadata);
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null)
                    callbackWeakReference.get().onVisualCollectionChanged(response);
            }
        });
    }

    @JavascriptInterface
    public void onActiveVisualChanged() {
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) callbackWeakReference.get().onActiveVisualChanged();
            }
        });
    }

    @JavascriptInterface
    public void onShowActiveVisualMaximizedChanged(String maximized) {
        // Same pattern: a missing "showActiveVisualMaximized" flag is reported as false with an
        // error.
        final Boolean visualMaximized = (Boolean) new Gson().fromJson(maximized, HashMap.class).get("showActiveVisualMaximized");
        if (visualMaximized == null) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null) {
                        SFAppIntegrationError error = new SFAppIntegrationError(TAG, "onShowActiveVisualMaximizedChanged", "missing or invalid 'showActiveVisualMaximized' flag from server");
                        callbackWeakReference.get().onShowActiveVisualMaximizedChanged(false, error);
                    }
                }
            });
        } else {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null)
                        callbackWeakReference.get().onShowActiveVisualMaximizedChanged(visualMaximized, null);
                }
            });
        }
    }

    // private utility methods

    private void internalRequest(final String methodName, final String request) {
        // Only the view is checked here, synchronously. The version and reference checks run later
        // in the task.
        if (this.webViewWeakReference.get() == null) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackWeakReference.get() != null) {
                        callbackWeakReference.get().onError(new SFAppIntegrationError(TAG, methodName, "null webview"));
                    }
                }
            });
            return;
        }

        // Every request gets its own task. AsyncTask.execute uses the app-wide serial executor, so
        // requests run one after another, and also after a connect task still in its loop. The
        // field keeps only the latest task for disconnect.
        appIntegrationConnectCheckTask.set(new AppIntegrationConnectCheckTask(this, methodName, request));
        appIntegrationConnectCheckTask.get().execute();
    }

    private void sendError(final SFAppIntegrationError error) {
        // Used for page error events and failed request tasks. Both reach the callback's onError
        // on the main thread.
        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbackWeakReference.get() != null) {
                    callbackWeakReference.get().onError(error);
                }
            }
        });
    }

    /**
     * Creates the list on first use, so cancelGenerationNumber can add to it right after calling
     * this. The long is boxed to Long, and contains compares by value in a linear scan.
     */
    private synchronized boolean isCanceledGenerationNumber(long generationNumber) {
        if (cancelledGenerationNumbers.get() == null) {
            cancelledGenerationNumbers.set(new ArrayList<Long>());
        }
        return cancelledGenerationNumbers.get().contains(generationNumber);
    }

    /**
     * The lock is reentrant, so calling the synchronized check from here keeps the same lock. The
     * check also guarantees the list exists, and duplicates are not added.
     */
    private synchronized void cancelGenerationNumber(long generationNumber) {
        if (!isCanceledGenerationNumber(generationNumber)) {
            cancelledGenerationNumbers.get().add(generationNumber);
        }
    }

    // private AsyncTask classes

    private static class AppIntegrationConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Static, so the task holds no hidden outer reference; it reaches the outer object only
         * through the weak reference.
         */
        private String methodNameInternal = null;
        private WeakReference<SFAppIntegration> appIntegrationWeakReference;
        /**
         * Written from main-thread callbacks and read on the background thread, hence the atomic
         * holder. A null value at the end means success.
         */
        private final AtomicReference<SFAppIntegrationError> error =
                new AtomicReference<>(null);

        AppIntegrationConnectTask(SFAppIntegration appIntegration, String methodName) {
            this.appIntegrationWeakReference = new WeakReference<>(appIntegration);
            this.methodNameInternal = methodName;
        }

        /**
         * A public no-argument overload that starts the task on AsyncTask's default serial
         * executor with no parameters.
         */
        public void execute() {
            super.execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (this.appIntegrationWeakReference.get() == null) {
                error.set(new SFAppIntegrationError(TAG, this.methodNameInternal, "invalid AppIntegration reference"));
                return false;
            }

            if (this.appIntegrationWeakReference.get().webViewWeakReference.get() == null) {
                error.set(new SFAppIntegrationError(TAG, this.methodNameInternal, "invalid web view reference"));
                return false;
            }

            SFApplication.getSharedInstance().getLog().info(TAG, "%s: connecting to AppIntegration...", this.methodNameInternal);

            SFApplication.getSharedInstance().getLog().info(TAG, "%s: getting version...", this.methodNameInternal);

            // The latch lets this background thread wait for the main-thread evaluation result.
            CountDownLatch connectionGotVersionLatch = new CountDownLatch(1);
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // If the view or the outer object is gone by now, nothing is evaluated and the
                    // latch is never counted down, so the wait below times out.
                    SFGestureWebView webView = appIntegrationWeakReference.get() != null ? (SFGestureWebView) appIntegrationWeakReference.get().webViewWeakReference.get() : null;
                    if (webView != null) {
                        webView.evaluateJavascript("Spotfire.AppIntegration.version();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String version) {
                                SFApplication.getSharedInstance().getLog().info(TAG, "%s: AppIntegration.version() = %s", methodNameInternal, version);
                                try {
                                    // The result is the JSON form of the returned value, so a
                                    // version of 4 arrives as "4" and parses. "null" or a quoted
                                    // string throws and is recorded as an error, and 0 or a
                                    // negative value is also an error.
                                    int ver = Integer.parseInt(version);
                                    if (ver > 0) {
                                        if (appIntegrationWeakReference.get() != null) {
                                            appIntegrationWeakReference.get().appIntegrationVersion.set(ver);
                                        }
                                    } else {
                                        error.set(new SFAppIntegrationError(TAG, methodNameInternal, "invalid AppIntegration version '" + version + "'."));
                                    }
                                } catch (NumberFormatException ex) {
                                    error.set(new SFAppIntegrationError(TAG, methodNameInternal, "invalid AppIntegration version '" + version + "'.", ex));
                                }
                                // Counted down in every callback path, so the wait ends as soon as
                                // the page answers.
                                connectionGotVersionLatch.countDown();
                            }
                        });
                    }
                }
            });

            try {
                SFApplication.getSharedInstance().getLog().info(TAG, "%s: waiting up to 2 seconds...", this.methodNameInternal);
                // If there is no answer within 2 seconds, the task fails with "timed out", and
                // onPostExecute reports it through onConnectFailed.
                if (!connectionGotVersionLatch.await(2000, TimeUnit.MILLISECONDS)) {
                    error.set(new SFAppIntegrationError(TAG, methodNameInternal, "timed out"));
                    SFApplication.getSharedInstance().getLog().error(TAG, error.get().getMessage(), error.get());
                    return false;
                }
            } catch (InterruptedException ex) {
                error.set(new SFAppIntegrationError(TAG, methodNameInternal, "waiting interruped", ex));
                SFApplication.getSharedInstance().getLog().error(TAG, error.get().getMessage(), error.get());
                return false;
            }


            // The latch was released, but a non-positive version means the callback recorded an
            // error above.
            if (this.appIntegrationWeakReference.get() == null || this.appIntegrationWeakReference.get().appIntegrationVersion.get() <= 0) {
                SFApplication.getSharedInstance().getLog().error(TAG, error.get().getMessage(), error.get());
                return false;
            }

            final AtomicBoolean metadataRequestComplete = new AtomicBoolean(false);

            SFApplication.getSharedInstance().getLog().info(TAG, "%s: testing metadata request...", this.methodNameInternal);

            long iteration = 0;
            // The loop has no iteration limit. It ends only when a metadata read is accepted, when
            // the task is cancelled, or when a wait is interrupted.
            while (true) {
                SFApplication.getSharedInstance().getLog().info(TAG, "%s: metadata request iteration %d", this.methodNameInternal, iteration);

                // Checked once per iteration, so disconnect stops the loop within one iteration of
                // about 2 to 4 seconds.
                if (this.isCancelled()) {
                    SFApplication.getSharedInstance().getLog().warn(TAG, "%s: disconnected - bailing out.");
                    error.set(new SFAppIntegrationError(TAG, methodNameInternal, "disconnected"));
                    break;
                }

                metadataRequestComplete.set(false);
                CountDownLatch metadataRequestAnsweredLatch = new CountDownLatch(1);
                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final SFGestureWebView webView = appIntegrationWeakReference.get() != null ? (SFGestureWebView) appIntegrationWeakReference.get().webViewWeakReference.get() : null;
                        if (webView != null) {
                            // Uses the same script as metadata(). Each read that reaches the page
                            // also leads to gotMetadata, which delivers onMetadata and, the first
                            // time, installs the event handlers.
                            webView.evaluateJavascript("Spotfire.AppIntegration.read('GetMetadata', '', function(result) { SFAppIntegration.gotMetadata(JSON.stringify(result)); });", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    SFApplication.getSharedInstance().getLog().info(TAG, "%s: Submitted metadata request with return value = %s", methodNameInternal, value);
                                    // A read counts as accepted when the script returns "null" and
                                    // the gesture view has no recorded errors.
                                    if (value.equalsIgnoreCase("null") && !webView.anyErrors()) {
                                        metadataRequestComplete.set(true);
                                    }
                                    metadataRequestAnsweredLatch.countDown();
                                }
                            });
                        }
                    }
                });

                try {
                    SFApplication.getSharedInstance().getLog().info(TAG, "%s: waiting 2 seconds...", this.methodNameInternal);
                    // If the page answered but did not accept the read, the loop sleeps 2 seconds
                    // before retrying. If there was no answer, it retries at once, because the
                    // wait itself took 2 seconds.
                    if (metadataRequestAnsweredLatch.await(2000, TimeUnit.MILLISECONDS)) {
                        if (metadataRequestComplete.get()) {
                            break;
                        }
                        java.lang.Thread.sleep(2000);
                    }
                } catch (InterruptedException ex) {
                    error.set(new SFAppIntegrationError(TAG, methodNameInternal, "waiting interruped", ex));
                    SFApplication.getSharedInstance().getLog().error(TAG, error.get().getMessage(), error.get());
                    break;
                }

                iteration++;
            }

            // The cancel and interrupt exits both set an error, so only an accepted read returns
            // true.
            return error.get() == null;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread. Success is only logged, since the caller
            // learns of it through onMetadata. Failure reaches the callback's onConnectFailed.
            if (result) {
                SFApplication.getSharedInstance().getLog().info(TAG, methodNameInternal + ": successfully connected");
            } else {
                if (appIntegrationWeakReference.get() != null && appIntegrationWeakReference.get().callbackWeakReference.get() != null) {
                    appIntegrationWeakReference.get().callbackWeakReference.get().onConnectFailed(error.get());
                }
            }
        }
    }

    /**
     * Evaluates one request script, retrying until the page accepts it or the attempts run out. A
     * failure is reported through sendError.
     */
    private static class AppIntegrationConnectCheckTask extends AsyncTask<Void, Void, Boolean> {

        private String methodNameInternal = null;
        private String requestInternal = null;
        private WeakReference<SFAppIntegration> appIntegrationWeakReference;
        private final AtomicReference<SFAppIntegrationError> error =
                new AtomicReference<>(null);

        AppIntegrationConnectCheckTask(SFAppIntegration appIntegration, String methodName, String request) {
            this.appIntegrationWeakReference = new WeakReference<>(appIntegration);
            this.methodNameInternal = methodName;
            this.requestInternal = request;
        }

        public void execute() {
            super.execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (this.appIntegrationWeakReference.get() == null) {
                error.set(new SFAppIntegrationError(TAG, this.methodNameInternal, "invalid AppIntegration reference"));
                return false;
            }
            // Requests made before connect has read a version fail here, and the caller gets
            // onError.
            if (this.appIntegrationWeakReference.get().appIntegrationVersion.get() <= 0) {
                error.set(new SFAppIntegrationError(TAG, this.methodNameInternal, "invalid AppIntegration version"));
                return false;
            }

            if (this.appIntegrationWeakReference.get().webViewWeakReference.get() == null) {
                error.set(new SFAppIntegrationError(TAG, this.methodNameInternal, "invalid web view reference"));
                return false;
            }

            SFApplication.getSharedInstance().getLog().info(TAG, "%s: requesting '%s'...", this.methodNameInternal, requestInternal);

            // The setting is in milliseconds and each attempt takes about a second. For example,
            // 30000 gives 30 attempts, while any value under 1000 gives 0 attempts, so the request
            // is never evaluated and is reported as timed out.
            int connectionTimeout = SFApplication.getSharedInstance().getSFSettings().getInt("connection_timeout");
            long maxRetries = connectionTimeout / 1000;

            boolean success = false;
            for (long i = 0 ; i < maxRetries ; i++) {
                SFApplication.getSharedInstance().getLog().info(TAG, "%s: iteration %d", this.methodNameInternal, i);

                final AtomicBoolean requestComplete = new AtomicBoolean(false);
                CountDownLatch requestReturnedLatch = new CountDownLatch(1);
                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final SFGestureWebView webView = appIntegrationWeakReference.get() != null ? (SFGestureWebView) appIntegrationWeakReference.get().webViewWeakReference.get() : null;
                        if (webView != null) {
                            // The same script is evaluated again on each attempt until it returns
                            // "null". A script that runs but returns another value therefore runs
                            // again on the next attempt.
                            webView.evaluateJavascript(requestInternal, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    SFApplication.getSharedInstance().getLog().info(TAG, "%s: Submitted request \"%s\" with return value = %s", methodNameInternal, requestInternal, value);
                                    // Unlike the connect task, this does not consult the view's
                                    // anyErrors.
                                    if (value.equalsIgnoreCase("null")) {
                                        requestComplete.set(true);
                                    }
                                    requestReturnedLatch.countDown();
                                }
                            });
                        }
                    }
                });

                try {
                    SFApplication.getSharedInstance().getLog().info(TAG, "%s: waiting 1 second...", this.methodNameInternal);
                    // If the page answered within 1 second, the task sleeps another second before
                    // checking. An accepted request thus holds the serial executor for at least
                    // about a second.
                    if (requestReturnedLatch.await(1000, TimeUnit.MILLISECONDS)) {
                        java.lang.Thread.sleep(1000);
                    }
                } catch (InterruptedException ex) {
                    SFApplication.getSharedInstance().getLog().error(TAG, methodNameInternal + ": waiting interrupted", ex);
                    break;
                }

                // Checked after the wait, so a late answer from the previous attempt can still
                // mark this attempt as accepted.
                if (requestComplete.get()) {
                    success = true;
                    break;
                }
            }

            if (success) {
                SFApplication.getSharedInstance().getLog().info(TAG, "%s: internalRequest loop ending.", this.methodNameInternal);
            } else {
                // An interrupted wait also leaves success false, so it too is reported as a
                // timeout.
                error.set(new SFAppIntegrationError(TAG, methodNameInternal, "timed out waiting for request '" + requestInternal + "'"));
                SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "%s: timed out waiting for request '%s'", methodNameInternal, requestInternal));
            }

            return success;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. A failed request becomes onError through sendError, and a
            // cancelled task reports nothing.
            if (!result && appIntegrationWeakReference.get() != null) {
                appIntegrationWeakReference.get().sendError(error.get());
            }
        }
    }
}
