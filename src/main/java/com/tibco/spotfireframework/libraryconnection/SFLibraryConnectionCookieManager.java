/*
 * A java.net CookieManager that writes cookies into the Android WebView cookie manager and also
 * keeps each cookie's raw header text under a site-and-path key so it can be read back and
 * restored. put parses incoming Set-Cookie headers, files each cookie under the path-less URL plus
 * its Path attribute, and writes it to WebView. get reads only from WebView, so the Hashtable is
 * used only by getAllCookiesForUrl and restoreAllCookiesForUrlBlocking. The removal methods clear
 * both stores, the WebView part on the main thread. The standard CookieStore is not used, and
 * asking for it throws.
 */
package com.tibco.spotfireframework.libraryconnection;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.utils.URLHelper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SFLibraryConnectionCookieManager extends CookieManager {

    private final static String TAG = SFLibraryConnectionCookieManager.class.getCanonicalName();

    /**
     * Key is urlMinusPath of the response URL concatenated with the cookie's Path attribute; value
     * maps cookie name to the full Set-Cookie text including its attributes.
     */
    private Hashtable<String, Hashtable<String, String>> cookies;
    private android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public SFLibraryConnectionCookieManager(CookiePolicy theCookiePolicy) {
        super(null, theCookiePolicy);
        cookies = new Hashtable<>();
    }

    /**
     * Returns null rather than an empty table when the URL is null or no key matches; matching is
     * by string prefix, so entries for every path under that site are returned, and the inner
     * tables are handed out by reference.
     */
    public Hashtable<String, Hashtable<String, String>> getAllCookiesForUrl(URL url) {
        if (null == url) return null;

        final String strURL = URLHelper.urlMinusPath(url).toString();
        Hashtable<String, Hashtable<String, String>> hashTable = null;

        if (cookies.size() > 0) {
            for (String key : cookies.keySet()) {
                if (key.startsWith(strURL)) {
                    Hashtable<String, String> value = cookies.get(key);
                    if (null != value && value.size() != 0) {
                        if (null == hashTable) hashTable = new Hashtable<>();
                        hashTable.put(key, value);
                    }
                }
            }
        }
        return hashTable;
    }

    /**
     * Clears all cookies in both stores first and waits for that, then re-adds only the entries
     * whose key starts with this URL's path-less prefix.
     */
    public void restoreAllCookiesForUrlBlocking(URL url, Hashtable<String, Hashtable<String, String>> cookiesToRestore) {

        // A null or empty snapshot returns early, leaving the existing cookies in place instead of
        // clearing them.
        if (null == cookiesToRestore || cookiesToRestore.size() == 0) return;

        removeAllCookiesBlocking();

        String strURL = URLHelper.urlMinusPath(url).toString();

        for (String key : cookiesToRestore.keySet()) {
            if (key.startsWith(strURL)) {
                Hashtable<String, String> value = cookiesToRestore.get(key);
                if (null == value || value.size() == 0) continue;
                cookies.put(key, value);

                for (String cookieValue : value.values()) {
                    if (TextUtils.isEmpty(cookieValue)) continue;
                    // Each stored string is a full Set-Cookie value, so WebView also receives its
                    // path and other attributes.
                    webkitCookieManager.setCookie(key, cookieValue);
                }
            }
        }
    }

    /**
     * The Hashtable is cleared immediately on the calling thread, while WebView removal is posted
     * to the main thread; the callback fires once WebView reports completion.
     */
    public void removeAllCookiesNonBlocking(ValueCallback<Boolean> callback) {

        cookies.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webkitCookieManager.removeAllCookies(callback);
                    }
                }
            });
        } else {
            // Before Lollipop removeAllCookie takes no completion callback, so the callback is
            // invoked right after it with true.
            SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    webkitCookieManager.removeAllCookie();
                    if (null != callback) {
                        callback.onReceiveValue(true);
                    }
                }
            });
        }
     }

    /**
     * Blocks the caller until the removal callback fires; an interrupt ends the wait early and is
     * swallowed, so WebView removal may still be pending on return.
     */
    public void removeAllCookiesBlocking() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        removeAllCookiesNonBlocking(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                countDownLatch.countDown();
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Returns the value of the first cookie whose name matches ignoring case, or null. Example:
     * WebView text a=1; SID=xyz yields pieces a=1 and SID=xyz, and asking for sid returns xyz.
     */
    public String getCookie(String cookieName, URI url) throws IOException {
        String cookie =  null;
        Map<String, List<String>> result = get(url, null);
        if(result !=null && result.size() > 0) {
            List<String> list = result.get("Cookie");
            if(list !=null && list.size() >0 ) {
                 for(String cookieString : list) {
                     String[] parts = cookieString.split("=");
                     if(parts.length >= 2) {
                        //maybe a cookie
                        if(parts[0].trim().equalsIgnoreCase(cookieName)) {
                            cookie = parts[1].trim();
                            break;
                        }
                    }
                 }
            }
        }
        return cookie;
    }

    /**
     * A null URL or null headers are ignored, and only Set-Cookie and Set-Cookie2 headers are
     * read, in any letter case.
     */
    @Override
    public void put(URI url, Map<String, List<String>> responseHeaders) throws IOException {
        if(null==url || responseHeaders ==null) {
            return;
        }

        final String strURL = URLHelper.urlMinusPath(url.toURL()).toString();
        for( String headerName : responseHeaders.keySet()) {
            if(null == headerName) {
                continue;
            }
            if(!(headerName.equalsIgnoreCase("Set-Cookie2") ||
                    headerName.equalsIgnoreCase("Set-Cookie"))){
                continue;
            }

            List<String> cookieNameValues= responseHeaders.get(headerName);
            for(String nameValue: cookieNameValues) {
                nameValue = nameValue.trim();
                // Example: SID=xyz; Path=/app; HttpOnly gives cookieName SID and path /app, and
                // the loop stops as soon as both are known. The first part is always taken as the
                // name=value pair.
                String[] pathNameValuePair = nameValue.split(";");

                String path = "";
                String cookieName = "";
                int partIndex = 0;

                if(pathNameValuePair.length >0) {

                    for (String part : pathNameValuePair) {
                        String[] arg = part.split("=");
                        String param = arg[0].trim();
                        // attributes such as HttpOnly or Secure carry no value
                        String value = arg.length > 1 ? arg[1].trim() : "";

                        if(partIndex == 0) {
                            cookieName = param;
                        } else if(param.equalsIgnoreCase("path")) {
                            path = value;
                        }

                        if(!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(path)) {
                            break;
                        }

                        partIndex++;
                    }
                }

                if(TextUtils.isEmpty(cookieName)) {
                    continue;
                }

                // A cookie without a Path attribute is filed under the bare site key; a later
                // cookie with the same name under the same key replaces the earlier one.
                Hashtable<String, String> cookie = cookies.get(strURL + path );
                if(cookie ==null) {
                    cookie = new Hashtable<>();
                    cookies.put(strURL + path, cookie);
                }

                cookie.put(cookieName, nameValue);
                // WebView receives the full header text keyed by the path-less URL, not by site
                // plus path; the Path attribute inside the text still applies there.
                webkitCookieManager.setCookie(strURL, nameValue);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI url, Map<String, List<String>> requestHeaders) throws IOException {
        if (null==url) {
            throw new IllegalArgumentException("specified uri is null");
        }

        Map<String, List<String>> map = new HashMap<>();
        String strURL = url.toString();
        String cookie = webkitCookieManager.getCookie(strURL);
        if(null == cookie || cookie.length()<=0)  {
            return map;
        }

        map.put("Cookie", Arrays.asList(cookie.split(";")));
        return map;
    }

    /**
     * Throws for any caller that needs a CookieStore; cookies are kept only in WebView and the
     * Hashtable.
     */
    @Override
    public CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }
}
