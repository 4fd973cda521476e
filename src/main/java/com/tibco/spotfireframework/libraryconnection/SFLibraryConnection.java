/*
 * Manages one HTTP session with a Spotfire server over a Volley queue. It fetches the server
 * manifest, follows redirects to the real endpoint, logs in by trying the authentication modes the
 * manifest lists, and then probes the library with a search. connect() starts the chain:
 * requestManifest recurses through redirects, then loginToServer recurses through the modes,
 * removing each one it tries, until one succeeds or none remain. Every request goes through
 * requestURL, which attaches the shared XSRF and OAuth tokens and stores a newer XSRF token from
 * each response. Tokens, cookies and the demo flag sit in atomic references because both callers
 * and request completions read and write them.
 */
package com.tibco.spotfireframework.libraryconnection;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.models.SFCredentials;
import com.tibco.spotfireframework.models.SFManifest;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.utils.URLHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.xpath.XPathExpressionException;

public class SFLibraryConnection
{
    //
    // Members
    //
    private static final String TAG = SFLibraryConnection.class.getName();
    /**
     * Limit on manifest redirects. The check in requestManifest is count > 5 and the first request
     * has count 0, so six redirects are followed and a seventh fails with "too many redirects".
     */
    private static final Integer MAX_REDIRECTIONS = 5;
    private URL baseAddress = null;//use URLHelper extensions whenever building baseAddress
    private String serverItemUid = null;
    private SFCredentials credentials = null;
    /**
     * Latest XSRF token the server sent. It is null until a response carries one and is cleared by
     * reset(). Each new request captures the value current when it is built.
     */
    private AtomicReference<String> xsrfTokenRef = new AtomicReference<String>(null);
    /**
     * Parsed manifest; null means connect() must fetch it first. reset() clears it, so the next
     * connect() fetches it again and may move baseAddress.
     */
    private SFManifest manifest = null;
    /**
     * Null until a checkLibrary search finishes, then wraps true or false. reset() does not clear
     * it, so once a result is stored checkLibrary returns false without searching again.
     */
    private AtomicReference<Boolean> hasLibraryServiceRef = null;
    /**
     * Replaced by resetConnection() when the certificate policy changes. requestURL adds to
     * whichever queue is current at the time it runs.
     */
    private RequestQueue queue = null;
    /**
     * When true, loginToServer ignores the manifest modes and only loads the web player start
     * page. It also takes part in equals and hashCode.
     */
    private AtomicBoolean isDemoRef = new AtomicBoolean(false);
    //storage of cookies from a server, kept for later reuse
    private AtomicReference<Hashtable<String, Hashtable<String, String>>> savedCookies = new AtomicReference<Hashtable<String, Hashtable<String, String>>>(null);
    /**
     * Attached to every request as request.oAuthToken. It is only set from outside through
     * setOAuthToken and cleared by reset().
     */
    private AtomicReference<String> oAuthTokenRef = new AtomicReference<String>(null);
    /**
     * Created on the first NTLM challenge and reused afterwards; it holds a reference back to this
     * connection.
     */
    private SFLibraryConnectionAuthenticationHelper authenticationHelper = null;
    private static final String AUTHENTICATION_TYPE_NEGOTIATE = "negotiate";
    private static final String AUTHENTICATION_TYPE_NTLM = "ntlm";
    /**
     * Read once in the constructor and used as the Volley timeout in milliseconds for every
     * request. Later changes to the setting do not reach an existing instance.
     */
    private int connectionTimeout;
    private boolean allowsInvalidCertificates = false;
    /**
     * Only stored and returned here; nothing in this class reads it to decide behaviour.
     */
    private boolean hasPromptedForInvalidCertificate = false;

    //
    // Init
    //
    public SFLibraryConnection(URL inBaseAddress,  SFCredentials inCredentials, boolean allowsInvalidCerts)
    {
        SFApplication.getSharedInstance().getLog().info(TAG, "constructor: create new connection to url '%s'", inBaseAddress);

        this.baseAddress = inBaseAddress;
        this.credentials = inCredentials;

        connectionTimeout = SFApplication.getSharedInstance().getSFSettings().getInt("connection_timeout");

        allowsInvalidCertificates = allowsInvalidCerts;

        // Create a volley queue, and start it with custom SSL Socket Factory
        queue = new RequestQueue(new NoCache(), new BasicNetwork(createHurlStack(allowsInvalidCertificates)));
        // Static setting that turns off automatic redirects for every HttpURLConnection in the
        // process, not just this queue. It lets 301, 302 and 303 replies reach requestManifest,
        // which reads their Location header itself.
        HttpURLConnection.setFollowRedirects(false);
        queue.start();
    }

    public SFLibraryConnection(URL inBaseAddress, SFCredentials inCredentials)
    {
        this(inBaseAddress, inCredentials, false);
    }

    public SFLibraryConnection(SFServerItem inServerItem, SFCredentials inCredentials)
    {
        // Connections built from a server item start without invalid-certificate allowance;
        // resetConnection(true) can change that later.
        this(inServerItem.getUrl(), inCredentials, false);
        setServerItemUid(inServerItem.getUid());
    }

    //
    // Properties
    //
    public URL getBaseAddress()
    {
        return baseAddress;
    }

    public String getServerItemUid()
    {
        return serverItemUid;
    }

    public void setServerItemUid(String serverItemUid)
    {
        this.serverItemUid = serverItemUid;
    }
    
    public SFCredentials getCredentials()
    {
        return credentials;
    }
    
    public void setCredentials(SFCredentials inCredentials)
    {
        credentials = inCredentials;
    }
    
    public Hashtable<String, Hashtable<String, String>> getSavedCookies()
    {
        return savedCookies.get();
    }

    public void setSavedCookies(Hashtable<String, Hashtable<String, String>> hashtable)
    {
        savedCookies.set(hashtable);
    }

    public Boolean isDemo()
    {
        return isDemoRef.get();
    }
    
    public void setIsDemo(Boolean value)
    {
        isDemoRef.set(value);
    }
    
    public String getXsrfToken()
    {
        return xsrfTokenRef.get();
    }
    
    public void setXsrfToken(String token)
    {
        xsrfTokenRef.set(token);
    }

    public String getOAuthToken()
    {
        return oAuthTokenRef.get();
    }

    public void setOAuthToken(String token)
    {
        oAuthTokenRef.set(token);
    }

    public boolean isAllowedInvalidCertifiates()
    {
        return allowsInvalidCertificates;
    }

    public boolean wasPromptedForInvalidCertificate() {return hasPromptedForInvalidCertificate;}

    public void setPromptedForInvalidCertificate(boolean prompted) {hasPromptedForInvalidCertificate = prompted;}

    //
    // Methods
    //
    public void reset()
    {
        // Drops all per-session state so the next connect() starts from a fresh manifest and
        // login. Base address, credentials, demo flag and the stored library check result are
        // kept.
        xsrfTokenRef.set(null);
        oAuthTokenRef.set(null);
        manifest = null;
        setSavedCookies(null);
    }
    
    public void resetFromServerItem(SFServerItem inServerItem)
    {
        reset();
        // A null item only resets the session. Otherwise the base address goes back to the item's
        // URL, undoing any move connect() made from the manifest endpoint.
        if(inServerItem != null)
        {
            baseAddress = inServerItem.getUrl();
        }
    }
    
    public void connect(final SFLibraryConnectionInterface inCompletion)
    {
        // The first connect fetches the manifest from baseAddress reduced to host plus the
        // spotfire path. Later calls reuse the manifest and go straight to login.
        if(manifest == null)
        {
            URL addressURL = SFLibraryConnection.getSpotfireUrl(baseAddress);
            requestManifest(addressURL, 0, new GetManifestCallback() {
                @Override
                public void onRequestCompletion(SFManifest responseContent, URL redirectURL, SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    if (responseContent != null) {
                        manifest = responseContent;
                        // redirectURL is the base whose manifest request finally succeeded. The
                        // endpoint resolved against it, again trimmed to host plus spotfire,
                        // becomes the base for every later relative request.
                        baseAddress = getSpotfireUrl(manifest.getEndpointUrl(redirectURL));
                        // Passing null modes makes loginToServer read the full mode list from the
                        // manifest.
                        loginToServer(null, null, inCompletion);
                    } else {
                        // A manifest failure skips login entirely and hands back the manifest
                        // request's response and error.
                        inCompletion.onRequestCompletion(response, error);
                    }
                }
            });
        }
        else
        {
            loginToServer(null, null, inCompletion);
        }
    }

    //
    // Methods to make and interrupt requests
    //
    public void requestURL(final URL url, final SFLibraryRequestMethodType method, HashMap<String, Object> parameters, Object body, final SFLibraryConnectionInterface completion)
    {
        // When a completion is given, a null url is reported as an error and nothing is queued.
        if (url == null) {
            if(completion != null)
            {
                SFLibraryConnectionError error = new SFLibraryConnectionError(TAG, "request", "invalid request url");
                completion.onRequestCompletion(null, error);
                return;
            }
        }

        SFApplication.getSharedInstance().getLog().info(TAG, "request: request '%s' method '%s' timeout '%d' milliseconds", url, method, connectionTimeout);
        // Elapsed realtime is unaffected by wall-clock changes. It times the span from building
        // the request to delivery of its response.
        final long startTime = SystemClock.elapsedRealtime();
        // The XSRF token is read now. A newer token arriving on a response still in flight only
        // reaches requests built after it.
        SFLibraryConnectionRequest request = new SFLibraryConnectionRequest(method, url.toString(), parameters, xsrfTokenRef.get(), body, new Response.Listener<SFLibraryConnectionResponse>() {
            @Override
            public void onResponse(SFLibraryConnectionResponse response) {
                long endTime = SystemClock.elapsedRealtime();
                long duration = endTime - startTime;
                SFApplication.getSharedInstance().getLog().info(TAG, "request: request '%s' method '%s' completed in '%d' milliseconds", url, method, duration);

                String token = response.getXSRFToken();
                if (token != null) {
                    String prevToken = xsrfTokenRef.get();
                    // Tokens are compared case-insensitively, so a token differing only in letter
                    // case is neither stored nor logged.
                    if (prevToken == null || !prevToken.equalsIgnoreCase(token)) {
                        xsrfTokenRef.set(token);
                        SFApplication.getSharedInstance().getLog().info(TAG, "request: updated XSRF-TOKEN from response");
                    }
                }
                // Completion is optional; without one, a response is only used for its XSRF token.
                if (completion != null) {
                    completion.onRequestCompletion(response, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SFApplication.getSharedInstance().getLog().error(TAG, "request: FAILED to request '%s' method '%s'", url, method);
                if (completion != null) {
                    // When the failure cause is an SFLibraryConnectionError from the request
                    // layer, it reaches the caller as is, keeping its type and response. Any other
                    // Volley failure becomes a plain error carrying the Volley message.
                    if (error.getCause() != null && error.getCause().getClass().isAssignableFrom(SFLibraryConnectionError.class)) {
                        SFLibraryConnectionError connectionError = (SFLibraryConnectionError) error.getCause();
                        completion.onRequestCompletion(null, connectionError);
                    } else {
                        SFLibraryConnectionError requestError = new SFLibraryConnectionError(TAG, "request", String.format(Locale.US, "FAILED to request '%s' method '%s' with error: %s", url, method, error.getMessage()));
                        completion.onRequestCompletion(null, requestError);
                    }
                }
            }
        });

        request.oAuthToken = oAuthTokenRef.get();
        // The policy uses a timeout of connectionTimeout milliseconds, zero retries and a backoff
        // multiplier of 1. A slow server therefore fails after a single attempt, and POSTs such as
        // sf_security_check are never resent.
        request.setRetryPolicy(new DefaultRetryPolicy(connectionTimeout, 0, 1f));
        queue.getCache().clear();
        queue.add(request);
    }

    public void request(String subpath, final SFLibraryRequestMethodType method, HashMap<String, Object> parameters, Object dataBody, final SFLibraryConnectionInterface completion)
    {
        // Same null guard as requestURL, applied to the subpath before it is appended.
        if(subpath == null)
        {
            if(completion != null)
            {
                SFLibraryConnectionError error = new SFLibraryConnectionError(TAG, "request", "invalid request url");
                completion.onRequestCompletion(null, error);
                return;
            }
        }

        // Subpaths are relative to baseAddress. After connect() that address points at the
        // spotfire endpoint, so "sf_security_check" resolves below it.
        URL url = URLHelper.appendPath(baseAddress, subpath);
        requestURL(url, method, parameters, dataBody, completion);
    }

    /**
     * This overload and the ones below default the method to GET and any missing parameters or
     * body to null.
     */
    public void request(String subpath, HashMap<String, Object> parameters, Object dataBody, final SFLibraryConnectionInterface completion)
    {
        request(subpath, SFLibraryRequestMethodType.GET, parameters, dataBody, completion);
    }

    public void request(String subpath, Object dataBody, final SFLibraryConnectionInterface completion)
    {
        request(subpath, SFLibraryRequestMethodType.GET, null, dataBody, completion);
    }

    public void request(String subpath, final SFLibraryConnectionInterface completion)
    {
        request(subpath, SFLibraryRequestMethodType.GET, null, null, completion);
    }
    
    public void request(SFLibraryRequest inRequest, Object dataBody, final SFLibraryConnectionInterface completion)
    {
        // When a completion is given, a null or invalid request is reported and not sent.
        if (inRequest == null || !inRequest.isValid())
        {
            SFApplication.getSharedInstance().getLog().error(TAG, "request: invalid request made");
            if(completion != null)
            {
                SFLibraryConnectionError error = new SFLibraryConnectionError(TAG, "request", "invalid request made");
                completion.onRequestCompletion(null, error);
                return;
            }
        }
        
        // The request object supplies path, method and parameters; only the body comes from the
        // caller.
        request(inRequest.getPath(), inRequest.getMethod(), inRequest.getParameters(), dataBody, completion);
    }
    
    public void request(SFLibraryRequest inRequest, final SFLibraryConnectionInterface completion)
    {
        request(inRequest, null, completion);
    }
    
    /**
     * The filter matches every request, so all pending work on the current queue is cancelled.
     * Volley does not deliver responses for cancelled requests, so their completions are not
     * called.
     */
    public void interrupt()
    {
        // Cancel all requests currently in the request queue
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
    
    //
    // Checking
    //
    public boolean checkLibrary(final SFLibraryConnectionInterface completion)
    {
        // Returning false tells the login callbacks to finish the caller themselves. Returning
        // true means this search will call the completion.
        if (hasLibraryServiceRef != null)
        {
            return false;
        }
        
        // The search only shows that the library service answers. Success needs a response whose
        // content type is search; anything else records false and is reported as an error.
        request(new SFLibraryRequest().searchForPattern("00000000-0000-0000-0000-000000000000"), null, new SFLibraryConnectionInterface() {
            @Override
            public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error)
            {
                if (error == null) {
                    if (response.getContentType() == SFLibraryConnectionResponseContentType.search) {
                        hasLibraryServiceRef = new AtomicReference<Boolean>(true);
                        SFApplication.getSharedInstance().getLog().info(TAG, String.format(Locale.US, "checkLibrary: SUCCESS library service available on %s.", baseAddress));
                        if (completion != null) {
                            completion.onRequestCompletion(response, error);
                        }
                    } else {
                        hasLibraryServiceRef = new AtomicReference<Boolean>(false);
                        SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "checkLibrary: ERROR library search returned invalid content type %s on %s.", response.getContentType().name(), baseAddress));
                        if (completion != null) {
                            SFLibraryConnectionError requestError = new SFLibraryConnectionError(TAG, "checkLibrary", String.format(Locale.US, "library search returned invalid content type %s on %s.", response.getContentType().name(), baseAddress));
                            completion.onRequestCompletion(null, requestError);
                        }
                    }
                } else {
                    hasLibraryServiceRef = new AtomicReference<Boolean>(false);
                    SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "checkLibrary: ERROR library service unavailable on %s.", baseAddress));
                    if (completion != null) {
                        completion.onRequestCompletion(null, error);
                    }
                }

            }
        });
        return true;
    }

    public void resetConnection(Boolean allowInvalidCerts)
    {
        //remember the allowance of invalid certificates and rebuild the queue with it
        this.allowsInvalidCertificates = allowInvalidCerts;

        // The old queue is stopped and its pending requests cancelled before the field is
        // replaced. Queued work is not carried over to the new queue built with the new
        // certificate flag.
        queue.stop();
        interrupt();

        queue = new RequestQueue(new NoCache(), new BasicNetwork(createHurlStack(allowInvalidCerts)));
        queue.start();
    }

    /**
     * Static so the constructor and resetConnection build identical stacks. The socket factory is
     * chosen by the flag, and with the flag set each HTTPS connection also gets
     * SFNullHostNameVerifier as its hostname verifier.
     */
    private static HurlStack createHurlStack(final boolean allowInvalidCerts)
    {
        return new HurlStack(null, new SFCustomSSLSocketFactory(SFCustomSSLSocketFactory.getSocketFactory(allowInvalidCerts))) {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                if (allowInvalidCerts && connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(new SFNullHostNameVerifier());
                }
                return connection;
            }
        };
    }

    //
    // Object
    //
    @Override
    public String toString()
    {
        // Null credentials print as null, and the demo flag is written as the text true or false.
        return String.format(Locale.US, "{connection to: %s, with credentials: %s, isDemo: %s}", getBaseAddress(), (getCredentials() != null) ? getCredentials().toString() : null, (isDemo() ? "true" : "false"));
    }

    @Override
    public boolean equals(Object otherObj)
    {
        SFLibraryConnection other;

        if (otherObj == null)
        {
            return false;
        }

        if (otherObj.getClass() != this.getClass())
        {
            return false;
        }

        other = (SFLibraryConnection)otherObj;

        // Addresses match when both are null or when URLHelper.uniqueIdentifierFor gives equal
        // identifiers, and the demo flags must also match. Tokens, cookies and credentials are
        // ignored, so a reconnected instance still compares equal.
        return ((this.getBaseAddress() == other.getBaseAddress()
                || (this.getBaseAddress() != null && other.getBaseAddress() != null
                && URLHelper.uniqueIdentifierFor(this.getBaseAddress()).equals(URLHelper.uniqueIdentifierFor(other.getBaseAddress())))) &
                (this.isDemo() == other.isDemo()));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same identifier and demo flag that equals compares, keeping the two
        // consistent. For example, a null address with demo on gives 0 * 31 + 1 = 1.
        return ((getBaseAddress() != null) ? URLHelper.uniqueIdentifierFor(getBaseAddress()).hashCode() : 0) * 31 + (isDemo() ? 1 : 0);
    }

    //------------------------------------------------------------------------------
    // Library Service Authentication methods
    //------------------------------------------------------------------------------
    private interface GetManifestCallback {
        /**
         * On success it carries the parsed manifest and the base URL that served it. On failure
         * both are null, and the response and error explain why.
         */
        void onRequestCompletion(SFManifest responseContent, URL redirectURL, SFLibraryConnectionResponse response, SFLibraryConnectionError error);
    }

    private static URL getSpotfireUrl(URL url)
    {
        // The input's path is dropped via URLHelper.urlMinusPath and spotfire is appended.
        // Redirect targets and manifest endpoints deeper in the server tree therefore all lead to
        // the same base.
        URL withoutPath = URLHelper.urlMinusPath(url);
        URL withSpotfireSuffix = URLHelper.appendPath(withoutPath, "spotfire");
        return withSpotfireSuffix;
    }

    private static URL getSpotfireUrl(String path)
    {
        Uri uri = Uri.parse(path);
        // A relative Location value gives null. requestManifest treats that as an unusable
        // redirect and reports the original error.
        if (uri.isRelative())
        {
            return null;
        }
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            return null;
        }
        return getSpotfireUrl(url);
    }

    private void requestManifest(final URL inUrl, final int redirectionCount, final GetManifestCallback completion)
    {
        // Each attempt appends manifest to the given base; for example, a base ending in /spotfire
        // asks for /spotfire/manifest.
        final URL manifestURL = URLHelper.appendPath(inUrl, "manifest");

        requestURL(manifestURL, SFLibraryRequestMethodType.GET, null, null, new SFLibraryConnectionInterface() {
            @Override
            public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                if (error != null) {
                    // Only ErrorResponse errors are checked for a redirect status; any other error
                    // type is passed straight back.
                    if (error.getErrorType() != SFLibraryConnectionErrorType.ErrorResponse) {
                        completion.onRequestCompletion(null, null, response, error);
                        return;
                    }

                    // If we received a redirect response, follow its Location header to the spotfire endpoint and retry
                    SFLibraryConnectionResponse errorResponse = error.getResponse();
                    boolean isRedirectResponse = false;
                    if (errorResponse != null) {
                        // Only 301, 302 and 303 count as redirects. Other statuses, such as 307,
                        // return the error unchanged.
                        if (errorResponse.getStatus() == HttpURLConnection.HTTP_MOVED_PERM || errorResponse.getStatus() == HttpURLConnection.HTTP_MOVED_TEMP || errorResponse.getStatus() == HttpURLConnection.HTTP_SEE_OTHER) {
                            isRedirectResponse = true;
                        }
                    }

                    if (!isRedirectResponse) {
                        completion.onRequestCompletion(null, null, response, error);
                        return;
                    }

                    // Worked case: calls with counts 0 to 5 each follow their redirect. The call
                    // with count 6 that receives a seventh redirect stops here.
                    if (redirectionCount > MAX_REDIRECTIONS) {
                        SFLibraryConnectionError tooManyRedirectsError = new SFLibraryConnectionError(TAG, "connect", "too many redirects");
                        completion.onRequestCompletion(null, null, response, tooManyRedirectsError);
                        SFApplication.getSharedInstance().getLog().error(TAG, "connect", error);
                        return;
                    }

                    String location = errorResponse.getHeaders().get("Location");
                    if (!TextUtils.isEmpty(location)) {
                        // The Location target is reduced to host plus spotfire before retrying, so
                        // the redirect's own path is not kept.
                        URL newBaseURL = getSpotfireUrl(location);
                        if (newBaseURL != null) {
                            requestManifest(newBaseURL, redirectionCount + 1, completion);
                            return;
                        }
                    }

                    // We either received an invalid error response or no location header - fail
                    completion.onRequestCompletion(null, null, response, error);
                }
                else {
                    if (response.getContentType() == SFLibraryConnectionResponseContentType.manifest) {
                        // inUrl, the base that finally served the manifest, is passed as
                        // redirectURL so connect() can resolve the endpoint against it.
                        completion.onRequestCompletion((SFManifest)response.getContent(), inUrl, response, null);
                    } else {
                        SFApplication.getSharedInstance().getLog().error(TAG, String.format(Locale.US, "getManifest: ERROR failed to get manifest from %s.", manifestURL));
                        // A successful reply that is not a manifest still fails, with a message
                        // naming the URL.
                        error = new SFLibraryConnectionError(TAG, "getManifest", String.format(Locale.US, "failed to get manifest from %s.", manifestURL));
                        completion.onRequestCompletion(null, null, response, error);
                    }
                }
            }
        });
    }

    private void loginToServer(final ArrayList<String> knownValidAuthenticationModes, final SFLibraryConnectionError lastSeenAuthenticationError, final SFLibraryConnectionInterface completion)
    {
        // Holds the modes not yet tried; passing a list in skips the manifest read. Each branch
        // below removes its mode before trying it, so a failure's recursive call moves on to the
        // next mode in the fixed order: oauth, integrated, username-and-password, anonymous.
        AtomicReference<ArrayList<String>> authenticationModesAvailableRef = new AtomicReference<ArrayList<String>>(knownValidAuthenticationModes);

        if (authenticationModesAvailableRef.get() == null) {
            try {
                // On a fresh login the modes come from this manifest XPath. A read failure ends
                // login with an error when a completion is given.
                authenticationModesAvailableRef.set(manifest.getValueAtPath("/manifest/server-info/authentication-modes"));
                SFApplication.getSharedInstance().getLog().info(TAG, "loginToServer: manifest authentication-modes: '%s'", authenticationModesAvailableRef.get().toString());
            } catch (XPathExpressionException error) {
                SFApplication.getSharedInstance().getLog().error(TAG, "loginToServer: FAILED to get authentication-modes from manifest.", error);
                if(completion != null)
                {
                    SFLibraryConnectionError libraryError = new SFLibraryConnectionError(TAG, "loginToServer", String.format(Locale.US, "failed to get authentication-modes from manifest: %s", error.getMessage()));
                    completion.onRequestCompletion(null, libraryError);
                    return;
                }
            }
        }

        // If the server is a demo, request the web player start page instead of logging in
        if (isDemoRef.get()) {
            // Demo servers skip every manifest mode. Loading this start page is the whole login,
            // and checkLibrary is not run.
            request("wp/startPage#/libraryBrowser", SFLibraryRequestMethodType.GET, null, null, new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    if (error == null) {
                        SFApplication.getSharedInstance().getLog().info(TAG, "loginToServer: successfully logged into '%s' with %s", baseAddress, "anonymous");
                        if (completion != null) {
                            completion.onRequestCompletion(response, error);
                        }
                    } else {
                        if (completion != null) {
                            SFLibraryConnectionError requestError = new SFLibraryConnectionError(TAG, "loginToServer", String.format(Locale.US, "failed to request wp resource: %s", error.getMessage()));
                            completion.onRequestCompletion(null, requestError);
                        }
                    }
                }
            });
            return;
        }

        // Check if oauth authentication is available and not disabled
        if (authenticationModesAvailableRef.get().contains("sf-oauth2") && !SFApplication.getSharedInstance().getSFSettings().getBoolean("disable_oauth")) {
            // Removed before the attempt so a fallback call from the catch blocks below moves on
            // to the next mode.
            authenticationModesAvailableRef.get().remove("sf-oauth2");
            // No parameters are sent here. Success logs in with sf-oauth2 with no user step.
            request("sf_security_check", SFLibraryRequestMethodType.POST, null, null, new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    if (error == null) {
                        SFApplication.getSharedInstance().getLog().info(TAG, "loginToServer: successfully logged into '%s' with %s", baseAddress, "sf-oauth2");
                        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("authentication", "sf-oauth2", null, null);
                        // checkLibrary returning false means the library was already checked, so
                        // the caller is completed here. Otherwise checkLibrary's own callback
                        // completes it.
                        if (!checkLibrary(completion) && completion != null) {
                            completion.onRequestCompletion(response, error);
                        }
                    } else {
                        try {
                            String publicUrl = manifest.getPublicEndpoint();
                            String initialEndpoint = manifest.getOauthEndpoint();
                            String successEndpoint = manifest.getOauthTokenEndpoint();

                            // Endpoints are added to the public URL with appendEncodedPath, so the
                            // manifest paths are appended as given without being encoded again.
                            Uri fullPathUri = Uri.parse(publicUrl).buildUpon().appendEncodedPath(initialEndpoint).build();
                            Uri successUri = Uri.parse(publicUrl).buildUpon().appendEncodedPath(successEndpoint).build();
                            Uri publicUri = Uri.parse(publicUrl);

                            // Keeps the status of the failed reply, or 500 when there was none.
                            // The three URIs are stored under the keys initial, success and
                            // public.
                            SFLibraryConnectionResponse returnResponse = new SFLibraryConnectionResponse((error.getResponse() != null) ? error.getResponse().getStatus() : HttpURLConnection.HTTP_INTERNAL_ERROR);
                            returnResponse.setContentType(SFLibraryConnectionResponseContentType.oauthendpoints);
                            HashMap<String, Uri> returnContent = new HashMap<>();
                            returnContent.put("initial", fullPathUri);
                            returnContent.put("success", successUri);
                            returnContent.put("public", publicUri);
                            returnResponse.setContent(returnContent);
                            if (error.getResponse() != null) {
                                returnResponse.setHeaders(error.getResponse().getHeaders());
                            }

                            SFLibraryConnectionError oauthAuthenticateError = new SFLibraryConnectionError(TAG, "loginToServer", error.getMessage(), returnResponse);
                            // OAuthRequest marks this as a request to authorise rather than a
                            // plain failure. No other mode is tried after it.
                            oauthAuthenticateError.setErrorType(SFLibraryConnectionErrorType.OAuthRequest);
                            if (completion != null) {
                                completion.onRequestCompletion(null, oauthAuthenticateError);
                            }
                        } catch (XPathExpressionException xpathError) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "loginToServer: FAILED to get authentication endpoints from manifest.", xpathError);
                            // If the endpoints cannot be read, OAuth is abandoned and the
                            // remaining modes are tried, keeping the earlier last seen error.
                            loginToServer(authenticationModesAvailableRef.get(), lastSeenAuthenticationError, completion);
                        } catch (ActivityNotFoundException e) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "loginToServer: failed to start oAuth2 activity", e);
                            loginToServer(authenticationModesAvailableRef.get(), lastSeenAuthenticationError, completion);
                        }
                    }
                }
            });
        }
        // Check for integrated authentication
        else if (authenticationModesAvailableRef.get().contains("integrated-authentication")) {
            authenticationModesAvailableRef.get().remove("integrated-authentication");
            // An empty subpath requests baseAddress itself. The reply shows whether the server
            // accepts the session or sends a challenge.
            request("", SFLibraryRequestMethodType.GET, null, null, new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    if (error == null) {
                        if (!checkLibrary(completion) && completion != null) {
                            completion.onRequestCompletion(response, error);
                        }
                    } else {
                        // If we get a 401/403 response, check for ntlm and negotiate
                        boolean handled = false;
                        SFLibraryConnectionResponse errorResponse = error.getResponse();
                        if (errorResponse != null && (errorResponse.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED || errorResponse.getStatus() == HttpURLConnection.HTTP_FORBIDDEN)) {
                            // The header must equal ntlm or negotiate exactly, apart from letter
                            // case. A header carrying extra tokens falls through to the next mode.
                            String authHeader = errorResponse.getHeaders().get("WWW-Authenticate");

                            // Check if authentication type is ntlm
                            if (authHeader != null && authHeader.equalsIgnoreCase(AUTHENTICATION_TYPE_NTLM)) {
                                if(authenticationHelper == null)
                                {
                                    authenticationHelper = new SFLibraryConnectionAuthenticationHelper(SFLibraryConnection.this);
                                }
                                authenticationHelper.negotiateNTLM(new SFLibraryConnectionAuthenticationHelperInterface() {
                                    @Override
                                    public void onSuccess(SFLibraryConnectionResponse response) {
                                        SFApplication.getSharedInstance().getLog().info(TAG, "loginToServer: successfully logged into '%s' with %s", baseAddress, AUTHENTICATION_TYPE_NTLM);
                                        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("authentication", AUTHENTICATION_TYPE_NTLM, null, null);
                                        if (!checkLibrary(completion) && completion != null) {
                                            completion.onRequestCompletion(response, null);
                                        }
                                    }

                                    @Override
                                    public void onError(SFLibraryConnectionError error) {
                                        // A failed NTLM handshake continues with the remaining
                                        // modes and records its error as the last seen one.
                                        loginToServer(authenticationModesAvailableRef.get(), error, completion);
                                    }
                                });
                                handled = true;
                            }
                            // Check if authentication type is negotiate
                            else if (authHeader != null && authHeader.equalsIgnoreCase(AUTHENTICATION_TYPE_NEGOTIATE)) {
                                // Negotiate is reported as unsupported and ends login; no further
                                // modes are tried.
                                error = new SFLibraryConnectionError(TAG, "loginToServer", String.format(Locale.US, "unsupported authentication %s", authHeader));
                                SFApplication.getSharedInstance().getLog().error(TAG, error.getMessage(), error);
                                if (completion != null) {
                                    completion.onRequestCompletion(null, error);
                                }
                                handled = true;
                            }
                        }

                        if (!handled) {
                            // Any other failure moves on to the next mode, including a 401 or 403
                            // without a recognised challenge.
                            loginToServer(authenticationModesAvailableRef.get(), error, completion);
                        }
                    }
                }
            });
        }
        // Check for username-and-password authentication
        else if (authenticationModesAvailableRef.get().contains("username-and-password")) {
            authenticationModesAvailableRef.get().remove("username-and-password");
            HashMap<String, Object> parameters = new HashMap<>();
            // Missing credentials send an empty username and password rather than skipping this
            // mode.
            parameters.put("sf_username", (credentials == null) ? "" : credentials.getUsername());
            parameters.put("sf_password", (credentials == null) ? "" : credentials.getPassword());
            
            request("sf_security_check", SFLibraryRequestMethodType.POST, parameters, null, new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    if (error == null) {
                        SFApplication.getSharedInstance().getLog().info(TAG, "loginToServer: successfully logged into '%s' with %s", baseAddress, "username-and-password");
                        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("authentication", "username-and-password", null, null);
                        if (!checkLibrary(completion) && completion != null) {
                            completion.onRequestCompletion(response, error);
                        }
                    } else {
                        // A rejected login continues with the remaining modes. If anonymous is
                        // also listed, a wrong password can still end in an anonymous session.
                        loginToServer(authenticationModesAvailableRef.get(), error, completion);
                    }
                }
            });
        }
        // Check for anonymous authentication
        else if (authenticationModesAvailableRef.get().contains("anonymous")) {
            authenticationModesAvailableRef.get().remove("anonymous");
            HashMap<String, Object> parameters = new HashMap<>();
            // Anonymous login is the same form post with empty fields.
            parameters.put("sf_username", "");
            parameters.put("sf_password", "");
            
            request("sf_security_check", SFLibraryRequestMethodType.POST, parameters, null, new SFLibraryConnectionInterface() {
                @Override
                public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                    if (error == null) {
                        SFApplication.getSharedInstance().getLog().info(TAG, "loginToServer: successfully logged into '%s' with %s", baseAddress, "anonymous");
                        SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("authentication", "anonymous", null, null);
                        if (!checkLibrary(completion) && completion != null) {
                            completion.onRequestCompletion(response, error);
                        }
                    } else {
                        loginToServer(authenticationModesAvailableRef.get(), error, completion);
                    }
                }
            });
        }
        else {
            // No mode is left, and the error from the last failed attempt wins over the generic
            // message. For example, with modes [username-and-password] and a rejected password,
            // the caller sees that rejection, not "unsupported authentication-modes []".
            SFLibraryConnectionError error = new SFLibraryConnectionError(TAG, "loginToServer", String.format(Locale.US, "unsupported authentication-modes %s", authenticationModesAvailableRef.get()));
            if (lastSeenAuthenticationError != null) {
                error = lastSeenAuthenticationError;
            }
            SFApplication.getSharedInstance().getLog().error(TAG, error.getMessage(), error);
            if (completion != null) {
                completion.onRequestCompletion(null, error);
            }
        }
    }
    
}
