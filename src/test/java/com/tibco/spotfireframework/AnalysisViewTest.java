/*
 * Robolectric tests for the analysis screen itself: opening, page switching by selector and swipe,
 * history arrows, visual maximizing, reloads and load failures. Page state is read back through
 * indicator, which takes the page indicator's private count and active index by reflection, while
 * swipe, tap and doubleTap feed hand-made MotionEvents to the web view with set timings. Each test
 * starts from Host.setUp and waits for the screen through Launcher.settle or by idling the main
 * looper.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tibco.spotfireframework.utils.SFActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Analyses;
import stubs.host.Host;
import stubs.host.Launcher;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalysisViewTest {
    @Test
    public void openShowsPageWithMetadataAndAddsToRecents() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        assertFalse(view.findViewById(R.id.analysis_loading_image).isShown());
        Spinner selector = view.findViewById(R.id.analysis_page_selector);
        // The stub analysis has three pages, so the selector and the indicator count must both be
        // 3.
        assertEquals(3, selector.getCount());
        assertTrue(Launcher.texts(view).contains("Overview"));
        float[] hsv = new float[3];
        Color.colorToHSV(view.getWindow().getStatusBarColor(), hsv);
        assertEquals(217.6f, hsv[0], 1f); // the hue of the document background (#0B3D91), as a dark bar
        assertEquals(0.66f, hsv[1], 0.01f);
        assertEquals(3, indicator(view)[0]);
        // The screen is finished before the recents screen is opened, so the entry must already be
        // stored.
        view.finish();
        Activity recents = Launcher.start(new Intent(view, SFRecentsActivity.class));
        assertTrue(Launcher.texts(recents).contains("World Sales Overview"));
    }

    @Test
    public void selectorAndSwipeSwitchPagesAndIndicatorFollows() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        Spinner selector = view.findViewById(R.id.analysis_page_selector);
        selector.setSelection(1);
        Launcher.settle();
        // indicator()[1] is the active index, so selector position 1 must move the dots to the
        // second page.
        assertEquals(1, indicator(view)[1]);
        assertTrue(Launcher.texts(view).contains("Regions"));
        // Dragging from x 300 to 20 is a leftward swipe, which moves to the next page, index 2.
        swipe(view.findViewById(R.id.webView), 300, 20);
        assertEquals(2, indicator(view)[1]);
        assertTrue(Launcher.texts(view).contains("Years"));
    }

    @Test
    public void historyArrowsGoBackAndForwardInNoneMode() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("Clinical Trial Explorer");
        View back = view.findViewById(R.id.analysis_history_back), forward = view.findViewById(R.id.analysis_history_forward);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        Launcher.settle();
        assertTrue(forward.isEnabled());
        forward.performClick();
        Launcher.settle();
        assertFalse(forward.isEnabled());
        assertTrue(back.isEnabled());
    }

    @Test
    public void doubleTapMaximizesVisualAndBackLeavesIt() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("World Sales Overview");
        View web = view.findViewById(R.id.webView);
        // The two taps here are about 400 ms apart, so only the doubleTap below, with presses 100
        // ms apart, may maximize a visual; the count stays 3 until then.
        tap(web, 250, 100, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the tap is handed on to the page
        tap(web, 250, 100, SystemClock.uptimeMillis()); // a next tap soon after is no double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Launcher.settle();
        assertEquals(3, indicator(view)[0]);
        doubleTap(web, 250, 100);
        assertEquals(2, indicator(view)[0]); // dots count the page's visuals
        // Back first leaves the maximized visual instead of closing the screen, so the activity is
        // not finishing and three pages show again.
        view.onBackPressed();
        Launcher.settle();
        assertFalse(view.isFinishing());
        assertEquals(3, indicator(view)[0]);
    }

    @Test
    public void updateRequiredReloadsTheAnalysis() throws Exception {
        Host.setUp();
        Activity view = Analyses.open("Clinical Trial Explorer");
        assertNotNull(view.findViewById(R.id.analysis_history_back));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the page reports UpdateRequired after 5 s
        // Waits for metadata up to 20 times until the reloaded screen has a page selector again;
        // the reloaded analysis then has four pages.
        for (int i = 0; i < 20 && view.findViewById(R.id.analysis_page_selector) == null; i++) Analyses.awaitMetadata(view);
        Spinner selector = view.findViewById(R.id.analysis_page_selector);
        assertEquals(4, selector.getCount());
        assertTrue(Launcher.texts(view).contains("Adverse events"));
    }

    @Test
    public void pageThatFailsToLoadShowsLoadFailedDialog() throws Exception {
        Host.setUp();
        Activity examples = Launcher.launch();
        // The server is stopped before the analysis is tapped, so its page cannot load; the
        // finally block calls Host.setUp to bring the host back for later tests.
        StubServer.stop();
        try {
            Activity view = Launcher.start(Analyses.tap(examples, "Fleet Tracking"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // The loading image is hidden once the failure dialog is up.
            assertFalse(view.findViewById(R.id.analysis_loading_image).isShown());
        } finally {
            Host.setUp();
        }
    }

    @Test
    public void toolbarViewSearchFindsSubclassesOfTheClassOnly() {
        LinearLayout toolbar = new LinearLayout(RuntimeEnvironment.getApplication());
        EditText title = new EditText(toolbar.getContext());
        toolbar.addView(new View(toolbar.getContext()));
        toolbar.addView(title);
        List<View> found = new ArrayList<>();
        new SFActivityHelper().findViewOfClass(TextView.class, found, toolbar);
        // The plain View is skipped and the EditText is found because it subclasses TextView, so
        // the result is exactly the one title view.
        assertEquals(List.of(title), found);
    }

    /** Page count and active index that the page indicator shows. */
    static int[] indicator(Activity view) throws Exception {
        View dots = view.findViewById(R.id.analysis_page_indicator);
        // Reads the private fields totalPages and activePageIndex, so renaming either breaks every
        // test that uses this helper; the array is {count, active}.
        Field count = dots.getClass().getDeclaredField("totalPages"), active = dots.getClass().getDeclaredField("activePageIndex");
        count.setAccessible(true);
        active.setAccessible(true);
        return new int[] {count.getInt(dots), active.getInt(dots)};
    }

    private static void swipe(View web, float fromX, float toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down, move and up events 10 ms apart at y 200 make a quick horizontal fling; the 500 ms
        // idle afterwards lets the page change run.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Launcher.settle();
    }

    /** A tap whose press starts at uptime t. */
    private static void tap(View web, float x, float y, long t) {
        // The press lasts 50 ms, short enough to count as a tap rather than a long press.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void doubleTap(View web, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        tap(web, x, y, t);
        // The second press starts 100 ms after the first, inside the double-tap window.
        tap(web, x, y, t + 100);
        Launcher.settle();
    }
}
