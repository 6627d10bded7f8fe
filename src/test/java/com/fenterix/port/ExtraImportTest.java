/*
 * Builds a phone storage with an emulator's quest files and two DLC .cia files, then drives
 * ExtraImportActivity through its folder chooser. Picking the folder with the European DLC shows a
 * refusal and copies nothing; picking the emulator's folder lists the quests and the DLC, and
 * pressing import starts PhoenixActivity with this process's pid. The test then checks that the
 * DLC's content and TMD landed under the app's own sdmc title folder and that the quests were
 * staged with a ready marker. The .cia helper reuses ncch, so the copied .app can be compared byte
 * for byte.
 */
package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExtraImportTest {
    /**
     * With no certificates and no ticket, the TMD sits at the 0x2020 header rounded up to 64,
     * 0x2040; its body follows the RSA-2048 signature block of 0x140 bytes. TMD_SIZE adds 0x9C4 of
     * body and one 48-byte content chunk: 0xB34 in all, so the TMD ends at 0x2B74 and the content
     * starts at the next 64-byte boundary, 0x2B80.
     */
    private static final int TMD = 0x2040, BODY = TMD + 0x140, TMD_SIZE = 0x140 + 0x9C4 + 48, APP = 0x2B80;

    /** The DLC's one content: an NCCH not encrypted, with a RomFS of 9 media units at unit 1. */
    private static byte[] ncch() {
        // Ten units of 0x200 bytes, so the RomFS at unit 1 with 9 units ends exactly at the end of
        // the buffer.
        ByteBuffer b = ByteBuffer.allocate(10 * 0x200).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0x100, "NCCH".getBytes()).put(0x18F, (byte) 4).putInt(0x1B0, 1).putInt(0x1B4, 9);
        return b.array();
    }

    /** A decrypted .cia: header (no certificates, no ticket, content 0 present), a TMD signed
     *  RSA-2048 with one content chunk, and the content on the next 64-byte boundary. */
    private static void cia(File file, long title) throws IOException {
        byte[] app = ncch();
        ByteBuffer b = ByteBuffer.allocate(APP + app.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header size goes at 0, the TMD size at 0x10, and 0x80 at 0x20 sets the top bit of
        // the content index bitmap, which marks content 0 as present.
        b.putInt(0, 0x2020).putInt(0x10, TMD_SIZE).put(0x20, (byte) 0x80).put(APP, app);
        // TMD fields are big-endian, so the order switches here: the signature type, the title id,
        // a content count of 1 and the first chunk's size.
        b.order(ByteOrder.BIG_ENDIAN).putInt(TMD, 0x00010004).putLong(BODY + 0x4C, title)
                .putShort(BODY + 0x9E, (short) 1).putLong(BODY + 0x9C4 + 8, app.length);
        // The azahar and eu folders do not exist yet on the fresh storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
    }

    /**
     * Waits for the outcome text because later assertions read the screen right after the choice.
     */
    private static void choose(ExtraImportActivity a, String folder, String outcome) {
        Screens.click(Screens.button(Screens.content(a), "Choose a folder"));
        Screens.click(Screens.button(Screens.dialogView(), folder));
        Screens.click(Screens.button(Screens.dialogView(), "Use this folder"));
        Screens.until(() -> Screens.shown(Screens.content(a)).contains(outcome));
    }

    @Test
    public void questsAndDlcFromAnEmulatorAreImportedAndTheAppRestarts() throws IOException {
        File sd = Screens.phone(true);
        Context app = RuntimeEnvironment.getApplication();
        String z = SaveFolder.ZEROS;
        File user = new File(sd, "azahar/sdmc/Nintendo 3DS/" + z + "/" + z + "/extdata/00000000/00001263/user");
        SaveFolderTest.put(new File(user, "quest1"), "q1");
        SaveFolderTest.put(new File(user, "quest2"), "q2");
        // Both DLCs share the high word 0004008C; the eu copy differs only in its low word, which
        // the screen reports as the European game's.
        cia(new File(sd, "azahar/dlc.cia"), 0x0004008C00126300L);
        cia(new File(sd, "eu/dlc.cia"), 0x0004008C00126100L);
        new File(SaveFolder.extDir(SaveFolder.local(app), "00126300"), "user").mkdirs();
        ExtraImportActivity a = Robolectric.buildActivity(ExtraImportActivity.class,
                new Intent(app, ExtraImportActivity.class)).setup().get();

        // The first choice is refused in the same activity; the second choice below must still
        // work after it.
        choose(a, "eu", "That DLC is for the European game");
        assertTrue(Screens.shown(Screens.content(a)).contains("Nothing was copied."));

        choose(a, "azahar", "Going on copies them");
        String shown = Screens.shown(Screens.content(a));
        assertTrue(shown, shown.contains("2 quest files found (quest1, quest2). DLC: 0004008C00126300 (1 contents"));
        Screens.click(Screens.button(Screens.content(a), "Import and restart"));
        // The restart comes only after the import finishes, so the test polls for a started
        // activity.
        Screens.until(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), again.getIntExtra(PhoenixActivity.EXTRA_PID, -1));
        File dlc = new File(SaveFolder.sdmc(SaveFolder.local(app)), "title/0004008c/00126300/content");
        assertArrayEquals(ncch(), Files.readAllBytes(new File(dlc, "00000000.app").toPath()));
        // The copied TMD is exactly TMD_SIZE bytes long, so the copy stops at the size the header
        // declares and leaves out the content that follows it.
        assertEquals(TMD_SIZE, new File(dlc, "00000000.tmd").length());
        File staged = new File(AppHome.home(app), "save_import_extra");
        assertEquals("q2", AppHome.read(new File(staged, "00126300/quest2")));
        assertTrue(new File(staged, "ready").isFile());
        // The file list is sorted because File.list gives no order; only the two quest files may
        // sit in the staged title folder.
        assertEquals(Arrays.asList("quest1", "quest2"),
                Arrays.asList(new File(staged, "00126300").list()).stream().sorted().toList());
    }
}
