/*
 * Starts the app as Android would, from the manifest's launch intent, and checks that a first run
 * with all-files access and no game files shows the folder screen with its example and its Exit
 * and folder buttons.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A first run: the launch activity starts from the manifest and shows the folder screen. */
    @Test
    public void firstRunShowsTheFolderScreen() {
        Screens.phone(true);
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(GameFolderActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        ActivityController<GameFolderActivity> c = Robolectric.buildActivity(GameFolderActivity.class, launch).setup();
        Activity a = c.get();
        // Waits with Screens.until, running the main thread's queue until "GAME FILES" is on
        // screen.
        Screens.until(() -> Screens.shown(Screens.content(a)).contains("GAME FILES"));
        String shown = Screens.shown(Screens.content(a));
        assertTrue(shown, shown.contains("THE FOLDER MUST LOOK LIKE THIS"));
        // button() fails the test when no visible button holds these words.
        Screens.button(Screens.content(a), "Exit");
        Screens.button(Screens.content(a), "folder");
    }
}
