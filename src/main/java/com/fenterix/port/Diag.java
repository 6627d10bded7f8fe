/*
 * Collects diagnostics about the phone and the app and sends them to three places: the game's
 * native log, logcat and a shareable report file. Lifecycle events go through event, which keeps
 * them in a small in-memory queue until the native side accepts lines; logToGame later writes the
 * snapshot and then empties that queue. watch registers broadcast, network and thermal listeners
 * held in static fields, and unwatch releases them and resets the network de-duplication state.
 * bundle builds the report from the snapshot, masked settings, folder listings, trimmed log
 * sections, filtered logcat and the last ANR trace, then zips it when it grows past a size limit.
 * pending is guarded by its own monitor; installed, the listener fields and lastNet are guarded by
 * the class lock.
 */
package com.fenterix.port;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Diagnostics for the shared log: a snapshot of the phone and the app, lifecycle events, and the
 * report bundle. Every measure is best effort: one that fails becomes a line in the report. */
final class Diag {
    /**
     * Holds only static members and is never instantiated.
     */
    private Diag() {}

    /**
     * These are implemented in native code. Calling one before its library is linked throws
     * UnsatisfiedLinkError, and every caller in this class catches that error.
     */
    private static native boolean nativeLine(String s);
    private static native boolean nativeEvent(String s);
    /**
     * Takes tenths of a degree Celsius, the unit of EXTRA_TEMPERATURE. It receives
     * Integer.MIN_VALUE when a battery broadcast carries no temperature.
     */
    private static native void nativeBattery(int celsius10);

    /**
     * The tag on every logcat line this class writes, including the crash text.
     */
    private static final String TAG = "MH4U";

    /** A line into the game's log. Returns whether the native side took it. */
    static boolean line(String text) {
        // Returns false both when the native side refuses the line and when the library is not
        // loaded yet, which lets logToGame use this call as its readiness probe.
        try { return nativeLine(text); } catch (UnsatisfiedLinkError e) { return false; }
    }

    /** A lifecycle event. Goes to logcat and the game's log; if the native side did not take it, it is
     * kept in memory (up to 40) and handed over later by logToGame. */
    static void event(String text) {
        // The event goes to logcat first, so it survives even when the native side refuses it and
        // the queue is full.
        Log.i(TAG, text);
        boolean live = false;
        // live stays false when the library is missing, so the event is queued the same way as one
        // the native side refused.
        try { live = nativeEvent(text); } catch (UnsatisfiedLinkError e) { }
        if (!live) {
            // The queue holds at most 40 entries, and events past that are kept only in logcat.
            // Each entry is stamped now because it is replayed later, and the suffix marks it as
            // older than the log it lands in.
            synchronized (pending) { if (pending.size() < 40) pending.add(text + " (" + stamp(System.currentTimeMillis()) + ", before the log)"); }
        }
    }
    /**
     * Filled by event and emptied by logToGame. It is guarded by its own monitor rather than the
     * class lock, because event is not synchronized.
     */
    private static final List<String> pending = new ArrayList<>();

    /**
     * Set under the class lock by install, so a second call returns at once and the crash handler
     * is never chained twice.
     */
    private static boolean installed;

    /** Records the version and writes uncaught Java crashes to java_crash.txt before the default handler
     * runs. The file is appended to while it is under 48 KB, else started over. */
    static synchronized void install(Context ctx) {
        if (installed) return;
        installed = true;
        // The handler captures the application context, not ctx, so it does not keep the caller
        // (such as an activity) alive.
        Context app = ctx.getApplicationContext();
        noteVersion(app);
        // The handler that was set before is remembered and called last, so the platform's usual
        // crash handling still runs after the file is written.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                java.io.PrintWriter pw = new java.io.PrintWriter(sw);
                // The header names the time, the version, the process and the thread, for example:
                // Java crash, <time>, 1.2 (34), process <name>, thread "main":.
                pw.println("Java crash, " + stamp(System.currentTimeMillis()) + ", " + versionName(app) + ", process " + processName(app) + ", thread \"" + t.getName() + "\":");
                e.printStackTrace(pw);
                pw.flush();
                File out = new File(AppHome.home(app), CRASH_FILE);
                // Decides between appending and starting over. A missing file has length 0, so it
                // is created in append mode. With a 50 KB file, fits is false, the stream
                // truncates, and the file holds only this crash.
                boolean fits = out.length() < 48 * 1024;
                try (java.io.OutputStream o = new java.io.FileOutputStream(out, fits)) {
                    o.write((sw.toString() + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                Log.e(TAG, sw.toString());
            } catch (Throwable ignored) { }
            // before is null when no default handler was set, and then nothing more runs here.
            if (before != null) before.uncaughtException(t, e);
        });
    }

    /**
     * Written by the crash handler in install and read back by bundle as its own report section.
     */
    static final String CRASH_FILE = "java_crash.txt";

    /** Keeps a short history of the versions this install has run (the last 600 characters). */
    private static void noteVersion(Context ctx) {
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences("diag", Context.MODE_PRIVATE);
            String v = versionName(ctx);
            // An unchanged version returns early, so the history grows only when the version
            // changes.
            if (v.equals(sp.getString("last_version", ""))) return;
            String chain = sp.getString("versions", "");
            // Locale.ROOT keeps the date in ASCII digits whatever the phone's language.
            String entry = v + " since " + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            if (!chain.isEmpty()) chain = chain + "; " + entry; else chain = entry;
            // Keeps the newest 600 characters. A 620-character chain loses its first 20, which can
            // cut the oldest entry in the middle.
            if (chain.length() > 600) chain = chain.substring(chain.length() - 600);
            // apply writes asynchronously; both keys go in one edit so they change together.
            sp.edit().putString("last_version", v).putString("versions", chain).apply();
        } catch (Exception e) { Log.w(TAG, "diag: " + e); }
    }

    /** One section of the snapshot; a failing one reports its error instead. */
    private interface Part { String get() throws Exception; }

    private static void add(List<String> out, String name, Part p) {
        String v;
        // Catches Throwable, Errors included, and turns it into a value such as
        // "(SecurityException: <message>)", so one failing section never stops the ones after it.
        try { v = p.get(); } catch (Throwable t) { v = "(" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")"; }
        // A null or empty result adds no line. For example, power gives "" when neither the
        // battery broadcast nor the power service is available.
        if (v != null && !v.isEmpty()) out.add("[diag] " + name + ": " + v);
    }

    /**
     * Sections appear in this fixed order, each as "[diag] <name>: <value>".
     */
    static List<String> snapshot(Context ctx) {
        List<String> out = new ArrayList<>();
        add(out, "app", () -> app(ctx));
        add(out, "device", Diag::device);
        add(out, "cpu", Diag::cpu);
        add(out, "memory", () -> memory(ctx));
        add(out, "storage", () -> storage(ctx));
        add(out, "screen", () -> screen(ctx));
        add(out, "power", () -> power(ctx));
        add(out, "network", () -> network(ctx));
        add(out, "gpu", () -> gpu(ctx));
        add(out, "locale", () -> "language " + Locale.getDefault().getLanguage() + ", font scale " + ctx.getResources().getConfiguration().fontScale);
        // exits returns several lines, so it sits outside add. It is capped at the six newest
        // entries and still guarded, so its failure becomes a single line.
        try { out.addAll(exits(ctx, 6)); } catch (Throwable t) { out.add("[diag] exits: " + t); }
        return out;
    }

    /**
     * Gives the version name with the long code in brackets, for example "1.2 (34)", or "?" when
     * the package lookup fails.
     */
    static String versionName(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return p.versionName + " (" + p.getLongVersionCode() + ")";
        } catch (Exception e) { return "?"; }
    }

    /**
     * Finds this process among the running ones by pid. It returns "?" when the service, the list
     * or a matching entry is missing.
     */
    private static String processName(Context ctx) {
        android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null)
            for (android.app.ActivityManager.RunningAppProcessInfo r : am.getRunningAppProcesses())
                if (r.pid == android.os.Process.myPid()) return r.processName;
        return "?";
    }

    /**
     * Builds a new formatter on every call. SimpleDateFormat is not thread-safe, and stamp is
     * called from the crash handler, the diag thread and broadcast callbacks. It uses the default
     * time zone.
     */
    private static String stamp(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms)); }

    /** Version, signer, installer, install times and process uptime. */
    private static String app(Context ctx) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        // GET_SIGNING_CERTIFICATES fills signingInfo, which the signer check below needs.
        PackageInfo p = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        StringBuilder s = new StringBuilder(versionName(ctx)).append(", ").append(pkg);
        // With several signers the content signers are used. Otherwise the rotation history is
        // used, which lists the original certificate first and the current one last, so
        // sg[sg.length - 1] is the one signing now.
        Signature[] sg = p.signingInfo == null ? null
                : p.signingInfo.hasMultipleSigners() ? p.signingInfo.getApkContentsSigners()
                : p.signingInfo.getSigningCertificateHistory();
        String sha = "?";
        // Hashes the encoded certificate and hex-encodes it to match OFFICIAL_CERT's form. sha
        // stays "?" when no signer is available, and then it never matches.
        if (sg != null && sg.length > 0) sha = hex(MessageDigest.getInstance("SHA-256").digest(sg[sg.length - 1].toByteArray()));
        // A mismatch shows the first 16 hex characters; a "?" hash prints as "?...".
        s.append("; signed with ").append(OFFICIAL_CERT.equals(sha) ? "the official key" : "ANOTHER key (" + sha.substring(0, Math.min(16, sha.length())) + "...): not an official build");
        // InstallSourceInfo exists from API 30; older releases fall back to the deprecated
        // installer lookup.
        if (Build.VERSION.SDK_INT >= 30) {
            android.content.pm.InstallSourceInfo iis = pm.getInstallSourceInfo(pkg);
            String installer = iis.getInstallingPackageName();
            s.append("; installed by ").append(installer == null ? "no installer (adb, or a file manager that gives none)" : installer)
             .append(" (started from ").append(iis.getInitiatingPackageName()).append(')');
        } else {
            s.append("; installed by ").append(pm.getInstallerPackageName(pkg));
        }
        s.append("; first installed ").append(stamp(p.firstInstallTime)).append(", updated ").append(stamp(p.lastUpdateTime));
        String versions = ctx.getSharedPreferences("diag", Context.MODE_PRIVATE).getString("versions", "");
        if (!versions.isEmpty()) s.append("; versions seen: ").append(versions);
        // Both clocks are in the elapsed-realtime timebase, so the difference is the process age
        // in ms. For example, 125430 ms prints "125 s".
        s.append("; process up ").append((android.os.SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 1000).append(" s");
        // The flag comes from the manifest, so this marks builds that allow a debugger to attach.
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) s.append("; debuggable");
        return s.toString();
    }

    /** SHA-256 of the official build's signing certificate. */
    private static final String OFFICIAL_CERT = "8de88d5c5cf89397845ad893b5aab7e7966474ecfd66db757838c32a137cc403";

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Gives two lowercase digits per byte. The formatter treats a Byte as unsigned for %x, so
        // -1 prints "ff", not a sign-extended value.
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }

    private static String device() {
        StringBuilder s = new StringBuilder();
        s.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" (").append(Build.DEVICE).append(", ").append(Build.PRODUCT).append("), brand ").append(Build.BRAND)
         .append(", board ").append(Build.BOARD).append(", hardware ").append(Build.HARDWARE);
        // The SoC fields exist from API 31 only.
        if (Build.VERSION.SDK_INT >= 31) s.append(", chip ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
        s.append("; Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append("), security patch ").append(Build.VERSION.SECURITY_PATCH)
         .append(", build ").append(Build.DISPLAY).append(" (").append(Build.TYPE).append("); kernel ").append(System.getProperty("os.version"))
         .append("; ABIs ").append(String.join(" ", Build.SUPPORTED_ABIS));
        return s.toString();
    }

    /**
     * Gives the file's first line trimmed. A missing, unreadable or empty file gives "", which cpu
     * treats as "no value".
     */
    private static String readLine(String path) {
        try (BufferedReader r = new BufferedReader(new java.io.FileReader(path))) {
            String s = r.readLine();
            return s == null ? "" : s.trim();
        } catch (IOException e) { return ""; }
    }

    /** Per-core maximum speeds grouped into runs of equal cores, then the CPU part ids and features. */
    private static String cpu() {
        // Counts only the processors available to the runtime. The loop below may probe further.
        int cores = Runtime.getRuntime().availableProcessors();
        StringBuilder s = new StringBuilder().append(cores).append(" cores:");
        StringBuilder speeds = new StringBuilder();
        String prev = null;
        int run = 0;
        // Probes up to 32 cpu folders. It stops at the first empty read at or beyond the available
        // count, so cores below that count whose file is unreadable still show as "? MHz".
        for (int i = 0; i < 32; i++) {
            String f = readLine("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (f.isEmpty() && i >= cores) break;
            // The sysfs value is in kHz, and /1000 gives MHz. Anything that is not plain digits
            // counts as unknown.
            long v = f.matches("[0-9]+") ? Long.parseLong(f) : -1;
            String cur = v > 0 ? (v / 1000) + " MHz" : "? MHz";
            // Equal neighbours extend the current run. For example, 1800000 ×4, 2400000 ×3 and
            // 3000000 ×1 give " 4 x 1800 MHz, 3 x 2400 MHz, 1 x 3000 MHz".
            if (cur.equals(prev)) { run++; continue; }
            // A new speed closes the previous run with a trailing comma. The last run is closed
            // without one after the loop.
            if (prev != null) speeds.append(' ').append(run).append(" x ").append(prev).append(',');
            prev = cur;
            run = 1;
        }
        if (prev != null) speeds.append(' ').append(run).append(" x ").append(prev);
        s.append(speeds);
        try (BufferedReader r = new BufferedReader(new java.io.FileReader("/proc/cpuinfo"))) {
            Set<String> parts = new LinkedHashSet<>();
            String features = null, line;
            while ((line = r.readLine()) != null) {
                // The linked set drops repeated part ids but keeps the order they first appear in,
                // so a chip with two core types lists two ids.
                if (line.startsWith("CPU part")) parts.add(line.substring(line.indexOf(':') + 1).trim());
                else if (features == null && line.startsWith("Features")) features = line.substring(line.indexOf(':') + 1).trim();
            }
            s.append("; parts ").append(String.join(" ", parts));
            if (features != null) s.append("; features ").append(features);
        } catch (IOException e) { s.append("; no /proc/cpuinfo"); }
        return s.toString();
    }

    /** A /proc/meminfo value in MB, or -1. */
    private static long meminfo(String key) {
        // key includes the colon, such as "SwapTotal:". Stripping the non-digits removes " kB",
        // and /1024 gives MB. For example, "SwapTotal: 4194300 kB" gives 4095. A missing key, file
        // or number gives -1.
        try (BufferedReader r = new BufferedReader(new java.io.FileReader("/proc/meminfo"))) {
            String line;
            while ((line = r.readLine()) != null) if (line.startsWith(key)) return Long.parseLong(line.substring(key.length()).replaceAll("[^0-9]", "")) / 1024;
        } catch (Exception e) { }
        return -1;
    }

    private static String memory(Context ctx) {
        android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // The >> 20 shifts turn bytes into MB. threshold is the free memory at which the system
        // counts itself low.
        return new StringBuilder()
            .append(mi.totalMem >> 20).append(" MB, available ").append(mi.availMem >> 20).append(" MB, low at ").append(mi.threshold >> 20).append(" MB").append(mi.lowMemory ? " (LOW NOW)" : "")
            .append("; swap ").append(meminfo("SwapTotal:")).append(" MB (").append(meminfo("SwapFree:")).append(" free); app heap ").append(am.getMemoryClass()).append('/').append(am.getLargeMemoryClass()).append(" MB")
            .append(am.isLowRamDevice() ? "; a low-RAM device" : "").append("; ").append(processName(ctx)).append(" uses ").append(pss(am)).append(" MB")
            .toString();
    }

    /** This process's total PSS in MB, or -1. */
    private static long pss(android.app.ActivityManager am) {
        try {
            // Asks for this pid only; getTotalPss is in kB, so /1024 gives MB.
            android.os.Debug.MemoryInfo[] m = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            return m != null && m.length > 0 ? m[0].getTotalPss() / 1024 : -1;
        } catch (Exception e) { return -1; }
    }

    /** Free space of the app's folder, internal storage and the game folder. */
    private static String storage(Context ctx) {
        File home = AppHome.home(ctx);
        // home counts as external only when it is exactly the app's external files folder;
        // anything else is reported as private.
        StringBuilder s = new StringBuilder("the app's folder ").append(space(home)).append(" (").append(home.equals(ctx.getExternalFilesDir(null)) ? "external" : "private").append("); internal ")
            .append(space(android.os.Environment.getDataDirectory()));
        // game_folder.txt holds the chosen game path, and an empty read means no folder has been
        // chosen.
        String gameFolder = AppHome.read(new File(home, "game_folder.txt"));
        if (!gameFolder.isEmpty()) {
            File g = new File(gameFolder);
            // Classifies the folder by path prefix, in this order: inside home, then under
            // /storage/emulated, then any other volume.
            s.append("; the game folder (").append(gameFolder.startsWith(home.getPath()) ? "in the app's folder" : g.getPath().startsWith("/storage/emulated") ? "shared storage" : "another volume (SD card?)").append(") ").append(space(g)).append(g.canRead() ? "" : ", NOT readable");
        }
        File[] extra = ctx.getExternalFilesDirs(null);
        // Counts the volumes that have an app-specific external folder; a null array counts as 0.
        s.append("; ").append(extra == null ? 0 : extra.length).append(" storage volume(s)");
        return s.toString();
    }

    private static String space(File f) {
        // Gives "-" for a null or missing path, so StatFs is never built on one.
        if (f == null || !f.exists()) return "-";
        android.os.StatFs st = new android.os.StatFs(f.getPath());
        return (st.getAvailableBytes() >> 20) + " MB free of " + (st.getTotalBytes() >> 20) + " MB";
    }

    /**
     * Uses the deprecated default-display call, hence the suppression. Real metrics include the
     * system bars.
     */
    @SuppressWarnings("deprecation")
    private static String screen(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getRealMetrics(dm);
        StringBuilder s = new StringBuilder()
            .append(dm.widthPixels).append('x').append(dm.heightPixels).append(", ").append(dm.densityDpi).append(" dpi (stable ").append(DisplayMetrics.DENSITY_DEVICE_STABLE).append("), ")
            .append(String.format(Locale.ROOT, "%.1f", d.getRefreshRate())).append(" Hz now; modes");
        TreeSet<String> modes = new TreeSet<>();
        // Rounds the refresh rates and sorts the modes as text in a set, which merges duplicates.
        // Because the sort is textual, "1080x2400@120" comes before "1080x2400@60".
        for (Display.Mode m : d.getSupportedModes()) modes.add(m.getPhysicalWidth() + "x" + m.getPhysicalHeight() + "@" + Math.round(m.getRefreshRate()));
        s.append(' ').append(String.join(" ", modes));
        if (Build.VERSION.SDK_INT >= 29) {
            android.view.DisplayCutout cut = d.getCutout();
            // Cutout insets are left/top/right/bottom in pixels; the getter exists from API 29.
            s.append(cut == null ? "; no cutout" : "; cutout, safe insets " + cut.getSafeInsetLeft() + "/" + cut.getSafeInsetTop() + "/" + cut.getSafeInsetRight() + "/" + cut.getSafeInsetBottom());
        }
        Display.HdrCapabilities hdr = d.getHdrCapabilities();
        // Only the number of supported HDR types is reported, not their ids.
        if (hdr != null && hdr.getSupportedHdrTypes().length > 0) s.append("; HDR types ").append(hdr.getSupportedHdrTypes().length);
        Configuration cfg = ctx.getResources().getConfiguration();
        // Night mode is read from the uiMode bits of the current configuration, not from the
        // system setting.
        s.append("; ").append(cfg.smallestScreenWidthDp).append(" dp narrowest, night mode ").append((cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "on" : "off");
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC)) s.append("; a PC-type device (DeX, ChromeOS...)");
        return s.toString();
    }

    /** Battery, power saving, thermal state, standby bucket, background restriction and game mode. */
    private static String power(Context ctx) {
        StringBuilder s = new StringBuilder();
        // The sticky battery broadcast, read without registering a receiver.
        Intent bat = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bat != null) {
            int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int plug = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0), status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int health = bat.getIntExtra(BatteryManager.EXTRA_HEALTH, 0), temp = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // level is scaled to a percentage: level 115 on scale 200 gives 57 by integer
            // division, and a scale of 0 or less prints level unchanged. A temperature of 312
            // prints "31.2 C".
            s.append("battery ").append(scale > 0 ? level * 100 / scale : level).append(" %, ").append(temp != Integer.MIN_VALUE ? String.format(Locale.ROOT, "%.1f C", temp / 10.0) : "? C")
                .append(", ").append(bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)).append(" mV, ")
                .append(plug == BatteryManager.BATTERY_PLUGGED_AC ? "charging from a charger" : plug == BatteryManager.BATTERY_PLUGGED_USB ? "on USB" : plug == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "on a wireless charger" : "not plugged in")
                .append(status == BatteryManager.BATTERY_STATUS_FULL ? " (full)" : status == BatteryManager.BATTERY_STATUS_CHARGING ? " (charging)" : "")
                .append(health == BatteryManager.BATTERY_HEALTH_OVERHEAT ? ", OVERHEATED" : health != BatteryManager.BATTERY_HEALTH_GOOD ? ", health " + health : "");
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            s.append("; power saving ").append(pm.isPowerSaveMode() ? "ON" : "off");
            // Thermal status is the raw PowerManager level, from 0 (none) upward.
            if (Build.VERSION.SDK_INT >= 29) s.append(", thermal status ").append(pm.getCurrentThermalStatus());
            if (Build.VERSION.SDK_INT >= 30) {
                // Asks for the headroom now, with 0 seconds of forecast. NaN means the value is
                // unavailable and is left out.
                float headroom = pm.getThermalHeadroom(0);
                if (!Float.isNaN(headroom)) s.append(String.format(Locale.ROOT, ", headroom %.2f", headroom));
            }
            s.append(", sustained performance mode ").append(pm.isSustainedPerformanceModeSupported() ? "available" : "not available");
            s.append(", battery optimization ").append(pm.isIgnoringBatteryOptimizations(ctx.getPackageName()) ? "off for the app" : "on");
        }
        android.app.usage.UsageStatsManager usm = (android.app.usage.UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        // The standby bucket prints as its raw int constant.
        if (usm != null) s.append(", standby bucket ").append(usm.getAppStandbyBucket());
        android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.isBackgroundRestricted()) s.append(", RESTRICTED in the background");
        if (Build.VERSION.SDK_INT >= 31) {
            // The service is looked up by its name, "game". It exists from API 31.
            android.app.GameManager gm = (android.app.GameManager) ctx.getSystemService("game");
            if (gm != null) {
                int mode = gm.getGameMode();
                // Any mode not listed here, including UNSUPPORTED itself, prints as "unsupported".
                s.append(", game mode ").append(mode == android.app.GameManager.GAME_MODE_STANDARD ? "standard" : mode == android.app.GameManager.GAME_MODE_PERFORMANCE ? "performance" : mode == android.app.GameManager.GAME_MODE_BATTERY ? "battery" : mode == android.app.GameManager.GAME_MODE_CUSTOM ? "custom" : "unsupported");
            }
        }
        return s.toString();
    }

    private static String network(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return "no connectivity service";
        Network n = cm.getActiveNetwork();
        // With no active network there is nothing to describe, so that case stops here.
        if (n == null) return "none (offline)";
        return describe(ctx, cm, n, cm.getNetworkCapabilities(n), cm.getLinkProperties(n));
    }

    /** Transports, capabilities and link properties of a network, without its addresses. */
    static String describe(Context ctx, ConnectivityManager cm, Network n, NetworkCapabilities cap, LinkProperties lp) {
        StringBuilder s = new StringBuilder();
        if (cap != null) {
            // Lists each transport the network has; a VPN over Wi-Fi gives "Wi-Fi + VPN".
            List<String> kinds = new ArrayList<>();
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) kinds.add("Wi-Fi");
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) kinds.add("mobile data");
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) kinds.add("Ethernet");
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) kinds.add("VPN");
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) kinds.add("Bluetooth");
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_USB)) kinds.add("USB");
            s.append(kinds.isEmpty() ? "other" : String.join(" + ", kinds));
            s.append(cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? ", internet checked" : ", internet NOT checked");
            if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) s.append(", a sign-in page");
            s.append(cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? ", not metered" : ", metered");
            if (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) s.append(", roaming");
            // Bandwidth estimates come in kbps, and /1000 gives whole Mbps. For example, 866000
            // prints as 866.
            s.append(", about ").append(cap.getLinkDownstreamBandwidthKbps() / 1000).append('/').append(cap.getLinkUpstreamBandwidthKbps() / 1000).append(" Mbps");
        }
        if (lp != null) {
            int v4 = 0, v6 = 0;
            for (LinkAddress a : lp.getLinkAddresses()) {
                // IPv4 addresses are only counted. IPv6 link-local (fe80::/10) addresses are
                // skipped, so the v6 count reflects addresses reachable beyond the link.
                if (a.getAddress() instanceof Inet4Address) v4++;
                else if (a.getAddress() instanceof Inet6Address && !a.getAddress().isLinkLocalAddress()) v6++;
            }
            s.append("; IPv4 ").append(v4 > 0 ? "yes" : "NO").append(", IPv6 ").append(v6 > 0 ? "yes" : "no");
            // The MTU getter exists from API 29, and 0 means unknown, so the MTU is printed only
            // when it is positive.
            if (Build.VERSION.SDK_INT >= 29 && lp.getMtu() > 0) s.append(", MTU ").append(lp.getMtu());
            s.append(", private DNS ").append(lp.isPrivateDnsActive() ? "on" : "off").append(", ").append(lp.getDnsServers().size()).append(" DNS server(s)");
            // Interface number masked, e.g. wlan0 -> wlan*.
            if (lp.getInterfaceName() != null) s.append(", interface ").append(lp.getInterfaceName().replaceAll("[0-9]+$", "*"));
        }
        if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            try {
                // The Wi-Fi service is fetched from the application context. Any failure in this
                // block only drops the Wi-Fi details.
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm != null ? wm.getConnectionInfo() : null;
                if (wi != null) {
                    // Frequency tells the band, and RSSI is in dBm, so values closer to 0 are
                    // stronger.
                    s.append("; Wi-Fi ").append(wi.getFrequency()).append(" MHz, ").append(wi.getRssi()).append(" dBm, ").append(wi.getLinkSpeed()).append(" Mbps");
                    if (Build.VERSION.SDK_INT >= 30) s.append(", standard ").append(wi.getWifiStandard());
                }
            } catch (Exception e) { }
        }
        return s.toString();
    }

    /** Vulkan version, level and dEQP level from the system features, then the OpenGL ES version. */
    private static String gpu(Context ctx) {
        StringBuilder s = new StringBuilder();
        for (FeatureInfo fi : ctx.getPackageManager().getSystemAvailableFeatures()) {
            if (fi.name == null) continue;
            if (fi.name.equals("android.hardware.vulkan.version")) {
                // Unpacks the Vulkan version, with the major in the bits from 22, a 10-bit minor
                // at bit 12 and a 12-bit patch. For example, 0x401000 gives 1.1.0. Java applies >>
                // before &, so the minor needs no parentheses.
                s.append("Vulkan ").append(fi.version >> 22).append('.').append(fi.version >> 12 & 0x3ff).append('.').append(fi.version & 0xfff).append(", ");
            } else if (fi.name.equals("android.hardware.vulkan.level")) {
                s.append("level ").append(fi.version).append(", ");
            } else if (fi.name.equals("android.software.vulkan.deqp.level")) {
                // The dEQP level is printed in hex, as the raw feature version.
                s.append("dEQP ").append(Integer.toHexString(fi.version)).append(", ");
            }
        }
        ConfigurationInfo ci = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        // The high 16 bits are the major version and the low 16 the minor, so 0x30002 prints
        // "3.2".
        s.append("OpenGL ES ").append(ci.reqGlEsVersion >> 16).append('.').append(ci.reqGlEsVersion & 0xffff);
        return s.toString();
    }

    /**
     * These stay non-null while watch's listeners are registered. unwatch clears them, and
     * receiver doubles as the "already watching" flag.
     */
    private static BroadcastReceiver receiver;
    private static ConnectivityManager.NetworkCallback netCallback;
    private static PowerManager.OnThermalStatusChangedListener thermal;

    /** Logs power, screen, network and thermal changes as events while the process lives; the battery
     * temperature goes to the native side. */
    static synchronized void watch(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Returns while receiver is set, so repeated calls do not register twice.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String a = i.getAction();
                if (a == null) return;
                switch (a) {
                    case Intent.ACTION_BATTERY_CHANGED: {
                        // The sticky battery broadcast is delivered once at registration and again
                        // on each change, so the native side gets a temperature at once and then
                        // on each update.
                        int t = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                        try { nativeBattery(t); } catch (UnsatisfiedLinkError e) { }
                        break;
                    }
                    case Intent.ACTION_BATTERY_LOW: event("the battery is low"); break;
                    case Intent.ACTION_POWER_CONNECTED: event("plugged in"); break;
                    case Intent.ACTION_POWER_DISCONNECTED: event("unplugged"); break;
                    case Intent.ACTION_SCREEN_OFF: event("the screen went off"); break;
                    case Intent.ACTION_SCREEN_ON: event("the screen came on"); break;
                    case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED: {
                        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                        event("power saving " + (pm != null && pm.isPowerSaveMode() ? "ON" : "off"));
                        break;
                    }
                }
            }
        };
        android.content.IntentFilter f = new android.content.IntentFilter();
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        f.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        f.addAction(Intent.ACTION_BATTERY_LOW);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        try {
            // From API 33 the receiver is registered as not exported, so only the system and the
            // app itself can deliver to it.
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            else app.registerReceiver(receiver, f);
        } catch (Exception e) { Log.w(TAG, "diag: " + e); }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            netCallback = new ConnectivityManager.NetworkCallback() {
                // Capability callbacks also fire for changes netEvent does not print, such as
                // bandwidth estimates; netNow drops the identical states that follow.
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities cap) { netEvent(app, cm, n, cap); }
                // Losing the network sets a distinct state, so the next capability report is
                // logged even if it matches the one before the loss.
                @Override public void onLost(Network n) { netNow("the network is gone (offline)"); }
            };
            // The default-network callback follows whichever network the system currently uses for
            // the app.
            try { cm.registerDefaultNetworkCallback(netCallback); } catch (Exception e) { Log.w(TAG, "diag: " + e); }
        }
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (pm != null && Build.VERSION.SDK_INT >= 29) {
            // For example, a status of 3 or more, such as 4, gets the strong warning, 2 gets
            // "(moderate)", and lower values get no note.
            thermal = status -> event("thermal status " + status + (status >= PowerManager.THERMAL_STATUS_SEVERE ? " (the system slows the phone down hard)" : status >= PowerManager.THERMAL_STATUS_MODERATE ? " (moderate)" : ""));
            // Thermal callbacks run on the main thread through the main executor.
            try { pm.addThermalStatusListener(app.getMainExecutor(), thermal); } catch (Exception e) { Log.w(TAG, "diag: " + e); }
        }
    }

    /**
     * Builds a shorter state than describe, for example "the network: Wi-Fi (internet checked)" or
     * "the network: mobile data (internet not checked), metered". Bluetooth and USB are not named
     * here.
     */
    private static void netEvent(Context ctx, ConnectivityManager cm, Network n, NetworkCapabilities cap) {
        StringBuilder s = new StringBuilder();
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) s.append("Wi-Fi ");
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) s.append("mobile data ");
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) s.append("Ethernet ");
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) s.append("VPN ");
        boolean validated = cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        s.append(validated ? "(internet checked)" : "(internet not checked)");
        netNow("the network: " + s + (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? "" : ", metered"));
    }

    /**
     * Guarded by the class lock through netNow and unwatch. An empty value matches no real state,
     * so the first one is always logged.
     */
    private static String lastNet = "";

    /** Logs a network state only when it differs from the last one. */
    private static synchronized void netNow(String state) {
        // Callbacks can come from several threads; the synchronized compare-and-set keeps each
        // state from being logged twice.
        if (state.equals(lastNet)) return;
        lastNet = state;
        event(state);
    }

    static synchronized void unwatch(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Each release sits in its own try, so one failure does not skip the others.
        try { if (receiver != null) app.unregisterReceiver(receiver); } catch (Exception e) { }
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && netCallback != null) cm.unregisterNetworkCallback(netCallback);
        } catch (Exception e) { }
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm != null && thermal != null && Build.VERSION.SDK_INT >= 29) pm.removeThermalStatusListener(thermal);
        } catch (Exception e) { }
        // Clearing these lets a later watch register again.
        receiver = null;
        netCallback = null;
        thermal = null;
        // Resetting lastNet makes the first network state after a new watch get logged.
        lastNet = "";
    }

    /** Writes the snapshot into the game's log once it takes lines (up to 150 tries, 200 ms apart), then
     * the pending events, on a low-priority thread. */
    static void logToGame(Context ctx) {
        Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            // The snapshot is taken before the wait, so it describes the phone when logToGame was
            // called.
            List<String> snap = snapshot(app);
            int waits = 0;
            while (waits++ < 150 && !Diag.line("[diag] the app's Java side, " + stamp(System.currentTimeMillis()) + ":")) android.os.SystemClock.sleep(200);
            for (String s : snap) Diag.line(s);
            List<String> p;
            // The queue is copied and cleared under its lock, then sent outside it, so event is
            // never blocked on native calls.
            synchronized (pending) { p = new ArrayList<>(pending); pending.clear(); }
            // Sends through nativeEvent directly, so an event refused now is not queued again.
            for (String s : p) try { nativeEvent(s); } catch (UnsatisfiedLinkError e) { }
        }, "mh4u-diag");
        // Minimum priority keeps the probing and the snapshot out of the way of other work.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** A readable name for an onTrimMemory level. */
    static String trimLevel(int level) {
        // Levels with no case here print as "level <n>".
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "running, moderate";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "running, low";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "running, CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "the window hidden";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "in the background";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "background, moderate";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "background, COMPLETE (next to be killed)";
            default: return "level " + level;
        }
    }

    /** Readable names for ApplicationExitInfo reasons, indexed by reason code. */
    private static final String[] REASONS = {"unknown", "exited by itself", "killed by a signal", "LOW MEMORY (the system killed it)", "CRASH (Java)", "CRASH (native)", "ANR (not answering)", "failed to start", "a permission changed", "too much resource use", "the player stopped it", "the player force-stopped it", "a process it needs died", "other", "frozen", "its package changed", "the app was updated"};

    /** The app's recent process exits (Android 11+). */
    static List<String> exits(Context ctx, int max) {
        List<String> out = new ArrayList<>();
        // Below API 30 the list is empty, and not even "none recorded" is added.
        if (Build.VERSION.SDK_INT < 30) return out;
        android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // pid 0 asks for every process of this package, at most max entries.
        List<android.app.ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, max);
        for (android.app.ApplicationExitInfo e : exits) {
            int reason = e.getReason();
            String desc = e.getDescription();
            out.add("[diag] exit: " + stamp(e.getTimestamp()) + ", " + e.getProcessName() + ": "
                + ((reason >= 0 && reason < REASONS.length) ? REASONS[reason] : "reason " + reason)
                + ", status " + e.getStatus() + ", importance " + e.getImportance()
                + ", memory " + (e.getPss() >> 10) + " MB (resident " + (e.getRss() >> 10) + " MB)"
                + (desc == null || desc.isEmpty() ? "" : ", \"" + mask(desc) + "\""));
        }
        if (exits.isEmpty()) out.add("[diag] exit: none recorded");
        return out;
    }

    /** The first max bytes of Android's trace for the last exit, if that exit was an ANR (Android 11+). */
    static String lastAnrTrace(Context ctx, int max) {
        if (Build.VERSION.SDK_INT < 30) return "";
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<android.app.ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 1);
            // Only the newest exit is looked at.
            if (exits.isEmpty() || exits.get(0).getReason() != android.app.ApplicationExitInfo.REASON_ANR) return "";
            try (java.io.InputStream in = exits.get(0).getTraceInputStream()) {
                if (in == null) return "";
                // The buffer is allocated at full size up front. The read loop stops early at the
                // end of the stream, and the cut may split a UTF-8 character.
                byte[] buf = new byte[max];
                int n = 0, r;
                while (n < max && (r = in.read(buf, n, max - n)) > 0) n += r;
                return new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) { return "(" + e + ")"; }
    }

    /** This app's errors and fatal lines from logcat (warnings too unless errorsOnly), plus any scudo
     * allocator lines, the last ones kept, each masked. */
    static List<String> systemLog(Context ctx, int last, boolean errorsOnly) {
        ArrayDeque<String> keep = new ArrayDeque<>();
        Process lc = null;
        try {
            // -d dumps and exits instead of following, -t 20000 limits the dump to the newest
            // 20000 lines, and threadtime gives the field layout split below.
            lc = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "20000").redirectErrorStream(true).start();
            try (BufferedReader rd = new BufferedReader(new java.io.InputStreamReader(lc.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                String s;
                while ((s = rd.readLine()) != null) {
                    // threadtime: date time pid tid priority tag: text - the tag may contain spaces, so
                    // only the first five fields are split off and the rest stays together.
                    String[] f = s.trim().split("\\s+", 6);
                    if (f.length < 6) continue;
                    // f[4] is the priority letter. A scudo line is kept at any priority because
                    // f[5] starts with the tag.
                    boolean keepLine = f[4].equals("E") || f[4].equals("F") || (!errorsOnly && f[4].equals("W")) || f[5].startsWith("scudo");
                    if (keepLine) {
                        // Lines are cut to 400 characters before masking.
                        if (s.length() > 400) s = s.substring(0, 400);
                        keep.addLast(mask(s));
                        // Works as a sliding window: with last = 300, only the newest 300 kept
                        // lines remain, in order.
                        if (keep.size() > last) keep.removeFirst();
                    }
                }
            }
        } catch (IOException e) {
            // A failed start or read becomes a line in the result instead of an exception.
            keep.addLast("(logcat: " + e + ")");
        } finally {
            // destroy in finally ends the logcat process even when reading failed.
            if (lc != null) lc.destroy();
        }
        return new ArrayList<>(keep);
    }

    private static final java.util.regex.Pattern IPV4 = java.util.regex.Pattern.compile("(?<![0-9.])(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}(?![0-9.])");
    /**
     * Group 1 is a Windows "X:\Users\" or "X:/Users\" prefix, in any case; group 2 is "/home/".
     * Each is followed by one path segment, the user name, which is replaced.
     */
    private static final java.util.regex.Pattern USER_PATH = java.util.regex.Pattern.compile("(?i)([A-Z]:[\\\\/]Users[\\\\/])[^\\\\/\"\\r\\n]+|(/home/)[^/\"\\r\\n]+");

    /** Hides the last two parts of IPv4 addresses and the user name in Windows and Linux home paths. */
    static String mask(String s) {
        s = IPV4.matcher(s).replaceAll("$1.$2.x.x");
        java.util.regex.Matcher m = USER_PATH.matcher(s);
        StringBuffer sb = new StringBuffer();
        // Only the matched prefix is kept, so C:\Users\someone\save becomes C:\Users\<user>\save.
        // quoteReplacement is needed because the prefix's backslashes would otherwise be read as
        // escapes.
        while (m.find()) m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                (m.group(1) != null ? m.group(1) : m.group(2)) + "<user>"));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Settings keys whose values are hidden in the report. */
    private static final java.util.regex.Pattern SECRET_KEY = java.util.regex.Pattern.compile(
            "(?i)^\\s*([^=;#\\[]*(password|passphrase|pass|secret|token|nickname|nick|name|key)[^=]*)=\\s*(.+)$");

    /** An ini file without comments and blank lines, sensitive values replaced by "(set)", up to about
     * max characters. */
    static String settingsText(File f, int max) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String s;
            // The limit is checked before each line, so the output can pass max by one line.
            while ((s = br.readLine()) != null && sb.length() < max) {
                s = s.trim();
                // Blank lines and lines starting with ";" or "#" are dropped, so the output holds
                // only sections and key lines.
                if (s.isEmpty() || s.startsWith(";") || s.startsWith("#")) continue;
                java.util.regex.Matcher km = SECRET_KEY.matcher(s);
                // Key bindings (comboNkey, chatkey) are kept: their values are button names.
                if (km.matches() && !s.matches("(?i)^(combo[0-9]key|chatkey)\\s*=.*")) s = km.group(1).trim() + " = (set)";
                // Kept lines are masked too, so addresses and home paths in ordinary values are
                // hidden.
                sb.append(mask(s)).append('\n');
            }
        } catch (IOException e) { sb.append("(").append(e.getMessage()).append(")\n"); }
        return sb.toString();
    }

    /** Folders that are only counted at their top, never walked. */
    private static final Set<String> GAME_FILES = new HashSet<>(Arrays.asList("romfs", "exefs", "game", "data"));

    /** A tree listing of names and sizes to the given depth, limited to about maxEntries lines and to
     * three seconds. */
    static String listing(File root, int depth, int maxEntries) {
        StringBuilder sb = new StringBuilder();
        // One deadline, three seconds from now, is shared by the whole walk, counting included.
        list(root, "", depth, maxEntries, sb, SystemClock.elapsedRealtime() + 3000);
        return sb.toString();
    }

    private static void list(File dir, String indent, int depth, int max, StringBuilder sb, long deadline) {
        File[] fs = dir.listFiles();
        if (fs == null) { sb.append(indent).append("(not readable)\n"); return; }
        // Entries are sorted by name, ignoring case, so listings are stable from run to run.
        java.util.Arrays.sort(fs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : fs) {
            // The budget is about 80 characters per entry, so maxEntries of 300 stops the listing
            // once it passes 24000 characters.
            if (sb.length() > max * 80) { sb.append(indent).append("...\n"); return; }
            if (f.isDirectory()) {
                if (GAME_FILES.contains(f.getName().toLowerCase(Locale.ROOT))) {
                    String[] kids = f.list();
                    sb.append(indent).append(f.getName()).append("/  (not walked: a game's or a mod's files, ")
                      .append(kids != null ? kids.length : 0).append(" entries at its top)\n");
                } else {
                    long[] acc = new long[2];
                    // Counts each subfolder in full before listing it; nested levels count their
                    // own subfolders again, and all of them spend the same deadline.
                    boolean complete = total(f, acc, 0, deadline);
                    // Only a count that ran out of time with no files found shows the top-level
                    // entry count instead.
                    if (!complete && acc[0] <= 0 && SystemClock.elapsedRealtime() > deadline) {
                        String[] kids = f.list();
                        sb.append(indent).append(f.getName()).append("/  ").append(kids != null ? kids.length : 0).append(" entries at its top (not counted: time)\n");
                    } else {
                        // A "+" and "(counting stopped)" mark a partial count, for example "mods/
                        // 3000+ files, 1.2 GB (counting stopped)".
                        sb.append(indent).append(f.getName()).append("/  ").append(acc[0]).append(complete ? "" : "+").append(" files, ").append(size(acc[1]))
                          .append(complete ? "" : " (counting stopped)").append('\n');
                    }
                    // Descends only while depth is left and the deadline has not passed.
                    if (depth > 1 && SystemClock.elapsedRealtime() < deadline) list(f, indent + "  ", depth - 1, max, sb, deadline);
                }
            } else {
                sb.append(indent).append(f.getName()).append("  ").append(size(f.length())).append("  ").append(stamp(f.lastModified())).append('\n');
            }
        }
    }

    /** Counts files (acc[0]) and bytes (acc[1]) under dir. False when the count was cut short by depth,
     * the file limit, the deadline or a game folder. */
    private static final int TOTAL_MAX = 3000;

    private static boolean total(File dir, long[] acc, int depth, long deadline) {
        // Depth over 12, the file cap or a passed deadline makes the count incomplete.
        if (depth > 12 || acc[0] >= TOTAL_MAX || SystemClock.elapsedRealtime() > deadline) return false;
        File[] fs = dir.listFiles();
        // An unreadable folder adds nothing but counts as complete.
        if (fs == null) return true;
        for (File f : fs) {
            // A game folder anywhere below makes the whole count incomplete, and so does any
            // incomplete subfolder.
            if (f.isDirectory()) { if (GAME_FILES.contains(f.getName().toLowerCase(Locale.ROOT)) || !total(f, acc, depth + 1, deadline)) return false; }
            else { acc[0]++; acc[1] += f.length(); if (acc[0] >= TOTAL_MAX) return false; }
        }
        return true;
    }

    static String size(long b) {
        // Uses binary units. For example, 1536 prints "1.5 KB", 5 prints "0.0 KB", and 3221225472
        // prints "3.00 GB".
        return b >= (1 << 30) ? String.format(Locale.ROOT, "%.2f GB", b / 1073741824.0)
             : b >= (1 << 20) ? String.format(Locale.ROOT, "%.1f MB", b / 1048576.0)
             : String.format(Locale.ROOT, "%.1f KB", b / 1024.0);
    }

    /** How much of each log's start and end goes into the report. */
    private static final int HEAD_NOW = 1 * 1024 * 1024, TAIL_NOW = 3 * 1024 * 1024;
    /**
     * Each tier's start and end add up to at most 4 MB for this session, 2 MB for the previous one
     * and 704 KB for the one before that.
     */
    private static final int HEAD_PREV = 512 * 1024, TAIL_PREV = 3 * 512 * 1024;
    private static final int HEAD_PREV2 = 192 * 1024, TAIL_PREV2 = 512 * 1024;
    /** Reports larger than this are zipped. */
    private static final int BUNDLE_ZIP = 6 * 1024 * 1024;

    /** Writes the full report: the snapshot, settings, listings, logs, logcat and the last ANR trace. */
    static File bundle(Context ctx, String head) {
        File home = AppHome.home(ctx);
        File out = LogProvider.report(ctx, false);
        File zip = LogProvider.report(ctx, true);
        // A zip from an earlier report is removed, so it cannot outlive a new report that stays
        // plain.
        zip.delete();
        File user = userDir(home);
        // The whole body is in one try: an IOException stops writing at that point, and the
        // partial file is still returned, or zipped when large enough.
        try (OutputStream o = new BufferedOutputStream(new FileOutputStream(out), 65536)) {
            writeUtf8(o, head);
            writeUtf8(o, "\n===== the phone and the app now (Share log's own look, " + stamp(System.currentTimeMillis()) + ") =====\n");
            for (String s : snapshot(ctx)) writeUtf8(o, s + "\n");
            writeUtf8(o, "[diag] code library: " + codeLibrary(ctx, home) + "\n");
            File ini = new File(home, "mh4u-app.ini");
            writeUtf8(o, "\n===== the app's options (mh4u-app.ini without its comments; names and passwords hidden) =====\n");
            writeUtf8(o, ini.isFile() ? settingsText(ini, 64 * 1024) : "(none yet)\n");
            File gameIni = new File(user, "mh4u.ini");
            writeUtf8(o, "\n===== the port's game options (mh4u.ini without its comments) =====\n");
            writeUtf8(o, gameIni.isFile() ? settingsText(gameIni, 64 * 1024) : "(none yet)\n");
            File launch = new File(home, "launch.txt");
            if (launch.isFile()) {
                writeUtf8(o, "\n===== launch.txt (the start's folders and variables) =====\n");
                // Shows at most the first 8 KB of launch.txt.
                for (String line : readAll(launch, 8 * 1024).split("\n")) {
                    // Folder values are replaced by "(a folder)"; env lines and lines without a key are masked.
                    int q = line.indexOf('=');
                    String key = q > 0 ? line.substring(0, q).trim() : line.trim();
                    // For example, "game=/storage/x" shows as "game=(a folder)", an empty value
                    // keeps "game=", while env lines, lines without "=", and lines starting with
                    // "=" are masked whole.
                    String shown = key.equals("env") ? mask(line)
                             : q <= 0 ? mask(line)
                             : key + "=" + (line.substring(q + 1).trim().isEmpty() ? "" : "(a folder)");
                    writeUtf8(o, shown + "\n");
                }
            }
            writeUtf8(o, "\n===== mods, cheats, texture packs and pictures (names and sizes) =====\n");
            String gameFolder = AppHome.read(new File(home, "game_folder.txt"));
            File[] dirs = {
                    new File(user, "load/mods"),
                    new File(user, "cheats"),
                    new File(user, "load/textures"),
                    gameFolder.isEmpty() ? null : new File(gameFolder, "textures"),
                    new File(home, "pictures"),
            };
            // Kept in the same order as dirs, so labels[i] names dirs[i].
            String[] labels = {"the user folder's load/mods", "the user folder's cheats",
                    "the user folder's load/textures", "the game folder's textures", "the app's pictures"};
            for (int i = 0; i < dirs.length; i++) {
                File d = dirs[i];
                if (d == null || !d.isDirectory()) continue;
                // Mods are listed three levels deep and the others one level deep, each at about
                // 300 entries.
                writeUtf8(o, "-- " + labels[i] + "/\n" + listing(d, i == 0 ? 3 : 1, 300));
                for (String ordFile : new String[]{"load_order.txt", "load_order.ok"}) {
                    File ord = new File(d, ordFile);
                    if (!ord.isFile()) continue;
                    // Each load-order file found is added indented, up to its first 8 KB.
                    writeUtf8(o, "   " + ordFile + ":\n" + indent(readAll(ord, 8 * 1024)));
                }
            }
            writeUtf8(o, "\n===== the app's folder (names and sizes) =====\n" + listing(home, 1, 200));
            File crash = new File(home, CRASH_FILE);
            // With no head kept, a crash file over 48 KB shows only its newest 48 KB.
            if (crash.isFile()) section(o, crash, "Java crashes (" + CRASH_FILE + ")", 0, 48 * 1024);
            section(o, new File(home, "log.txt"), "this session", HEAD_NOW, TAIL_NOW);
            section(o, new File(home, "log_prev.txt"), "the session before", HEAD_PREV, TAIL_PREV);
            File prev2 = new File(home, "log_prev2.txt");
            if (prev2.isFile()) section(o, prev2, "two sessions before", HEAD_PREV2, TAIL_PREV2);
            File imp = new File(home, "save_import.txt");
            if (imp.isFile()) section(o, imp, "the last save import", 0, 64 * 1024);
            File bl = new File(home, "builder_log.txt");
            if (bl.isFile()) section(o, bl, "the last code build", 64 * 1024, 192 * 1024);
            // Takes up to 300 logcat lines, warnings included.
            List<String> sys = systemLog(ctx, 300, false);
            writeUtf8(o, "\n===== the system log: this app's warnings and errors (logcat, the last " + sys.size() + ") =====\n");
            for (String s : sys) writeUtf8(o, s + "\n");
            String anr = lastAnrTrace(ctx, 96 * 1024);
            if (!anr.isEmpty()) writeUtf8(o, "\n===== the last exit's ANR trace (Android's, the first 96 KB) =====\n" + anr + "\n");
            writeUtf8(o, "\n===== the end =====\n");
        } catch (IOException e) { Log.e(TAG, "share log: " + e); }
        if (out.length() <= BUNDLE_ZIP) return out;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(out)) {
            // Level 9 is the strongest Deflater compression.
            zos.setLevel(9);
            zos.putNextEntry(new ZipEntry(out.getName()));
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) zos.write(buf, 0, n);
            zos.closeEntry();
            // Returns the zip only when it was written completely. A failure logs it and falls
            // back to the text report.
            return zip;
        } catch (IOException e) { Log.e(TAG, "share log zip: " + e); return out; }
    }

    /** The game's user folder: home/user, or the last user= line of launch.txt. */
    static File userDir(File home) {
        // Defaults to home/user. Every "user=" line replaces it, so the last one wins, and "user="
        // with nothing after it is ignored.
        File u = new File(home, "user");
        // A missing launch.txt gives "(message)" from readAll, which has no user= line, so the
        // default stays.
        for (String l : readAll(new File(home, "launch.txt"), 8 * 1024).split("\n"))
            if (l.startsWith("user=") && l.length() > 5) u = new File(l.substring(5).trim());
        return u;
    }

    /** Size, date and id of the loaded and the stored code library, and the id this version wants. */
    private static String codeLibrary(Context ctx, File home) {
        File live = new File(ctx.getFilesDir(), "libmh4u_code_native.so");
        File stored = new File(home, "libmh4u_code_native.so");
        String wanted = GameFolderActivity.wantedId(ctx);
        StringBuilder s = new StringBuilder();
        for (File f : new File[]{live, stored}) {
            // Compares references, since the loop walks exactly these two objects.
            String where = f == live ? "the copy the game loads" : "the one in the app's folder";
            if (!f.isFile()) { s.append(where).append(": none; "); continue; }
            // Each library's id is read from the .id file in the same folder; an empty read is
            // reported as missing.
            String id = AppHome.read(new File(f.getParentFile(), "libmh4u_code_native.id"));
            s.append(where).append(": ").append(size(f.length())).append(" of ").append(stamp(f.lastModified()))
             .append(", id ").append(id.isEmpty() ? "(no .id beside it)" : id).append("; ");
        }
        s.append("this version wants ").append(wanted.isEmpty() ? "(no id in the APK)" : wanted);
        return s.toString();
    }

    /** The fallback report when the full one failed: the header, the error and the last two logs. */
    static File plain(Context ctx, String head, Throwable why) {
        File home = AppHome.home(ctx);
        File out = LogProvider.report(ctx, false);
        try (OutputStream o = new FileOutputStream(out)) {
            // head is followed directly by the error text.
            writeUtf8(o, head + "(the full report failed: " + why + ")\n");
            // Both logs keep only their newest 2 MB, with no start.
            section(o, new File(home, "log.txt"), "this session", 0, 2 * 1024 * 1024);
            section(o, new File(home, "log_prev.txt"), "the session before", 0, 2 * 1024 * 1024);
        } catch (IOException e) { Log.e(TAG, "share log: " + e); }
        return out;
    }

    private static void writeUtf8(OutputStream o, String s) throws IOException {
        // Every text in the report is written as UTF-8 through this method.
        o.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Indents each line by five spaces and drops trailing whitespace. */
    private static String indent(String s) {
        // Without MULTILINE, $ matches only at the end of the whole text, so only the final
        // whitespace goes. For example, "a\nb\n" becomes "     a\n     b\n".
        return "     " + s.replace("\n", "\n     ").replaceAll("\\s+$", "") + "\n";
    }

    static String readAll(File f, int max) {
        try (InputStream in = new java.io.FileInputStream(f)) {
            // Reads at most min(length, max) bytes. A missing file throws here and gives
            // "(message)", not "".
            byte[] buf = new byte[(int) Math.min(f.length(), max)];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) { return "(" + e.getMessage() + ")"; }
    }

    /** A file under a header; if longer than keepHead + keepTail, only its start and end, cut at line
     * ends. */
    static void section(OutputStream o, File f, String what, int keepHead, int keepTail) throws IOException {
        // A missing file has length 0, so its header reads "0 bytes, none" and nothing follows.
        long len = f.length();
        writeUtf8(o, "\n===== " + what + " (" + f.getName() + ", " + len + " bytes"
                + (f.exists() ? ", " + stamp(f.lastModified()) : ", none") + ") =====\n");
        if (!f.exists()) return;
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "r")) {
            // A file that fits in head plus tail is copied whole, with no marker.
            if (len <= (long) keepHead + keepTail) {
                copy(r, o, 0, len);
            } else {
                // Both cut points move forward to just after the next newline, so the kept start
                // ends on a whole line and the kept end begins on one. Example: for a 10 MB log
                // with a 3 MB tail, the search for the tail's start begins at the 7 MB mark. With
                // no head kept, nothing of the start is copied.
                long headEnd = keepHead > 0 ? lineEnd(r, keepHead, len) : 0, tailStart = lineEnd(r, len - keepTail, len);
                copy(r, o, 0, headEnd);
                // The gap is never negative: the tail search starts later over the same bytes, so
                // tailStart is never before headEnd. For a 10 MB log with 1 MB head and 3 MB tail,
                // about 6 MB is left out.
                writeUtf8(o, "\n..... " + (tailStart - headEnd)
                        + " bytes of the middle left out here (the start and the end are what tell) .....\n");
                copy(r, o, tailStart, len);
            }
        }
    }

    /** The position just after the first newline at or after from, or from itself if there is none. */
    private static long lineEnd(java.io.RandomAccessFile f, long from, long end) throws IOException {
        byte[] buf = new byte[4096];
        // Reads in 4 KB chunks, never past end.
        f.seek(from);
        for (long pos = from; pos < end; ) {
            int n = f.read(buf, 0, (int) Math.min(buf.length, end - pos));
            // Hitting the end of the file early gives from back, as does finding no newline, so
            // that cut falls mid-line.
            if (n <= 0) return from;
            // A newline exactly at from counts, which makes from + 1 the answer.
            for (int i = 0; i < n; i++) if (buf[i] == '\n') return pos + i + 1;
            pos += n;
        }
        return from;
    }

    private static void copy(java.io.RandomAccessFile f, OutputStream o, long from, long to) throws IOException {
        // Copies [from, to) in 64 KB chunks and stops early if the file has become shorter than
        // to.
        f.seek(from);
        byte[] buf = new byte[64 * 1024];
        for (long pos = from; pos < to; ) {
            int n = f.read(buf, 0, (int) Math.min(buf.length, to - pos));
            if (n <= 0) break;
            o.write(buf, 0, n);
            pos += n;
        }
    }
}
