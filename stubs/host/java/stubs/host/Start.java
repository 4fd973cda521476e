/*
 * The start command (README): runs the app in its host, Robolectric, as Android starts it, and prints the screen
 * that ends up showing: its class and visible texts; its screenshot goes to target/start.png.
 *   mvn -q test -Dtest=Start
 */
package stubs.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Activity screen = Launcher.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Launcher.texts(screen)) System.out.println("  " + text);
        Launcher.screenshot(screen, "target/start.png");
        System.out.println("Screenshot: target/start.png");
    }
}
