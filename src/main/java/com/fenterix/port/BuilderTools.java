/*
 * Installs the APK builder's toolchain under the app's files folder: a pinned Python and Zig, plus
 * the builder scripts that ship inside the APK as an asset. ensure is the entry point. It
 * refreshes the scripts, then handles each tool with no matching marker: it downloads the tool
 * into a resumable .part file and checks its exact length and SHA-256. It then unpacks into a
 * sibling ".new" folder, writes the marker there and renames that folder into place. The marker
 * text (name, version, hash) is all that installed compares, so changing a pin forces a fresh
 * install. Progress gets step reports and is polled for cancellation, which surfaces as Cancelled.
 */
package com.fenterix.port;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The tools the APK builder needs - a Python and the Zig compiler - and its own
 * scripts, and how to fetch them.
 *
 * Every tool is pinned - a version, a URL and a SHA-256. The download is
 * resumable and cleans up after itself.
 */
final class BuilderTools {
    /** One fetched tool, and the file that says what it is. */
    static final class Tool {
        /**
         * name is both the tool's folder under root and the stem of its .part file; name, version
         * and sha256 together make up the marker text.
         */
        final String name, version, url, sha256;
        final long size;

        Tool(String name, String version, String url, String sha256, long size) {
            this.name = name;
            this.version = version;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /**
     * 200 MiB (209,715,200 bytes), the sum of the two per-tool unpack estimates below (170 + 30
     * MiB).
     */
    static final long INSTALLED_SIZE = 200L << 20;

    /** The Python of python.org, as a tarball for aarch64 Android. */
    static final Tool PYTHON = new Tool("python", "3.14.9",
            "https://www.python.org/ftp/python/3.14.9/python-3.14.9-aarch64-linux-android.tar.gz",
            "e2601ffefb36bd34f49e8743d7ba3dad793bb4478fe879d45773311868b85cc5", 22971453L);

    /** Zig from PyPI, as a wheel. */
    static final Tool ZIG = new Tool("zig", "0.13.0",
            "https://files.pythonhosted.org/packages/b8/d9/d5e808cbfa20d6b566c27f3445fea30b5ec86d7b45dad237fdc7a8754f53/"
                    + "ziglang-0.13.0-py3-none-manylinux_2_17_aarch64.manylinux2014_aarch64.musllinux_1_1_aarch64.whl",
            "5714a4d46f9246ba6180a0930e23df2bc8bc26e62b5fe0dc798b4afca1903308", 77819666L);

    static final Tool[] DOWNLOADS = {PYTHON, ZIG};
    /**
     * Rough unpacked sizes, added to the download size in toInstall; 170L << 20 is 178,257,920
     * bytes.
     */
    private static final long ZIG_INSTALLED = 170L << 20;
    private static final long PYTHON_INSTALLED = 30L << 20;

    private BuilderTools() {
    }

    /** The builder's whole folder. */
    static File root(Context c) {
        // Everything the builder writes lives under the app-private files folder, so used() can
        // measure the whole install with one sizeOf call.
        return new File(c.getFilesDir(), "builder");
    }

    /**
     * The marker file sits directly inside this folder, so replacing the folder replaces the
     * marker with it.
     */
    static File dir(Context c, Tool t) {
        return new File(root(c), t.name);
    }

    static File scripts(Context c) {
        return new File(root(c), "scripts");
    }

    static File python(Context c) {
        return dir(c, PYTHON);
    }

    static File zig(Context c) {
        // The ziglang/ prefix is stripped on unpack, so the wheel's ziglang/zig ends up as zig/zig
        // here.
        return new File(dir(c, ZIG), "zig");
    }

    static File zigLib(Context c) {
        return new File(dir(c, ZIG), "lib");
    }

    /**
     * Shared by tools and scripts; what it holds is compared as trimmed text.
     */
    private static File mark(File f) {
        return new File(f, ".installed");
    }

    /** Whether the marker names exactly the pinned tool. */
    static boolean installed(Context c, Tool t) {
        // readText yields "" for a missing or unreadable marker, so that case, a half unpack and a
        // changed pin all read as not installed.
        return (t.name + " " + t.version + " " + t.sha256).equals(readText(mark(dir(c, t))));
    }

    /** The download still missing, counting any .part from an earlier try. */
    static long toDownload(Context c) {
        // Example: Zig missing with a 30,000,000-byte .part adds 77,819,666 − 30,000,000 =
        // 47,819,666. A missing .part has length 0, and one longer than the pin is clamped so it
        // adds nothing.
        long missing = 0;
        for (Tool t : DOWNLOADS)
            if (!installed(c, t))
                missing += t.size - Math.max(0, Math.min(t.size, part(c, t).length()));
        return missing;
    }

    /** The space the missing tools take: the download plus an estimate of what it unpacks to. */
    static long toInstall(Context c) {
        long needed = 0;
        for (Tool t : DOWNLOADS)
            if (!installed(c, t))
                needed += t.size + (t == ZIG ? ZIG_INSTALLED : PYTHON_INSTALLED);
        return needed;
    }

    static long used(Context c) {
        return sizeOf(root(c));
    }

    private static File part(Context c, Tool t) {
        return new File(new File(root(c), "downloads"), t.name + ".part");
    }

    /**
     * Makes the builder ready. Unpacks into a neighbour folder, writes the marker
     * there and only then renames it into place, so a killed unpack never leaves
     * a half tree that carries the marker.
     */
    static void ensure(Context c, Progress p) throws IOException {
        root(c).mkdirs();
        // Runs on every call, before and regardless of the tools' state.
        unpackScripts(c);
        for (Tool t : DOWNLOADS) {
            if (installed(c, t))
                continue;
            long t0 = System.currentTimeMillis();
            // Taken before download so the log can tell freshly fetched bytes from those left by
            // an earlier try.
            long had = part(c, t).length();
            File archive = download(c, t, p);
            long t1 = System.currentTimeMillis();
            // Subtraction binds tighter than >>, so this is (size − had) in MiB: with nothing left
            // over, 77,819,666 >> 20 logs 74 MB.
            p.log(t.name + " " + t.version + ": " + (t.size - had >> 20) + " MB downloaded in "
                    + ((t1 - t0) / 1000) + " s"
                    + (had > 0 ? " (" + (had >> 20) + " MB were already here)" : "") + ", SHA-256 checked");
            File target = dir(c, t);
            File tmp = new File(root(c), t.name + ".new");
            // Clears a ".new" folder left by a killed earlier run so no stale files mix into this
            // unpack.
            deleteTree(tmp);
            tmp.mkdirs();
            p.step("unpack:" + t.name, 0, 1);
            if (t == PYTHON)
                unpackPython(archive, tmp, p);
            else
                unpackZig(archive, tmp, p);
            // The marker is written before the rename, so the final folder only ever appears with
            // its marker already complete.
            writeText(mark(tmp), t.name + " " + t.version + " " + t.sha256);
            // Clears the old tree, including a half one without a marker, so the rename has a free
            // name to move onto.
            deleteTree(target);
            if (!tmp.renameTo(target))
                throw new IOException("can't move " + tmp + " to " + target);
            // The download is not kept once it is unpacked.
            archive.delete();
            p.step("unpack:" + t.name, 1, 1);
            p.log(t.name + ": unpacked in " + ((System.currentTimeMillis() - t1) / 1000) + " s, "
                    + (sizeOf(target) >> 20) + " MB");
        }
    }

    /**
     * The scripts travel inside the APK and come out here. The stamp is the
     * update time and version name of the installed package; when it differs
     * from the one on the folder, the scripts are unpacked again.
     */
    private static void unpackScripts(Context c) throws IOException {
        File target = scripts(c);
        // If the package lookup fails the stamp is "?"; once a "?" marker exists, the scripts are
        // not unpacked again while the lookup keeps failing.
        String build = "?";
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            build = pi.lastUpdateTime + " " + pi.versionName;
        } catch (Exception ignored) {
        }
        if (build.equals(readText(mark(target))))
            return;
        File tmp = new File(root(c), "scripts.new");
        deleteTree(tmp);
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                c.getAssets().open("builder/tools.zip")))) {
            byte[] buf = new byte[65536];
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // safe() rather than new File(tmp, e.getName()): a stray ../ in
                // a name must not decide the folder.
                File out = safe(tmp, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The asset may hold files without separate directory entries, so each file makes
                // its own parent folders.
                out.getParentFile().mkdirs();
                try (OutputStream s = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0)
                        s.write(buf, 0, n);
                }
            }
        }
        // Same order as for the tools: marker into the temporary folder first, then swap it into
        // place.
        writeText(mark(tmp), build);
        deleteTree(target);
        if (!tmp.renameTo(target))
            throw new IOException("can't move " + tmp + " to " + target);
    }

    /** The download is a .part until it matches the hash. A resumed one still has to match it. */
    private static File download(Context c, Tool t, Progress p) throws IOException {
        File part = part(c, t);
        part.getParentFile().mkdirs();
        if (part.length() > t.size)
            part.delete(); // larger than the pinned size, so not the tool
        // At most two passes: a failed check on the first (perhaps resumed) try deletes the .part,
        // so the second starts from zero, and a second failure throws. Network and HTTP errors are
        // not retried and propagate at once.
        for (int attempt = 0; ; attempt++) {
            // A .part already at full length skips the network and goes straight to the hash
            // check.
            long have = part.length();
            if (have < t.size) {
                HttpURLConnection con = (HttpURLConnection) new URL(t.url).openConnection();
                con.setConnectTimeout(20000);
                con.setReadTimeout(30000);
                con.setRequestProperty("User-Agent", "mh4u-android-builder");
                // Resumes at the first missing byte: with 30,000,000 bytes kept the header is
                // "bytes=30000000-".
                if (have > 0)
                    con.setRequestProperty("Range", "bytes=" + have + "-");
                try {
                    int code = con.getResponseCode();
                    // A server may ignore Range and answer 200 with the whole body; then have
                    // restarts at 0 and the file is opened without append, which truncates the
                    // stale bytes.
                    boolean resume = code == HttpURLConnection.HTTP_PARTIAL;
                    if (code != HttpURLConnection.HTTP_OK && !resume)
                        throw new IOException(t.url + ": HTTP " + code);
                    if (!resume)
                        have = 0;
                    try (InputStream in = con.getInputStream();
                            OutputStream out = new FileOutputStream(part, resume)) {
                        byte[] buf = new byte[65536];
                        int n;
                        long reported = 0;
                        while ((n = in.read(buf)) > 0) {
                            // Checked once per buffer. Cancelled leaves the .part on disk, so the
                            // next ensure resumes from there.
                            if (p.cancelled())
                                throw new Cancelled();
                            out.write(buf, 0, n);
                            have += n;
                            // Limits callbacks to one per 256 KiB (262,144 bytes) received.
                            if (have - reported > 256 << 10) {
                                reported = have;
                                p.step("download:" + t.name, have, t.size);
                            }
                            // An oversized body stops here; the length check below then fails and
                            // the file is deleted.
                            if (have > t.size) // more than the pinned size
                                break;
                        }
                    }
                } finally {
                    con.disconnect();
                }
            }
            // Clamped so the reported progress never goes past the pinned size.
            p.step("download:" + t.name, Math.min(have, t.size), t.size);
            // Both the exact length and the lowercase hex digest must match; sha256 rereads the
            // whole file.
            if (part.length() == t.size && t.sha256.equals(sha256(part)))
                return part;
            part.delete();
            if (attempt >= 1)
                throw new IOException(t.name + ": the download doesn't match its SHA-256 (" + t.url + ")");
        }
    }

    /** Unpacks libpython and the standard library of the python.org tarball into lib/, minus what a builder leaves out. */
    private static void unpackPython(File archive, File tmp, Progress p) throws IOException {
        // Parts of the standard library a builder does not need.
        String[] cut = {"test/", "idlelib/", "tkinter/", "turtledemo/", "ensurepip/", "pydoc_data/",
                "__phello__/", "config-3."};
        // Dynamic modules left out of lib-dynload.
        String[] noExt = {"_test", "xx", "_ssl.", "_hashlib.", "_sqlite3.", "_ctypes_test."};
        // A minimal tar reader over gzip: each entry is a 512-byte header followed by data padded
        // to a multiple of 512.
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive),
                65536))) {
            byte[] hdr = new byte[512], buf = new byte[65536];
            String longName = null;
            while (readFully(in, hdr)) {
                if (hdr[0] == 0)
                    break; // the two empty blocks end the tar
                // A name from a preceding L or x header applies to exactly this one entry and is
                // then cleared.
                String name = longName != null ? longName : tarName(hdr);
                longName = null;
                long size = octal(hdr, 124, 12);
                char type = (char) hdr[156];
                // Rounds up to the next 512: size 1000 gives 1024, size 512 stays 512, size 0
                // gives 0.
                long pad = (size + 511) & ~511L;
                if (type == 'L') { // GNU longname: the name that did not fit
                    byte[] data = new byte[(int) size];
                    if (!readFully(in, data))
                        throw new IOException("python: archive cut short");
                    skip(in, pad - size);
                    // GNU longname data ends in NULs, which would otherwise end up in the path.
                    longName = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    continue;
                }
                if (type == 'x') { // PAX: the name that does not fit is path=
                    byte[] data = new byte[(int) size];
                    if (!readFully(in, data))
                        throw new IOException("python: archive cut short");
                    skip(in, pad - size);
                    // PAX records read "length key=value"; the value runs to the end of its line,
                    // and a later path record wins.
                    for (String rec : new String(data, StandardCharsets.UTF_8).split("\n")) {
                        int i = rec.indexOf(" path=");
                        if (i > 0)
                            longName = rec.substring(i + " path=".length());
                    }
                    continue;
                }
                if (p.cancelled())
                    throw new Cancelled();
                // Some tars store names as "./prefix/..."; stripping this makes both forms match
                // below.
                if (name.startsWith("./"))
                    name = name.substring(2);
                String rel = null;
                // "prefix/lib/libpython3.X.so" comes along into lib/, beside lib/python3.X.
                if (name.startsWith("prefix/lib/")) {
                    String r = name.substring("prefix/lib/".length());
                    if (r.matches("libpython3\\.\\d+\\.so"))
                        rel = "lib/" + r;
                    else if (r.startsWith("python3.")) {
                        // sub is the path inside python3.X:
                        // "prefix/lib/python3.14/test/test_os.py" gives "test/test_os.py", cut by
                        // "test/"; the contains check also cuts these names one level or more
                        // deeper.
                        String sub = r.substring(r.indexOf('/') + 1);
                        boolean skipMember = false;
                        for (String pre : cut)
                            skipMember |= sub.startsWith(pre) || sub.contains("/" + pre);
                        // Example: "lib-dynload/_testcapi.cpython-....so" starts with
                        // "lib-dynload/_test" and is skipped.
                        if (sub.startsWith("lib-dynload/"))
                            for (String pre : noExt)
                                skipMember |= sub.startsWith("lib-dynload/" + pre);
                        rel = skipMember ? null : "lib/" + r;
                    }
                }
                // Only regular files (type '0', or NUL in old tars) are written; directories,
                // links and all else are skipped with their padded data, and folders come from
                // mkdirs.
                if (rel != null && (type == '0' || type == 0)) {
                    File out = safe(tmp, rel);
                    out.getParentFile().mkdirs();
                    try (OutputStream s = new FileOutputStream(out)) {
                        long left = size;
                        while (left > 0) {
                            // Never reads past this entry's data, so the padding and the next
                            // header stay in the stream.
                            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                            if (n < 0)
                                throw new IOException("python: archive cut short");
                            s.write(buf, 0, n);
                            left -= n;
                        }
                    }
                    skip(in, pad - size);
                } else {
                    skip(in, pad);
                }
            }
        }
        // Accepts the 3.14 path or any lib/python3.* folder holding os.py.
        if (!new File(tmp, "lib/python3.14/os.py").isFile() && !hasPython(tmp))
            throw new IOException("python: the archive has no standard library");
    }

    private static boolean hasPython(File dir) {
        // listFiles is null when lib/ does not exist.
        File[] lib = new File(dir, "lib").listFiles();
        if (lib == null)
            return false;
        for (File f : lib)
            if (f.getName().startsWith("python3.") && new File(f, "os.py").isFile())
                return true;
        return false;
    }

    private static void unpackZig(File archive, File tmp, Progress p) throws IOException {
        // Entries ending in "/" are prefixes and keep whole subtrees; the others must match
        // exactly.
        String[] keep = {"ziglang/zig", "ziglang/LICENSE", "ziglang/lib/c.zig", "ziglang/lib/zig.h",
                "ziglang/lib/compiler_rt.zig", "ziglang/lib/compiler_rt/", "ziglang/lib/compiler/",
                "ziglang/lib/include/", "ziglang/lib/std/"};
        try (ZipFile zip = new ZipFile(archive)) {
            byte[] buf = new byte[65536];
            int n = 0;
            for (Enumeration<? extends ZipEntry> es = zip.entries(); es.hasMoreElements();) {
                ZipEntry e = es.nextElement();
                String name = e.getName();
                boolean want = false;
                for (String k : keep)
                    want |= k.endsWith("/") ? name.startsWith(k) : name.equals(k);
                if (!want || e.isDirectory())
                    continue;
                // Drops "ziglang/", so "ziglang/lib/std/std.zig" lands at lib/std/std.zig, the
                // layout zig() and zigLib() expect.
                File out = safe(tmp, name.substring("ziglang/".length()));
                out.getParentFile().mkdirs();
                try (InputStream s = zip.getInputStream(e);
                        OutputStream o = new FileOutputStream(out)) {
                    int r;
                    while ((r = s.read(buf)) > 0)
                        o.write(buf, 0, r);
                }
                // Reports every 200 files written, against zip.size(), which counts every entry,
                // kept or not.
                if (++n % 200 == 0)
                    p.step("unpack:zig", n, zip.size());
            }
        }
        if (!new File(tmp, "zig").isFile())
            throw new IOException("zig: the archive has no ziglang/zig");
    }

    /** The archive names cannot escape the folder they unpack into. */
    private static File safe(File base, String name) throws IOException {
        File out = new File(base, name);
        // The separator suffix means a name resolving to base itself, such as "" or ".", is also
        // refused; "../x" resolves outside and throws.
        if (!out.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
            throw new IOException("a path outside the folder: " + name);
        return out;
    }

    private static String tarName(byte[] hdr) {
        // The ustar magic at 257 says whether the 155-byte prefix at 345 holds a leading path to
        // join with "/".
        String name = cstring(hdr, 0, 100);
        String prefix = cstring(hdr, 345, 155);
        if (hdr[257] == 'u' && hdr[258] == 's' && hdr[259] == 't' && hdr[260] == 'a' && hdr[261] == 'r'
                && !prefix.isEmpty())
            name = prefix + "/" + name;
        return name;
    }

    private static String cstring(byte[] b, int off, int len) {
        // Stops at the first NUL or at len bytes, whichever comes first.
        int n = off;
        while (n < off + len && b[n] != 0)
            n++;
        return new String(b, off, n - off, StandardCharsets.UTF_8);
    }

    private static long octal(byte[] b, int off, int len) {
        // With the high bit set, the remaining len − 1 bytes are a big-endian binary number.
        if ((b[off] & 0x80) != 0) { // GNU: a size that does not fit becomes base 256
            long v = 0;
            for (int i = 1; i < len; i++)
                v = (v << 8) | (b[off + i] & 0xFF);
            return v;
        }
        // Stops at NUL and skips spaces and other non-digits: "00000001750" gives 1000.
        long v = 0;
        for (int i = off; i < off + len; i++) {
            byte c = b[i];
            if (c == 0)
                break;
            if (c < '0' || c > '7')
                continue;
            v = (v << 3) + (c - '0');
        }
        return v;
    }

    /**
     * Returns false only on a clean end of stream before any byte of the block; an end partway
     * through a block throws via fail().
     */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int have = 0;
        while (have < buf.length) {
            int n = in.read(buf, have, buf.length - have);
            if (n < 0)
                return have != 0 && fail();
            have += n;
        }
        return true;
    }

    /**
     * Always throws; the boolean return only lets it sit inside readFully's return expression.
     */
    private static boolean fail() throws IOException {
        throw new IOException("archive cut short");
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 without meaning end of stream, so a one-byte read tells a real end
            // from a stall.
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0)
                    throw new IOException("archive cut short");
                s = 1;
            }
            n -= s;
        }
    }

    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Produces 64 lowercase hex characters, the form the pinned hashes are compared in.
            for (byte b : md.digest())
                sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String readText(File f) {
        try {
            // Trimmed, so a trailing newline in a marker still compares equal; any failure gives
            // "".
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    static void writeText(File f, String s) throws IOException {
        // Creates the parent so a marker can be written before anything else in its folder; an
        // existing file is overwritten.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static long sizeOf(File f) {
        // listFiles is null for a plain file or a missing path, which counts its length (0 when
        // missing).
        File[] kids = f.listFiles();
        if (kids == null)
            return f.length();
        long n = 0;
        for (File k : kids)
            n += sizeOf(k);
        return n;
    }

    /** Does not follow links: a link is deleted, not what it points to. */
    static void deleteTree(File f) {
        // Children go first because File.delete removes only empty folders; failures are ignored,
        // so a missing tree is a no-op.
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) {
                if (isLink(k))
                    k.delete();
                else
                    deleteTree(k);
            }
        f.delete();
    }

    /**
     * An error while checking counts as not a link, so the entry is recursed into and deleted like
     * a folder.
     */
    private static boolean isLink(File f) {
        try {
            return Files.isSymbolicLink(f.toPath());
        } catch (Exception e) {
            return false;
        }
    }

    /** Reports progress to the installer and lets it cancel. */
    interface Progress {
        /** phase: "download:<name>" or "unpack:<name>". */
        void step(String phase, long done, long size);

        /**
         * Optional human-readable lines; the default drops them.
         */
        default void log(String line) {
        }

        /**
         * Polled between buffers while downloading and between tar entries while unpacking Python.
         */
        boolean cancelled();
    }

    /**
     * Being an IOException, it passes through every throws IOException clause here, and callers
     * can tell a user cancel apart by its type.
     */
    static final class Cancelled extends IOException {
        Cancelled() {
            super("cancelled");
        }
    }
}
