package com.fenterix.port;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Where the port keeps its files: the external app folder by default, or the private one once ensure() finds the external one belongs to another app. */
final class AppHome {
    private static final String TAG = "MH4U";
    private static final String MARK = "home.txt";
    /** Written when ensure() moves the home away: the old path, for the notice the user sees next. */
    private static final String MOVED = "home_moved.txt";

    private AppHome() {}

    /**
     * The home chosen by ensure() wins; otherwise the external folder, falling back to the private
     * one when shared storage is unavailable.
     */
    static File home(Context context) {
        File chosen = chosen(context);
        if (chosen != null) return chosen;
        File external = context.getExternalFilesDir(null);
        // null while the shared storage isn't available.
        return external != null ? external : context.getFilesDir();
    }

    /** The external app folder, the default home. */
    static File external(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * The home recorded in the mark file. Returns null when there is no mark, or when the mark
     * reads as empty, which includes a mark that can't be read.
     */
    private static File chosen(Context context) {
        File mark = new File(context.getFilesDir(), MARK);
        if (!mark.isFile()) return null;
        String path = read(mark);
        return path.isEmpty() ? null : new File(path);
    }

    /**
     * Checks the external home. If it can be written, repairs the entries in it that belong to
     * another app. If it belongs to another app (EACCES/EPERM), copies what is worth keeping to
     * the private folder, leaves the notice and makes the private folder the home. Any other
     * error leaves everything as it is.
     */
    static synchronized void ensure(Context context) {
        if (chosen(context) != null) return;     // a home was already chosen
        File old = context.getExternalFilesDir(null);
        if (old == null) return;                 // not available: nothing to check yet
        // Returns 0, EACCES/EPERM (another app's folder) or any other errno from creating a file
        // in it.
        int error = probe(old);
        if (error != 0) {
            if (error == OsConstants.EACCES || error == OsConstants.EPERM) {
                File home = context.getFilesDir();
                Log.w(TAG, "home: " + old + " belongs to another app (" + OsConstants.errnoName(error)
                        + "): the private folder " + home + " is used");
                // A one-element array, so copyTree() can add to the count through its recursion.
                int[] copied = {0};
                // This is null when the folder can't be listed; then only the notice and the mark
                // are written, and nothing is copied.
                File[] items = old.listFiles();
                if (items != null) for (File item : items) {
                    if (skipped(item.getName())) continue;
                    // Top-level non-directory files are copied only if they are small (size guard).
                    if (item.isDirectory() ? owned(item.getName()) : item.isFile() && item.length() <= TOP_FILE_MAX) {
                        copyTree(item, new File(home, item.getName()), copied);
                    }
                }
                // The mark goes last: until it is written, the next launch starts the move again.
                writeText(new File(home, MOVED), old.getAbsolutePath());
                writeText(new File(home, MARK), home.getAbsolutePath());
                Log.i(TAG, "home: " + copied[0] + " file(s) copied from " + old);
            } else {
                Log.w(TAG, "home: " + old + " can't be written (" + OsConstants.errnoName(error) + "): left as it is");
            }
            return;
        }
        // The home is usable: replace what inside it belongs to another app.
        repair(old, 0, new int[]{0});
    }

    /** The old home's path, once, after ensure() moved away from it; null if it didn't. */
    static String movedNotice(Context context) {
        File notice = new File(context.getFilesDir(), MOVED);
        if (!notice.isFile()) return null;
        String path = read(notice);
        // Deleted once read, so the notice shows on one launch only; if the delete fails, it shows
        // again.
        notice.delete();
        // An empty or unreadable notice still reports a move, using the default folder's path
        // relative to storage.
        return path.isEmpty() ? "Android/data/" + context.getPackageName() : path;
    }

    /** Top-level names that are never copied to the private home. */
    private static final String[] SKIP = {"cache", "shots"};
    /** Largest top-level file copied to the private home. */
    private static final long TOP_FILE_MAX = 4L << 20;
    /** Top-level folders that are the app's own: copied on a move, and the only ones repair() enters at depth 0. */
    private static final String[] OWNED = {"user", "save_import", "save_backups"};

    /**
     * Hidden names, which include the probe files, are skipped. So is any .tmp name, which covers
     * the temporaries of write(), copyTree() and repair().
     */
    private static boolean skipped(String name) {
        for (String s : SKIP) if (s.equals(name)) return true;
        return name.startsWith(".") || name.endsWith(".tmp");
    }

    /** 0 if a new file can be created in the folder, otherwise the errno. */
    static int probe(File folder) {
        // Os rather than File: File.createNewFile reduces every error to "false".
        File probe = new File(folder, ".mh4u-probe-" + android.os.Process.myPid());
        try {
            // With O_EXCL, an existing file of that name fails with EEXIST instead of being
            // reused, so a leftover probe reads as an error. The pid in the name keeps processes
            // probing at once apart.
            java.io.FileDescriptor fd = Os.open(probe.getAbsolutePath(),
                    OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_WRONLY, 0600);
            Os.close(fd);
            Os.remove(probe.getAbsolutePath());
            return 0;
        } catch (ErrnoException e) {
            // Removes the file if it was created before close or remove failed.
            probe.delete();
            return e.errno;
        }
    }

    private static boolean owned(String name) {
        for (String n : OWNED) if (n.equals(name)) return true;
        return false;
    }

    /**
     * Walks the folder (at most 5 levels down, 4000 entries in all) and replaces what belongs
     * to another app with the app's own copy: folders are moved aside and copied again,
     * unwritable files are copied and swapped in. At depth 0 only owned() folders are entered.
     */
    private static void repair(File folder, int depth, int[] budget) {
        File[] children = folder.listFiles();
        // A folder that can't be listed is skipped. Past depth 5, nothing more is listed.
        if (children == null || depth > 5) return;
        String moved = null;
        for (File child : children) {
            // The budget is shared by the whole walk. Once it passes 4000, every level returns at
            // its next entry, so the walk ends.
            if (++budget[0] > 4000) return;
            String name = child.getName();
            // Leftovers of an interrupted repair: put back if the name is free.
            if (name.endsWith(".other-app.tmp") || name.endsWith(".mine.tmp")) {
                // Strips the last suffix: "save.bin.mine.tmp" and "save.bin.other-app.tmp" both
                // give "save.bin".
                String intact = name.substring(0, name.lastIndexOf('.', name.length() - 5));
                File target = new File(folder, intact);
                // The app's own copy is preferred; the other app's original if there is none.
                File backup = new File(folder, intact + ".mine.tmp");
                File foreign = new File(folder, intact + ".other-app.tmp");
                File discard = backup.isFile() ? backup : foreign;
                // Acts only when the original was moved aside and its name is still free. A
                // .mine.tmp with no .other-app.tmp beside it means the original never left, and it
                // is kept as it is.
                if (!target.exists() && foreign.isFile()) {
                    if (discard.renameTo(target)) {
                        Log.w(TAG, "home: " + target + " put back from " + discard.getName());
                    }
                }
                continue;
            }
            // Folders already moved aside and other temporary files are left alone.
            if (!name.contains(".other-app-") &&
                    (!name.endsWith(".tmp") && (depth != 0 || !child.isDirectory() || owned(name)))) {
                if (child.isDirectory()) {
                    int error = probe(child);
                    if (error == OsConstants.EACCES || error == OsConstants.EPERM) {
                        // Set the folder aside and make it again as the app's own.
                        if (moved == null) moved = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                                Locale.US).format(new Date());
                        // One timestamp per folder, made on first need, so everything set aside
                        // here shares the suffix. The ".other-app-" in the name makes later walks
                        // skip it.
                        File aside = new File(folder, child.getName() + ".other-app-" + moved);
                        if (child.renameTo(aside)) {
                            int[] copied = {0};
                            // copyTree() makes the folder again under the old name, now as the
                            // app's own. "cache" folders inside it are not copied.
                            copyTree(aside, child, copied);
                            Log.w(TAG, "home: " + child + " belonged to another app: made again ("
                                    + copied[0] + " file(s)); the old one is " + aside.getName());
                        } else {
                            Log.w(TAG, "home: " + child + " belongs to another app and can't be moved aside");
                        }
                    } else {
                        repair(child, depth + 1, budget);
                    }
                } else if (!child.canWrite() && child.canRead()) {
                    // Copy first, then move the original aside and the copy into its name:
                    // at every step one of the two still holds the data.
                    File mine = new File(folder, name + ".mine.tmp");
                    File other = new File(folder, name + ".other-app.tmp");
                    // On failure, the copy is deleted unless it may be the only whole copy left.
                    boolean dropCopy = true;
                    try {
                        copy(child, mine);
                        if (!child.renameTo(other)) throw new IOException("can't move it aside");
                        if (!mine.renameTo(child)) {
                            // Put the original back; the copy is kept only if that fails too.
                            dropCopy = other.renameTo(child);
                            if (dropCopy) throw new IOException("can't put the copy in its place"
                                    + " (the original stays)");
                            String where = "the original is " + other.getName() + ", the copy " + mine.getName();
                            // The original couldn't go back either. The copy is kept, and both
                            // names are reported.
                            if (child.exists()) throw new IOException("can't put the copy in its place,"
                                    + " something else took the name: " + where);
                            try {
                                copy(mine, child);
                            } catch (IOException failed) {
                                // A half-written file under the real name would look finished. The
                                // data still sits in both temporaries.
                                child.delete();
                                throw new IOException("can't put the copy in its place ("
                                        + failed.getMessage() + "): " + where);
                            }
                            Log.w(TAG, "home: " + child
                                    + ": the copy couldn't be renamed, so it was copied under the name");
                            if (!mine.delete()) Log.w(TAG, "home: " + mine + " couldn't be deleted");
                        }
                        // Reached only with the copy in place under the real name.
                        if (!other.delete()) {
                            Log.w(TAG, "home: " + other + " (the other app's original) couldn't be deleted");
                        }
                        Log.w(TAG, "home: " + child + " belonged to another app: replaced by the app's own copy");
                    } catch (IOException error) {
                        if (dropCopy) mine.delete();
                        Log.w(TAG, "home: " + child + " belongs to another app: " + error.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Never overwrites: an existing target counts as done, so a move stopped midway resumes where
     * it left off. copied counts only files that reached their final name.
     */
    private static void copyTree(File from, File to, int[] copied) {
        // Cache folders are never copied.
        if (from.isDirectory() && from.getName().equals("cache")) return;
        if (from.isDirectory()) {
            // The result of mkdirs() isn't checked. If it fails, the copies below fail and are
            // logged one by one.
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) for (File child : children) {
                copyTree(child, new File(to, child.getName()), copied);
            }
        } else if (from.canRead() && !to.exists()) {
            // Through a temporary name, so that a half-done copy never sits under the real
            // name and passes `!to.exists()` as already done.
            File part = new File(to.getParentFile(), to.getName() + ".copy.tmp");
            try {
                copy(from, part);
                if (part.renameTo(to)) copied[0]++;
                else throw new IOException("can't rename " + part.getName());
            } catch (IOException error) {
                part.delete();
                Log.w(TAG, "home: copying " + from + ": " + error.getMessage());
            }
        }
    }

    static void copy(File from, File to) throws IOException {
        try (FileInputStream input = new FileInputStream(from);
             FileOutputStream output = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) > 0; ) output.write(buffer, 0, count);
            // On disk before any rename that follows.
            output.getFD().sync();
        }
        // Checked after the streams are closed; a source whose length changed during the copy also
        // fails here.
        if (to.length() != from.length()) throw new IOException("short copy");
    }

    /**
     * Writes through a temporary file and a rename, so the previous version stays whole on
     * failure. If that fails, writes the file directly.
     */
    static void write(File target, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        File part = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(part)) {
                output.write(bytes);
                output.getFD().sync();
            }
            if (!part.renameTo(target)) {
                // Between the delete and the rename, the target doesn't exist.
                if (!target.delete() || !part.renameTo(target)) {
                    throw new IOException("can't replace " + target.getName());
                }
            }
        } catch (IOException error) {
            // The fallback write is not synced. If it fails too, the first error is thrown, not
            // the fallback's.
            part.delete();
            // Not atomic, but better than not writing at all.
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(bytes);
            } catch (IOException still) {
                throw error;
            }
        }
    }

    /** write() that logs the failure and reports it as false. */
    static boolean writeText(File target, String text) {
        try {
            write(target, text);
            return true;
        } catch (IOException error) {
            Log.e(TAG, "writing " + target + ": " + error);
            return false;
        }
    }

    static String read(File file) {
        // At most 8 KB, trimmed; "" if it can't be read.
        try (FileInputStream input = new FileInputStream(file)) {
            // Longer content is cut at 8192 bytes; a character split at the cut decodes as a
            // replacement character.
            byte[] buffer = new byte[8192];
            int read = 0;
            while (read < buffer.length) {
                int chunk = input.read(buffer, read, buffer.length - read);
                if (chunk <= 0) break;
                read += chunk;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException ditched) {
            return "";
        }
    }
}
