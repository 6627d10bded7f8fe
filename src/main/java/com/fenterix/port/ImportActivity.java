/*
 * Lets the user pick a cheat file, a mod zip or a mod folder with the system documents picker,
 * copies it into the user folder on a worker thread and records the outcome in import_result.txt.
 * onCreate reads the kind from the intent and opens the picker. onActivityResult shows a progress
 * plate and starts the worker, which runs importCheats or importMod. Mods are unpacked into a
 * staging folder, their root is found and normalised, and the root is then moved into load/mods.
 * Every path that ends with a chosen file or a failure writes one result file before the activity
 * finishes; a cancelled pick writes none.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportActivity extends Activity {
    private static final String TAG = "MH4U";
    private static final int PICK = 1;
    /**
     * Intent extra that selects the import: CHEATS, MOD_ZIP or MOD_FOLDER. If the extra is
     * missing, onCreate falls back to CHEATS.
     */
    static final String KIND = "kind";
    static final int CHEATS = 0, MOD_ZIP = 1, MOD_FOLDER = 2;
    /**
     * findRoot prefers subfolders with these names, TITLE first and then UPDATE, when it looks for
     * a mod's root.
     */
    private static final String TITLE = "0004000000126300", UPDATE = "0004000E00126300";
    // the app's own colours - wine red, gold and aged cream
    private static final int WINE = Color.rgb(38, 18, 14), CREAM = Color.rgb(240, 228, 200);
    private static final int GOLD = Color.rgb(226, 182, 92), EDGE = Color.rgb(196, 150, 70);
    // cheat files are text - far bigger than this is not cheats
    private static final long MAX_CHEATS = 4 << 20;
    // the top folders a romfs is ripped out of
    private static final String[] ROMFS_TOP =
            {"data", "eng", "fre", "ger", "ita", "spa", "jpn"};

    /**
     * kind is set once in onCreate and then read by the worker thread. busy is set and cleared on
     * the UI thread, around the worker's lifetime.
     */
    private int kind;
    /**
     * True when the default locale's language is "es", which switches the plate to its Spanish
     * strings.
     */
    private boolean busy, es;

    private File home() { return AppHome.home(this); }

    /**
     * Takes the first line in launch.txt that starts with "user=" and has more after it, so
     * "user=/storage/x" gives /storage/x. If the file is missing or unreadable, or has no such
     * line, the result is home/user.
     */
    private File userDir() {
        File launch = new File(home(), "launch.txt");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(launch), StandardCharsets.UTF_8))) {
            for (String l; (l = br.readLine()) != null; )
                if (l.startsWith("user=") && l.length() > 5)
                    return new File(l.substring(5).trim());
        } catch (IOException ignored) {}
        return new File(home(), "user");
    }

    private File modsDir() { return new File(userDir(), "load/mods"); }

    /**
     * The result file is written here as well, so cheat results land in the cheats folder and mod
     * results in load/mods.
     */
    private File target() {
        return kind == CHEATS ? new File(userDir(), "cheats") : modsDir();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen on, so a long copy is not cut short by the display timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        es = "es".equals(Locale.getDefault().getLanguage());
        kind = getIntent().getIntExtra(KIND, CHEATS);
        if (b != null) return;   // the picker already came - don't open it twice
        Intent i;
        // A mod folder is picked as a whole document tree. A cheat file or a zip is one openable
        // document of any type, and the file's content is checked later.
        if (kind == MOD_FOLDER) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
        }
        try {
            startActivityForResult(i, PICK);
        } catch (ActivityNotFoundException ex) {
            // no documents picker to open
            result("error\nunreadable\n" + oneLine(ex.getMessage()) + "\n");
            finish();
        }
    }

    /**
     * Back is ignored while busy, so the activity cannot be finished in the middle of a copy.
     */
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK || res != RESULT_OK || data == null || data.getData() == null) {
            finish();   // cancelled - no result is written
            return;
        }
        final Uri uri = data.getData();
        busy = true;
        // Replaces the transparent window content with the dimmed plate for as long as the worker
        // runs.
        showPlate();
        // On success the result is "ok", then the payload: the cheat file's display name, or the
        // mod name and a line holding 1 or 0 for a code change. On failure it is "error", a code
        // and a one-line message. Refused is caught before Exception because it is an IOException
        // with its own code; anything else is reported as "unreadable".
        new Thread(() -> {
            String out;
            try {
                out = "ok\n" + (kind == CHEATS ? importCheats(uri) : importMod(uri)) + "\n";
            } catch (Refused r) {
                out = "error\n" + r.code + "\n" + oneLine(r.getMessage()) + "\n";
            } catch (Exception e) {
                Log.e(TAG, "import: " + e);
                out = "error\nunreadable\n" + oneLine(e.getMessage()) + "\n";
            }
            result(out);
            // finish runs only after result() has returned, so the result file is in place before
            // the activity goes away.
            runOnUiThread(() -> { busy = false; finish(); });
        }, "import").start();
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /** While the file is copied: a plate saying what is being copied. */
    private void showPlate() {
        LinearLayout plate = new LinearLayout(this);
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setPadding(dp(28), dp(16), dp(28), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(WINE);
        bg.setStroke(dp(2), EDGE);
        bg.setCornerRadius(dp(6));
        plate.setBackground(bg);
        TextView title = new TextView(this);
        title.setText(kind == CHEATS ? (es ? "TRUCOS" : "CHEATS") : "MODS");
        title.setTextColor(GOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        plate.addView(title);
        View rule = new View(this);
        rule.setBackgroundColor(EDGE);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        rp.setMargins(0, dp(10), 0, dp(12));
        plate.addView(rule, rp);
        TextView msg = new TextView(this);
        msg.setText(kind == CHEATS
                ? (es ? "Copiando los trucos…" : "Copying the cheats…")
                : (es ? "Copiando el mod…" : "Copying the mod…"));
        msg.setTextColor(CREAM);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        msg.setGravity(Gravity.CENTER);
        plate.addView(msg);
        // dim what is behind the plate
        FrameLayout scrim = new FrameLayout(this);
        // Alpha 140 of 255 darkens whatever is behind the plate to a bit more than half.
        scrim.setBackgroundColor(Color.argb(140, 0, 0, 0));
        scrim.addView(plate, new FrameLayout.LayoutParams(
                dp(340), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(scrim);
    }

    /**
     * The text goes to a .tmp file first and is then renamed, so import_result.txt appears only
     * with its full content. Write and rename failures are only logged.
     */
    private void result(String text) {
        File dir = target();
        dir.mkdirs();
        File tmp = new File(dir, "import_result.txt.tmp");
        try (FileWriter w = new FileWriter(tmp)) {
            w.write(text);
        } catch (IOException e) { Log.e(TAG, "import: " + e); return; }
        if (!tmp.renameTo(new File(dir, "import_result.txt")))
            Log.e(TAG, "import: import_result.txt not written");
    }

    /**
     * Keeps a message to one line so it cannot break the line-based result format; null becomes
     * "".
     */
    private static String oneLine(String s) {
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Asks the provider for DISPLAY_NAME. If the query fails or returns nothing, it uses the part
     * of the last path segment after the last '/' or ':', so "primary:Download/pack.zip" gives
     * "pack.zip". With no segment at all it returns "".
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        if (last == null) return "";
        int cut = Math.max(last.lastIndexOf('/'), last.lastIndexOf(':'));
        return cut >= 0 ? last.substring(cut + 1) : last;
    }

    /**
     * Deletes depth first. listFiles is null for a plain or missing file, and failed deletes are
     * ignored, so a missing path is a no-op.
     */
    private static void delete(File f) {
        File[] ch = f.listFiles();
        if (ch != null) for (File c : ch) delete(c);
        f.delete();
    }

    /**
     * Copies through a 64 KiB buffer until read reports the end of the stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    // ---------- a cheat file ----------

    private String importCheats(Uri uri) throws IOException {
        File dir = target();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new Refused("unwritable", dir.getPath());
        // The download goes to a .part file, so a failed or rejected copy never touches an
        // existing import.txt.
        File part = new File(dir, "import.txt.part");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(part)) {
            if (in == null) throw new Refused("unreadable", "");
            byte[] buf = new byte[65536];
            long total = 0;
            // MAX_CHEATS is 4 << 20 = 4,194,304 bytes. The check runs after each chunk is counted,
            // so the chunk that crosses the limit is refused before it is written.
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > MAX_CHEATS)
                    throw new Refused("too_large", total + " bytes");
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        boolean any = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(part), StandardCharsets.UTF_8))) {
            // Looks for at least one trimmed line of three or more characters wrapped in brackets,
            // such as "[Max money]"; a bare "[]" does not count. The loop stops at the first
            // match.
            for (String l; !any && (l = r.readLine()) != null; ) {
                l = l.trim();
                any = l.length() > 2 && l.startsWith("[") && l.endsWith("]");
            }
        }
        if (!any) {
            part.delete();
            throw new Refused("no_cheats", "");
        }
        // Only one imported cheat file is kept: the previous import.txt is deleted before the
        // rename.
        File dst = new File(dir, "import.txt");
        dst.delete();
        if (!part.renameTo(dst)) throw new Refused("unwritable", dst.getPath());
        return oneLine(displayName(uri));
    }

    // ---------- a mod ----------

    private static boolean isTitle(String s) {
        // Exactly 16 hex digits, in either case.
        return s.matches("(?i)[0-9a-f]{16}");
    }

    private static boolean isOurs(String s) {
        // Matches exactly four ids, in either case: 0 or e in the eighth position and 1 or 3 in
        // the fourteenth. TITLE and UPDATE are two of them.
        return s.matches("(?i)0004000[0e]00126[13]00");
    }

    /**
     * A mod root holds a romfs, romfs_ext or exefs folder, matched in any case by child, or a
     * code.ips, code.bps or code.bin file, checked by its exact name.
     */
    private static boolean isModRoot(File dir) {
        for (String n : new String[]{"romfs", "romfs_ext", "exefs"})
            if (child(dir, n, true) != null) return true;
        for (String n : new String[]{"code.ips", "code.bps", "code.bin"})
            if (new File(dir, n).isFile()) return true;
        return false;
    }

    /**
     * Returns the first entry in listFiles order whose name matches in any case and whose kind,
     * folder or file, is the one asked for. It returns null when there is none or the folder
     * cannot be listed.
     */
    private static File child(File dir, String name, boolean isDir) {
        File[] ch = dir.listFiles();
        if (ch != null) for (File c : ch)
            if (c.getName().equalsIgnoreCase(name) && c.isDirectory() == isDir) return c;
        return null;
    }

    /** Hunt for the game's OWN folders: something called "data" (or a region
     *  folder) marks where a romfs should be. */
    private static File findGameFolders(File dir, int depth) {
        // A folder counts as soon as it directly holds one of the ROMFS_TOP folders. The search
        // reaches levels 0 to 3, and siblings are visited in name order so the same input always
        // gives the same result.
        for (String t : ROMFS_TOP) if (child(dir, t, true) != null) return dir;
        if (depth >= 3) return null;
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs == null) return null;
        java.util.Arrays.sort(subs,
                (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File s : subs) {
            File found = findGameFolders(s, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /** Renames the known mod parts (romfs, romfs_ext, exefs, code.*) to lower case. */
    private static void lowerParts(File dir) throws IOException {
        File[] ch = dir.listFiles();
        if (ch == null) return;
        for (File c : ch) {
            String wanted = c.getName().toLowerCase(Locale.ROOT);
            boolean known = c.isDirectory()
                    ? (wanted.equals("romfs") || wanted.equals("romfs_ext") || wanted.equals("exefs"))
                    : (wanted.equals("code.ips") || wanted.equals("code.bps") || wanted.equals("code.bin"));
            if (!known || wanted.equals(c.getName())) continue;
            // two steps: a case-insensitive file system refuses a straight rename
            File via = new File(dir, ".rename-" + wanted);
            File dst = new File(dir, wanted);
            if (!c.renameTo(via) || !via.renameTo(dst))
                throw new Refused("unwritable", dst.getPath());
        }
    }

    /** Does the mod change any code at all? */
    private static boolean changesCode(File dir) {
        for (String p : new String[]{"exefs/code.ips", "exefs/code.bps", "exefs/code.bin",
                "code.ips", "code.bps", "code.bin"})
            if (new File(dir, p).isFile()) return true;
        return false;
    }

    /**
     * Searches levels 0 to 4 below staging and returns the first mod root it meets, visiting
     * siblings in rank order and then by name.
     */
    private static File findRoot(File dir, int depth) {
        if (isModRoot(dir)) return dir;
        if (depth >= 4) return null;
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs == null) return null;
        java.util.Arrays.sort(subs, (a, b) -> {
            int ra = rank(a.getName()), rb = rank(b.getName());
            return ra != rb ? ra - rb : a.getName().compareToIgnoreCase(b.getName());
        });
        for (File s : subs) {
            File found = findRoot(s, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * TITLE is 0, UPDATE is 1, ordinary names are 2 and other 16-digit ids are 3. So
     * {"0004000E00126300", "extras", "0004000000126300"} is searched TITLE, then UPDATE, then
     * extras.
     */
    private static int rank(String n) {
        return n.equalsIgnoreCase(TITLE) ? 0 : n.equalsIgnoreCase(UPDATE) ? 1 : isTitle(n) ? 3 : 2;
    }

    /**
     * Each run of characters outside the allowed set becomes "_". The result is trimmed, leading
     * dots and underscores are dropped, and it is capped at 60 characters. "../Mod!" becomes
     * ".._Mod_" and then "Mod_".
     */
    private static String safeName(String name) {
        String n = name.replaceAll("[^A-Za-z0-9 ._()\\[\\]+-]+", "_").trim();
        while (n.startsWith(".") || n.startsWith("_")) n = n.substring(1);
        return n.length() > 60 ? n.substring(0, 60).trim() : n;
    }

    /**
     * Reads the names recorded in .from_game_folder, taking only the text before a tab on each
     * line. A missing or unreadable file gives an empty set.
     */
    private Set<String> gameFolderMods() {
        Set<String> mine = new HashSet<>();
        File rec = new File(modsDir(), ".from_game_folder");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(rec), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                int tab = l.indexOf('\t');
                String name = (tab >= 0 ? l.substring(0, tab) : l).trim();
                if (!name.isEmpty()) mine.add(name);
            }
        } catch (IOException ignored) {}
        return mine;
    }

    private String importMod(Uri uri) throws IOException {
        File mods = modsDir();
        if (!mods.isDirectory() && !mods.mkdirs())
            throw new Refused("unwritable", mods.getPath());
        // Staging is cleared first, so leftovers from an earlier run cannot mix into this mod.
        File staging = new File(mods, ".new");
        delete(staging);
        if (!staging.mkdirs()) throw new Refused("unwritable", staging.getPath());
        try {
            String wanted;
            if (kind == MOD_ZIP) {
                // The suggested name is the zip's display name without a trailing ".zip" in any
                // case.
                wanted = displayName(uri).replaceAll("(?i)\\.zip$", "");
                unzip(uri, staging);
            } else {
                // The tree URI is turned into a document URI for the picked folder itself, so
                // displayName returns that folder's name.
                Uri tree = DocumentsContract.buildDocumentUriUsingTree(
                        uri, DocumentsContract.getTreeDocumentId(uri));
                wanted = displayName(tree);
                copyTree(uri, DocumentsContract.getTreeDocumentId(uri), staging, 0);
            }
            File root = findRoot(staging, 0);
            if (root == null) {
                // no romfs/exefs anywhere - maybe the game's own folders are there
                root = findGameFolders(staging, 0);
                if (root == null) throw new Refused("no_parts", "");
                // wrap the game's own folders in romfs/
                File wrap = new File(root, ".romfs-new");
                if (!wrap.mkdirs())
                    throw new Refused("unwritable", wrap.getPath());
                for (String t : ROMFS_TOP) {
                    File src = child(root, t, true);
                    // Each ROMFS_TOP folder present is moved, keeping its own letter case.
                    if (src != null && !src.renameTo(new File(wrap, src.getName())))
                        throw new Refused("unwritable", src.getPath());
                }
                if (!wrap.renameTo(new File(root, "romfs")))
                    throw new Refused("unwritable", wrap.getPath());
                Log.i(TAG, "mod import: the game's own folders put in a romfs/");
            }
            // the part folders and files in lower case
            lowerParts(root);
            // a title ID above the part folders must be THIS game's; another title is refused
            for (File d = root; d != null && !d.equals(staging); d = d.getParentFile())
                if (isTitle(d.getName()) && !isOurs(d.getName()))
                    throw new Refused("not_this_game", d.getName());
            // The name comes from the picked zip or folder. If that is empty, an id or a reserved
            // word, the root folder's own name is tried, unless the root is staging itself, and
            // "Mod" is the last resort.
            String base = safeName(wanted);
            if (base.isEmpty() || isTitle(base)
                    || base.equalsIgnoreCase("romfs") || base.equalsIgnoreCase("exefs")
                    || base.equalsIgnoreCase("mods"))
                base = safeName(root.equals(staging) ? "" : root.getName());
            if (base.isEmpty() || isTitle(base)) base = "Mod";
            // a name taken by a game-folder mod gets a number; any other same name is replaced
            Set<String> mine = gameFolderMods();
            String name = base;
            // A taken name gets a number from 2 up, so "Mod" becomes "Mod (2)", then "Mod (3)",
            // until the name is free.
            for (int n = 2; mine.contains(name) || name.equalsIgnoreCase(TITLE); n++)
                name = base + " (" + n + ")";
            boolean codeMod = changesCode(root);
            File dst = new File(mods, name);
            // Any mod already in load/mods under this name that is not listed as a game-folder mod
            // is replaced outright.
            delete(dst);
            if (!root.renameTo(dst)) throw new Refused("unwritable", dst.getPath());
            // A mod that changes code is added to the load order switched off, so it is not active
            // until it is turned on.
            if (codeMod) keepOff(modsDir(), name);
            Log.i(TAG, "mod import: " + name + (codeMod ? " (it changes the code)" : ""));
            return name + "\n" + (codeMod ? "1" : "0");
        } finally {
            // Runs on success and on failure alike. After a successful rename only what was left
            // outside the root is removed.
            delete(staging);
        }
    }

    /** Add one mod to load_order.txt as OFF, unless it is listed there already. */
    static void keepOff(File modsDir, String name) throws IOException {
        File file = new File(modsDir, "load_order.txt");
        List<String> lines = new ArrayList<>();
        if (file.isFile())
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String l; (l = br.readLine()) != null; ) lines.add(l);
            }
        for (String l : lines) {
            String t = l.trim();
            if (t.equals(name) || t.equals("# off: " + name)) return; // already known
        }
        if (lines.isEmpty())
            lines.add("# Written by the app: the mods in load order, one per line; \"# off: name\" keeps one that is off.");
        lines.add("# off: " + name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void unzip(Uri uri, File dst) throws IOException {
        // The separator is appended so that a sibling such as ".newer" cannot pass the prefix
        // check meant for ".new".
        String root = dst.getCanonicalPath() + File.separator;
        boolean any = false;
        try (InputStream in = getContentResolver().openInputStream(uri);
             ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File out = new File(dst, e.getName());
                // a zip can carry ../ paths - never step out of the staging folder
                if (!out.getCanonicalPath().startsWith(root)) continue;
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created here because a zip may list a file without
                    // listing its folders.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) { copy(zin, os); }
                }
                any = true;
            }
        } catch (IllegalArgumentException e) {
            throw new Refused("unreadable", e.getMessage());
        }
        // A stream that is not a zip yields no entries, so it ends here as not_zip, as does a zip
        // whose entries all point outside staging.
        if (!any) throw new Refused("not_zip", "");
    }

    /**
     * Documents are listed through the provider for each folder and copied recursively. Folders
     * more than 12 levels below the picked one are left out without an error.
     */
    private void copyTree(Uri tree, String parent, File dst, int depth) throws IOException {
        if (depth > 12) return;   // depth limit
        if (!dst.isDirectory() && !dst.mkdirs()) throw new Refused("unwritable", dst.getPath());
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor c = getContentResolver().query(children, cols, null, null, null)) {
            if (c == null) throw new Refused("unreadable", "");
            while (c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/"))
                    continue;   // hidden files and path tricks have no business in a mod
                File out = new File(dst, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    copyTree(tree, id, out, depth + 1);
                } else {
                    Uri file = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                    try (InputStream in = getContentResolver().openInputStream(file);
                         OutputStream o = new FileOutputStream(out)) {
                        if (in == null) throw new Refused("unreadable", name);
                        copy(in, o);
                    }
                }
            }
        }
    }

    /** A refused import, with the code written to the result file. */
    private static final class Refused extends IOException {
        /**
         * The codes raised in this activity are unwritable, unreadable, too_large, no_cheats,
         * no_parts, not_this_game and not_zip. The message holds the detail, such as a path or an
         * id.
         */
        final String code;
        Refused(String code, String detail) { super(detail); this.code = code; }
    }
}
