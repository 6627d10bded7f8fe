package com.fenterix.port;

import static android.os.PowerManager.THERMAL_STATUS_LIGHT;
import static android.os.PowerManager.THERMAL_STATUS_NONE;
import static android.os.PowerManager.THERMAL_STATUS_SEVERE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class BuilderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Android points nativeLibraryDir at the APK's libraries; here it is the stand-ins. The job
     *  outlives a test, as it outlives a page. */
    @Before
    public void nativeLibraries() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        BuilderService.forget(app);
    }

    /** Both tools as a finished download leaves them. */
    private void toolsInstalled() throws IOException {
        for (BuilderTools.Tool t : BuilderTools.DOWNLOADS)
            BuilderTools.writeText(new File(BuilderTools.dir(app, t), ".installed"), t.name + " " + t.version + " " + t.sha256);
    }

    private static File gameFolder() {
        File folder = new File(Screens.phone(true), "mh4u");
        Fixtures.game(new File(folder, "game.3ds"));
        Fixtures.update(new File(folder, "update.cia"));
        return folder;
    }

    private ActivityController<BuilderActivity> opened;

    /** The page on the folder, once it has found the inputs. */
    private BuilderActivity page(Intent open) {
        BuilderActivity page = (opened = Robolectric.buildActivity(BuilderActivity.class, open).setup()).get();
        Screens.until(() -> Screens.shown(Screens.content(page)).contains("Update: update.cia"));
        return page;
    }

    /** A page left open would go on following the next test's job. */
    @After
    public void leave() {
        if (opened != null) opened.pause();
    }

    /** The service, as the system runs it for what the page started. */
    private static BuilderService run() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BuilderService s = Robolectric.buildService(BuilderService.class, started).create().get();
        s.onStartCommand(started, 0, 1);
        return s;
    }

    /** "Build on this phone" on a folder without the library: the build runs through the stand-ins
     *  to done, the library and its .id land in the folder, and the folder check accepts it. */
    @Test
    public void buildOnThisPhoneMakesTheLibraryAndTheFolderIsAccepted() throws Exception {
        toolsInstalled();
        File folder = gameFolder();
        AppHome.write(new File(AppHome.home(app), "game_folder.txt"), folder.getAbsolutePath());
        // No update check reaches the network.
        app.getSharedPreferences("notices", 0).edit().putLong("checked_at", System.currentTimeMillis()).commit();
        GameFolderActivity check = Robolectric.buildActivity(GameFolderActivity.class).setup().get();
        Screens.until(() -> Screens.findButton(Screens.content(check), "Build on this phone") != null);
        Screens.click(Screens.button(Screens.content(check), "Build on this phone"));
        Intent open = shadowOf(check).getNextStartedActivityForResult().intent;

        BuilderActivity page = page(open);
        shadowOf(page).setCallingActivity(check.getComponentName());
        Screens.click(Screens.button(Screens.content(page), "Build"));
        run();
        Screens.until(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(new File(folder, GameFolderActivity.LIBRARY).isFile());
        assertEquals(GameFolderActivity.wantedId(app), BuilderTools.readText(new File(folder, GameFolderActivity.ID)));

        shadowOf(check).receiveResult(open, Activity.RESULT_OK, null);
        File launch = new File(AppHome.home(app), "launch.txt");
        Screens.until(launch::isFile);
        assertTrue(AppHome.read(launch).contains("code=" + new File(folder, GameFolderActivity.LIBRARY)));
    }

    /** Cancel leaves "cancelled" and its leftovers; Start over deletes them and keeps the tools,
     *  Delete the tools deletes everything. */
    @Test
    public void cancelThenStartOverThenDeleteTheTools() throws Exception {
        toolsInstalled();
        View page = Screens.content(page(new Intent(app, BuilderActivity.class).putExtra("folder", gameFolder().getPath())));
        Screens.click(Screens.button(page, "Build"));
        // The worker waits at its first log line until the cancel is in: a cancel in the middle.
        synchronized (BuilderService.job.tail) {
            BuilderService s = run();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Screens.shown(page).contains("\u25b6 Download the tools"));
            Screens.click(Screens.button(page, "Cancel"));
            Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(BuilderService.ACTION_CANCEL, cancel.getAction());
            s.onStartCommand(cancel, 0, 2);
        }
        Screens.until(() -> !BuilderService.busy() && Screens.findButton(page, "Start over") != null);
        assertEquals("cancelled", BuilderService.job.status);
        assertTrue(Screens.shown(page).contains("Cancelled"));

        Screens.click(Screens.button(page, "Start over"));
        Screens.until(() -> !BuilderService.busy() && Screens.findButton(page, "Start over") == null
                && Screens.findButton(page, "Delete the tools") != null);
        assertFalse(BuilderService.halfDone(app));
        assertTrue(BuilderTools.installed(app, BuilderTools.ZIG));
        Screens.click(Screens.button(page, "Delete the tools"));
        Screens.until(() -> !BuilderService.busy() && Screens.findButton(page, "Delete the tools") == null);
        assertFalse(BuilderTools.root(app).exists());
    }

    /** The code mod that is on goes to the build with --mod; one that load_order.txt marks off
     *  and a mod without exefs don't. */
    @Test
    public void theCodeModThatIsOnGoesToTheBuild() throws Exception {
        File folder = gameFolder();
        File mods = new File(AppHome.home(app), "user/load/mods");
        new File(mods, "A/exefs").mkdirs();
        new File(mods, "B/romfs").mkdirs();
        new File(mods, "C/0004000000126300/exefs").mkdirs();
        BuilderTools.writeText(new File(mods, "load_order.txt"), "# off: A\nB\nC\n");
        View page = Screens.content(page(new Intent(app, BuilderActivity.class).putExtra("folder", folder.getPath())));
        assertTrue(Screens.shown(page).contains("Code mod: C"));
        Screens.click(Screens.button(page, "Build"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(new File(mods, "C").getAbsolutePath(), started.getStringExtra(BuilderService.EXTRA_MOD));
        assertEquals("--mod", started.getStringExtra(BuilderService.EXTRA_MOD_FLAG));
    }

    /** The stand-in refuses a missing update with "@@error extract ...": the job fails in that
     *  stage with the words after it, and the page says why and offers Build again. */
    @Test
    public void aRefusedInputFailsInItsStageAndThePageSaysWhy() throws Exception {
        toolsInstalled();
        File folder = gameFolder();
        View page = Screens.content(page(new Intent(app, BuilderActivity.class).putExtra("folder", folder.getPath())));
        File update = new File(folder, "update.cia");
        update.delete();
        Screens.click(Screens.button(page, "Build"));
        run();
        Screens.until(() -> !BuilderService.busy() && Screens.findButton(page, "Build again") != null);
        assertEquals("extract", BuilderService.job.errorStage);
        assertEquals("the update is missing: " + update.getAbsolutePath(), BuilderService.job.errorText);
        assertTrue(Screens.shown(page).contains(BuilderText.failure("extract", "", false)));
    }

    /** Heat pauses the build, a severe status on a cool battery only slows it, resuming needs a
     *  cooler battery than pausing did, and a low battery pauses until the charger or 21%. */
    @Test
    public void heatState() {
        float none = Float.NaN;
        assertEquals("paused-hot", BuilderService.heatState("running", THERMAL_STATUS_SEVERE, none, 45f, 80, false));
        assertEquals("warm", BuilderService.heatState("running", THERMAL_STATUS_SEVERE, none, 30f, 80, false));
        assertEquals("paused-hot", BuilderService.heatState("running", THERMAL_STATUS_SEVERE, 0.9f, 30f, 80, false));
        assertEquals("paused-hot", BuilderService.heatState("running", THERMAL_STATUS_NONE, none, 47f, 80, false));
        assertEquals("paused-hot", BuilderService.heatState("paused-hot", THERMAL_STATUS_NONE, none, 44f, 80, false));
        assertEquals("running", BuilderService.heatState("paused-hot", THERMAL_STATUS_NONE, none, 41f, 80, false));
        assertEquals("warm", BuilderService.heatState("warm", THERMAL_STATUS_LIGHT, none, 30f, 80, false));
        assertEquals("running", BuilderService.heatState("running", THERMAL_STATUS_LIGHT, none, 30f, 80, false));
        assertEquals("paused-battery", BuilderService.heatState("running", THERMAL_STATUS_NONE, none, 30f, 15, false));
        assertEquals("running", BuilderService.heatState("running", THERMAL_STATUS_NONE, none, 30f, 15, true));
        assertEquals("paused-battery", BuilderService.heatState("paused-battery", THERMAL_STATUS_NONE, none, 30f, 20, false));
        assertEquals("running", BuilderService.heatState("paused-battery", THERMAL_STATUS_NONE, none, 30f, 21, false));
    }

    /** The percent: each stage's share and the progress inside it, capped, -1 for a stage not known. */
    @Test
    public void percent() {
        BuilderService.Job j = new BuilderService.Job();
        assertEquals(3, BuilderText.percent(j));
        j.detail = "download:python";
        j.done = 25;
        j.total = 100;
        assertEquals(2, BuilderText.percent(j));
        j.stage = "compile";
        j.done = 50;
        j.total = 200;
        assertEquals(47, BuilderText.percent(j));
        j.done = 300;
        assertEquals(99, BuilderText.percent(j));
        j.stage = "shaders";
        assertEquals(-1, BuilderText.percent(j));
    }

    /** A .part at the pinned size that fails the hash is deleted; the fetch from zero that follows
     *  goes through a proxy on this machine that closes every connection, and its error comes out. */
    @Test
    public void aDownloadNotMatchingItsHashIsDeletedAndFetchedAgain() throws Exception {
        File part = new File(BuilderTools.root(app), "downloads/python.part");
        part.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
            f.setLength(BuilderTools.PYTHON.size);
        }
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) proxy.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            BuilderTools.ensure(app, new BuilderTools.Progress() {
                public void step(String phase, long done, long size) {
                }

                public boolean cancelled() {
                    return false;
                }
            });
            fail("no tool can be had here");
        } catch (IOException e) {
            assertFalse(e.getMessage(), e.getMessage().contains("SHA-256"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertFalse(part.exists());
    }
}
