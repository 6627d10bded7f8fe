package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameFolderTest {

    static GameFolderActivity start(boolean change) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameFolderActivity.class)
                .putExtra(GameFolderActivity.EXTRA_CHANGE, change);
        return Robolectric.buildActivity(GameFolderActivity.class, i).setup().get();
    }

    /** Chooses the folder in the app's browser, the way a player does. */
    static void choose(Activity a, File folder) {
        Screens.until(() -> {
            View b = Screens.findButton(Screens.content(a), "Choose folder");
            return b != null && b.isEnabled();
        });
        Screens.click(Screens.button(Screens.content(a), "Choose folder"));
        Screens.click(Screens.button(Screens.dialogView(), folder.getName()));
        Screens.click(Screens.button(Screens.dialogView(), "Use this folder"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static File home() {
        return AppHome.home(RuntimeEnvironment.getApplication());
    }

    /** The job: a folder with the game, its update, the library and a mod is prepared, its mods
     *  copied, launch.txt written, the folder remembered, and the game starts. */
    @Test
    public void chosenFolderIsPreparedAndTheGameStarts() throws Exception {
        File folder = Fixtures.ready(new File(Screens.phone(true), "Games"));
        File mod = new File(folder, "mods/Pack/0004000000126300/romfs/a.txt");
        mod.getParentFile().mkdirs();
        Files.write(mod.toPath(), new byte[]{1, 2});
        GameFolderActivity a = start(false);
        choose(a, folder);
        Screens.until(a::isFinishing);
        assertEquals(GameActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        File game = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
        assertEquals(0x800, new File(game, "exheader.bin").length());
        assertEquals("CODE" + "ABC".repeat(7), read(new File(game, "code.bin")));
        assertEquals("SMDH", read(new File(game, "icon.bin")));
        assertTrue(read(new File(game, "source.txt")).contains("update=" + new File(folder, "update.cia")));
        File user = new File(home(), "user");
        assertArrayEquals(new byte[]{1, 2},
                Files.readAllBytes(new File(user, "load/mods/Pack/romfs/a.txt").toPath()));
        assertEquals("game=" + game + "\ncode=" + new File(folder, GameFolderActivity.LIBRARY)
                + "\nuser=" + user + "\n", read(new File(home(), "launch.txt")));
        assertEquals(folder.getAbsolutePath(), read(new File(home(), "game_folder.txt")).trim());
    }

    /** Each fault of the chosen folder has its own message; building here is offered when only
     *  the library is wrong. */
    @Test
    public void eachFaultOfTheFolderIsTold() throws Exception {
        File storage = Screens.phone(true);
        for (String n : new String[]{"NoUpdate", "NoLibrary", "X86", "Other", "Mixed"})
            Fixtures.ready(new File(storage, n));
        new File(storage, "NoUpdate/update.cia").delete();
        new File(storage, "NoLibrary/" + GameFolderActivity.LIBRARY).delete();
        try (RandomAccessFile f = new RandomAccessFile(new File(storage, "X86/" + GameFolderActivity.LIBRARY), "rw")) {
            f.seek(18);
            f.write(62);
        }
        Fixtures.library(new File(storage, "Other"), "another-build");
        Files.write(new File(storage, "Mixed/" + GameFolderActivity.LIBRARY).toPath(),
                elf("rc_library_id", "another-build"));
        GameFolderActivity a = start(false);
        String[][] cases = {
                {"NoUpdate", "The 1.3.0 update (.cia, decrypted) is missing, beside the game."},
                {"NoLibrary", GameFolderActivity.LIBRARY + " is missing from that folder."},
                {"X86", " is not an Android (arm64) library."},
                {"Other", " is from another version of the app."},
                {"Mixed", " beside it come from different builds"},
        };
        for (String[] c : cases) {
            choose(a, new File(storage, c[0]));
            Screens.until(() -> Screens.shown(Screens.content(a)).contains(c[1]));
            assertEquals(c[0], !c[0].equals("NoUpdate"),
                    Screens.findButton(Screens.content(a), "Build on this phone") != null);
        }
        assertTrue(!new File(home(), "game_folder.txt").exists() && !a.isFinishing());
    }

    /** Change: the chosen folder is only remembered; the next start takes it straight through
     *  the gates to the game. */
    @Test
    public void changedFolderIsUsedAtTheNextStart() throws Exception {
        File folder = Fixtures.ready(new File(Screens.phone(true), "Games"));
        remember(folder);
        GameFolderActivity a = start(false);
        Screens.until(a::isFinishing);
        assertEquals(GameActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Screens.shown(Screens.content(a)).contains("GAME FILES"));
    }

    static void remember(File folder) throws Exception {
        GameFolderActivity a = start(true);
        choose(a, folder);
        Screens.until(() -> Screens.shown(Screens.content(a))
                .contains("Done: it will be used the next time you open the game."));
        assertEquals(folder.getAbsolutePath(), read(new File(home(), "game_folder.txt")).trim());
        assertFalse(a.isFinishing());
    }

    static File put(File folder, String path, int size) throws Exception {
        File f = new File(folder, "mods/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** On each start the manifest removes the mods gone from the game folder, copies changed
     *  ones again, adds new ones (off when not laid out under the title folder) and leaves the
     *  app's own mods alone. */
    @Test
    public void modsFollowTheGameFolderOnEachStart() throws Exception {
        File folder = Fixtures.ready(new File(Screens.phone(true), "Games"));
        File dest = new File(home(), "user/load/mods");
        String t = "/0004000000126300/romfs/a";
        put(folder, "Gone" + t, 1);
        put(folder, "Changed" + t, 1);
        new File(dest, "Own/romfs").mkdirs();
        remember(folder);
        assertTrue(new File(dest, "Gone/romfs/a").exists());
        deleteTree(new File(folder, "mods/Gone"));
        put(folder, "Changed" + t, 3);
        put(folder, "Added/sub/romfs/a", 2);
        GameFolderActivity a = start(false);
        Screens.until(a::isFinishing);
        assertFalse(new File(dest, "Gone").exists());
        assertEquals(3, new File(dest, "Changed/romfs/a").length());
        assertEquals(2, new File(dest, "Added/romfs/a").length());
        assertTrue(new File(dest, "Own/romfs").isDirectory());
        assertTrue(read(new File(dest, "load_order.txt")).contains("# off: Added\n"));
        assertEquals("Added\n", read(new File(dest, GameFolderActivity.FOUND_OFF)));
        String manifest = read(new File(dest, ".from_game_folder"));
        assertTrue(manifest, manifest.matches("Added\t1:2:\\d+\nChanged\t1:3:\\d+\n"));
    }

    /** A mod file that fails to copy (here a link to a file not there yet) leaves the mod out
     *  and is copied at the next start, once it can be, though the signature stays the same. */
    @Test
    public void aModThatFailedToCopyIsCopiedAgain() throws Exception {
        File folder = Fixtures.ready(new File(Screens.phone(true), "Games"));
        File dest = new File(home(), "user/load/mods");
        File romfs = put(folder, "Pack/0004000000126300/romfs/a", 1).getParentFile();
        File later = new File(folder, "later");
        Files.createSymbolicLink(new File(romfs, "b").toPath(), later.toPath());
        remember(folder);
        assertFalse(new File(dest, "Pack/romfs/a").exists());
        Files.write(later.toPath(), new byte[0]);
        later.setLastModified(1000);
        GameFolderActivity a = start(false);
        Screens.until(a::isFinishing);
        assertTrue(new File(dest, "Pack/romfs/b").isFile());
    }

    /** A launch.txt that can't be written is told, and the folder is not accepted. */
    @Test
    public void launchFileThatCantBeWrittenIsTold() throws Exception {
        File folder = Fixtures.ready(new File(Screens.phone(true), "Games"));
        new File(home(), "launch.txt").mkdirs();
        GameFolderActivity a = start(false);
        choose(a, folder);
        Screens.until(() -> Screens.shown(Screens.content(a)).contains("launch.txt"));
        assertTrue(!new File(home(), "game_folder.txt").exists() && !a.isFinishing());
    }

    static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteTree(c);
        f.delete();
    }

    /** A small ELF64 with section headers: null, .dynsym (one symbol named name, in section 3
     *  at 0x2004), .dynstr, and a section at address 0x2000 stored at 128 that holds id. */
    static byte[] elf(String name, String id) {
        ByteBuffer b = ByteBuffer.allocate(0x200).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1}).putShort(18, (short) 183)
                .putLong(40, 0x100).putShort(58, (short) 64).putShort(60, (short) 4);
        b.putInt(88, 1).putShort(94, (short) 3).putLong(96, 0x2004);
        b.put(113, name.getBytes(StandardCharsets.US_ASCII)).put(132, id.getBytes(StandardCharsets.US_ASCII));
        long[][] sections = {{11, 0, 64, 48, 2}, {3, 0, 112, 16, 0}, {1, 0x2000, 128, 64, 0}};
        for (int i = 0; i < 3; i++) {
            int at = 0x140 + i * 64;
            long[] s = sections[i];
            b.putInt(at + 4, (int) s[0]).putLong(at + 16, s[1]).putLong(at + 24, s[2])
                    .putLong(at + 32, s[3]).putInt(at + 40, (int) s[4]);
        }
        return b.array();
    }

    /** The id read from the library's rc_library_id symbol; only that exact name counts, and a
     *  library without section headers has none. */
    @Test
    public void idInsideTheLibrary() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir(), f = new File(dir, GameFolderActivity.LIBRARY);
        Files.write(f.toPath(), elf("rc_library_id", "id-inside"));
        assertEquals("id-inside", GameFolderActivity.idInside(f));
        Files.write(f.toPath(), elf("rc_library_idx", "id-inside"));
        assertEquals("", GameFolderActivity.idInside(f));
        Fixtures.library(dir, "x");
        assertEquals("", GameFolderActivity.idInside(f));
    }
}
