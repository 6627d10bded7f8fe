package com.fenterix.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports a GPU driver zip picked through the system file picker. The
 * libraries are unpacked into a staging folder, which is then renamed to its
 * own folder under {@code gpu_drivers}. Every outcome is written to
 * {@code import.txt}.
 */
public class DriverActivity extends Activity {
    private static final String TAG = "MH4U";

    private static final int WINE = Color.rgb(38, 18, 14);
    private static final int CREAM = Color.rgb(240, 228, 200);
    private static final int GOLD = Color.rgb(226, 182, 92);
    private static final int EDGE = Color.rgb(196, 150, 70);

    /**
     * Request code matched in onActivityResult.
     */
    private static final int PICK = 1;

    /** Upper bound on the unpacked size of all libraries in one zip. */
    private static final long MAX_BYTES = 256L << 20;

    /** Whether the plate is shown in Spanish. */
    private boolean es;
    private boolean busy;

    private static final String DRIVERS = "gpu_drivers";

    static File root(Activity host) {
        return new File(host.getFilesDir(), DRIVERS);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        /* Keep the screen on while a zip is unpacked. */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Transparent, so the previous screen shows through before the plate appears.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        es = "es".equals(Locale.getDefault().getLanguage());
        /* A recreated instance already has its picker request outstanding. */
        if (saved != null) return;

        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        open.setType("*/*");
        try {
            startActivityForResult(open, PICK);
        } catch (ActivityNotFoundException nothing) {
            /* No picker: still report the failure through import.txt. */
            result("error\nunreadable\n" + oneLine(nothing.getMessage()) + "\n");
            finish();
        }
    }

    /** Back is ignored while an import is running. */
    @Override
    public void onBackPressed() {
        if (!busy) super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int request, int outcome, Intent data) {
        super.onActivityResult(request, outcome, data);
        if (request != PICK || outcome != RESULT_OK || data == null
                || data.getData() == null) {
            /* Cancelled or nothing picked. */
            finish();
            return;
        }
        final var zip = data.getData();
        // Set before the worker starts, so Back cannot finish the activity mid-import.
        busy = true;
        showPlate();

        /* The import runs off the UI thread; the result file is written
           before the activity finishes. */
        new Thread(() -> {
            String body;
            try {
                var installed = install(zip);
                // import.txt is "ok" or "error" and then two lines: the folder and the name, or
                // the code and the message. oneLine keeps messages to a single line so the layout
                // holds.
                body = "ok\n" + installed[0] + "\n" + installed[1] + "\n";
            } catch (Refused refusal) {
                body = "error\n" + refusal.code + "\n"
                        + oneLine(refusal.getMessage()) + "\n";
            } catch (Exception failure) {
                Log.e(TAG, "driver import: " + failure);
                body = "error\nunreadable\n" + oneLine(failure.getMessage()) + "\n";
            }
            result(body);
            // finish runs only after import.txt has been written.
            runOnUiThread(() -> {
                busy = false;
                finish();
            });
        }, "driver-import").start();
    }

    /**
     * The result is truncated toward zero.
     */
    private int dp(int n) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n,
                getResources().getDisplayMetrics());
    }

    private void showPlate() {
        var plate = new LinearLayout(this);
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setPadding(dp(28), dp(16), dp(28), dp(18));
        var card = new GradientDrawable();
        card.setColor(WINE);
        card.setStroke(dp(2), EDGE);
        card.setCornerRadius(dp(6));
        plate.setBackground(card);

        var title = new TextView(this);
        title.setText(es ? "DRIVER DE GPU" : "GPU DRIVER");
        title.setTextColor(GOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        plate.addView(title);

        var rule = new View(this);
        rule.setBackgroundColor(EDGE);
        var rulep = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        rulep.setMargins(0, dp(10), 0, dp(12));
        plate.addView(rule, rulep);

        var copy = new TextView(this);
        copy.setText(es ? "Instalando el driver\u2026" : "Installing the driver\u2026");
        copy.setTextColor(CREAM);
        copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        copy.setGravity(Gravity.CENTER);
        plate.addView(copy);

        /* A translucent scrim with the plate centred. */
        var frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.argb(140, 0, 0, 0));
        var cardp = new FrameLayout.LayoutParams(dp(340),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(plate, cardp);
        setContentView(frame);
    }

    /** Writes the outcome to import.txt through a temporary file and a rename. */
    private void result(String body) {
        // Readers of import.txt see either the previous file or the complete new one. If the write
        // fails, only the log records it.
        var dir = root(this);
        dir.mkdirs();
        var tmp = new File(dir, "import.txt.tmp");
        var txt = new File(dir, "import.txt");
        try (var out = new FileWriter(tmp)) {
            out.write(body);
        } catch (IOException failure) {
            Log.e(TAG, "driver import: " + failure);
            return;
        }
        if (!tmp.renameTo(txt))
            Log.e(TAG, "driver import: import.txt not written");
    }

    private static String oneLine(String text) {
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** Why an import was refused; carries the result's error code. */
    private static final class Refused extends IOException {
        final String code;
        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Recursive and best effort. A missing folder is a no-op, and failed deletions are ignored.
     */
    private static void delete(File folder) {
        final var kids = folder.listFiles();
        if (kids != null) {
            for (var kid : kids) delete(kid);
        }
        folder.delete();
    }

    private static List<String> lines(File file) {
        var out = new ArrayList<String>();
        try (var r = new BufferedReader(new FileReader(file))) {
            String l;
            while ((l = r.readLine()) != null) out.add(l.trim());
        } catch (IOException absent) {
            /* A missing or unreadable file yields the lines read so far. */
        }
        return out;
    }

    /** How much of meta.json is kept. */
    private static final long META_LIMIT = 64L << 10;

    /**
     * Renames a library to {@code vulkan.player.so} when its name is that of
     * a system Vulkan driver.
     *
     * @return the name the library now has
     */
    private static String ownName(File folder, String entry) {
        final var shadows = entry.equals("vulkan.adreno.so")
                || entry.equals("libvulkan.so");
        if (!shadows
                && !new File("/vendor/lib64/hw/" + entry).exists()
                && !new File("/system/lib64/hw/" + entry).exists())
            return entry;
        // An existing vulkan.player.so, including one from the zip, is removed first so that the
        // rename can succeed. If the rename still fails, the library keeps its name.
        final var owned = new File(folder, "vulkan.player.so");
        owned.delete();
        return new File(folder, entry).renameTo(owned)
                ? "vulkan.player.so" : entry;
    }

    /** Whether the file is a 64-bit ELF image for AArch64. */
    private static boolean arm64(File library) throws IOException {
        var head = new byte[20];
        try (var in = new FileInputStream(library)) {
            // A short read is taken as not ARM64, even when the file is longer than 20 bytes.
            if (in.read(head) != head.length) return false;
        }
        // Bytes 18 and 19 are e_machine in little-endian order.
        return head[0] == 0x7F && head[1] == 'E' && head[2] == 'L'
                && head[3] == 'F' && head[4] == 2 /* ELFCLASS64 */
                && head[18] == (byte) 183 && head[19] == 0; /* EM_AARCH64 */
    }

    /**
     * Install one zip as one folder.
     *
     * @return the folder name and a human description
     */
    private String[] install(Uri zip) throws Exception {
        final var drivers = root(this);
        /* Not a name a driver could ever take. */
        final var staging = new File(drivers, ".new");
        delete(staging);
        // This surfaces in import.txt as "unreadable".
        if (!staging.mkdirs()) throw new IOException("no folder");

        /* Library file names, in zip order. */
        final var members = new ArrayList<String>();
        JSONObject about = null;

        try (var source = getContentResolver().openInputStream(zip);
             var archive = new ZipInputStream(source)) {
            final var buffer = new byte[65536];
            long unpacked = 0;
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only the base name is kept, so every library lands directly in the staging
                // folder whatever path the entry had. Two entries with the same base name leave
                // the later file in place.
                final var name = new File(entry.getName()).getName();

                /* meta.json is read to its end; only its start is kept. */
                if (name.equalsIgnoreCase("meta.json")) {
                    final var kept = new ByteArrayOutputStream();
                    int read;
                    while ((read = archive.read(buffer)) > 0) {
                        // The limit is checked before each write, so up to META_LIMIT plus one
                        // buffer minus a byte is kept: at 65535 bytes kept, one more 65536-byte
                        // read gives 131071. A cut-off document fails to parse, and then about
                        // stays null.
                        if (kept.size() < META_LIMIT)
                            kept.write(buffer, 0, read);
                    }
                    try {
                        about = new JSONObject(kept.toString("UTF-8"));
                    } catch (JSONException malformed) {
                        Log.w(TAG, "driver import: meta.json: " + malformed);
                    }
                    continue;
                }

                // Only non-hidden .so files are unpacked; all other entries are skipped.
                if (!name.endsWith(".so") || name.startsWith(".")) continue;

                try (var out = new FileOutputStream(
                        new File(staging, name))) {
                    int read;
                    while ((read = archive.read(buffer)) > 0) {
                        // The count covers all libraries together, including ones later
                        // overwritten. The chunk that crosses 256 MiB (268435456 bytes) is refused
                        // before it is written.
                        unpacked += read;
                        if (unpacked > MAX_BYTES)
                            throw new Refused("too_large", unpacked + " bytes");
                        out.write(buffer, 0, read);
                    }
                }
                if (!members.contains(name)) members.add(name);
            }
        } catch (Exception failure) {
            delete(staging);
            throw failure;
        }

        if (members.isEmpty()) {
            delete(staging);
            // Refused with an empty message when the zip held no .so file besides hidden ones.
            throw new Refused("no_library", "");
        }

        /* The library named by meta.json, else the first one in the zip. */
        String library = about != null
                ? about.optString("libraryName", "") : "";
        // libraryName counts only when it matches the base name of an unpacked library.
        if (library.isEmpty() || !members.contains(library))
            library = members.get(0);

        // The check runs on the name the library was unpacked under, before any rename.
        if (!arm64(new File(staging, library))) {
            delete(staging);
            throw new Refused("not_arm64", library);
        }

        library = ownName(staging, library);

        /* Display name and description come from meta.json when present;
           the folder is named after the display name. */
        String driverName = about != null
                ? about.optString("name", "").trim() : "";
        final String driverVersion = about != null
                ? about.optString("driverVersion", "").trim() : "";
        if (driverName.isEmpty()) driverName = library;
        // The version is appended unless the name already holds it: "X" with "2" gives "X 2", and
        // "X2" stays as it is.
        if (!driverVersion.isEmpty() && !driverName.contains(driverVersion))
            driverName += " " + driverVersion;
        String description = "";
        if (about != null) {
            final String summary = about.optString("description", "").trim();
            final String createdBy = about.optString("author", "").trim();
            // Summary and author are joined by " - " only when both are present; otherwise the one
            // present is used alone.
            description = summary + (createdBy.isEmpty() ? ""
                    : (summary.isEmpty() ? "" : " - ") + createdBy);
        }

        // Each run of other characters becomes one underscore: "My Driver 2" gives "My_Driver_2".
        // driverName is never empty here, since it falls back to the library name.
        String folderName = driverName.replaceAll("[^A-Za-z0-9._-]+", "_");
        /* Never empty and never a hidden name. */
        if (folderName.isEmpty() || folderName.startsWith("."))
            folderName = "driver" + folderName;

        /* driver.txt: display name, library file name, description. */
        final var tagFile = new File(staging, "driver.txt");
        try (var out = new FileWriter(tagFile)) {
            out.write(oneLine(driverName) + "\n" + library + "\n"
                    + oneLine(description) + "\n");
        }

        /* Replace any earlier install under the same folder name. */
        final var folder = new File(drivers, folderName);
        // The old folder goes first because renameTo does not replace an existing folder.
        delete(folder);
        if (!staging.renameTo(folder)) throw new IOException("no folder");

        /* When the replaced folder is the selected one, point the selection
           at its new library name. */
        final var selected = new File(drivers, "selected");
        final var choice = lines(selected);
        // selected holds a folder name on its first line and a library name on its second. It is
        // rewritten only for this folder and only when the library name changed.
        if (choice.size() >= 2 && choice.get(0).equals(folderName)
                && !choice.get(1).equals(library)) {
            try (var out = new FileWriter(selected)) {
                out.write(folderName + "\n" + library + "\n");
            }
        }

        Log.i(TAG, "driver import: " + driverName + " in " + folderName
                + " (" + library + ", " + members.size() + " libraries)");
        return new String[]{folderName, oneLine(driverName)};
    }
}
