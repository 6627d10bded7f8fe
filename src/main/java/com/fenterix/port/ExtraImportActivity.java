/*
 * Lets the user pick a folder holding event quest files and/or decrypted DLC, checks what was
 * found, installs any DLC at once and stages the quests, then restarts the process. The quests
 * reach the game in two steps: stageQuestsAndRestart copies them into a staging folder and writes
 * a "ready" marker, and applyPending, run on a later start, moves them into the game's extra data.
 * The UI flow runs browse, then check (search on a worker thread, verdict from problem), then
 * confirm. The found field carries the accepted result between those steps and also decides what
 * the main button does.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Importa las misiones de evento (quest1, quest2... de los datos extra)
 * y el DLC, de un emulador o de una copia. Se copian y el juego se
 * reinicia para leerlas.
 */
public class ExtraImportActivity extends Activity {

  private static final String TAG = "MH4U";
  /** Tamaño máximo de un archivo de misiones. */
  private static final long MAX_SIZE = 1024 * 1024;
  /**
   * Whole-name match: "quest" and then one or two digits, so quest1 and quest12 match but quest123
   * or quest1.bak do not. The match is case-sensitive, so questsIn lowercases names before
   * matching, while applyPending matches names as they are on disk.
   */
  private static final Pattern QUEST = Pattern.compile("quest[0-9]{1,2}");

  /**
   * Lo leído en la carpeta elegida: las misiones de evento y/o el DLC.
   */
  private static final class Found {
    /**
     * Folder the quests were read from, or the chosen folder itself when only DLC was found.
     */
    File from; /* carpeta donde se leyeron las misiones */
    /**
     * Null when titleOf finds no known folder name above the quests; problem then skips the region
     * check.
     */
    String title; /* 00126300 o 00126100 */
    /**
     * Empty when only DLC was found; filled by questsIn, sorted by path.
     */
    List<File> quests = new ArrayList<>();
    /**
     * Set by check from the DLC search of the chosen folder, even when quests were also found.
     */
    List<DlcImport.Title> dlc = new ArrayList<>();
  }

  /**
   * Used by problem to refuse quest files that already sit under the app's home.
   */
  static File home(Context context) { return AppHome.home(context); }

  /**
   * Holds one subfolder per title plus the "ready" marker. stageQuestsAndRestart writes it and
   * applyPending empties it on a later start.
   */
  private static File stagedDir(Context context) {
    return new File(AppHome.home(context), "save_import_extra");
  }

  /**
   * Copia las misiones aparcadas a los datos extra del juego, antes de
   * cargarlo.
   */
  static void applyPending(Context context) {
    // The marker is written only after every quest copy succeeded, so a half-staged folder is
    // never applied.
    File staged = stagedDir(context);
    if (!new File(staged, "ready").exists())
      return;
    try {
      int n = 0;
      // Each known title is checked, although staging writes only the player's title folder.
      for (String title : SaveFolder.TITLES) {
        File[] quests = new File(staged, title).listFiles(
            (dir, name) -> new File(dir, name).isFile()
                           && QUEST.matcher(name).matches());
        // listFiles gives null when the title folder is absent, so that title is skipped.
        if (quests == null || quests.length == 0)
          continue;
        // Throwing here leaves the remaining titles undone and keeps the staging folder, so the
        // import is attempted again on the next start.
        File extdir = new File(
            SaveFolder.extDir(SaveFolder.active(context), title), "user");
        if (!extdir.isDirectory())
          throw new IOException("no extra data at " + extdir);
        /* Las misiones que se reemplazan se copian antes a save_backups. */
        File recycle = null;
        // All backups for this title are made before any file is overwritten, so a failing backup
        // copy stops before the game's quests change.
        for (File quest : quests) {
          File old = new File(extdir, quest.getName());
          if (old.isFile()) {
            if (recycle == null) {
              // The backup folder is named once per title, only when something is replaced, e.g.
              // <stamp>-dlc/<title>/extdata/user under save_backups.
              String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                                              Locale.US)
                                 .format(new Date());
              recycle = new File(SaveFolder.backups(context),
                  stamp + "-dlc/" + title + "/extdata/user");
            }
            SaveFolder.copyChecked(old, new File(recycle, old.getName()));
          }
        }
        // Staged files have lowercase names, so they replace the same lowercase names in the game
        // folder.
        for (File quest : quests) {
          SaveFolder.copyChecked(quest, new File(extdir, quest.getName()));
          n++;
        }
        Log.i(TAG, "dlc import: " + quests.length + " quest files into " +
                       extdir +
                       (recycle != null ? ", the old ones in " + recycle
                                        : ""));
      }
      // n counts copied files across all titles; a marker with nothing behind it is logged as an
      // error and the staging folder is kept.
      if (n == 0)
        throw new IOException("nothing staged");
      // Removing the staging folder together with its marker keeps the same import from running
      // again on the next start.
      SaveActivity.deleteTree(staged);
    }
    catch (IOException e) {
      Log.e(TAG, "dlc import: " + e.getMessage());
    }
  }

  /**
   * Hidden until showStatus first shows it.
   */
  private TextView status;
  private Button leave;
  private Button main;
  /**
   * Read once in onCreate; picks the language of every text and message.
   */
  private boolean spanish;

  /**
   * Columna de instrucciones: el título en oro y el texto en crema, con
   * un panel de fondo si se pide.
   */
  private LinearLayout column(String title, String body, boolean panel) {
    // Returns a vertical block: the title in gold, then the body text in cream.
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    if (panel) {
      // The panelled column gets padding on all sides; the plain one gets only left padding, which
      // keeps it apart from its neighbour.
      col.setBackground(Look.plate(this, Look.PANEL, 6));
      col.setPadding(Look.dp(this, 14), Look.dp(this, 10), Look.dp(this, 14),
          Look.dp(this, 10));
    } else
      col.setPadding(Look.dp(this, 18), 0, 0, 0);
    col.addView(Look.text(this, title, 13, Look.GOLD, true));
    TextView rows = Look.text(this, body, 13, Look.CREAM, false);
    rows.setPadding(0, Look.dp(this, 4), 0, 0);
    rows.setLineSpacing(Look.dp(this, 1), 1f);
    col.addView(rows);
    return col;
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Keeps the screen on while a folder search or a long DLC copy is running.
    getWindow().addFlags(
        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    spanish = Look.es();
    int pad = Look.dp(this, 14);

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(pad * 2, Look.dp(this, 8), pad * 2, Look.dp(this, 6));

    TextView heading = Look.text(this,
        spanish ? "IMPORTAR DLC Y MISIONES DE EVENTO" : "IMPORT DLC AND EVENT QUESTS",
        20, Look.GOLD, true);
    heading.setGravity(Gravity.CENTER);
    content.addView(heading);
    TextView lead =
        Look.text(this,
            spanish
                ? "Trae las misiones de evento y el DLC que ya tienes, de un emulador o de una copia de tu consola."
                : "Bring the event quests and the DLC you already have, from an emulator or a backup of your console.",
            14, Look.CREAM, false);
    lead.setGravity(Gravity.CENTER);
    lead.setPadding(0, Look.dp(this, 2), 0, Look.dp(this, 8));
    content.addView(lead);

    LinearLayout boxes = new LinearLayout(this);
    boxes.setOrientation(LinearLayout.HORIZONTAL);
    // Both columns get width 0 and weight 1, so they share the row evenly whatever their text
    // length.
    boxes.addView(column(
        spanish ? "QUÉ CARPETA ELEGIR" : "WHICH FOLDER TO CHOOSE",
        spanish
            ? "Las misiones de evento son los archivos quest1 a quest5 de los datos extra del juego.\n"
              + "• Azahar o Citra: la carpeta del emulador, la que tiene sdmc. Trae las misiones y el DLC instalado.\n"
              + "• Checkpoint o JKSM: la copia de los datos extra (extdata).\n"
              + "• DLC: la carpeta con su .cia descifrado, o la del título (title/0004008c/...).\n"
              + "• Si vienen en un .zip, descomprímelo antes."
            : "The event quests are the files quest1 to quest5 of the game's extra data.\n"
              + "• Azahar or Citra: the emulator's folder, the one with sdmc. It brings the quests and the installed DLC.\n"
              + "• Checkpoint or JKSM: the backup of the extra data (extdata).\n"
              + "• DLC: the folder with its decrypted .cia, or the title's folder (title/0004008c/...).\n"
              + "• If they come in a .zip, unzip it first.",
        true), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    boxes.addView(column(
        spanish ? "QUÉ VA A PASAR" : "WHAT WILL HAPPEN",
        spanish
            ? "• Solo se copian los archivos de misiones: tus cazadores, tarjetas de gremio y Felyne quedan como están.\n"
              + "• Los archivos de misiones que se reemplazan quedan en una copia, en save_backups.\n"
              + "• El DLC se copia a la carpeta del juego y reemplaza el que estaba. Tiene que estar descifrado.\n"
              + "• El juego se reinicia: guarda antes lo que no quieras perder."
            : "• Only the quest files are copied: your hunters, guild cards and Palico stay as they are.\n"
              + "• The quest files they replace are kept in a copy, in save_backups.\n"
              + "• The DLC is copied into the game's folder and replaces the one there. It has to be decrypted.\n"
              + "• The game restarts: save first if you have progress to keep.",
        false), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    content.addView(boxes);

    TextView foot =
        Look.text(this,
            spanish
                ? "La app no incluye ni descarga DLC ni misiones de evento: los traes tú, bajo tu responsabilidad."
                : "The app includes no DLC or event quests and downloads none: you bring your own, at your own risk.",
            12, Look.CREAM, false);
    foot.setGravity(Gravity.CENTER);
    foot.setAlpha(0.75f);
    foot.setPadding(0, Look.dp(this, 10), 0, 0);
    content.addView(foot);

    // The scroll view takes weight 1 and height 0, so the status line and button bar stay pinned
    // below it while long text scrolls.
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Look.WINE);
    root.addView(scroll, new LinearLayout.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    status = Look.text(this, "", 14, Look.GOLD, false);
    status.setGravity(Gravity.CENTER);
    status.setPadding(pad * 2, Look.dp(this, 4), pad * 2, Look.dp(this, 4));
    status.setVisibility(View.GONE);
    root.addView(status);

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER);
    bar.setPadding(0, 0, 0, Look.dp(this, 10));
    main = Look.button(this, spanish ? "Elegir carpeta" : "Choose a folder", true);
    // One button with two roles: before a folder is accepted it opens the browser, and after check
    // sets found it confirms the import.
    main.setOnClickListener(v -> {
      if (found != null)
        confirm();
      else
        browse();
    });
    LinearLayout.LayoutParams cp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            Look.dp(this, 46));
    cp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
    bar.addView(main, cp);
    leave = Look.button(this, spanish ? "Cancelar" : "Cancel", false);
    leave.setOnClickListener(v -> finish());
    LinearLayout.LayoutParams rp =
        new LinearLayout.LayoutParams(Look.dp(this, 120), Look.dp(this, 46));
    rp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
    bar.addView(leave, rp);
    root.addView(bar);
    // Pads the root by the system window insets so the bars do not cover the buttons.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    main.requestFocus();
  }

  /**
   * Errors show in the alert colour and progress or results in gold; each call replaces the
   * previous message.
   */
  private void showStatus(String msg, boolean error) {
    status.setTextColor(error ? Look.ALERT : Look.GOLD);
    status.setText(msg);
    status.setVisibility(View.VISIBLE);
  }

  /**
   * Null until check accepts a folder; any failure sets it back to null so the next tap browses
   * again.
   */
  private Found found; /* lo leído al elegir carpeta: misiones y/o DLC */

  /** Abre el navegador de carpetas propio, si hay permiso para leerlas. */
  private void browse() {
    // From Android R on, reading any folder needs all-files access; on older versions the read
    // storage permission is enough.
    boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                          ? Environment.isExternalStorageManager()
                          : checkSelfPermission(
                                android.Manifest.permission
                                    .READ_EXTERNAL_STORAGE) ==
                                android.content.pm.PackageManager
                                    .PERMISSION_GRANTED;
    if (!granted) {
      showStatus(spanish ? "El juego no tiene permiso para leer tus carpetas: elige otra vez la carpeta del juego en Ajustes para darlo."
                         : "The game has no permission to read your folders: choose the game folder again in Settings to give it.",
          true);
      return;
    }
    // The predicate marks a folder as a good pick when it holds quest files directly or under
    // user, or DLC that DlcImport recognises; the chosen folder goes to check.
    FolderBrowser.open(
        this, null,
        spanish ? "ELIGE LA CARPETA DE TUS MISIONES O TU DLC"
                : "CHOOSE YOUR QUESTS' OR DLC'S FOLDER",
        (f) -> !questsIn(f).isEmpty() || DlcImport.holds(f),
        (f, found) -> found
            ? (spanish ? "✓ Aquí hay misiones de evento o DLC."
                       : "✓ There are event quests or DLC here.")
            : (spanish ? "Entra a la carpeta con quest1, quest2... o con el .cia del DLC, o elige la de tu emulador (la que tiene sdmc)."
                       : "Go into the folder with quest1, quest2... or with the DLC's .cia, or choose your emulator's (the one with sdmc)."),
        this::check, null, false);
  }

  /** Misiones de una carpeta: directas o en su carpeta "user". */
  private static List<File> questsIn(File root) {
    // Looks in root and then root/user, stopping at the first that has matches, so quests lying
    // directly in root win over those in user.
    List<File> quests = new ArrayList<>();
    for (File dir : new File[] { root, new File(root, "user") }) {
      File[] files = dir.listFiles(
          (file) -> file.isFile() &&
                        QUEST.matcher(file.getName().toLowerCase(
                                               Locale.ROOT))
                            .matches());
      if (files != null && files.length > 0) {
        // Sorting by path is plain string order, e.g. quest1, quest10, quest2.
        Arrays.sort(files);
        quests.addAll(Arrays.asList(files));
        break;
      }
    }
    return quests;
  }

  /** El título de una carpeta del extdata, o null. */
  private static String titleOf(File dir) {
    // Walks up from dir and returns on the nearest matching name; e.g. .../00001263/user skips
    // "user" and matches its parent, giving 00126300. The name may also be the whole id or contain
    // the 0x form.
    for (; dir != null; dir = dir.getParentFile()) {
      String name = dir.getName().toLowerCase(Locale.ROOT);
      if (name.equals("00001263") || name.contains("0x01263"))
        return "00126300";
      if (name.equals("00001261") || name.contains("0x01261"))
        return "00126100";
    }
    return null;
  }

  /**
   * Busca bajo una carpeta: sus misiones, o bajo "Nintendo 3DS" las del
   * juego (".../extdata/00000000/0000126x/user/..."), quedándose con la
   * que tenga más archivos, o en las carpetas de dentro.
   */
  private static Found find(File root, int depth) {
    // Depth 0 is the chosen folder; the scan below the console folder calls in with depth 3, which
    // lets that call test quests and nothing deeper.
    if (root == null || depth > 3)
      return null;
    // Quests at this level win over anything found deeper.
    List<File> own = questsIn(root);
    if (!own.isEmpty()) {
      Found found = new Found();
      found.quests = own;
      // The parent of the first quest, so either root or root/user.
      found.from = own.get(0).getParentFile();
      found.title = titleOf(found.from);
      return found;
    }

    /* La carpeta "Nintendo 3DS", directa o bajo sdmc. */
    File nin3ds = root.getName().equals("Nintendo 3DS")
                      ? root
                      : new File(root, "Nintendo 3DS");
    // Also accepts the console folder one level down under sdmc.
    if (!nin3ds.isDirectory() &&
        new File(root, "sdmc/Nintendo 3DS").isDirectory())
      nin3ds = new File(root, "sdmc/Nintendo 3DS");
    // Scans every id and instance folder and both title ids, keeping the result with the most
    // quest files; on a tie the first one found stays.
    if (nin3ds.isDirectory()) {
      Found best = null;
      File[] family = nin3ds.listFiles((f) -> f.isDirectory());
      if (family != null)
        for (File id : family) {
          File[] instances = id.listFiles((f) -> f.isDirectory());
          if (instances == null)
            continue;
          for (File instance : instances)
            for (String title : new String[] { "00001263", "00001261" }) {
              Found found =
                  find(new File(instance, "extdata/00000000/" + title), 3);
              if (found != null &&
                  (best == null || found.quests.size() > best.quests.size()))
                best = found;
            }
        }
      if (best != null)
        return best;
    }

    // Folders found at depth 2 are tested but not opened further, so the search reaches at most
    // two levels below the chosen folder.
    if (depth >= 2)
      return null;

    // Hidden folders, whose names start with a dot, are skipped.
    File[] subs =
        root.listFiles((dir, n) -> new File(dir, n).isDirectory() &&
                                   !n.startsWith("."));
    /* Con más de 40 carpetas no se busca dentro; las más recientes
     * primero. */
    if (subs == null || subs.length > 40)
      return null;
    // Newest first, and the first subfolder with a hit returns at once, so an older copy deeper in
    // the list is never reached.
    Arrays.sort(subs,
        (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    for (File sub : subs) {
      Found found = find(sub, depth + 1);
      if (found != null)
        return found;
    }
    return null;
  }

  /** El título del juego, según su carpeta. */
  private String playerTitle() { return SaveFolder.gameTitle(this); }

  /**
   * Disables both buttons and runs the search on a worker thread, since listing large folders can
   * be slow; the verdict comes back on the UI thread.
   */
  private void check(File folder) {
    found = null;
    main.setEnabled(false);
    leave.setEnabled(false);
    showStatus(spanish ? "Revisando la carpeta..." : "Checking the folder...", false);
    new Thread(() -> {
      Found hit = find(folder, 0);
      List<DlcImport.Title> dlc = DlcImport.find(folder);
      // A folder with DLC but no quests still gives a result, with an empty quest list.
      if (hit == null && !dlc.isEmpty()) {
        hit = new Found();
        hit.from = folder;
      }
      if (hit != null)
        hit.dlc = dlc;
      // Computed on the worker; a null result gives the "nothing here" message.
      final String problem = problem(hit);
      final Found result = hit;
      runOnUiThread(() -> {
        main.setEnabled(true);
        leave.setEnabled(true);
        if (problem != null) {
          showStatus(problem, true);
          main.setText(spanish ? "Elegir carpeta" : "Choose a folder");
          return;
        }
        // found is set only when there is no problem, which turns the main button into the import
        // action.
        found = result;
        // E.g. two files give "2 quest files found (quest1, quest2). "; with no quests this part
        // is empty.
        String questsLine =
            result.quests.isEmpty()
                ? ""
                : (spanish ? result.quests.size() + (result.quests.size() == 1
                                                         ? " archivo de misiones encontrado"
                                                         : " archivos de misiones encontrados") +
                                 " (" + names(result) + "). "
                           : result.quests.size() + (result.quests.size() == 1
                                                         ? " quest file found"
                                                         : " quest files found") +
                                 " (" + names(result) + "). ");
        showStatus(questsLine + dlcLine(result) +
                       (spanish
                            ? "Al continuar se copian y el juego se reinicia."
                            : "Going on copies them and restarts the game."),
            false);
        main.setText(spanish ? "Importar y reiniciar" : "Import and restart");
        main.requestFocus();
      });
    }).start();
  }

  /**
   * Sizes are whole MiB rounded down with a floor of 1: 3,000,000 bytes gives 2 MB and 500,000
   * bytes gives 1 MB. Output looks like "DLC: id (n contents, 2 MB). ".
   */
  private String dlcLine(Found hit) {
    StringBuilder line = new StringBuilder();
    for (DlcImport.Title title : hit.dlc)
      line.append(line.length() > 0 ? ", " : "DLC: ")
          .append(title.id())
          .append(" (")
          .append(title.readable)
          .append(spanish ? " contenidos, " : " contents, ")
          .append(Math.max(1, title.bytes >> 20))
          .append(" MB)");
    return line.length() > 0 ? line.append(". ").toString() : "";
  }

  /**
   * Comma-separated file names in list order.
   */
  private static String names(Found hit) {
    StringBuilder names = new StringBuilder();
    for (File quest : hit.quests)
      names.append(names.length() > 0 ? ", " : "").append(quest.getName());
    return names.toString();
  }

  /** Null si es copiable; si no, por qué no. */
  private String problem(Found hit) {
    if (hit == null)
      return spanish
          ? "En esa carpeta no hay misiones de evento ni DLC de MH4U. Elige la que tiene quest1, quest2... o el .cia del DLC, o la de tu emulador (la que tiene sdmc)."
          : "There are no MH4U event quests or DLC in that folder. Choose the one with quest1, quest2... or the DLC's .cia, or your emulator's (the one with sdmc).";
    String mine = playerTitle();

    // The first DLC title that fails its check stops the whole import before anything is copied.
    DlcImport dlc = new DlcImport(spanish);
    for (DlcImport.Title title : hit.dlc) {
      dlc.check(title, mine);
      if (title.problem != null)
        return title.problem +
               (spanish ? " No se copió nada." : " Nothing was copied.");
      // Refuses a title whose source folder is already its install target.
      if (title.folder != null && title.folder.getAbsoluteFile().equals(
              DlcImport.target(SaveFolder.local(this), title)
                  .getAbsoluteFile()))
        return spanish ? "Ese es el DLC que el juego ya usa."
                       : "That is the DLC the game already uses.";
    }
    // Needs the DLC size plus a sixteenth plus 64 MiB free; e.g. 160 MiB of DLC needs 160 + 10 +
    // 64 = 234 MiB.
    long dlcBytes = 0;
    for (DlcImport.Title title : hit.dlc)
      dlcBytes += title.bytes;
    if (dlcBytes > 0 && SaveFolder.local(this).getUsableSpace() <
                            dlcBytes + (dlcBytes >> 4) + (64 << 20))
      return spanish
          ? "No hay espacio para el DLC (" + (dlcBytes >> 20) +
                " MB). Libera espacio y vuelve a intentarlo."
          : "There is no room for the DLC (" + (dlcBytes >> 20) +
                " MB). Free some space and try again.";

    // DLC-only imports skip the quest checks that follow.
    if (hit.quests.isEmpty())
      return null;
    // Quests are refused when their folder names point to the other title id than the player's; a
    // null title passes.
    if (hit.title != null && !hit.title.equals(mine))
      return spanish
          ? "Esas misiones son de la versión " +
                (hit.title.equals("00126100") ? "europea" : "de EE. UU.") +
                " y tu juego es de la otra: solo sirven las de la misma región."
          : "Those quests are for the " +
                (hit.title.equals("00126100") ? "European" : "USA") +
                " game and yours is the other one: only the same region's work.";
    for (File quest : hit.quests) {
      long len = quest.length();
      // Lengths of zero or less also cover a file that vanished between search and check.
      if (len <= 0 || len > MAX_SIZE) {
        return spanish
            ? quest.getName() + " no parece un archivo de misiones (" + len +
                  " bytes). No se copió nada."
            : quest.getName() + " doesn't look like a quest file (" + len +
                  " bytes). Nothing was copied.";
      }
      /* Las que ya están en las carpetas del juego no se importan. */
      String path = quest.getAbsolutePath();
      // The trailing "/" keeps a sibling folder whose name only shares the prefix from counting as
      // inside.
      String homePath = home(this).getAbsolutePath();
      String appdir = SaveFolder.active(this).getAbsolutePath();
      if (path.startsWith(homePath + "/") || path.startsWith(appdir + "/")) {
        return spanish ? "Esas son las misiones que el juego ya usa."
                       : "Those are the quests the game already uses.";
      }
    }
    /* Sin datos extra del juego no hay dónde copiarlas. */
    File extdir = new File(
        SaveFolder.extDir(SaveFolder.active(this), mine), "user");
    // The game's extra data folder must already exist, since applyPending copies into it and fails
    // otherwise.
    if (!extdir.isDirectory()) {
      return spanish
          ? "Todavía no hay datos extra del juego: empieza a jugar y guarda una vez, y vuelve a importarlas."
          : "The game has no extra data yet: start playing and save once, then import them again.";
    }
    return null;
  }

  /**
   * DLC is installed now, on a worker thread; quests are only staged after all DLC titles succeed.
   */
  private void confirm() {
    /* Si viene DLC, se copia primero en otro hilo; luego se aparcan las
     * misiones y se reinicia. */
    if (!found.dlc.isEmpty()) {
      main.setEnabled(false);
      leave.setEnabled(false);
      showStatus(spanish ? "Copiando el DLC..." : "Copying the DLC...", false);
      // A local copy, because the failure path sets found to null on the UI thread while the
      // worker still reads the list.
      final Found hit = found;
      // How many titles are already in place, for the message if a later one fails.
      final int[] installed = {0};
      // Titles install in list order; an IOException stops the loop, leaving the earlier titles in
      // place.
      new Thread(() -> {
        try {
          for (DlcImport.Title title : hit.dlc) {
            DlcImport.install(
                title, SaveFolder.local(this), (done, total) -> {
                  // A total of 0 counts as done. Updates are posted only on multiples of 5, e.g.
                  // 50 of 200 bytes gives 25 and posts, 51 gives 25 as well and posts again.
                  int pct = total > 0
                                ? (int)(done * 100 / total)
                                : 100;
                  if (pct % 5 == 0)
                    runOnUiThread(() -> showStatus(
                        (spanish ? "Copiando el DLC... "
                                 : "Copying the DLC... ") +
                            pct + " %",
                        false));
                });
            // Counts finished titles, so the error message can tell how many of them stayed
            // installed.
            installed[0]++;
          }
          // Staging touches found and the views, so it runs back on the UI thread.
          runOnUiThread(this::stageQuestsAndRestart);
        }
        catch (IOException e) {
          Log.e(TAG, "dlc import: " + e.getMessage());
          // Resets to the browse state, so a new folder must be chosen before trying again.
          runOnUiThread(() -> {
            main.setEnabled(true);
            leave.setEnabled(true);
            found = null;
            main.setText(spanish ? "Elegir carpeta" : "Choose a folder");
            showStatus(
                spanish ? "No se pudo copiar el DLC (" + e.getMessage() + "). " +
                              (installed[0] == 0 ? "No se cambió nada."
                                  : "Ya se copiaron " + installed[0] + " de " + hit.dlc.size() + " títulos de DLC.")
                        : "The DLC could not be copied (" + e.getMessage() + "). " +
                              (installed[0] == 0 ? "Nothing was changed."
                                  : installed[0] + " of its " + hit.dlc.size() + " DLC titles were already copied."),
                true);
          });
        }
      }).start();
      return;
    }
    stageQuestsAndRestart();
  }

  /** Aparca las misiones (si las hay) y reinicia para que se lean. */
  private void stageQuestsAndRestart() {
    // Clearing first keeps files from an earlier, unfinished import from being applied with this
    // one.
    File staged = stagedDir(this);
    SaveActivity.deleteTree(staged);
    // One folder under the player's title, which applyPending looks up among its titles.
    File dest = new File(staged, playerTitle());
    try {
      // Names are lowercased so that applyPending's case-sensitive pattern accepts them.
      for (File quest : found.quests)
        SaveFolder.copyChecked(quest,
            new File(dest, quest.getName().toLowerCase(Locale.ROOT)));
    }
    catch (IOException e) {
      // A partial staging folder has no marker yet; deleting it leaves nothing to apply.
      SaveActivity.deleteTree(staged);
      Log.e(TAG, "dlc import: " + e.getMessage());
      // Reaching this point with DLC in the list means every DLC title was already installed.
      boolean dlcDone = !found.dlc.isEmpty();
      final String msg =
          (spanish ? "No se pudieron copiar las misiones. Cópialas a la "
                     + "memoria del teléfono y vuelve a intentarlo. "
                   : "The quests could not be copied. Copy them to the phone's "
                     + "storage and try again. ") +
          (dlcDone ? (spanish ? "El DLC sí se copió: se usa desde el próximo inicio del juego."
                              : "The DLC was copied: the game uses it from its next start.")
                   : (spanish ? "No se cambió nada." : "Nothing was changed."));
      showStatus(msg, true);
      found = null;
      main.setEnabled(true);
      leave.setEnabled(true);
      main.setText(spanish ? "Elegir carpeta" : "Choose a folder");
      return;
    }
    // The marker is written only when there are quests; a DLC-only import still restarts.
    if (!found.quests.isEmpty()) {
      SaveActivity.writeBytes(new File(staged, "ready"), new byte[0]);
      Log.i(TAG, "dlc import: " + found.quests.size() + " quest files from " + found.from + " staged");
    }
    main.setEnabled(false);
    leave.setEnabled(false);
    showStatus(spanish ? "Reiniciando..." : "Restarting...", false);
    // Starts the restart activity in a new task and passes it this process id as an extra.
    Intent go = new Intent(this, PhoenixActivity.class);
    go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    go.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
    startActivity(go);
    // The process kills itself 200 ms later, which gives the new activity time to be launched.
    new Handler(Looper.getMainLooper())
        .postDelayed(() -> android.os.Process.killProcess(
                         android.os.Process.myPid()),
            200);
  }
}
