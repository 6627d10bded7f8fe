/*
 * Drives the save-folder screen and the start gate under Robolectric on a fresh fake shared
 * storage, then checks the pending file, the restart request and what the next start leaves
 * behind. The helpers build a save under a root (put, save), read its user1 back (hunter), find
 * the single backup made under a label, and read the pending text. screen, take and showing work
 * the activity and its dialogs through Screens. Each choice test picks through the screen first
 * and then calls gate as the next launch would. The tests expect the choice to sit in
 * save_folder_pending.txt until that gate runs and empties it.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveFolderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates the parent folders first, and turns an IOException into an AssertionError so tests
     * fail at once without a throws clause; it returns f so a caller can chain setLastModified.
     */
    static File put(File f, String text) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes());
            return f;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A save of the first title under root; its first hunter's file holds the text. */
    static File save(File root, String hunter) {
        File data = SaveFolder.dataDir(root, "00126300");
        put(new File(data, "system"), new String(new char[512]));
        // user1 carries the label, which hunter() reads back to tell whose save sits in a folder.
        put(new File(data, "user1"), hunter);
        return data;
    }

    private static String hunter(File root) {
        return AppHome.read(new File(SaveFolder.dataDir(root, "00126300"), "user1"));
    }

    /** The one backup made with this label, as a root; or null. */
    private File backup(String who) {
        // Backups are told apart by a name ending in "-" plus the label. listFiles gives null when
        // the backups folder is missing, and more than one match fails the test.
        File[] all = SaveFolder.backups(app).listFiles((d, n) -> n.endsWith("-" + who));
        if (all == null || all.length == 0) return null;
        assertEquals(1, all.length);
        return all[0];
    }

    /**
     * After a choice this reads "folder=<path>\nkeep=<folder|device>"; it reads "" when nothing is
     * pending or the gate has used it.
     */
    private String pending() {
        return AppHome.read(new File(SaveFolder.home(app), "save_folder_pending.txt"));
    }

    /**
     * setup() runs the activity through create, start and resume, so its screen is built before
     * the test looks at it.
     */
    private SaveFolderActivity screen() {
        return Robolectric.buildActivity(SaveFolderActivity.class, new Intent(app, SaveFolderActivity.class))
                .setup().get();
    }

    private static void take(String words) {
        Screens.click(Screens.button(Screens.dialogView(), words));
    }

    private static void showing(String words) {
        String shown = Screens.shown(Screens.dialogView());
        assertTrue(shown, shown.contains(words));
    }

    /** The screen asked PhoenixActivity to restart this process. */
    private static void restarted(Activity a) {
        // The -1 default means a missing pid extra cannot match this process's pid.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), i.getIntExtra(PhoenixActivity.EXTRA_PID, -1));
    }

    /** The next start's gate, called as the launch activity calls it; true once it let the game start. */
    private static boolean gate(boolean[] launched) {
        // A plain Activity stands in for the launch activity as host. until(() -> true) skips its
        // loop and just runs the queued main-thread work once. The flag is written through an
        // array because the lambda can only capture an effectively final local, and the test reads
        // it later.
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        SaveFolderActivity.gate(start, () -> launched[0] = true);
        Screens.until(() -> true);
        return launched[0];
    }

    @Test
    public void aFolderWithASaveIsChosenAndTheGateKeepsItsSave() {
        File sd = Screens.phone(true);
        save(SaveFolder.local(app), "device");
        File sync = new File(sd, "Sync");
        save(sync, "folder");
        SaveFolderActivity a = screen();
        Screens.click(Screens.button(Screens.content(a), "Choose folder"));
        take("Sync");
        take("Use this folder");
        showing("THIS FOLDER ALREADY HAS A SAVE");
        take("Use the folder's");
        // keep=folder: the folder's own save wins and this device's save is set aside.
        assertEquals("folder=" + sync + "\nkeep=folder", pending());
        restarted(a);

        assertTrue(gate(new boolean[1]));
        assertEquals(sync, SaveFolder.chosen(app));
        assertEquals("folder", hunter(sync));
        // The device's save that was replaced is expected under a backup labelled "device".
        assertEquals("device", AppHome.read(new File(backup("device"), "00126300/data/user1")));
        assertEquals("", pending());
    }

    @Test
    public void aFolderWithoutASaveFromTheSystemPickerGetsThisDevicesSave() {
        File sd = Screens.phone(true);
        save(SaveFolder.local(app), "device");
        new File(sd, "Sync").mkdirs();
        SaveFolderActivity a = screen();
        Screens.click(Screens.button(Screens.content(a), "Choose folder"));
        take("Android's picker");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        // The tree id "primary:Sync" names the Sync folder on primary storage, so it maps to
        // sd/Sync.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Sync")));
        // Waits until handling the picker's result has put its dialog on screen.
        Screens.until(() -> Screens.dialog() != null);
        // Sync holds no save, so the save goes into its SUB subfolder and keep=device copies this
        // device's save there.
        File target = new File(sd, "Sync/" + SaveFolder.SUB);
        showing("is copied to Sync/MH4U save");
        take("Use it and restart");
        assertEquals("folder=" + target + "\nkeep=device", pending());
        restarted(a);

        assertTrue(gate(new boolean[1]));
        assertEquals(target, SaveFolder.chosen(app));
        assertEquals("device", hunter(target));
        // Nothing was overwritten, so no backups folder is expected at all.
        assertFalse(SaveFolder.backups(app).exists());
    }

    /** Also the notice's rule: Cancel (no action) only closes it, the primary choice runs its action. */
    @Test
    public void backToTheGamesOwnFolder() {
        File sd = Screens.phone(true);
        save(SaveFolder.local(app), "device");
        File sync = new File(sd, "Sync");
        save(sync, "folder");
        // Writing this file makes Sync the current choice before the screen opens.
        AppHome.writeText(new File(SaveFolder.home(app), "save_folder.txt"), sync.getPath());
        SaveFolderActivity a = screen();
        assertTrue(Screens.shown(Screens.content(a)).contains("Now: Sync"));
        Screens.click(Screens.button(Screens.content(a), "Use the game's own folder"));
        showing("USE THE GAME'S OWN FOLDER");
        take("Cancel");
        assertNull(Screens.dialog());
        assertEquals("", pending());
        assertNull(shadowOf(a).getNextStartedActivity());

        Screens.click(Screens.button(Screens.content(a), "Use the game's own folder"));
        take("Use the folder's");
        assertNull(Screens.dialog());
        // An empty folder= value means the game's own folder; keep=folder copies Sync's save into
        // it.
        assertEquals("folder=\nkeep=folder", pending());
        restarted(a);

        assertTrue(gate(new boolean[1]));
        assertNull(SaveFolder.chosen(app));
        assertEquals("folder", hunter(SaveFolder.local(app)));
        assertEquals("device", AppHome.read(new File(backup("device"), "00126300/data/user1")));
    }

    @Test
    public void theGateShowsEachProblemOfTheFolder() {
        // The chosen Sync folder does not exist yet, so the first gate must block and report it
        // missing.
        File sd = Screens.phone(true);
        File sync = new File(sd, "Sync");
        AppHome.writeText(new File(SaveFolder.home(app), "save_folder.txt"), sync.getPath());
        boolean[] launched = new boolean[1];
        assertFalse(gate(launched));
        showing("SAVE FOLDER NOT FOUND");

        File data = save(sync, "old");
        // The copy "user1 (1)" is made newer, at 1_100_000_000_000 ms against 1_000_000_000_000
        // ms, and holds "new".
        new File(data, "user1").setLastModified(1_000_000_000_000L);
        put(new File(data, "user1 (1)"), "new").setLastModified(1_100_000_000_000L);
        // Another device's marker, with its time in seconds and 300 s old, so it counts as fresh.
        put(new File(sync, SaveFolder.MARKER), "id=other\nname=Tablet\ntime="
                + (System.currentTimeMillis() / 1000 - 300));
        // Try again reruns the checks and the conflict shows first. Once it is resolved, the
        // in-use notice follows, and the game launches only after Play anyway.
        take("Try again");
        showing("TWO SAVES IN THE FOLDER");
        take("The other version");
        assertEquals("new", hunter(sync));
        assertEquals(Arrays.asList("user1", "user1 (1)"),
                Arrays.asList(new File(backup("conflict"), "00126300").list()).stream().sorted().toList());
        assertTrue(SaveFolder.conflicts(sync).isEmpty());
        showing("THE SAVE IS OPEN ON ANOTHER DEVICE");
        showing("Tablet opened it at");
        assertFalse(launched[0]);
        take("Play anyway");
        assertTrue(launched[0]);

        // With the data folder gone, the folder still exists but holds no save.
        SaveFolder.deleteTree(data);
        assertFalse(gate(new boolean[1]));
        showing("THE SAVE FOLDER IS EMPTY");
    }

    @Test
    public void baseConflictsAndResolve() {
        // A " (n)" or "-conflict" suffix gives the base name. A plain name, the ".mh4u-copy"
        // staging name and unknown names give null.
        assertEquals("system", SaveFolder.base("system (1)"));
        assertEquals("user2", SaveFolder.base("user2-conflict"));
        assertNull(SaveFolder.base("user2"));
        assertNull(SaveFolder.base("user2.mh4u-copy"));
        assertNull(SaveFolder.base("extra"));

        File root = app.getCacheDir();
        File data = save(root, "a");
        put(new File(data, "user1.mh4u-copy"), "staging");
        put(new File(data, "user1 (2)"), "b");
        put(new File(data, "system (1)"), "c");
        new File(data, "user3 (1)").mkdirs();
        File other = put(new File(SaveFolder.dataDir(root, "00126100"), "user2.sync"), "d");
        // Expected in this order. The staging copy and the folder "user3 (1)" are left out, while
        // "user2.sync" in a second data folder is counted.
        assertEquals(Arrays.asList(new File(data, "system (1)"), new File(data, "user1 (2)"), other),
                SaveFolder.conflicts(root));

        new File(root, SaveFolder.SUB).mkdirs();
        // A root that already holds SUB resolves to itself; one without it resolves to its SUB
        // child, and SUB itself stays as it is.
        assertEquals(root, SaveFolder.resolve(root));
        File bare = new File(root, "bare"), sub = new File(bare, SaveFolder.SUB);
        assertEquals(sub, SaveFolder.resolve(bare));
        assertEquals(sub, SaveFolder.resolve(sub));
    }

    @Test
    public void checkHeedsOnlyAFreshMarkOfAnotherDevice() {
        File sd = Screens.phone(true);
        File sync = new File(sd, "Sync");
        AppHome.writeText(new File(SaveFolder.home(app), "save_folder.txt"), sync.getPath());
        sync.mkdirs();
        // An empty folder and a save marked by this device through started() both pass.
        assertNull(SaveFolder.check(app, false));
        save(sync, "a");
        SaveFolder.started(app);
        assertNull(SaveFolder.check(app, false));

        long now = System.currentTimeMillis() / 1000;
        File mark = new File(sync, SaveFolder.MARKER);
        put(mark, "id=other\nname=Tablet\ntime=" + (now - 300));
        SaveFolder.Problem p = SaveFolder.check(app, false);
        assertEquals(SaveFolder.IN_USE, p.kind);
        assertEquals("Tablet", p.device);
        // The marker time is in seconds and since is in milliseconds: (now - 300) * 1000.
        assertEquals((now - 300) * 1000, p.since);
        // Passing true makes check ignore the in-use mark.
        assertNull(SaveFolder.check(app, true));
        SaveFolder.unmark(app, sync);
        // unmark leaves another device's marker in place.
        assertTrue(mark.exists());
        // Each of these is ignored: a mark 900 s old, one 120 s in the future, and one without an
        // id.
        for (String stale : new String[]{"id=other\ntime=" + (now - 900), "id=other\ntime=" + (now + 120),
                "name=Tablet\ntime=" + now}) {
            put(mark, stale);
            assertNull(stale, SaveFolder.check(app, false));
        }
    }
}
