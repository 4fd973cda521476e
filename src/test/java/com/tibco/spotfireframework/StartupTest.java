/*
 * On a fresh install from Host.setUp, launching the app opens the examples screen with its
 * get-started button visible and the World Sales Overview example listed.
 */
package com.tibco.spotfireframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.host.Launcher;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void launcherShowsExamplesWithGetStartedOnFreshInstall() throws Exception {
        Host.setUp();
        Activity screen = Launcher.launch();
        assertEquals(SFExamplesActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.examples_buttongetstarted).getVisibility());
        assertTrue(Launcher.texts(screen).contains("World Sales Overview"));
    }
}
