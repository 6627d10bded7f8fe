package com.fenterix.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** Small decrypted game files, made in code and laid out the way Dump reads them. */
final class Fixtures {
    private Fixtures() {
    }

    private static final long GAME = 0x0004000000126300L, UPDATE = 0x0004000E00126300L;

    /**
     * The .code, BLZ-compressed: "CODE" stored as it is, then (read from the end) the 8-byte
     * footer (14 bytes compressed, 8 of footer, 7 bytes more when decoded), flags 0x10, three
     * literals and one reference of 18 bytes 3 back; it decodes to "CODE" and "ABC" 7 times.
     */
    private static final byte[] CODE = {'C', 'O', 'D', 'E', 0, (byte) 0xF0, 'A', 'B', 'C', 0x10, 14, 0, 0, 8, 7, 0, 0, 0};

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** An NCCH, not encrypted: header, exheader (code compressed, the title id at 0x200) and an
     *  ExeFS at 0xA00 with the .code and an icon. */
    private static byte[] ncch(long id) {
        ByteBuffer b = le(0xE00);
        b.put(0x100, ascii("NCCH")).putLong(0x118, id).putInt(0x180, 0x400).put(0x18F, (byte) 4)
                .putInt(0x1A0, 5).putInt(0x1A4, 2);
        b.put(0x20D, (byte) 1).putLong(0x400, id);
        b.put(0xA00, ascii(".code")).putInt(0xA0C, CODE.length);
        b.put(0xA10, ascii("icon")).putInt(0xA18, 0x20).putInt(0xA1C, 4);
        b.put(0xC00, CODE).put(0xC20, ascii("SMDH"));
        return b.array();
    }

    private static File write(File file, byte[] b) {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** A .3ds: an NCSD whose first partition, at 0x200, is the game's NCCH. */
    static File game(File file) {
        ByteBuffer b = le(0x1000);
        b.put(0x100, ascii("NCSD")).putInt(0x120, 1).putInt(0x124, 7).put(0x200, ncch(GAME));
        return write(file, b.array());
    }

    /** A .cia of the update: header, certificates, ticket, a TMD signed RSA2048 with one content
     *  (index 0, not encrypted) and that content, the update's NCCH. */
    static File update(File file) {
        byte[] n = ncch(UPDATE);
        int tmd = 0x20C0, hdr = 0x13C, tmdSize = hdr + 0x9C8 + 0x30, content = (tmd + tmdSize + 63) & ~63;
        ByteBuffer b = le(content + n.length);
        b.putInt(0, 0x2020).putInt(8, 0x20).putInt(0xC, 0x10).putInt(0x10, tmdSize).put(content, n);
        b.order(ByteOrder.BIG_ENDIAN).putInt(tmd, 0x00010004).putLong(tmd + hdr + 0x50, UPDATE)
                .putShort(tmd + hdr + 0xA0, (short) 1072).putShort(tmd + hdr + 0xA2, (short) 1)
                .putLong(tmd + hdr + 0x9C8 + 8, n.length);
        return write(file, b.array());
    }

    /** An arm64 ELF header as the code library, and its .id beside it. */
    static void library(File folder, String id) {
        ByteBuffer b = le(64);
        b.put(0, new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1}).putShort(16, (short) 3).putShort(18, (short) 183);
        write(new File(folder, GameFolderActivity.LIBRARY), b.array());
        write(new File(folder, GameFolderActivity.ID), ascii(id));
    }

    /** A folder with the game, its update and the library this app wants. */
    static File ready(File folder) {
        game(new File(folder, "game.3ds"));
        update(new File(folder, "update.cia"));
        library(folder, GameFolderActivity.wantedId(RuntimeEnvironment.getApplication()));
        return folder;
    }
}
