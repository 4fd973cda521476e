/*
 * Host side of the tests: opens an analysis as a user does (tap it on the Examples screen the launcher shows)
 * and lets the analysis view run until the page's metadata arrived.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

public final class Analyses {
    private Analyses() {}

    /** Launches the app, taps the example with this title and returns the analysis view once its metadata arrived. */
    public static Activity open(String title) throws Exception {
        Activity view = Launcher.start(tap(Launcher.launch(), title));
        awaitMetadata(view);
        return view;
    }

    /** Taps the list item showing this title and returns the intent of the activity it started. */
    public static Intent tap(Activity screen, String title) {
        View item = find(screen.getWindow().getDecorView(), title);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Idles the main looper until the analysis view holds metadata from the page (at most 30 s). */
    public static void awaitMetadata(Activity view) throws Exception {
        Field field = view.getClass().getDeclaredField("latestMetadataRef");
        field.setAccessible(true);
        for (long end = System.currentTimeMillis() + 30000; ((AtomicReference<?>) field.get(view)).get() == null; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no metadata from the analysis page");
            Launcher.settle();
        }
        Launcher.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
