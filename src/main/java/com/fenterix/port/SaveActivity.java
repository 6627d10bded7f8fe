/*
 * Exports the save in use into a new folder the player picks, or imports a save from a picked
 * folder. The importing flag is read once from the launching intent's "import" extra, as in
 * ProfileZipActivity. The screen is built in code with Look, and folders are picked with
 * FolderBrowser. An export copies the save with SaveFolder.copySave, so the new folder keeps
 * SaveFolder's layout. An import is only staged in home/save_import and the game restarts; the
 * static applyPending(), run by SaveFolderActivity.gate() at every start, backs up the save in use,
 * copies the staged one in and then applies the event quests staged by ExtraImportActivity.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Exporta la partida en uso a una carpeta nueva, o importa una partida de otra carpeta.
 */
public class SaveActivity extends Activity {

    private static final String TAG = "MH4U";

    /**
     * Both flags are set once in onCreate and read by the worker threads and the UI callbacks.
     */
    private boolean spanish, importing;
    private TextView status;
    private Button main;

    /** Where an import waits for the next start; the "ready" file in it marks it complete. */
    private static File stagedDir(Context context) {
        return new File(AppHome.home(context), "save_import");
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        spanish = Look.es();
        // The default is false, so launching without the extra means export.
        importing = getIntent().getBooleanExtra("import", false);
        int u = Look.dp(this, 14);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(2 * u, Look.dp(this, 8), 2 * u, Look.dp(this, 6));

        TextView title = Look.text(this, importing
                ? (spanish ? "IMPORTAR PARTIDA" : "IMPORT SAVE")
                : (spanish ? "EXPORTAR PARTIDA" : "EXPORT SAVE"), 20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        String intro = importing
                ? (spanish ? "Elige la carpeta de una partida, la que hizo Exportar partida. La partida que usas ahora queda guardada en una copia, en save_backups, y el juego se reinicia para usar la importada."
                : "Choose a save's folder, the one Export save made. The save you use now is kept in a copy, in save_backups, and the game restarts to use the imported one.")
                : (spanish ? "Elige una carpeta: tu partida se copia ahí, en una carpeta nueva llamada " + SaveFolder.SUB
                + ", con tus cazadores, tarjetas de gremio, misiones de evento y Felyne. Con Importar partida o con Carpeta de partidas la usas en otro teléfono o en otra copia del juego."
                : "Choose a folder: your save is copied there, into a new folder named " + SaveFolder.SUB
                + ", with your hunters, guild cards, event quests and Palico. Import save or Save folder takes it to another phone or another copy of the game.");
        TextView introView = Look.text(this, intro, 14, Look.CREAM, false);
        introView.setGravity(Gravity.CENTER);
        introView.setPadding(0, Look.dp(this, 2), 0, Look.dp(this, 8));
        page.addView(introView);

        SaveFolder.Info active = SaveFolder.describe(SaveFolder.active(this));
        TextView now = Look.text(this, (spanish ? "Ahora: " : "Now: ")
                + SaveFolder.line(active, spanish), 14, Look.GOLD, true);
        now.setGravity(Gravity.CENTER);
        page.addView(now);

        // Only the text page scrolls; the status line and the buttons stay visible below it.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Look.WINE);
        screen.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = Look.text(this, "", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(2 * u, Look.dp(this, 4), 2 * u, Look.dp(this, 4));
        status.setVisibility(View.GONE);
        screen.addView(status);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, 0, 0, Look.dp(this, 10));
        main = Look.button(this, spanish ? "Elegir carpeta" : "Choose a folder", true);
        main.setOnClickListener(v -> browse());
        LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(this, 46));
        wide.setMargins(Look.dp(this, 6), 0, Look.dp(this, 6), 0);
        actions.addView(main, wide);
        Button close = Look.button(this, spanish ? "Cerrar" : "Close", false);
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams fixed = new LinearLayout.LayoutParams(Look.dp(this, 120), Look.dp(this, 46));
        fixed.setMargins(Look.dp(this, 6), 0, Look.dp(this, 6), 0);
        actions.addView(close, fixed);
        screen.addView(actions);

        screen.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(screen);

        // Export has nothing to copy without a save, so the button is disabled before a folder
        // can be picked. Import does not need a save in use.
        if (!importing && !active.valid) {
            main.setEnabled(false);
            say(spanish ? "Todavía no hay ninguna partida que exportar." : "There is no save to export yet.", true);
        }
        main.requestFocus();
    }

    /** Touches views, so it runs on the UI thread only. */
    private void say(String text, boolean alert) {
        status.setTextColor(alert ? Look.ALERT : Look.GOLD);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    /** Paths under the primary storage are shown relative to it, as SaveFolderActivity does. */
    private static String shown(File folder) {
        String path = folder.getAbsolutePath();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.startsWith(storage + "/") ? path.substring(storage.length() + 1) : path;
    }

    /** Abre el explorador de carpetas: donde exportar, o de donde importar. */
    private void browse() {
        // Export writes, so only writable volumes are offered; import only reads.
        if (importing)
            FolderBrowser.open(this, null,
                    spanish ? "ELIGE LA CARPETA DE LA PARTIDA" : "CHOOSE THE SAVE'S FOLDER",
                    SaveFolder::holdsSave,
                    (folder, holds) -> holds
                            ? (spanish ? "✓ Aquí hay una partida." : "✓ There is a save here.")
                            : (spanish ? "Entra a la carpeta que hizo Exportar partida."
                            : "Go into the folder Export save made."),
                    this::picked, null, false);
        else
            FolderBrowser.open(this, null,
                    spanish ? "ELIGE DÓNDE EXPORTAR TU PARTIDA" : "CHOOSE WHERE TO EXPORT YOUR SAVE",
                    SaveFolder::holdsSave,
                    (folder, holds) -> spanish
                            ? "Tu partida se copia en una carpeta nueva, " + SaveFolder.SUB + ", que se crea aquí."
                            : "Your save is copied into a new folder, " + SaveFolder.SUB + ", made here.",
                    this::export, null, true);
    }

    /**
     * The save in use is copied into a new folder inside the picked one: SUB, or SUB 2, SUB 3...
     * when that name is taken, so nothing there is overwritten.
     */
    private void export(File picked) {
        String refused = SaveFolder.refusal(this, picked, spanish);
        if (refused != null) {
            say(refused, true);
            return;
        }
        File dest = new File(picked, SaveFolder.SUB);
        for (int n = 2; dest.exists(); n++)
            dest = new File(picked, SaveFolder.SUB + " " + n);
        final File into = dest;
        // Disabled so a second pick can't start a parallel copy before the worker reports back.
        main.setEnabled(false);
        say(spanish ? "Copiando…" : "Copying…", false);
        new Thread(() -> {
            String failed = null;
            try {
                SaveFolder.copySave(SaveFolder.active(this), into);
                Log.i(TAG, "save export: " + into);
            } catch (IOException e) {
                Log.e(TAG, "save export: " + e.getMessage());
                // The folder is new, so a half-made copy is removed whole.
                deleteTree(into);
                failed = e.getMessage();
            }
            final String problem = failed;
            runOnUiThread(() -> {
                main.setEnabled(true);
                if (problem == null)
                    say((spanish ? "Listo: tu partida está en " : "Done: your save is in ") + shown(into), false);
                else
                    say((spanish ? "No se pudo copiar: " : "Could not copy it: ") + problem, true);
            });
        }, "save-export").start();
    }

    /** Both saves are described for the player, who confirms before anything is copied. */
    private void picked(File folder) {
        if (!SaveFolder.holdsSave(folder)) {
            say(spanish ? "En esa carpeta no hay ninguna partida. Elige la que hizo Exportar partida."
                    : "There is no save in that folder. Choose the one Export save made.", true);
            return;
        }
        File from = SaveFolder.resolve(folder);
        SaveFolder.Info fromInfo = SaveFolder.describe(from);
        SaveFolder.Info activeInfo = SaveFolder.describe(SaveFolder.active(this));
        Look.notice(this,
                spanish ? "IMPORTAR ESTA PARTIDA" : "IMPORT THIS SAVE",
                (spanish ? "En la carpeta: " : "In the folder: ") + SaveFolder.line(fromInfo, spanish) + "\n"
                        + (spanish ? "En uso ahora: " : "In use now: ") + SaveFolder.line(activeInfo, spanish) + "\n\n"
                        + (spanish ? "La que usas ahora queda guardada en una copia, en save_backups. El juego se reinicia: guarda antes lo que no quieras perder."
                        : "The one in use now is kept in a copy, in save_backups. The game restarts: save first if you have progress to keep."),
                new Look.Choice(spanish ? "Importar y reiniciar" : "Import and restart", true, () -> stage(from)),
                new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
    }

    /** Aparca la partida en save_import y reinicia, para que applyPending la use antes de cargar el juego. */
    private void stage(File from) {
        main.setEnabled(false);
        say(spanish ? "Copiando…" : "Copying…", false);
        new Thread(() -> {
            File staged = stagedDir(this);
            String failed = null;
            try {
                // Leftovers of an earlier staging are cleared, so only this save can be applied.
                deleteTree(staged);
                SaveFolder.copySave(from, staged);
                // The mark goes last and holds where the save came from, for save_import.txt.
                if (!writeBytes(new File(staged, "ready"), from.getAbsolutePath().getBytes(StandardCharsets.UTF_8)))
                    throw new IOException("couldn't write " + staged + "/ready");
                Log.i(TAG, "save import: " + from + " staged");
            } catch (IOException e) {
                Log.e(TAG, "save import: " + e.getMessage());
                deleteTree(staged);
                failed = e.getMessage();
            }
            final String problem = failed;
            runOnUiThread(() -> {
                if (problem != null) {
                    main.setEnabled(true);
                    say(spanish ? "No se pudo copiar la partida (" + problem + "). No se cambió nada."
                            : "The save could not be copied (" + problem + "). Nothing was changed.", true);
                    return;
                }
                say(spanish ? "Reiniciando..." : "Restarting...", false);
                SaveFolderActivity.restart(this);
            });
        }, "save-import").start();
    }

    /**
     * Run by SaveFolderActivity.gate() at every start. With an import staged, the save in use is
     * backed up, the staged one copied over it, the import recorded in save_import.txt and the
     * staging removed, even on a failure, so a failed import is not retried at the next start.
     * The staged event quests are applied after that either way. Returns the notice's title and
     * body, or null when no import was staged.
     */
    static String[] applyPending(Activity activity) {
        boolean es = Look.es();
        File staged = stagedDir(activity);
        File ready = new File(staged, "ready");
        String[] result = null;
        if (ready.isFile()) {
            File to = SaveFolder.active(activity);
            SaveFolder.Info info = SaveFolder.describe(staged);
            File kept = null;
            String error = null;
            try {
                if (!info.valid)
                    throw new IOException(es ? "no hay partida en " + staged : "no save in " + staged);
                // Only a save is backed up, as SaveFolder.applyPending does.
                if (SaveFolder.describe(to).valid)
                    kept = SaveFolder.backup(activity, to, SaveFolder.chosen(activity) != null ? "folder" : "device");
                SaveFolder.copySave(staged, to);
                Log.i(TAG, "save import: " + AppHome.read(ready) + " now in " + to);
            } catch (IOException e) {
                Log.e(TAG, "save import: " + e.getMessage());
                error = e.getMessage();
            }
            AppHome.writeText(new File(AppHome.home(activity), "save_import.txt"),
                    "time=" + SaveFolder.when(System.currentTimeMillis()) + "\n"
                            + "from=" + AppHome.read(ready) + "\n"
                            + "into=" + to + "\n"
                            + "save=" + SaveFolder.line(info, false) + "\n"
                            + "backup=" + (kept != null ? kept : "") + "\n"
                            + (error != null ? "error=" + error + "\n" : ""));
            deleteTree(staged);
            result = error == null
                    ? new String[]{es ? "SE IMPORTÓ TU PARTIDA" : "YOUR SAVE WAS IMPORTED",
                    (es ? "El juego usa ahora la partida importada: " : "The game now uses the imported save: ")
                            + SaveFolder.line(info, es) + "."
                            + (kept == null ? "" : es ? " La que tenía queda guardada en una copia, en save_backups."
                            : " The one it had is kept in a copy, in save_backups.")}
                    : new String[]{es ? "NO SE IMPORTÓ LA PARTIDA" : "THE SAVE WASN'T IMPORTED",
                    (es ? "No se pudo importar: " : "It couldn't be imported: ") + error + "\n\n"
                            + (es ? "No se cambió nada: el juego usa la partida que tenía."
                            : "Nothing was changed: the game uses the save it had.")};
        }
        ExtraImportActivity.applyPending(activity);
        return result;
    }

    /** Depth first; a missing path or a failed delete is ignored. */
    static void deleteTree(File f) {
        SaveFolder.deleteTree(f);
    }

    /**
     * Writes through a temporary name and a rename, so the file is never left half-written. A
     * failure is logged and reported as false; nothing is thrown.
     */
    static boolean writeBytes(File f, byte[] b) {
        File part = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(b);
                out.getFD().sync();
            }
            // If the rename can't replace the file, the old one is deleted and the rename tried again.
            if (!part.renameTo(f) && !(f.delete() && part.renameTo(f)))
                throw new IOException("can't replace " + f.getName());
            return true;
        } catch (IOException e) {
            part.delete();
            Log.e(TAG, "writing " + f + ": " + e);
            return false;
        }
    }
}
