package com.fenterix.port;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A foreground service that builds the game code from the user's own files with the bundled
 * Python and Zig tools, and pauses the build while the phone runs hot or its battery is low.
 */
public class BuilderService extends Service {

    static final String TAG = "MH4U";

    /** The job's stages, in the order they run. */
    static final String[] STAGES = {"tools", "extract", "recompile", "compile", "install"};

    /** The one job, as the builder's page reads it. */
    static final Job job = new Job();

    /** Set while the builder's files are being deleted. */
    static volatile boolean clearing;

    /** Whether there is a job at all - running, paused, or files being deleted. */
    static boolean busy() {
        Thread t = worker;
        // The worker is checked too, because finish sets a final status before the thread has
        // returned.
        return job.active() || clearing || (t != null && t.isAlive());
    }

    /**
     * Whether a previous build left something behind: work files, an unfinished state,
     * downloads, a {@link #TRASH} tree, or a failed or cancelled job.
     */
    static boolean halfDone(Context c) {
        File r = BuilderTools.root(c);
        String[] w = work(c).list();
        if (w != null && w.length > 0) return true;
        String s = BuilderTools.readText(stateFile(c));
        if (s.startsWith("running") || s.startsWith("failed") || s.startsWith("cancelled")) return true;
        String[] d = new File(r, "downloads").list();
        if (d != null && d.length > 0) return true;
        String[] k = r.list();
        if (k != null) for (String n : k) if (n.startsWith(TRASH)) return true;
        return job.status.equals("failed") || job.status.equals("cancelled");
    }

    /** The bytes that {@link #halfDone}'s leftovers take. */
    static long halfDoneSize(Context c) {
        File r = BuilderTools.root(c);
        long s = BuilderTools.sizeOf(work(c))
                + BuilderTools.sizeOf(new File(r, "tmp"))
                + BuilderTools.sizeOf(new File(r, "downloads"));
        String[] k = r.list();
        if (k != null) for (String n : k) if (n.startsWith(TRASH)) s += BuilderTools.sizeOf(new File(r, n));
        return s;
    }

    static final String ACTION_CANCEL = "cancel";
    static final String EXTRA_GAME = "game";
    static final String EXTRA_UPDATE = "update";
    static final String EXTRA_MOD = "mod";
    /** Which kind of mod {@link #EXTRA_MOD} is: {@code --mod} (a dir) or another flag of the script. */
    static final String EXTRA_MOD_FLAG = "mod_flag";
    static final String EXTRA_DEST = "dest";
    /** The prefix of an abandoned tree on the way out. {@link #sweep} only deletes what carries it. */
    static final String TRASH = "trash-";

    static final String LIBRARY = "libmh4u_code_native.so";

    /** How the job goes, to the builder's own page. Only state: the page does every reading. */
    static final class Job {
        /** idle, running, warm, paused-hot, paused-battery, done, failed, cancelled */
        volatile String status = "idle";
        volatile String stage = "tools";
        volatile String detail = "";
        volatile long total, done;
        volatile long started, stageStarted, lastLine;
        volatile String library = "";     // where the code was installed, on success
        volatile String folder = "";      // the destination folder chosen, whether or not it was finished
        volatile float batteryC = Float.NaN; // the phone's temperature, as the last check read it
        volatile String errorText = "", errorStage = "";
        final ArrayDeque<String> tail = new ArrayDeque<>();

        boolean active() {
            return status.equals("running") || status.equals("warm")
                    || status.startsWith("paused");
        }
    }

    private static final List<Runnable> listeners = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void listen(Runnable r) {
        synchronized (listeners) { listeners.add(r); }
    }

    static void unlisten(Runnable r) {
        synchronized (listeners) { listeners.remove(r); }
    }

    /**
     * Listeners run on the main thread, over a copy, so one may unlisten itself while running.
     */
    private static void changed() {
        main.post(() -> {
            List<Runnable> copy;
            synchronized (listeners) { copy = new ArrayList<>(listeners); }
            for (Runnable r : copy) r.run();
        });
    }

    static File stateFile(Context c) {
        return new File(BuilderTools.root(c), "state.txt");
    }

    static File logFile(Context c) {
        return new File(AppHome.home(c), "builder_log.txt");
    }

    static File work(Context c) {
        return new File(BuilderTools.root(c), "work");
    }

    /**
     * Deletes the last build's files, and with {@code all} the tools too. The unfinished
     * library is removed from the given folder and from the one the last build used, which
     * may differ from the one on screen.
     */
    static void startOver(Context c, String folder, boolean all) {
        File r = BuilderTools.root(c);
        String[] state = BuilderTools.readText(stateFile(c)).split("\n");
        // Line index 4 is the destination, as run writes it: "running", game, update, mod, dest. A
        // finished state has only one line, so this is then empty.
        String last = state.length >= 5 ? state[4].trim() : "";
        new File(work(c), "inputs.txt").delete();
        new File(work(c), "inputs.txt.part").delete();
        stateFile(c).delete();
        new File(r, "last_failure.txt").delete();
        if (all) {
            deleteAside(r);
        } else {
            deleteAside(work(c));
            deleteAside(new File(r, "tmp"));
            deleteAside(new File(r, "downloads"));
        }
        sweep(c);
        for (String d : new String[] {folder, last}) {
            if (d != null && !d.isEmpty()) {
                new File(d, LIBRARY + ".part").delete();
                // This removes "libmh4u_code_native.id.part": LIBRARY without ".so", then
                // ".id.part".
                new File(d, LIBRARY.substring(0, LIBRARY.length() - 3) + ".id.part").delete();
            }
        }
        Log.i(TAG, "builder: " + (all ? "the tools and the last build deleted"
                : "started over: the last build's files deleted, the tools kept"));
    }

    /** Renames a tree to a {@link #TRASH} name, then deletes it. */
    private static void deleteAside(File f) {
        if (!f.exists()) return;
        // The rename frees the tree's name at once. If the deletion stops halfway, sweep finishes
        // the "trash-" tree later. If the rename fails, the tree is deleted where it is.
        File aside = new File(f.getParentFile(), TRASH + f.getName() + "-" + System.nanoTime());
        BuilderTools.deleteTree(f.renameTo(aside) ? aside : f);
    }

    /** Deletes every {@link #TRASH} tree left in the app's files and in the builder's root. */
    static void sweep(Context c) {
        for (File dir : new File[] {c.getFilesDir(), BuilderTools.root(c)}) {
            File[] k = dir.listFiles();
            if (k != null) for (File f : k) if (f.getName().startsWith(TRASH)) BuilderTools.deleteTree(f);
        }
    }

    /** Resets the job to idle and removes the finished build's notification. */
    static void forget(Context c) {
        job.status = "idle";
        job.stage = "tools";
        job.library = "";
        job.errorText = "";
        job.errorStage = "";
        job.detail = "";
        job.total = 0;
        job.done = 0;
        synchronized (job.tail) { job.tail.clear(); }
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // NOTE + 1 is the finished build's notification that finish posts.
        if (nm != null) nm.cancel(NOTE + 1);
        changed();
    }

    /**
     * The state file's text when it still says {@code running} although no job is active:
     * the last build was interrupted. Null otherwise.
     */
    static String interrupted(Context c) {
        if (job.active()) return null;
        String s = BuilderTools.readText(stateFile(c));
        return s.startsWith("running") ? s : null;
    }

    @Override
    public int onStartCommand(final Intent in, int flags, int id) {
        // This runs for every start, the cancel action included. A service started through
        // getForegroundService must call startForeground soon or Android stops the app.
        startForegroundNote();
        if (in != null && ACTION_CANCEL.equals(in.getAction())) {
            cancel();
            if (!job.active()) stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent or a second start while a job runs or files are being deleted is ignored.
        // The running job is left untouched.
        if (in == null || job.active() || clearing) return START_NOT_STICKY;

        final String game = in.getStringExtra(EXTRA_GAME);
        final String update = in.getStringExtra(EXTRA_UPDATE);
        final String mod = in.getStringExtra(EXTRA_MOD);
        final String dest = in.getStringExtra(EXTRA_DEST);
        final String modFlag = in.getStringExtra(EXTRA_MOD_FLAG);

        synchronized (job.tail) { job.tail.clear(); }
        job.status = "running";
        job.stage = "tools";
        job.detail = "";
        job.total = job.done = 0;
        job.library = "";
        job.errorText = job.errorStage = "";
        job.folder = dest == null ? "" : dest;
        job.started = job.stageStarted = System.currentTimeMillis();
        cancel = false;
        changed();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mh4u:builder");
        // The system releases the lock after six hours even if the build is still going.
        wake.acquire(6L * 3600_000L);      // six hours at most
        worker = new Thread(() -> run(game, update, modFlag, mod, dest), "builder");
        worker.start();
        return START_NOT_STICKY;
    }

    /** The system's time limit for this service: the build is cancelled, and the next run goes on from its files. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "builder: the system's time limit for this service: stopping (the next run goes on from here)");
        cancel();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    private volatile boolean cancel;
    private volatile Process process;
    private PowerManager.WakeLock wake;

    /** A quick cancel, with no question: the parts already downloaded stay for the next time. */
    private void cancel() {
        cancel = true;
        Process p = process;
        if (p != null) signalTree(p, OsConstants.SIGKILL);
    }

    // ------------------------------------------------------------------ the job

    private void run(String game, String update, String modFlag, String mod, String dest) {
        // The log is overwritten on every run.
        try (OutputStream log = new FileOutputStream(logFile(BuilderService.this), false)) {
            say(log, "MH4U builder, " + new Date() + ", "
                    + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + ", " + Runtime.getRuntime().availableProcessors() + " cores, "
                    + (totalMemory() >> 20) + " MB");
            say(log, "game " + game + "\nupdate " + update + "\nmods " + modFlag + " " + mod
                    + "\ndest " + dest);
            say(log, "heat at the start: " + heatReading());

            // Old trees are swept before the state is marked "running".
            sweep(BuilderService.this);     // whatever is left from a previous exit
            BuilderTools.writeText(stateFile(BuilderService.this), "running\n" + game + '\n'
                    + update + '\n' + (mod == null ? "" : mod) + '\n' + dest);

            BuilderTools.Progress progress = new BuilderTools.Progress() {
                public void step(String what, long done, long total) {
                    job.detail = what;
                    job.done = done;
                    job.total = total;
                    note();
                    changed();
                }

                public boolean cancelled() {
                    return cancel;
                }

                public void log(String line) {
                    say(log, line);
                }
            };
            BuilderTools.ensure(BuilderService.this, progress);
            say(log, "tools: " + BuilderTools.PYTHON.name + " " + BuilderTools.PYTHON.version
                    + ", " + BuilderTools.ZIG.name + " " + BuilderTools.ZIG.version);

            int code = build(log, game, update, modFlag, mod, dest);
            // Cancel is checked first: the killed process exits non-zero and would otherwise read
            // as a failure.
            if (cancel) {
                finish("cancelled", "", "");
            } else if (code != 0 || job.library.isEmpty()) {
                if (code == 137 || code == 9)     // the process was killed from outside, most likely for memory
                    finish("failed", "memory", "a process was closed by Android (most likely for memory)");
                else
                    finish("failed", job.errorStage.isEmpty() ? job.stage : job.errorStage,
                            job.errorStage.isEmpty() ? "exit " + code : job.errorText);
            } else {
                finish("done", "", "");
            }
        } catch (BuilderTools.Cancelled c) {
            finish("cancelled", "", "");
        } catch (IOException e) {
            Log.e(TAG, "builder", e);
            String s = String.valueOf(e.getMessage());
            // A full disk is reported as "space" at any stage. Any other I/O error while the stage
            // is still "tools" counts as a download failure.
            String as = s.contains("ENOSPC") || s.contains("No space") ? "space"
                    : job.stage.equals("tools") ? "download" : job.stage;
            finish("failed", as, s);
        } catch (Exception e) {
            Log.e(TAG, "builder", e);
            finish("failed", job.stage, String.valueOf(e));
        }
    }

    private int build(OutputStream log, String game, String update, String modFlag,
            String mod, String dest)
            throws IOException, InterruptedException {
        String nativeDir = getApplicationInfo().nativeLibraryDir;
        File scripts = BuilderTools.scripts(this);
        File work = work(this);
        File py = BuilderTools.python(this);

        List<String> cmd = new ArrayList<>();
        cmd.add(nativeDir + "/libpyrun.so");
        cmd.add("-u");
        cmd.add(new File(scripts, "tools/android/phone_build.py").getAbsolutePath());
        cmd.add("--update");
        cmd.add(update);
        if (game != null) {
            cmd.add("--game");
            cmd.add(game);
        }
        if (mod != null) {
            cmd.add(modFlag == null ? "--mod" : modFlag);
            cmd.add(mod);
        }
        cmd.add("--work");
        cmd.add(work.getAbsolutePath());
        cmd.add("--dest");
        cmd.add(dest);
        cmd.add("--cc");
        cmd.add(nativeDir + "/libzigcc.so");
        cmd.add("--jobs");
        cmd.add(String.valueOf(jobs()));
        cmd.add("--clean");
        String wantedId = GameFolderActivity.wantedId(this);
        if (!wantedId.isEmpty()) {
            cmd.add("--expect-id");
            cmd.add(wantedId);
        }

        // stderr is merged so the one reader below drains all output and the child never blocks on
        // a full pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .directory(work.getParentFile());
        Map<String, String> env = pb.environment();
        File tmp = new File(BuilderTools.root(this), "tmp");
        tmp.mkdirs();
        env.put("PYTHONHOME", py.getAbsolutePath());
        env.put("LD_LIBRARY_PATH", new File(py, "lib").getAbsolutePath());
        env.put("PYTHONUNBUFFERED", "1");
        env.put("PYTHONNOUSERSITE", "1");
        env.put("PYTHONUTF8", "1");
        env.put("HOME", BuilderTools.root(this).getAbsolutePath());
        env.put("TMPDIR", tmp.getAbsolutePath());
        env.put("BUILDER_ZIG", BuilderTools.zig(this).getAbsolutePath());
        env.put("ZIG_LIB_DIR", BuilderTools.zigLib(this).getAbsolutePath());
        // Both Zig caches live under work, so deleting work clears them.
        env.put("ZIG_GLOBAL_CACHE_DIR", new File(work, "zig-cache").getAbsolutePath());
        env.put("ZIG_LOCAL_CACHE_DIR", new File(work, "zig-cache").getAbsolutePath());

        say(log, "run: " + String.join(" ", cmd));
        stage("extract");         // what follows the tools
        // This resets to 0 so pidOf falls back to the Process until the script sends "@@pid".
        pythonPid = 0;
        // The quiet timer counts from the start, not from a previous run.
        job.lastLine = System.currentTimeMillis();
        process = pb.start();

        // The monitor starts after process is set, since its loop ends as soon as process is null.
        Thread monitor = new Thread(() -> watchHeat(log), "builder-heat");
        monitor.start();

        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                job.lastLine = System.currentTimeMillis();
                say(log, line);
                if (line.startsWith("@@")) at(line.substring(2));
            }
        }
        int code = process.waitFor();
        // Clearing it ends the heat monitor's loop and makes a later cancel a no-op.
        process = null;
        monitor.interrupt();
        say(log, "exit " + code);
        return code;
    }

    /** Handles one {@code @@} line from the build script; a malformed one is ignored. */
    private void at(String cmd) {
        // At most 4 fields, so the last keeps its spaces: "progress compile 12 340" gives
        // [progress, compile, 12, 340].
        String[] f = cmd.split(" ", 4);
        try {
            switch (f[0]) {
                case "pid":
                    pythonPid = Integer.parseInt(f[1].trim());
                    break;
                case "stage":
                    if (f.length > 1) stage(f[1]);
                    break;
                case "progress":
                    if (f.length > 3 && (f[1].equals("recompile") || f[1].equals("compile"))) {
                        // The stage is switched before the numbers are set, because a change of
                        // stage resets them to 0.
                        if (!job.stage.equals(f[1])) stage(f[1]);
                        job.done = Long.parseLong(f[2]);
                        job.total = Long.parseLong(f[3].trim());
                    }
                    break;
                case "error":
                    job.errorStage = f.length > 1 ? f[1] : job.stage;
                    // The text skips "error ", the stage and one space, which is the stage's
                    // length plus 7. For "error compile out of memory" that is index 14, leaving
                    // "out of memory". Math.min keeps a bare "error" from overrunning.
                    job.errorText = cmd.substring(Math.min(cmd.length(),
                            job.errorStage.length() + 7)).trim();
                    break;
                case "done":
                    // "done " is 5 characters. Everything after it, spaces included, is the
                    // library's path.
                    job.library = f.length > 1 ? cmd.substring(5).trim() : "";
                    break;
            }
        } catch (RuntimeException ignored) {
        }
        note();
        changed();
    }

    /**
     * Maps a script's stage to one of {@link #STAGES}; "compile" covers both the compilation
     * and the link of the shared object.
     */
    private void stage(String sub) {
        String stage;
        switch (sub) {
            case "recompile":
            case "shaders":
                stage = "recompile";
                break;
            case "compile":
            case "link":
                stage = "compile";
                break;
            case "install":
                stage = "install";
                break;
            case "extract":
            case "mods":
            case "version":
                stage = "extract";
                break;
            default:
                stage = job.stage;
        }
        job.detail = sub;
        // Counts and the stage clock reset only on a real change. An unknown sub-stage only
        // updates the detail.
        if (!stage.equals(job.stage)) {
            job.stage = stage;
            job.stageStarted = System.currentTimeMillis();
            job.total = job.done = 0;
        }
        changed();
    }

    private void say(OutputStream log, String line) {
        try {
            // The reader thread and the heat thread both write here.
            synchronized (log) {
                log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                log.flush();
            }
        } catch (IOException ignored) {
        }
        // "@@" lines go to the log file but not to the page's tail, which keeps the last 60 lines.
        if (!line.startsWith("@@")) synchronized (job.tail) {
            job.tail.addLast(line);
            while (job.tail.size() > 60) job.tail.removeFirst();
        }
    }

    private void finish(String status, String stage, String error) {
        job.status = status;
        try {
            // A failure in compiling, linking or for memory records how many compilers ran, so the next run uses fewer.
            File f = new File(BuilderTools.root(this), "last_failure.txt");
            // jobs() reads this "compile N" line on the next run.
            if (status.equals("failed") && (stage.equals("compile") || stage.equals("link") || stage.equals("memory")))
                BuilderTools.writeText(f, "compile " + lastJobs);
            else if (status.equals("done")) f.delete();
        } catch (IOException ignored) {
        }

        // With an empty stage, the error fields keep what the job already set.
        if (!stage.isEmpty()) {
            job.errorStage = stage;
            job.errorText = error;
        }
        try {
            // The state file now holds only the status, so only an unfinished "running" file still
            // names the destination for startOver and interrupted.
            BuilderTools.writeText(stateFile(this), status);
        } catch (IOException ignored) {
        }
        Log.i(TAG, "builder: " + status + (stage.isEmpty() ? "" : " in " + stage + ": " + error));
        if (wake != null && wake.isHeld()) wake.release();
        // This is posted to the main thread. The ongoing note is removed, then a separate one
        // (NOTE + 1) is shown for done or failed but not for cancelled.
        main.post(() -> {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (nm != null && !status.equals("cancelled"))
                nm.notify(NOTE + 1, notification(true));
            stopSelf();
        });
        changed();
    }

    // ----------------------------------------------------------- power

    private int lastJobs;

    /**
     * How many compilers run at once: no more than the cores, and one per 300 MB of free
     * memory beyond the first 300 MB. After a run that failed in compiling, linking or for
     * memory, at most half of that run's count.
     */
    int jobs() {
        int cores = Runtime.getRuntime().availableProcessors();
        int fromRam;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(mi);
        // With no memory reading, 1024 MB is assumed. Then 2000 MB free on 8 cores gives
        // (2000-300)/300 = 5 compilers. Under 600 MB gives 1. A last failure at 5 gives 5/2 = 2,
        // and one at 1 still gives 1.
        long availMb = mi.availMem > 0 ? mi.availMem >> 20 : 1024;
        fromRam = (int) Math.max(1, (availMb - 300) / 300);
        int n = Math.max(1, Math.min(cores, fromRam));
        String lastRun = BuilderTools.readText(new File(BuilderTools.root(this), "last_failure.txt"));
        if (lastRun.startsWith("compile "))
            try {
                int r = Integer.parseInt(lastRun.substring(8).trim());
                n = Math.max(1, Math.min(n, r / 2));
            } catch (NumberFormatException ignored) {}
        Log.i(TAG, "builder: " + n + " compilers (" + cores + " cores, " + availMb + " MB free)");
        // finish writes this count to last_failure.txt, so the next run halves it.
        lastJobs = n;
        return n;
    }

    /** The phone's total memory, for the log. */
    long totalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /** A thermal headroom from which a severe status is believed even on a cool battery. */
    static final float HEADROOM_HOT = 0.85f;

    /** The phone's heat and battery in one line for the log, read by the service that has the thermal and battery readings. */
    String heatReading() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        int status = Build.VERSION.SDK_INT >= 29 && pm != null
                ? pm.getCurrentThermalStatus() : -1;
        float headroom;
        if (Build.VERSION.SDK_INT >= 30 && pm != null) {
            try {
                // A forecast of 0 seconds asks for the headroom now.
                headroom = pm.getThermalHeadroom(0);
            } catch (RuntimeException e) {
                headroom = Float.NaN;
            }
        } else {
            headroom = Float.NaN;
        }
        Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level 45 on scale 100 gives 45%. A zero scale is taken as 1. With no battery reading
        // this is -1.
        int level = b == null ? -1 : b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                / Math.max(1, b.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
        boolean charging = b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        float bc = batteryCelsius(b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        return (status < 0 ? "thermal status unknown (before Android 10)" : "thermal status " + status)
                + (Float.isNaN(headroom) ? "" : String.format(Locale.ROOT, ", headroom %.2f",
                headroom))
                + (Float.isNaN(bc) ? ", battery temperature unknown"
                : String.format(Locale.ROOT, ", battery %.1f C", bc))
                + (level < 0 ? "" : ", battery " + level + "%")
                + (charging ? ", charging" : "")
                + "; the build's state " + job.status;
    }

    /** Watches the phone's heat every five seconds while the build's process runs. */
    private void watchHeat(OutputStream log) {
        // An unexpected exception would end this thread silently and leave the tree stopped:
        // the build is resumed and the check starts again.
        while (process != null && !Thread.currentThread().isInterrupted()) {
            try {
                watchHeatLoop(log);
                return;
            } catch (RuntimeException e) {
                Log.w(TAG, "builder: heat check", e);
                say(log, "heat check failed (" + e + "): the build goes on");
                Process p = process;
                if (p != null) signalTree(p, OsConstants.SIGCONT);
                if (job.active() && !job.status.equals("running")) {
                    job.status = "running";
                    note();
                    changed();
                }
            }
        }
    }

    private void watchHeatLoop(OutputStream log) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        long nextQuiet = 0;     // the quiet report is given once a minute, not at every check
        boolean wrong = false;  // remembered, so that it is said when it changes and not every 5 seconds
        String lastStage = "";
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // It sleeps first, so the first check comes 5 s after the start.
                Thread.sleep(5000);
                Process p = process;
                if (p == null) return;
                // the full heat reading is logged once per stage
                if (!job.stage.equals(lastStage)) {
                    lastStage = job.stage;
                    say(log, "heat at the stage " + lastStage + ": " + heatReading());
                }

                // Before Android 10 the status is 0 here, while heatReading uses -1 for the log.
                int status = Build.VERSION.SDK_INT >= 29 ? pm.getCurrentThermalStatus() : 0;
                float headroom;
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        headroom = pm.getThermalHeadroom(0);
                    } catch (RuntimeException e) {
                        headroom = Float.NaN;
                    }
                } else {
                    headroom = Float.NaN;
                }
                Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // With no battery reading the level is taken as 100%, so the build never pauses
                // for battery.
                int level = b == null ? 100
                        : b.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / Math.max(1,
                                b.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
                boolean charging = b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                float bc = batteryCelsius(b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
                job.batteryC = bc;
                boolean disagrees = wrongReading(status, headroom, bc);
                // said when it changes: it explains why the build is not paused.
                String reading = "thermal status " + status
                        + (Float.isNaN(headroom) ? "" : String.format(Locale.ROOT, ", headroom %.2f", headroom))
                        + (Float.isNaN(bc) ? ", battery temperature unknown"
                        : String.format(Locale.ROOT, ", battery %.1f C", bc))
                        + ", battery " + level + "%" + (charging ? ", charging" : "");
                if (disagrees != wrong) {
                    wrong = disagrees;
                    say(log, disagrees
                            ? "heat: " + reading + ": the status is taken as a wrong reading (the phone is cool): it goes on, slower"
                            : "heat: " + reading + ": the status agrees with the phone's heat again");
                }

                String now = job.status;
                String wanted = heatState(now, status, headroom, bc, level, charging);
                if (!wanted.equals(now)) {
                    // said when it changes
                    Log.i(TAG, "builder: " + wanted + " (" + reading + ")");
                    say(log, "heat: " + wanted + " (" + reading + ")");
                    job.status = wanted;
                    note();
                    changed();
                }

                List<Integer> pids = tree(p);
                Set<Integer> leaves = leaves(pids);
                if (wanted.startsWith("paused")) {
                    for (int pid : pids) android.os.Process.sendSignal(pid, OsConstants.SIGSTOP);
                } else {
                    int keep = wanted.equals("warm") ? WARM_COMPILERS : Integer.MAX_VALUE;
                    int running = 0;
                    // leaves beyond the allowed number are stopped; every other process runs.
                    for (int i = pids.size() - 1; i >= 0; i--) {
                        int pid = pids.get(i);
                        android.os.Process.sendSignal(pid, leaves.contains(pid)
                                && running++ >= keep ? OsConstants.SIGSTOP : OsConstants.SIGCONT);
                    }
                }

                long nowMs = System.currentTimeMillis();
                long still = nowMs - job.lastLine;
                // While output stays silent for a minute or more, the report is given at most once
                // a minute.
                if (still >= QUIET_MS && nowMs - nextQuiet >= QUIET_MS) {
                    nextQuiet = nowMs;
                    say(log, quiet(pids, still));
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /** What the build's processes and the phone's memory look like after a spell without output. */
    static String quiet(List<Integer> pids, long ms) {
        StringBuilder sb = new StringBuilder("quiet for " + ms / 1000 + " s:");
        for (int pid : pids) {
            String stat = BuilderTools.readText(new File("/proc/" + pid + "/stat"));
            String st = BuilderTools.readText(new File("/proc/" + pid + "/status"));
            sb.append(' ').append(procLine(pid, stat, st)).append(';');
        }
        return sb.append(' ').append(memLine(BuilderTools.readText(new File("/proc/meminfo"))))
                .toString();
    }

    static String procLine(int pid, String stat, String st) {
        int last = stat.lastIndexOf(')');
        if (last < 0 || last + 2 > stat.length()) return "pid " + pid + " gone";
        // The name in stat may hold spaces or ')', so fields are counted from the last ')'. Field
        // n of stat is f[n-3]: f[1] the parent, f[9] the major faults, f[11] and f[12] utime and
        // stime.
        String[] f = stat.substring(last + 2).split(" ");     // f[0] is the state: the third field of stat
        if (f.length < 13) return "pid " + pid + " gone";
        // the process may have ended while it was read
        long faults, ticks;
        try {
            faults = Long.parseLong(f[9]);
            ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);     // utime + stime, in clock ticks
        } catch (NumberFormatException e) {
            return "pid " + pid + " gone";
        }
        // The ticks are taken as 100 per second.
        return "pid " + pid + " " + f[0] + ", " + ticks / 100 + " s of CPU, "
                + faults + " major faults, "
                + kb(st, "VmRSS:") / 1024 + " MB (" + kb(st, "VmSwap:") / 1024 + " MB swapped)";
    }

    /** The memory left on the phone. */
    static String memLine(String meminfo) {
        return "memory available " + kb(meminfo, "MemAvailable:") / 1024 + " MB, swap free "
                + kb(meminfo, "SwapFree:") / 1024 + " MB";
    }

    static long kb(String meminfo, String key) {
        for (String line : meminfo.split("\n")) if (line.startsWith(key)) {
            try {
                // "MemAvailable:   123456 kB" gives 123456. A malformed or missing line gives 0.
                return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]);
            } catch (RuntimeException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Everything that descends from the process, itself first. */
    private static List<Integer> tree(Process root) {
        int pid = pidOf(root);
        List<Integer> tree = new ArrayList<>();
        if (pid <= 0) return tree;
        Map<Integer, List<Integer>> kids = new HashMap<>();
        // Parents are read from all of /proc once, then a breadth-first walk lists the tree root
        // first. If the root's pid is unknown the list is empty.
        File[] dirs = new File("/proc").listFiles();
        if (dirs != null) for (File d : dirs) {
            int p;
            try {
                p = Integer.parseInt(d.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            int parent = parentOf(p);
            if (parent > 0)
                kids.computeIfAbsent(parent, k -> new ArrayList<>()).add(p);
        }
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(pid);
        while (!q.isEmpty()) {
            int p = q.poll();
            tree.add(p);
            List<Integer> c = kids.get(p);
            if (c != null) q.addAll(c);
        }
        return tree;
    }

    private static int parentOf(int pid) {
        String stat = BuilderTools.readText(new File("/proc/" + pid + "/stat"));
        int last = stat.lastIndexOf(')');
        if (last < 0 || last + 2 > stat.length()) return -1;
        String[] f = stat.substring(last + 2).split(" ");
        try {
            return f.length > 1 ? Integer.parseInt(f[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Set<Integer> leaves(List<Integer> pids) {
        // The root (index 0) is never a leaf, even when it has no children. Every pid that is
        // someone's parent is then removed. For [10, 11, 12, 13] where 11 is the parent of 12 and
        // 13, the leaves are {12, 13}.
        Set<Integer> leaves = new HashSet<>(pids.subList(Math.min(1, pids.size()), pids.size()));
        for (int pid : pids) leaves.remove(parentOf(pid));
        return leaves;
    }

    /** Signals the whole tree, not just the root. */
    private static void signalTree(Process p, int sig) {
        List<Integer> pids = tree(p);
        if (pids.isEmpty()) {
            // With no tree found, only a kill reaches the process, through the Process itself.
            if (sig == OsConstants.SIGKILL) p.destroyForcibly();
            return;
        }
        // The stop order is root first. Resuming goes in reverse, so children run again before the
        // parents that wait on them.
        if (sig == OsConstants.SIGCONT) Collections.reverse(pids);     // children first
        for (int pid : pids) android.os.Process.sendSignal(pid, sig);
    }

    private static volatile int pythonPid;

    private static int pidOf(Process p) {
        if (pythonPid > 0) return pythonPid;        // what phone_build reported
        // before the script reports its pid, it is read from the Process's toString()
        Matcher m = Pattern.compile("pid=(\\d+)").matcher(String.valueOf(p));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    // --------------------------------------------------------------- notifications

    private static final String CHANNEL = "builder";
    private static final int NOTE = 46;
    private static volatile Thread worker;

    /** The battery °C from which the build pauses for heat, whatever the thermal status says. */
    static final float BATTERY_HOT = 47.0f;

    /** Under this battery temperature, a severe thermal status is taken as a wrong reading. */
    static final float BATTERY_COOL = 40.0f;

    /** A build paused for heat resumes only below this battery temperature. */
    static final float BATTERY_COOLED = 42.0f;

    /** How many compilers run while the phone is warm. */
    static final int WARM_COMPILERS = 2;

    /** How long the build may print nothing before its processes and memory are logged. */
    static final long QUIET_MS = 60000L;

    /**
     * A severe or worse thermal status while the battery is below {@link #BATTERY_COOL} and
     * the headroom is under {@link #HEADROOM_HOT} is taken as a wrong reading.
     */
    static boolean wrongReading(int status, float headroom, float tc) {
        // !(headroom >= HEADROOM_HOT) is also true for NaN, so without a headroom reading only the
        // status and the battery decide.
        return status >= PowerManager.THERMAL_STATUS_SEVERE && tc < BATTERY_COOL
                && !(headroom >= HEADROOM_HOT);
    }

    static float batteryCelsius(int tenths) {
        // Battery temperature comes in tenths of a degree: 385 gives 38.5. Zero and values outside
        // -40..150 C count as unknown.
        return tenths <= -400 || tenths >= 1500 || tenths == 0 ? Float.NaN : tenths / 10f;
    }

    /**
     * The build's next state from the current one and the phone's readings: paused for heat
     * or a low battery, warm (fewer compilers), or running. A wrong reading counts as moderate.
     */
    static String heatState(String now, int status, float headroom, float tc, int level, boolean charging) {
        boolean cool = tc < BATTERY_COOL && !(headroom >= HEADROOM_HOT);
        int wanted = wrongReading(status, headroom, tc)
                ? PowerManager.THERMAL_STATUS_MODERATE : status;
        // A battery at BATTERY_HOT or above counts as severe whatever the status says.
        if (tc >= BATTERY_HOT) wanted = Math.max(wanted, PowerManager.THERMAL_STATUS_SEVERE);
        // Resuming needs more than pausing did. The status must be under severe, and either
        // moderate or less or the phone cool. The battery must also be under BATTERY_COOLED, so a
        // battery at 44 C stays paused although 47 C was the trigger. A NaN battery temperature
        // passes this test.
        if (now.equals("paused-hot"))
            return wanted < PowerManager.THERMAL_STATUS_SEVERE
                    && (wanted <= PowerManager.THERMAL_STATUS_MODERATE || cool)
                    && !(tc >= BATTERY_COOLED) ? "running" : now;
        // A low battery pauses at 15% or less and resumes above 20% or on the charger. Heat is
        // checked before battery.
        if (now.equals("paused-battery")) return charging || level > 20 ? "running" : now;
        if (wanted >= PowerManager.THERMAL_STATUS_SEVERE) return "paused-hot";
        if (!charging && level <= 15) return "paused-battery";
        if (wanted == PowerManager.THERMAL_STATUS_MODERATE) return "warm";
        // a warm build stays warm while the status is light
        if (now.equals("warm") && wanted == PowerManager.THERMAL_STATUS_LIGHT) return "warm";
        return "running";
    }

    private void startForegroundNote() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only the first time.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    Look.es() ? "Crear el código del juego" : "Build the game code",
                    NotificationManager.IMPORTANCE_LOW));
        // Android 14 and later require a service type; before Android 10 there is no type
        // argument.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTE, notification(false),
                    Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        else
            startForeground(NOTE, notification(false));
    }

    private long lastNote;

    private void note() {
        long now = System.currentTimeMillis();
        // Updates come at most once per second.
        if (now - lastNote < 1000) return;
        lastNote = now;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only while active, so a late progress update cannot bring back the ongoing note after
        // finish removed it.
        if (nm != null && job.active()) nm.notify(NOTE, notification(false));
    }

    private Notification notification(boolean done) {
        boolean es = Look.es();
        Intent open = new Intent(this, BuilderActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require a mutability flag.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(tap).setOnlyAlertOnce(true);
        if (done) {
            n.setContentTitle(job.status.equals("done")
                            ? es ? "El código del juego está listo" : "The game code is ready"
                            : es ? "No se pudo crear el código del juego" : "The game code couldn't be built")
                    .setContentText(job.status.equals("done")
                            ? es ? "Toca para jugar." : "Tap to play."
                            : es ? "Toca para ver por qué." : "Tap to see why.")
                    .setAutoCancel(true);
            return n.build();
        }
        int pct = BuilderText.percent(job);
        n.setContentTitle(es ? "Creando el código del juego" : "Building the game code")
                .setContentText(BuilderText.status(job, es))
                .setOngoing(true).setProgress(100, Math.max(0, pct), pct < 0);
        // the cancel button
        Intent cancel = new Intent(this, BuilderService.class).setAction(ACTION_CANCEL);
        // Request code 1 keeps this distinct from the tap intent's 0.
        n.addAction(new Notification.Action.Builder(null, es ? "Cancelar" : "Cancel",
                PendingIntent.getForegroundService(this, 1, cancel, PendingIntent.FLAG_IMMUTABLE))
                .build());

        return n.build();

    }

}
