/*
 * Builds and runs one Volley HTTP request to a library server and turns its outcome into an
 * SFLibraryConnectionResponse or an SFLibraryConnectionError. Volley calls getHeaders and getBody
 * to send the request, then either parseNetworkResponse or parseNetworkError, and finally
 * deliverResponse or the error listener. Request headers carry the XSRF token given at
 * construction and the public oAuthToken, so oAuthToken must be set before the request is sent. A
 * successful parse also takes an XSRF token from the Set-Cookie header or from the stored cookie,
 * for the caller to use on later requests.
 */
package com.tibco.spotfireframework.libraryconnection;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.tibco.spotfireframework.SFApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SFLibraryConnectionRequest extends Request<SFLibraryConnectionResponse>
{
    private static final String TAG = SFLibraryConnectionRequest.class.getName();

    /**
     * Compared with the lowercased Volley error message in parseNetworkError, so this text must
     * stay all lowercase to match.
     */
    private static final String INVALID_CERTIFICATE_ERROR_DETAIL_MESSAGE = "javax.net.ssl.sslhandshakeexception: java.security.cert.certpathvalidatorexception: trust anchor for certification path not found";

    private SFLibraryRequestMethodType methodType;

    private HashMap<String, Object> parameters = null;

    private String xsrfToken = null;

    /**
     * Starts as null in the constructor; getHeaders reads it each time headers are built and sends
     * it as a Bearer Authorization header when it is non-empty.
     */
    public String oAuthToken = null;

    private Object userData = null;

    private Response.Listener responseListener = null;


    private final String userAgent;

    public SFLibraryConnectionRequest(SFLibraryRequestMethodType methodType,
                                      String urlString,
                                      HashMap<String, Object> parameters,
                                      String xsrfToken,
                                      Object userData,
                                      Response.Listener<SFLibraryConnectionResponse> responseListener,
                                      Response.ErrorListener errorListener)
    {
        // Volley's method code must be known before super is called, so it comes from a static
        // mapping where POST and JSONPOST give POST and every other type gives GET.
        super(SFLibraryConnectionRequest.requestTypeFromMethodType(methodType),
                urlString,
                errorListener);

        // responses are never cached
        setShouldCache(false);

        this.methodType = methodType;
        this.parameters = parameters;
        this.xsrfToken = xsrfToken;
        this.oAuthToken = null;
        this.userData = userData;
        this.responseListener = responseListener;

        // system level http user-agent
        String httpAgent = System.getProperty("http.agent");
        // prefix the system user-agent with the application version
        userAgent = "Spotfire.Android/" + SFApplication.getSharedInstance().getVersion() + " " + httpAgent;
    }

    @Override
    public void cancel()
    {
        // Volley delivers nothing for a cancelled request, so the error listener would otherwise
        // never learn of the cancel.
        super.cancel();

        Runnable errorResponseRunner = new Runnable() {
            @Override
            public void run() {

                if (getErrorListener() != null) {
                    getErrorListener().onErrorResponse(new VolleyError(new SFLibraryConnectionError(SFLibraryConnectionRequest.class.getName(),
                            "cancel",
                            String.format(Locale.US, "canceled request %s", getUrl()))));
                }
            }
        };

        SFApplication sharedApplication = SFApplication.getSharedInstance();
        // The cancel error reaches the listener on the main thread, the same thread where
        // listeners receive other results.
        sharedApplication.runOnMainThread(errorResponseRunner);
    }

    @Override
    public String getBodyContentType()
    {
        // Only JSONPOST declares a JSON body; POST keeps Volley's default form content type, which
        // matches the URL-encoded body getBody builds.
        if (methodType == SFLibraryRequestMethodType.JSONPOST)
        {
            return "application/json";
        }

        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        try
        {
            // A null or empty parameter map yields Volley's default body, so parameterless
            // requests send no custom content.
            if (parameters != null && parameters.size() > 0)
            {
                String bodyString = methodType == SFLibraryRequestMethodType.JSONPOST ?
                        requestContentAsJSON(parameters) : requestContentAsString(parameters);
                // getBytes uses the platform default charset; the form-encoded text is pure ASCII
                // after URLEncoder, but JSON text may hold other characters.
                return bodyString.getBytes();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // fall back to the default body
        }

        // Also reached when URLEncoder rejects UTF-8, so a failed encoding sends the default body
        // instead of throwing.
        return super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String,String> headers = new HashMap<>();

        // Locale.toString gives the underscore form, for example "en_US" rather than "en-US".
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("Connection", "keep-alive");
        headers.put("X-Requested-With", "XMLHttpRequest");

        if (!TextUtils.isEmpty(xsrfToken))
        {
            headers.put("X-XSRF-TOKEN", xsrfToken);
        }

        if (!TextUtils.isEmpty(oAuthToken))
        {
            // A token "abc" becomes the header value "Bearer abc".
            headers.put("Authorization", String.format(Locale.US, "Bearer %s", oAuthToken));
        }

        headers.put("User-Agent", userAgent);

        return headers;
    }

    @Override
    protected Response<SFLibraryConnectionResponse> parseNetworkResponse(NetworkResponse networkResponse)
    {
        SFLibraryConnectionResponse response = new SFLibraryConnectionResponse(networkResponse.statusCode);
        response.setUserData(userData);
        response.setHeaders(networkResponse.headers);

        String mimeType = null;
        if (networkResponse.headers.containsKey("Content-Type"))
        {
            mimeType = networkResponse.headers.get("Content-Type");
        }

		// look for the XSRF token in the Set-Cookie header first
		String setCookieString;
        if (networkResponse.headers.containsKey("Set-Cookie"))
        {
            setCookieString = networkResponse.headers.get("Set-Cookie");

            if (setCookieString != null && setCookieString.length() > 0)
            {
                // For "XSRF-TOKEN=abc123; Path=/" the pieces are "XSRF-TOKEN=abc123" and "
                // Path=/"; only the first matches the prefix, and splitting it on "=" yields the
                // token "abc123".
                String[] cookieStringPieces = setCookieString.split(";");
                for (String piece : cookieStringPieces)
                {
                    if (piece.startsWith("XSRF-TOKEN="))
                    {
                        String[] xsrfPieces = piece.split("=");
                        if (xsrfPieces.length > 1)
                        {
                            // split out the extra stuff
                            String xsrfString = xsrfPieces[1];
                            String[] additionalPieces = xsrfString.split(";");
                            if (additionalPieces.length > 0)
                                xsrfString = additionalPieces[0].trim();

                            // setXSRFToken stores null for a blank value, so an empty token here
                            // still lets the stored-cookie lookup below run.
                            response.setXSRFToken(xsrfString);
                            SFApplication.getSharedInstance().getLog().info(TAG, "parseNetworkResponse: XSRF-TOKEN from headers.");
                        }
                    }
                }
            }
        }

		// otherwise fall back to the stored cookie
		if (null == response.getXSRFToken())
		{
			try {
				// The request URL picks the stored cookie for that server; a URL that cannot be
				// parsed or a cookie read failure is ignored and leaves the token null.
				URI loginUri = new URI(getUrl());
				String token = SFApplication.getSharedInstance().getCookieManager().getCookie("XSRF-TOKEN", loginUri);

				if (null != token)
				{
					response.setXSRFToken(token);
					SFApplication.getSharedInstance().getLog().info(TAG, "parseNetworkResponse: XSRF-TOKEN from cookie.");
				}
			}
			catch (URISyntaxException e)
			{
			}
			catch (IOException e)
			{
			}
		}

		// Warns only when the request was sent without a token and none came back, since a token
		// already known to the caller is still usable.
		if (null == xsrfToken && null == response.getXSRFToken())
		{
			SFApplication.getSharedInstance().getLog().warn(TAG, "parseNetworkResponse: XSRF-TOKEN not found.");
		}


        try
        {
            // The serializer decides the content type and decoded content from the status, MIME
            // type, URL and raw body bytes; any failure turns the whole response into an error for
            // the error listener.
            SFLibraryConnectionResponseSerializer serializer = new SFLibraryConnectionResponseSerializer(
                    networkResponse.statusCode,
                    mimeType,
                    new URL(getUrl()),
                    new ByteArrayInputStream(networkResponse.data));
            response.setContentType(serializer.getContentType());
            response.setContent(serializer.getResponseContent());
        }
        catch (MalformedURLException e)
        {
            return Response.error(new VolleyError(e));
        }
        catch (SFLibraryConnectionError e)
        {
            return Response.error(new VolleyError(e));
        }

        // Cache headers are parsed for Volley's Response, though caching is turned off in the
        // constructor.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError)
    {
        SFLibraryConnectionError connectionError;
        // A present network response means the server answered with an error status, so its body
        // is decoded like a success body and attached to the error.
        if (volleyError.networkResponse != null)
        {
            // treat as error response, 3xx - 5xx...

            // error condition with response data, deserialize the content
            SFLibraryConnectionResponse sflResponse = new SFLibraryConnectionResponse(volleyError.networkResponse.statusCode);
            sflResponse.setMessage(volleyError.getMessage());
            sflResponse.setHeaders(volleyError.networkResponse.headers);

            try
            {
                String mimeType = volleyError.networkResponse.headers.get("Content-Type");
                SFLibraryConnectionResponseSerializer serializer = new SFLibraryConnectionResponseSerializer(
                        sflResponse.getStatus(),
                        mimeType,
                        new URL(getUrl()),
                        new ByteArrayInputStream(volleyError.networkResponse.data));
                sflResponse.setContentType(serializer.getContentType());
                sflResponse.setContent(serializer.getResponseContent());
            }
            catch (MalformedURLException e)
            {
                // An undecodable error body still yields an ErrorResponse error, only with content
                // type none.
                sflResponse.setContentType(SFLibraryConnectionResponseContentType.none);
            }
            catch (SFLibraryConnectionError sflError)
            {
                sflResponse.setContentType(SFLibraryConnectionResponseContentType.none);
            }

            connectionError = new SFLibraryConnectionError(
                    SFLibraryConnectionRequest.class.getName(),
                    "parseNetworkError",
                    volleyError.getMessage(),
                    sflResponse);

            connectionError.setErrorType(SFLibraryConnectionErrorType.ErrorResponse);

        }
        else
        {
            // map the class of the error to an error type
            SFLibraryConnectionErrorType connectionErrorType = SFLibraryConnectionErrorType.Unknown;

            // Branches are tried in order and the first match wins; an error matching none stays
            // Unknown.
            if (volleyError.getClass().isAssignableFrom(TimeoutError.class))
            {
                connectionErrorType = SFLibraryConnectionErrorType.Timeout;
            }
            else if (volleyError.getClass().isAssignableFrom(NoConnectionError.class) ||
                    volleyError.getClass().isAssignableFrom(ParseError.class))
            {
                // distinguish certificate failures from servers not responding
                String errorMessage = volleyError.getMessage().toLowerCase();
                // A failed TLS handshake and an unreachable server both arrive as these classes;
                // only the message text tells them apart.
                if (errorMessage.contains(INVALID_CERTIFICATE_ERROR_DETAIL_MESSAGE))
                    connectionErrorType = SFLibraryConnectionErrorType.InvalidCertificate;
                else
                    connectionErrorType = SFLibraryConnectionErrorType.NotResponding;
            }
            else if (volleyError.getClass().isAssignableFrom(NetworkError.class))
            {
                connectionErrorType = SFLibraryConnectionErrorType.NetworkError;
            }

            connectionError = new SFLibraryConnectionError(
                    SFLibraryConnectionRequest.class.getName(),
                    "parseNetworkError",
                    volleyError.getMessage());

            connectionError.setErrorType(connectionErrorType);
        }


        // Volley's base implementation hands the error back unchanged, so the error listener gets
        // a VolleyError whose cause is the SFLibraryConnectionError with its type set.
        return super.parseNetworkError(new VolleyError(connectionError));
    }

    @Override
    protected void deliverResponse(SFLibraryConnectionResponse response)
    {
        // Without a listener the parsed response is dropped silently.
        if (responseListener != null)
        {
            responseListener.onResponse(response);
        }
    }

    private static int requestTypeFromMethodType(SFLibraryRequestMethodType methodType)
    {
        int volleyMethodType = Method.GET;
        switch (methodType)
        {
            case POST:
            case JSONPOST:
                volleyMethodType = Method.POST;
                break;
            default:
                break;
        }
        return volleyMethodType;
    }

    private String requestContentAsString(HashMap<String, Object> parameters) throws UnsupportedEncodingException
    {
        StringBuilder requestContentBuilder = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, Object> nextEntry : parameters.entrySet())
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                requestContentBuilder.append("&");
            }
            // Keys and values are encoded separately so "=" and "&" inside them cannot break the
            // pairs; a null value is sent as an empty string.
            requestContentBuilder.append(URLEncoder.encode(nextEntry.getKey(), "UTF-8"));
            requestContentBuilder.append("=");
            String value = nextEntry.getValue() != null ? nextEntry.getValue().toString() : "";
            requestContentBuilder.append(URLEncoder.encode(value, "UTF-8"));
        }

        // Parameters {"q": "a b", "n": 2} give "q=a+b&n=2", with pair order following HashMap
        // iteration, not insertion.
        return requestContentBuilder.toString();
    }

    private String requestContentAsJSON(HashMap<String, Object> parameters)
    {
        // Gson serialises the map as one JSON object, for example {"q":"a b","n":2}.
        return new Gson().toJson(parameters);
    }
}
