/*
 * Shows one web page, given as a java.net.URL extra plus an optional title extra, in a
 * JavaScript-enabled WebView with Up, refresh, back and forward actions in the action bar.
 * onCreate wires a WebViewClient that, on each finished page, darkens the page in night mode,
 * hides the progress bar, rebuilds the options menu and copies document.title into the activity
 * title. The WebChromeClient logs alerts, prompts and console messages, then leaves them to
 * default handling. Menu enabled states are read from the WebView each time the menu is built, and
 * pause and resume are forwarded to the WebView and its timers.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.tibco.spotfireframework.utils.SFActivityHelper;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SFEmbeddedWebBrowserActivity
 *
 * Activity to encapsulate a simple WebView browser.
 */
public class SFEmbeddedWebBrowserActivity extends SFSecureAppCompatActivity {
    private static final String TAG = SFEmbeddedWebBrowserActivity.class.getName();

    /**
     * Counts outstanding show requests for the progress bar; showLoadingProgress changes
     * visibility only when the count passes through zero.
     */
    private AtomicInteger loadingProgressRefCount;
    private WebView webView = null;
    private WebViewClient webViewClient = null;
    private WebChromeClient webChromeClient = null;
    private ProgressBar loadingProgress = null;
    private URL initialURL = null;
    private String initialTitle = null;
    /**
     * Created in the constructor so onCreateOptionsMenu can use it for enabling menu items.
     */
    private final SFActivityHelper helper;

    public final static String EXTRA_FIELDNAME_URL = "url";
    public final static String EXTRA_FIELDNAME_TITLE = "title";

    /**
     * Starts the progress count at zero; nothing here needs a Context, so setup that needs views
     * waits for onCreate.
     */
    public SFEmbeddedWebBrowserActivity() {
        this.loadingProgressRefCount = new AtomicInteger(0);
        this.helper = new SFActivityHelper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embedded_webbrowser);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Callers must supply a URL under EXTRA_FIELDNAME_URL, because onCreate and
            // onConfigurationChanged both call toString on it.
            this.initialURL = (URL)intent.getSerializableExtra(EXTRA_FIELDNAME_URL);
            this.initialTitle = intent.getStringExtra(EXTRA_FIELDNAME_TITLE);
        }

        // With no title extra, the activity keeps its default title until a finished page supplies
        // document.title.
        if (!TextUtils.isEmpty(this.initialTitle)) {
            setTitle(this.initialTitle);
        }

        webView = findViewById(R.id.webView);
        loadingProgress = findViewById(R.id.view_progress);
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Styling is applied on every finished page, before the progress bar is hidden and
                // the title is read.
                stylePageContentAsDarkPage(view);
                super.onPageFinished(view, url);

                SFApplication.getSharedInstance().getLog().info(TAG, "WebViewClient: onPageFinished - finished loading '%s'", url);
                showLoadingProgress(false);
                // Back and forward change with each page, so the menu states are set again.
                invalidateOptionsMenu();

                // Update the title bar with the page's title
                view.evaluateJavascript("document.title", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (TextUtils.isEmpty(s)) {
                            return;
                        }
                        s = s.trim();
                        // evaluateJavascript hands back the result as JSON text, so an unquoted
                        // null means no string came back and the current title is kept.
                        if (s.equalsIgnoreCase("null")) {
                            return;
                        }
                        // A string arrives as JSON text, quoted and escaped.
                        setTitle(new Gson().fromJson(s, String.class));
                    }
                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SFApplication.getSharedInstance().getLog().info(TAG, "WebViewClient: onPageStarted - starting to load '%s'", url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // WebResourceError.getDescription requires API 23; below that the error object
                // itself is formatted into the log.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SFApplication.getSharedInstance().getLog().error(TAG, "WebViewClient: onReceivedError (%s)", error.getDescription());
                }
                else {
                    SFApplication.getSharedInstance().getLog().error(TAG, "WebViewClient: onReceivedError (%s)", error);
                }
                // A failed load hides the progress bar just as a finished page does; if both
                // happen, the zero check in showLoadingProgress keeps the count from going below
                // zero.
                showLoadingProgress(false);
            }
        };

        webChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                SFApplication.getSharedInstance().getLog().info(TAG, "javascript alert '%s'", url);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                SFApplication.getSharedInstance().getLog().info(TAG, "javascript prompt: '%s' url: '%s'", message, url);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                SFApplication.getSharedInstance().getLog().warn(TAG, "console message: '%s'", consoleMessage);
                return super.onConsoleMessage(consoleMessage);
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Required for the page's own scripts and for the document.title and styling scripts run
        // through evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(initialURL.toString());
    }

    /**
     * Inflate actionmenu into supportActionBar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionmenu_embedded_webbrowser, menu);

        MenuItem refreshMenuItem = menu.findItem(R.id.action_browser_refresh);
        if (refreshMenuItem != null) {
            // The menu is built again after each finished page, so these states follow navigation.
            helper.setEnabledMenuItem(refreshMenuItem, !TextUtils.isEmpty(webView.getUrl()));
        }

        MenuItem backMenuItem = menu.findItem(R.id.action_browser_back);
        if (backMenuItem != null) {
            // Back is enabled only while the WebView has history behind the current page; forward
            // works the same way below.
            helper.setEnabledMenuItem(backMenuItem, webView.canGoBack());
        }

        MenuItem forwardMenuItem = menu.findItem(R.id.action_browser_forward);
        if (forwardMenuItem != null) {
            helper.setEnabledMenuItem(forwardMenuItem, webView.canGoForward());
        }

        return true;
    }

    /**
     * Respond to action_bar_menu selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes without setting a result, so the caller gets the default cancelled result.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
            return true;
        }

        if (id == R.id.action_browser_refresh) {
            webView.reload();
            return true;
        }
        else if (id == R.id.action_browser_back) {
            webView.goBack();
            return true;
        }
        else if (id == R.id.action_browser_forward) {
            webView.goForward();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * pause web view timers when activity pauses
     */
    @Override
    protected void onPause() {
        super.onPause();

        SFApplication.getSharedInstance().getLog().info(TAG, "onPause() - pausing web view.");
        // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
        // process, so it must be paired with resumeTimers in onResume.
        webView.onPause();
        webView.pauseTimers();
    }

    /**
     * resume web view timers when activity resumes
     */
    @Override
    protected void onResume() {
        super.onResume();

        SFApplication.getSharedInstance().getLog().info(TAG, "onResume() - resuming web view.");
        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * Reloads the initial URL when the configuration changes (e.g. screen rotation).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The WebView returns to the starting page, so any page the user had navigated to is
        // replaced.
        webView.loadUrl(initialURL.toString());
    }

    /**
     * set dark style for dark page at start
     * @param webView the web view whose page is styled
     */
    private void stylePageContentAsDarkPage(WebView webView) {
        // Masking uiMode leaves only the night bits; UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED
        // leave the page unstyled.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            String background = "#303030";
            String color = "#FFFFFF";
            // Only the body's inline background and text color are set, after the page has loaded;
            // elements with their own colors keep them.
            webView.evaluateJavascript("document.body.style.background = \"" + background + "\"; document.body.style.color = \"" + color + "\";",
                    new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Do nothing
                }
            });
        }
    }

    /**
     * show or hide loading animation
     * @param show true to show, false to hide
     */
    private void showLoadingProgress(boolean show) {
        // Trace: show from 0 returns 0 and makes the bar visible (count 1); a second show returns
        // 1 and changes nothing (count 2); a hide decrements to 1 and changes nothing; the next
        // hide reaches 0 and hides the bar. A hide at 0 stays at 0 and hides again.
        int count = show ? loadingProgressRefCount.getAndIncrement() : (loadingProgressRefCount.get() == 0 ? 0 : loadingProgressRefCount.decrementAndGet());

        if (count == 0) {
            loadingProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
