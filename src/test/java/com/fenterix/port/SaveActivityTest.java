/*
 * Tests moving saves between homes: export from SaveActivity, import staged by SaveActivity or
 * ExtraImportActivity, and the gate that SaveFolderActivity runs at the next start, which applies
 * what is staged. save builds a save whose system file is filled with one byte value and which has
 * that many user files, so value tells which save ended up where. pick walks the screen's own
 * folder browser. gate reports whether the gate went on to the game or stopped for a notice. The
 * last tests cover a failed apply, repeated exports, a folder without a save and writeBytes.
 */
package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A small save under root: a 512-byte system file of one byte value, that many hunters, a quest. */
    private static void save(File root, int value) throws Exception {
        // The data folder of save "00126300" holds the system file and the user files; its ext
        // folder's user subfolder holds the quests.
        File data = SaveFolder.dataDir(root, "00126300");
        data.mkdirs();
        byte[] system = new byte[512];
        Arrays.fill(system, (byte) value);
        Files.write(new File(data, "system").toPath(), system);
        // value also sets the number of user files, which the import dialog reports as hunters: 1
        // gives "1 hunter", 2 gives "2 hunters".
        for (int i = 1; i <= value; i++) Files.write(new File(data, "user" + i).toPath(), new byte[]{1});
        File quests = new File(SaveFolder.extDir(root, "00126300"), "user");
        quests.mkdirs();
        Files.write(new File(quests, "quest1").toPath(), new byte[]{(byte) value});
    }

    /** The byte value a save's system file was made with. */
    private static int value(File system) throws Exception {
        // All 512 bytes are equal, so the first one is the value.
        return Files.readAllBytes(system.toPath())[0];
    }

    private static File system(File root) {
        return new File(SaveFolder.dataDir(root, "00126300"), "system");
    }

    /** The screen's main button, then a folder of the storage's root in the browser, then "Use this folder". */
    private static void pick(Activity a, String folder) {
        // Each step looks for a button with that text, first on the screen and then in the browser
        // dialog, and clicks it.
        Screens.click(Screens.button(Screens.content(a), "Choose a folder"));
        Screens.click(Screens.button(Screens.dialogView(), folder));
        Screens.click(Screens.button(Screens.dialogView(), "Use this folder"));
    }

    private static Activity importing() {
        return Robolectric.buildActivity(SaveActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SaveActivity.class).putExtra("import", true)).setup().get();
    }

    /** The next start: the gate that the launch activity runs before the game; true if it went on. */
    private static boolean gate() {
        boolean[] launched = {false};
        // The gate is handed a bare activity and a runnable; a one-element array lets the lambda
        // set the result, which stays false unless the gate runs it.
        SaveFolderActivity.gate(Robolectric.buildActivity(Activity.class).setup().get(), () -> launched[0] = true);
        return launched[0];
    }

    @Test
    public void aSaveExportedFromOneHomeIsTheOneInUseInAnotherAfterTheRestart() throws Exception {
        File storage = Screens.phone(true);
        new File(storage, "Exports").mkdirs();
        // SaveFolder.local is the save in use; export writes it under SaveFolder.SUB in the picked
        // folder.
        save(SaveFolder.local(app), 1);
        Activity out = Robolectric.buildActivity(SaveActivity.class).setup().get();
        pick(out, "Exports");
        Screens.until(() -> Screens.shown(Screens.content(out)).contains("Done"));
        assertEquals(1, value(system(new File(storage, "Exports/" + SaveFolder.SUB))));

        // Another home, the one AppHome's mark names, with a save of two hunters.
        AppHome.write(new File(app.getFilesDir(), "home.txt"), new File(storage.getParentFile(), "other").getPath());
        save(SaveFolder.local(app), 2);
        Activity in = importing();
        pick(in, "Exports");
        String asked = Screens.shown(Screens.dialogView());
        // Before anything is replaced, the dialog compares the save in the folder with the one in
        // use.
        assertTrue(asked, asked.contains("In the folder: 1 hunter ·") && asked.contains("In use now: 2 hunters"));
        Screens.click(Screens.button(Screens.dialogView(), "Import and restart"));
        // Import and restart hands over to PhoenixActivity for the restart.
        Screens.until(() -> shadowOf(in).peekNextStartedActivity() != null);
        assertEquals(PhoenixActivity.class.getName(),
                shadowOf(in).getNextStartedActivity().getComponent().getClassName());

        // false: at the next start the gate applies the staged save and stops for a notice instead
        // of going on.
        assertFalse(gate());
        assertTrue(Screens.shown(Screens.dialogView()).contains("YOUR SAVE WAS IMPORTED"));
        Screens.click(Screens.button(Screens.dialogView(), "Continue"));
        assertNull(Screens.dialog());
        assertEquals(1, value(system(SaveFolder.local(app))));
        // The replaced save, the one of two hunters, is kept as the only backup.
        File[] kept = SaveFolder.backups(app).listFiles();
        assertEquals(1, kept.length);
        assertEquals(2, value(new File(kept[0], "00126300/data/system")));
        // save_import.txt records where the save came from, and the save_import staging folder is
        // gone once applied.
        assertTrue(AppHome.read(new File(SaveFolder.home(app), "save_import.txt")).contains("Exports"));
        assertFalse(new File(SaveFolder.home(app), "save_import").exists());
    }

    @Test
    public void eventQuestsStagedByExtraImportReachTheSaveAtTheNextStart() throws Exception {
        File storage = Screens.phone(true);
        save(SaveFolder.local(app), 1);
        File quests = new File(storage, "Quests");
        quests.mkdirs();
        Files.write(new File(quests, "quest1").toPath(), new byte[]{9, 9});
        Activity extra = Robolectric.buildActivity(ExtraImportActivity.class).setup().get();
        pick(extra, "Quests");
        // The button appears once the picked folder has been read, so the test waits for it.
        Screens.until(() -> Screens.findButton(Screens.content(extra), "Import and restart") != null);
        Screens.click(Screens.button(Screens.content(extra), "Import and restart"));
        assertEquals(PhoenixActivity.class.getName(),
                shadowOf(extra).getNextStartedActivity().getComponent().getClassName());

        // true: for staged event quests the gate goes straight on, with no notice.
        assertTrue(gate());
        File quest = new File(SaveFolder.extDir(SaveFolder.local(app), "00126300"), "user/quest1");
        // The staged quest replaced the save's own quest1, which held the value 1.
        assertArrayEquals(new byte[]{9, 9}, Files.readAllBytes(quest.toPath()));
        assertFalse(new File(SaveFolder.home(app), "save_import_extra").exists());
    }

    /** A staged import that can't be applied leaves the save as it was and is not tried again. */
    @Test
    public void aFailedImportChangesNothingAndIsNotTriedAgain() throws Exception {
        Screens.phone(true);
        save(SaveFolder.local(app), 2);
        File staged = new File(SaveFolder.home(app), "save_import");
        staged.mkdirs();
        // A staging folder with only an empty "ready" file and no save in it cannot be applied;
        // writeBytes returns true when it wrote.
        assertTrue(SaveActivity.writeBytes(new File(staged, "ready"), new byte[0]));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // applyPending returns the notice as title and text, or null when nothing is staged.
        String[] notice = SaveActivity.applyPending(a);
        assertEquals("THE SAVE WASN'T IMPORTED", notice[0]);
        assertTrue(notice[1], notice[1].contains("Nothing was changed"));
        assertEquals(2, value(system(SaveFolder.local(app))));
        // The staging folder is removed even on failure, so a second call finds nothing and
        // returns null.
        assertFalse(staged.exists());
        assertNull(SaveActivity.applyPending(a));
    }

    /** Export needs a save, and makes a new folder each time instead of writing over one. */
    @Test
    public void exportMakesANewFolderEachTimeAndNeedsASave() throws Exception {
        File storage = Screens.phone(true);
        new File(storage, "Exports").mkdirs();
        Activity none = Robolectric.buildActivity(SaveActivity.class).setup().get();
        // With no save, the button is disabled and the screen says why.
        assertFalse(Screens.button(Screens.content(none), "Choose a folder").isEnabled());
        assertTrue(Screens.shown(Screens.content(none)).contains("no save to export"));

        save(SaveFolder.local(app), 1);
        // An earlier export, holding a two-hunter save, already sits at SUB; the new one goes to
        // "SUB 2" and the old one is left as it was.
        save(new File(storage, "Exports/" + SaveFolder.SUB), 2);
        Activity out = Robolectric.buildActivity(SaveActivity.class).setup().get();
        pick(out, "Exports");
        Screens.until(() -> Screens.shown(Screens.content(out)).contains("Done"));
        assertEquals(2, value(system(new File(storage, "Exports/" + SaveFolder.SUB))));
        assertEquals(1, value(system(new File(storage, "Exports/" + SaveFolder.SUB + " 2"))));
    }

    /** Import takes only a folder with a save; another is refused before anything is asked. */
    @Test
    public void importRefusesAFolderWithoutASave() {
        File storage = Screens.phone(true);
        new File(storage, "Empty").mkdirs();
        Activity in = importing();
        pick(in, "Empty");
        // No dialog is asked: the refusal shows on the screen itself.
        assertNull(Screens.dialog());
        assertTrue(Screens.shown(Screens.content(in)).contains("There is no save in that folder"));
    }

    /** writeBytes replaces a file whole, leaves no temporary behind, and reports a failure without throwing. */
    @Test
    public void writeBytesReplacesWholeAndNeverThrows() throws Exception {
        File f = new File(app.getFilesDir(), "f");
        // The old file is three bytes and the new content one byte, so any byte left from the old
        // content would show.
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        assertTrue(SaveActivity.writeBytes(f, new byte[]{7}));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(f.toPath()));
        assertFalse(new File(app.getFilesDir(), "f.tmp").exists());
        // The parent folder doesn't exist, so the write fails and returns false without throwing.
        assertFalse(SaveActivity.writeBytes(new File(app.getFilesDir(), "missing/f"), new byte[]{7}));
    }
}
