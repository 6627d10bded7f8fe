package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Dump dump = new Dump(false);

    /** A fresh game (g) or update (u) with the bytes at off replaced; the update's NCCH starts at
     *  0x2C00 and the game's at 0x200. */
    private File patched(char which, int off, int... bytes) throws IOException {
        File f = which == 'g' ? Fixtures.game(tmp.newFile()) : Fixtures.update(tmp.newFile());
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(off);
            for (int b : bytes) raf.write(b);
        }
        return f;
    }

    private Dump.Ncch find(File f) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            return dump.find(raf);
        }
    }

    private String refusal(File f) {
        return assertThrows(Dump.Problem.class, () -> find(f)).getMessage();
    }

    /** BLZ: stored bytes stay, literals and an overlapping reference are decoded backwards; bad
     *  footers and references that reach past the end are refused. */
    @Test
    public void blz() throws Exception {
        byte[] in = {'Z', 0, (byte) 0xF0, 'a', 'b', 'c', 0x10, 14, 0, 0, 8, 7, 0, 0, 0};
        assertEquals("Z" + "abc".repeat(7), new String(Dump.blz(in), StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> Dump.blz(new byte[7]));
        in[10] = 7;
        assertThrows(IOException.class, () -> Dump.blz(in));
        in[10] = 8;
        in[7] = 16;
        assertThrows(IOException.class, () -> Dump.blz(in));
        in[7] = 14;
        in[1] = 1;
        assertThrows(IOException.class, () -> Dump.blz(in));
    }

    /** The NCCH is found in an NCSD's first partition and in a .cia's content 0, which gives
     *  the TMD's title and version; an empty partition, an unknown signature, an encrypted or
     *  missing content 0 are refused. */
    @Test
    public void findsTheNcchInAnNcsdAndACia() throws Exception {
        Dump.Ncch g = find(Fixtures.game(tmp.newFile()));
        assertEquals(0x200, g.base);
        assertEquals(0x0004000000126300L, g.programId);
        assertEquals(0xA00, g.exefsOffset);
        assertTrue(g.noCrypto && !g.cia);
        Dump.Ncch u = find(Fixtures.update(tmp.newFile()));
        assertEquals(0x2C00, u.base);
        assertEquals(0x0004000E00126300L, u.ciaTitleId);
        assertEquals(1072, u.ciaVersion);
        assertTrue(u.cia);
        assertEquals("The game's partition is empty.", refusal(patched('g', 0x124, 0)));
        assertEquals("This .cia is not one the app knows.", refusal(patched('u', 0x20C3, 9)));
        assertTrue(refusal(patched('u', 0x2BCB, 1)).startsWith("The .cia is encrypted"));
        assertEquals("The .cia has no game content.", refusal(patched('u', 0x2BC9, 1)));
        assertEquals("This is not a 3DS game.", refusal(patched('g', 0x300, 0)));
    }

    /** Only the known titles count, by their high word as game or update. */
    @Test
    public void describe() throws Exception {
        assertEquals("game", dump.describe(Fixtures.game(tmp.newFile())));
        assertEquals("update", dump.describe(Fixtures.update(tmp.newFile())));
        assertNull(dump.describe(patched('g', 0x319, 0x77)));
        assertNull(dump.describe(tmp.newFile()));
    }

    /** Each fault of the game or its update stops prepare with its own message. */
    @Test
    public void prepareRefusals() throws Exception {
        Object[][] cases = {
                {'g', 0x38F, 0, "The game or its update is encrypted"},
                {'u', 0x2D18, 0, 0xD7, 0x11, "The port doesn't run it yet"},
                {'g', 0x31E, 0x0E, "The game is not "},
                {'u', 0x2D1E, 0, "The second file is not an update"},
                {'u', 0x2D19, 0x61, "The update is not this game's"},
                {'u', 0x2D81, 0, "The update has no exheader."},
                {'u', 0x3600, 0x78, "The update has no code."},
                {'u', 0x380D, 0, "The update's code is damaged."},
                {'u', 0x360D, 2, "The ExeFS is damaged."},
                {'u', 0x2DA4, 0, "The game has no ExeFS."},
        };
        File lane = tmp.newFolder();
        for (Object[] c : cases) {
            int[] bytes = new int[c.length - 3];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (int) c[i + 2];
            File changed = patched((char) c[0], (int) c[1], bytes);
            File g = c[0].equals('g') ? changed : Fixtures.game(tmp.newFile());
            File u = c[0].equals('u') ? changed : Fixtures.update(tmp.newFile());
            String message = assertThrows(Dump.Problem.class, () -> dump.prepare(g, u, lane)).getMessage();
            assertTrue(message, message.contains((String) c[c.length - 1]));
        }
        File cut = Fixtures.update(tmp.newFile());
        try (RandomAccessFile raf = new RandomAccessFile(cut, "rw")) {
            raf.setLength(0x3000);
        }
        assertEquals("The file ends too early (a copy cut short?).", assertThrows(Dump.Problem.class,
                () -> dump.prepare(Fixtures.game(tmp.newFile()), cut, lane)).getMessage());
        assertArrayEquals(new String[0], lane.list());
    }
}
