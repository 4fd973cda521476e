/*
 * Stand-in for the device's web browser, on the Robolectric host: install() makes ACTION_VIEW of http(s)
 * pages resolve to a browser, as on a device; signIn() takes the page an activity asked the browser to open,
 * loads it (its own cookies, none of the app's), fills in the sign-in form and submits it, and hands the
 * redirect to the app's scheme back to the app as Android delivers it: the waiting activity (singleTask) is
 * brought back and gets the redirect in onNewIntent.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class Browser {
    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    private Browser() {}

    public static void install() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(BROWSER, filter);
    }

    /** A device with no browser. */
    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(BROWSER);
    }

    /** Opens the page the activity started the browser for, signs in there and returns the redirect it handed back. */
    public static Uri signIn(ActivityController<? extends Activity> app, String user, String password) throws Exception {
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        if (view == null || !Intent.ACTION_VIEW.equals(view.getAction())) throw new AssertionError("no page opened in the browser: " + view);
        app.pause().stop();
        // Redirects are never followed: the GET must return the form page itself, and the POST's
        // own Location is taken as the app redirect, where a browser would follow any further
        // http(s) hops.
        HttpClient http = HttpClient.newBuilder().sslContext(SSLContext.getDefault()).followRedirects(HttpClient.Redirect.NEVER).build();
        URI page = URI.create(view.getDataString());
        String html = http.send(HttpRequest.newBuilder(page).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher form = FORM.matcher(html);
        if (!form.find()) throw new AssertionError("no sign-in form on " + page);
        StringJoiner body = new StringJoiner("&");
        // Hidden inputs come from the whole page and only in this exact markup; a browser sends
        // every field of the submitted form.
        for (Matcher m = HIDDEN.matcher(html); m.find(); ) body.add(m.group(1) + "=" + URLEncoder.encode(m.group(2), StandardCharsets.UTF_8));
        body.add("username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)).add("password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(page.resolve(form.group(1)))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        Uri redirect = Uri.parse(answer.headers().firstValue("Location").orElseThrow(() -> new AssertionError("no redirect after sign-in")));
        Intent back = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.get().getPackageManager().resolveActivity(back, 0);
        if (target == null || !target.activityInfo.name.equals(app.get().getClass().getName())) throw new AssertionError("the redirect does not reach " + app.get());
        app.restart().newIntent(back).resume();
        Launcher.settle();
        return redirect;
    }
}
