/*
 * Decides at start whether the game can launch straight away or the player must first choose the
 * folder holding the game files, and then prepares that folder. A background check of the
 * remembered folder looks at storage access, the prepared dump and its source files, and whether
 * the code library's id matches the one in the app's assets. If everything passes, proceed() leads
 * on to the game; otherwise the folder screen is built in code. Every way of choosing a folder
 * (the app's browser, the system picker, or a finished build on the phone) ends in verify().
 * verify() sorts the files, prepares the dump, copies mods into user/load/mods and writes
 * launch.txt on a worker thread, then accept() remembers the folder. The shared Dump must exist
 * before contents() or ready() runs, and worker results reach the views through runOnUiThread.
 */
package com.fenterix.port;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lorvolin.port135599.Entry;

/**
 * The Activity either hands over to GameActivity at once or stays as the folder screen; all of its
 * views are created in code.
 */
public class GameFolderActivity extends Activity {
    /**
     * contents() and ready() look for this exact file name first; contents() also takes any other
     * file ending in _native.so.
     */
    static final String LIBRARY = "libmh4u_code_native.so";
    static final String ID = "libmh4u_code_native.id";

    /** Lists the mods found by the deeper search and added switched off. */
    static final String FOUND_OFF = ".found_off";
    /** Request code of the builder screen. */
    private static final int BUILD = 3;
    /** Intent extra: choose the folder again even if one is remembered. */
    static final String EXTRA_CHANGE = "change";

    /**
     * Request codes: PICK is matched in onActivityResult for the system folder picker, and READ in
     * onRequestPermissionsResult. Both differ from BUILD so the three results can't be confused.
     */
    private static final int PICK = 1, READ = 2;
    /**
     * Title folder name used when modTitle() can't read the prepared exheader. syncMods() treats
     * mods placed in a folder with exactly this name as correctly laid out.
     */
    private static final String MOD_TITLE = "0004000000126300";

    // Colours of this screen.
    private static final int WINE = Color.rgb(38, 18, 14);
    private static final int PANEL = Color.rgb(26, 12, 9);
    private static final int CREAM = Color.rgb(240, 228, 200);
    private static final int GOLD = Color.rgb(226, 182, 92);
    private static final int BRONZE = Color.rgb(62, 38, 22);
    private static final int EDGE = Color.rgb(196, 150, 70);
    /**
     * ALERT colours every error shown in status; GOLD is used for progress text and confirmations.
     */
    private static final int ALERT = Color.rgb(255, 150, 120);

    /**
     * Created only by build(), so it stays null on the fast start path; proceed() and
     * refreshButton() depend on that.
     */
    private TextView status;
    private Button pick, buildHere;
    /**
     * Set by verify() only when the checked folder has both the game and its update but the
     * library is missing or unusable; buildHere is visible exactly when this is non-null.
     */
    private File buildFolder;
    /**
     * The started stamp of the last build job already handled, so onResume() doesn't verify the
     * same finished job again each time the screen comes back.
     */
    private long builtSeen;
    /**
     * change comes from EXTRA_CHANGE and makes the screen skip the automatic start and end with a
     * confirmation instead of the game; waitingAccess is set while the player is away in the
     * all-files settings screen.
     */
    private boolean change, waitingAccess, spanish;
    /**
     * Created in onCreate before look() or the start thread can call contents(), ready() or
     * verify(), all of which use it.
     */
    private Dump dump;

    private File home() { return AppHome.home(this); }
    private File savedFile() { return new File(home(), "game_folder.txt"); }
    private File rejectedFile() { return new File(home(), "game_folder_bad.txt"); }
    /**
     * The prepared game lives in the app's internal files folder, while launch.txt, the remembered
     * folder and user data live under AppHome.home().
     */
    private File gameDir() { return new File(getFilesDir(), "game"); }
    private File userDir() { return new File(home(), "user"); }

    /**
     * Reads the remembered path with one read of at most 4096 bytes and trims it. An empty or
     * unreadable file gives null, which every caller treats as no folder remembered.
     */
    private File saved() {
        try (FileInputStream in = new FileInputStream(savedFile())) {
            byte[] b = new byte[4096];
            int n = in.read(b);
            String text = n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
            return text.isEmpty() ? null : new File(text);
        } catch (Exception e) {
            return null;                       // a file that was never written is simply first run
        }
    }

    /** The game, the update and the code library found in the folder, each null when missing. */
    private File[] contents(File folder) {
        File[] found = new File[3];     // game, update, library
        // A null folder, or one that can't be listed, leaves all three slots null.
        File[] files = folder == null ? null
                : folder.listFiles(f -> f.isFile());
        if (files == null) return found;
        for (File f : files) {
            // Lower-casing makes names such as GAME.3DS or LIBMH4U_CODE_NATIVE.SO match the
            // lower-case patterns below.
            String n = f.getName().toLowerCase(Locale.ROOT);
            // By operator precedence, the exact LIBRARY name always takes the library slot, even
            // over another *_native.so found earlier in the listing; other *_native.so files only
            // fill an empty slot.
            if (n.equals(LIBRARY) || n.endsWith("_native.so") && found[2] == null) {
                found[2] = f;
                continue;
            }
            // Only 3DS image extensions reach dump.describe; every other file is ignored.
            if (!n.endsWith(".3ds") && !n.endsWith(".cci") && !n.endsWith(".cxi") && !n.endsWith(".cia")) continue;
            // The kind comes from dump.describe, not from the extension. The first game and the
            // first update in listing order win, and later ones of the same kind are ignored.
            String kind = dump.describe(f);
            if ("game".equals(kind) && found[0] == null) found[0] = f;
            else if ("update".equals(kind) && found[1] == null) found[1] = f;
        }
        return found;
    }

    /** The library id this APK expects, from its assets. */
    private String wantedId() { return wantedId(this); }

    /** Same, from any context. */
    static String wantedId(Context context) {
        // One read of at most 64 bytes from the asset, trimmed. A missing asset gives an empty id,
        // and libraryVersionProblem then makes no id check at all.
        try (InputStream in = context.getAssets().open("code_library_id.txt")) {
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The id in the .id file beside the library, with the library's base name. */
    private static String idBeside(File library) {
        String name = library.getName();
        int dot = name.lastIndexOf('.');
        // The id file takes the library's base name: libmh4u_code_native.so gives
        // libmh4u_code_native.id in the same folder. A name whose only dot is its first character
        // keeps the whole name before ".id".
        File id = new File(library.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".id");
        try (FileInputStream in = new FileInputStream(id)) {
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";                          // a library without its id file
        }
    }

    /** The string the library's dynamic symbol rc_library_id points at, read through the
     *  64-bit little-endian ELF section headers. Empty when it can't be found. */
    static String idInside(File library) {
        try (RandomAccessFile f = new RandomAccessFile(library, "r")) {
            byte[] head = new byte[64];
            f.readFully(head);
            // Bytes 0-3 must be the ELF magic, byte 4 must be 2 (64-bit class) and byte 5 must be
            // 1 (little-endian); any other file returns an empty id without further reads.
            if (head[0] != 0x7f || head[1] != 'E' || head[2] != 'L' || head[3] != 'F'
                    || head[4] != 2 || head[5] != 1) return "";
            // ELF64 header fields: e_shoff (8 bytes at 40), e_shentsize (2 bytes at 58) and
            // e_shnum (2 bytes at 60).
            long shoff = readLittleEndian(head, 40, 8);
            int shentsize = (int) readLittleEndian(head, 58, 2);
            int shnum = (int) readLittleEndian(head, 60, 2);
            // Entries must be at least 64 bytes, the Elf64_Shdr size, because fields up to offset
            // 40+4 are read from each. The count is capped at 4096 so the header table buffer
            // stays bounded.
            if (shoff <= 0 || shentsize < 64 || shnum <= 0 || shnum > 4096) return "";
            byte[] sh = new byte[shentsize * shnum];
            f.seek(shoff);
            f.readFully(sh);
            for (int i = 0; i < shnum; i++) {
                int at = i * shentsize;
                // sh_type is the 4-byte field at offset 4 of each section header.
                if (readLittleEndian(sh, at + 4, 4) != 11) continue;   // not SHT_DYNSYM
                // sh_offset (at +24) and sh_size (at +32) locate the symbol table; sh_link (at
                // +40) gives the index of its string table.
                long symOffset = readLittleEndian(sh, at + 24, 8);
                long symSize = readLittleEndian(sh, at + 32, 8);
                int link = (int) readLittleEndian(sh, at + 40, 4);
                // The linked index must name an existing header, and both tables are capped at
                // 8388608 bytes (8 MiB) before any buffer of that size is allocated.
                if (link >= shnum || symSize > 8388608L) return "";
                // The string table linked to the symbol table.
                int strAt = link * shentsize;
                long strOffset = readLittleEndian(sh, strAt + 24, 8);
                long strSize = readLittleEndian(sh, strAt + 32, 8);
                if (strSize > 8388608L) return "";
                byte[] syms = new byte[(int) symSize];
                byte[] names = new byte[(int) strSize];
                f.seek(symOffset);
                f.readFully(syms);
                f.seek(strOffset);
                f.readFully(names);
                byte[] needle = "rc_library_id".getBytes(StandardCharsets.US_ASCII);
                // Each Elf64_Sym is 24 bytes: st_name is 4 bytes at 0, st_shndx is 2 bytes at 6
                // and st_value is 8 bytes at 8. A trailing partial entry is not read.
                for (int j = 0; j + 24 <= syms.length; j += 24) {
                    int nameOffset = (int) readLittleEndian(syms, j, 4);
                    int shndx = (int) readLittleEndian(syms, j + 6, 2);
                    // The name must start past offset 0 and have a NUL right after the needle's
                    // length, so a longer name that merely starts with rc_library_id is not taken.
                    if (nameOffset <= 0 || nameOffset + needle.length >= names.length
                            || names[nameOffset + needle.length] != 0) continue;
                    boolean match = true;
                    for (int k = 0; k < needle.length && match; k++) {
                        match = names[nameOffset + k] == needle[k];
                    }
                    // Section index 0 (undefined) and indexes at or past shnum, which include the
                    // reserved special indexes, can't be turned into a file offset and are
                    // skipped.
                    if (!match || shndx <= 0 || shndx >= shnum) continue;
                    // The symbol's value is an address in its section: turn it into a file offset.
                    int secAt = shndx * shentsize;
                    long value = readLittleEndian(syms, j + 8, 8);
                    // sh_addr is at +16 of the symbol's section header. For example, a section at
                    // address 0x2000 stored at file offset 0x1000 with a symbol value of 0x2010 is
                    // read from file offset 0x1010.
                    long secAddr = readLittleEndian(sh, secAt + 16, 8);
                    long secOffset = readLittleEndian(sh, secAt + 24, 8);
                    byte[] out = new byte[64];
                    f.seek(secOffset + (value - secAddr));
                    // At most 64 bytes are read; the id ends at the first NUL, or at the bytes
                    // actually read if none appears.
                    int n = f.read(out);
                    int end = 0;
                    while (end < n && out[end] != 0) end++;
                    return new String(out, 0, end, StandardCharsets.US_ASCII).trim();
                }
                // Only the first SHT_DYNSYM section is searched; if the symbol isn't there the
                // result is empty.
                return "";
            }
            return "";
        } catch (Exception e) {
            // Short files, seeks past the end and other I/O failures are only logged; the method
            // then returns an empty id.
            android.util.Log.w("MH4U", "code library id: " + e);
        }
        return "";
    }

    /** A little-endian unsigned field. */
    private static long readLittleEndian(byte[] b, int offset, int width) {
        long value = 0;
        // Bytes are taken from the highest address down, so bytes 0x34 0x12 with width 2 give
        // 0x12, then 0x1234. The & 0xff keeps negative bytes from sign-extending; an 8-byte field
        // with its top bit set comes out as a negative long.
        for (int i = width - 1; i >= 0; i--) value = value << 8 | b[offset + i] & 0xff;
        return value;
    }

    /** Why the library can't be used with this APK, or null when it can. */
    private String libraryVersionProblem(File library) {
        String wanted = wantedId();
        // With no expected id, or no library yet, there is nothing to object to here; verify()
        // reports a missing library itself.
        if (wanted.isEmpty() || library == null) return null;
        String sidecar = idBeside(library);
        String inside = idInside(library);
        // The mixed-build message is only given when both ids exist and differ. When only one of
        // them exists, that one is used below.
        if (!inside.isEmpty() && !sidecar.isEmpty() && !inside.equals(sidecar)) {
            android.util.Log.w("MH4U", "code library " + library
                    + ": id '" + inside + "' inside, '" + sidecar + "' in its .id file");
            return spanish
                    ? "La libmh4u_code_native.so y el libmh4u_code_native.id que tiene al lado son de armados distintos (copiados de dos lugares). Copia juntos los dos archivos de un mismo armado, hechos con la herramienta de esta versi\u00f3n, y no uses una librer\u00eda que hizo otra persona."
                    : "The libmh4u_code_native.so and the libmh4u_code_native.id beside it come from different builds (copied from two places). Copy both files of the same build together, made with this version's tool, and don't use a library someone else made.";
        }
        // The id embedded in the library is preferred over the sidecar file, since it can't be
        // separated from the library.
        String id = !inside.isEmpty() ? inside : sidecar;
        if (wanted.equals(id)) return null;
        android.util.Log.w("MH4U", "code library " + library + ": id '" + id + "', this app wants '" + wanted + "'");
        // An empty id means neither the symbol nor the .id file gave one, which gets the
        // older-tool message; any other mismatch gets the other-version message.
        return id.isEmpty()
                ? spanish
                ? "Esta libmh4u_code_native.so no trae al lado su libmh4u_code_native.id: se hizo con una versi\u00f3n anterior de la herramienta. Cr\u00e9ala de nuevo con la herramienta de esta versi\u00f3n y copia las dos a la carpeta."
                : "This libmh4u_code_native.so has no libmh4u_code_native.id beside it: it was made with an older version of the tool. Make it again with this version's tool and copy both files to the folder."
                : spanish
                ? "Esta libmh4u_code_native.so es de otra versi\u00f3n de la app. Cr\u00e9ala de nuevo con la herramienta de esta versi\u00f3n y copia las dos (libmh4u_code_native.so y libmh4u_code_native.id) a la carpeta."
                : "This libmh4u_code_native.so is from another version of the app. Make it again with this version's tool and copy both files (libmh4u_code_native.so and libmh4u_code_native.id) to the folder.";
    }

    /** Fully prepared: dumped, the source files still readable, and a library in the folder. */
    private boolean ready(File folder) {
        if (folder == null || !folder.isDirectory()) return false;
        // The prepared dump in gameDir() must have both source.txt and code.bin, or the folder
        // counts as not ready and goes through verify() again.
        File source = new File(gameDir(), "source.txt");
        if (!source.exists() || !new File(gameDir(), "code.bin").exists()) return false;
        try {
            for (String line : new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8)
                    .split("\n")) {
                // Each "key=path" line names a source file that must still be readable. For
                // example, "game=/sdcard/g.3ds" checks /sdcard/g.3ds. Lines without '=' or
                // starting with it are skipped.
                int eq = line.indexOf('=');
                if (eq > 0 && !new File(line.substring(eq + 1).trim()).canRead()) return false;
            }
        } catch (Exception e) {
            return false;
        }
        // A readable file with the exact name settles it quickly; otherwise contents() runs, which
        // calls dump.describe on the images, to accept any other *_native.so.
        if (new File(folder, LIBRARY).canRead()) return true;
        return contents(folder)[2] != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);
        Diag.install(this);
        declareGame();
        // Only the language is compared, so every Spanish locale, whatever its region, gets the
        // Spanish strings.
        spanish = "es".equals(Locale.getDefault().getLanguage());
        // Must come before look() or the start thread, since both reach contents() through ready()
        // or verify().
        dump = new Dump(spanish);
        change = getIntent().getBooleanExtra(EXTRA_CHANGE, false);
        // With Change requested, startReady() would refuse anyway, so the folder screen is shown
        // at once without the background check.
        if (change) {
            look();
        } else {
            // A plain background while the folder is checked off the UI thread.
            View blank = new View(this);
            blank.setBackgroundColor(WINE);
            setContentView(blank);
            // AppHome.ensure and startReady do file I/O, including the ELF read and the mod copy,
            // so they run on a worker thread instead of the UI thread.
            new Thread(() -> {
                AppHome.ensure(this);
                boolean satisfied = startReady();
                runOnUiThread(() -> {
                    // The player may have left while the check ran; a finishing or destroyed
                    // activity must not show screens or start the game.
                    if (isFinishing() || isDestroyed()) return;
                    Notices.checkInBackground(this);
                    if (satisfied) proceed();
                    else look();
                });
            }, "app-home").start();
        }
    }

    /** True when the remembered folder is ready and its library fits: mods are synced and
     *  launch.txt written. */
    private boolean startReady() {
        File remembered = saved();
        // Any one of these sends the player to the folder screen: Change requested, the
        // rejected-folder marker file, missing storage access, or a remembered folder that isn't
        // fully prepared.
        if (change || rejectedFile().exists() || !hasAccess() || !ready(remembered)) return false;
        File library = contents(remembered)[2];
        if (libraryVersionProblem(library) != null) return false;
        // Mods and launch.txt are refreshed on every fast start, so mods added to or removed from
        // the game folder take effect without choosing the folder again.
        syncMods(remembered);
        try {
            writeLaunch(remembered, library);
        } catch (IOException e) {
            // The folder screen's verify() then shows the failure.
            android.util.Log.e("MH4U", "launch.txt: " + e);
            return false;
        }
        return true;
    }

    /** Shows the folder screen and checks the remembered folder if there is one. */
    private void look() {
        boolean rejected = rejectedFile().exists();
        File remembered = saved();
        // The screen is built before any branch, because verify() and the messages below write to
        // status and pick.
        build();
        // Without the rejected marker, a folder that isn't usable, missing access or Change leads
        // here. With Change set and nothing rejected, neither inner branch runs and the screen
        // just waits for a choice.
        if (!rejected && (change || !hasAccess() || !ready(remembered))
                && remembered != null) {
            // If the remembered folder still has both kinds of image, it is checked again in full;
            // otherwise the player is told whether the files moved or access was lost.
            if (!change && hasAccess() && holdsGame(remembered)) verify(remembered);
            else if (!change) {
                status.setTextColor(ALERT);
                status.setText(hasAccess()
                        ? spanish ? "Ya no se encuentran los archivos en " + remembered + ". Elige d\u00f3nde est\u00e1n ahora."
                                  : "The files are no longer in " + remembered + ". Choose where they are now."
                        : spanish ? "El juego perdi\u00f3 el permiso para leer la carpeta. Vuelve a darlo."
                                  : "The game lost its permission to read the folder. Please give it again.");
            }
        } else if (remembered != null) {
            // Reached when the rejected marker exists, or when the folder looked ready but
            // startReady() refused it, for example over the library id. verify() then shows the
            // exact reason.
            verify(remembered);
        }
    }

    /** Hints the system that this app is a game; a failure only costs the hint. */
    private void declareGame() {
        try {
            getPackageManager().setApplicationCategoryHint(getPackageName(),
                    ApplicationInfo.CATEGORY_GAME);
        } catch (RuntimeException e) {
            android.util.Log.i("MH4U", "category hint: " + e.getMessage());
        }
    }

    private void startGame() {
        // The flag is set before GameActivity starts, so it is already in place when that activity
        // is created.
        GameActivity.entered = true;
        startActivity(new Intent(this, GameActivity.class));
        // Zero animations make the switch to the game screen instant.
        overridePendingTransition(0, 0);
        // Finishing removes this screen, so Back from the game doesn't return to it.
        finish();
    }

    /** Shows the moved-folder notice if needed, then the save-folder and notice gates, then
     *  starts the game. */
    private void proceed() {
        // status is null only when build() never ran, which is the fast start; the plain
        // background keeps the window empty behind the notices that follow.
        if (status == null) {
            View blank = new View(this);
            blank.setBackgroundColor(WINE);
            setContentView(blank);
        }
        String moved = AppHome.movedNotice(this);
        if (moved != null) {
            // Continue runs proceed() again, so the moved-folder check is repeated before the
            // later gates.
            Look.notice(this,
                    spanish ? "EL JUEGO USA SU CARPETA PRIVADA" : "THE GAME USES ITS PRIVATE FOLDER",
                    spanish
                            ? "Otra app (un administrador de archivos, por ejemplo con Shizuku) cre\u00f3 la carpeta del juego, " + moved + ", y Android no deja que el juego escriba en ella. As\u00ed que el juego guarda sus ajustes, su registro y tu partida en su carpeta privada, y copi\u00f3 ah\u00ed sus propios archivos; lo dem\u00e1s que haya en esa carpeta queda donde est\u00e1. Para llevar tu partida a otro lado usa Ajustes, Sistema, Tu partida: Exportar partida o Carpeta de partidas."
                            : "Another app (a file manager, for example through Shizuku) made the game's folder, " + moved + ", and Android won't let the game write in it. So the game keeps its settings, its log and your save in its private folder, and copied its own files there; anything else in that folder stays where it is. To take your save elsewhere, use Settings, System, Your game: Export save or Save folder.",
                    new Look.Choice(spanish ? "Continuar" : "Continue", true, this::proceed));
            return;
        }
        // Gates run in order: the save-folder gate, then Notices.beforeGame, and only then
        // startGame.
        SaveFolderActivity.gate(this, () -> Notices.beforeGame(this, this::startGame));
    }

    private int dpToPx(int dp) {
        // Converts through the display density and truncates: 14 dp at density 2.0 gives 28 px,
        // and at 2.625 gives 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private GradientDrawable plate(int fill, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // Every button and the left panel share this 2 dp EDGE outline; only the fill colour and
        // radius vary.
        d.setStroke(dpToPx(2), EDGE);
        d.setCornerRadius(dpToPx(radiusDp));
        return d;
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        // Without this, Button would show the mixed-case labels in capitals.
        b.setAllCaps(false);
        b.setTextColor(primary ? GOLD : CREAM);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (primary) b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(plate(BRONZE, 6));
        b.setPadding(dpToPx(18), 0, dpToPx(18), 0);
        return b;
    }

    /** The folder tree as it must look, gold on the folders. */
    private CharSequence tree() {
        String[] lines = {
                spanish ? "Tu carpeta" : "Your folder",
                spanish ? "\u251c\u2500 el juego (.3ds o .cci)" : "\u251c\u2500 the game (.3ds or .cci)",
                spanish ? "\u251c\u2500 la actualizaci\u00f3n 1.3.0 (.cia)" : "\u251c\u2500 the 1.3.0 update (.cia)",
                "\u251c\u2500 " + LIBRARY + "  (+ .id)",
                spanish ? "\u2514\u2500 mods (si quieres)" : "\u2514\u2500 mods (if you like)",
                "     " + MOD_TITLE,
        };
        SpannableStringBuilder out = new SpannableStringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int start = out.length();
            // A newline follows every line except the last, and each span covers its line plus
            // that newline.
            out.append(lines[i]).append(i + 1 < lines.length ? "\n" : "");
            // Only index 0 ("Your folder") and index 4 (the mods folder) are gold; the title
            // folder line below mods stays cream like the files.
            boolean path = i == 0 || i == 4;
            out.setSpan(new ForegroundColorSpan(path ? GOLD : CREAM), start,
                    out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    private void build() {
        // Keeps the screen on while long checks or the dump run, so the device doesn't sleep in
        // the middle of them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int pad = dpToPx(14);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad * 2, pad, pad * 2, pad);

        TextView title = text(spanish ? "ARCHIVOS DEL JUEGO" : "GAME FILES", 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title);
        TextView intro = text(spanish
                        ? "Elige la carpeta donde tienes tu copia del juego. Se lee desde ah\u00ed: no se copia nada."
                        : "Choose the folder that holds your copy of the game. It is read from there: nothing is copied.",
                14, CREAM, false);
        intro.setGravity(Gravity.CENTER);
        intro.setPadding(0, dpToPx(4), 0, dpToPx(10));
        body.addView(intro);

        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackground(plate(PANEL, 6));
        left.setPadding(pad, dpToPx(10), pad, dpToPx(10));
        left.addView(text(spanish ? "LA CARPETA DEBE TENER ESTO" : "THE FOLDER MUST LOOK LIKE THIS", 13,
                GOLD, true));
        TextView treeText = new TextView(this);
        treeText.setText(tree());
        treeText.setTypeface(Typeface.MONOSPACE);
        treeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        treeText.setPadding(0, dpToPx(6), 0, 0);
        left.addView(treeText);
        // Width 0 with weight 1 on both columns splits the row into two equal halves, whatever the
        // text lengths.
        columns.addView(left, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dpToPx(18), 0, 0, 0);
        right.addView(text(spanish ? "QU\u00c9 TIENE QUE SER CADA UNO" : "WHAT EACH ONE MUST BE", 13, GOLD, true));
        TextView rules = text(spanish
                        ? "\u2022 El juego y la actualizaci\u00f3n 1.3.0, de Am\u00e9rica, descifrados, de tu propia copia. Cualquier nombre.\n"
                        + "\u2022 " + LIBRARY + ": se crea una sola vez, en este tel\u00e9fono (Crear en este tel\u00e9fono) o en una PC con la herramienta de la gu\u00eda.\n"
                        + "\u2022 mods: opcional, por ejemplo el mod de una sola pantalla.\n"
                        + "\u2022 Todo junto en la misma carpeta, unos 4 GB. Elige esa carpeta."
                        : "\u2022 The game and its 1.3.0 update, USA, decrypted, from your own copy. Any names.\n"
                        + "\u2022 " + LIBRARY + ": made once, on this phone (Build on this phone) or on a PC with the guide's tool.\n"
                        + "\u2022 mods: optional, for example the single-screen mod.\n"
                        + "\u2022 All in the same folder, about 4 GB. Choose that folder.",
                14, CREAM, false);
        rules.setPadding(0, dpToPx(6), 0, 0);
        rules.setLineSpacing(dpToPx(2), 1f);
        right.addView(rules);
        columns.addView(right, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(columns);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(WINE);
        // Height 0 with weight 1 lets the scroll area take all space left over, so status and the
        // buttons always stay visible at the bottom.
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = text("", 14, GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(pad * 2, dpToPx(6), pad * 2, dpToPx(6));
        content.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        pick = button("", true);
        pick.setOnClickListener(v -> choose());
        // The width wraps the label; the height is fixed at 46 dp. buildHere gets a copy of these
        // params, and exit gets a fixed 120 dp width.
        LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(46));
        equal.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        buttons.addView(pick, equal);
        // Shown only when the checked folder holds the game and its update but the library is
        // missing or unusable: the library is then built in that folder.
        buildHere = button(spanish ? "Crear en este tel\u00e9fono" : "Build on this phone", true);
        buildHere.setOnClickListener(v -> {
            if (buildFolder != null) startActivityForResult(new Intent(this, BuilderActivity.class)
                    .putExtra("folder", buildFolder.getAbsolutePath()), BUILD);
        });
        buildHere.setVisibility(View.GONE);
        buttons.addView(buildHere, new LinearLayout.LayoutParams(equal));
        // Both labels close the screen the same way; only the wording changes with change.
        Button exit = button(change ? (spanish ? "Cancelar" : "Cancel")
                : (spanish ? "Salir" : "Exit"), false);
        exit.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams small = new LinearLayout.LayoutParams(dpToPx(120), dpToPx(46));
        small.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        buttons.addView(exit, small);
        buttons.setPadding(0, 0, 0, dpToPx(10));
        content.addView(buttons);

        // Keep the content clear of the system bars.
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            // The padding follows the system bars each time insets are applied, including after
            // rotation.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(content);

        // Focus starts on the folder button, so a controller or keyboard can pick at once.
        pick.requestFocus();
        refreshButton();
    }

    private void refreshButton() {
        // pick is null on the fast start path, where onResume() and onRequestPermissionsResult()
        // can still call this method.
        if (pick != null) pick.setText(hasAccess()
                ? (spanish ? "Elegir carpeta" : "Choose folder")
                : (spanish ? "Dar permiso y elegir carpeta" : "Give permission and choose folder"));
    }

    /** Whole-storage access: the runtime read permission before Android 11, all-files access
     *  from Android 11 on. */
    private boolean hasAccess() {
        // SDK 30 is Android 11, where READ_EXTERNAL_STORAGE no longer reaches arbitrary folders
        // and all-files access is needed.
        return Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void choose() {
        // With access, the browser opens at once. Below Android 11 the runtime permission is asked
        // for, and onRequestPermissionsResult continues. From Android 11 on, the player is sent to
        // settings.
        if (hasAccess()) { openBrowser(null); return; }
        if (Build.VERSION.SDK_INT < 30) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ);
            return;
        }
        // onResume() consumes this flag when the player comes back with access granted, and then
        // opens the browser on its own.
        waitingAccess = true;
        status.setTextColor(GOLD);
        status.setText(spanish
                ? "Activa el acceso a todos los archivos y vuelve. El juego solo lee esa carpeta: no cambia nada."
                : "Turn on access to all files and come back. The game only reads that folder: it changes nothing.");
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Some devices have no per-app screen for this setting; the general list of apps is
            // the fallback.
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshButton();
        // A build finished for the folder on offer since it was last seen: check it again.
        BuilderService.Job j = BuilderService.job;
        // Only a job that finished, has a started stamp not yet handled, and was for the folder
        // now on offer triggers a new check.
        if (buildFolder != null && j.status.equals("done")
                && j.started != builtSeen && buildFolder.getAbsolutePath().equals(j.folder)) {
            builtSeen = j.started;
            verify(buildFolder);
        }
        // Returning from the settings screen with access turned on continues the folder choice
        // without another tap.
        if (waitingAccess && hasAccess()) {
            waitingAccess = false;
            status.setText("");
            openBrowser(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        // A denial only updates the button label; the player can tap again.
        if (request == READ && hasAccess()) openBrowser(null);
        refreshButton();
    }

    /** The system folder picker, offered from the folder browser. */
    private void systemPicker() {
        try {
            // The chosen tree comes back to onActivityResult with PICK, where it is turned into a
            // file path.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
        } catch (ActivityNotFoundException e) {
            status.setTextColor(ALERT);
            status.setText(spanish ? "Este dispositivo no tiene selector de carpetas."
                    : "This device has no folder picker.");
        }
    }

    /** The app's own folder browser, marking folders that hold the game and its update. */
    private void openBrowser(File resume) {
        // holdsGame marks the matching folders, the label function gives the hint for the current
        // folder, verify receives the chosen folder, and systemPicker is the way out to the
        // system's picker.
        FolderBrowser.open(this, resume,
                spanish ? "ELIGE LA CARPETA DEL JUEGO" : "CHOOSE THE GAME'S FOLDER",
                GameFolderActivity::holdsGame,
                (f, ok) -> ok ? (spanish ? "\u2713 Aqu\u00ed est\u00e1 el juego: el juego y su actualizaci\u00f3n."
                        : "\u2713 The game is here: the game and its update.")
                        : (spanish ? "Entra a la carpeta que tiene el juego y su actualizaci\u00f3n."
                        : "Go into the folder that holds the game and its update."),
                this::verify, this::systemPicker, false);
    }

    private static boolean holdsGame(File dir) {
        // Judges by extensions only and never reads the files, so it stays quick while browsing.
        // For example, game.cci plus update.cia gives true, and update.cia alone gives false;
        // verify() does the real check later.
        File[] files = dir.listFiles(f -> f.isFile());
        if (files == null) return false;
        boolean game = false, update = false;
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (n.endsWith(".3ds") || n.endsWith(".cci") || n.endsWith(".cxi")) game = true;
            if (n.endsWith(".cia")) update = true;
        }
        return game && update;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == BUILD) {
            // Whatever the builder's result code, the folder is checked again; recording the stamp
            // keeps onResume() from checking it a second time for the same job.
            builtSeen = BuilderService.job.started;
            if (buildFolder != null) verify(buildFolder);
            return;
        }
        // A cancelled or empty pick returns silently and leaves the status as it was.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        // A null result means the picked tree has no usable file path, so the location can't be
        // read directly.
        File folder = FolderBrowser.pathOf(data.getData());
        if (folder == null) {
            status.setTextColor(ALERT);
            status.setText(spanish
                    ? "No se puede usar esa ubicaci\u00f3n. Busca la carpeta en la memoria del tel\u00e9fono o en la tarjeta SD."
                    : "That location can't be used. Find the folder in the phone's storage or on the SD card.");
            return;
        }
        verify(folder);
    }

    /** Checks the folder's files off the UI thread and prepares the game from them. */
    private void verify(File folder) {
        // The button stays disabled until the worker answers, so two checks can't run at once on
        // the same shared state.
        pick.setEnabled(false);
        status.setTextColor(GOLD);
        status.setText(spanish ? "Comprobando los archivos..." : "Checking the files...");
        new Thread(() -> {
            File[] found = contents(folder);
            String error = null;
            // The order of checks picks the most basic problem first: no images, then a missing
            // game, a missing update, a missing library, a wrong file type, and finally a version
            // mismatch.
            if (found[0] == null && found[1] == null) {
                error = spanish
                        ? "En " + folder.getName() + " no est\u00e1n el juego ni su actualizaci\u00f3n. Elige la carpeta que los tiene."
                        : "The game and its update are not in " + folder.getName() + ". Choose the folder that holds them.";
            } else if (found[0] == null) {
                error = spanish
                        ? "Falta el juego (.3ds o .cci, descifrado), al lado de la actualizaci\u00f3n."
                        : "The game (.3ds or .cci, decrypted) is missing, beside the update.";
            } else if (found[1] == null) {
                error = spanish
                        ? "Falta la actualizaci\u00f3n 1.3.0 (.cia, descifrada), al lado del juego."
                        : "The 1.3.0 update (.cia, decrypted) is missing, beside the game.";
            } else if (found[2] == null) {
                error = spanish
                        ? "Falta " + LIBRARY + " en esa carpeta. Cr\u00e9alo en este tel\u00e9fono (Crear en este tel\u00e9fono) o en una PC con la herramienta de la gu\u00eda."
                        : LIBRARY + " is missing from that folder. Make it on this phone (Build on this phone) or on a PC with the guide's tool.";
            } else if (!looksLikeLibrary(found[2])) {
                error = spanish
                        ? LIBRARY + " no es una librer\u00eda para Android (arm64). Cr\u00e9alo de nuevo en este tel\u00e9fono o con la herramienta de la gu\u00eda."
                        : LIBRARY + " is not an Android (arm64) library. Make it again on this phone or with the guide's tool.";
            } else {
                error = libraryVersionProblem(found[2]);
            }
            // Building here is offered when only the library is wrong or missing.
            File build = error != null && found[0] != null && found[1] != null ? folder : null;
            // Preparing, mod sync and the launch file run only without an error. Any failure in
            // them becomes the message, and the folder is not accepted.
            if (error == null) try {
                dump.prepare(found[0], found[1], gameDir());
                syncMods(folder);
                writeLaunch(folder, found[2]);
            } catch (Dump.Problem p) {
                error = p.getMessage();
            } catch (Exception e) {
                // String.valueOf gives the exception's class and message, so unexpected failures
                // still show something readable.
                error = String.valueOf(e);
            }
            final String message = error;
            final File built = build;
            runOnUiThread(() -> {
                pick.setEnabled(true);
                // On success, built is null, which clears any earlier build offer and hides its
                // button.
                buildFolder = built;
                buildHere.setVisibility(built != null ? View.VISIBLE : View.GONE);
                if (built != null) buildHere.requestFocus();
                if (message != null) {
                    status.setTextColor(ALERT);
                    status.setText(message);
                } else {
                    accept(folder);
                }
            });
        }).start();
    }

    /** A 64-bit ELF file for arm64, by its header only. */
    private static boolean looksLikeLibrary(File f) {
        byte[] h = new byte[20];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // readFully throws on files shorter than 20 bytes, and such files count as not a
            // library.
            raf.readFully(h);
        } catch (Exception e) {
            return false;
        }
        // Byte 4 must be 2 (64-bit class) and the low byte of e_machine at offset 18 must be 183;
        // the high byte at 19 is not checked.
        return h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                && h[4] == 2 && (h[18] & 0xff) == 183;      // ELFCLASS64, EM_AARCH64
    }

    /** Copies the mods in the game folder's mods subfolder to user/load/mods. A manifest records
     *  the mods copied from the game folder and their signatures: only those are removed when
     *  they leave the game folder, and only changed ones are copied again. */
    private void syncMods(File folder) {
        File source = new File(folder, "mods");
        File dest = new File(userDir(), "load/mods");
        File manifest = new File(dest, ".from_game_folder");
        Map<String, String> last = new LinkedHashMap<>();
        // Without a manifest, nothing counts as copied from the game folder before, so nothing in
        // dest is removed.
        if (manifest.isFile()) {
            // "name\tsignature", or only the name.
            for (String line : readLines(manifest)) {
                if (line.trim().isEmpty()) continue;
                int tab = line.indexOf('\t');
                last.put(tab >= 0 ? line.substring(0, tab) : line.trim(),
                        tab >= 0 ? line.substring(tab + 1) : "");
            }
            // A manifest without entries: treat every mod folder in the app as copied before.
            if (last.isEmpty()) {
                File[] foreign = dest.listFiles(f -> f.isDirectory());
                if (foreign != null) for (File r : foreign) {
                    // Dot names are left out because the manifest, the .sync staging folder and
                    // FOUND_OFF all live in dest under such names.
                    if (!r.getName().startsWith(".")) last.put(r.getName(), "");
                }
            }
        }
        // Maps each mod key to the folder that will be copied; insertion order becomes the
        // manifest's line order.
        Map<String, File> roots = new LinkedHashMap<>();
        Set<String> deep = new HashSet<>();         // keys found only as bare game folders, copied under romfs
        Set<String> dirty = new HashSet<>();        // keys not found under the plain title folder: added off
        File[] mods = source.isDirectory() ? source.listFiles(f -> f.isDirectory()) : null;
        if (mods != null) {
            // Sorting makes the search order, and so which nested folder is found first, the same
            // on every run.
            Arrays.sort(mods);
            // A title folder directly in mods.
            File own = titleIn(source);
            if (own != null) {
                roots.put(modTitle(), own);
                // A title folder directly in mods is still added switched off when the title
                // differs from MOD_TITLE or only its E twin was found.
                if (!modTitle().equals(MOD_TITLE) || !own.equals(titleIn(source, MOD_TITLE))) dirty.add(modTitle());
            }
            for (File mod : mods) {
                // Folders named by 16 hex digits are not taken as mod names; in mods itself, only
                // the title folder found above is used.
                if (mod.getName().matches("(?i)[0-9a-f]{16}")) continue;
                // Title folder, then a mod root, then the game's own data folders.
                File match = titleIn(mod);
                if (match == null) match = modRootIn(mod, 0);
                if (match == null) {
                    match = gameFoldersIn(mod, 0);
                    if (match != null) deep.add(mod.getName());
                }
                if (match != null) {
                    roots.put(mod.getName(), match);
                    File keyed = titleIn(mod, MOD_TITLE);
                    if (keyed == null && isModRoot(mod)) keyed = mod;
                    // Example: mods/Pack/0004000000126300 is found by titleIn and equals keyed, so
                    // it is not dirty. mods/Pack/sub/romfs is found by modRootIn while keyed stays
                    // null, so Pack is added switched off.
                    if (!match.equals(keyed) || deep.contains(mod.getName())) dirty.add(mod.getName());
                }
            }
        }
        // Mods copied before that are no longer in the game folder.
        for (String key : last.keySet()) {
            // Only keys from the old manifest are removed, and only plain names without dots or
            // slashes, so a deletion never leaves dest's direct children.
            if (!roots.containsKey(key) && !key.isEmpty() && !key.startsWith(".") && !key.contains("/")) {
                deleteTree(new File(dest, key));
            }
        }
        StringBuilder next = new StringBuilder();
        for (Map.Entry<String, File> entry : roots.entrySet()) {
            String key = entry.getKey();
            String sig = signature(entry.getValue());
            File target = new File(dest, key);
            // A key already in dest that the manifest doesn't list came from elsewhere; it is left
            // alone and not written to the new manifest, so later syncs never remove it.
            if (!last.containsKey(key) && target.exists())    // the app's own copy stays
                { android.util.Log.w("MH4U", "mods: " + key + " is in the game folder and in the app: the app's is kept"); continue; }
            // Only new mods found outside the exact expected layout are kept off; if keepOff or
            // FOUND_OFF fails, the key is skipped and stays out of the manifest.
            if (!last.containsKey(key) && dirty.contains(key)) {
                try {
                    dest.mkdirs();
                    ImportActivity.keepOff(dest, key);
                    addLine(new File(dest, FOUND_OFF), key);
                    android.util.Log.i("MH4U", "mods: " + key + " found in the game folder's mods by the deeper search: added off");
                } catch (Exception e) { android.util.Log.e("MH4U", "mods: " + key + " not kept off (" + e + "): left out"); continue; }
            }
            // Copied again only when the signature changed or the copy is gone.
            if (!sig.equals(last.get(key)) || !target.isDirectory()) {
                // The copy goes into .sync first and replaces the target only after it is
                // complete. Mods found by their game data folders are copied under romfs, since
                // the folder found holds those data folders directly.
                File staging = new File(dest, ".sync");
                deleteTree(staging);
                if (!copyTree(entry.getValue(), deep.contains(key) ? new File(staging, "romfs") : staging)) {
                    // An incomplete copy leaves the target as it was and keeps the old signature,
                    // so the next start copies the mod again.
                    deleteTree(staging);
                    android.util.Log.e("MH4U", "mods: " + key + " not copied");
                    sig = last.getOrDefault(key, "");
                } else {
                    deleteTree(target);
                    if (!staging.renameTo(target)) android.util.Log.e("MH4U", "mods: " + key + " not copied");
                }
            }
            // Each manifest line is "key<TAB>signature", the format read back at the top of this
            // method.
            next.append(key).append('\t').append(sig).append('\n');
        }
        // Written last: a crash mid-copy leaves the old manifest.
        if (next.length() == 0) { manifest.delete(); return; }
        // dest may not exist yet when every mod was skipped before a copy, so it is created before
        // the manifest is written.
        dest.mkdirs();
        try (FileOutputStream out = new FileOutputStream(manifest)) {
            out.write(next.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            android.util.Log.e("MH4U", "mods: " + e);
        }
    }

    /** Appends a line that is not already present. */
    private static void addLine(File file, String key) throws IOException {
        // A missing file reads as no lines, so the first append creates it. Keys are compared
        // after trimming, so a key is never listed twice.
        for (String l : readLines(file))
            if (l.trim().equals(key)) return;
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((key + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The title id from the prepared game's exheader, or the default one when it can't be read. */
    private String modTitle() {
        try (FileInputStream in = new FileInputStream(new File(gameDir(), "exheader.bin"))) {
            byte[] b = new byte[0x208];
            // A single read must fill all 0x208 bytes; a short file or a short read falls back to
            // MOD_TITLE.
            if (in.read(b) == b.length) {
                // The mask clears bits 33-35, so an E in the eighth hex digit becomes 0 while the
                // high half must still be 0x00040000. For example, 0x0004000E00126300 gives
                // "0004000000126300".
                long id = readLittleEndian(b, 0x200, 8) & ~0xe00000000L;
                // %016X pads to 16 upper-case digits; titleIn compares ignoring case, so
                // lower-case folder names still match.
                if (id >>> 32 == 0x00040000L) return String.format("%016X", id);
            }
        } catch (Exception ignored) {
        }
        return MOD_TITLE;
    }

    /** The title folder inside a folder, for the game's title id. */
    private File titleIn(File root) { return titleIn(root, modTitle()); }

    /** The folder named by the given title id, ignoring case, or else the one with an E as
     *  its eighth digit. */
    private static File titleIn(File root, String id) {
        // Example: "0004000000126300" gives the sibling "0004000E00126300". When both folders
        // exist, the exact one wins.
        String sibling = id.substring(0, 7) + "E" + id.substring(8);
        File exact = null, twin = null;
        File[] dirs = root.listFiles(f -> f.isDirectory());
        if (dirs != null) for (File d : dirs) {
            if (d.getName().equalsIgnoreCase(id)) exact = d;
            else if (d.getName().equalsIgnoreCase(sibling)) twin = d;
        }
        return exact != null ? exact : twin;
    }

    /** A folder holding romfs, romfs_ext or exefs. */
    private static boolean isModRoot(File dir) {
        for (String name : new String[]{"romfs", "romfs_ext", "exefs"})
            if (new File(dir, name).isDirectory()) return true;
        return false;
    }

    /** The first mod root or title folder found up to three levels down, in name order. */
    private File modRootIn(File node, int depth) {
        // The order is: the node itself as a mod root, the depth limit, a title folder inside it,
        // then its sorted children. So a node three levels down is still checked but not searched
        // further.
        if (isModRoot(node)) return node;
        if (depth >= 3) return null;
        File keyed = titleIn(node);
        if (keyed != null) return keyed;
        File[] children = node.listFiles(f -> f.isDirectory());
        if (children == null) return null;
        Arrays.sort(children);
        for (File c : children)
            if (!c.getName().matches("(?i)[0-9a-f]{16}"))
                { File m = modRootIn(c, depth + 1); if (m != null) return m; }
        return null;
    }

    /** Names of the game's own data folders. */
    private static final String[] GAME_FOLDERS =
            {"data", "eng", "fre", "ger", "ita", "spa", "jpn"};

    /** The first folder, up to two levels down, that holds one of the game's data folders. */
    private static File gameFoldersIn(File node, int depth) {
        // Returns the folder that contains a data folder, not the data folder itself. For example,
        // Pack/x/data gives Pack/x, found at depth 1.
        File[] children = node.listFiles(f -> f.isDirectory());
        if (children == null) return null;
        for (File c : children) for (String g : GAME_FOLDERS)
            if (c.getName().equalsIgnoreCase(g)) return node;
        if (depth >= 2) return null;
        // Children are sorted only before recursing; the direct check above needs no order, since
        // any match returns the same node.
        Arrays.sort(children);
        for (File c : children) { File f = gameFoldersIn(c, depth + 1); if (f != null) return f; }
        return null;
    }

    /** A fingerprint of a folder's content: file count, total size, newest modification time. */
    private static String signature(File dir) {
        // Example: two files of 10 and 20 bytes give "2:30:" followed by the newer modification
        // time in milliseconds. Any change in count, total size or newest time changes the
        // signature and forces a new copy.
        long[] s = new long[3];                         // count,length,lastModified
        sign(dir, s);
        return s[0] + ":" + s[1] + ":" + s[2];
    }
    private static void sign(File f, long[] s) {
        File[] list = f.listFiles();
        // Empty folders add nothing and folders themselves are not counted; only files found at
        // the ends of the walk are.
        if (list == null) { s[0]++; s[1] += f.length(); s[2] = Math.max(s[2], f.lastModified()); }
        else for (File c : list) sign(c, s);
    }

    private static void deleteTree(File dir) {
        // Works on plain files too, where listFiles is null and only the file is deleted.
        // Deletions that fail are ignored.
        File[] list = dir.listFiles();
        if (list != null) for (File f : list) deleteTree(f);
        dir.delete();
    }

    private static List<String> readLines(File f) {
        List<String> out = new ArrayList<>();
        // A missing or unreadable file gives an empty list, which callers treat as no entries.
        try {
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    .split("\n")) out.add(line);
        } catch (Exception ignored) {
        }
        return out;
    }

    private static boolean copyTree(File src, File dst) {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] list = src.listFiles();
            boolean ok = true;
            if (list != null) for (File c : list) ok &= copyTree(c, new File(dst, c.getName()));
            return ok;
        }
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            // Copies in 64 KiB chunks and overwrites existing files; a file that fails to copy is
            // skipped, the walk goes on, and false tells the caller the copy is incomplete.
            byte[] b = new byte[1 << 16];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The launch file the native side reads. */
    private void writeLaunch(File folder, File library) throws IOException {
        // Three key=value lines in a fixed order: game, code and user paths. A failed write is
        // thrown, so the folder is not accepted with the previous launch.txt.
        userDir().mkdirs();
        String launch = "game=" + gameDir().getAbsolutePath() + "\n"
                + "code=" + library.getAbsolutePath() + "\n"
                + "user=" + userDir().getAbsolutePath() + "\n";
        try (FileOutputStream out = new FileOutputStream(new File(home(), "launch.txt"))) {
            out.write(launch.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Remembers the folder, then starts the game, or in the Change flow only confirms. */
    private void accept(File folder) {
        try {
            // The remembered path is the absolute folder path that saved() reads back on the next
            // start.
            AppHome.write(savedFile(), folder.getAbsolutePath());
        } catch (Exception e) {
            // Recreate the app's folder once and try again.
            android.util.Log.e("MH4U", "game_folder.txt: " + e);
            // If the app's folder was removed or can't be written, it is recreated once and the
            // write tried again; a second failure stops here with the folder not remembered.
            AppHome.ensure(this);
            try {
                AppHome.write(savedFile(), folder.getAbsolutePath());
            } catch (Exception e2) {
                status.setTextColor(ALERT);
                status.setText(spanish
                        ? "No se pudo guardar la carpeta elegida: Android no deja que el juego escriba en " + home()
                                + ". Comparte el registro desde Ajustes."
                        : "The folder chosen couldn't be kept: Android won't let the game write in " + home()
                                + ". Share the log from Settings.");
                return;
            }
        }
        // The rejected marker is removed only after the folder is saved, so the next start may use
        // the fast path again.
        rejectedFile().delete();
        if (change) {
            status.setTextColor(GOLD);
            status.setText(spanish ? "Listo: se usar\u00e1 la pr\u00f3xima vez que abras el juego."
                    : "Done: it will be used the next time you open the game.");
            // Disabling the button keeps the confirmation from being repeated; Cancel stays
            // available to leave the screen.
            pick.setEnabled(false);
        } else {
            proceed();
        }
    }
}
