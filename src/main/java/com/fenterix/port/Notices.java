package com.fenterix.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Avisos antes del juego. Uno, el de que la copia no es la oficial: compara la huella de la
// firma con la oficial y lo dice una vez por versión de la copia. Otro, el de versión nueva:
// una consulta, como mucho una vez al día, a los releases de GitHub; si hay una más nueva
// muestra qué tenés, qué hay y si se instala encima (copia oficial) o no.
final class Notices {
    private Notices() {}

    // Ni la consulta ni el aviso se repiten más de una vez al día.
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // El repositorio, para la consulta y para decir dónde está la versión oficial.
    static final String REPO = "4u-native";

    // Huella (SHA-256) de la firma oficial: cualquier copia firmada por otro la cambió.
    private static final String OFFICIAL =
            "8DE88D5C5CF89397845AD893B5AAB7E7966474ECFD66DB757838C32A137CC403";

    /**
     * One private preferences file holds every stamp used here: checked_at, latest, shown_at and
     * unofficial_seen.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("notices", Context.MODE_PRIVATE);
    }

    static String version(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version makes newer() return false, so no update notice is shown. The
            // unofficial notice then keys on "".
            return "";
        }
    }

    // true si no se puede verificar: no acusar de "no oficial" por un error propio.
    static boolean official(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] sigs = null;
            // With several signers, the current set is checked. Otherwise the whole certificate
            // history is checked, so a rotated key still matches if the official certificate
            // appears anywhere in it.
            if (pi.signingInfo != null) sigs = pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
            // No signatures to compare means it cannot be verified, so the copy is treated as
            // official.
            if (sigs == null) return true;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                StringBuilder hex = new StringBuilder();
                // digest() resets md, so one instance serves every signature. Each byte becomes
                // two uppercase hex digits, matching the case of OFFICIAL.
                for (byte b : md.digest(s.toByteArray()))
                    hex.append(String.format(Locale.ROOT, "%02X", b));
                // One matching signature is enough.
                if (hex.toString().equals(OFFICIAL)) return true;
            }
            return false;
        } catch (Exception e) {
            Log.w("MH4U", "notices: the signature: " + e);
            return true;
        }
    }

    // Lee la clave Updates de la sección [Interface] de mh4u-app.ini. Sin archivo, sin clave
    // o ante un error de lectura, las actualizaciones quedan encendidas.
    static boolean updatesOn(Context ctx) {
        File ini = new File(AppHome.home(ctx), "mh4u-app.ini");
        try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
            String section = "";
            for (String line; (line = r.readLine()) != null; ) {
                String t = line.trim();
                // Keys before any section header have section "", so they never match Interface.
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = t.substring(1, t.length() - 1).trim();
                    continue;
                }
                int eq = t.indexOf('=');
                // eq > 0 skips lines that start with '='. Only the first Updates key in Interface
                // counts.
                if (eq > 0 && section.equalsIgnoreCase("Interface")
                        && t.substring(0, eq).trim().equalsIgnoreCase("Updates")) {
                    String v = t.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                    // Any value other than these five, including an empty one, keeps updates on.
                    return !v.equals("off") && !v.equals("never") && !v.equals("0")
                            && !v.equals("false") && !v.equals("no");
                }
            }
        } catch (IOException e) {
            return true;
        }
        return true;
    }

    // true si "latest" (tag del release) es más nuevo que installed (versionName de la app).
    // Compara los números; ante una rareza, ni va ni viene.
    static boolean newer(String latest, String installed) {
        int[] a = parts(latest), b = parts(installed);
        if (a == null || b == null) return false;
        // Missing parts count as 0: "1.2" vs "1.2.0" is not newer, and "1.10" vs "1.9" is newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Drops one leading v and keeps only the leading run of digits and dots. For example,
     * "v1.2.3-beta" gives [1, 2, 3]. An empty part such as "1..2", or a number too large for int,
     * gives null.
     */
    private static int[] parts(String v) {
        if (v == null) return null;
        String s = v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int i = 0;
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
        s = s.substring(0, i);
        if (s.isEmpty()) return null;
        String[] p = s.split("\\.");
        int[] out = new int[p.length];
        try {
            for (int j = 0; j < p.length; j++) out[j] = Integer.parseInt(p[j]);
        } catch (NumberFormatException e) { return null; }
        return out;
    }

    // Al arrancar: a lo sumo una vez al día, anota en las prefs si hay una versión más nueva.
    // Silencioso: la UI lo muestra después, en beforeGame, como avisos que vos aceptás.
    static void checkInBackground(Context ctx) {
        Context c = ctx.getApplicationContext();
        if (!updatesOn(c)) return;
        SharedPreferences sp = prefs(c);
        long now = System.currentTimeMillis();
        long last = sp.getLong("checked_at", 0);
        // A stamp in the future means the clock went back, so the check runs again.
        if (now - last < DAY_MS && now >= last) return; // hoy ya se miró (last futuro = clock roto, no se cachea)
        // The stamp is written before the request, so a failed request still waits a day.
        sp.edit().putLong("checked_at", now).apply();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://api.github.com/repos/example-maker/"
                                + REPO + "/releases/latest").openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/vnd.github+json");
                conn.setRequestProperty("User-Agent", REPO);
                // Any other status leaves the stored latest as it was.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                StringBuilder body = new StringBuilder();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // Reading stops once about 256 K chars are collected.
                    for (int n; (n = in.read(buf)) > 0 && body.length() < 256 * 1024; )
                        body.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
                // Only the first "tag_name" in the body is taken, found by pattern rather than by
                // parsing the JSON.
                Matcher m = TAG_NAME.matcher(body);
                if (m.find()) {
                    sp.edit().putString("latest", m.group(1)).apply();
                    Log.i("MH4U", "updates: the latest release is " + m.group(1));
                }
            } catch (Exception e) {
                Log.i("MH4U", "updates: " + e.getClass().getSimpleName()); // sin red, no pasa nada
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "update-check").start();
    }

    private static final Pattern TAG_NAME = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");

    // Antes del juego: si la copia no es la oficial lo avisa (una vez por versión) y después
    // pasa al aviso de versión nueva.
    static void beforeGame(Activity a, Runnable then) {
        boolean es = Look.es();
        String vers = version(a);
        SharedPreferences sp = prefs(a);
        // Shown once per versionName, so installing another version of the copy shows it again.
        if (!official(a) && !vers.equals(sp.getString("unofficial_seen", null))) {
            // Stamped before showing, so the notice counts as seen however it is closed.
            sp.edit().putString("unofficial_seen", vers).apply();
            Look.notice(a, es ? "ESTA NO ES LA VERSIÓN OFICIAL" : "THIS IS NOT THE OFFICIAL VERSION",
                    es ? "Esta copia no está firmada por example-maker, así que no es la versión oficial: "
                            + "alguien la cambió o la volvió a firmar. Las versiones oficiales están solo en "
                            + "github.com/example-maker/" + Notices.REPO + "."
                       : "This copy isn't signed by example-maker, so it isn't the official version: someone "
                            + "changed it or signed it again. The official versions are only at "
                            + "github.com/example-maker/" + Notices.REPO + ".",
                    new Look.Choice(es ? "Continuar" : "Continue", true, () -> updateThen(a, then)));
            // The Continue choice carries on to updateThen.
            return;
        }
        updateThen(a, then);
    }

    private static void updateThen(Activity a, Runnable then) {
        boolean es = Look.es();
        SharedPreferences sp = prefs(a);
        String latest = sp.getString("latest", null);
        String vers = version(a);
        long now = System.currentTimeMillis();
        long shownAt = sp.getLong("shown_at", 0);
        // updatesOn is checked again, so turning updates off also hides a latest value stored
        // earlier. The notice appears at most once a day, or again if the clock went back.
        if (latest != null && updatesOn(a) && newer(latest, vers)
                && (now - shownAt >= DAY_MS || now < shownAt)) { // clock roto (last futuro) no cachea
            sp.edit().putLong("shown_at", now).apply();
            // The leading v is dropped only for display. newer() already ignores it.
            String shown = latest.startsWith("v") || latest.startsWith("V") ? latest.substring(1) : latest;
            boolean full = official(a);
            Look.notice(a, es ? "HAY UNA VERSIÓN NUEVA" : "A NEW VERSION IS OUT",
                    es ? ("La versión " + shown + " ya está disponible (tienes la " + vers + "). ")
                            + (full ? "Se instala encima de esta: tu partida y tus ajustes se "
                                      + "quedan como están."
                                    : "Esta copia no es la oficial, así que la oficial no se "
                                      + "instala encima. Primero exporta tu partida (Opciones, "
                                      + "Sistema, Tu partida, Exportar partida); después "
                                      + "desinstala esta copia, instala la oficial e importa tu "
                                      + "partida.")
                       : ("Version " + shown + " is out (you have " + vers + "). ")
                            + (full ? "It installs over this one: your save and your settings stay "
                                      + "as they are."
                                    : "This copy isn't the official one, so the official one won't "
                                      + "install over it. First export your save (Settings, System, "
                                      + "Your game, Export save); then uninstall this copy, install "
                                      + "the official one and import your save."),
                    new Look.Choice(es ? "Ver" : "View", true, () -> {
                        try {
                            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://github.com/example-maker/" + REPO + "/releases/latest")));
                            // Once the release page opens, this activity closes and then is not
                            // run. If no app can open the link, the game starts instead.
                            a.finish();
                        } catch (ActivityNotFoundException e) { then.run(); }
                    }),
                    new Look.Choice(es ? "Más tarde" : "Later", false, then));
            return;
        }
        then.run();
    }

}
