/*
 * Tests PhoenixActivity, which is started with the id of a process to wait for: while that process
 * lives it keeps checking on the main looper, and once it has ended it starts the launch activity
 * in a new, cleared task, finishes and exits. A real "sleep 60" child stands for the old app
 * process, so the test decides when it ends. NoExit turns the exit into a SecurityException, which
 * lets the test JVM live on and shows that the exit happened.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoenixTest {

    /** Stands for the end of the process: Runtime.exit throws instead of ending the test JVM. */
    private static final class NoExit extends SecurityManager {
        /**
         * Left empty so that every other permission check passes while a security manager is set;
         * only exit is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /** Waits for the old process to end, then starts the launch activity in a fresh task. */
    @Test
    @SuppressWarnings("removal")
    public void waitsForTheOldProcessThenStartsTheLaunchActivity() throws Exception {
        Screens.phone(true);
        Context app = RuntimeEnvironment.getApplication();
        // A host "sleep" process lasts 60 seconds, so it is still alive during the first wait
        // below.
        Process old = new ProcessBuilder("sleep", "60").start();
        int pid = (int) old.pid();
        PhoenixActivity a = Robolectric.buildActivity(PhoenixActivity.class,
                new Intent(app, PhoenixActivity.class).putExtra(PhoenixActivity.EXTRA_PID, pid)).setup().get();
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // A second of main-looper time with the old process still alive: nothing may be
            // started yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertNull(shadowOf(a).getNextStartedActivity());
            old.destroy();
            old.waitFor();
            // Once the process has ended, the activity's exit reaches NoExit and the throw comes
            // out of idleFor; the launch intent read afterwards was started before that exit.
            assertThrows(SecurityException.class,
                    () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
        } finally {
            // Put back before the asserts, and the child is killed here in case an earlier step
            // failed while it was running.
            System.setSecurityManager(was);
            old.destroyForcibly();
        }
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), launch.getComponent().getClassName());
        // Both flags must be set; the mask ignores any other flags the intent carries.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, launch.getFlags() & task);
        assertTrue(a.isFinishing());
    }
}
