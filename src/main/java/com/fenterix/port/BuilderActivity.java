/*
 * Builds and runs the page that makes the game's code library on the phone, into the game's
 * folder. onCreate takes the folder from the "folder" extra or from game_folder.txt, lays out the
 * views, draws once and then calls check(). check() reads the inputs, the tool sizes and the
 * leftovers on a worker thread and stores them on the UI thread. render() redraws everything from
 * those fields and from BuilderService.job, which it is called for on each service change (through
 * listen) and every second while a job runs. start() and clear() hand the work to BuilderService,
 * and a job whose status is "done" makes render() call back().
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The builder's page: builds the game code on this phone, into the game's folder.
 * GameFolderActivity's "Build on this phone" opens it for a result with the folder in the
 * "folder" extra; LogShareActivity's "Build the game code" ("from_error") and the builder's
 * notification open it on the folder remembered in game_folder.txt. It finds the inputs, says
 * what the build takes, starts {@link BuilderService} and follows its job; a finished build goes
 * back to the folder check.
 */
public class BuilderActivity extends Activity {

    /** Where a code mod keeps its exefs, as LogShareActivity.codeModsOff looks for it. */
    private static final String[] CODE = {"exefs", "0004000000126300/exefs", "0004000E00126300/exefs"};

    /**
     * Whether the texts are Spanish, read once from Look.es() in onCreate.
     */
    private boolean es;
    /** The game's folder, where the library goes; null when none is known. */
    private File folder;
    /** What check() found: the game, the update and the code mod that is on, each null when missing. */
    private File game, update, mod;
    /**
     * checked stays false until check()'s results have been stored, so render() shows "Checking
     * the files..." and no plan before then; halfDone says an earlier build left files behind.
     */
    private boolean checked, halfDone;
    /**
     * Non-null when BuilderService reports an interrupted build; render() only tests it against
     * null.
     */
    private String interrupted;
    /**
     * All in bytes, shown in whole MB through mb(); toInstall > free turns the plan text to ALERT.
     */
    private long toDownload, toInstall, used, free, halfDoneSize;
    /** Whether the last render saw a running job, so its end reads the folder and sizes again. */
    private boolean wasRunning, left;

    /**
     * Filled by render() on each redraw; onCreate only creates them empty.
     */
    private TextView inputs, plan, stages, status, progress, tail;
    /**
     * Their visibility and labels are chosen by render() from the job's state, not at creation.
     */
    private Button build, cancel, startOver, deleteTools;

    /**
     * One Runnable kept in a field, because unlisten and removeCallbacks find it by identity; a
     * new lambda each time would never be removed.
     */
    private final Runnable follow = this::render;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the screen on while this page is in front, so the phone does not sleep during a
        // long build.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        es = Look.es();
        // From the error screen or the notification there is no "folder": the remembered one is
        // built for.
        String path = getIntent().getBooleanExtra("from_error", false) ? null
                : getIntent().getStringExtra("folder");
        if (path == null) path = AppHome.read(new File(AppHome.home(this), "game_folder.txt"));
        // An empty path means no folder is known: folder stays null, inputs(null) finds nothing,
        // so game and update stay null and Build stays disabled.
        folder = path.isEmpty() ? null : new File(path);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Look.dp(this, 20);
        root.setPadding(pad, Look.dp(this, 14), pad, Look.dp(this, 16));
        root.setBackground(Look.plate(this, Look.WINE, 6));

        TextView title = Look.text(this, es ? "CREAR EL CÓDIGO DEL JUEGO" : "BUILD THE GAME CODE", 20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView blurb = Look.text(this, es
                ? "La librería de código se crea aquí, con tu juego y su actualización, en la carpeta del juego"
                + (folder == null ? "" : ": " + folder) + ". Tarda un rato; sigue aunque salgas de esta página."
                : "The code library is made here, from your game and its update, in the game's folder"
                + (folder == null ? "" : ": " + folder) + ". It takes a while; it goes on when you leave this page.",
                14, Look.CREAM, false);
        blurb.setPadding(0, Look.dp(this, 10), 0, Look.dp(this, 6));
        root.addView(blurb);

        inputs = Look.text(this, "", 14, Look.CREAM, false);
        root.addView(inputs);
        plan = Look.text(this, "", 14, Look.CREAM, false);
        plan.setPadding(0, Look.dp(this, 6), 0, 0);
        root.addView(plan);
        stages = Look.text(this, "", 14, Look.CREAM, false);
        stages.setPadding(0, Look.dp(this, 6), 0, 0);
        root.addView(stages);
        status = Look.text(this, "", 14, Look.GOLD, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Look.dp(this, 8), 0, 0);
        root.addView(status);
        progress = Look.text(this, "", 14, Look.GOLD, false);
        progress.setGravity(Gravity.CENTER);
        root.addView(progress);
        tail = Look.text(this, "", 11, Look.CREAM, false);
        tail.setTypeface(Typeface.MONOSPACE);
        tail.setPadding(0, Look.dp(this, 8), 0, 0);
        root.addView(tail);

        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Look.dp(this, 190), Look.dp(this, 46));
        bp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, Look.dp(this, 12), 0, 0);
        build = Look.button(this, "", true);
        build.setOnClickListener(v -> start());
        row.addView(build, bp);
        cancel = Look.button(this, es ? "Cancelar" : "Cancel", true);
        cancel.setOnClickListener(v -> startService(new Intent(this, BuilderService.class)
                .setAction(BuilderService.ACTION_CANCEL)));
        row.addView(cancel, new LinearLayout.LayoutParams(bp));
        Button close = Look.button(this, es ? "Cerrar" : "Close", false);
        close.setOnClickListener(v -> finish());
        row.addView(close, new LinearLayout.LayoutParams(bp));
        root.addView(row);
        LinearLayout row2 = new LinearLayout(this);
        row2.setGravity(Gravity.CENTER);
        row2.setPadding(0, Look.dp(this, 8), 0, 0);
        startOver = Look.button(this, es ? "Empezar de nuevo" : "Start over", false);
        startOver.setOnClickListener(v -> clear(false));
        row2.addView(startOver, new LinearLayout.LayoutParams(bp));
        deleteTools = Look.button(this, es ? "Borrar las herramientas" : "Delete the tools", false);
        deleteTools.setOnClickListener(v -> clear(true));
        row2.addView(deleteTools, new LinearLayout.LayoutParams(bp));
        root.addView(row2);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Look.PANEL);
        scroll.setFillViewport(true);
        LinearLayout centered = new LinearLayout(this);
        centered.setGravity(Gravity.CENTER);
        centered.setPadding(Look.dp(this, 32), Look.dp(this, 10), Look.dp(this, 32), Look.dp(this, 10));
        // The screen width less the 32 dp padding on each side; root takes the smaller of 640 dp
        // and this, e.g. 1080 px at density 2.625 gives min(1680, 912) = 912 px.
        int screen = getResources().getDisplayMetrics().widthPixels - Look.dp(this, 64);
        centered.addView(root, new LinearLayout.LayoutParams(
                Math.min(Look.dp(this, 640), screen), LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(centered);
        setContentView(scroll);
        // Drawing before check() shows "Checking the files..." while the worker thread runs.
        render();
        check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers follow so each change of the job redraws the page; render() then catches up
        // with anything that happened while the page was paused.
        BuilderService.listen(follow);
        render();
    }

    @Override
    protected void onPause() {
        // Both the listener and a pending one-second tick are dropped, so nothing redraws a page
        // that is not in front.
        BuilderService.unlisten(follow);
        status.removeCallbacks(follow);
        super.onPause();
    }

    /** Reads the folder, the builder's sizes and leftovers off the UI thread, then shows them. */
    private void check() {
        // Files are listed and the dumps described off the UI thread; only the final assignment
        // runs on it.
        new Thread(() -> {
            File[] found = inputs(folder);
            File codeMod = codeMod(new File(Diag.userDir(AppHome.home(this)), "load/mods"));
            long down = BuilderTools.toDownload(this), install = BuilderTools.toInstall(this);
            long taken = BuilderTools.used(this), room = getFilesDir().getUsableSpace();
            boolean half = BuilderService.halfDone(this);
            long halfSize = BuilderService.halfDoneSize(this);
            String broken = BuilderService.interrupted(this);
            runOnUiThread(() -> {
                // The activity can be closed before the thread ends; its views and fields are then
                // left alone.
                if (isFinishing() || isDestroyed()) return;
                // Every field is set in one UI-thread step, so render() never sees a mix of old
                // and new results.
                game = found[0];
                update = found[1];
                mod = codeMod;
                toDownload = down;
                toInstall = install;
                used = taken;
                free = room;
                halfDone = half;
                halfDoneSize = halfSize;
                interrupted = broken;
                checked = true;
                render();
            });
        }, "builder-page").start();
    }

    /** The game and the update in the folder, found as GameFolderActivity.contents finds them. */
    private File[] inputs(File folder) {
        File[] found = new File[2];
        // listFiles returns null for a null folder, a missing one or one that can't be read; both
        // entries then stay null.
        File[] files = folder == null ? null : folder.listFiles(f -> f.isFile());
        if (files == null) return found;
        Dump dump = new Dump(es);
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            // Compared in lower case, so "GAME.CIA" counts as well; other files are never
            // described.
            if (!n.endsWith(".3ds") && !n.endsWith(".cci") && !n.endsWith(".cxi") && !n.endsWith(".cia")) continue;
            String kind = dump.describe(f);
            // The first file of each kind is kept; listFiles has no set order, so with two games
            // which one wins depends on the listing.
            if ("game".equals(kind) && found[0] == null) found[0] = f;
            else if ("update".equals(kind) && found[1] == null) found[1] = f;
        }
        return found;
    }

    /**
     * The first code mod that is on: a mod folder with exefs, told apart as
     * LogShareActivity.codeModsOff tells them, that load_order.txt doesn't mark "# off:".
     */
    private static File codeMod(File mods) {
        // Names of the mods that load_order.txt turns off; a missing or unreadable file leaves it
        // empty, so every mod folder counts as on.
        Set<String> off = new HashSet<>();
        try {
            // substring(7) drops the 7 characters of "# off: ", e.g. "# off: Mod A " gives "Mod A"
            // after the trims.
            for (String line : Files.readAllLines(new File(mods, "load_order.txt").toPath(), StandardCharsets.UTF_8))
                if (line.trim().startsWith("# off: ")) off.add(line.trim().substring(7).trim());
        } catch (IOException ignored) {
        }
        File[] dirs = mods.listFiles(File::isDirectory);
        if (dirs == null) return null;
        // Sorted by path so the same mod is picked each time when more than one has exefs.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            String name = dir.getName();
            // Folders starting with "." or "_" are skipped as well as the ones turned off.
            if (name.startsWith(".") || name.startsWith("_") || off.contains(name)) continue;
            // The folder is returned as soon as any of the CODE paths inside it is a directory.
            for (String c : CODE) if (new File(dir, c).isDirectory()) return dir;
        }
        return null;
    }

    /** Starts the build as a foreground service, into the folder. */
    private void start() {
        // folder is not null here, because game is only set when inputs() could list a folder.
        if (BuilderService.busy() || game == null || update == null) return;
        Intent run = new Intent(this, BuilderService.class)
                .putExtra(BuilderService.EXTRA_GAME, game.getAbsolutePath())
                .putExtra(BuilderService.EXTRA_UPDATE, update.getAbsolutePath())
                .putExtra(BuilderService.EXTRA_DEST, folder.getAbsolutePath());
        // The mod and its "--mod" flag are sent only when check() found a code mod that is on.
        if (mod != null) run.putExtra(BuilderService.EXTRA_MOD, mod.getAbsolutePath())
                .putExtra(BuilderService.EXTRA_MOD_FLAG, "--mod");
        // The page does not wait for it; the job's progress comes back through the listener and
        // render().
        startForegroundService(run);
    }

    /** Start over (the last build's files) or Delete the tools (all), off the UI thread. */
    private void clear(boolean all) {
        if (BuilderService.busy()) return;
        // clearing is a static flag on BuilderService that render() reads, so it hides the buttons
        // and shows "Deleting" while the worker runs.
        BuilderService.clearing = true;
        render();
        String dest = folder == null ? null : folder.getAbsolutePath();
        new Thread(() -> {
            try {
                BuilderService.startOver(this, dest, all);
                // A failed or cancelled job counts as a leftover too.
                BuilderService.forget(this);
            } finally {
                // Reset in finally, so the flag is cleared even when startOver or forget throws.
                BuilderService.clearing = false;
            }
            // check() reads the leftovers and tools again, which sets the Start over and Delete
            // the tools buttons.
            runOnUiThread(this::check);
        }, "builder-clear").start();
    }

    /** Back to the folder check: the result to GameFolderActivity, or the launch activity. */
    private void back() {
        // render() keeps calling back() on each tick and listener call while the status is "done";
        // left makes the result and the launch happen once.
        if (left) return;
        left = true;
        BuilderService.forget(this);
        // Non-null only when the page was started for a result, as GameFolderActivity does; other
        // entries restart the launch activity instead.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    private static long mb(long bytes) {
        // Shifting by 20 divides by 1,048,576 and drops the rest, e.g. 5,500,000 bytes shows as 5
        // MB.
        return bytes >> 20;
    }

    private void render() {
        BuilderService.Job j = BuilderService.job;
        // A finished job draws nothing more: the page goes straight back to the folder check.
        if (j.status.equals("done")) {
            back();
            return;
        }
        boolean clearing = BuilderService.clearing;
        boolean running = j.active();
        // The end of a job changes the leftovers and the tools on the phone.
        if (wasRunning && !running) check();
        wasRunning = running;
        boolean failed = j.status.equals("failed"), cancelled = j.status.equals("cancelled");

        if (folder == null) {
            inputs.setTextColor(Look.ALERT);
            inputs.setText(es ? "Todavía no hay carpeta del juego. Elígela primero en la pantalla de los archivos del juego."
                    : "There is no game folder yet. Choose it first on the game files screen.");
        } else if (!checked) {
            inputs.setTextColor(Look.GOLD);
            inputs.setText(es ? "Comprobando los archivos..." : "Checking the files...");
        } else if (game == null || update == null) {
            inputs.setTextColor(Look.ALERT);
            inputs.setText(game == null && update == null
                    ? es ? "En " + folder + " no están el juego ni su actualización." : "The game and its update are not in " + folder + "."
                    : game == null
                    ? es ? "Falta el juego (.3ds o .cci, descifrado) en " + folder + "." : "The game (.3ds or .cci, decrypted) is missing from " + folder + "."
                    : es ? "Falta la actualización 1.3.0 (.cia, descifrada) en " + folder + "." : "The 1.3.0 update (.cia, decrypted) is missing from " + folder + ".");
        } else {
            inputs.setTextColor(Look.CREAM);
            inputs.setText((es ? "Juego: " : "Game: ") + game.getName()
                    + (es ? "\nActualización: " : "\nUpdate: ") + update.getName()
                    + (es ? "\nMod de código: " : "\nCode mod: ")
                    + (mod != null ? mod.getName() : es ? "ninguno" : "none"));
        }

        // Before a build: what it downloads and takes, and what an earlier one left.
        List<String> notes = new ArrayList<>();
        // The plan is shown only once the check has landed, and never while a job runs or files
        // are being deleted.
        if (checked && !running && !clearing) {
            if (toDownload > 0 || toInstall > 0)
                notes.add(es ? "Primero descarga sus herramientas: " + mb(toDownload) + " MB. Ocupan " + mb(toInstall)
                        + " MB mientras se instalan y unos " + mb(BuilderTools.INSTALLED_SIZE) + " MB después; hay "
                        + mb(free) + " MB libres."
                        : "It first downloads its tools: " + mb(toDownload) + " MB. They take " + mb(toInstall)
                        + " MB while they install and about " + mb(BuilderTools.INSTALLED_SIZE) + " MB after; "
                        + mb(free) + " MB are free.");
            else
                notes.add(es ? "Las herramientas ya están en el teléfono (" + mb(used) + " MB); hay " + mb(free) + " MB libres."
                        : "The tools are already on the phone (" + mb(used) + " MB); " + mb(free) + " MB are free.");
            if (interrupted != null)
                notes.add(es ? "La última creación se interrumpió: Crear sigue desde donde quedó."
                        : "The last build was interrupted: Build goes on from where it stopped.");
            else if (halfDone)
                notes.add(es ? "Una creación anterior dejó " + mb(halfDoneSize) + " MB de archivos. Empezar de nuevo los borra."
                        : "An earlier build left " + mb(halfDoneSize) + " MB of files. Start over deletes them.");
        }
        plan.setText(String.join("\n", notes));
        // ALERT when installing needs more room than is free, e.g. 900 MB to install with 700 MB
        // free.
        plan.setTextColor(checked && toInstall > free ? Look.ALERT : Look.CREAM);
        plan.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);

        // The stages, the current one marked, from the start of a job to its end.
        boolean shown = running || failed || cancelled;
        StringBuilder s = new StringBuilder();
        // indexOf gives -1 for a stage not in STAGES; then no line gets a mark. With at = 2,
        // stages 0 and 1 get a check mark and stage 2 the arrow.
        int at = Arrays.asList(BuilderService.STAGES).indexOf(j.stage);
        for (int i = 0; i < BuilderService.STAGES.length; i++)
            s.append(i > 0 ? "\n" : "").append(i < at ? "\u2713 " : i == at ? "\u25b6 " : "   ")
                    .append(BuilderText.stage(BuilderService.STAGES[i], es));
        stages.setText(s);
        stages.setVisibility(shown ? View.VISIBLE : View.GONE);

        status.setTextColor(failed ? Look.ALERT : Look.GOLD);
        if (clearing) status.setText(es ? "Borrando los archivos del creador..." : "Deleting the builder's files...");
        else if (running) status.setText(BuilderText.status(j, es));
        else if (failed) status.setText(BuilderText.failure(j.errorStage, j.errorText, es));
        else if (cancelled) status.setText(es ? "Cancelado. Crear sigue desde donde quedó." : "Cancelled. Build goes on from where it stopped.");
        else status.setText("");

        // A negative percent means none is known, so only the elapsed minutes are shown, otherwise
        // e.g. "42 % · " before them.
        int pct = BuilderText.percent(j);
        progress.setText(running ? (pct >= 0 ? pct + " % \u00b7 " : "")
                + BuilderText.minutes(System.currentTimeMillis() - j.started, es) : "");
        List<String> lines;
        synchronized (j.tail) { lines = new ArrayList<>(j.tail); }
        tail.setText(String.join("\n", lines.subList(Math.max(0, lines.size() - 12), lines.size())));
        tail.setVisibility(shown ? View.VISIBLE : View.GONE);

        boolean idle = !running && !clearing;
        build.setText(failed ? es ? "Crear de nuevo" : "Build again" : es ? "Crear" : "Build");
        build.setVisibility(idle ? View.VISIBLE : View.GONE);
        // Build is visible but disabled until both the game and the update were found.
        build.setEnabled(game != null && update != null);
        cancel.setVisibility(running && !clearing ? View.VISIBLE : View.GONE);
        // Start over needs a half-done build to delete; Delete the tools needs tools that take
        // space.
        startOver.setVisibility(idle && checked && halfDone ? View.VISIBLE : View.GONE);
        deleteTools.setVisibility(idle && checked && used > 0 ? View.VISIBLE : View.GONE);

        // The time so far goes on while the job runs.
        status.removeCallbacks(follow);
        if (running) status.postDelayed(follow, 1000);
    }
}
