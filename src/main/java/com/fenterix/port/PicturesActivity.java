/*
 * Lists the pictures in the layout profiles' images folder and lets the player add or remove them.
 * onCreate builds the screen and calls refresh, which rebuilds the list from disk. "Add pictures"
 * opens openBrowser, a dialog that rebuilds itself for each folder it visits. Picking a file
 * closes the dialog and calls start, which decodes, shrinks and writes the picture as PNG on a
 * background thread, then returns to the UI thread to report and refresh. The busy flag is set and
 * cleared only on the UI thread, and while it is set the Add, Back, Remove and browser actions do
 * nothing.
 */
package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * "Button pictures": copy the player's own images into the layout profiles'
 * "images" folder, so the layout editor can put them on the touch buttons.
 *
 * Images are picked with an in-app file browser over the
 * {@link FolderBrowser} roots, then decoded, downscaled to at most 256 px a
 * side and written as PNG.
 */
public class PicturesActivity extends Activity {

    /**
     * Used only for the log line written when a copy fails.
     */
    private static final String TAG = "MH4U";

    /** Longest side a copied picture may keep; bigger pictures are downscaled. */
    private static final int SIDE = 256;

    /**
     * Read once in onCreate from Look.es(); it picks Spanish or English for every label and
     * message, including the error texts built on the copy thread.
     */
    private boolean es;
    /**
     * Disabled when a copy starts and enabled again on the UI thread when it ends.
     */
    private Button add;
    private TextView status;
    /**
     * Emptied and refilled by each refresh call.
     */
    private LinearLayout list;
    /**
     * The picker dialog on screen; openBrowser dismisses the old one before it builds a
     * replacement.
     */
    private Dialog browser;
    /** Set while the background copy runs; the file browser stays away then. */
    private boolean busy;

    /** The folder the editor lists and this screen fills. */
    static File folder(Activity a) {
        // When SaveFolder.chosen gives null, the app home is used instead; either way the result
        // is <base>/layout profiles/images, and the folder may not exist yet.
        File chosen = SaveFolder.chosen(a);
        File root = chosen != null
                ? new File(chosen, "layout profiles")
                : new File(AppHome.home(a), "layout profiles");
        return new File(root, "images");
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Don't sleep mid-copy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        es = Look.es();

        // The main panel; at the end of onCreate it is centred inside a scrolling frame.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Look.dp(this, 20);
        root.setPadding(pad, Look.dp(this, 14), pad, Look.dp(this, 16));
        root.setBackground(Look.plate(this, Look.WINE, 6));

        TextView title = Look.text(this, es ? "IMÁGENES DE LOS BOTONES" : "BUTTON PICTURES", 20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView blurb = Look.text(this, es
                ? "Imágenes tuyas para los botones táctiles: PNG, JPG o WebP. Cada una se "
                + "copia, de 256 píxeles por lado como mucho, a la carpeta de los perfiles "
                + "de diseño; después elígela en el editor de diseño con Imagen. Lo que "
                + "agregues es tu responsabilidad."
                : "Pictures of your own for the touch buttons: PNG, JPG or WebP. Each one is "
                + "copied, at most 256 pixels a side, into the layout profiles' folder; then "
                + "pick it in the layout editor with Picture. What you add is your own "
                + "responsibility.", 14, Look.CREAM, false);
        blurb.setPadding(0, Look.dp(this, 10), 0, Look.dp(this, 6));
        root.addView(blurb);

        // The path is computed once here and is not updated later.
        TextView where = Look.text(this, (es ? "Carpeta: " : "Folder: ")
                + folder(this).getAbsolutePath(), 13, Look.GOLD, false);
        where.setPadding(0, 0, 0, Look.dp(this, 10));
        root.addView(where);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        status = Look.text(this, "", 14, Look.GOLD, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, Look.dp(this, 8), 0, 0);
        root.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, Look.dp(this, 12), 0, 0);
        add = Look.button(this, es ? "Agregar imágenes" : "Add pictures", true);
        // A null start makes the browser open at the first storage root.
        add.setOnClickListener(v -> openBrowser(null));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Look.dp(this, 200), Look.dp(this, 46));
        bp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        buttons.addView(add, bp);
        Button ok = Look.button(this, es ? "Volver al juego" : "Back to the game", false);
        // Taps are ignored while a copy runs, so the screen stays until the copy's result is
        // shown.
        ok.setOnClickListener(v -> { if (!busy) finish(); });
        buttons.addView(ok, new LinearLayout.LayoutParams(bp));
        root.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Look.PANEL);
        scroll.setFillViewport(true);
        LinearLayout centered = new LinearLayout(this);
        centered.setGravity(Gravity.CENTER);
        centered.setPadding(Look.dp(this, 32), Look.dp(this, 10), Look.dp(this, 32), Look.dp(this, 10));
        // Subtracts the 32dp side padding of the centring frame on both sides; for example, a 1080
        // px screen at 3x density gives 1080 − 192 = 888 px, which is less than 640dp (1920 px),
        // so the panel is 888 px wide.
        int screen = getResources().getDisplayMetrics().widthPixels - Look.dp(this, 64);
        centered.addView(root, new LinearLayout.LayoutParams(
                Math.min(Look.dp(this, 640), screen), LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(centered);
        setContentView(scroll);
        refresh();
    }

    /**
     * The bad flag only changes the colour, to the alert colour instead of gold.
     */
    private void say(String what, boolean bad) {
        status.setText(what);
        status.setTextColor(bad ? Look.ALERT : Look.GOLD);
    }

    /** What the folder holds right now, with each one's name on a row and a remove button. */
    private void refresh() {
        list.removeAllViews();
        // listFiles gives null when the folder is missing or unreadable; that case and an empty
        // folder both show "(none yet)". Leftover "name.png.part" files fail the extension test
        // and are not listed.
        File[] files = folder(this).listFiles(
                f -> f.isFile() && !f.getName().startsWith(".") && picture(f));
        if (files == null || files.length == 0) {
            TextView none = Look.text(this, es ? "(ninguna todavía)" : "(none yet)", 13, Look.CREAM, false);
            none.setGravity(Gravity.CENTER);
            list.addView(none);
            return;
        }
        // Sorted by name, ignoring case.
        Arrays.sort(files, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        for (File f : files) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Thumbnail decoded at a quarter of the picture's size.
            ImageView thumb = new ImageView(this);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // When decoding fails, the row keeps an empty thumbnail instead of being skipped.
            if (bm != null) thumb.setImageBitmap(bm);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(Look.dp(this, 40), Look.dp(this, 40));
            tp.setMargins(0, 0, Look.dp(this, 10), 0);
            row.addView(thumb, tp);
            TextView name = Look.text(this, f.getName(), 14, Look.CREAM, false);
            name.setSingleLine(true);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button del = Look.button(this, es ? "Quitar" : "Remove", false);
            // The file for each row is captured at build time. A failed delete shows an alert, and
            // the list is rebuilt either way.
            del.setOnClickListener(v -> {
                if (busy) return;
                if (!f.delete()) say(es ? "No se pudo quitar." : "It couldn't be removed.", true);
                refresh();
            });
            row.addView(del, new LinearLayout.LayoutParams(Look.dp(this, 100), Look.dp(this, 42)));
            list.addView(row, wide(ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The image file types the copy understands (before decoding proves them). */
    private static boolean picture(File f) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".webp") || n.endsWith(".bmp") || n.endsWith(".gif");
    }

    /**
     * Full width at the given height, with 3dp above and below.
     */
    private LinearLayout.LayoutParams wide(int height) {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        lp.setMargins(0, Look.dp(this, 3), 0, Look.dp(this, 3));
        return lp;
    }

    // ------------------------------------------------------------------
    // The picker
    // ------------------------------------------------------------------

    private void openBrowser(File start) {
        // Every navigation comes through here, so each step closes the old dialog and shows a new
        // one.
        if (busy) return;
        if (browser != null) browser.dismiss();
        // roots.get(0) is read below, so this list must hold at least one root.
        List<File> roots = FolderBrowser.roots(this, false);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Look.plate(this, Look.PANEL, 8));
        int pad = Look.dp(this, 12);
        panel.setPadding(pad, pad, pad, pad);
        TextView title = Look.text(this, es ? "ELIGE UNA IMAGEN" : "CHOOSE A PICTURE", 16, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER);
        // A null start or one that is not a directory falls back to the first root.
        File current = (start != null && start.isDirectory()) ? start : roots.get(0);
        File active = roots.get(0);
        // The loop does not stop at the first match, so when several roots prefix the current
        // path, the last one in the list becomes the highlighted tab.
        for (File r : roots) if (current.getAbsolutePath().startsWith(r.getAbsolutePath())) active = r;
        for (int i = 0; i < roots.size(); i++) {
            File r = roots.get(i);
            // Only the first root is called phone storage; every other root is labelled SD card.
            String name = i == 0 ? (es ? "Memoria interna" : "Phone storage") : (es ? "Tarjeta SD" : "SD card");
            Button tab = Look.button(this, name, r.equals(active));
            // A tab always reopens the browser at the top of its root.
            tab.setOnClickListener(v -> openBrowser(r));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(this, 40));
            tp.setMargins(Look.dp(this, 4), Look.dp(this, 6), Look.dp(this, 4), Look.dp(this, 4));
            tabs.addView(tab, tp);
        }
        panel.addView(tabs);

        // The crumb is the current path with the active root's prefix removed; with root
        // /storage/emulated/0 and current /storage/emulated/0/DCIM it shows "/DCIM", and at the
        // root itself it shows "/".
        String rel = current.getAbsolutePath().substring(active.getAbsolutePath().length());
        TextView crumb = Look.text(this, rel.isEmpty() ? "/" : rel, 13, Look.CREAM, false);
        crumb.setPadding(Look.dp(this, 4), Look.dp(this, 2), Look.dp(this, 4), Look.dp(this, 6));
        panel.addView(crumb);

        LinearLayout listing = new LinearLayout(this);
        listing.setOrientation(LinearLayout.VERTICAL);
        // Up appears only below the active root, so it cannot climb above the root.
        if (!current.equals(active)) {
            Button up = Look.button(this, "⬑  " + (es ? "Subir" : "Up"), false);
            up.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            File p = current;
            up.setOnClickListener(v -> openBrowser(p.getParentFile()));
            listing.addView(up, wide(Look.dp(this, 42)));
        }
        // Hidden entries are dropped; folders are kept, and files are kept only when they have a
        // picture extension.
        File[] contents = current.listFiles(f ->
                !f.getName().startsWith(".") && (f.isDirectory() || picture(f)));
        if (contents != null) {
            // Folders come before files, and each group is sorted by name, ignoring case.
            Arrays.sort(contents, (x, y) -> x.isDirectory() != y.isDirectory()
                    ? (x.isDirectory() ? -1 : 1)
                    : x.getName().compareToIgnoreCase(y.getName()));
            for (File f : contents) {
                boolean dir = f.isDirectory();
                Button b = Look.button(this, (dir ? "▸  " : "◆  ") + f.getName(), !dir);
                b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                b.setOnClickListener(v -> {
                    // A folder reopens the browser inside it; a file closes the dialog and starts
                    // the copy.
                    if (dir) openBrowser(f);
                    else { browser.dismiss(); start(f); }
                });
                listing.addView(b, wide(Look.dp(this, 42)));
            }
        }
        // An unreadable folder (null) and an empty one both show "(empty)".
        if (contents == null || contents.length == 0) {
            TextView empty = Look.text(this, es ? "(vacío)" : "(empty)", 13, Look.CREAM, false);
            empty.setPadding(Look.dp(this, 6), Look.dp(this, 8), Look.dp(this, 6), Look.dp(this, 8));
            listing.addView(empty);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(listing);
        // Zero height with weight 1 lets the listing take whatever space is left between the
        // header and the Cancel row.
        panel.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button cancel = Look.button(this, es ? "Cancelar" : "Cancel", false);
        cancel.setOnClickListener(v -> browser.dismiss());
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, Look.dp(this, 8), 0, 0);
        row.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(this, 44)));
        panel.addView(row);

        browser = new Dialog(this);
        browser.requestWindowFeature(Window.FEATURE_NO_TITLE);
        browser.setContentView(panel);
        Window w = browser.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The width is the smaller of 640dp and 92% of the screen width; the height is 92% of
            // the screen height.
            w.setLayout(Math.min(Look.dp(this, 640), (int) (dm.widthPixels * 0.92f)),
                    (int) (dm.heightPixels * 0.92f));
        }
        browser.show();
    }

    // ------------------------------------------------------------------
    // The copy
    // ------------------------------------------------------------------

    /** "torta al pastor!.PNG" -> "torta_al_pastor_.png" — stable, filesystem-safe. */
    private static String safeName(String original) {
        // First a known picture extension is removed, ignoring case, then each run of characters
        // outside letters, digits, ".", "_" and "-" becomes one "_". For example, "torta al
        // pastor!.PNG" becomes "torta al pastor!" and then "torta_al_pastor_".
        String base = original.replaceAll("(?i)\\.(png|jpe?g|webp|bmp|gif)$", "")
                .replaceAll("[^A-Za-z0-9._-]+", "_");
        // Cut to 40 characters before ".png" is added.
        if (base.length() > 40) base = base.substring(0, 40);
        // A name starting with "." would be hidden by refresh()'s filter, so it gets a prefix:
        // ".png" becomes "picture.png" and ".x.jpg" becomes "picture.x.png". An empty base also
        // gets the prefix.
        if (base.isEmpty() || base.startsWith(".")) base = "picture" + base;
        return base + ".png";
    }

    private void start(File src) {
        // Set on the UI thread before the worker starts, so a second tap cannot start another
        // copy.
        busy = true;
        add.setEnabled(false);
        say(es ? "Copiando…" : "Copying…", false);
        new Thread(() -> {
            String saved = null, error = null;
            try {
                // Downscale while decoding, so a phone photo never fills RAM whole.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Only the size is read here; for a file the decoder can't read, outWidth and
                // outHeight come back non-positive and the next check rejects it.
                BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
                int side = Math.max(bounds.outWidth, bounds.outHeight);
                if (side <= 0) throw new IOException(es ? "no es una imagen que el teléfono lea" : "it isn't a picture the phone can read");
                int sample = 1;
                while (side / (sample * 2) >= SIDE) sample *= 2;
                BitmapFactory.Options sized = new BitmapFactory.Options();
                sized.inSampleSize = sample;
                Bitmap img = BitmapFactory.decodeFile(src.getAbsolutePath(), sized);
                if (img == null) throw new IOException(es ? "no se pudo leer" : "it couldn't be read");
                // shrink is capped at 1, so small pictures are never enlarged. A 500×250 decode
                // gives 0.512 and becomes 256×128; Math.max(1, …) keeps a very thin picture at
                // least 1 pixel wide or high.
                float shrink = Math.min(1f, SIDE / (float) Math.max(img.getWidth(), img.getHeight()));
                if (shrink < 1f) img = Bitmap.createScaledBitmap(img,
                        Math.max(1, Math.round(img.getWidth() * shrink)),
                        Math.max(1, Math.round(img.getHeight() * shrink)), true);

                File f = folder(this);
                if (!f.isDirectory() && !f.mkdirs()) throw new IOException((es ? "no se pudo crear " : "can't make ") + f.getAbsolutePath());
                // Different sources that clean to the same name share one target, so the newer
                // copy replaces the older.
                String name = safeName(src.getName());
                File out = new File(f, name);
                // Write beside the target and rename, so a half-written file can
                // never sit under the final name.
                File part = new File(f, name + ".part");
                try (OutputStream s = new FileOutputStream(part)) {
                    // PNG is lossless, so the quality value of 100 has no effect here.
                    if (!img.compress(Bitmap.CompressFormat.PNG, 100, s))
                        throw new IOException("PNG");
                }
                //noinspection ResultOfMethodCallIgnored
                out.delete();
                if (!part.renameTo(out))
                    throw new IOException((es ? "no se pudo escribir " : "can't write ") + name);
                saved = name;
            } catch (Exception e) {
                Log.e(TAG, "pictures: " + e);
                // The message is the localized text from the IOExceptions above, "PNG" when
                // compression fails, or whatever text another exception carries.
                error = e.getMessage();
            }
            // Copied into effectively final locals so the UI lambda can read them.
            String fSaved = saved, fError = error;
            // All view and flag changes happen back on the UI thread: clear busy, re-enable Add,
            // report, and reload the list.
            runOnUiThread(() -> {
                busy = false;
                add.setEnabled(true);
                if (fSaved != null)
                    say((es ? "Listo: " : "Done: ") + fSaved
                            + (es ? ". Elígela en el editor con Imagen."
                                  : ". Pick it in the editor with Picture."), false);
                else
                    say((es ? "No se pudo: " : "It couldn't be done: ") + fError, true);
                refresh();
            });
        }).start();
    }
}
