/*
 * Serves the log report files from the cache's logs folder to other apps through content URIs.
 * report() gives the path the report is written to, uri() the URI handed to the share sheet, and
 * file() maps a URI's last segment back to the same path. Only the text and zip names resolve,
 * only reading is allowed, and any insert, update or delete throws.
 */
package com.fenterix.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the log report (Diag.bundle or Diag.plain) to the app that the share sheet picks. */
public class LogProvider extends ContentProvider {

    static final String AUTHORITY = "com.fenterix.port.logs";
    private static final String TEXT = "mh4u_log.txt", ZIP = "mh4u_log.zip";

    /** The file the report is written to: the text, or the zip. */
    static File report(Context ctx, boolean zip) {
        File dir = new File(ctx.getCacheDir(), "logs");
        // Makes the folder so the report can be written there; the result of mkdirs is not
        // checked.
        dir.mkdirs();
        return new File(dir, zip ? ZIP : TEXT);
    }

    static Uri uri(boolean zip) {
        return Uri.parse("content://" + AUTHORITY + "/" + (zip ? ZIP : TEXT));
    }

    /** The report that the URI names, or null for any other URI. */
    private File file(Uri uri) {
        // Only the last segment is compared, so a URI with extra segments before a known name
        // still resolves.
        String name = uri.getLastPathSegment();
        if (TEXT.equals(name) || ZIP.equals(name)) return report(getContext(), ZIP.equals(name));
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        // Any mode other than "r", such as "w" or "rw", is refused the same way as an unknown
        // name.
        if (f == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f = file(uri);
        if (f == null) return null;
        // Without a projection, the display name and the size are returned; columns it doesn't
        // know are left null in the row.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        File f = file(uri);
        if (f == null) return null;
        // The type is chosen from the file's extension, so the zip name gives application/zip and
        // the text name text/plain.
        return f.getName().endsWith(".zip") ? "application/zip" : "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: every write call throws.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
