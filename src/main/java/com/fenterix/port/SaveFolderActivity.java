/*
 * Lets the player move the game's save to a folder of their choice or back to the game's own
 * folder, and checks that folder before the game starts. The screen is built in code. The pick
 * comes from an in-app folder browser or the system tree picker. Either way it goes through
 * picked() or backToOwn() and then commit(), which records a pending change through SaveFolder and
 * restarts the process. The static gate() runs on the next launch: it applies pending changes,
 * then loops through check() until SaveFolder reports no problem or the player takes a way out.
 */
package com.fenterix.port;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla para elegir dónde se guarda la partida, y comprobaciones de la carpeta
 * de partidas antes de arrancar el juego.
 */
public class SaveFolderActivity extends Activity {

    // Código de la petición de permisos de almacenamiento (antes de Android 11).
    private static final int ACCESS = 2;
    // Código del selector de carpetas del sistema.
    private static final int PICK = 1;

    // Indica que se llegó desde la barrera de arranque y hay que volver a ella.
    static final String EXTRA_GATE = "gate";
    /**
     * gate is read once from EXTRA_GATE and decides whether leaving goes back to the launch
     * activity. committed is set by commit() so that onResume() does not bounce to the gate while
     * the restart is under way. waitingAccess is set when the player is sent to system settings
     * for all-files access, so that onResume() can open the browser on return.
     */
    private boolean spanish, gate, committed, waitingAccess;
    private TextView now;
    private Button choose, own;
    private TextView status;

    /**
     * The language is fixed here from Look.es() for the whole life of the screen. u is 14 dp and
     * serves as the base unit for the side padding of the page and the status line, which gets 2 *
     * u on each side.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        spanish = Look.es();
        gate = getIntent().getBooleanExtra(EXTRA_GATE, false);
        int u = Look.dp(this, 14);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(2 * u, Look.dp(this, 8), 2 * u, Look.dp(this, 6));

        TextView title = Look.text(this, spanish ? "CARPETA DE PARTIDAS" : "SAVE FOLDER", 20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        // The SD card is mentioned in the intro only on API 30 (Android 11) and up, the same level
        // at which choose() switches from runtime permissions to the all-files settings page.
        boolean withSdCard = Build.VERSION.SDK_INT >= 30;
        String intro = spanish
                ? (withSdCard ? "Guarda tu partida en la carpeta que elijas: en este dispositivo, en su tarjeta SD o en una que una app de sincronización comparta con tus otros dispositivos."
                : "Guarda tu partida en la carpeta que elijas: en este dispositivo o en una que una app de sincronización comparta con tus otros dispositivos.")
                : (withSdCard ? "Keep your save in a folder of your choice: on this device, on its SD card, or in one a sync app shares with your other devices."
                : "Keep your save in a folder of your choice: on this device, or in one a sync app shares with your other devices.");
        TextView introText = Look.text(this, intro, 14, Look.CREAM, false);
        introText.setGravity(Gravity.CENTER);
        introText.setPadding(0, Look.dp(this, 2), 0, Look.dp(this, 4));
        page.addView(introText);

        // Left empty here; refresh() fills it with the current folder and runs again on every
        // resume and permission result.
        now = Look.text(this, "", 14, Look.GOLD, true);
        now.setGravity(Gravity.CENTER);
        now.setPadding(0, 0, 0, Look.dp(this, 8));
        page.addView(now);

        // Dos columnas: a la izquierda cómo funciona, a la derecha el uso en dos dispositivos.
        LinearLayout cols = new LinearLayout(this);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        cols.addView(column(spanish ? "CÓMO FUNCIONA" : "HOW IT WORKS", spanish
                ? "• Tu partida se copia a la carpeta antes de cambiar nada.\n"
                + "• Si la carpeta ya tiene una partida, eliges cuál se queda; la otra queda guardada en una copia, en save_backups.\n"
                + "• Las tarjetas de gremio, las misiones de evento y el Felyne van con ella.\n"
                + "• El juego se reinicia para usar la carpeta: guarda antes."
                : "• Your save is copied to the folder before anything changes.\n"
                + "• If the folder already has a save, you choose which one stays; the other is kept in a copy, in save_backups.\n"
                + "• The guild cards, event quests and the Palico go with it.\n"
                + "• The game restarts to use the folder: save first.", true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cols.addView(column(spanish ? "EN DOS DISPOSITIVOS" : "ON TWO DEVICES", spanish
                ? "• Caza en uno a la vez.\n"
                + "• Deja que la app de sincronización termine antes de abrir el juego en el otro.\n"
                + "• Los dos comparten los mismos tres cazadores."
                : "• Hunt on one at a time.\n"
                + "• Let the sync app finish before opening the game on the other.\n"
                + "• Both share the same three hunters.", false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(cols);

        // Only the text page scrolls. The status line and the button row are added below the
        // scroll view, and the scroll view takes weight 1 with zero height, so they stay visible
        // however long the text is.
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
        // Stays hidden until say() first shows a message; onResume() hides it again after browse()
        // is opened following a granted permission.
        status.setVisibility(View.GONE);
        screen.addView(status);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, 0, 0, Look.dp(this, 10));

        // The label is set by refresh(), because it depends on whether access has been granted
        // yet.
        choose = Look.button(this, "", true);
        choose.setOnClickListener(v -> choose());
        actions.addView(choose, params(0));

        own = Look.button(this, spanish
                ? "Usar la carpeta propia del juego" : "Use the game's own folder", false);
        own.setOnClickListener(v -> backToOwn());
        actions.addView(own, params(0));

        Button cancel = Look.button(this, spanish ? "Cancelar" : "Cancel", false);
        cancel.setOnClickListener(v -> {
            if (gate){
                backToGate();
            }
            else{
                finish();
            }
        });
        // The cancel button gets a fixed 120 dp width, while the other two wrap their text; see
        // params().
        actions.addView(cancel, params(120));
        screen.addView(actions);

        // Pads the whole screen by the system window insets, so the buttons at the bottom and the
        // title at the top are not drawn under the system bars.
        screen.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(screen);
        // refresh() must run before the screen is used: it sets the choose label, the "Now:" line
        // and whether the own-folder button is visible.
        refresh();
        choose.requestFocus();
    }

    private LinearLayout.LayoutParams params(int minDp) {
        // A positive minDp gives the button exactly that width in dp, and zero or less makes it
        // wrap its content. Height is always 46 dp, with 6 dp margins on the left and right.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                minDp > 0 ? Look.dp(this, minDp) : ViewGroup.LayoutParams.WRAP_CONTENT,
                Look.dp(this, 46));
        parameters.setMargins(Look.dp(this, 6), 0, Look.dp(this, 6), 0);
        return parameters;
    }

    /** Una columna del resumen; con tablón, para destacar donde hay que mirar primero. */
    private LinearLayout column(String header, String body, boolean board) {
        // The board column gets the panel background and padding on all sides. The other column
        // only gets an 18 dp left indent, which also acts as the gap between the two columns.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        if (board) {
            column.setBackground(Look.plate(this, Look.PANEL, 6));
            column.setPadding(Look.dp(this, 14), Look.dp(this, 10), Look.dp(this, 14), Look.dp(this, 10));
        }
        else column.setPadding(Look.dp(this, 18), 0, 0, 0);
        column.addView(Look.text(this, header, 13, Look.GOLD, true));
        TextView text = Look.text(this, body, 13, Look.CREAM, false);
        text.setPadding(0, Look.dp(this, 4), 0, 0);
        text.setLineSpacing(Look.dp(this, 1), 1);
        column.addView(text);
        return column;
    }

    /** Actualiza la carpeta actual y los textos de los botones. */
    private void refresh() {
        // A null result from SaveFolder.chosen() is treated as "no chosen folder, the game's own
        // folder is in use". The same meaning is used by commit(null, ...) in backToOwn().
        File chosen = SaveFolder.chosen(this);
        now.setText(chosen == null
                ? (spanish ? "Ahora: la carpeta propia del juego" : "Now: the game's own folder")
                : (spanish ? "Ahora: " : "Now: ") + shown(chosen));
        // El botón de la carpeta propia solo se muestra si hay una carpeta elegida.
        own.setVisibility(chosen == null ? View.GONE : View.VISIBLE);
        choose.setText(SaveFolder.hasAccess(this)
                ? (spanish ? "Elegir carpeta" : "Choose folder")
                : (spanish ? "Dar permiso y elegir carpeta" : "Give permission and choose folder"));
    }

    /**
     * Shows paths relative to primary external storage. For example, with storage at
     * /storage/emulated/0, the path /storage/emulated/0/Sync/MH4U save is shown as Sync/MH4U save.
     * Appending the "/" keeps a sibling such as /storage/emulated/01 from being cut, and leaves
     * the storage root itself shown in full.
     */
    private String shown(File folder) {
        String path = folder.getAbsolutePath();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.startsWith(storage + "/") ? path.substring(storage.length() + 1) : path;
    }

    /**
     * alert picks the alert colour over gold. Each call replaces the previous message, so only the
     * latest one is shown.
     */
    private void say(String text, boolean alert) {
        status.setTextColor(alert ? Look.ALERT : Look.GOLD);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }


    /**
     * With access already granted it goes straight to the browser. Below API 30 it asks for read
     * and write permissions, and the answer arrives in onRequestPermissionsResult(). From API 30
     * on it sends the player to the all-files settings page and relies on onResume() to continue.
     */
    private void choose(){
        if (SaveFolder.hasAccess(this)) {
            browse();
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            // Antes de Android 11 bastan los permisos de lectura y escritura.
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS);
            return;
        }
        // Set before leaving for settings; onResume() clears it only once SaveFolder.hasAccess()
        // is true, so returning without granting leaves it set for the next resume.
        waitingAccess = true;
        say(spanish
                ? "Activa el acceso a todos los archivos y vuelve. El juego solo escribe en la carpeta de partidas que elijas."
                : "Turn on access to all files and come back. The game only writes in the save folder you choose.", false);
        try {
            // First tries the per-app settings page, addressed with a package: URI. If no activity
            // handles it, the general all-files access list is opened instead.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** Vuelve a abrir la actividad de arranque en una tarea nueva y cierra esta. */
    private void backToGate() {
        // NEW_TASK together with CLEAR_TASK starts the launcher activity in a fresh task and drops
        // this one, so the start-up checks in gate() run again from the top. If the package has no
        // launch intent, this screen just finishes.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
    }

    /**
     * Same outcome as the Cancel button: from the gate, back goes to the relaunched start screen
     * rather than to whatever was below.
     */
    @Override
    public void onBackPressed() {
        if (gate) backToGate(); else super.onBackPressed();
    }

    /**
     * Runs on first show and on every return, for example from settings or from the folder
     * browser. The gate bounce is tested first and returns early, so a usable folder sends the
     * player back to the start checks before any pending browser opening.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        File chosen = SaveFolder.chosen(this);
        // Desde la barrera, con una carpeta elegida que ya se puede usar, se vuelve a ella.
        if (gate && !committed && chosen != null && SaveFolder.hasAccess(this)
                && chosen.isDirectory() && chosen.canWrite()) {
            backToGate();
            return;
        }
        // Al volver de ajustes con el permiso concedido, se abre el explorador.
        if (waitingAccess && SaveFolder.hasAccess(this)) {
            waitingAccess = false;
            status.setVisibility(View.GONE);
            browse();
        }
    }

    /**
     * The labels are refreshed for every request code, so the button text reflects what was just
     * granted or denied. Only the storage request leads on to the browser; a denial leaves the
     * screen as it was.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        refresh();
        if (request != ACCESS) return;
        if (SaveFolder.hasAccess(this)) browse();
    }

    /** Abre el explorador de carpetas, empezando en la carpeta elegida o en la que la contiene. */
    private void browse() {
        // When the chosen folder is itself named "MH4U save", browsing starts in its parent, where
        // that folder can be seen as a choice. Otherwise it starts in the chosen folder. With no
        // chosen folder, null is passed as the start.
        File chosen = SaveFolder.chosen(this);
        File start = null;
        if (chosen != null) start = chosen.getName().equals(SaveFolder.SUB)
                ? chosen.getParentFile() : chosen;
        // SaveFolder::holdsSave decides, per folder, which of the two hint lines is shown. A
        // selection goes to picked(), and the system picker is offered as an alternative through
        // systemPicker().
        FolderBrowser.open(this, start,
                spanish ? "ELIGE LA CARPETA DE PARTIDAS" : "CHOOSE THE SAVE FOLDER",
                SaveFolder::holdsSave,
                (folder, holds) -> holds
                        ? (spanish ? "✓ Aquí hay una partida." : "✓ There is a save here.")
                        : (spanish ? "Tu partida va en una carpeta llamada MH4U save, que se crea aquí."
                        : "Your save goes in a folder named MH4U save, made here."),
                this::picked,
                this::systemPicker, true);
    }

    /** Selector de carpetas del sistema; el resultado llega a onActivityResult. */
    private void systemPicker() {
        // The tree picker's result comes back in onActivityResult() under the PICK code. Devices
        // with no handler get an alert line instead.
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
        } catch (ActivityNotFoundException e) {
            say(spanish ? "Este dispositivo no tiene selector de carpetas."
                    : "This device has no folder picker.", true);
        }
    }

    /**
     * Cancelled picks, other request codes and results without a URI are ignored without any
     * message. A URI that FolderBrowser.pathOf() cannot map to a File gets an alert, because
     * everything after this step works on real File paths.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        File real = FolderBrowser.pathOf(data.getData());
        if (real == null) {
            say(spanish
                    ? "Ese lugar no tiene una carpeta real detrás. Usa una carpeta que tu app de sincronización mantenga en el teléfono."
                    : "That place has no real folder behind it. Use a folder your sync app keeps on the phone.", true);
            return;
        }
        picked(real);
    }

    /**
     * Order matters: SaveFolder.refusal() is consulted first, and any non-null text it returns
     * stops the change. The folder is then resolved, and a target equal to the current choice is
     * reported rather than re-committed. Only after that are the saves at both ends described to
     * pick a dialog.
     */
    private void picked(File chosenFolder) {
        String refused = SaveFolder.refusal(this, chosenFolder, spanish);
        if (refused != null) {
            say(refused, true);
            return;
        }
        File target = SaveFolder.resolve(chosenFolder);
        File active = SaveFolder.active(this);
        if (target.equals(SaveFolder.chosen(this))) {
            say(spanish ? "Esa ya es tu carpeta de partidas." : "That is your save folder already.", false);
            return;
        }
        SaveFolder.Info targetInfo = SaveFolder.describe(target);
        SaveFolder.Info activeInfo = SaveFolder.describe(active);
        String where = shown(target);

        // With valid saves on both sides the player decides. "Use the folder's" commits with
        // takeTargetSave true, "Use this device's" with false, and Cancel has a null action.
        if (targetInfo.valid && activeInfo.valid) {
            Look.notice(this,
                    spanish ? "ESTA CARPETA YA TIENE UNA PARTIDA" : "THIS FOLDER ALREADY HAS A SAVE",
                    (spanish ? "En la carpeta: " : "In the folder: ") + SaveFolder.line(targetInfo, spanish) + "\n"
                    + (spanish ? "En este dispositivo: " : "On this device: ") + SaveFolder.line(activeInfo, spanish) + "\n\n"
                    + (spanish ? "La que no elijas queda guardada en una copia."
                    : "The one you don't choose is kept in a copy."),
                    new Look.Choice(spanish ? "Usar la de la carpeta" : "Use the folder's", true,
                            () -> commit(target, true)),
                    new Look.Choice(spanish ? "Usar la de este dispositivo" : "Use this device's", false,
                            () -> commit(target, false)),
                    new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
            return;
        }

        // There are three single-save cases. A valid save in the target is used. Otherwise a valid
        // active save is copied there. If neither is valid, the folder just becomes the save
        // place. The confirm choice passes targetInfo.valid, so only the first case takes the
        // target's save.
        String body = targetInfo.valid
                ? spanish ? "Se usa la partida de " + where + ": " + SaveFolder.line(targetInfo, spanish) + "."
                : "The save in " + where + " is used: " + SaveFolder.line(targetInfo, spanish) + "."
                : activeInfo.valid
                ? spanish ? "Tu partida (" + SaveFolder.line(activeInfo, spanish) + ") se copia a " + where + ", y el juego la usa desde ahí."
                : "Your save (" + SaveFolder.line(activeInfo, spanish) + ") is copied to " + where + ", and the game uses it from there."
                : spanish ? "El juego guardará tu partida en " + where + "." : "The game will keep your save in " + where + ".";

        Look.notice(this,
                spanish ? "CARPETA DE PARTIDAS" : "SAVE FOLDER",
                body + "\n\n" + (spanish
                        ? "El juego se reinicia: guarda antes lo que no quieras perder."
                        : "The game restarts: save first if you have progress to keep."),
                new Look.Choice(spanish ? "Usar y reiniciar" : "Use it and restart", true,
                        () -> commit(target, targetInfo.valid)),
                new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
    }

    private void backToOwn() {
        // Only meaningful with a chosen folder; the button is hidden otherwise, and a null choice
        // returns at once. The null target passed to commit() selects the game's own folder.
        File chosen = SaveFolder.chosen(this);
        if (chosen == null) return;
        // Si la carpeta ya no existe, cuenta como sin partida.
        SaveFolder.Info folderInfo = chosen.isDirectory()
                ? SaveFolder.describe(chosen) : new SaveFolder.Info();
        SaveFolder.Info localInfo = SaveFolder.describe(SaveFolder.local(this));
        String keep = spanish ? "Los archivos de la carpeta de partidas quedan como están." : "The files in the save folder stay as they are.";
        if (folderInfo.valid && localInfo.valid) {
            Look.notice(this,
                    spanish ? "USAR LA CARPETA PROPIA DEL JUEGO" : "USE THE GAME'S OWN FOLDER",
                    (spanish ? "En la carpeta: " : "In the folder: ") + SaveFolder.line(folderInfo, spanish) + "\n"
                    + (spanish ? "En este dispositivo: " : "On this device: ") + SaveFolder.line(localInfo, spanish) + "\n\n"
                    + (spanish ? "La que no elijas queda guardada en una copia. " : "The one you don't choose is kept in a copy. ") + keep,
                    new Look.Choice(spanish ? "Usar la de la carpeta" : "Use the folder's", true,
                            () -> commit(null, true)),
                    new Look.Choice(spanish ? "Usar la de este dispositivo" : "Use this device's", false,
                            () -> commit(null, false)),
                    new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
            return;
        }
        // When only the folder has a valid save it is copied back, with takeTargetSave true.
        // Otherwise the game simply goes back to its own folder, and the local save, if any, stays
        // in use.
        String body = folderInfo.valid
                ? (spanish ? "La partida de la carpeta (" + SaveFolder.line(folderInfo, spanish)
                + ") se copia a la carpeta propia del juego."
                : "The folder's save (" + SaveFolder.line(folderInfo, spanish) + ") is copied to the game's own folder.")
                : spanish ? "El juego vuelve a guardar en su propia carpeta." : "The game keeps its save in its own folder again.";
        Look.notice(this,
                spanish ? "USAR LA CARPETA PROPIA DEL JUEGO" : "USE THE GAME'S OWN FOLDER",
                body + " " + keep + "\n\n"
                        + (spanish ? "El juego se reinicia: guarda antes lo que no quieras perder."
                        : "The game restarts: save first if you have progress to keep."),
                new Look.Choice(spanish ? "Usar y reiniciar" : "Use it and restart", true,
                        () -> commit(null, folderInfo.valid)),
                new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
    }

    /** Se guarda la elección y se reinicia: quien vuelve a arrancar ya sabe dónde buscar. */
    private void commit(File target, boolean takeTargetSave) {
        // If SaveFolder.setPending() returns false, nothing here changes: no flag is set and the
        // buttons stay usable, so the player can try again.
        if (!SaveFolder.setPending(this, target, takeTargetSave)) {
            say(spanish
                    ? "No se pudo preparar el cambio. No se cambió nada."
                    : "The change could not be prepared. Nothing was changed.", true);
            return;
        }
        // Setting committed before the restart stops onResume() from launching the gate while this
        // process is still alive. Disabling both buttons keeps a second commit from being started
        // during the short wait before the process is killed.
        committed = true;
        choose.setEnabled(false);
        own.setEnabled(false);
        say(spanish ? "Reiniciando..." : "Restarting...", false);
        restart(this);
    }

    /** Reinicia el juego: abre PhoenixActivity y termina este proceso poco después. */
    static void restart(Activity from) {
        // The new activity is started in its own task and is given this process's PID as an extra.
        // The current process is then killed from the main looper 200 ms later, so anything not
        // yet written to storage is lost; this is why the dialogs ask the player to save first.
        Intent again = new Intent(from, PhoenixActivity.class);
        again.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        again.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        from.startActivity(again);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> android.os.Process.killProcess(android.os.Process.myPid()), 200);
    }

    /**
     * Comprobaciones antes de arrancar: aplica los cambios pendientes y revisa la carpeta de partidas.
     */
    static void gate(Activity activity, Runnable launch) {
        // The order is fixed: SaveFolder.applyPending() first, then SaveActivity.applyPending(),
        // then the folder check. A non-null failure text from the first, or a title and body pair
        // from the second (index 0 and 1), is shown with a single Continue, which reruns gate()
        // from the start instead of going straight on to check().
        boolean spanish = Look.es();
        String moveFailure = SaveFolder.applyPending(activity);
        if (moveFailure != null) {
            Look.notice(activity,
                    spanish ? "NO SE CAMBIÓ LA CARPETA DE PARTIDAS" : "THE SAVE FOLDER WASN'T CHANGED",
                    (spanish ? "No se pudo cambiar: " : "It couldn't be changed: ") + moveFailure
                            + "\n\n"
                            + (spanish ? "No se cambió nada: tu partida sigue donde estaba."
                            : "Nothing was changed: your save is where it was."),
                    new Look.Choice(spanish ? "Continuar" : "Continue", true,
                            () -> gate(activity, launch)));
            return;
        }
        String[] result = SaveActivity.applyPending(activity);
        if (result != null) {
            Look.notice(activity, result[0], result[1],
                    new Look.Choice(spanish ? "Continuar" : "Continue", true,
                            () -> gate(activity, launch)));
            return;
        }
        check(activity, launch, false);
    }

    /**
     * Exactly one of two things happens per call: launch runs once, either after
     * SaveFolder.started() when there is no problem or for an unknown problem kind, or a notice is
     * shown whose choices call check() again, finish the activity, or move to this screen. forced
     * is carried through unchanged by again, and becomes true only through "Play anyway".
     */
    private static void check(Activity activity, Runnable launch, boolean forced) {
        boolean spanish = Look.es();
        SaveFolder.Problem problem = SaveFolder.check(activity, forced);
        if (problem == null) {
            SaveFolder.started(activity);
            launch.run();
            return;
        }
        Runnable again = () -> check(activity, launch, forced);
        // Same relative path rule as shown(), repeated because this method is static and has no
        // instance to call it on.
        String where = problem.folder.getAbsolutePath();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (where.startsWith(storage + "/")) where = where.substring(storage.length() + 1);
        // La partida de este dispositivo siempre es una salida, en cualquier problema.
        SaveFolder.Info localInfo = SaveFolder.describe(SaveFolder.local(activity));
        String keepLocal = localInfo.valid
                ? (spanish ? "Usar la partida de este dispositivo (" + SaveFolder.when(localInfo.time) + ")"
                : "Use this device's save (" + SaveFolder.when(localInfo.time) + ")")
                : (spanish ? "Usar la carpeta propia del juego" : "Use the game's own folder");
        // Forgets the chosen folder and checks again, so the next pass tests the game's own
        // folder. The label names the local save's time when it is valid, or just the own folder
        // when it is not.
        Look.Choice keep = new Look.Choice(keepLocal, false, () -> {
            SaveFolder.forget(activity);
            check(activity, launch, forced);
        });
        Look.Choice exit = new Look.Choice(spanish ? "Salir" : "Exit", false, activity::finish);

        switch (problem.kind) {
            case SaveFolder.NOT_FOUND:
                // No se llega a la carpeta.
                Look.notice(activity,
                        spanish ? "NO SE ENCUENTRA LA CARPETA DE PARTIDAS" : "SAVE FOLDER NOT FOUND",
                        spanish ? "El juego no llega a " + where
                        + ": una tarjeta SD quitada, o una carpeta movida o renombrada. No se cambió nada."
                        : "The game can't reach " + where
                        + ": an SD card taken out, or a folder moved or renamed. Nothing was changed.",
                        new Look.Choice(spanish ? "Reintentar" : "Try again", true, again),
                        new Look.Choice(spanish ? "Elegir carpeta" : "Choose folder", false, () -> {
                            // Opens this screen in gate mode and finishes the current activity.
                            // Leaving this screen later relaunches the start activity through
                            // backToGate(), which runs gate() again.
                            activity.startActivity(new Intent(activity, SaveFolderActivity.class)
                                    .putExtra(SaveFolderActivity.EXTRA_GATE, true));
                            activity.finish();
                        }),
                        keep, exit);
                break;
            case SaveFolder.NO_PERMISSION:
                // Falta el permiso de acceso a los archivos.
                Look.notice(activity,
                        spanish ? "EL JUEGO PERDIÓ EL PERMISO" : "THE GAME LOST ITS PERMISSION",
                        spanish ? "Para usar tu carpeta de partidas necesita de nuevo el acceso a todos los archivos."
                        : "To use your save folder it needs access to all files again.",
                        new Look.Choice(spanish ? "Dar permiso" : "Give permission", true, () -> {
                            // Handled like "Choose folder": in gate mode, this screen's choose
                            // button and onResume() handle granting access and return to the start
                            // checks.
                            activity.startActivity(new Intent(activity, SaveFolderActivity.class)
                                    .putExtra(SaveFolderActivity.EXTRA_GATE, true));
                            activity.finish();
                        }),
                        keep, exit);
                break;
            case SaveFolder.EMPTY:
                // La carpeta no tiene partida, pero la tuvo.
                List<Look.Choice> choices = new ArrayList<>();
                choices.add(new Look.Choice(spanish ? "Reintentar" : "Try again", true, again));
                if (localInfo.valid) choices.add(new Look.Choice(
                        spanish ? "Poner ahí la partida de este dispositivo (" + SaveFolder.when(localInfo.time) + ")"
                        : "Put this device's save there (" + SaveFolder.when(localInfo.time) + ")",
                        false, () -> {
                            try {
                                // A failed copy is only logged. again runs either way, so the same
                                // empty-folder notice comes back if nothing arrived.
                                SaveFolder.copySave(SaveFolder.local(activity), problem.folder);
                            } catch (IOException e) {
                                Log.e("MH4U", "save folder: " + e.getMessage());
                            }
                            again.run();
                        }));
                choices.add(exit);
                // Hora de la última partida conocida en la carpeta.
                File home = SaveFolder.home(activity);
                // Reads save_folder_state.txt under SaveFolder.home() line by line. Every line
                // starting with time= is parsed after trimming, and the last one that parses wins.
                // For example, the line "time= 42 " gives 42. A value that fails to parse, is zero
                // or negative, or is missing is shown as "?".
                String[] lines = AppHome.read(new File(home, "save_folder_state.txt")).split("\n");
                long known = 0;
                for (String t : lines) {
                    if (t.startsWith("time=")) {
                        try {
                            known = Long.parseLong(t.substring(5).trim());
                        } catch (NumberFormatException e) {
                            // Un valor no válido deja la hora como desconocida.
                        }
                    }
                }
                String knownText = known > 0 ? SaveFolder.when(known) : "?";
                Look.notice(activity,
                        spanish ? "LA CARPETA DE PARTIDAS ESTÁ VACÍA" : "THE SAVE FOLDER IS EMPTY",
                        spanish ? "No hay ninguna partida en " + where + ", pero había una (" + knownText
                        + "). Puede que tu app de sincronización todavía la esté trayendo: espera y vuelve a intentar."
                        : "There is no save in " + where + ", but there was one (" + knownText
                        + "). Your sync app may still be bringing it: wait and try again.",
                        choices.toArray(new Look.Choice[0]));
                break;
            case SaveFolder.IN_USE:
                // La partida sigue abierta en otro dispositivo.
                Look.notice(activity,
                        spanish ? "LA PARTIDA ESTÁ ABIERTA EN OTRO DISPOSITIVO"
                                : "THE SAVE IS OPEN ON ANOTHER DEVICE",
                        spanish ? problem.device + " la abrió a las "
                                + SaveFolder.when(problem.since).substring(11)
                                + " y no la cerró. Cierra el juego ahí y deja que termine la sincronización, "
                                + "o se perderá una de las dos partidas."
                                : problem.device + " opened it at "
                                + SaveFolder.when(problem.since).substring(11)
                                + " and hasn't closed it. Close the game there and let the sync finish, "
                                + "or one of the two saves will be lost.",
                        new Look.Choice(spanish ? "Jugar igual" : "Play anyway", false,
                                () -> check(activity, launch, true)),
                        exit);
                break;
            case SaveFolder.CONFLICT:
                // Dos versiones de la partida en la carpeta; la que no se elija queda en una copia.
                long[] times = SaveFolder.conflictTimes(problem.folder);
                Look.notice(activity,
                        spanish ? "DOS PARTIDAS EN LA CARPETA" : "TWO SAVES IN THE FOLDER",
                        spanish
                                ? "Tu app de sincronización guardó dos versiones de la partida. Elige con cuál cazar; "
                                + "la otra queda guardada en una copia."
                                : "Your sync app kept two versions of the save. Choose the one to hunt with; "
                                + "the other is kept in a copy.",
                        new Look.Choice(
                                spanish ? "La partida como está (" + SaveFolder.when(times[0]) + ")"
                                        : "The save as it is (" + SaveFolder.when(times[0]) + ")",
                                true, () -> conflict(activity, problem.folder, false, again)),
                        new Look.Choice(
                                spanish ? "La otra versión (" + SaveFolder.when(times[1]) + ")"
                                        : "The other version (" + SaveFolder.when(times[1]) + ")",
                                false, () -> conflict(activity, problem.folder, true, again)),
                        exit);
                break;
            // Any problem kind not handled above is not shown to the player; the game starts as if
            // the check had passed, but SaveFolder.started() is not called.
            default:
                launch.run();
        }
    }

    /** Deja ganar a una versión: la otra queda guardada en una copia. */
    private static void conflict(Activity activity, File folder, boolean counterpart,
            Runnable again) {
        // An IOException from SaveFolder.settleConflict() is only logged. again then reruns
        // check(), which shows the conflict again if it is still there.
        try {
            SaveFolder.settleConflict(activity, folder, counterpart);
        } catch (IOException e) {
            // Si falla, la comprobación siguiente lo vuelve a mostrar.
            Log.e("MH4U", "save folder: " + e.getMessage());
        }
        again.run();
    }
}
