/*
 * Lets the user either export the newest profile .zip from the app's profile_export folder into a
 * folder picked through the system document picker, or import a picked .zip by copying it to
 * profile_import.zip in the app's home folder. The importing flag is read once from the launching
 * intent's "import" extra and chooses the texts, the kind of picker and which copy runs. onCreate
 * builds the whole screen in code, and the main button calls pick. The picker's answer arrives in
 * onActivityResult, which runs sendOut or bringIn on a background thread and posts the outcome
 * back to the UI thread through say.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import java.io.OutputStream;

/**
 * Exports the profile's .zip into a folder the user picks, or imports a picked .zip
 * for the game to read.
 */
public class ProfileZipActivity extends Activity {

    private static final String TAG = "MH4U";
    /**
     * Request code for the picker; onActivityResult ignores any result that carries a different
     * code.
     */
    private static final int PICK = 1;
    /** Largest .zip accepted on import (160 MiB). */
    private static final long MAX_IMPORT = 160L << 20;
    /**
     * Shared palette: EDGE outlines every plate, ALERT colours failure messages in say, and GOLD
     * versus CREAM separates the primary button from the plain one.
     */
    private static final int WINE = Color.rgb(38, 18, 14), PANEL = Color.rgb(26, 12, 9), CREAM = Color.rgb(240, 228, 200), GOLD = Color.rgb(226, 182, 92), BRONZE = Color.rgb(62, 38, 22), EDGE = Color.rgb(196, 150, 70), ALERT = Color.rgb(255, 150, 120);

    /**
     * Converts dp to pixels for the current display and truncates the float result toward zero, so
     * 2 dp at density 1.5 gives 3 px and 1 dp at density 0.75 gives 0.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * The size is in sp, so the text follows the user's font scale.
     */
    private TextView text(String words, int sp, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(words);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Each call builds a new drawable, so the outer box (WINE) and every button (BRONZE) get their
     * own.
     */
    private GradientDrawable plate(int fill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(dpToPx(2), EDGE);
        shape.setCornerRadius(dpToPx(6));
        return shape;
    }

    /**
     * warm marks the primary action with bold gold text; otherwise the text is regular cream.
     */
    private Button button(String words, boolean warm) {
        Button button = new Button(this);
        button.setText(words);
        button.setAllCaps(false);
        button.setTextColor(warm ? GOLD : CREAM);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (warm) button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(plate(BRONZE));
        return button;
    }

    /** The newest .zip in profile_export, or null if there is none. */
    private File made() {
        // listFiles returns null when the folder is missing or can't be listed, and made then
        // returns null.
        File[] files = new File(AppHome.home(this), "profile_export").listFiles();
        File newest = null;
        if (files != null) {
            for (File one : files) {
                // Only regular files whose names end in ".zip" count, and the match is
                // case-sensitive. The strict > keeps the first file listed when timestamps are
                // equal.
                if (one.isFile() && one.getName().endsWith(".zip")
                        && (newest == null || one.lastModified() > newest.lastModified())) newest = one;
            }
        }
        return newest;
    }

    /**
     * Both flags are set once in onCreate and later read by the worker thread and the UI
     * callbacks.
     */
    private boolean spanishUi, importing;
    private TextView status;
    private Button main;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        spanishUi = Look.es();
        // The default is false, so launching without the extra means export.
        importing = getIntent().getBooleanExtra("import", false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dpToPx(24), dpToPx(14), dpToPx(24), dpToPx(16));
        box.setBackground(plate(WINE));

        String heading = importing ? (spanishUi ? "IMPORTAR UN PERFIL" : "IMPORT A PROFILE")
                : (spanishUi ? "EXPORTAR UN PERFIL" : "EXPORT A PROFILE");
        TextView title = text(heading, 20, GOLD, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        String explain = importing
                ? (spanishUi ? "Elige un .zip hecho con Exportar. Se copia a la app y el perfil queda en el espacio que elegiste, con sus imágenes y sus botones combinados."
                : "Choose a .zip made with Export. It is copied into the app, and the profile goes into the slot you chose, with its pictures and combined buttons.")
                : (spanishUi ? "Elige una carpeta y ahí se copia el .zip con el perfil, sus imágenes y sus botones combinados. Con Importar lo pones en otro espacio o en otro teléfono o PC."
                : "Choose a folder and the .zip with the profile, its pictures and its combined buttons is copied there. Import puts it in another slot, or on another phone or PC.");
        TextView blurb = text(explain, 14, CREAM, false);
        blurb.setPadding(0, dpToPx(10), 0, dpToPx(10));
        blurb.setLineSpacing(dpToPx(1), 1f);
        box.addView(blurb);

        status = text("", 14, GOLD, true);
        status.setGravity(Gravity.CENTER);
        box.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dpToPx(12), 0, 0);
        String choose = importing ? (spanishUi ? "Elegir un .zip" : "Choose a .zip")
                : (spanishUi ? "Elegir carpeta" : "Choose a folder");
        main = button(choose, true);
        main.setOnClickListener(v -> pick());
        // Both buttons share this 190×46 dp size; the close button gets a copy, so it reuses the
        // same margins.
        LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(dpToPx(190), dpToPx(46));
        wide.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        row.addView(main, wide);
        Button close = button(spanishUi ? "Cerrar" : "Close", false);
        close.setOnClickListener(v -> finish());
        row.addView(close, new LinearLayout.LayoutParams(wide));
        box.addView(row);

        ScrollView screenScroll = new ScrollView(this);
        screenScroll.setBackgroundColor(PANEL);
        screenScroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dpToPx(32), dpToPx(10), dpToPx(32), dpToPx(10));
        // The box is at most 600 dp wide but never wider than the screen minus the page's 32 dp
        // padding on each side. For example, at 1080 px wide and density 3 this gives 1080 − 192 =
        // 888 px against 1800 px, so 888 px wins.
        int screenWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(64);
        page.addView(box, new LinearLayout.LayoutParams(Math.min(dpToPx(600), screenWidth),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        screenScroll.addView(page);
        setContentView(screenScroll);

        // Export has nothing to send when profile_export holds no .zip, so the button is disabled
        // before the user can pick a folder. Import does not need an existing file.
        if (!importing && made() == null) {
            main.setEnabled(false);
            say(spanishUi ? "No se pudo preparar el .zip del perfil." : "The profile's .zip couldn't be made.", true);
        }
    }

    @SuppressWarnings("deprecation")
    private void pick() {
        // Export picks a folder to write into, Import picks the file to read.
        Intent chooser;
        if (importing) {
            chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooser.addCategory(Intent.CATEGORY_OPENABLE);
            chooser.setType("*/*");
            // With EXTRA_MIME_TYPES the base type must be the wildcard; the picker then offers
            // files labelled with any of these three types.
            chooser.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
        } else chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            // When no app handles the intent, the call throws ActivityNotFoundException, a
            // RuntimeException, which lands in the catch below.
            startActivityForResult(chooser, PICK);
        } catch (RuntimeException noPicker) {
            say(spanishUi ? "No hay ninguna app para elegir archivos." : "There is no app to choose files with.", true);
        }
    }

    /**
     * Touches views, so every caller must be on the UI thread; the worker reaches it only through
     * runOnUiThread.
     */
    private void say(String words, boolean bad) {
        status.setText(words);
        status.setTextColor(bad ? ALERT : GOLD);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int request, int result, Intent picked) {
        super.onActivityResult(request, result, picked);
        // A cancelled picker or an empty result leaves the screen as it was, with the button still
        // enabled.
        if (request != PICK || result != RESULT_OK || picked == null
                || picked.getData() == null) return;
        Uri chosen = picked.getData();
        // Disabled so a second pick can't start a parallel copy before the worker reports back.
        main.setEnabled(false);
        say(spanishUi ? "Copiando…" : "Copying…", false);
        new Thread(() -> {
            String done = null;
            String failed = null;
            try {
                // On success the worker gets back a file name; on failure it keeps only the
                // exception's message for the status line.
                done = importing ? bringIn(chosen) : sendOut(chosen);
            } catch (IOException | RuntimeException problem) {
                Log.e(TAG, "profile zip: " + problem);
                failed = problem.getMessage();
            }
            // Copied into final locals because the UI lambda can only capture effectively final
            // variables.
            final String ended = done, problem = failed;
            runOnUiThread(() -> {
                main.setEnabled(true);
                // A successful import closes the screen. A successful export stays open and shows
                // the file name.
                if (ended != null && importing) {
                    finish();
                } else if (ended != null) {
                    say((spanishUi ? "Listo: " : "Done: ") + ended, false);
                } else {
                    say((spanishUi ? "No se pudo copiar: " : "Could not copy it: ") + problem, true);
                }
            });
        }).start();
    }

    /** Bytes moved, nothing opened whole in memory. */
    private String sendOut(Uri folder) throws IOException {
        File source = made();
        if (source == null) throw new IOException(spanishUi ? "no hay .zip" : "no .zip");
        ContentResolver resolver = getContentResolver();
        // The tree URI from ACTION_OPEN_DOCUMENT_TREE must be turned into the document URI of the
        // tree's root before a child can be created in it.
        Uri tree = DocumentsContract.buildDocumentUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));
        // Creates a new file in the root of the chosen folder, using the source's name and the zip
        // MIME type.
        Uri created = DocumentsContract.createDocument(resolver, tree, "application/zip", source.getName());
        if (created == null) throw new IOException(spanishUi ? "esa carpeta no admite archivos nuevos" : "that folder takes no new files");
        long sent = 0;
        try (FileInputStream in = new FileInputStream(source);
             OutputStream out = resolver.openOutputStream(created)) {
            if (out == null) throw new IOException(source.getName());
            byte[] buffer = new byte[65536];
            int read;
            // read returns −1 at end of file; the > 0 test also stops on a zero-byte read. The
            // count feeds the length check below.
            while ((read = in.read(buffer)) > 0) { out.write(buffer, 0, read); sent += read; }
        }
        if (sent != source.length()) throw new IOException(source.getName()); // a short copy is no good
        Log.i(TAG, "profile zip: " + source.getName() + " exported");
        return source.getName();
    }

    /** Copies the picked .zip to profile_import.zip for the game to import; it is not unpacked
     * here. The copy goes to a .part file first and is renamed only once complete, and
     * anything larger than MAX_IMPORT is refused. */
    private String bringIn(Uri file) throws IOException {
        File folder = AppHome.home(this);
        // The copy is written here first, so profile_import.zip never holds a half-written file.
        File pending = new File(folder, "profile_import.zip.part");
        File target = new File(folder, "profile_import.zip");
        long taken = 0;
        try (InputStream in = getContentResolver().openInputStream(file);
             OutputStream out = new FileOutputStream(pending)) {
            if (in == null) throw new IOException("?");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // The total is checked before the chunk is written, so an oversized file stops as
                // soon as it passes 167,772,160 bytes. A file of exactly that size is still
                // accepted.
                taken += read;
                if (taken > MAX_IMPORT) throw new IOException(spanishUi ? "es demasiado grande para ser un perfil"
                        : "too big to be a profile");
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            pending.delete();
            throw e;
        }
        if (!pending.renameTo(target)) { // the old zip goes only with the new one in hand
            pending.delete();
            throw new IOException("profile_import.zip");
        }
        Log.i(TAG, "profile zip: " + taken + " bytes in for the game to import");
        // Returns the fixed name profile_import.zip, not the picked file's name; onActivityResult
        // only checks it for non-null before finishing.
        return target.getName();
    }
}
