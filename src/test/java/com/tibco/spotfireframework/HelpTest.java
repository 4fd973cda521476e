/*
 * Checks that Help opens the help page from the navigation drawer on the first screen and from the
 * link on the connect-to-server screen. It also checks that a dialog appears instead when no app
 * can open the page. setUp turns on activity checking, so a started intent must resolve to an
 * activity, and the failure case calls Browser.uninstall first. pickHelpInDrawer and frames
 * operate the drawer as a user would, drawing frames so its slide can finish. The link test works
 * out where the link's text lies and taps there.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.host.Browser;
import stubs.host.Host;
import stubs.host.Launcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures, so a touch lands on the link
public class HelpTest {
    /**
     * The page that both the drawer and the link must open.
     */
    private static final String HELP_URL = "https://help.example/mobile";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // With checking on, starting an activity that nothing can handle throws
        // ActivityNotFoundException, which is how the case without a browser is reached.
        shadowOf(app).checkActivities(true);
    }

    /** Opens the drawer of the first screen and picks its Help item; returns the screen. */
    private Activity pickHelpInDrawer() throws Exception {
        Activity screen = Launcher.launch();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(screen);
        // The drawer must be fully open before its menu is used.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigation = screen.findViewById(R.id.navview);
        // performIdentifierAction picks nav_help as a tap on the item would.
        navigation.getMenu().performIdentifierAction(R.id.nav_help, 0);
        frames(screen);
        return screen;
    }

    /** Lets a second of display frames pass: the drawer's slide moves as the window is drawn. */
    private static void frames(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        // Draws onto a bitmap the size of the decor view, so each frame lays out and draws the
        // drawer.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 17 ms each come to about a second, like a 60 Hz display.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }

    @Test
    public void drawerHelpOpensTheHelpPageInTheBrowser() throws Exception {
        Activity screen = pickHelpInDrawer();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HELP_URL, view.getDataString());
    }

    @Test
    public void drawerHelpShowsTheDialogWhenNoBrowserCanOpenIt() throws Exception {
        Browser.uninstall();
        Activity screen = pickHelpInDrawer();
        // No intent was recorded, so the start failed and the dialog shows instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No app was found to open the help page.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void connectScreenLinkOpensTheHelpPageInTheBrowser() throws Exception {
        Activity screen = Launcher.start(new Intent(app, SFConnectToServerActivity.class));
        TextView help = screen.findViewById(R.id.textViewConnectionNeedHelp);
        Spanned text = (Spanned) help.getText();
        // Takes the first URLSpan in the help text.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        Layout layout = help.getLayout();
        // One character into the link, plus 1 px to the right, so the touch lands inside the link
        // and not on its edge.
        int offset = text.getSpanStart(link) + 1;
        int line = layout.getLineForOffset(offset);
        float x = help.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        // Vertically the middle of the link's line; the padding offsets turn layout coordinates
        // into view coordinates.
        float y = help.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a tap that the view's touch
        // handling must turn into opening the URL.
        help.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launcher.settle();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HELP_URL, view.getDataString());
    }
}
