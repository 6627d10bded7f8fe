/*
 * Tests the two private unpack routines that turn a downloaded Python tarball or Zig zip into a
 * tool folder. archive() builds each archive in a temporary folder from name, text pairs, unpack()
 * runs one routine on it by reflection, and read() reads a kept file back. Each test asserts which
 * entries are kept, with their leading folder stripped, and which are dropped. It then checks that
 * an entry whose ".." segments climb out of the target raises IOException and writes nothing
 * outside.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BuilderToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * BuilderTools.ensure unpacks only a download that matches the pinned SHA-256, which no test
     * can make without the network, so the private unpackPython and unpackZig are called by
     * reflection.
     */
    private void unpack(String method, File archive, File to) throws IOException {
        try {
            Method m = BuilderTools.class.getDeclaredMethod(method, File.class, File.class, BuilderTools.Progress.class);
            m.setAccessible(true);
            m.invoke(null, archive, to, new BuilderTools.Progress() {
                @Override
                public void step(String phase, long done, long size) {
                }

                @Override
                public boolean cancelled() {
                    return false;
                }
            });
        } catch (InvocationTargetException e) {
            // Unwrapping the cause lets assertThrows see the IOException the routine threw, not
            // the reflection wrapper.
            throw (IOException) e.getCause();
        } catch (ReflectiveOperationException e) {
            // A renamed method or changed parameter list fails the test as an error instead of
            // passing as a refused archive.
            throw new AssertionError(e);
        }
    }

    /** A .tar.gz (tar) or a .zip of name, text pairs. */
    private File archive(boolean tar, String... entries) throws IOException {
        File f = tmp.newFile();
        // For tar, raw tar blocks go through the gzip stream by hand; for zip, each pair becomes a
        // ZipEntry.
        try (OutputStream o = tar ? new GZIPOutputStream(new FileOutputStream(f)) : new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8), name = entries[i].getBytes(StandardCharsets.UTF_8);
                if (!tar) {
                    ((ZipOutputStream) o).putNextEntry(new ZipEntry(entries[i]));
                    o.write(data);
                    continue;
                }
                byte[] head = new byte[512];
                // The name goes at offset 0, the tar name field; the names used here stay well
                // under its 100 bytes.
                System.arraycopy(name, 0, head, 0, name.length);
                // The tar size field at offset 124 holds 11 octal digits, e.g. "OS" is 2 bytes and
                // gives "00000000002".
                System.arraycopy(String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII), 0, head, 124, 11);
                // Type flag '0' marks a regular file.
                head[156] = '0';
                o.write(head);
                o.write(data);
                // Pads the data to the next 512-byte block: 2 bytes of data gives -2 & 511 = 510
                // zero bytes.
                o.write(new byte[-data.length & 511]);
            }
            // Two zero blocks end the tar archive.
            if (tar) o.write(new byte[1024]);
        }
        return f;
    }

    private static String read(File dir, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pythonTarballUnpacksItsLibraryAndRefusesPathsOutside() throws IOException {
        File to = tmp.newFolder("python.new");
        unpack("unpackPython", archive(true, "prefix/lib/python3.14/os.py", "OS", "./prefix/lib/libpython3.14.so", "SO",
                "prefix/lib/python3.14/test/t.py", "T", "prefix/bin/python3", "B"), to);
        assertEquals("OS", read(to, "lib/python3.14/os.py"));
        assertEquals("SO", read(to, "lib/libpython3.14.so"));
        assertFalse(new File(to, "lib/python3.14/test").exists() || new File(to, "bin").exists());
        File bad = archive(true, "prefix/lib/python3.14/os.py", "OS", "prefix/lib/python3.14/../../../out.py", "X");
        // After "prefix/" is stripped, "lib/python3.14/../../../out.py" from p2 resolves to the
        // temporary root, which the next line checks.
        assertThrows(IOException.class, () -> unpack("unpackPython", bad, tmp.newFolder("p2")));
        assertFalse(new File(tmp.getRoot(), "out.py").exists());
    }

    @Test
    public void zigWheelUnpacksWhatItKeepsAndRefusesPathsOutside() throws IOException {
        File to = tmp.newFolder("zig.new");
        unpack("unpackZig", archive(false, "ziglang/zig", "Z", "ziglang/lib/std/std.zig", "S",
                "ziglang/doc/langref.html", "D"), to);
        assertEquals("Z", read(to, "zig"));
        assertEquals("S", read(to, "lib/std/std.zig"));
        assertFalse(new File(to, "doc").exists());
        File bad = archive(false, "ziglang/zig", "Z", "ziglang/lib/std/../../../out", "X");
        // "lib/std/../../../out" from z2 likewise lands in the temporary root as "out".
        assertThrows(IOException.class, () -> unpack("unpackZig", bad, tmp.newFolder("z2")));
        assertFalse(new File(tmp.getRoot(), "out").exists());
    }
}
