package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.system.ErrnoException;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

import java.io.File;
import java.io.FileDescriptor;

/** The notices between the accepted game folder and the game, from the launch intent on. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("notices", Context.MODE_PRIVATE);
    }

    /** A ready game folder remembered in the home, and the update check already made today, so
     *  no start goes to the network. */
    private void prepare() {
        File folder = Fixtures.ready(new File(Screens.phone(true), "game"));
        AppHome.writeText(new File(AppHome.home(app), "game_folder.txt"), folder.getPath());
        prefs().edit().putLong("checked_at", System.currentTimeMillis()).commit();
    }

    /** Starts the launch activity and waits until it shows a notice or starts something. */
    private GameFolderActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GameFolderActivity a = Robolectric.buildActivity(GameFolderActivity.class, launch).setup().get();
        Screens.until(() -> Screens.dialog() != null || shadowOf(a).peekNextStartedActivity() != null);
        return a;
    }

    /** The notice showing now, after checking its title. */
    private static String notice(String title) {
        String shown = Screens.shown(Screens.dialogView());
        assertTrue(shown, shown.startsWith(title + "\n"));
        return shown;
    }

    /** The activity went on to the game with no notice left showing. */
    private static void wentToGame(GameFolderActivity a) {
        assertNull(Screens.dialog());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void movedHomeNoticeShowsOnce() throws Exception {
        prepare();
        File old = AppHome.external(app);
        // As in a folder that another app made: creating a file in it fails with EACCES.
        Os os = Libcore.os;
        Libcore.os = new ForwardingOs(os) {
            @Override
            public FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
                if (old.equals(new File(path).getParentFile())) throw new ErrnoException("open", OsConstants.EACCES);
                return super.open(path, flags, mode);
            }
        };
        try {
            GameFolderActivity a = start();
            assertTrue(notice("THE GAME USES ITS PRIVATE FOLDER").contains(old.getAbsolutePath()));
            // The private folder is the home now, and the remembered game folder came along.
            assertEquals(app.getFilesDir(), AppHome.home(app));
            assertTrue(new File(app.getFilesDir(), "game_folder.txt").isFile());
            Screens.click(Screens.button(Screens.dialogView(), "Continue"));
            wentToGame(a);
            wentToGame(start());
        } finally {
            Libcore.os = os;
        }
    }

    @Test
    public void newVersionNoticeOnceADayAndNotWhileUpdatesAreOff() {
        prepare();
        prefs().edit().putString("latest", "v1.1.0").commit();
        GameFolderActivity a = start();
        String shown = notice("A NEW VERSION IS OUT");
        assertTrue(shown, shown.contains("Version 1.1.0 is out (you have 1.0.0). It installs over this one"));
        Screens.click(Screens.button(Screens.dialogView(), "Later"));
        wentToGame(a);
        // The same day: straight to the game.
        wentToGame(start());
        // A day later it shows again; View opens the release page instead of the game.
        prefs().edit().putLong("shown_at", System.currentTimeMillis() - 25L * 3600 * 1000).commit();
        a = start();
        notice("A NEW VERSION IS OUT");
        Screens.click(Screens.button(Screens.dialogView(), "View"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://github.com/example-maker/4u-native/releases/latest", view.getDataString());
        assertTrue(a.isFinishing());
        // Updates turned off in the ini hide it, even a day later.
        prefs().edit().putLong("shown_at", 0).commit();
        AppHome.writeText(new File(AppHome.home(app), "mh4u-app.ini"), "[Interface]\nUpdates = Off\n");
        wentToGame(start());
    }

    @Test
    public void unofficialNoticeOncePerVersion() {
        prepare();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        info.signingInfo = signing;
        GameFolderActivity a = start();
        notice("THIS IS NOT THE OFFICIAL VERSION");
        Screens.click(Screens.button(Screens.dialogView(), "Continue"));
        wentToGame(a);
        wentToGame(start());
        // Another version of the copy tells it again.
        info.versionName = "1.0.1";
        start();
        notice("THIS IS NOT THE OFFICIAL VERSION");
    }

    @Test
    public void newerAndTheUpdatesKey() {
        assertTrue(Notices.newer("v1.10", "1.9"));
        assertTrue(Notices.newer("1.2.1-beta", "1.2"));
        assertFalse(Notices.newer("1.2", "1.2.0"));
        assertFalse(Notices.newer("1.0.0", "1.0.1"));
        assertFalse(Notices.newer("beta", "1.0"));
        assertFalse(Notices.newer("1..2", "1.0"));
        assertFalse(Notices.newer("99999999999", "1.0"));
        assertFalse(Notices.newer("2.0", ""));
        File ini = new File(AppHome.home(app), "mh4u-app.ini");
        assertTrue(Notices.updatesOn(app));
        String[][] cases = {
                {"[Interface]\nUpdates = Off\n", "false"},
                {"; no\n[ interface ]\n  UPDATES=never\nUpdates=on\n", "false"},
                {"[Interface]\nupdates=0\n", "false"},
                {"[Interface]\nUpdates=weekly\n", "true"},
                {"[Interface]\nUpdates=\n", "true"},
                {"Updates=off\n[Interface]\n", "true"},
                {"[Video]\nUpdates=off\n", "true"},
        };
        for (String[] c : cases) {
            AppHome.writeText(ini, c[0]);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), Notices.updatesOn(app));
        }
    }
}
