/*
 * Performs an NTLM login against a library connection's base address on a background thread and
 * delivers the outcome to a callback on the main thread. negotiateNTLM reads the credentials,
 * splits an optional domain off the user name and issues a single GET with NTLM credentials. On
 * HTTP 200 it captures every Set-Cookie value, stores the XSRF token on the connection and pushes
 * the cookies into the application's shared cookie manager. The connection is held only weakly; if
 * it has been collected by the time the thread runs, the callback gets an error instead.
 * negotiateKerberos does nothing and never calls its callback.
 */
package com.tibco.spotfireframework.libraryconnection;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.models.SFCredentials;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.NTCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SFLibraryConnectionAuthenticationHelper {

    private static final String TAG = SFLibraryConnectionAuthenticationHelper.class.getCanonicalName();

    /**
     * Weak so that a pending helper or its thread does not keep the connection from being garbage
     * collected.
     */
    private WeakReference<SFLibraryConnection> libraryConnectionWeakReference;

    public SFLibraryConnectionAuthenticationHelper(SFLibraryConnection libConnection) {
        libraryConnectionWeakReference = new WeakReference<>(libConnection);
    }

    /**
     * Returns at once; completion may be null, in which case the outcome is only visible through
     * the cookies and XSRF token written during the attempt.
     */
    public void negotiateNTLM(final SFLibraryConnectionAuthenticationHelperInterface completion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Dereferenced once on the worker thread and kept in a local so the connection
                // stays reachable for the rest of this attempt.
                final SFLibraryConnection libraryConnection = libraryConnectionWeakReference.get();

                // make sure we have a valid library connection reference
                if (null == libraryConnection) {
                    if (null != completion) {
                        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                completion.onError(new SFLibraryConnectionError(TAG, "negotiateNTLM", "library connection reference invalid."));
                            }
                        });
                    }
                    return;
                }

                String username;
                String password;
                String domain = null;

                // Missing credentials or missing fields become empty strings, so the split and
                // NTCredentials below never see null.
                if (libraryConnection.getCredentials() != null && libraryConnection.getCredentials().getUsername() != null) {
                    username = libraryConnection.getCredentials().getUsername();
                } else {
                    username = "";
                }

                if (libraryConnection.getCredentials() != null && libraryConnection.getCredentials().getPassword() != null) {
                    password = libraryConnection.getCredentials().getPassword();
                } else {
                    password = "";
                }

                String[] usernameParts = username.split("/|\\\\");
                if (usernameParts.length > 1) {
                    domain = usernameParts[0];
                    username = usernameParts[1];
                }

                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // AuthScope.ANY offers these credentials to whichever host or realm issues the
                // challenge; androidapp is passed as the workstation name.
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new NTCredentials(username, password, "androidapp", domain));
                HttpClientContext context = HttpClientContext.create();
                context.setCredentialsProvider(credentialsProvider);
                // A new default client per call, so no connection pool or authentication state is
                // shared between attempts.
                CloseableHttpClient client = HttpClients.createDefault();

                String targetHost = libraryConnection.getBaseAddress().getHost();
                // URL.getPort returns -1 when the address has no explicit port, so the scheme
                // default is used, for example 443 for an https base address without a port.
                int targetPort =  libraryConnection.getBaseAddress().getPort() == -1 ? libraryConnection.getBaseAddress().getDefaultPort() : libraryConnection.getBaseAddress().getPort();
                String targetScheme =  libraryConnection.getBaseAddress().getProtocol();
                HttpHost host = new HttpHost(targetHost, targetPort, targetScheme);
                // Only the path is requested; any query string on the base address is not
                // included.
                HttpGet httpGet = new HttpGet( libraryConnection.getBaseAddress().getPath());
                // Held in an AtomicReference because the anonymous callbacks and the finally block
                // need an effectively final variable through which to read the response set inside
                // the try.
                final AtomicReference<CloseableHttpResponse> response = new AtomicReference<>(null);

                try {

                    // The client and context carry out the NTLM challenge and response exchange,
                    // so the status checked below is the one returned after authentication.
                    response.set(client.execute(host, httpGet, context));

                    if (response.get().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        List<String> combinedCookieValuesList = new ArrayList<>();

                        // Header-name lookup here ignores case, so this matches Set-Cookie however
                        // the server writes the name.
                        Header[] headers = response.get().getHeaders("Set-cookie");
                        for (Header header : headers) {
                            String cookie = header.getValue();
                            combinedCookieValuesList.add(cookie);
                            // Example: XSRF-TOKEN=abc123; Path=/ splits on = into XSRF-TOKEN,
                            // abc123; Path and /, then splitting abc123; Path on ; and trimming
                            // leaves abc123 as the token.
                            if (cookie.startsWith("XSRF-TOKEN=")) {
                                String[] parts = cookie.split("=");
                                if (parts.length > 1) {
                                    String token = parts[1];
                                    parts = token.split(";");
                                    if (parts.length > 0) token = parts[0].trim();
                                    libraryConnection.setXsrfToken(token);
                                }
                            }
                        }
                        // All raw header values are collected under one Set-Cookie key so that a
                        // cookie handler reading that header name sees them as a single list.
                        Map<String, List<String>> headersMap = new HashMap<>();
                        headersMap.put("Set-Cookie", combinedCookieValuesList);

                        URI uri = null;
                        try {
                            // On URISyntaxException uri stays null and the put below receives a
                            // null URI.
                            uri = libraryConnection.getBaseAddress().toURI();
                        } catch (URISyntaxException e) {
                        }
                        SFApplication.getSharedInstance().getCookieManager().put(uri, headersMap);

                          // Delivered through runOnMainThread, so completion methods run on the
                          // main thread rather than on this worker thread.
                          if (null != completion) {
                              SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      completion.onSuccess(new SFLibraryConnectionResponse(response.get().getStatusLine().getStatusCode()));
                                  }
                              });
                          }
                    } else {
                         if (null != completion) {
                             SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     // Any status other than 200, including a 401 after a failed
                                     // exchange, is reported as an error carrying that status
                                     // code.
                                     completion.onError(new SFLibraryConnectionError(TAG, "negotiateNTLM", new SFLibraryConnectionResponse(response.get().getStatusLine().getStatusCode())));
                                 }
                             });
                         }
                    }
                } catch (final IOException e) {
                    // Network and protocol failures are logged and reported to the callback with
                    // the exception message appended.
                    SFApplication.getSharedInstance().getLog().error(TAG, "failed to authenticate for NTLM", e);
                    if (null != completion) {
                        SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                completion.onError(new SFLibraryConnectionError(TAG, "negotiateNTLM", String.format(Locale.US, "%s: %s", "failed to authenticate for NTLM", e.getMessage())));
                            }
                        });
                     }
                } finally {
                    // Closing the response releases its connection; it runs on every path where
                    // execute returned a response, including the non-200 path.
                    try {
                        if (null != response.get()) {
                            response.get().close();
                        }
                    } catch (IOException e) {
                        SFApplication.getSharedInstance().getLog().error(TAG, "failed to connect", e);
                    }
                }
            }
        }).start();
    }
    /**
     * Empty: the callback is never invoked, so a caller waiting on it is never notified.
     */
    public void negotiateKerberos(SFLibraryConnectionAuthenticationHelperInterface completion) {
    }
}
