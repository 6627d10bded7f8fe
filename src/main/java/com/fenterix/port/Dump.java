package com.fenterix.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Prepares Monster Hunter 4 Ultimate from the user's own decrypted copy
 * of the game and of its update: it reads the parts it needs straight
 * from the .3ds/.cci/.cxi/.cia files and writes the update's exheader,
 * decompressed code and icon.
 *
 * Nothing of the game travels with the port.
 */
final class Dump {

    private final boolean es;

    Dump(boolean es) { this.es = es; }

    private String t(String spanish, String english) {
        return es ? spanish : english;
    }

    // Low 32 bits of the program ID
    static final long USA  = 0x00126300L;  // MH4U, America
    static final long EUR  = 0x00126100L;  // MH4U, Europe
    static final long MH4G = 0x0011D700L;  // MH4G, Japan
    /** NCCH media unit: 0x200 bytes. */
    private static final int MU = 0x200;

    // ------------------------------------------------------------
    // binary readers (little-endian, as on the 3DS)
    // ------------------------------------------------------------
    private static long le32(byte[] b, int o) {
        // Built as a long so that bit 31 does not sign-extend.
        return (b[o] & 0xFFL) | (b[o+1] & 0xFFL) << 8
             | (b[o+2] & 0xFFL) << 16 | (b[o+3] & 0xFFL) << 24;
    }
    private static long le64(byte[] b, int o) {
        return le32(b, o) | le32(b, o+4) << 32;
    }
    /** Big-endian (the .cia's TMD is big-endian). */
    private static long be32(byte[] b, int o) {
        return (b[o] & 0xFFL) << 24 | (b[o+1] & 0xFFL) << 16
             | (b[o+2] & 0xFFL) << 8 | (b[o+3] & 0xFFL);
    }
    private static int be16(byte[] b, int o) {
        return (b[o] & 0xFF) << 8 | (b[o+1] & 0xFF);
    }
    private static long be64(byte[] b, int o) {
        return be32(b, o) << 32 | be32(b, o+4);
    }
    private static long align(long x, long to) { return (x + to - 1) / to * to; }

    private static boolean magic(byte[] b, int off, String s) {
        for (int i = 0; i < 4; i++) if (b[off+i] != s.charAt(i)) return false;
        return true;
    }

    private byte[] read(RandomAccessFile raf, long off, int len) throws Problem {
        try {
            // The range is checked first so that a short file gets its own message and not just a
            // failed readFully.
            if (off < 0 || off + len > raf.length())
                throw new Problem(t("El archivo termina antes de tiempo (¿una copia cortada?).", "The file ends too early (a copy cut short?)."));
            byte[] b = new byte[len];
            raf.seek(off);
            raf.readFully(b);
            return b;
        } catch (IOException e) {
            throw new Problem(t("No se pudo leer el archivo.", "The file could not be read."));
        }
    }

    // ------------------------------------------------------------
    // NCCH: where each part is inside the NCSD/CIA
    // ------------------------------------------------------------
    static final class Ncch {
        long base;          // where it starts inside the file
        long programId;
        int  exheaderSize;
        long exefsOffset, exefsSize;
        long romfsOffset, romfsSize;
        boolean noCrypto;   // NoCrypto bit of the flags
        /** Set if it comes from a .cia, with the TMD's title ID and version. */
        boolean cia;
        long    ciaTitleId;
        int     ciaVersion;
    }

    /**
     * Finds the game's NCCH inside a .cci or .3ds (NCSD: first
     * partition = Application), in the header itself if it is a
     * loose .cxi/.ncch, or in the game content of a .cia.
     */
    Ncch find(RandomAccessFile raf) throws Problem {
        byte[] h = read(raf, 0, 0x200);
        if (magic(h, 0x100, "NCSD")) {
            // partition 0 (Application): offset in media units
            long poff = le32(h, 0x120) * MU;
            if (le32(h, 0x124) == 0) // size 0
                throw new Problem(t("La partición del juego está vacía.", "The game's partition is empty."));
            return ncchAt(raf, poff);
        }
        if (magic(h, 0x100, "NCCH")) return ncchAt(raf, 0);
        // .cia: header, certificates (size at +0x08), ticket (+0x0C) and
        // TMD (+0x10), each 64-byte aligned; the contents follow the TMD.
        if (le32(h, 0x00) == 0x2020) {
            // Each section starts on a 64-byte boundary; a header size of 0x2020, for example,
            // puts the certificates at 0x2040.
            long tmdOff = align(
                    align(align(le32(h, 0x00), 64) + le32(h, 0x08), 64) + le32(h, 0x0C), 64);
            int tmdSize = (int) le32(h, 0x10);
            long contentOff = align(tmdSize + tmdOff, 64);
            byte[] tmd = read(raf, tmdOff, tmdSize);
            // The TMD header follows the signature, whose size depends on its type.
            int sigSize;
            switch ((int) be32(tmd, 0)) {
                // Each size leaves out the 4-byte type field, which is why the offsets used below
                // are 4 past the TMD header's own.
                case 0x00010000: case 0x00010003: sigSize = 0x200 + 60; break; // RSA4096
                case 0x00010001: case 0x00010004: sigSize = 0x100 + 60; break; // RSA2048
                case 0x00010002: case 0x00010005: sigSize = 0x03C + 64; break; // ECDSA
                default: throw new Problem(t("Este .cia no es uno que la app conozca.", "This .cia is not one the app knows."));
            }
            // Offsets counted from the end of the signature: title ID,
            // title version, content count and the content chunk records.
            int hdr = sigSize;
            long titleId = be64(tmd, hdr + 0x50);
            int tver = be16(tmd, hdr + 0xA0);
            int contentCount = be16(tmd, hdr + 0xA2);
            int chunks = hdr + 0x9C8;
            // content chunk, 0x30 bytes each: index at +4, type at +6, size at +8
            long coff = contentOff;
            for (int i = 0; i < contentCount; i++) {
                int r = chunks + i * 0x30;
                // Records that fall outside the bytes read for the TMD end the search, and the
                // missing-content error follows.
                if (r + 0x10 > tmd.length) break;
                int index = be16(tmd, r + 4), type = be16(tmd, r + 6);
                long size = be64(tmd, r + 8);
                if (index == 0) {
                    if ((type & 1) != 0)
                        throw new Problem(t("El .cia está cifrado: tiene que ser una copia descifrada, la tuya.", "The .cia is encrypted: it has to be a decrypted copy of your own."));
                    Ncch n = ncchAt(raf, coff);
                    n.cia = true; n.ciaTitleId = titleId; n.ciaVersion = tver;
                    return n;
                }
                // Contents ahead of index 0 in record order are skipped by their sizes to reach
                // its offset.
                coff += size; // the following contents go one after the other
            }
            throw new Problem(t("El .cia no tiene contenido del juego.", "The .cia has no game content."));
        }
        throw new Problem(t("No es un juego de 3DS (.3ds, .cci, .cxi o .cia).",
                            "This is not a 3DS game (.3ds, .cci, .cxi or .cia)."));
    }

    private Ncch ncchAt(RandomAccessFile raf, long off) throws Problem {
        byte[] h = read(raf, off, 0x200);
        if (!magic(h, 0x100, "NCCH"))
            throw new Problem(t("No es un juego de 3DS.", "This is not a 3DS game."));
        Ncch n = new Ncch();
        n.base = off;
        n.programId = le64(h, 0x118);
        n.exheaderSize = (int) le32(h, 0x180);
        // Media unit shifted by flags byte 6: 0 gives 0x200, 1 gives 0x400.
        long u = (long) MU << (h[0x18E] & 0xFF); // content unit size
        n.exefsOffset = le32(h, 0x1A0) * u; n.exefsSize = le32(h, 0x1A4) * u;
        n.romfsOffset = le32(h, 0x1B0) * u; n.romfsSize = le32(h, 0x1B4) * u;
        n.noCrypto = (h[0x18F] & 4) != 0;
        return n;
    }

    /** File inside ExeFS (up to 10 entries, 8-char names); null if absent. */
    byte[] exefsFile(RandomAccessFile raf, Ncch n, String want) throws Problem {
        if (n.exefsSize < MU) throw new Problem(t("El juego no tiene ExeFS.", "The game has no ExeFS."));
        byte[] hdr = read(raf, n.base + n.exefsOffset, MU);
        for (int i = 0; i < 10; i++) {
            int e = i * 16;
            // Names are padded with zeros up to 8 bytes and have no terminator when all 8 are
            // used.
            int len = 0; while (len < 8 && hdr[e+len] != 0) len++;
            String name = new String(hdr, e, len, StandardCharsets.US_ASCII);
            long off = le32(hdr, e + 8), size = le32(hdr, e + 12);
            // Empty slots are skipped even if they carry a name.
            if (size == 0) continue;
            if (name.equals(want)) {
                // File offsets count from the end of the 0x200-byte ExeFS header, so the file has
                // to end within exefsSize.
                if (off + MU + size > n.exefsSize)
                    throw new Problem(t("El ExeFS está dañado.", "The ExeFS is damaged."));
                return read(raf, n.base + n.exefsOffset + MU + off, (int) size);
            }
        }
        // A missing file gives null, whereas a missing ExeFS throws.
        return null;
    }

    /**
     * 3DS code decompression (BLZ, decoded backwards from the end).
     * The compressed data carries an 8-byte footer. A flags bit of
     * 0 = byte copied, 1 = (length,offset) pair.
     */
    static byte[] blz(byte[] a) throws IOException {
        int len = a.length;
        if (len < 8) throw new IOException("blz");
        long sa = le32(a, len - 8), sb = le32(a, len - 4);
        int hdrLen   = (int) (sa & 0xFFFFFF);
        int footstart = (int) (sa >>> 24);
        // The footer length must be 8 to 0xB and lie inside the compressed part, which itself must
        // fit in the array; otherwise the data is rejected before anything is allocated.
        if (footstart < 8 || footstart > 0xB || hdrLen < footstart || hdrLen > len)
            throw new IOException("blz footer");
        // The footer's second word is how many bytes decoding adds, so the output is the input
        // length plus that.
        int expLen = (int) (len + sb);
        byte[] out = new byte[expLen];
        // Bytes below stop are stored uncompressed and are never touched by the loop, so the whole
        // input is copied first and the output is filled from its end downward.
        System.arraycopy(a, 0, out, 0, len);
        int inPos = len - footstart, outPos = expLen;
        // Only the last hdrLen bytes, footer included, are compressed; decoding ends when input
        // reaches this point.
        int stop = len - hdrLen;
        while (inPos > stop) {
            int flags = a[--inPos] & 0xFF;
            for (int n = 0; n < 8; n++) {
                if ((flags & 0x80) == 0) {
                    if ((inPos - stop) < 1 || (outPos - stop) < 1) throw new IOException("blz literal");
                    out[--outPos] = a[--inPos];
                } else {
                    if ((inPos - stop) < 2) throw new IOException("blz reference");
                    int A = a[--inPos] & 0xFF, B = a[--inPos] & 0xFF;
                    int count = (A >> 4) + 3;
                    // Worked example: A=0x23, B=0x10 gives count 2+3 = 5 and disp (0x3 << 8 |
                    // 0x10) + 3 = 0x313, measured upward from the current output position.
                    int disp  = (((A & 0xF) << 8) | B) + 3;
                    // A reference may only read bytes already written above outPos and may not
                    // write below stop.
                    if ((outPos - stop) < count || outPos + disp > expLen)
                        throw new IOException("blz reference");
                    // Copy one byte at a time, because a reference may overlap the bytes it is
                    // still writing; with disp 3 and count 5, the last three bytes repeat.
                    for (int i = 0; i < count; i++) { outPos--; out[outPos] = out[outPos + disp]; }
                }
                flags = (flags << 1) & 0xFF;
                // Input can run out partway through a flags byte; the remaining flag bits are
                // ignored.
                if (inPos <= stop) break;
            }
        }
        return out;
    }

    // ------------------------------------------------------------
    // detection (for the UI)
    // ------------------------------------------------------------
    /** "game" for the MH4U/MH4G base game, "update" for its update, else null. */
    String describe(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            Ncch n = find(raf);
            boolean mh = (n.programId & 0xFFFFFFFFL) == USA
                      || (n.programId & 0xFFFFFFFFL) == EUR
                      || (n.programId & 0xFFFFFFFFL) == MH4G;
            // The high word tells the two apart: 0x00040000 for an application, 0x0004000E for an
            // update.
            if (n.programId >>> 32 == 0x00040000L && mh) return "game";
            if (n.programId >>> 32 == 0x0004000EL && mh) return "update";
        } catch (Exception ignored) { }
        return null;
    }

    static final class Problem extends Exception {
        Problem(String msg) { super(msg); }
    }

    /**
     * Checks the game and its update and writes the update's exheader,
     * code and icon into outDir, along with source.txt and info.txt.
     */
    void prepare(File game, File update, File outDir) throws Problem {
        try (RandomAccessFile g = new RandomAccessFile(game, "r");
             RandomAccessFile u = new RandomAccessFile(update, "r")) {

            Ncch og = find(g), ou = find(u);
            if (!og.noCrypto || !ou.noCrypto)
                throw new Problem(t("El juego o su actualización están cifrados: tienen que ser copias descifradas, las tuyas.",
                                    "The game or its update is encrypted: they have to be decrypted copies of your own."));
            long base = og.programId & 0xFFFFFFFFL;
            long upd  = ou.programId & 0xFFFFFFFFL;
            // MH4G is checked before the title checks so that it gets its own message instead of
            // "not MH4U".
            if (base == MH4G || upd == MH4G)
                throw new Problem(t("Esto es Monster Hunter 4G (Japón). El port todavía no lo corre: su código es distinto del de MH4U y las herramientas aún no tienen sus direcciones, así que no pueden hacer su librería. Usa MH4U (América o Europa) con su actualización.",
                                    "This is Monster Hunter 4G (Japan). The port doesn't run it yet: its code differs from MH4U's and the tools don't have its addresses yet, so they can't make its library. Use MH4U (America or Europe) with its update."));
            if ((og.programId >>> 32) != 0x00040000L || (base != USA && base != EUR))
                throw new Problem(t("El juego no es Monster Hunter 4 Ultimate.", "The game is not Monster Hunter 4 Ultimate."));
            if ((ou.programId >>> 32) != 0x0004000EL)
                throw new Problem(t("El segundo archivo no es una actualización: tiene que ser el .cia de la actualización 1.3.0.",
                                    "The second file is not an update: it has to be the 1.3.0 update's .cia."));
            if (upd != base)
                throw new Problem(t("La actualización no es de este juego: tienen que ser de la misma región.",
                                    "The update is not this game's: they have to be of the same region."));

            // Final code: the decompressed one from the update.
            if (ou.exheaderSize == 0) throw new Problem(t("La actualización no tiene exheader.", "The update has no exheader."));
            // The exheader sits right after the 0x200-byte NCCH header; 0x800 bytes are read
            // whatever exheaderSize says.
            byte[] exh = read(u, ou.base + MU, 0x800);     // the exheader follows the NCCH header
            byte[] code = exefsFile(u, ou, ".code");
            if (code == null) throw new Problem(t("La actualización no tiene código.", "The update has no code."));
            // Bit 0 of the exheader's flags: the .code is compressed.
            if ((exh[13] & 1) != 0) {
                try { code = blz(code); }
                catch (IOException e) { throw new Problem(t("El código de la actualización está dañado.", "The update's code is damaged.")); }
            }
            byte[] icon = exefsFile(u, ou, "icon");

            outDir.mkdirs();
            write(new File(outDir, "exheader.bin"), exh);
            write(new File(outDir, "code.bin"), code);
            if (icon != null) write(new File(outDir, "icon.bin"), icon);
            else new File(outDir, "icon.bin").delete();
            // RomFS output from an earlier run is removed.
            new File(outDir, "romfs.bin").delete();
            new File(outDir, "update_romfs.bin").delete();
            write(new File(outDir, "source.txt"),
                  ("base=" + game.getAbsolutePath() + "\nupdate=" + update.getAbsolutePath() + "\n")
                     .getBytes(StandardCharsets.UTF_8));
            write(new File(outDir, "info.txt"),
                  String.format(
                    "base game     : program %016X\n"
                  + "update        : title %016X, version %d\n"
                  + "input base  : %s, %d bytes\n"
                  + "input update: %s, %d bytes\n",
                    og.programId, ou.programId, ou.ciaVersion,
                    game.getAbsolutePath(), game.length(),
                    update.getAbsolutePath(), update.length()
                  ).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Problem(t("No se pudieron leer los archivos del juego: ", "The game's files could not be read: ") + e.getMessage());
        }
    }

    private static void write(File f, byte[] b) throws IOException {
        // Each file is written to a temporary name first, so an interrupted write never leaves a
        // partial file under the final name.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(b); }
        // The old file is deleted first, since renameTo may fail when the target exists.
        f.delete();
        if (!tmp.renameTo(f)) throw new IOException(f.getName());
    }

}
