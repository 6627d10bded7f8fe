/*
 * Keeps track of which folder holds the game's save and moves saves between that folder and the
 * game's own tree. The chosen path lives in save_folder.txt under home. A change is first written
 * to save_folder_pending.txt by setPending and only carried out by applyPending, which copies
 * through a staging folder, swaps by rename and backs up any save it would replace. While a chosen
 * folder is used, started records that a save was seen and leaves a mark with this device's id and
 * time. check reads that record and mark to report an empty or busy folder, and reports renamed
 * copies that settleConflict backs up and removes.
 */
package com.fenterix.port;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Where the MH4U save lives: in the game's own tree, or in a folder the player chose.
//
// A chosen folder may be kept in sync with other places.  Sync tools can leave renamed
// copies of the save's files beside them; the game reads its registered names only, so
// this file notices those copies and lets the player settle them.
final class SaveFolder {
    /**
     * Only static members; no instance is ever made.
     */
    private SaveFolder() {
    }

    /**
     * Log tag for the messages below.
     */
    private static final String TAG = "MH4U";

    /**
     * The app's bookkeeping files and the backups all hang off this directory.
     */
    static File home(Context context) {
        return AppHome.home(context);
    }
    /**
     * The save root used whenever no folder is chosen; describe and copySave treat it like any
     * chosen root.
     */
    static File local(Context context) {
        return new File(home(context), "user");
    }
    /**
     * Every backup and every settled conflict goes into a timestamped folder under this one.
     */
    static File backups(Context context) {
        return new File(home(context), "save_backups");
    }
    /**
     * Bookkeeping files sit directly in home, never inside a save root.
     */
    private static File file(Context context, String name) {
        return new File(home(context), name);
    }

    /**
     * The subfolder resolve falls back to when the picked folder has no save of its own.
     */
    static final String SUB = "MH4U save";

    // Paths on the emulated SD card inside a save root.
    static File sdmc(File root) {
        // Every path below hangs off this one fixed directory under a root, so the local root and
        // a chosen folder share one layout and copySave and backup can work between them.
        return new File(root, "sdmc/Nintendo 3DS/" + ZEROS + "/" + ZEROS);
    }
    /**
     * The directory holding the four FILES of a title; describe, conflicts and copySave all look
     * here.
     */
    static File dataDir(File root, String title) {
        return new File(sdmc(root), "title/00040000/" + title + "/data/00000001");
    }
    /**
     * Sits beside dataDir, not inside it, so it is copied and swapped on its own.
     */
    static File metaFile(File root, String title) {
        return new File(sdmc(root), "title/00040000/" + title + "/data/00000001.metadata");
    }
    /**
     * Only 00126100 maps to 00001261; every other title gets 00001263.
     */
    static File extDir(File root, String title) {
        return new File(sdmc(root), "extdata/00000000/"
                + ("00126100".equals(title) ? "00001261" : "00001263"));
    }

    /**
     * Order matters: gameTitle falls back to the first entry.
     */
    static final String[] TITLES = {"00126300", "00126100"};

    // Which title this copy of the game uses, read from the exheader's program ID.
    static String gameTitle(Context context) {
        // Any IOException, or a file shorter than 520 bytes, skips to the fallback below.
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "game/exheader.bin"))) {
            byte[] head = new byte[512 + 8];
            int m = 0;
            // read may return fewer bytes than asked, so loop until the buffer is full or the
            // stream ends.
            while (m < head.length) {
                int n = in.read(head, m, head.length - m);
                if (n <= 0) break;
                m += n;
            }
            if (m == head.length) {
                // Bytes 512 to 519 are read little-endian: the loop starts at the last byte so it
                // ends in the top bits. For bytes 00 63 12 00 00 00 04 00 the result is
                // 0x0004000000126300.
                long pid = 0;
                for (int i = 7; i >= 0; i--) {
                    pid = (pid << 8) | (head[512 + i] & 0xff);
                }
                // The low 32 bits as eight hex digits, so the example gives "00126300".
                String t = String.format(java.util.Locale.ROOT, "%08x", pid & 0xffffffffL);
                // The high half must be 0x00040000 once bits 1 to 3 are cleared, so 0x00040002
                // passes too, and the title must be one of TITLES.
                if (((pid >>> 32) & ~0xeL) == 0x00040000L && java.util.Arrays.asList(TITLES).contains(t))
                    return t;
            }
        } catch (IOException ignored) {
        }
        // Otherwise, the title whose save is already on disk.
        for (String t : TITLES)
            if (new File(dataDir(active(context), t), "system").isFile())
                return t;
        // With no usable exheader and no save on disk, the first title is used.
        return TITLES[0];
    }

    static final String ZEROS = "00000000000000000000000000000000";

    // The four files that make a save.
    static final String[] FILES = {"system", "user1", "user2", "user3"};

    /**
     * null when the stored text is empty; a stored path is not checked for existence here.
     */
    static File chosen(Context context) {
        String path = AppHome.read(file(context, "save_folder.txt"));
        return path.isEmpty() ? null : new File(path);
    }

    // The folder in use: the chosen one, or the game's own.
    static File active(Context context) {
        File f = chosen(context);
        return f != null ? f : local(context);
    }

    /**
     * Summary built by describe: valid if any title has a 512-byte system file, hunters summed
     * over titles, time the newest modification time in milliseconds.
     */
    static final class Info {
        boolean valid;
        int hunters;
        long time;
    }

    static Info describe(File root) {
        Info info = new Info();
        for (String title : TITLES) {
            File data = dataDir(root, title);
            File system = new File(data, "system");
            // A missing system file has length 0, so it is skipped like one of the wrong size.
            if (system.length() != 512L)
                continue;
            // The save time is the newest of system and the hunters' files.
            long stamp = system.lastModified();
            int hunters = 0;
            for (int i = 1; i <= 3; i++) {
                File user = new File(data, "user" + i);
                // Empty or missing user files count as no hunter and don't move the time.
                if (user.length() <= 0)
                    continue;
                hunters++;
                stamp = Math.max(stamp, user.lastModified());
            }
            info.valid = true;
            // Summed across titles, so a root with saves for both titles can report up to six.
            info.hunters += hunters;
            // Stays 0 when no title is valid.
            info.time = Math.max(info.time, stamp);
        }
        return info;
    }

    /**
     * No time zone is set, so the device's default applies; Locale.ROOT only fixes the digits.
     */
    static String when(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(millis));
    }

    /**
     * Two hunters give "2 hunters · saved " followed by when(info.time); es picks the Spanish
     * words.
     */
    static String line(Info info, boolean es) {
        if (!info.valid)
            return es ? "sin partida" : "no save";
        String hunters = info.hunters == 1 ? (es ? "1 cazador" : "1 hunter")
                : info.hunters + (es ? " cazadores" : " hunters");
        return hunters + (es ? " · guardada el " : " · saved ") + when(info.time);
    }

    // The folder that holds the save: the given one if it has a save, else its
    // "MH4U save" subfolder, unless the given folder is already that subfolder.
    static File resolve(File root) {
        // A root with its own save wins even if it also has a SUB subfolder.
        if (describe(root).valid)
            return root;
        File sub = new File(root, SUB);
        if (sub.isDirectory())
            return sub;
        // Keeps a folder already named SUB from getting a SUB nested inside it.
        if (root.getName().equals(SUB))
            return root;
        // This subfolder may not exist yet.
        return sub;
    }

    /**
     * True when resolve would find a save, directly or in SUB.
     */
    static boolean holdsSave(File root) {
        return describe(root).valid || describe(new File(root, SUB)).valid;
    }

    // Why a folder can't hold the game's files, said out - or null, if it can.
    static String refusal(Context context, File folder, boolean es) {
        // The checks run in order and the first match gives the message: app-private paths, the
        // game's own home, then a write probe.
        String p = folder.getAbsolutePath();
        // Matches anywhere inside Android/data, the Android/data folder itself, and anything under
        // Android/obb.
        if (p.contains("/Android/data/") || p.endsWith("/Android/data") || p.contains("/Android/obb"))
            return es ? "Esa carpeta es de una app y Android la mantiene cerrada. Elige otra."
                : "That folder belongs to an app, and Android keeps it closed. Choose another one.";
        String own = home(context).getAbsolutePath();
        // The appended slash keeps a sibling whose name merely starts with home's name from
        // counting as inside it.
        if (p.equals(own) || p.startsWith(own + "/"))
            return es ? "Esa es la carpeta propia del juego. Elige otra, o usa \"Usar la carpeta propia del juego\"."
                : "That is the game's own folder. Choose another one, or use \"Use the game's own folder\".";
        // Only a probe result of 0 counts as writable; anything else, or a path that isn't a
        // directory, is refused.
        if (folder.isDirectory() && AppHome.probe(folder) == 0)
            return null;
        return es ? "El juego no puede escribir en esa carpeta. Elige una en la memoria del teléfono."
            : "The game can't write in that folder. Choose one in the phone's storage.";
    }

    // Access to the phone's files, by the rule of the running Android version.
    static boolean hasAccess(Context context) {
        // From API 30 only all-files access counts; below it both storage permissions must be
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= 30)
            return Environment.isExternalStorageManager();
        return context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // The change waits on disk for the next start.
    static boolean setPending(Context context, File folder, boolean migrate) {
        // keys() reads these lines back. An empty folder value means going back to the game's own
        // folder; keep=folder means the folder's save wins. Returns AppHome.writeText's result.
        return AppHome.writeText(file(context, "save_folder_pending.txt"),
                "folder=" + (folder == null ? "" : folder.getAbsolutePath()) + "\n"
                + "keep=" + (migrate ? "folder" : "device") + "\n");
    }

    /**
     * Lines with no '=' or starting with '=' are skipped, keys and values are trimmed, and a later
     * duplicate key wins. "a= b=c" gives key a and value "b=c".
     */
    private static Map<String, String> keys(File file) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : AppHome.read(file).split("\n")) {
            int cut = line.indexOf('=');
            if (cut <= 0)
                continue;
            m.put(line.substring(0, cut).trim(), line.substring(cut + 1).trim());
        }
        return m;
    }

    // Applies a pending folder change: moves the save as asked and repoints the game.
    // Returns an error message, or null.
    static synchronized String applyPending(Context context) {
        // synchronized so two callers in this process can't apply the same pending file at once.
        File action = file(context, "save_folder_pending.txt");
        if (!action.isFile())
            return null;
        boolean es = Look.es();
        Map<String, String> want = keys(action);
        // A missing folder key counts as empty, which means going back to the game's own folder.
        String path = want.containsKey("folder") ? want.get("folder") : "";
        boolean migrate = "folder".equals(want.get("keep"));

        File old = chosen(context);
        // The folder in use before anything below moves a file.
        File source = active(context);
        String error = null;
        try {
            if (!path.isEmpty()) {
                File dest = new File(path);
                // The destination is made and probed before any copy, so a failure here leaves
                // every save as it was.
                if (!dest.isDirectory() && !dest.mkdirs())
                    throw new IOException(es ? "no se pudo crear " + dest : "couldn't make " + dest);
                if (AppHome.probe(dest) != 0)
                    throw new IOException(es ? "no se puede escribir en " + dest : "can't write in " + dest);
                // Both summaries are taken before copying; together with migrate they decide whose
                // save is kept.
                Info localInfo = describe(source);
                Info remoteInfo = describe(dest);

                // A save about to be replaced is backed up first.
                if (!dest.equals(source)) {
                    // Unless the folder is already in use: with keep=device or an empty folder,
                    // any save there is backed up and the device's save copied over it; if the
                    // device has no save, the folder's stays. With keep=folder and a save there,
                    // the folder's save stays and the device's is backed up.
                    if (!migrate || !remoteInfo.valid) {
                        if (remoteInfo.valid)
                            backup(context, dest, "folder");
                        if (localInfo.valid)
                            copySave(source, dest);
                    } else if (localInfo.valid) {
                        backup(context, source, "device");
                    }
                }

                // Made so the root has the expected layout even when nothing was copied into it.
                File sdmc = new File(dest, "sdmc");
                if (!sdmc.isDirectory() && !sdmc.mkdirs())
                    throw new IOException("couldn't make " + sdmc);
                // Written only after the copy succeeded, so a throw above leaves the old folder in
                // use.
                AppHome.write(file(context, "save_folder.txt"), dest.getAbsolutePath());
                // The old folder's mark goes only if this device made it; choosing the same folder
                // again keeps the mark.
                if (old != null && !old.equals(dest))
                    unmark(context, old);
                android.util.Log.i(TAG,
                        "save folder: " + dest + (migrate ? " (its save kept)" : " (this device's save copied there)"));
            } else if (old != null) {
                // Back to the game's own folder: with keep=folder the folder's save is copied
                // home, any local save backed up first; otherwise the local save is used as it is.
                File toLocal = local(context);
                Info oldInfo = describe(old);
                Info localInfo = describe(toLocal);
                if (migrate && oldInfo.valid) {
                    if (localInfo.valid)
                        backup(context, toLocal, "device");
                    copySave(old, toLocal);
                }
                // A failed delete is an error only if the file is still there afterwards.
                if (!file(context, "save_folder.txt").delete()
                        && file(context, "save_folder.txt").exists())
                    throw new IOException("save_folder.txt");
                unmark(context, old);
                android.util.Log.i(TAG, "save folder: back to the game's own"
                        + (migrate ? " (the folder's save copied)" : ""));
            }
            // Reached only without an exception, so the record that a save was seen starts over
            // for the new folder.
            file(context, "save_folder_state.txt").delete();
        } catch (IOException e) {
            android.util.Log.e(TAG, "save folder: " + e.getMessage());
            error = e.getMessage();
        }
        // Removed even on error, so a failed change is not retried at the next start; the message
        // is returned instead.
        action.delete();
        return error;
    }

    /**
     * Two phases: every title with a system file is copied whole into .mh4u-incoming under the
     * destination, then each piece is swapped in by rename, whatever it replaces parked in
     * .mh4u-old. A failure in the first phase leaves the destination's save untouched.
     */
    static void copySave(File from, File to) throws IOException {
        File staging = new File(to, ".mh4u-incoming");
        File old = new File(to, ".mh4u-old");
        // Leftovers from an interrupted run are cleared so they don't mix into this one.
        deleteTree(staging);
        deleteTree(old);

        List<String> copied = new ArrayList<>();
        for (String title : TITLES) {
            File src = dataDir(from, title);
            // A title without a system file is skipped; the destination's copy of it stays as it
            // was.
            if (!new File(src, "system").isFile())
                continue;
            copied.add(title);

            copyTree(dataDir(from, title), new File(staging, title + "/data"));
            if (metaFile(from, title).isFile())
                copyChecked(metaFile(from, title), new File(staging, title + "/meta"));
            if (extDir(from, title).isDirectory())
                copyTree(extDir(from, title), new File(staging, title + "/extdata"));
        }

        for (String title : copied) {
            swap(new File(staging, title + "/data"), dataDir(to, title), new File(old, title + "/data"));
            File meta = new File(staging, title + "/meta");
            if (meta.isFile())
                swap(meta, metaFile(to, title), new File(old, title + "/meta"));
            File ext = new File(staging, title + "/extdata");
            if (ext.isDirectory())
                swap(ext, extDir(to, title), new File(old, title + "/extdata"));
        }
        // On a throw both folders stay behind, and the next call clears them first.
        deleteTree(staging);
        deleteTree(old);
    }

    /**
     * Moves target aside, then renames staged into its place; if that fails, the old target is put
     * back before throwing. Both paths lie under the same root, so the renames stay on one volume.
     */
    private static void swap(File staged, File target, File oldTarget) throws IOException {
        File parent = target.getParentFile();
        // The parent may not exist when the destination had no save for this title.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("couldn't make " + parent);
        if (target.exists()) {
            oldTarget.getParentFile().mkdirs();
            if (!target.renameTo(oldTarget))
                throw new IOException("couldn't move " + target + " aside");
        }
        if (!staged.renameTo(target)) {
            if (oldTarget.exists())
                oldTarget.renameTo(target);
            throw new IOException("couldn't put " + target + " in place");
        }
    }

    // Each file is copied to a temporary name first and only renamed over the target
    // once the copy is whole.
    static void copyTree(File from, File to) throws IOException {
        // Directories are recreated and walked; anything else goes through copyChecked.
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("couldn't make " + to);
            File[] list = from.listFiles();
            // A null listing is an error, so an unreadable folder is never copied as an empty one.
            if (list == null)
                throw new IOException("can't read " + from);
            for (File f : list)
                copyTree(f, new File(to, f.getName()));
            return;
        }
        copyChecked(from, to);
    }

    /**
     * If the rename can't replace an existing target, the target is deleted and the rename tried
     * again; if that fails too, the partial copy is removed and an IOException thrown.
     */
    static void copyChecked(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("couldn't make " + parent);
        File staging = new File(to.getParentFile(), to.getName() + ".mh4u-copy");
        staging.delete();
        AppHome.copy(from, staging);
        if (!staging.renameTo(to)) {
            if (to.delete() && staging.renameTo(to)) {
                to.setLastModified(from.lastModified());
                return;
            }
            staging.delete();
            throw new IOException("couldn't replace " + to);
        }
        // The copy keeps the source's time, which describe, settleConflict and conflictTimes
        // compare.
        to.setLastModified(from.lastModified());
    }

    /**
     * Depth first; a missing path or a failed delete is ignored.
     */
    static void deleteTree(File root) {
        File[] kids = root.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteTree(k);
        root.delete();
    }

    // Copies the save under a root into a new backup folder named by the time and a label;
    // nothing is overwritten.
    static File backup(Context context, File root, String who) throws IOException {
        // Locale.US keeps ASCII digits in the folder name; who names whose save it was, such as
        // "folder" or "device".
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        // The first backup in a second is stamp-who, the next stamp-who-2, then stamp-who-3.
        File dest = new File(backups(context), stamp + "-" + who);
        // Two backups in the same second must not merge.
        for (int n = 2; dest.exists(); n++)
            dest = new File(backups(context), stamp + "-" + who + "-" + n);
        for (String title : TITLES) {
            // Unlike copySave, a title is backed up whenever its data directory exists, even
            // without a system file.
            if (!dataDir(root, title).isDirectory())
                continue;
            copyTree(dataDir(root, title), new File(dest, title + "/data"));
            if (metaFile(root, title).isFile())
                copyChecked(metaFile(root, title), new File(dest, title + "/00000001.metadata"));
            if (extDir(root, title).isDirectory())
                copyTree(extDir(root, title), new File(dest, title + "/extdata"));
        }
        android.util.Log.i("MH4U", "save folder: the save of " + root + " kept in " + dest);
        return dest;
    }

    /**
     * The folder is missing or not writable although storage access is granted; NO_PERMISSION is
     * the same case without access.
     */
    static final int NOT_FOUND = 1;
    static final int NO_PERMISSION = 2;
    /**
     * The folder is reachable but its save is gone after one was recorded.
     */
    static final int EMPTY = 3;
    /**
     * Renamed copies sit beside the save's files.
     */
    static final int CONFLICT = 4;
    /**
     * Another device marked the folder recently.
     */
    static final int IN_USE = 6;

    // What to put in front of the player when the folder cannot be used.
    static final class Problem {
        /**
         * One of the kinds above.
         */
        int kind;
        /**
         * The chosen folder as stored, not passed through resolve.
         */
        File folder;
        // Filled for CONFLICT: the renamed copies found beside the save.
        List<File> copies = new ArrayList<>();

        // Filled for IN_USE: the other device's name, and when it marked the folder.
        String device;
        long since;
    }

    // What is wrong with the configured folder, if anything.
    static Problem check(Context context, boolean resumed) {
        File folder = chosen(context);
        if (folder == null)
            return null;
        Problem problem = new Problem();
        problem.folder = folder;

        // canWrite is required too, so a read-only folder is reported like a missing one.
        if (!folder.isDirectory() || !folder.canWrite()) {
            problem.kind = hasAccess(context) ? NOT_FOUND : NO_PERMISSION;
            return problem;
        }
        problem.copies = conflicts(folder);
        if (!problem.copies.isEmpty()) {
            problem.kind = CONFLICT;
            return problem;
        }
        Info info = describe(folder);
        if (!info.valid) {
            // started writes this only for a valid save; applyPending and forget clear it.
            String state = AppHome.read(file(context, "save_folder_state.txt"));
            if (!state.isEmpty()) {
                // There was a save here, and now it is not.
                problem.kind = EMPTY;
                return problem;
            }
            return null;         // the folder never held a save
        }
        // When resumed is true the mark is not consulted at all.
        if (resumed)
            return null;
        // Another device marked the folder as in use recently.
        Map<String, String> claim = keys(new File(folder, MARKER));
        // The mark's time is in seconds.
        long stamp = parse(claim.get("time"));
        long now = System.currentTimeMillis() / 1000;
        // A mark counts only if its time is positive, under FRESH_S old, at most 60 s ahead, and
        // its id is another device's. Written 300 s ago, 300 < 900 gives IN_USE; at 900 s or more
        // it is ignored.
        if (stamp <= 0 || now - stamp >= FRESH_S || now < stamp - 60 || !claim.containsKey("id")
                || claim.get("id").equals(deviceId(context)))
            return null;
        problem.kind = IN_USE;
        problem.device = claim.containsKey("name") ? claim.get("name") : "?";
        // Milliseconds, like Info.time.
        problem.since = stamp * 1000;
        return problem;
    }

    /**
     * Missing or non-numeric text gives 0, which check reads as no mark.
     */
    private static long parse(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The renamed copies of the save's files found beside them, per title, sorted by name.
    static List<File> conflicts(File root) {
        // Only regular files directly in each data directory count.
        List<File> out = new ArrayList<>();
        for (String title : TITLES) {
            File[] list = dataDir(root, title).listFiles(f -> f.isFile());
            if (list == null)
                continue;
            // listFiles gives no order, so names are sorted within each title.
            java.util.Arrays.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
            for (File f : list)
                if (base(f.getName()) != null)
                    out.add(f);
        }
        return out;
    }

    // What file a name copies, or null for a name that is not one.
    static String base(String name) {
        // Names ending in .mh4u-copy are copyChecked's own staging files, never sync copies.
        if (name.endsWith(".mh4u-copy"))
            return null;
        // The first FILES entry that is a strict prefix wins: "system (1)" maps to system and
        // "user1-x" to user1, while plain "user1" is no copy.
        for (String b : FILES)
            if (name.startsWith(b) && name.length() > b.length())
                return b;
        return null;
    }

    // Settle conflicts.
    //
    // Every renamed copy is backed up first.  With keepConflict, the newest copy of each
    // file replaces it, the replaced file being backed up too.  The copies are then removed.
    static void settleConflict(Context context, File root, boolean keepConflict) throws IOException {
        // All copies from one call go into one stamp-conflict folder, grouped by title.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", java.util.Locale.US).format(new Date());
        File kept = new File(backups(context), stamp + "-conflict");

        for (String title : TITLES) {
            File data = dataDir(root, title);
            File[] entries = data.listFiles(f -> f.isFile());
            if (entries == null)
                continue;
            // The newest copy of each file.
            Map<String, File> decided = new LinkedHashMap<>();
            for (File f : entries) {
                String name = base(f.getName());
                if (name == null)
                    continue;
                // Each copy is backed up before any choice, so both sides survive whatever is
                // kept.
                copyChecked(f, new File(kept, title + "/" + f.getName()));
                File best = decided.get(name);
                // Newest by time, the first listed kept on a tie: "user1 (1)" at 200 beats "user1
                // (2)" at 100.
                if (best == null || f.lastModified() > best.lastModified())
                    decided.put(name, f);
            }
            if (keepConflict) {
                for (Map.Entry<String, File> won : decided.entrySet()) {
                    // The registered file is backed up under its own name beside the copies, then
                    // overwritten with the winner.
                    File registered = new File(data, won.getKey());
                    if (registered.isFile())
                        copyChecked(registered, new File(kept, title + "/" + won.getKey()));
                    copyChecked(won.getValue(), registered);
                }
            }
            // Copies are removed whether kept or not; a failed delete is only logged, so check
            // will report that copy again.
            for (File f : entries)
                if (base(f.getName()) != null && !f.delete())
                    android.util.Log.w(TAG, "save folder: couldn't remove " + f);
        }
        android.util.Log.i(TAG, "save folder: "
                + (keepConflict ? "the other versions taken" : "the save kept as it was")
                + ", the rest in " + kept);
    }

    // The newest time of the save's own files, and of the renamed copies.
    static long[] conflictTimes(File root) {
        // Only names in FILES count as the save and only names base() accepts count as copies;
        // each stays 0 when none is found.
        long save = 0, conflict = 0;
        for (String title : TITLES) {
            File[] list = dataDir(root, title).listFiles(f -> f.isFile());
            if (list == null)
                continue;
            for (File f : list)
                if (base(f.getName()) != null)
                    conflict = Math.max(conflict, f.lastModified());
                else if (java.util.Arrays.asList(FILES).contains(f.getName()))
                    save = Math.max(save, f.lastModified());
        }
        return new long[]{save, conflict};
    }

    // The mark a device leaves in the folder while it uses it.
    static final String MARKER = ".mh4u-in-use";

    // A mark younger than this, in seconds, means the folder is in use.
    static final long FRESH_S = 900;

    // Removes the mark, if this device made it.
    static void unmark(Context context, File folder) {
        // A mark from another device, or one without an id, stays.
        File mark = new File(folder, MARKER);
        if (deviceId(context).equals(keys(mark).get("id")))
            mark.delete();
    }

    /**
     * Records the save's time and hunters as proof the folder held a save, then writes this
     * device's mark with the time in seconds. For an empty folder the state file is left as it
     * was, so check can report EMPTY.
     */
    static void started(Context context) {
        File folder = chosen(context);
        if (folder == null)
            return;
        Info info = describe(folder);
        if (info.valid)
            AppHome.writeText(file(context, "save_folder_state.txt"),
                    "time=" + info.time + "\nhunters=" + info.hunters + "\n");
        AppHome.writeText(new File(folder, MARKER),
                "id=" + deviceId(context) + "\nname=" + deviceName(context)
                        + "\ntime=" + (System.currentTimeMillis() / 1000) + "\n");
    }

    // Drops the chosen folder and what was recorded about it.
    static void forget(Context context) {
        // The device id and the backups are kept.
        file(context, "save_folder.txt").delete();
        file(context, "save_folder_state.txt").delete();
    }

    // This device's id, made once at random, and its name.
    private static Map<String, String> device(Context context) {
        // The id is 8 random bytes as 16 hex digits, saved with the model in device.txt and reused
        // after, so this device's marks stay recognisable.
        File id = file(context, "device.txt");
        Map<String, String> m = keys(id);
        if (!m.containsKey("id") || m.get("id").isEmpty()) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            StringBuilder s = new StringBuilder();
            for (byte b : bytes)
                s.append(String.format(Locale.ROOT, "%02x", b));
            m.put("id", s.toString());
            // "Android" is used when Build.MODEL is null or empty.
            m.put("name", Build.MODEL != null && !Build.MODEL.isEmpty() ? Build.MODEL : "Android");
            AppHome.writeText(id, "id=" + m.get("id") + "\nname=" + m.get("name") + "\n");
        }
        return m;
    }

    static String deviceId(Context context) {
        return device(context).get("id");
    }

    static String deviceName(Context context) {
        String n = device(context).get("name");
        // Falls back to the model when device.txt has a blank name.
        return n == null || n.isEmpty() ? Build.MODEL : n;
    }
}
