/*
 * Stands in for a user over the app's real activities. It keeps its own back stack of Robolectric
 * ActivityControllers, with a matching stack of the IntentForResult that opened each one, and
 * drives their lifecycle as screens start and finish. Every action ends in settle(): that runs the
 * main looper until both it and the stub server are quiet, opens screens the top one started
 * inside the app's package, closes finished ones, and hands results to the screen below. The
 * readers (rows, texts, drawer items, popups, dialog) walk the live view tree and count only shown
 * views. launch() has to come first, since it calls Host.setUp and opens the first screen.
 */
package com.tibco.spotfireframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubs.host.Host;
import stubs.host.Launcher;
import stubs.server.StubServer;

/** Test side of a user: a back stack of the app's real screens with Android's lifecycle, taps, typing, reading. */
final class Screens {
    /**
     * Top screen at the head: open pushes and peek returns it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Kept in step with stack: a controller's position in stack is also the position of its intent
     * here, and close relies on that pairing.
     */
    private final Deque<IntentForResult> started = new ArrayDeque<>();

    static Screens launch() throws Exception {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Screens s = new Screens();
        // Request code -1 marks the first screen as not started for a result, so closing it never
        // delivers one.
        s.open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
        s.settle();
        return s;
    }

    /** From the first run's Examples screen: Get started, then the US cloud (sign-in as alice when asked). */
    static Screens usCloud() throws Exception {
        Screens s = launch();
        s.click(R.id.examples_buttongetstarted);
        s.tap(s.top().findViewById(R.id.usCloudConnection));
        return s.signIn("alice", "alice-pass-1");
    }

    Screens signIn(String user, String password) throws Exception {
        type(R.id.login_username, user);
        type(R.id.login_password, password);
        click(R.id.login_sign_in_button);
        return this;
    }

    /** Fills and sends the add/edit server form on top. */
    Activity serverForm(String url, String title, String user, String password) throws Exception {
        type(R.id.server_url, url);
        type(R.id.server_displayname, title);
        return signIn(user, password).top();
    }

    Activity top() {
        return stack.peek().get();
    }

    /** Lets the app run (clock included) until quiet; opens started screens, closes finished ones, hands results back. */
    Activity settle() throws Exception {
        // Repeats whole passes until one opens and closes nothing, because a newly opened screen
        // may at once start another screen or finish itself.
        for (boolean changed = true; changed; ) {
            // A round counts as quiet only if the looper was idle and no stub answer was in
            // progress before the clock moved; 15 quiet rounds in a row end the wait, and 600
            // rounds are the upper bound. For example, three busy rounds followed by calm need 3 +
            // 15 = 18 rounds in all.
            for (int quiet = 0, round = 0; quiet < 15 && round < 600; round++) {
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || StubServer.answering() > 0;
                // Moves the looper clock by 100 ms, so posted delays and timeouts come due, and
                // then sleeps 30 ms of real time so that server threads can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
                quiet = busy ? 0 : quiet + 1;
            }
            changed = false;
            IntentForResult next;
            List<IntentForResult> news = new ArrayList<>();
            while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) news.add(0, next);
            for (IntentForResult n : news) {
                // Only explicit intents aimed at this app's own package become screens; others,
                // such as mail or browser intents, are not opened.
                if (n.intent.getComponent() != null && n.intent.getComponent().getPackageName().equals(top().getPackageName())) {
                    open(n);
                    changed = true;
                }
            }
            // Iterates over a copy because close removes entries from stack.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    close(c);
                    changed = true;
                }
            }
        }
        return top();
    }

    /**
     * Follows Android's order: the old top pauses, the new screen is created and resumed, and only
     * then does the old one stop.
     */
    private void open(IntentForResult n) throws Exception {
        ActivityController<? extends Activity> parent = stack.peek();
        if (parent != null) parent.pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(n.intent.getComponent().getClassName());
        // setup() runs create, start and resume, and the window is then given focus as a device
        // would.
        stack.push(Robolectric.buildActivity(type, n.intent).setup().windowFocusChanged(true));
        started.push(n);
        if (parent != null) parent.stop();
    }

    private void close(ActivityController<? extends Activity> c) {
        boolean wasTop = c == stack.peek();
        List<ActivityController<? extends Activity>> list = new ArrayList<>(stack);
        // Finds the intent that opened c at the same index it has in stack.
        IntentForResult how = new ArrayList<>(started).get(list.indexOf(c));
        // Only the top screen is resumed, so only it needs a pause before stop.
        if (wasTop) c.pause();
        c.stop().destroy();
        stack.remove(c);
        started.remove(how);
        if (wasTop && !stack.isEmpty()) {
            // The screen below restarts, gets the result and only then resumes, which is the order
            // Android uses; a request code below 0 means no result was asked for.
            stack.peek().restart();
            if (how.requestCode >= 0) shadowOf(top()).receiveResult(how.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            stack.peek().resume().windowFocusChanged(true);
        }
    }

    /** A finger tap: down, and up only if the view took the down (as Android delivers it). */
    Activity tap(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState), so both events
        // touch point (1, 1), with the up event 50 ms after the down.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        if (view.dispatchTouchEvent(down)) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return settle();
    }

    Activity click(int id) throws Exception {
        top().findViewById(id).performClick();
        return settle();
    }

    /**
     * Sets the text directly, without key events; any submitting is done by a later click.
     */
    void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    Activity back() throws Exception {
        top().onBackPressed();
        return settle();
    }

    /** Taps the row of the shown list whose text is the given one. */
    Activity tapRow(String text) throws Exception {
        RecyclerView list = top().findViewById(R.id.collection_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares the whole text of each row's subtree, so the match has to be exact and the
            // first matching row wins.
            if (texts(list.getChildAt(i)).contains(text)) return click(list.getChildAt(i));
        }
        throw new AssertionError("no row " + text + " in " + texts());
    }

    Activity click(View view) throws Exception {
        view.performClick();
        return settle();
    }

    /** The texts of the shown list's rows. */
    List<String> rows() {
        RecyclerView list = top().findViewById(R.id.collection_view);
        List<String> rows = new ArrayList<>();
        // Only bound children are read, meaning rows laid out on screen; a hidden list yields no
        // rows.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).get(0));
        return rows;
    }

    List<String> texts() {
        return Launcher.texts(top());
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Walks in pre-order, so a row's first text is its topmost text view; empty and hidden
        // texts are skipped.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Opens the navigation drawer of the screen on top, as the toolbar's menu button does. */
    NavigationView drawer() throws Exception {
        ((DrawerLayout) top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        settle();
        return top().findViewById(R.id.navview);
    }

    /** The texts of the drawer's header. */
    List<String> drawerHeader() {
        return texts(((NavigationView) top().findViewById(R.id.navview)).getHeaderView(0));
    }

    /** The titles the drawer's menu shows. */
    List<String> drawerItems() {
        Menu menu = ((NavigationView) top().findViewById(R.id.navview)).getMenu();
        List<String> titles = new ArrayList<>();
        // Hidden items are left out, which is how the views menu and the connections menu show
        // different lists.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    MenuItem drawerItem(String title) {
        Menu menu = ((NavigationView) top().findViewById(R.id.navview)).getMenu();
        // Unlike drawerItems, this search also finds hidden items; contentEquals compares against
        // the CharSequence title.
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no drawer item " + title + " in " + drawerItems());
    }

    /** Picks a drawer item; the drawer closes (drawn frame by frame, as a device does) and the item's action runs. */
    Activity drawerPick(String title) throws Exception {
        ((NavigationView) top().findViewById(R.id.navview)).getMenu().performIdentifierAction(drawerItem(title).getItemId(), 0);
        View decor = top().getWindow().getDecorView();
        // The canvas matches the window's size; 60 frames of 17 ms each advance the clock by about
        // one second while each frame is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
        return settle();
    }

    /** Taps the item of the shown popup menu that has the given title. */
    Activity popupItem(String title) throws Exception {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Popup menus live in windows of their own, so every root window is searched for a
        // ListView whose adapter items are MenuItems.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            ListView list = find(root, ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                    // performItemClick goes through the list's item listener, as a tap on that row
                    // would.
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    return settle();
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The texts of the shown popup windows (menus, dropdowns). */
    static List<String> popups() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<String> out = new ArrayList<>();
        // Only roots whose window name starts with "PopupWindow" are read, so the screen's own
        // window does not add texts.
        for (String name : windows.getViewRootNames()) if (name.startsWith("PopupWindow")) out.addAll(texts(windows.getRootView(name)));
        return out;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the given type, the root itself
        // included, or null if there is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The dialog on top, if one shows. */
    static Dialog dialog() {
        // Robolectric keeps the latest dialog even after it is dismissed, so the isShowing check
        // turns a closed dialog into null.
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
