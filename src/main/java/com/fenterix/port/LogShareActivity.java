package com.fenterix.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The screen shown after the game stops with an error, or from the settings.
 *
 *  It says what the log holds and lets the player share it through the
 *  system's share sheet, so the player picks where it goes. After a crash it
 *  also names mod and code-library mismatches found in the log, and offers to
 *  go back to the mods of the last start that worked, to turn the code mods
 *  off, or to build the game code. */
public class LogShareActivity extends Activity {

    /** Opened from the crash hook (true) or from the settings' button (false). */
    static final String EXTRA_CRASH = "crash";

    private static final String TAG = "MH4U";
    private static final int MAX_LOG = 2 * 1024 * 1024;

    private static final int WINE   = Color.rgb(0x26, 0x12, 0x0E);
    private static final int PANEL  = Color.rgb(0x1A, 0x0C, 0x09);
    private static final int CREAM  = Color.rgb(0xF0, 0xE4, 0xC8);
    private static final int GOLD   = Color.rgb(0xE2, 0xB6, 0x5C);
    private static final int BRONZE = Color.rgb(0x3E, 0x26, 0x16);
    private static final int EDGE   = Color.rgb(0xC4, 0x96, 0x46);

    private boolean spanish;
    private boolean sharing;

    /** The system-log walk started for a crash (null otherwise), and the share
     *  button, disabled while the file is being prepared. */
    private Thread systemLines;
    private Button shareButton;

    /**
     * The cast truncates, so fractional pixels round down.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            v, getResources().getDisplayMetrics());
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private GradientDrawable plate(int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(dp(2), EDGE);
        g.setCornerRadius(dp(6));
        return g;
    }

    private Button button(String label, boolean dark) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(dark ? GOLD : CREAM);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setBackground(plate(BRONZE));
        return b;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The screen must not go dark while the player reads what to do.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Spanish is used for any "es" locale; every other language gets English.
        spanish = "es".equals(Locale.getDefault().getLanguage());
        boolean crashed = getIntent().getBooleanExtra(EXTRA_CRASH, false);
        // After a crash, append the system log's errors of this app to
        // log.txt, once the game's process is gone (or after about three
        // seconds). Only on the first creation, not on a recreation.
        if (crashed && saved == null) {
            // Named so the thread can be told apart; waitSystemLines joins it before anything
            // reads log.txt for sharing or leaves the screen.
            systemLines = new Thread(this::addSystemLines, "mh4u-system-log");
            systemLines.start();
        }

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(16), dp(24), dp(18));
        card.setBackground(plate(WINE));

        String title = crashed
            ? (spanish ? "El juego se cerró por un error" : "The game stopped because of an error")
            : (spanish ? "Compartir registro" : "Share log");
        card.addView(text(title, 19, GOLD, true));

        LinearLayout.LayoutParams lp;

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(12), 0, 0);
        card.addView(text(spanish
            ? "El registro explica qué pasó y en qué teléfono: el modelo y su "
              + "sistema, la memoria, la batería y la temperatura, el tipo de "
              + "red (Wi-Fi o datos, nunca su nombre), los ajustes y los mods "
              + "de la app, y las últimas sesiones. Puedes enviarlo a quien te "
              + "esté ayudando: se abre la lista de apps y tú eliges a dónde "
              + "va. No lleva tu partida, cuentas, correo ni ubicación, pero "
              + "puede incluir la dirección de tu red local si jugaste en LAN."
            : "The log says what happened and on which phone: its model and "
              + "system, the memory, the battery and the heat, the network's "
              + "kind (Wi-Fi or mobile data, never its name), the app's "
              + "settings and mods, and the last sessions. You can send it to "
              + "whoever is helping you: the list of apps opens and you choose "
              + "where it goes. Your save, accounts, e-mail and location are "
              + "not in it, but it can hold your local network address if you "
              + "played over LAN.", 15, CREAM, false), lp);

        // What this session's log says went wrong, read back from its lines.
        // The code library doesn't match the game's code with the code mods on.
        boolean codeMisbuilt = crashed && logSays("does not match");
        // A code mod changed the program in a way that can't be loaded.
        boolean modUnloadable = crashed && !codeMisbuilt && logSays("cannot load")
            && (logSays("Loader: code mod") || logSays(": mods: "));
        // The library was made with another version of the tool.
        boolean tooOld = crashed && logSays("different recomp.h");
        // The library and its .id come from different builds.
        boolean buildsDiffer = crashed && logSays("come from different builds");
        // The library was made with another build of a code mod.
        boolean otherModBuild = crashed && logSays("another build of the code mod");
        // Both causes are cured by making the library again with the mods that are on, so they
        // share the rebuild and restore buttons.
        boolean rebuild = codeMisbuilt || otherModBuild;

        // The first matching cause wins. A library from another tool version or another build
        // comes before any mod message.
        if (tooOld || buildsDiffer) {
            card.addView(text(tooOld
                ? (spanish
                    ? "La librería de código se hizo con otra versión de la "
                      + "herramienta (o la hizo otra persona). Vuelve a crearla "
                      + "con esta versión (Crear el código del juego, abajo, en "
                      + "este teléfono; o la herramienta de esta versión en una "
                      + "PC, con el .so y el .id juntos), y no uses una librería "
                      + "ajena."
                    : "The code library was made with another version of the "
                      + "tool (or by someone else). Build it again with this "
                      + "version (Build the game code, below, on this phone; "
                      + "or this version's tool on a PC, with the .so and the "
                      + ".id together), and don't use a library someone else made.")
                : (spanish
                    ? "La librería de código y el .id que tiene al lado son de "
                      + "armados distintos. Copia juntos los dos archivos de un "
                      + "mismo armado, hechos con la herramienta de esta versión."
                    : "The code library and the .id beside it come from "
                      + "different builds. Copy both files of the same build "
                      + "together, made with this version's tool."), 15, GOLD, false), lp);
        } else if (otherModBuild) {
            card.addView(text(spanish
                    ? "La librería de código se hizo con otro armado del mod de "
                      + "código que agranda el programa (como Heavenfall): "
                      + "cambiaste el mod o sus opciones. Vuelve a hacer la "
                      + "librería con los mods que están activados, o vuelve a "
                      + "los mods del último inicio que funcionó."
                    : "The code library was made with another build of the "
                      + "code mod that makes the program bigger (as Heavenfall "
                      + "does): the mod or its options changed. Make the "
                      + "library again with the mods that are on, or go back "
                      + "to the mods of the last start that worked.", 15, GOLD, false), lp);
        } else if (rebuild) {
            card.addView(text(spanish
                    ? "La librería de código no coincide con el código del juego "
                      + "y los mods de código que están activados (los que traen "
                      + "una carpeta exefs). Vuelve a crear la librería con esos "
                      + "mods (Crear el código del juego, abajo: se hace en este "
                      + "teléfono y tarda un rato), o vuelve a los mods del último "
                      + "inicio que funcionó."
                    : "The code library doesn't match the game's code with the "
                      + "code mods that are on (the ones with an exefs folder). "
                      + "Build the library again with those mods (Build the "
                      + "game code, below: it is made on this phone and takes "
                      + "a while), or go back to the mods of the last start "
                      + "that worked.", 15, GOLD, false), lp);
        } else if (modUnloadable && logSays("exheader.bin:")) {
            card.addView(text(spanish
                    ? "Un mod de código trae un exheader.bin que no va con el "
                      + "juego o con su propio code.bin (otro juego o región, o "
                      + "archivos de dos armados del mod). Vuelve a armar el mod "
                      + "con tu juego, vuelve a los mods del último inicio que "
                      + "funcionó, o apaga los mods de código."
                    : "A code mod brings an exheader.bin that doesn't go with "
                      + "the game or with its own code.bin (another game or "
                      + "region, or files of two builds of the mod). Build "
                      + "the mod again from your game, go back to the mods of "
                      + "the last start that worked, or turn the code mods off.", 15, GOLD, false), lp);
        } else if (modUnloadable) {
            card.addView(text(spanish
                    ? "Un mod de código cambió el programa del juego de una "
                      + "forma que este port no puede cargar: está hecho para los "
                      + "emuladores. Vuelve a los mods del último inicio que "
                      + "funcionó, o apaga los mods de código."
                    : "A code mod changed the game's program in a way this "
                      + "port can't load: it is made for the emulators. Go "
                      + "back to the mods of the last start that worked, or "
                      + "turn the code mods off.", 15, GOLD, false), lp);
        }

        // What the session recorded about the GPU driver: when it was the
        // player's own, point at the setting that goes back to the system's.
        String gpu = crashed ? logLine("GPU driver: device ") : null;
        // Only a line saying the driver was the player's gets the hint. "driver " is searched for
        // in the line after the prefix, and the text from there on is shown.
        if (gpu != null && gpu.contains(": the player's, ")) {
            String driver = gpu.substring(gpu.indexOf("driver "));
            card.addView(text(spanish
                    ? "Esta sesión usó un driver de GPU propio (" + driver
                      + "). Si el juego se sigue cerrando, elige Sistema en "
                      + "Opciones › Gráficos y audio › Driver de GPU."
                    : "This session ran a GPU driver of your own (" + driver
                      + "). If the game keeps closing, choose System in "
                      + "Settings › Graphics & Audio › GPU driver.", 15, GOLD, false), lp);
        }

        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        bp.setMargins(dp(8), dp(18), dp(8), 0);

        // The mods of the last start that worked: there is nothing to restore
        // without load_order.ok, so then only the code mods can be turned off.
        if ((rebuild || modUnloadable) && new File(modsDir(), "load_order.ok").isFile()) {
            Button back = button(spanish
                    ? "Volver a los mods del último inicio"
                    : "Back to the mods of the last start", true);
            back.setOnClickListener(v -> {
                // Only a list actually written restarts the game. On failure the screen just
                // closes and the old list stays.
                if (restoreMods()) startGame();
                else finish();
            });
            card.addView(back, bp);
        } else if (modUnloadable) {
            Button off = button(spanish
                    ? "Apagar los mods de código"
                    : "Turn the code mods off", true);
            off.setOnClickListener(v -> {
                if (codeModsOff()) startGame();
                else finish();
            });
            card.addView(off, bp);
        }

        // The build step, when the code library is what has to be made again.
        if (tooOld || buildsDiffer || rebuild) {
            Button build = button(spanish ? "Crear el código del juego"
                                          : "Build the game code", true);
            build.setOnClickListener(v -> {
                // Lets the walk finish appending to log.txt before the builder starts.
                waitSystemLines();
                startActivity(new Intent(this, BuilderActivity.class)
                    .putExtra("from_error", true));
                finish();
            });
            LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(bp);
            // Right after a recovery button the gap is 10 dp rather than 18, so the two read as
            // one group.
            if (card.getChildAt(card.getChildCount() - 1) instanceof Button)
                bp2.setMargins(dp(8), dp(10), dp(8), 0);
            card.addView(build, bp2);
        }

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        // With recovery buttons above, Share moves closer and loses the gold text, so it no longer
        // looks like the main action.
        row.setPadding(0, dp(rebuild || modUnloadable ? 10 : 18), 0, 0);
        Button share = button(spanish ? "Compartir registro" : "Share log",
                !rebuild && !modUnloadable);
        share.setOnClickListener(v -> share());
        shareButton = share;
        // Width 0 with weight 1 splits the row evenly. Close copies these params, so both buttons
        // are the same size.
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        wp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(share, wp);
        Button close = button(spanish ? "Cerrar" : "Close", false);
        close.setOnClickListener(v -> finish());
        row.addView(close, new LinearLayout.LayoutParams(wp));
        card.addView(row);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PANEL);
        scroll.setFillViewport(true);
        // Pads by the system bars' insets so the card is never under them. The insets are
        // returned, not consumed, so children still see them.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // The card is centered and kept off the screen's edges, at most
        // 520 dp wide.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(32), dp(16), dp(32), dp(16));
        // The wrap's 32 dp side padding is taken off both sides. On a 360 dp screen the card is
        // 296 dp; on wide screens it stops at 520 dp.
        int max = getResources().getDisplayMetrics().widthPixels - dp(64);
        wrap.addView(card, new LinearLayout.LayoutParams(
            Math.min(dp(520), max), ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(wrap);
        setContentView(scroll);
    }

    private File home() { return AppHome.home(this); }

    /** The folder the player's mods live in: under launch.txt's "user=" folder
     *  when the file sets one, under the home's "user" folder otherwise. */
    private File modsDir() {
        File user = new File(home(), "user");
        // A missing launch.txt leaves the home's "user" folder. The last "user=" line wins, and a
        // bare "user=" is ignored.
        try (BufferedReader r = new BufferedReader(
                new java.io.FileReader(new File(home(), "launch.txt")))) {
            String line; while ((line = r.readLine()) != null)
                if (line.startsWith("user=") && line.length() > 5)
                    user = new File(line.substring(5).trim());
        } catch (IOException ignored) {}
        return new File(user, "load/mods");
    }

    /** The rest of the line after the last occurrence of `prefix` in the
     *  log's last 256 KiB, trimmed — null when the mark isn't there. */
    private String logLine(String prefix) {
        File log = new File(home(), "log.txt");
        try (FileInputStream in = new FileInputStream(log)) {
            // Reads only the last 256 KiB. A 1 MiB log skips 768 KiB; a shorter log is read whole.
            // A missing log ends in the catch below.
            long skip = log.length() - 256 * 1024;
            if (skip > 0) in.skip(skip);
            byte[] buf = new byte[256 * 1024];
            int got = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            for (int n; got < buf.length
                    && (n = in.read(buf, got, buf.length - got)) > 0;) got += n;
            String tail = new String(buf, 0, got, java.nio.charset.StandardCharsets.UTF_8);
            // lastIndexOf picks the latest occurrence, the one nearest the end of the log.
            int at = tail.lastIndexOf(prefix);
            if (at < 0) return null;
            int eol = tail.indexOf('\n', at);
            return tail.substring(at + prefix.length(),
                eol < 0 ? tail.length() : eol).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the log's last 256 KiB hold `phrase`. */
    private boolean logSays(String phrase) {
        File log = new File(home(), "log.txt");
        try (FileInputStream in = new FileInputStream(log)) {
            long skip = log.length() - 256 * 1024;
            if (skip > 0) in.skip(skip);
            byte[] buf = new byte[256 * 1024];
            int got = 0;
            for (int n; got < buf.length
                    && (n = in.read(buf, got, buf.length - got)) > 0;) got += n;
            return new String(buf, 0, got, java.nio.charset.StandardCharsets.UTF_8).contains(phrase);
        } catch (IOException e) {
            return false;
        }
    }

    /** Turn the code mods (the ones with an exefs folder) off in
     *  load_order.txt, keeping the list's order and its other entries. */
    private boolean codeModsOff() {
        File mods = modsDir();
        File order = new File(mods, "load_order.txt");
        List<String> lines = new ArrayList<>();
        // A missing load_order.txt starts from an empty list; the mods found below are then
        // appended as off.
        try (BufferedReader r = new BufferedReader(new FileReader(order))) {
            String s; while ((s = r.readLine()) != null) lines.add(s);
        } catch (IOException ignored) {}
        File[] dirs = mods.listFiles(File::isDirectory);
        if (dirs == null) return false;
        int off = 0;
        for (File dir : dirs) {
            String name = dir.getName();
            // Folders starting with "." or "_" are never treated as mods, here or in restoreMods.
            if (name.startsWith(".") || name.startsWith("_")) continue;
            // A code mod has exefs at its top or under either of these two folders.
            if (!new File(dir, "exefs").isDirectory()
                && !new File(dir, "0004000000126300/exefs").isDirectory()
                && !new File(dir, "0004000E00126300/exefs").isDirectory()) continue;
            off++;
            boolean listed = false;
            for (int i = 0; i < lines.size(); i++) {
                String t = lines.get(i).trim();
                // Every matching line is turned off, duplicates included. A line already marked
                // off still counts as listed, so it isn't appended twice.
                if (t.equals(name)) { lines.set(i, "# off: " + name); listed = true; }
                else if (t.equals("# off: " + name)) listed = true;
            }
            // A code mod the list doesn't name is appended as off, so it stays off.
            if (!listed) lines.add("# off: " + name);
        }
        // With no code mod found the file is left untouched and false makes the caller close
        // instead of restarting.
        if (off == 0) return false;
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(line).append('\n');
        // Rewrites the whole file; entries that aren't code mods keep their text and place.
        try (OutputStream w = new FileOutputStream(order)) {
            w.write(out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) { Log.e(TAG, "mods: " + e); return false; }
        Log.i(TAG, "mods: " + off + " code mod(s) turned off");
        return true;
    }

    /** Write load_order.txt back to the list of the last start that worked
     *  (load_order.ok), with the mod folders not in that list turned off. */
    private boolean restoreMods() {
        File mods = modsDir();
        File last = new File(mods, "load_order.ok");
        StringBuilder out = new StringBuilder();
        java.util.Set<String> ok = new java.util.HashSet<>();
        try (BufferedReader r = new BufferedReader(new FileReader(last))) {
            String line;
            while ((line = r.readLine()) != null) {
                out.append(line).append('\n');
                String name = line.trim();
                // "# off: " is 7 characters. Mods that were off in the good start count as known,
                // so they aren't appended a second time.
                if (name.startsWith("# off: ")) ok.add(name.substring(7).trim());
                else if (!name.isEmpty() && !name.startsWith("#")) ok.add(name);
            }
        } catch (IOException e) { Log.e(TAG, "mods: " + e); return false; }
        // Mods added since the start that worked are turned off.
        File[] dirs = mods.listFiles(File::isDirectory);
        // When the folder can't be listed, the good list is written back with nothing added.
        if (dirs != null) for (File dir : dirs) {
            String name = dir.getName();
            if (!name.startsWith(".") && !name.startsWith("_") && !ok.contains(name))
                out.append("# off: ").append(name).append('\n');
        }
        // The file is replaced whole by the good list plus the additions.
        try (OutputStream w = new FileOutputStream(new File(mods, "load_order.txt"))) {
            w.write(out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) { Log.e(TAG, "mods: " + e); return false; }
        Log.i(TAG, "mods: back to those of the last start");
        return true;
    }

    /** Wait up to about three seconds for the game's process to go, then
     *  append this app's error lines from logcat (the last 80) and the
     *  system's recorded exits to log.txt. */
    private void addSystemLines() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String pkg = getPackageName();
        for (int i = 0; i < 30; i++) {
            boolean running = false;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs != null) for (ActivityManager.RunningAppProcessInfo p : procs)
                running |= pkg.equals(p.processName);
            if (!running) break;
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
        ArrayDeque<String> recent = new ArrayDeque<>();
        Process logcat = null;
        try {
            logcat = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                "-t", "4000").redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    logcat.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // threadtime: "date time pid tid level tag: message" — the
                // level is the fifth field, the tag starts the sixth. Our own
                // MH4U and SDL lines are already in log.txt.
                while ((line = r.readLine()) != null) {
                    // The limit of 6 keeps the message's own spaces inside f[5], so f[4] is the
                    // level and f[5] begins with the tag.
                    String[] f = line.trim().split("\\s+", 6);
                    if (f.length < 6 || f[5].startsWith("MH4U") || f[5].startsWith("SDL"))
                        continue;
                    // Keeps error and fatal lines, plus any line whose tag starts with "scudo"
                    // whatever its level.
                    if (!f[4].equals("E") && !f[4].equals("F") && !f[5].startsWith("scudo"))
                        continue;
                    // Each kept line is cut to 400 characters so one long line can't swell
                    // log.txt.
                    if (line.length() > 400) line = line.substring(0, 400);
                    recent.addLast(line);
                    // Only the last 80 kept lines survive; older ones drop off the front as new
                    // ones come in.
                    if (recent.size() > 80) recent.removeFirst();
                }
            }
        } catch (IOException e) {
            recent.addLast("(logcat: " + e + ")");
        } finally {
            // Runs on every path, so a logcat still running after a read error doesn't outlive
            // this thread.
            if (logcat != null) logcat.destroy();
        }
        StringBuilder append = new StringBuilder(
            "\n===== the system log's errors of this app (logcat, the last ")
            .append(recent.size()).append(") =====\n");
        for (String line : recent) append.append(line).append('\n');
        for (String line : Diag.exits(this, 2)) append.append(line).append('\n');
        // Opened for appending, so the game's own lines already in log.txt stay in front of these.
        try (OutputStream w = new FileOutputStream(new File(home(), "log.txt"), true)) {
            w.write(append.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "system log: " + e);
        }
    }

    /** Wait up to four seconds for the system-log walk to finish writing
     *  log.txt; returns at once when no walk was started. */
    private void waitSystemLines() {
        // Read once into a local so the null check and the join see the same thread.
        Thread lines = systemLines;
        if (lines == null) return;
        // Bounded to four seconds so a stuck walk can't hold the caller forever. An interrupt just
        // stops waiting.
        try { lines.join(4000); } catch (InterruptedException ignored) { }
    }

    private void startGame() {
        // The system lines must reach log.txt before the game starts and writes to it again.
        waitSystemLines();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK with NEW_TASK starts the game in a fresh task instead of over this
            // screen.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
    }

    private void share() {
        // Only set and cleared on the UI thread, so double taps start one collector.
        if (sharing) return;                    // one collector at a time
        sharing = true;
        // Preparing the file can take a while, so it runs off the UI thread.
        String pendingLabel = shareButton.getText().toString();
        shareButton.setEnabled(false);
        shareButton.setText(spanish ? "Preparando…" : "Preparing…");
        boolean fatal = getIntent().getBooleanExtra(EXTRA_CRASH, false);
        new Thread(() -> {
            // The system log's lines must be in log.txt before it is packed.
            waitSystemLines();
            String header = device() + "share log: " + (fatal
                ? "the error screen"
                : "from the settings")
                + ", " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(new Date()) + "\n";
            // When the bundle can't be made, a plain copy is shared instead.
            File file;
            try {
                // Throwable, not only IOException, so even an error while packing the bundle still
                // leaves something to share.
                file = Diag.bundle(this, header);
            } catch (Throwable t) {
                Log.e(TAG, "share log: " + t);
                file = Diag.plain(this, header, t);
            }
            File out = file;
            runOnUiThread(() -> {
                // The button is restored first, then nothing more happens if the screen is already
                // closing.
                sharing = false;
                shareButton.setEnabled(true);
                shareButton.setText(pendingLabel);
                if (isFinishing() || isDestroyed()) return;
                // The file's name decides the type: ".zip" for the bundle, plain text for the
                // fallback copy.
                boolean zip = out.getName().endsWith(".zip");
                Uri uri = LogProvider.uri(zip);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(zip ? "application/zip" : "text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, "MH4U log");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant below covers URIs in the ClipData, so the chosen app can open the
                // stream through the chooser.
                send.setClipData(ClipData.newRawUri("MH4U log", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send,
                    spanish ? "Compartir registro" : "Share log"));
            });
        }, "mh4u-share").start();
    }

    /** Device identity for the header: model, system, chip and memory from
     *  Build, CPU identity from /proc/cpuinfo. */
    private String device() {
        StringBuilder out = new StringBuilder();
        out.append("MH4U log\ndevice: ").append(Build.MANUFACTURER).append(' ')
            .append(Build.MODEL).append(" (").append(Build.DEVICE).append(")\n")
            .append("Android ").append(Build.VERSION.RELEASE).append(", API ")
            .append(Build.VERSION.SDK_INT).append('\n');
        // The chip fields exist from API 31 on.
        if (Build.VERSION.SDK_INT >= 31)
            out.append("chip: ").append(Build.SOC_MANUFACTURER).append(' ')
                .append(Build.SOC_MODEL).append('\n');
        out.append("hardware: ").append(Build.HARDWARE).append(", ")
            .append(Build.BOARD).append('\n');
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        ((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Bytes shifted by 20 give MiB, so 8 GiB prints as 8192.
        out.append("memory: ").append(mi.totalMem >> 20).append(" MB\n");
        try (BufferedReader r = new BufferedReader(new java.io.FileReader("/proc/cpuinfo"))) {
            // cpuinfo repeats these lines for each core. The set keeps one of each, in the order
            // first seen, with whitespace collapsed so equal lines match.
            java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
            String line;
            while ((line = r.readLine()) != null)
                if (line.startsWith("Features") || line.startsWith("CPU part")
                    || line.startsWith("CPU implementer"))
                    seen.add(line.replaceAll("\\s+", " "));
            for (String s : seen) out.append(s).append('\n');
        } catch (IOException e) {
            out.append("no /proc/cpuinfo\n");
        }
        return out.toString();
    }
}
