/*
 * Host side of the start command and the tests: Robolectric stands in for the Android device. A launcher's part:
 * start the manifest's MAIN/LAUNCHER activity, follow the activities that each screen starts, and read what the
 * screen that ends up showing shows (its texts and a screenshot).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Launcher {
    private Launcher() {}

    /** Starts the launcher activity as a launcher does and returns the screen that ends up showing. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        return follow(activity);
    }

    /** Starts the activity that an intent names and lets it run until the main looper is idle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // A fresh instance is built each time, whatever the launch mode or flags, and the starter
        // stays resumed; a device would pause it, or reuse a singleTask instance.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Follows the activities that the given one (and each following one) starts; returns the last. */
    public static Activity follow(Activity activity) throws Exception {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(activity.getPackageName())) {
            activity = start(next);
        }
        return activity;
    }

    /** Runs the main looper until it stays idle for a while, so that answers from background threads arrive. */
    public static void settle() throws InterruptedException {
        // Work is dispatched only while this runs: it stops after 20 idle rounds in a row (about 1
        // s) or after 300 rounds (about 15 s), while a device's looper never stops.
        for (int quiet = 0, round = 0; quiet < 20 && round < 300; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /** The texts of every shown TextView (buttons included), top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
