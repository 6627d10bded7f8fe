/*
 * Drives the log-sharing screen under Robolectric, opened both after a crash and from the
 * settings, and checks the diagnosis it shows, the buttons it offers and what each button writes
 * or starts. setUp prepares the phone and fixes the app home and its mods folder, which each test
 * fills before opening the screen through open. crashWithMods lays out two mods and a log with a
 * failing code mod. share presses Share log and reads back, through the content provider, the
 * bytes the chosen app would get. The last test installs Diag's crash handler and checks that a
 * worker thread's uncaught exception is appended to the crash file.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogShareTest {
    private Context app;
    private File home, mods;

    @Before
    public void setUp() {
        Screens.phone(true);
        app = RuntimeEnvironment.getApplication();
        home = AppHome.home(app);
        // The mods folder, whose load_order.txt lists mod folder names one per line; the tests
        // below read back how the screen rewrites it.
        mods = new File(home, "user/load/mods");
    }

    /**
     * Creates any missing parent folders first, so a test can write into the mods folder before
     * anything else made it; the text is written as UTF-8 and replaces the whole file.
     */
    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The screen as the crash hook (true) or the settings (false) open it. */
    private Activity open(boolean crash) {
        // EXTRA_CRASH picks which of the two openings is tested; setup() runs the lifecycle up to
        // resumed, so the content is laid out before the test reads it.
        Intent i = new Intent(app, LogShareActivity.class).putExtra(LogShareActivity.EXTRA_CRASH, crash);
        return Robolectric.buildActivity(LogShareActivity.class, i).setup().get();
    }

    /** Two mods, Old (on in the last start that worked) and the code mod Fast, with that log. */
    private Activity crashWithMods(String order) throws IOException {
        // Old holds only a romfs folder while Fast holds exefs, and the log names Fast as a code
        // mod, so the two mods differ in kind.
        new File(mods, "Old/romfs").mkdirs();
        new File(mods, "Fast/exefs").mkdirs();
        write(new File(mods, "load_order.txt"), order);
        // Besides the failing code mod, the log has a GPU driver line, which the crash screen
        // reports as the player's own driver.
        write(new File(home, "log.txt"), "Loader: code mod Fast: cannot load\n"
                + "GPU driver: device Adreno 740: the player's, driver Turnip 24.1\n");
        return open(true);
    }

    @Test
    public void backToTheModsOfTheLastStart() throws IOException {
        // load_order.ok holds the order of the last start that worked, here only Old; with it
        // present the screen offers going back to that order.
        write(new File(mods, "load_order.ok"), "Old\n");
        Activity a = crashWithMods("Old\nFast\n");
        String shown = Screens.shown(Screens.content(a));
        assertTrue(shown, shown.contains("A code mod changed the game's program")
                && shown.contains("a GPU driver of your own (driver Turnip 24.1)"));
        // In this case neither the turn-off fix nor the build fix is offered, only the return to
        // the last start.
        assertNull(Screens.findButton(Screens.content(a), "Turn the code mods off"));
        assertNull(Screens.findButton(Screens.content(a), "Build the game code"));
        Screens.click(Screens.button(Screens.content(a), "Back to the mods of the last start"));
        // Traced: the current order "Old\nFast\n" set against the working list "Old" keeps Old and
        // writes Fast as "# off: Fast", in its place.
        assertEquals("Old\n# off: Fast\n", ImportTest.read(new File(mods, "load_order.txt")));
        // After the fix the screen hands over to the game folder screen and finishes itself.
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutTheLastStartTheCodeModsAreTurnedOff() throws IOException {
        // Big is a code mod with its exefs one folder deeper and is not listed in load_order.txt;
        // no load_order.ok exists, so the turn-off fix is offered.
        new File(mods, "Big/0004000000126300/exefs").mkdirs();
        Activity a = crashWithMods("Fast\nOld\n");
        Screens.click(Screens.button(Screens.content(a), "Turn the code mods off"));
        // Traced: "Fast\nOld\n" becomes "# off: Fast\nOld\n", and Big, missing from the list, is
        // added at the end as "# off: Big"; listed mods keep their order.
        assertEquals("# off: Fast\nOld\n# off: Big\n", ImportTest.read(new File(mods, "load_order.txt")));
        assertEquals(GameFolderActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each phrase of the code library's faults: its message, and the build button. */
    @Test
    public void codeLibraryFaultsOfferTheBuild() throws IOException {
        // Each pair is a phrase written alone into the log and the words the crash screen must
        // show for it.
        String[][] cases = {
                {"code library does not match", "doesn't match the game's code"},
                {"built with a different recomp.h", "made with another version of the tool"},
                {"the .so and the .id come from different builds", "come from different builds"},
                {"made with another build of the code mod", "another build of the code mod"}};
        Activity a = null;
        for (String[] c : cases) {
            write(new File(home, "log.txt"), c[0] + "\n");
            a = open(true);
            String shown = Screens.shown(Screens.content(a));
            assertTrue(shown, shown.contains(c[1]));
            // Looked up without a click: for every phrase the test needs only that the build
            // button is shown.
            Screens.button(Screens.content(a), "Build the game code");
        }
        // Opened from the settings, the screen also reads the log: its text begins with the Share
        // log title and goes on with what the log says.
        assertTrue(Screens.shown(Screens.content(open(false))).startsWith("Share log\nThe log says"));
        // The screen clicked here is the one opened for the last phrase.
        Screens.click(Screens.button(Screens.content(a), "Build the game code"));
        Intent build = shadowOf(a).getNextStartedActivity();
        assertEquals(BuilderActivity.class.getName(), build.getComponent().getClassName());
        // The builder is started with from_error set to true.
        assertTrue(build.getBooleanExtra("from_error", false));
    }

    /** Share log, then what the app the player picks reads through the URI. */
    private byte[] share(Activity a, String type) throws IOException {
        Screens.click(Screens.button(Screens.content(a), "Share log"));
        // The chooser is not started at once, so the test waits until a started activity is queued
        // before taking it.
        Screens.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent; its type is text/plain or application/zip, depending
        // on the report's size.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's own LogProvider; reading it through the content
        // resolver returns what the chosen app would receive.
        assertEquals(LogProvider.AUTHORITY, uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareLogHandsTheReportToTheChosenApp() throws IOException {
        // The ini holds a password key; the report must copy the scale line as written but show
        // the password only as "(set)".
        write(new File(home, "mh4u-app.ini"), "; comment\nscale = 2\npassword = hunter2\n");
        write(new File(home, "log.txt"), "the game's own line\n");
        Activity a = open(false);
        // The report is a text with an "MH4U log" header, where the share came from, a diag line,
        // the ini and this session's log.
        String report = new String(share(a, "text/plain"), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("MH4U log\ndevice: ") && report.contains("share log: from the settings, ")
                && report.contains("\n[diag] app: ") && report.contains("\nscale = 2\npassword = (set)\n")
                && !report.contains("hunter2") && report.contains("this session (log.txt, ")
                && report.contains("\nthe game's own line\n"));
        // Over 6 MB the report goes as a zip.
        String line = "a line of the session that is long enough to fill the log quickly\n";
        // 5 << 20 is 5242880 bytes of log.txt, plus 3 << 20, 3145728 bytes, of log_prev.txt:
        // together about 8 MB, over the 6 << 20 limit, so the report must go as a zip.
        write(new File(home, "log.txt"), line.repeat((5 << 20) / line.length()));
        write(new File(home, "log_prev.txt"), line.repeat((3 << 20) / line.length()));
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(share(a, "application/zip")))) {
            // The zip's first entry is named mh4u_log.txt and holds the same report, header
            // included.
            assertEquals("mh4u_log.txt", zip.getNextEntry().getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip.transferTo(out);
            assertTrue(out.size() > 6 << 20);
            assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("MH4U log\ndevice: "));
        }
    }

    @Test
    public void javaCrashIsAppendedToJavaCrashTxt() throws Exception {
        // The crash file already holds "earlier", so the test can tell an append from an
        // overwrite.
        File crash = new File(home, Diag.CRASH_FILE);
        write(crash, "earlier\n");
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Diag.install runs once a process, and another test's start may have run it already for
        // another app: its private flag "installed" is cleared so that it installs for this one,
        // and put back with the handler afterwards.
        Field installed = Diag.class.getDeclaredField("installed");
        installed.setAccessible(true);
        Object was = installed.get(null);
        installed.set(null, false);
        // The default handler is a process-wide setting; with none set, the handler that
        // Diag.install sets is the one the worker's exception reaches.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Diag.install(app);
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            t.start();
            // join returns only after the worker has died, and the uncaught handler runs before
            // that, so the file can be read straight after.
            t.join();
        } finally {
            // Restored in finally, so a failure here doesn't leave the handler or Diag's flag
            // changed for the tests that run after this one.
            Thread.setDefaultUncaughtExceptionHandler(old);
            installed.set(null, was);
        }
        String s = ImportTest.read(crash);
        // The appended entry is a "Java crash, " header, the thread's name in quotes, then the
        // exception with its message.
        assertTrue(s, s.startsWith("earlier\nJava crash, ") && s.contains("thread \"worker\":\n")
                && s.contains("java.lang.IllegalStateException: boom"));
    }
}
