/*
 * Turns a BuilderService.Job's stage, status, counters and detail into the text the user sees, in
 * English or in Spanish as chosen by es. status() gives the progress line: it checks the heat and
 * battery pause states first and otherwise falls to now(), which takes its label from stage() and
 * adds the download size, the tool being unpacked, or done/total counts. percent() turns the same
 * job into an overall figure from where its stage sits in BuilderService.STAGES. minutes() formats
 * a duration, and failure() gives the advice for a failure reason.
 */
package com.fenterix.port;

import java.util.Arrays;
import java.util.Locale;

/** The builder's texts, in English or, with es, in Spanish. */
final class BuilderText {

    private BuilderText() {}

    /**
     * An unknown stage id comes back unchanged, so a stage without a label shows its raw id.
     */
    static String stage(String stage, boolean es) {
        switch (stage) {
            case "tools": return es ? "Descargar las herramientas" : "Download the tools";
            case "extract": return es ? "Leer tus archivos del juego" : "Read your game files";
            case "compile": return es ? "Compilar" : "Compile";
            case "recompile": return es ? "Traducir el código del juego" : "Translate the game's code";
            case "install": return es ? "Instalar la librería" : "Install the library";
            default: return stage;
        }
    }

    /** Where the build is, in %, estimated from a fixed share per stage and the progress
     *  within it; -1 for an unknown stage. */
    static int percent(BuilderService.Job job) {
        // The position of job.stage in this array picks the matching entries of base and span, so
        // those two arrays follow its order.
        String[] order = BuilderService.STAGES;
        // where the stage starts (%) and how much of the total it weighs
        double[] base = { 0, 6, 10, 30, 99 };
        double[] span = { 6, 4, 20, 69, 1 };
        int index = Arrays.asList(order).indexOf(job.stage);
        if (index < 0) return -1;
        // The share of the stage that is done is capped at 1, so a counter that runs past its
        // total stays inside the stage; with no known total it is 0. Example: index 3 with 50 done
        // of 200 gives 30 + 69 × 0.25 = 47.25, rounded to 47.
        double inside = job.total > 0 ? Math.min(1, (double) job.done / job.total) : 0;
        // The tools stage is shown half done when it has no known total and its detail isn't a
        // download, giving its base plus half its span.
        if (job.stage.equals("tools") && !job.detail.startsWith("download") && job.total <= 0) inside = 0.5;
        return (int) Math.round(base[index] + span[index] * inside);
    }

    static String status(BuilderService.Job job, boolean es) {
        // The pause and slowdown states come before the plain progress text; any other status
        // shows only now().
        if (job.status.equals("paused-hot")) {
            // NaN means there is no temperature reading, and then the parenthesis is left out;
            // %.0f rounds to whole degrees, and Locale.ROOT keeps the digits independent of the
            // device locale.
            String temp = Float.isNaN(job.batteryC) ? "" : String.format(Locale.ROOT,
                    es ? " (batería a %.0f °C)" : " (battery at %.0f °C)", job.batteryC);
            return es ? "En pausa: el teléfono está muy caliente" + temp + ". Sigue solo cuando se enfríe."
                    : "Paused: the phone is too hot" + temp + ". It goes on by itself when it cools down.";
        }
        if (job.status.equals("warm")) {
            return (es ? "Más despacio: el teléfono está caliente. " : "Slower: the phone is warm. ") + now(job, es);
        }
        if (job.status.equals("paused-battery")) {
            return es ? "En pausa: queda poca batería. Conecta el cargador."
                    : "Paused: the battery is low. Plug in the charger.";
        }
        return now(job, es);
    }

    private static String now(BuilderService.Job job, boolean es) {
        String label = stage(job.stage, es);
        if (job.stage.equals("tools")) {
            // 9 is the length of "download:", so the rest is the tool id; >> 20 divides the
            // counters by 2^20 and drops the remainder, e.g. 52428800 becomes 50 MB.
            if (job.detail.startsWith("download:")) {
                return (es ? "Descargando " : "Downloading ") + toolName(job.detail.substring(9))
                        + ": " + (job.done >> 20) + " / " + (job.total >> 20) + " MB";
            }
            // 7 is the length of "unpack:", leaving the tool id.
            if (job.detail.startsWith("unpack:")) {
                return (es ? "Preparando " : "Setting up ") + toolName(job.detail.substring(7));
            }
            return label;
        }
        // Counts appear only once a total is known; recompile counts functions and compile counts
        // files.
        if (job.total > 0 && (job.stage.equals("recompile") || job.stage.equals("compile"))) {
            return label + ": " + job.done + " / " + job.total
                    + (job.stage.equals("recompile") ? (es ? " funciones" : " functions") : (es ? " archivos" : " files"));
        }
        return label;
    }

    private static String toolName(String which) {
        // python and zig get their version from BuilderTools; any other id is shown as it is.
        if (which.equals("python")) return "Python " + BuilderTools.PYTHON.version;
        if (which.equals("zig")) return "Zig " + BuilderTools.ZIG.version;
        return which;
    }

    static String minutes(long millis, boolean es) {
        // Both parts are clamped at 0, so a negative duration reads "0 s". Example: 125000 ms
        // gives m = 2 and s = 5, so "2 min 05 s"; 45000 ms gives "45 s".
        long m = Math.max(0, millis / 60_000);
        long s = Math.max(0, (millis / 1_000) % 60);
        return m > 0 ? String.format(Locale.ROOT, "%d min %02d s", m, s) : s + " s";
    }

    /** What went wrong and what to do about it, for a failure reason. */
    static String failure(String reason, String detail, boolean es) {
        // Several reasons share one message, and any reason not listed gets the generic try-again
        // text.
        switch (reason) {
            case "compile": case "link": case "recompile": case "shaders":
                return es ? "La herramienta falló al crear el código. Vuelve a intentarlo (sigue desde donde quedó); si vuelve a fallar, comparte el registro de la creación."
                        : "The tool failed while building the code. Try again (it goes on from where it stopped); if it fails again, share the build's log.";
            case "space":
                return es ? "No hay espacio suficiente en el teléfono. Libera espacio (hace falta alrededor de 1 GB mientras se crea) y vuelve a intentarlo: sigue desde donde quedó."
                        : "There isn't enough free space on the phone. Free some (it needs about 1 GB while it builds) and try again: it goes on from where it stopped.";
            case "memory":
                return es ? "El teléfono se quedó sin memoria. Cierra las demás apps y vuelve a intentarlo: sigue desde donde quedó."
                        : "The phone ran out of memory. Close the other apps and try again: it goes on from where it stopped.";
            case "tools":
                return es ? "Las herramientas de esta versión de la app no coinciden con la app. Instala la app de nuevo desde la página oficial."
                        : "This version of the app's tools don't match the app. Install the app again from the official page.";
            case "download":
                return es ? "No se pudieron descargar las herramientas. Revisa la conexión a internet y vuelve a intentarlo: la descarga sigue desde donde quedó."
                        : "The tools couldn't be downloaded. Check the internet connection and try again: the download goes on from where it stopped.";
            case "install":
                return es ? "No se pudo copiar la librería a la carpeta del juego. Revisa el espacio y el acceso a la carpeta."
                        : "The library couldn't be copied to the game's folder. Check the space and the access to the folder.";
            case "dest":
                return es ? "No se puede escribir en la carpeta del juego. Elige una carpeta en la memoria del teléfono o en la tarjeta SD a la que el juego tenga acceso."
                        : "The game's folder can't be written. Choose a folder in the phone's storage or on an SD card the game has access to.";
            case "version": case "mods": case "extract":
                return es ? "Tus archivos del juego no son los que hacen falta: el juego y la actualización 1.3.0 de América (o 1.1.0 de Europa), descifrados, de tu propia copia. Si usas un mod de código, tiene que ser para esa versión."
                        : "Your game files aren't the ones needed: the game and its USA 1.3.0 update (or the European 1.1.0), decrypted, from your own copy. A code mod has to be for that version.";
            default:
                return es ? "La creación se detuvo. Vuelve a intentarlo: sigue desde donde quedó."
                        : "The build stopped. Try again: it goes on from where it stopped.";
        }
    }
}
