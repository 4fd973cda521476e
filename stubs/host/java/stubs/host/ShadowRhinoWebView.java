/*
 * Shadows WebView so that each load runs on its own daemon thread and every step that touches the
 * view is posted back to the main Looper under a load id. navigate, fetch, redirect and commit
 * pass that id along, and any newer load or stopLoading raises it, so the older load's steps are
 * dropped. commit records history, fires the client callbacks, builds a Page (one Rhino scope set
 * up by BOOT with the parsed elements), runs the scripts and posts the load event and
 * onPageFinished. Unlike a real WebView, nothing reaches the app until the test idles the main
 * Looper.
 */
package stubs.host;

/*
 * Stand-in for the Android WebView's renderer (not rebuilt here): a plain Robolectric shadow of
 * android.webkit.WebView that fetches pages with HttpURLConnection and runs their scripts in Rhino
 * (interpreted). It does: GET loads with the cookies of android.webkit.CookieManager (Set-Cookie goes
 * back there), redirects followed here with shouldOverrideUrlLoading per hop, onPageStarted /
 * onReceivedTitle / onPageFinished, onReceivedError on network failure (HTTP >= 400 gives
 * onReceivedHttpError, as a WebView does), back/forward history; inline and same-origin <script src>
 * in one scope per page with a small window/document/location/console and timers on the main
 * Looper; addJavascriptInterface objects (@JavascriptInterface methods, called on the main thread);
 * evaluateJavascript with the JSON text of the result; a synchronous same-origin XMLHttpRequest
 * (open/setRequestHeader/send, status, responseText; any method, with the page loads' cookies). It does
 * not: lay out or draw, run CSS, load images/frames/fetch or cross-origin scripts/XHR, run XHR
 * asynchronously or with events other than onload, build a real DOM, navigate from script, POST a
 * page load, cache, or ask onReceivedSslError. Callbacks are posted to the main Looper: tests idle it.
 */

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.net.Uri;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLException;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
    private static final String TAG = "RhinoWebView";
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script\\b([^>]*)>(.*?)</script\\s*>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern TAG_OPEN = Pattern.compile("<([a-zA-Z][a-zA-Z0-9-]*)([^>]*)>");
    private static final Pattern ATTR = Pattern.compile("([^\\s=/>\"']+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);");
    // pauseTimers/resumeTimers act on every WebView of the process, as in a real WebView.
    private static boolean timersPaused;
    private static final List<Runnable> pausedTimers = new ArrayList<>();

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private final List<String> entries = new ArrayList<>();
    private int index = -1;
    private int loadId;
    private String pendingUrl;
    private Page page;

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        timersPaused = false;
        pausedTimers.clear();
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (url != null && url.startsWith("javascript:")) {
            evaluateJavascript(url.substring(11), null);
        } else if (url != null) {
            navigate(url, headers, -1);
        }
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        String url = getUrl();
        if (url != null) navigate(url, null, index);
    }

    @Implementation
    @Override
    protected boolean canGoBack() {
        return index > 0;
    }

    @Implementation
    @Override
    protected boolean canGoForward() {
        return index >= 0 && index < entries.size() - 1;
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) navigate(entries.get(index - 1), null, index - 1);
    }

    @Implementation
    @Override
    protected void goForward() {
        if (canGoForward()) navigate(entries.get(index + 1), null, index + 1);
    }

    @Implementation
    protected void stopLoading() {
        loadId++;
        pendingUrl = null;
    }

    /** The URL being loaded (after its redirects so far), else the current page's final URL. */
    @Implementation
    @Override
    protected String getUrl() {
        return pendingUrl != null ? pendingUrl : index >= 0 ? entries.get(index) : null;
    }

    @Implementation
    @Override
    protected String getTitle() {
        if (page == null) return null;
        Object doc = ScriptableObject.getProperty(page.scope, "document");
        Object title = doc instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) doc, "title") : null;
        return title instanceof CharSequence ? title.toString() : page.title;
    }

    /** As in a WebView, the object appears in the next page loaded. */
    @Implementation
    @Override
    protected void addJavascriptInterface(Object obj, String name) {
        super.addJavascriptInterface(obj, name);
        bridges.put(name, obj);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        bridges.remove(name);
    }

    /** Runs the script in the current page on the main Looper, then posts the JSON text of its value. */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        main.post(() -> {
            if (page == null) page = new Page(new Doc("about:blank"));
            String result = page.evaluate(script);
            if (callback != null) main.post(() -> callback.onReceiveValue(result));
        });
    }

    /** Takes the size and frame its parent gives, as the renderer does (the shadowed WebView hands both to nothing). */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Under an UNSPECIFIED spec, as inside a ScrollView, getDefaultSize gives 0, and under
        // wrap_content it gives the parent's whole limit; a real WebView measures its content
        // instead.
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)), ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(view, View.class, "setFrame", ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
                ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }

    @Implementation
    protected void pauseTimers() {
        // Only page timers are held back, queued as they come due; loads, parsing,
        // evaluateJavascript and XHR carry on, where a real WebView also pauses layout and
        // parsing.
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
        for (Runnable r : pausedTimers) main.post(r);
        pausedTimers.clear();
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        stopLoading();
        page = null;
    }

    // Loading: HTTP on a background thread, every step that touches the view posted to the main Looper.

    private void navigate(String url, Map<String, String> headers, int entry) {
        final int id = ++loadId;
        pendingUrl = url;
        String ua = getSettings().getUserAgentString();
        background(() -> fetch(id, url, headers, entry, ua, 0));
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r, "webview-load");
        t.setDaemon(true);
        t.start();
    }

    private void post(int id, Runnable r) {
        main.post(() -> {
            if (id == loadId) r.run();
        });
    }

    private void fetch(int id, String url, Map<String, String> headers, int entry, String ua, int hops) {
        Doc doc = new Doc(url);
        try {
            if (!url.startsWith("about:")) {
                Response r = get(url, headers, ua);
                if (r.code >= 300 && r.code < 400 && r.location != null) {
                    String next = resolve(url, r.location);
                    post(id, () -> redirect(id, next, entry, ua, hops + 1));
                    return;
                }
                doc.code = r.code;
                doc.reason = r.reason;
                doc.html = r.body.replaceAll("(?s)<!--.*?-->", "");
                parse(doc, ua);
            }
        } catch (IOException | RuntimeException e) {
            doc.error = e;
        }
        post(id, () -> commit(id, doc, entry));
    }

    private void redirect(int id, String next, int entry, String ua, int hops) {
        if (hops > 20) {
            Doc doc = new Doc(next);
            doc.error = new NetError(WebViewClient.ERROR_REDIRECT_LOOP);
            commit(id, doc, entry);
            return;
        }
        WebViewClient client = getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(view, new Request(next, true, true))) {
            if (id == loadId) stopLoading();
            return;
        }
        if (id != loadId) return;
        pendingUrl = next;
        background(() -> fetch(id, next, null, entry, ua, hops));
    }

    private void commit(int id, Doc doc, int entry) {
        pendingUrl = null;
        if (entry < 0) {
            entries.subList(index + 1, entries.size()).clear();
            entries.add(doc.url);
            index = entries.size() - 1;
        } else {
            entries.set(entry, doc.url);
            index = entry;
        }
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        if (client != null) {
            client.onPageStarted(view, doc.url, null);
            if (doc.error != null) {
                client.onReceivedError(view, new Request(doc.url, true, false), new LoadError(doc.error));
            } else if (doc.code >= 400) {
                // The response passed here has no headers and a null body, where a WebView hands
                // over the server's headers and body.
                client.onReceivedHttpError(view, new Request(doc.url, true, false), new WebResourceResponse("text/html",
                        "utf-8", doc.code, doc.reason == null || doc.reason.isEmpty() ? "Error" : doc.reason,
                        Collections.emptyMap(), null));
            }
            for (Object[] failed : doc.failed) {
                client.onReceivedError(view, new Request((String) failed[0], false, false), new LoadError((Exception) failed[1]));
            }
        }
        Page p = page = new Page(doc);
        boolean js = getSettings().getJavaScriptEnabled();
        if (js) {
            // Every listed element exists before the first script runs, and all scripts run in
            // order within this one main-Looper task; in a WebView a script sees only the markup
            // parsed before it.
            for (String[] script : doc.scripts) p.run(cx -> cx.evaluateString(p.scope, script[1], script[0], 1, null));
            p.emit("DOMContentLoaded", "interactive");
        }
        if (chrome != null) chrome.onReceivedTitle(view, p.title);
        post(id, () -> {
            if (page != p) return;
            if (js) p.emit("load", "complete");
            if (chrome != null) chrome.onProgressChanged(view, 100);
            if (client != null) client.onPageFinished(view, doc.url);
        });
    }

    private static Response get(String url, Map<String, String> headers, String ua) throws IOException {
        return request("GET", url, headers, ua, null);
    }

    private static Response request(String method, String url, Map<String, String> headers, String ua, String body) throws IOException {
        String lower = url.toLowerCase(Locale.ROOT);
        // data:, file: and content: URLs fail here with ERROR_UNSUPPORTED_SCHEME, though a WebView
        // can load them; only an about: URL gives an empty page without a request.
        if (!lower.startsWith("http:") && !lower.startsWith("https:")) throw new NetError(WebViewClient.ERROR_UNSUPPORTED_SCHEME);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", ua);
        c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (headers != null) headers.forEach(c::setRequestProperty);
        CookieManager cookies = CookieManager.getInstance();
        // A default java.net.CookieHandler makes HttpURLConnection add cookies itself (the app's reads
        // this same webkit store), so the header is only set here when there is none.
        if (CookieHandler.getDefault() == null) {
            String cookie = null;
            try {
                cookie = cookies.getCookie(url);
            } catch (RuntimeException ignored) {
                // Robolectric's store URL-decodes the URL and rejects a stray '%'
            }
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        Response r = new Response();
        r.code = c.getResponseCode();
        r.reason = c.getResponseMessage();
        // With a default CookieHandler the JDK hands that handler every Set-Cookie but blanks HttpOnly
        // ones here, hence the empty check.
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                for (String value : h.getValue()) {
                    if (!value.trim().isEmpty()) cookies.setCookie(url, value);
                }
            }
        }
        r.location = c.getHeaderField("Location");
        InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            try (InputStream s = in) {
                // A <meta charset> in the page is never read, and a Content-Type without a charset
                // means UTF-8; a browser honours the meta tag.
                r.body = new String(s.readAllBytes(), charset(c.getContentType()));
            }
        }
        return r;
    }

    /** Title, same-origin script sources (fetched here) and the tags a page script may look up. */
    private static void parse(Doc doc, String ua) {
        Matcher m = SCRIPT.matcher(doc.html);
        while (m.find()) {
            Map<String, String> attrs = attributes(m.group(1));
            String type = attrs.getOrDefault("type", "").toLowerCase(Locale.ROOT);
            // type="module" scripts are skipped here, though a WebView runs them.
            if (!type.isEmpty() && !type.contains("javascript") && !type.contains("ecmascript")) continue;
            String src = attrs.get("src");
            if (src == null) {
                doc.scripts.add(new String[] {doc.url, m.group(2)});
                continue;
            }
            String url = resolve(doc.url, src);
            if (!sameOrigin(doc.url, url)) continue;
            try {
                Response r = get(url, null, ua);
                // A same-origin script that answers outside 2xx is dropped without any
                // onReceivedHttpError, which a WebView also sends for subresources.
                if (r.code >= 200 && r.code < 300) doc.scripts.add(new String[] {url, r.body});
            } catch (IOException e) {
                doc.failed.add(new Object[] {url, e});
            }
        }
        Matcher t = TITLE.matcher(doc.html);
        if (t.find()) doc.title = decode(t.group(1)).replaceAll("\\s+", " ").trim();
        Matcher tags = TAG_OPEN.matcher(SCRIPT.matcher(doc.html).replaceAll(""));
        while (tags.find()) {
            String tag = tags.group(1).toLowerCase(Locale.ROOT);
            Map<String, String> attrs = attributes(tags.group(2));
            if (attrs.containsKey("id") || attrs.containsKey("class") || tag.matches("html|head|body")) {
                doc.elements.add(new Object[] {tag, attrs});
            }
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attrs.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), value == null ? "" : decode(value));
        }
        return attrs;
    }

    private static String decode(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            // Only these five named references and nbsp are decoded; any other named one, such as
            // &copy;, stays as written, where a browser decodes them all.
            String r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
                    : e.equals("apos") ? "'" : e.equals("nbsp") ? "\u00a0"
                    : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String resolve(String base, String ref) {
        try {
            return new URL(new URL(base), ref.trim()).toString();
        } catch (MalformedURLException e) {
            return ref.trim();
        }
    }

    private static boolean sameOrigin(String a, String b) {
        try {
            URL x = new URL(a);
            URL y = new URL(b);
            return x.getProtocol().equals(y.getProtocol()) && x.getHost().equalsIgnoreCase(y.getHost())
                    && x.getPort() == y.getPort();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            Matcher m = Pattern.compile("(?i)charset=\"?([^\";\\s]+)").matcher(contentType);
            try {
                if (m.find()) return Charset.forName(m.group(1));
            } catch (RuntimeException ignored) {
                // unknown charset: UTF-8 as below
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static Context enter() {
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    // One page: its Rhino scope, bridges, console and timers.

    private static final String BOOT = "(function (w, els, info) {\n"
            + "  function El(tag, a) { var el = this; this.tagName = String(tag).toUpperCase(); this.attrs = a;\n"
            + "    this.id = a.id || ''; this.className = a['class'] || ''; this.style = {}; this.childNodes = [];\n"
            + "    this.textContent = ''; this.innerHTML = '';\n"
            + "    this.classList = { contains: function (c) { return (' ' + el.className + ' ').indexOf(' ' + c + ' ') >= 0; },\n"
            + "      add: function (c) { if (!this.contains(c)) el.className = (el.className + ' ' + c).trim(); },\n"
            + "      remove: function (c) { el.className = (' ' + el.className + ' ').split(' ' + c + ' ').join(' ').trim(); } }; }\n"
            + "  El.prototype.getAttribute = function (k) { return k in this.attrs ? this.attrs[k] : null; };\n"
            + "  El.prototype.setAttribute = function (k, v) { this.attrs[k] = String(v);\n"
            + "    if (k == 'id') this.id = String(v); if (k == 'class') this.className = String(v); };\n"
            + "  El.prototype.appendChild = function (c) { this.childNodes.push(c); return c; };\n"
            + "  El.prototype.addEventListener = El.prototype.removeEventListener = function () {};\n"
            + "  var all = [], ev = {};\n"
            + "  for (var i = 0; i < els.length; i++) all.push(new El(els[i].tag, els[i].attrs));\n"
            + "  function tags(t) { t = String(t).toUpperCase(); return all.filter(function (e) { return e.tagName == t; }); }\n"
            + "  function one(t) { return tags(t)[0] || new El(t, {}); }\n"
            + "  var u = /^([a-z][a-z0-9+.-]*:)(?:\\/\\/([^\\/?#:]*)(?::(\\d+))?)?([^?#]*)(\\?[^#]*)?(#.*)?$/i.exec(info.url) || [];\n"
            + "  var loc = w.location = { href: info.url, protocol: u[1] || '', hostname: u[2] || '', port: u[3] || '',\n"
            + "    host: (u[2] || '') + (u[3] ? ':' + u[3] : ''), pathname: u[4] || '', search: u[5] || '', hash: u[6] || '',\n"
            + "    toString: function () { return this.href; } };\n"
            + "  loc.origin = loc.protocol + '//' + loc.host;\n"
            + "  w.navigator = { userAgent: info.ua, language: 'en-US', onLine: true };\n"
            + "  var d = w.document = { title: info.title, URL: info.url, baseURI: info.url, readyState: 'loading', location: loc,\n"
            + "    documentElement: one('html'), head: one('head'), body: one('body'),\n"
            + "    getElementById: function (id) { return all.filter(function (e) { return e.id == id; })[0] || null; },\n"
            + "    getElementsByClassName: function (c) { return all.filter(function (e) { return e.classList.contains(c); }); },\n"
            + "    getElementsByTagName: tags, createElement: function (t) { return new El(t, {}); },\n"
            + "    addEventListener: function (t, f) { (ev[t] = ev[t] || []).push(f); }, removeEventListener: function () {} };\n"
            + "  w.addEventListener = d.addEventListener; w.removeEventListener = d.removeEventListener;\n"
            + "  w.self = w.top = w.parent = w;\n"
            + "  w.__emit = function (t, state) { d.readyState = state; (ev[t] || []).slice().forEach(function (f) {\n"
            + "    try { f.call(w, { type: t }); } catch (e) { __console(3, 'Uncaught ' + e); } }); };\n"
            + "  function out(level) { return function () { __console(level, [].slice.call(arguments).map(String).join(' ')); }; }\n"
            + "  w.console = { debug: out(0), log: out(1), info: out(1), warn: out(2), error: out(3) };\n"
            + "  var timers = {}, next = 0;\n"
            + "  function run(f, a) { if (typeof f == 'function') f.apply(w, a); else (0, eval)(String(f)); }\n"
            + "  w.setTimeout = function (f, ms) { var a = [].slice.call(arguments, 2), id = ++next;\n"
            + "    timers[id] = function () { delete timers[id]; run(f, a); }; __timer(id, +ms || 0); return id; };\n"
            + "  w.setInterval = function (f, ms) { var a = [].slice.call(arguments, 2), id = ++next;\n"
            + "    timers[id] = function () { __timer(id, Math.max(+ms || 0, 4)); run(f, a); }; __timer(id, Math.max(+ms || 0, 4)); return id; };\n"
            + "  w.clearTimeout = w.clearInterval = function (id) { delete timers[id]; };\n"
            + "  w.__fire = function (id) { if (timers[id]) timers[id](); };\n"
            + "  var X = w.XMLHttpRequest = function () { this.readyState = 0; this.status = 0; this.responseText = ''; this.h = {}; };\n"
            + "  X.prototype.open = function (m, u) { this.m = String(m).toUpperCase(); this.u = String(u); this.readyState = 1; };\n"
            + "  X.prototype.setRequestHeader = function (k, v) { this.h[k] = String(v); };\n"
            + "  X.prototype.send = function (b) { var r = __xhr(this.m, this.u, this.h, b == null ? null : String(b));\n"
            + "    this.status = r[0]; this.responseText = r[1]; this.readyState = 4; if (this.onload) this.onload(); };\n"
            + "})";

    private final class Page {
        final String url;
        final String title;
        final ScriptableObject scope;
        private int nesting;

        Page(Doc doc) {
            url = doc.url;
            title = doc.title != null && !doc.title.isEmpty() ? doc.title : doc.url;
            Context cx = enter();
            try {
                scope = cx.initSafeStandardObjects();
                scope.put("window", scope, scope);
                for (Map.Entry<String, Object> b : bridges.entrySet()) scope.put(b.getKey(), scope, bridge(cx, b.getValue(), scope));
                scope.put("__console", scope, new LambdaFunction(scope, "__console", 2, (c, s, t, a) -> {
                    console((int) Context.toNumber(a[0]), Context.toString(a[1]), url, 0);
                    return Undefined.instance;
                }));
                scope.put("__xhr", scope, new LambdaFunction(scope, "__xhr", 4, (c, s, t, a) -> xhr(c, a)));
                scope.put("__timer", scope, new LambdaFunction(scope, "__timer", 2, (c, s, t, a) -> {
                    schedule((int) Context.toNumber(a[0]), Context.toNumber(a[1]));
                    return Undefined.instance;
                }));
                // Elements carry only a tag and attributes: textContent and innerHTML start empty,
                // and elements made by createElement or appendChild are never found by the
                // lookups. Tags with neither id nor class, apart from html, head and body, are
                // absent.
                List<Object> els = new ArrayList<>();
                for (Object[] e : doc.elements) {
                    Scriptable el = cx.newObject(scope);
                    Scriptable attrs = cx.newObject(scope);
                    @SuppressWarnings("unchecked") Map<String, String> map = (Map<String, String>) e[1];
                    map.forEach((k, v) -> attrs.put(k, attrs, v));
                    el.put("tag", el, e[0]);
                    el.put("attrs", el, attrs);
                    els.add(el);
                }
                Scriptable info = cx.newObject(scope);
                info.put("url", info, url);
                info.put("title", info, doc.title == null ? "" : doc.title);
                info.put("ua", info, getSettings().getUserAgentString());
                Function boot = (Function) cx.evaluateString(scope, BOOT, "webview-boot", 1, null);
                boot.call(cx, scope, scope, new Object[] {scope, cx.newArray(scope, els.toArray()), info});
            } finally {
                Context.exit();
            }
        }

        /** XMLHttpRequest.send: runs on the calling (main) thread as a synchronous XHR blocks its page; gives [status, text]. */
        Object xhr(Context cx, Object[] a) {
            String target = resolve(url, Context.toString(a[1]));
            if (!sameOrigin(url, target)) throw ScriptRuntime.constructError("NetworkError", "cross-origin request to " + target);
            Map<String, String> headers = new LinkedHashMap<>();
            Scriptable h = (Scriptable) a[2];
            for (Object k : h.getIds()) headers.put(k.toString(), Context.toString(h.get(k.toString(), h)));
            try {
                // A body sent without a Content-Type goes out as
                // application/x-www-form-urlencoded, the HttpURLConnection default, where a
                // browser's XHR sends text/plain;charset=UTF-8 for a string body.
                Response r = request(Context.toString(a[0]), target, headers, getSettings().getUserAgentString(),
                        a[3] == null || a[3] instanceof Undefined ? null : Context.toString(a[3]));
                return cx.newArray(scope, new Object[] {r.code, r.body});
            } catch (IOException e) {
                throw ScriptRuntime.constructError("NetworkError", "request to " + target + " failed: " + e);
            }
        }

        Object run(java.util.function.Function<Context, Object> body) {
            Context cx = enter();
            try {
                Object result = body.apply(cx);
                cx.processMicrotasks();
                return result;
            } catch (RhinoException e) {
                console(3, "Uncaught " + e.details(), e.sourceName(), e.lineNumber());
                return Undefined.instance;
            } finally {
                Context.exit();
            }
        }

        String evaluate(String script) {
            Object value = run(cx -> cx.evaluateString(scope, script, url, 1, null));
            if (value == null || value instanceof Undefined) return "null";
            Context cx = enter();
            try {
                Object json = NativeJSON.stringify(cx, scope, value, null, null);
                return json instanceof CharSequence ? json.toString() : "null";
            } catch (RhinoException e) {
                return "null";
            } finally {
                Context.exit();
            }
        }

        void emit(String type, String state) {
            run(cx -> ((Function) scope.get("__emit", scope)).call(cx, scope, scope, new Object[] {type, state}));
        }

        /** Timers use Handler.postDelayed (Robolectric's clock); nested ones are clamped to 4 ms. */
        void schedule(int id, double ms) {
            int level = nesting + 1;
            long delay = Double.isNaN(ms) || ms < 0 ? 0 : (long) ms;
            if (level > 5 && delay < 4) delay = 4;
            // The delay runs on Robolectric's clock, not wall time, so a timer with a delay above
            // 0 fires only once the test moves that clock forward.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (page != Page.this) return;
                    if (timersPaused) {
                        pausedTimers.add(this);
                        return;
                    }
                    int saved = nesting;
                    nesting = level;
                    try {
                        Page.this.run(cx -> ((Function) scope.get("__fire", scope)).call(cx, scope, scope, new Object[] {id}));
                    } finally {
                        nesting = saved;
                    }
                }
            }, delay);
        }

        void console(int level, String message, String source, int line) {
            ConsoleMessage.MessageLevel lv = level >= 3 ? ConsoleMessage.MessageLevel.ERROR
                    : level == 2 ? ConsoleMessage.MessageLevel.WARNING
                    : level == 0 ? ConsoleMessage.MessageLevel.DEBUG : ConsoleMessage.MessageLevel.LOG;
            WebChromeClient chrome = getWebChromeClient();
            if (chrome == null || !chrome.onConsoleMessage(new ConsoleMessage(message, source == null ? url : source, line, lv))) {
                Log.i("chromium", "[" + lv + ":CONSOLE(" + line + ")] \"" + message + "\", source: " + source);
            }
        }
    }

    /** A JS object whose functions call the object's @JavascriptInterface methods by name and arity. */
    private static Scriptable bridge(Context cx, Object obj, Scriptable scope) {
        Scriptable o = cx.newObject(scope);
        for (Method m : obj.getClass().getMethods()) {
            String name = m.getName();
            if (!m.isAnnotationPresent(JavascriptInterface.class) || o.has(name, o)) continue;
            o.put(name, o, new LambdaFunction(scope, name, 0, (c, s, t, args) -> callJava(obj, name, args, s)));
        }
        return o;
    }

    /**
     * Runs on the thread that runs the script, which here is always the main Looper. A WebView
     * calls these methods on its own background thread, so bridge code that checks its thread or
     * posts to the UI thread behaves differently.
     */
    private static Object callJava(Object obj, String name, Object[] args, Scriptable scope) {
        for (Method m : obj.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] in = new Object[args.length];
            for (int i = 0; i < in.length; i++) in[i] = toJava(args[i], types[i]);
            Object result;
            try {
                m.setAccessible(true);
                result = m.invoke(obj, in);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                Log.e(TAG, "Java exception in " + name, cause);
                throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation");
            }
            return result instanceof String || result instanceof Number || result instanceof Boolean
                    ? Context.javaToJS(result, scope) : Undefined.instance;
        }
        throw ScriptRuntime.constructError("Error", "Method not found");
    }

    private static Object toJava(Object v, Class<?> type) {
        boolean none = v == null || v instanceof Undefined;
        if (type == String.class) return none ? null : Context.toString(v);
        if (type == boolean.class || type == Boolean.class) return Context.toBoolean(v);
        double d = none ? 0 : Context.toNumber(v);
        if (type == int.class || type == Integer.class) return (int) d;
        if (type == long.class || type == Long.class) return (long) d;
        if (type == double.class || type == Double.class) return d;
        if (type == float.class || type == Float.class) return (float) d;
        if (type == short.class || type == Short.class) return (short) d;
        if (type == byte.class || type == Byte.class) return (byte) d;
        return null;
    }

    private static final class Doc {
        final String url;
        String html = "";
        String title;
        String reason;
        int code = 200;
        Exception error;
        final List<String[]> scripts = new ArrayList<>();
        final List<Object[]> failed = new ArrayList<>();
        final List<Object[]> elements = new ArrayList<>();

        Doc(String url) {
            this.url = url;
        }
    }

    private static final class Response {
        int code;
        String reason;
        String location;
        String body = "";
    }

    private static final class NetError extends IOException {
        final int code;

        NetError(int code) {
            super(describe(code));
            this.code = code;
        }
    }

    private static String describe(int code) {
        switch (code) {
            case WebViewClient.ERROR_HOST_LOOKUP: return "net::ERR_NAME_NOT_RESOLVED";
            case WebViewClient.ERROR_CONNECT: return "net::ERR_CONNECTION_REFUSED";
            case WebViewClient.ERROR_TIMEOUT: return "net::ERR_TIMED_OUT";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: return "net::ERR_SSL_PROTOCOL_ERROR";
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME: return "net::ERR_UNKNOWN_URL_SCHEME";
            case WebViewClient.ERROR_REDIRECT_LOOP: return "net::ERR_TOO_MANY_REDIRECTS";
            default: return "net::ERR_FAILED";
        }
    }

    private static final class LoadError extends WebResourceError {
        private final int code;

        LoadError(Exception e) {
            code = e instanceof NetError ? ((NetError) e).code
                    : e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                    : e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
                    : e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT
                    : e instanceof SSLException ? WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                    : WebViewClient.ERROR_UNKNOWN;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public CharSequence getDescription() {
            return describe(code);
        }
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;
        private final boolean redirect;

        Request(String url, boolean mainFrame, boolean redirect) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
            this.redirect = redirect;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return redirect; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
