/*
 * Checks both ways into GameActivity: after GameFolderActivity accepts a ready folder, the intent
 * it started opens a game screen showing every line of launch.txt. With the entered flag cleared,
 * a bare start hands back to GameFolderActivity and finishes.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Once a folder is accepted, the game screen opens and the engine gets launch.txt. */
    @Test
    public void gameStartsFromTheLaunchFile() throws Exception {
        File folder = Fixtures.ready(new File(Screens.phone(true), "Games"));
        GameFolderActivity chooser = GameFolderTest.start(false);
        GameFolderTest.choose(chooser, folder);
        // The chooser starts the next activity only once it has accepted the folder, so the test
        // waits for it to finish before reading that intent.
        Screens.until(chooser::isFinishing);
        Intent next = shadowOf(chooser).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        String shown = Screens.shown(Screens.content(game));
        for (String line : GameFolderTest.read(new File(GameFolderTest.home(), "launch.txt")).split("\n"))
            assertTrue(shown, shown.contains(line));
    }

    /** Brought back without the checks, the game screen hands over to the launch activity. */
    @Test
    public void withoutTheChecksItGoesBackToTheLaunchActivity() {
        // The flag is static, so it is reset here and the test does not rely on what ran before
        // it.
        GameActivity.entered = false;
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(GameFolderActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }
}
