/*
 * Static helpers that derive, trim, extend and classify URLs, using java.net URL and URI alongside
 * Android's Uri and Uri.Builder. uniqueIdentifierFor flattens a URL into a pipe-separated key,
 * urlMinusPath and uriMinusLastPathSegments cut paths down, and appendToFileName and appendPath
 * extend them. The is* methods test lowercased substrings of a URL string. appendToFileName relies
 * on uriMinusLastPathSegments to drop the old file name before adding the new one. Most failures
 * fall back to the input URL, but appendPath and demoServerURL return null.
 */
package com.tibco.spotfireframework.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.tibco.spotfireframework.SFApplication;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class URLHelper {

    private static final String TAG = URLHelper.class.getCanonicalName();

    /**
     * Generate a unique identifier for the given URL
     *
     * @return null if url is null else identifier for the url.
     */
    public static String uniqueIdentifierFor(URL url) {
        if (null == url) {
            return null;
        }

        // Each non-empty part is appended in the order protocol, host, port, path, query, with |
        // only between parts. For protocol https, host server, no port, path /spotfire/wp/ and
        // query a=1, the result is https|server|443|spotfire/wp|a=1.
        StringBuilder buf = new StringBuilder();

        if (null != url.getProtocol() && url.getProtocol().length() > 0) {
            buf.append(url.getProtocol());
        }

        if (null != url.getHost() && url.getHost().length() > 0) {
            if (buf.length() > 0) {
                buf.append("|");
            }
            buf.append(url.getHost());
        }

        // getPort is -1 when the URL names no port, so the protocol's default port stands in. A
        // URL with an explicit :443 and one with an implied port therefore give the same key.
        if (url.getPort() > 0) {
            if (buf.length() > 0) {
                buf.append("|");
            }
            buf.append(url.getPort());
        } else if (url.getDefaultPort() > 0) {
            if (buf.length() > 0) {
                buf.append("|");
            }
            buf.append(url.getDefaultPort());
        }

        // Leading and trailing slashes are stripped, so /wp and /wp/ map to the same key. The
        // query is trimmed the same way below.
        String path = null == url.getPath() ? null : url.getPath().replaceAll("^/+", "").replaceAll("/+$", "");
        if (null != path && path.length() > 0) {
            if (buf.length() > 0) {
                buf.append("|");
            }
            buf.append(path);
        }

        String query = null == url.getQuery() ? null : url.getQuery().replaceAll("^/+", "").replaceAll("/+$", "");
        if (null != query && query.length() > 0) {
            if (buf.length() > 0) {
                buf.append("|");
            }
            buf.append(query);
        }

        return buf.toString();
    }

    /**
     * Return the URL for the Spotfire demo server
     */
    public static URL demoServerURL() {
        // Reads the URL from the framework's string resources. A malformed value yields null.
        String demoServerURL = SFApplication.getSharedInstance().getSFResources().getString("public_cloud_server_us_url");
        try {
            return new URL(demoServerURL);
        } catch (MalformedURLException mue) {
            return null;
        }
    }

    /**
     * Take a URL and return a URL minus the path part of the URL.
     * If the URL contains a non-blank non-null path, then rather than trying to chop off the last path segment,
     * generate a new URL with protocol, host, and port.
     * If the URL contains a null or blank/empty path, then just return the original URL.
     *
     * @return the original url if it is null, has no path, or the new URL can't be created.
     */
    public static URL urlMinusPath(URL url) {
        URL urlMinusPath = url;

        // A path of "/" counts as non-empty, so a URL with only a trailing slash is also rebuilt
        // without it.
        if (null != urlMinusPath
                && !TextUtils.isEmpty(urlMinusPath.getPath())) {
            try {
                int port = urlMinusPath.getPort();
                URI uriMinusPath;

                // With an explicit port, the seven-argument constructor keeps the port; otherwise
                // the four-argument form (scheme, host, path, fragment) keeps only scheme and
                // host. User info, query and fragment are dropped either way, so a URL with port
                // 8443 and path /spotfire/wp becomes its protocol, host and :8443.
                if (port > 0) {
                    uriMinusPath = new URI(urlMinusPath.getProtocol(), null, urlMinusPath.getHost(), port, null, null, null);
                } else {
                    uriMinusPath = new URI(urlMinusPath.getProtocol(), urlMinusPath.getHost(), null, null);
                }

                urlMinusPath = uriMinusPath.toURL();
            } catch (URISyntaxException | MalformedURLException use) {
                // keep the original url
            }
        }

        return urlMinusPath;
    }

    public static Uri uriMinusLastPathSegments(Uri url, int numPathSegments) {
        if (null == url) {
            return url;
        }

        if (numPathSegments <= 0) {
            return url;
        }

        List<String> pathSegments = url.getPathSegments();

        // Asking to remove more segments than exist returns the input unchanged, while removing
        // exactly all of them leaves an empty path.
        if (numPathSegments > pathSegments.size()) {
            return url;
        }

        // The new path keeps the first size minus numPathSegments segments; for example, path
        // a/b/c with 1 gives a/b. Scheme, authority and query are copied as encoded text.
        String[] strippedPathSegments = new String[pathSegments.size() - numPathSegments];
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(url.getScheme());
        builder.encodedAuthority(url.getAuthority());
        builder.encodedPath(url.getPath());
        builder.encodedQuery(url.getQuery());

        for (int i = 0; i < strippedPathSegments.length; i++) {
            strippedPathSegments[i] = pathSegments.get(i);
        }

        builder.encodedPath(TextUtils.join("/", strippedPathSegments));

        return builder.build();
    }

    /**
     * Helper to determine if a URL string is a link to an analysis.
     *
     * @return True if it is an analysis url, false if not.
     */
    public static boolean isAnalysisUrl(String urlString) {
        boolean isAnalysisUrl = false;

        // A null or empty string is false. Matching is case-insensitive, and the string must
        // contain both one of the three analysis path markers and a &waid= parameter somewhere in
        // it.
        if (!TextUtils.isEmpty(urlString)) {
            urlString = urlString.toLowerCase();
            if ((urlString.contains("/viewanalysis.aspx")
                    || urlString.contains("/openanalysis")
                    || urlString.contains("/analysis"))
                    && urlString.contains("&waid=")) {
                isAnalysisUrl = true;
            }
        }

        return isAnalysisUrl;
    }

    public static boolean isErrorUrl(String urlString) {
        boolean isErrorUrl = false;

        // As in isAnalysisUrl, a null or empty string is false, and the test is a case-insensitive
        // substring match.
        if (!TextUtils.isEmpty(urlString)) {
            urlString = urlString.toLowerCase();
            if (urlString.contains("/errorredirect")) {
                isErrorUrl = true;
            }
        }

        return isErrorUrl;
    }

    public static boolean isToolResultUrl(String urlString) {
        boolean isToolResultUrl = false;

        if (!TextUtils.isEmpty(urlString)) {
            urlString = urlString.toLowerCase();
            if (urlString.contains("/toolresult")) {
                isToolResultUrl = true;
            }
        }

        return isToolResultUrl;
    }

    public static boolean isFile(URL url) {
        return url.getProtocol().equalsIgnoreCase("file");
    }

    public static URL appendToFileName(URL url, String postFix) {
        if (!isFile(url)) {
            return url;
        }

        Uri urlUri = Uri.parse(url.toString());
        String lastPathSegment = urlUri.getLastPathSegment();
        // The name splits at its first dot, so a.b.txt with postfix _1 becomes a_1.b.txt. A name
        // with no dot simply gets the postfix at its end.
        String[] splitSegment = lastPathSegment.split("\\.");

        String newName = splitSegment[0];
        newName += postFix;
        if (splitSegment.length > 1) {
            newName += ".";
            newName += lastPathSegment.substring(splitSegment[0].length() + 1);
        }

        // Drops the old file name; appendPath on the builder then adds the new name as the last
        // segment. A malformed result falls back to the original URL.
        Uri updatedUri = uriMinusLastPathSegments(urlUri, 1);

        try {
            return new URL(updatedUri.buildUpon().appendPath(newName).build().toString());
        } catch (MalformedURLException ignored) {
        }

        return url;
    }

    public static URL appendPath(URL url, String pathToAppend) {
        Uri uri = null;
        try {
            // remove leading slash if present
            if (pathToAppend.startsWith("/"))
                pathToAppend = pathToAppend.substring(1);

            // remove ending slash if present
            if (pathToAppend.endsWith("/"))
                pathToAppend = pathToAppend.substring(0, pathToAppend.length() - 1);

            // Only one slash is trimmed at each end, so //x keeps a leading slash.
            // appendEncodedPath adds the text without encoding it. A null url or path raises
            // NullPointerException, which is logged and returns null.
            uri = Uri.parse(url.toString())
                    .buildUpon()
                    .appendEncodedPath(pathToAppend)
                    .build();
        } catch (NullPointerException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "appendPath: invalid or null path specified", e);
            return null;
        }

        URL finalUrl = null;
        try {
            // A failure here is logged, and null is returned rather than the input URL.
            finalUrl = new URL(uri.toString());
        } catch (MalformedURLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "appendPath: malformed path specified", e);
        }
        return finalUrl;
    }
}
