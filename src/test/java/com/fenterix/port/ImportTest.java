/*
 * Runs ImportActivity for cheats, mod zips and mod folders against a fake documents provider under
 * the authority "docs", whose documents are files under a cache folder. Each run starts the
 * activity with a kind, checks that it asks for one document or a tree, answers with the picked
 * URI and reads the import_result.txt the activity leaves: a status line, then lines about the
 * item. The tests cover a cheat file accepted and plain text refused, a zip entry with ../ kept
 * inside, a folder with its title folder flattened, another game refused, and a code mod imported
 * but switched off.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** The system picker's side: documents and trees over the files under base. */
    public static final class Docs extends ContentProvider {
        /**
         * Every provider method resolves document ids against this folder, so setUp must run
         * before any picked URI is used.
         */
        static File base;

        /** Registers the picker's provider over a fresh folder. */
        static void setUp() {
            base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
            base.mkdirs();
            // Registered under "docs", the same authority that doc and tree build their URIs with.
            Robolectric.setupContentProvider(Docs.class, "docs");
        }

        static Uri doc(String id) {
            return DocumentsContract.buildDocumentUri("docs", id);
        }

        /**
         * Tree URIs answer the folder picker; doc URIs answer the single-file picker.
         */
        static Uri tree(String id) {
            return DocumentsContract.buildTreeDocumentUri("docs", id);
        }

        /** A picked file with the text. */
        static Uri put(String id, String text) throws IOException {
            return put(id, text.getBytes(StandardCharsets.UTF_8));
        }

        static Uri put(String id, byte[] bytes) throws IOException {
            File f = new File(base, id);
            // Ids with slashes, such as "Armor Pack/0004000000126300/romfs/a.bin", need their
            // parent folders made first.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
            return doc(id);
        }

        /** A picked zip of path, text pairs. */
        static Uri zip(String id, String... entries) throws IOException {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                // Entries come in path, text pairs, so an odd count fails on entries[i + 1].
                for (int i = 0; i < entries.length; i += 2) {
                    z.putNextEntry(new ZipEntry(entries[i]));
                    // ISO-8859-1 writes each char as one byte.
                    z.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            return put(id, b.toByteArray());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            // A children query, as a tree listing makes, ends in "/children" and gets one row per
            // file in the folder; any other query gets one row for the document itself.
            boolean children = uri.getPath().endsWith("/children");
            MatrixCursor c = new MatrixCursor(cols);
            File f = new File(base, id);
            for (File k : children ? f.listFiles() : new File[]{f}) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    row[i] = cols[i].equals(Document.COLUMN_DOCUMENT_ID) ? id + (children ? "/" + k.getName() : "")
                            : cols[i].equals(Document.COLUMN_MIME_TYPE)
                            ? (k.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream") : k.getName();
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns "w" into create, write and truncate, so a document made by call only
            // appears as a file once it is opened for writing.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /** createDocument: the new document's URI, in the folder the call names. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any method is answered as createDocument: the parent comes from the "uri" extra and
            // the name from the display name, so parent "Armor Pack" and name "x" give "Armor
            // Pack/x".
            Bundle out = new Bundle();
            out.putParcelable("uri", doc(DocumentsContract.getDocumentId(extras.getParcelable("uri"))
                    + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Set fresh by setUp before each test.
     */
    private File user, mods;

    @Before
    public void setUp() {
        Screens.phone(true);
        Docs.setUp();
        user = new File(AppHome.home(RuntimeEnvironment.getApplication()), "user");
        mods = new File(user, "load/mods");
    }

    /** Starts the import, answers its picker with the URI and returns the result file. */
    private String run(int kind, Uri picked) throws IOException {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class)
                .putExtra(ImportActivity.KIND, kind);
        Activity a = Robolectric.buildActivity(ImportActivity.class, start).setup().get();
        // The activity's first step is to start the picker for a result.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(kind == ImportActivity.MOD_FOLDER ? Intent.ACTION_OPEN_DOCUMENT_TREE
                : Intent.ACTION_OPEN_DOCUMENT, ask.getAction());
        // The answer is RESULT_OK with the picked URI as its data.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
        Screens.until(a::isFinishing);
        // Cheat imports report in user/cheats and mod imports in the mods folder.
        return read(new File(kind == ImportActivity.CHEATS ? new File(user, "cheats") : mods, "import_result.txt"));
    }

    @Test
    public void cheatFileIsImportedAndOtherTextRefused() throws IOException {
        String cheats = "[Infinite HP]\nD3000000 00000000\n";
        assertEquals("ok\ncodes.txt\n", run(ImportActivity.CHEATS, Docs.put("codes.txt", cheats)));
        // Text without cheat lines is refused as no_cheats, with an empty third line.
        assertEquals("error\nno_cheats\n\n", run(ImportActivity.CHEATS, Docs.put("notes.txt", "hello\nworld\n")));
        // The refused run left import.txt as it was, and no .part file is left behind.
        assertEquals(cheats, read(new File(user, "cheats/import.txt")));
        assertFalse(new File(user, "cheats/import.txt.part").exists());
    }

    /** A zip and a folder each under its own name; a zip entry can't step out of the folder. */
    @Test
    public void modZipAndFolderAreImportedUnderTheirNames() throws IOException {
        assertEquals("ok\nBig Swords\n0\n", run(ImportActivity.MOD_ZIP,
                Docs.zip("Big Swords.zip", "romfs/data/w.bin", "W", "../../out.txt", "X")));
        assertEquals("W", read(new File(mods, "Big Swords/romfs/data/w.bin")));
        // The ../../ entry, taken from mods/Big Swords, would resolve to user/load, which is where
        // this check looks.
        assertFalse(new File(mods.getParentFile(), "out.txt").exists());
        // The title folder inside the pack is dropped, so the files land in Armor Pack/romfs.
        Docs.put("Armor Pack/0004000000126300/romfs/a.bin", "A");
        assertEquals("ok\nArmor Pack\n0\n", run(ImportActivity.MOD_FOLDER, Docs.tree("Armor Pack")));
        assertEquals("A", read(new File(mods, "Armor Pack/romfs/a.bin")));
    }

    @Test
    public void anotherGameIsRefusedAndACodeModKeptOff() throws IOException {
        // The refusal names the other game's title in its third line, and nothing is written.
        assertEquals("error\nnot_this_game\n0004000000055D00\n", run(ImportActivity.MOD_ZIP,
                Docs.zip("Other.zip", "0004000000055D00/romfs/a", "A")));
        assertFalse(new File(mods, "Other").exists());
        assertEquals("ok\nFast\n1\n", run(ImportActivity.MOD_ZIP, Docs.zip("Fast.zip", "exefs/code.ips", "PATCH")));
        String order = read(new File(mods, "load_order.txt"));
        // The code mod is imported but written as off at the end of load_order.txt; its result
        // line says 1 where the romfs mods said 0.
        assertTrue(order, order.startsWith("# ") && order.endsWith("\n# off: Fast\n"));
    }
}
