/*
 * Runs an OAuth 2.0 authorization-code sign-in with a PKCE challenge for the application's active
 * library connection, and reports the outcome to the calling activity as an activity result. When
 * started without data, onCreate reads three endpoint URIs from the extras, generates state,
 * challenge and verifier values, and opens the authorize URL in an external browser. The
 * provider's redirect back to the app's scheme arrives either in onCreate or, for the same running
 * instance, in onNewIntent; both check the scheme, error, code and state, POST the code with the
 * verifier to the success endpoint, and store the returned access token on the connection. The
 * isPaused and isNewIntentCalled flags let onResume treat a return from the browser without a
 * redirect as a cancel. Failures finish with RESULT_CANCELED and an SFLibraryConnectionError under
 * the "error" extra, which callers read back through getErrorFromData.
 */
package com.tibco.spotfireframework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponseContentType;
import com.tibco.spotfireframework.libraryconnection.SFLibraryRequestMethodType;
import com.tibco.spotfireframework.utils.SFActivityHelper;
import com.tibco.spotfireframework.utils.SFOAuthHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result contract: a finished run sets either RESULT_OK with an empty intent, once the token is
 * stored on the connection, or RESULT_CANCELED with an error extra. Each setResult call in this
 * class is followed directly by finish(). A caller can therefore test the result code, or check
 * whether getErrorFromData returns null, to tell success from failure.
 */
public class SFOAuth2Activity extends AppCompatActivity
{

    /**
     * The fully qualified class name serves both as the log tag and as the source argument of
     * every SFLibraryConnectionError built here, so logged errors and returned errors name the
     * same origin.
     */
    private static final String TAG = SFOAuth2Activity.class.getName();

    /**
     * Every cancel result stores its error under this key, and getErrorFromData reads the same
     * key, so the two must always change together.
     */
    private static final String EXTRA_FIELDNAME_ERROR = "error";

    /**
     * This is the authorize endpoint that the query parameters are appended to. It is set only in
     * onCreate's first-launch branch, from the "initialendpoint" extra.
     */
    private Uri initialEndpoint = null;
    /**
     * The code-exchange POST is sent to this token endpoint. It must keep its value between the
     * browser launch and the redirect, because onNewIntent reads it from the same instance.
     */
    private Uri successEndpoint = null;
    /**
     * Read from the "publicendpoint" extra together with the other two endpoints when the sign-in
     * starts.
     */
    private Uri publicEndpoint = null;

    /**
     * Holds the generated "state", "challenge" and "verifier" values. The challenge goes out in
     * the authorize URL, while the state and verifier stay here until the redirect, so that the
     * state can be compared and the verifier sent with the code.
     */
    private HashMap<String, String> oAuthFactors = null;

    /**
     * onPause sets this to true and nothing resets it, so every onResume after the first pause
     * sees it set.
     */
    private boolean isPaused = false;
    /**
     * onNewIntent sets this before any of its validation, so a redirect that later fails still
     * keeps onResume from reporting a separate cancel.
     */
    private boolean isNewIntentCalled = false;

    /**
     * Reads back the error that a cancelled run stored in its result intent. It returns null when
     * data is null or carries no "error" extra, as with a RESULT_OK intent. A caller can pass in
     * the intent it receives in onActivityResult.
     */
    public static SFLibraryConnectionError getErrorFromData(Intent data)
    {
        SFLibraryConnectionError error = null;

        if (data != null)
            error = (SFLibraryConnectionError) data.getSerializableExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR);

        return error;
    }

    /**
     * The toolbar home button, which onCreate draws as an "x", counts as a user cancel. Any other
     * item falls through to the superclass, and its return value is passed on unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean retVal = false;

        switch (menuItem.getItemId())
        {
            case android.R.id.home:   // Handle clicking the "close" button in the toolbar
                SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onOptionsItemSelected", "authentication cancelled");
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "authentication cancelled", error);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
                // The cancel uses the same RESULT_CANCELED plus error shape as the failure paths,
                // so only the message "authentication cancelled" tells a user cancel apart from a
                // failure.
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }

        return retVal;
    }

    /**
     * Handles two kinds of launch. The first launch starts the browser sign-in, and a launch whose
     * intent carries the redirect URI completes it. Each failure branch sets a cancel result and
     * returns right after finish(). The return is needed because finish() only schedules the
     * close, and without it the later steps would still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize screen
        setContentView(R.layout.activity_oauth);
        setTitle(getString(R.string.oauth_activity_title));

        // Preload existing actionbar
        SFActivityHelper activityHelper = new SFActivityHelper();
        // Toolbar setup is only visual. A null action bar just means no "x" cancel button is
        // shown, and the flow goes on either way.
        ActionBar actionBar = activityHelper.getActionBar(this);
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white); // show "x" for the cancel button
        }


        // Check intent
        Intent intent = getIntent();
        // A missing intent is checked before the active connection, so this error is reported even
        // when no connection exists.
        if (intent == null)
        {
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "activity launched with no intent");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "activity launched with no intent");
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        // Verify active connection
        SFLibraryConnection connection = SFApplication.getSharedInstance().getConnectionManager().getActiveConnection();
        // The token ends up on the connection that is active at this moment. Checking it before
        // the browser opens avoids running a sign-in whose token would have nowhere to go.
        if (connection == null)
        {
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "activity launched with no active connection");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "activity launched with no active connection");
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        // Check if we're called from the connection screen (uri == null), or via the redirect (uri != null)
        Uri redirectUrl = intent.getData();

        // Null data means the app launched this activity, and non-null data means the redirect
        // itself created this instance. The first branch ends with the browser started and no
        // result set, so the activity stays open until onNewIntent, onResume or the toolbar button
        // finishes it.
        if (redirectUrl == null)
        {
            // Called from the connection screen - start process
            Bundle extras = intent.getExtras();
            // Precondition: the launching intent carries three Uri extras under the keys
            // "initialendpoint", "successendpoint" and "publicendpoint". The authorize URL is
            // built from the first one, and the token request later uses the second one.
            this.initialEndpoint = (Uri) extras.get("initialendpoint");
            this.successEndpoint = (Uri) extras.get("successendpoint");
            this.publicEndpoint = (Uri) extras.get("publicendpoint");

            // Generate OAuth factors state, challenge, and verifier
            this.oAuthFactors = new SFOAuthHelper().generateOAuthFactors();

            // Build the authorization URL
            Uri authorizeuri = this.initialEndpoint.buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", SFApplication.getSharedInstance().getSFResources().getString("app_clientid_oauth2"))
                    .appendQueryParameter("scope", "securitycontext")
                    .appendQueryParameter("redirect_uri", String.format(Locale.US, "%s:/oauth2redirect/ios-provider", SFApplication.getSharedInstance().getSFResources().getString("app_scheme_redirect_oauth2")))
                    .appendQueryParameter("state", this.oAuthFactors.get("state"))
                    .appendQueryParameter("code_challenge", this.oAuthFactors.get("challenge"))
                    .appendQueryParameter("code_challenge_method", "S256")
                    .build();

            // Launch browser to load authorization URL, allowing user to login
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // The URL given to the browser is initialEndpoint plus response_type=code, the
            // configured client id, scope=securitycontext, a redirect_uri made of the configured
            // redirect scheme and a fixed path, the generated state, and the S256 challenge. The
            // verifier is never sent at this step. FLAG_ACTIVITY_NO_HISTORY keeps the browser
            // activity out of the back stack once the user leaves it.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
            browserIntent.setData(authorizeuri);

            // Verify that there is a browser installed to handle the intent
            if (browserIntent.resolveActivity(getPackageManager()) == null)
            {
                // resolveActivity returns null when no installed app handles ACTION_VIEW for this
                // URI. This is the only failure in the class that also sets a user-facing message,
                // which comes from the app resources.
                SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "unable to open authorize url in browser");
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "unable to open authorize url in browser");
                error.setUserMessage(SFApplication.getSharedInstance().getSFResources().getString("oauth_activity_error_message_launch_browser_failed"));
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }

            // Start browser
            startActivity(browserIntent);
        }
        else
        {
            // Called via redirect from authorization provider

            // Verify that redirect is the correct scheme
            String scheme = redirectUrl.getScheme();
            // An empty scheme and a scheme other than the configured redirect scheme are both
            // rejected. The comparison ignores case because URI schemes are case-insensitive.
            if (TextUtils.isEmpty(scheme))
            {
                SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "empty app scheme callback");
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "empty app scheme callback");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }
            else if (!scheme.equalsIgnoreCase(SFApplication.getSharedInstance().getSFResources().getString("app_scheme_redirect_oauth2")))
            {
                // The message includes the scheme that was received, so the log shows which
                // callback arrived.
                String errorMessage = String.format(Locale.US, "invalid app scheme callback '%s'", scheme);
                SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", errorMessage);
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, errorMessage);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }

            // Scheme is valid - grab authorization factors
            String code = redirectUrl.getQueryParameter("code");
            // getQueryParameter decodes each value and returns null for an absent parameter, and
            // the TextUtils.isEmpty checks below treat null the same as an empty string.
            String state = redirectUrl.getQueryParameter("state");
            String error = redirectUrl.getQueryParameter("error");

            // An error reported by the provider takes precedence over any code in the same
            // redirect. Its raw parameter value becomes both the log text and the error message.
            if (!TextUtils.isEmpty(error))
            {
                // Handle error returned from authorization provider
                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", error);
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, error);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }
            else
            {
                // Bail if code is missing
                if (TextUtils.isEmpty(code))
                {
                    // Code and state are checked separately here, so the message names which one
                    // is missing.
                    SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "missing code from authorization intent");
                    SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "missing code from authorization intent");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Bail if state is missing
                if (TextUtils.isEmpty(state))
                {
                    SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "missing state from authorization intent");
                    SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "missing state from authorization intent");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Verify generated authorization factors are available
                if (SFOAuth2Activity.this.oAuthFactors == null || SFOAuth2Activity.this.oAuthFactors.size() == 0 || !(SFOAuth2Activity.this.oAuthFactors.containsKey("state") && SFOAuth2Activity.this.oAuthFactors.containsKey("verifier")))
                {
                    // The factors live only in the fields of the instance that generated them.
                    // This check fails when the map is null, is empty, or lacks either the "state"
                    // or the "verifier" key.
                    SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "invalid authorization factors found");
                    SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "invalid authorization factors found");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Verify returned state matches the originally generated state to avoid spoofing
                if (!state.equalsIgnoreCase(SFOAuth2Activity.this.oAuthFactors.get("state")))
                {
                    // The returned state must equal the stored one, with case ignored. A non-empty
                    // returned state against a stored "abc" passes only for values such as "abc"
                    // or "ABC".
                    SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "returned state does not match original state");
                    SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned state does not match original state");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Build URL for request to exchange code for token
                URL successendpointurl = null;
                try
                {
                    // java.net.URL throws MalformedURLException for a string with no protocol or
                    // an unknown one, such as a bare path. That exception ends the run as a cancel
                    // before any request is sent.
                    successendpointurl = new URL(this.successEndpoint.toString());
                }
                catch (MalformedURLException mue)
                {
                    SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate", "success endpoint URL invalid");
                    SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "success endpoint URL invalid");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Set up HTTP headers
                HashMap<String, String> headers = null;

                // Set up HTTP body
                HashMap<String, Object> body = new HashMap<String,Object>();
                // The token request body repeats the exact client id and redirect_uri string sent
                // in the authorize URL, as OAuth 2.0 requires the redirect_uri to match. It also
                // adds the code and the PKCE verifier, which the provider hashes to compare
                // against the earlier S256 challenge. The headers argument is passed as null.
                body.put("code", code);
                body.put("client_id", SFApplication.getSharedInstance().getSFResources().getString("app_clientid_oauth2"));
                body.put("code_verifier", SFOAuth2Activity.this.oAuthFactors.get("verifier"));
                body.put("redirect_uri", String.format(Locale.US, "%s:/oauth2redirect/ios-provider", SFApplication.getSharedInstance().getSFResources().getString("app_scheme_redirect_oauth2")));
                body.put("grant_type", "authorization_code");

                // Request to exchange code for token
                connection.requestURL(successendpointurl, SFLibraryRequestMethodType.POST, body, headers, new SFLibraryConnectionInterface()
                {
                    // Runs when the POST completes. A transport or server error is passed back as
                    // a new error carrying the connection's message, tagged with this callback's
                    // method name.
                    @Override
                    public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error)
                    {
                        if (error != null)
                        {
                            SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate.onRequestCompletion", error.getMessage());
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            finish();
                        }
                        else
                        {
                            // Confirm JSON content type was returned
                            if (response.getContentType() != SFLibraryConnectionResponseContentType.json)
                            {
                                // The content type is checked before the cast below, because only
                                // json content is treated as a JSONObject.
                                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate.onRequestCompletion", "returned content is not valid type");
                                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned content is not valid type");
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                                setResult(Activity.RESULT_CANCELED, resultIntent);
                                finish();
                                return;
                            }

                            // Confirm JSON content was returned
                            JSONObject JSONContent = (JSONObject) response.getContent();
                            // A json response with no parsed body is reported with its own
                            // message, separate from a wrong content type.
                            if (JSONContent == null)
                            {
                                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate.onRequestCompletion", "returned content is missing");
                                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned content is missing");
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                                setResult(Activity.RESULT_CANCELED, resultIntent);
                                finish();
                                return;
                            }

                            // Locate access token
                            String accesstoken = null;
                            try
                            {
                                // JSONObject.get throws JSONException when "access_token" is
                                // absent, and this path ends the run as a cancel with the built
                                // error attached to the log entry.
                                accesstoken = (String) JSONContent.get("access_token");
                            }
                            catch (JSONException jsonE)
                            {
                                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onCreate.onRequestCompletion", "returned content does not contain access token");
                                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned content does not contain access token", connectionError);
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                                setResult(Activity.RESULT_CANCELED, resultIntent);
                                finish();
                                return;
                            }

                            // Update active connection with retrieved access token
                            connection.setOAuthToken(accesstoken);

                            // Return with success
                            Intent resultIntent = new Intent();
                            // On this path the token is stored and success is returned directly,
                            // without a library check. The onNewIntent path runs checkLibrary
                            // before it reports success.
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Records that the activity has left the foreground, as happens when the browser opens over
     * it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        this.isPaused = true;
    }

    /**
     * Trace of the flags: onCreate then onResume (false, false) does nothing, and opening the
     * browser pauses the activity (true). Backing out of the browser gives onResume with (true,
     * false), which is reported as a cancel. A redirect instead calls onNewIntent first, which
     * sets (true, true), so the onResume that follows does nothing. This relies on Android calling
     * onNewIntent before onResume for an activity that is already running.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // If activity was paused, and onNewIntent was not called
        // then the user switched to browser and tapped the back arrow
        //
        if (this.isPaused == true && this.isNewIntentCalled == false)
        {
            SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onResume", "authentication cancelled");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "authentication cancelled", connectionError);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    /**
     * Receives the provider redirect when it is delivered to this existing instance, so the
     * endpoints and factors set in onCreate's first branch are still in the fields. Validation
     * mirrors onCreate's redirect branch. Success here also waits on a library check made with the
     * new token.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // This is set first, before any early return, so onResume never adds a second cancel
        // result for the same return from the browser.
        this.isNewIntentCalled = true;

        // Check intent
        if (intent == null)
        {
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "activity launched with no intent");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "activity launched with no intent");
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        Uri redirectUrl = intent.getData();
        // Unlike in onCreate, an intent without a URI is an error here, because this method
        // handles only the redirect path.
        if (redirectUrl == null)
        {
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "activity launched with no uri");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "activity launched with no uri");
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        // Verify active connection
        SFLibraryConnection connection = SFApplication.getSharedInstance().getConnectionManager().getActiveConnection();
        // The active connection is looked up again instead of being kept from onCreate, so the
        // token goes to whichever connection is active when the redirect arrives.
        if (connection == null)
        {
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "activity launched with no active connection");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "activity launched with no active connection");
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        // Verify that redirect is the correct scheme
        String scheme = redirectUrl.getScheme();
        if (TextUtils.isEmpty(scheme))
        {
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "empty app scheme callback");
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "empty app scheme callback");
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }
        else if (!scheme.equalsIgnoreCase(SFApplication.getSharedInstance().getSFResources().getString("app_scheme_redirect_oauth2")))
        {
            String errorMessage = String.format(Locale.US, "invalid app scheme callback '%s'", scheme);
            SFLibraryConnectionError error = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", errorMessage);
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, errorMessage);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, error);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        // Scheme is valid - grab authorization factors
        String code = redirectUrl.getQueryParameter("code");
        String state = redirectUrl.getQueryParameter("state");
        String error = redirectUrl.getQueryParameter("error");

        // Same precedence as in onCreate: an error parameter ends the run before code and state
        // are examined.
        if (!TextUtils.isEmpty(error))
        {
            // Handle error returned from authorization provider
            SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", error);
            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, error);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }
        else
        {
            // Bail if code/state is missing
            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(state))
            {
                // A single check and message covers both a missing code and a missing state.
                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "missing code or state");
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "missing code or state");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }

            // Verify returned state matches the originally generated state to avoid spoofing
            if (!state.equalsIgnoreCase(this.oAuthFactors.get("state")))
            {
                // Precondition: oAuthFactors was filled by onCreate's first branch on this
                // instance. The returned state must match the stored one, with case ignored.
                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "returned state does not match original state");
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned state does not match original state");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }

            // Build URL for request to exchange code for token
            URL successendpointurl = null;
            try
            {
                // successEndpoint still holds the Uri read from the extras when the sign-in
                // started. Converting it to java.net.URL fails for a string with no protocol or an
                // unknown one.
                successendpointurl = new URL(this.successEndpoint.toString());
            }
            catch (MalformedURLException mue)
            {
                SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent", "success endpoint URL invalid");
                SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "success endpoint URL invalid");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                return;
            }

            // Set up HTTP headers
            HashMap<String, String> headers = null;

            // Set up HTTP body
            HashMap<String, Object> body = new HashMap<String,Object>();
            // The body has the same fields as onCreate's token request: the code, the client id,
            // the stored verifier, the redirect_uri string matching the authorize URL, and
            // grant_type=authorization_code.
            body.put("code", code);
            body.put("client_id", SFApplication.getSharedInstance().getSFResources().getString("app_clientid_oauth2"));
            body.put("code_verifier", this.oAuthFactors.get("verifier"));
            body.put("redirect_uri", String.format(Locale.US, "%s:/oauth2redirect/ios-provider", SFApplication.getSharedInstance().getSFResources().getString("app_scheme_redirect_oauth2")));
            body.put("grant_type", "authorization_code");

            // Request to exchange code for token
            connection.requestURL(successendpointurl, SFLibraryRequestMethodType.POST, body, headers, new SFLibraryConnectionInterface()
            {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error)
                {
                    // Request failures are passed back with the connection's message, tagged
                    // "onNewIntent.onRequestCompletion" so they can be told apart from the
                    // onCreate path.
                    if (error != null)
                    {
                        SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent.onRequestCompletion", error.getMessage());
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                        setResult(Activity.RESULT_CANCELED, resultIntent);
                        finish();
                    }
                    else
                    {
                        // Confirm JSON content type was returned
                        if (response.getContentType() != SFLibraryConnectionResponseContentType.json)
                        {
                            // The content type must be json before the content is cast to
                            // JSONObject below.
                            SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent.onRequestCompletion", "returned content is not valid type");
                            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned content is not valid type");
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            finish();
                            return;
                        }

                        // Confirm JSON content was returned
                        JSONObject JSONContent = (JSONObject) response.getContent();
                        if (JSONContent == null)
                        {
                            // A json response with a null body gets its own message.
                            SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent.onRequestCompletion", "returned content is missing");
                            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned content is missing");
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            finish();
                            return;
                        }

                        // Locate access token
                        String accesstoken = null;
                        try
                        {
                            // A missing "access_token" key makes JSONObject.get throw
                            // JSONException, which ends the run as a cancel.
                            accesstoken = (String) JSONContent.get("access_token");
                        }
                        catch (JSONException jsonE)
                        {
                            SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent.onRequestCompletion", "returned content does not contain access token");
                            SFApplication.getSharedInstance().getLog().error(SFOAuth2Activity.TAG, "returned content does not contain access token", connectionError);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            finish();
                            return;
                        }

                        // Update active connection with retrieved access token
                        connection.setOAuthToken(accesstoken);

                        // Check the library using the new access token
                        if (!connection.checkLibrary(new SFLibraryConnectionInterface()
                        {
                            // Callback for the library check. A null error means the request made
                            // with the new token succeeded, and the run ends with RESULT_OK.
                            // Otherwise the check's message is returned as a cancel, and the token
                            // stays set on the connection.
                            @Override
                            public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error)
                            {
                                if (error == null)
                                {
                                    // Return with success
                                    Intent resultIntent = new Intent();
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                }
                                else
                                {
                                    SFLibraryConnectionError connectionError = new SFLibraryConnectionError(SFOAuth2Activity.TAG, "onNewIntent.onRequestCompletion", error.getMessage());
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra(SFOAuth2Activity.EXTRA_FIELDNAME_ERROR, connectionError);
                                    setResult(Activity.RESULT_CANCELED, resultIntent);
                                    finish();
                                }
                            }
                        }))
                        {
                            // No library check was started - return with success
                            Intent resultIntent = new Intent();
                            // checkLibrary returned false, so this code does not wait for its
                            // callback and reports success at once with the token already stored.
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                }
            });
        }
    }
}
