/*
 * Drives the add-server and sign-in screens in Robolectric. Each next activity is taken from a
 * shadow's started-activity queue and started through Launcher. The helpers fill its EditTexts and
 * click, then hand the finished screen's result back by hand, because Robolectric does not deliver
 * startActivityForResult results by itself. addServer chains the connect screen, the edit screen,
 * sign-in and the library screen. logIn reuses signIn and returnResult for a login screen that the
 * library screen opens later.
 */
package com.tibco.spotfireframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.Launcher;

/** What a user does on the screens around an own server (shared by the sign-in tests). */
final class ServerScreens {
    private ServerScreens() {}

    /** Adds a server on the connect-to-server and server screens and returns the library screen that opens. */
    static Activity addServer(String url, String title, String user, String password) throws Exception {
        Activity connect = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), SFConnectToServerActivity.class));
        // A bare ACTION_UP touch triggers the serverConnection view. The edit screen it starts is
        // then pulled off the connect screen's started-activity queue.
        connect.findViewById(R.id.serverConnection).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Activity edit = Launcher.start(shadowOf(connect).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.server_url)).setText(url);
        ((EditText) edit.findViewById(R.id.server_displayname)).setText(title);
        signIn(edit, user, password);
        returnResult(edit, connect);
        // Once the result has been delivered, the connect screen starts the library screen, which
        // is what this returns.
        return Launcher.start(shadowOf(connect).getNextStartedActivity());
    }

    /** Settles until the condition holds (work on the app's own threads, e.g. the NTLM handshake, can outlast one settle). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Stops after at most 30 settles and returns quietly even if the condition still fails, so
        // callers must assert it themselves.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) Launcher.settle();
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    static void returnResult(Activity finished, Activity caller) throws Exception {
        ShadowActivity.IntentForResult started;
        // Skips other started-for-result intents until one targets the finished activity. If the
        // queue runs dry, started is null and the loop fails with a NullPointerException.
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (!finished.getComponentName().equals(started.intent.getComponent()));
        // receiveResult calls the caller's onActivityResult with the request code that was
        // recorded when the activity was started.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Launcher.settle();
    }

    /** Signs in on the login screen the library screen opened, and returns to the library screen. */
    static void logIn(Activity library, String user, String password) throws Exception {
        Activity login = Launcher.start(shadowOf(library).getNextStartedActivity());
        signIn(login, user, password);
        returnResult(login, library);
    }

    /** Types the user and password on a form with the sign-in fields and sends it. */
    private static void signIn(Activity form, String user, String password) {
        ((EditText) form.findViewById(R.id.login_username)).setText(user);
        ((EditText) form.findViewById(R.id.login_password)).setText(password);
        // Does not settle here; returnResult settles after delivering the result.
        form.findViewById(R.id.login_sign_in_button).performClick();
    }
}
