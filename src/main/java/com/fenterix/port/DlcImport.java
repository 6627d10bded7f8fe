package com.fenterix.port;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Finds Monster Hunter 4 Ultimate DLC, either installed in an emulator's
 * title folders or as '.cia' files, checks that its contents can be read,
 * and copies it into the emulator's SD card folder under 'title/0004008c'.
 */
final class DlcImport {

  private static final String TAG = "MH4U";

  static final long TID_HIGH_DLC = 0x0004008cL;

  private static final String ZEROS = "00000000000000000000000000000000";

  private final boolean es;

  DlcImport(boolean es) {
    this.es = es;
  }

  /**
   * Returns the Spanish text when 'es' is set, else the English.
   */
  private String L(String s, String e) {
    return es ? s : e;
  }

  // -- Reading the formats --------------------------------------------------

  private static long be32(byte[] b, int at) {
    // The result is masked to an unsigned 0..0xFFFFFFFF. That keeps be64's OR from being smeared
    // by a sign bit.
    return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16)
        | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
  }

  private static int be16(byte[] b, int at) {
    return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
  }

  private static long be64(byte[] b, int at) {
    return (be32(b, at) << 32) | be32(b, at + 4);
  }

  private static long le32(byte[] b, int at) {
    return (b[at] & 0xFFL) | ((b[at + 1] & 0xFFL) << 8)
        | ((b[at + 2] & 0xFFL) << 16) | ((b[at + 3] & 0xFFL) << 24);
  }

  /**
   * Rounds v up to a multiple of g, which must be positive. For example, align(0x104, 0x40) =
   * 0x140, and 0 stays 0.
   */
  private static long align(long v, long g) {
    return ((v + g - 1) / g) * g;
  }

  private static boolean magic(byte[] b, int at, String tag) {
    for (int i = 0; i < 4; i++) {
      // Bytes are compared with chars, so only ASCII tags match.
      if (b[at + i] != tag.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  private static byte[] read(RandomAccessFile f, long at, int n) throws IOException {
    // Bounds are checked before seeking, so a read past the end fails with "short" instead of a
    // partial array.
    if (at < 0 || n < 0 || at + n > f.length()) {
      throw new IOException("short");
    }
    byte[] b = new byte[n];
    f.seek(at);
    f.readFully(b);
    return b;
  }

  /** Reads a TMD's title id, version and content chunk records into 'title', or returns false. */
  private static boolean parseTmd(byte[] tmd, Title title) {
    if (tmd.length < 4) {
      return false;
    }
    int sig;
    switch ((int) be32(tmd, 0)) { // signature type
      case 0x010000:
      case 0x010003:
        sig = 0x200; // RSA-4096
        break;
      case 0x010001:
      case 0x010004:
        sig = 0x100; // RSA-2048
        break;
      case 0x010002:
      case 0x010005:
        sig = 0x3c; // ECDSA
        break;
      default:
        return false;
    }
    // The signature is a 4-byte type followed by its bytes, and the body starts on the next
    // 64-byte boundary. For RSA-2048 that is align(4 + 0x100, 0x40) = 0x140, which puts the chunk
    // records at 0x140 + 0x9C4 = 0xB04.
    int body = (int) align(4 + sig, 0x40);
    int chunks = body + 0x9C4; // after the header and the content info records
    if (tmd.length < chunks) {
      return false;
    }
    int count = be16(tmd, body + 0x9E);
    // Each content chunk record is 48 bytes: id, index, type, size and a hash. A count of at most
    // 0xFFFF keeps this product within an int.
    if (tmd.length < chunks + (count * 48)) {
      return false; // short of the content chunk records
    }
    title.titleId = be64(tmd, body + 0x4C);
    title.version = be16(tmd, body + 0x9C);
    title.contents.clear();
    for (int at = 0; at < count; at++) {
      int h = chunks + (at * 48);
      Content c = new Content();
      c.id = be32(tmd, h);
      c.index = be16(tmd, h + 4);
      c.type = be16(tmd, h + 6);
      c.size = be64(tmd, h + 8);
      title.contents.add(c);
    }
    return true;
  }

  /** Whether the .app files sit in a '00000000/' subfolder, as the second content's type flag 0x4000 says. */
  private static boolean inSubfolder(Title title) {
    // With fewer than two contents the .app files are taken to be flat.
    return title.contents.size() > 1 && (title.contents.get(1).type & 0x4000) != 0;
  }

  // -- Checking one's complete ---------------------------------------------

  /** Says why a content can't serve as a DLC, or null if it can. */
  private static String ncchState(RandomAccessFile f, long at) throws IOException {
    // This throws if the content is under 0x200 bytes. readInstalled turns that into "short", but
    // in readCia it makes the whole CIA unreadable.
    byte[] h = read(f, at, 0x200);
    if (magic(h, 0, "Z3DS")) {
      return "compressed";
    }
    if (!magic(h, 0x100, "NCCH")) {
      return "notncch";
    }
    if ((h[0x18F] & 0x04) == 0) {
      // Flag 0x04 clear: the content is encrypted
      return "encrypted";
    }
    // Media unit: 512 bytes shifted left by the byte at 0x18E.
    long mediaUnit = 0x200L << (h[0x18E] & 0xFF);
    // The NCCH header gives the RomFS offset and size in media units. For example, 3 units at the
    // default 512 bytes is 1536 bytes, which is under the 0x1000 threshold below.
    long romfsSize = mediaUnit * le32(h, 0x1B4); // RomFS size
    if (romfsSize <= 0x1000) {
      return "noromfs"; // no RomFS worth reading
    }
    // RomFS offset plus its size must lie within the file
    if (at + (mediaUnit * le32(h, 0x1B0)) + romfsSize > f.length()) {
      return "short";
    }
    return null;
  }

  // -- Reading one off an installed folder or a CIA -------------------------

  /** An installed DLC folder, or null if 'dir' doesn't hold a real one. */
  static Title readInstalled(File dir) {
    File content = new File(dir, "content");
    String[] names = content.list();
    if (names == null) {
      return null;
    }
    String top = null;
    for (String name : names) {
      // The name must be eight hex digits plus ".tmd" (12 characters). Of several, the lowest
      // number is taken.
      if (name.length() == 12 && name.toLowerCase(Locale.ROOT).endsWith(".tmd")
          && name.substring(0, 8).matches("[0-9a-fA-F]{8}")
          && (top == null || Long.parseLong(name.substring(0, 8), 16)
              < Long.parseLong(top.substring(0, 8), 16))) {
        top = name;
      }
    }
    if (top == null) {
      return null;
    }
    Title title = new Title();
    title.folder = dir;
    File tmd = new File(content, top);
    try (RandomAccessFile f = new RandomAccessFile(tmd, "r")) {
      // The TMD is read whole into memory, so anything over 1 MiB is refused first.
      if (f.length() > 1 << 20 || !parseTmd(read(f, 0, (int) f.length()), title)) {
        return null;
      }
    } catch (IOException e) {
      return null;
    }
    if ((title.titleId >>> 32) != TID_HIGH_DLC) {
      return null; // not a DLC
    }
    title.bytes = tmd.length();
    boolean inSubfolder = inSubfolder(title);
    for (Content c : title.contents) {
      String app = String.format(Locale.ROOT, "%08x.app", c.id);
      // The TMD says whether the .app files sit in '00000000/'; the other
      // layout is taken when only it has the file
      File sub = new File(content, (inSubfolder ? "00000000/" : "") + app);
      File flat = new File(content, (inSubfolder ? "" : "00000000/") + app);
      // The layout the TMD names wins. The other one is used only when the file exists there and
      // not in the named place.
      c.app = !sub.isFile() && flat.isFile() ? flat : sub;
      if (!c.app.isFile()) {
        c.state = "missing";
        continue;
      }
      try (RandomAccessFile f = new RandomAccessFile(c.app, "r")) {
        c.state = ncchState(f, 0);
      } catch (IOException e) {
        c.state = "short"; // can't reach the bytes to check them
      }
      // Every .app that exists counts toward the install size, even one whose state rules it out.
      title.bytes += c.app.length();
    }
    return title;
  }

  /** A CIA, read down to the index and TMD only, or null. */
  static Title readCia(File file) {
    try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
      if (f.length() < 0x2040) {
        return null;
      }
      byte[] h = read(f, 0, 0x2040); // CIA header with the content index
      // The header is 0x2020 bytes and is padded to 0x2040. The certificate chain, ticket and TMD
      // follow, each on a 64-byte boundary.
      if (le32(h, 0) != 0x2020) { // header size
        return null;
      }
      // Every region follows the header, each aligned to 64 bytes
      long tmdAt = 0x2040;
      // With a 0xA00-byte chain this gives align(0x2A40, 0x40) = 0x2A40. A following 0x350-byte
      // ticket then gives align(0x2D90, 0x40) = 0x2DC0.
      tmdAt = align(tmdAt + le32(h, 0x08), 0x40); // certificate chain
      tmdAt = align(tmdAt + le32(h, 0x0c), 0x40); // ticket
      long tmdSize = le32(h, 0x10);
      if (tmdSize > 1 << 20) {
        return null;
      }
      Title title = new Title();
      title.cia = file;
      if (!parseTmd(read(f, tmdAt, (int) tmdSize), title)
          || (title.titleId >>> 32) != TID_HIGH_DLC) {
        return null;
      }
      long at = align(tmdAt + tmdSize, 0x40);
      title.bytes = tmdSize;
      for (int i = 0; i < title.contents.size(); i++) {
        Content c = title.contents.get(i);
        // the content index holds one bit per content, highest bit first
        if (i < 0x10000 && (h[0x20 + (i >> 3)] & 0x80 >> (i & 7)) != 0) {
          c.offset = at;
          // Present contents sit back to back in TMD order, so the offset advances even past an
          // encrypted or short one. Otherwise every later content would be read from the wrong
          // place.
          at += c.size;
          if ((c.type & 1) != 0) {
            // bit 0 of the content type marks it as encrypted
            c.state = "encrypted";
          } else if (c.offset + c.size > f.length()) {
            c.state = "short";
          } else {
            c.state = ncchState(f, c.offset);
            title.bytes += c.size;
          }
        } else {
          c.offset = -1;
          c.state = "missing";
        }
      }
      return title;
    } catch (IOException e) {
      return null;
    }
  }

  // -- Finding them ---------------------------------------------------------

  /** Whether 'dir' looks like it holds DLC: a DLC folder, a folder of them, an emulator's tree or '.cia' files. */
  static boolean holds(File dir) {
    // A DLC folder is one that has 'content' and sits directly inside '0004008c'.
    if (new File(dir, "content").isDirectory() && dir.getParentFile() != null
        && dir.getParentFile().getName().equalsIgnoreCase("0004008c")) {
      return true; // this is the DLC folder itself
    }
    if (dir.getName().equalsIgnoreCase("0004008c")) {
      return true; // the folder that holds the DLC folders
    }
    for (File f : new File[] {dir, new File(dir, "sdmc")}) {
      // 'Nintendo 3DS' is matched case-sensitively. If the folder isn't named that, it is looked
      // for inside.
      File root = f.getName().equals("Nintendo 3DS") ? f : new File(f, "Nintendo 3DS");
      File console = new File(root, ZEROS + "/" + ZEROS);
      if (new File(console, "title/0004008c").isDirectory()) {
        return true;
      }
    }
    String[] names = dir.list();
    if (names != null) {
      for (String name : names) {
        if (name.toLowerCase(Locale.ROOT).endsWith(".cia")) {
          return true;
        }
      }
    }
    return false;
  }

  /** The DLC under 'root': a DLC folder, a folder of them, an emulator's tree or '.cia' files in it, without repeats. */
  static List<Title> find(File root) {
    List<Title> out = new ArrayList<>();
    if (root == null || !root.isDirectory()) {
      return out;
    }
    // A root that is itself an installed DLC folder is returned alone, without looking for CIAs
    // beside it.
    Title self = readInstalled(root);
    if (self != null) {
      out.add(self);
      return out;
    }
    List<File> downloads = new ArrayList<>();
    if (root.getName().equalsIgnoreCase("0004008c")) {
      downloads.add(root); // the folder that holds the DLC folders
    }
    if (root.getName().equalsIgnoreCase("title")) {
      downloads.add(new File(root, "0004008c")); // a 'title' folder
    }
    // Both id folder levels under 'Nintendo 3DS' may have any name, so
    // every one of them is looked into.
    for (File root3ds : new File[] {root, new File(root, "sdmc")}) {
      File n3ds = root3ds.getName().equals("Nintendo 3DS")
          ? root3ds : new File(root3ds, "Nintendo 3DS");
      File[] kids = n3ds.listFiles(File::isDirectory);
      if (kids == null) {
        continue;
      }
      for (File id : kids) {
        File[] consoles = id.listFiles(File::isDirectory);
        if (consoles != null) {
          for (File console : consoles) {
            downloads.add(new File(console, "title/0004008c"));
          }
        }
      }
    }
    for (File dlc : downloads) {
      File[] kids = dlc.listFiles(File::isDirectory);
      if (kids == null) {
        continue;
      }
      Arrays.sort(kids);
      for (File kid : kids) {
        Title installed = readInstalled(kid);
        if (installed != null) {
          out.add(installed);
        }
      }
    }
    File[] files = root.listFiles(f -> f.isFile()
        && f.getName().toLowerCase(Locale.ROOT).endsWith(".cia"));
    if (files != null) {
      Arrays.sort(files);
      for (File f : files) {
        Title cia = readCia(f);
        if (cia != null) {
          out.add(cia);
        }
      }
    }
    // The same DLC can be in it twice, as a CIA and already installed.
    List<Title> seen = new ArrayList<>();
    for (Title t : out) {
      boolean dup = false;
      for (Title s : seen) {
        dup |= (s.titleId == t.titleId);
      }
      if (!dup) {
        seen.add(t);
      }
    }
    return seen;
  }

  /** What a failed content means to the player, in their own words. */
  private String why(String state) {
    switch (state) {
      case "noromfs":
        return L("no tiene datos (RomFS).", "has no data (RomFS).");
      case "encrypted":
        return L("está cifrado. El juego solo puede leer una copia descifrada,"
          + " la tuya (un .cia descifrado, o el DLC como Azahar instala un .cia"
          + " descifrado). La app no descifra nada.",
            "is encrypted. The game can only read a decrypted copy of your own (a decrypted .cia, or the DLC as Azahar installs a decrypted .cia)."
          + " The app decrypts nothing.");
      case "compressed":
        return L("está comprimido por Azahar (la opción de comprimir los CIA"
          + " instalados). Apaga esa opción en Azahar e instala el DLC de nuevo,"
          + " o elige el .cia descifrado.",
            "was compressed by Azahar (its option to compress installed CIA"
          + " content). Turn that option off in Azahar and install the DLC again, or choose the decrypted .cia.");
      case "short":
        return L("termina antes de tiempo (¿una copia cortada?).",
            "ends too early (a copy cut short?).");
      case "notncch":
        return L("no se puede leer: Azahar lo guardó cifrado para su propia"
          + " consola, o la copia está dañada. Usa el .cia descifrado, el tuyo.",
            "can't be read: Azahar stored it encrypted for its own console"
          + ", or the copy is damaged. Use your own decrypted .cia.");
      default:
        return L("no está.", "is not there.");
    }
  }

  /** Fills 'readable' and 'problem' in, judged against the game in 'region'. */
  void check(Title title, String region) {
    title.readable = 0;
    String bad = null;
    // 'bad' keeps the first failure that isn't "missing", so a content that fails to read is
    // reported before one that is simply absent.
    for (Content c : title.contents) {
      if (c.state == null) {
        title.readable++;
      } else if (bad == null && !c.state.equals("missing")) {
        bad = c.state;
      }
    }
    // The checks run in order: the wrong game, then the wrong region, then nothing readable, then
    // a partial failure. Only the first one that applies is reported. 'region' is compared as the
    // same 8-digit low id.
    String product = title.low();
    if (!product.equals("00126300") && !product.equals("00126100")) {
      title.problem = L("El DLC " + title.id() + " no es de Monster Hunter 4 Ultimate.",
          "The DLC " + title.id() + " is not Monster Hunter 4 Ultimate's.");
    } else if (!product.equals(region)) {
      String theirs = product.equals("00126100") ? L("europea", "European") : L("de EE. UU.", "USA");
      title.problem = L("Ese DLC es de la versión " + theirs + " y tu juego es de la"
        + " otra: solo sirve el de la misma región.",
          "That DLC is for the " + theirs + " game and yours is the other one"
        + ": only the same region's works.");
    } else if (title.readable == 0) {
      title.problem = L("El DLC " + title.id() + " ", "The DLC " + title.id() + " ") + why(bad != null ? bad : "missing");
    } else if (bad != null) {
      title.problem = L("En el DLC " + title.id() + " hay contenido que ",
          "Part of the DLC " + title.id() + " ") + why(bad);
    } else {
      title.problem = null;
    }
  }

  // -- Installing -----------------------------------------------------------

  interface Progress {
    void at(long done, long total);
  }

  /** Where this DLC goes on the emulated SD card under 'n3ds'. */
  static File target(File n3ds, Title title) {
    // For title id 0004008C00126300 this ends in 'title/0004008c/00126300'.
    return new File(n3ds, "sdmc/Nintendo 3DS/" + ZEROS + "/" + ZEROS
        + "/title/0004008c/" + title.low());
  }

  /**
   * Copies the DLC's TMD and readable contents to its folder under 'n3ds'.
   * It is built beside it as '.importing' and renamed into place; a copy
   * already there is set aside as '.old' and put back if that rename fails.
   */
  static File install(Title title, File n3ds, Progress progress) throws IOException {
    File at = target(n3ds, title);
    File held = at.getParentFile();
    File building = new File(held, title.low() + ".importing");
    // Removing this first lets mkdirs below succeed. If the folder were left over, mkdirs would
    // return false and the install would stop.
    SaveFolder.deleteTree(building); // left over from an earlier attempt
    File out = new File(building, "content");
    if (!out.mkdirs()) {
      throw new IOException("couldn't make " + out);
    }
    // One counter is shared by every part, so progress runs across the TMD and all the contents
    // together.
    long[] done = new long[1];
    boolean inSubfolder = inSubfolder(title);
    try {
      if (title.cia != null) {
        try (RandomAccessFile f = new RandomAccessFile(title.cia, "r")) {
          byte[] h = read(f, 0, 0x2040);
          long tmdAt = align(0x2040 + le32(h, 0x08), 0x40);
          tmdAt = align(tmdAt + le32(h, 0x0c), 0x40);
          // Content from a CIA always gets its TMD written as '00000000.tmd'. An installed folder
          // keeps its own TMD names, lowercased.
          writePart(f, tmdAt, le32(h, 0x10),
              new File(out, "00000000.tmd"), done, title.bytes, progress);
          for (Content c : title.contents) {
            if (c.offset < 0 || c.state != null) {
              continue; // an absent content, or one the player was told no
            }
            String part = (inSubfolder ? "00000000/" : "") + String.format(Locale.ROOT, "%08x.app", c.id);
            writePart(f, c.offset, c.size,
                new File(out, part), done, title.bytes, progress);
          }
        }
      } else {
        File[] tmds = new File(title.folder, "content")
            .listFiles(f -> f.getName().toLowerCase(Locale.ROOT).endsWith(".tmd"));
        if (tmds != null) {
          for (File f : tmds) {
            copy(f, new File(out, f.getName().toLowerCase(Locale.ROOT)), done, title.bytes, progress);
          }
        }
        for (Content c : title.contents) {
          if (c.state != null) {
            continue;
          }
          String part = (inSubfolder ? "00000000/" : "") + String.format(Locale.ROOT, "%08x.app", c.id);
          copy(c.app, new File(out, part), done, title.bytes, progress);
        }
      }
      // Set the old one aside and move the new one in. The old one comes
      // back if the move fails.
      File back = new File(held, title.low() + ".old");
      SaveFolder.deleteTree(back);
      // The target is renamed aside only after every part has been written and synced, so a failed
      // copy never touches the existing DLC.
      if (at.exists() && !at.renameTo(back)) {
        throw new IOException("couldn't move " + at + " aside");
      }
      if (!building.renameTo(at)) {
        // This is a best-effort restore of the old copy. The error that follows is thrown either
        // way.
        back.renameTo(at);
        throw new IOException("couldn't put " + building + " in place");
      }
      SaveFolder.deleteTree(back); // only now that the move is done
    } catch (IOException e) {
      // On any failure the half-built folder goes, and the error still reaches the caller.
      SaveFolder.deleteTree(building);
      throw e;
    }
    Log.i(TAG, "dlc import: DLC title " + title.id() + " (version " + title.version
        + ", " + title.readable + " of " + title.contents.size()
        + " contents) from " + title.from() + " into " + at);
    return at;
  }

  /** Writes 'size' bytes at 'at' in 'f' out to 'to', and makes sure they are there. */
  private static void writePart(RandomAccessFile f, long at, long size, File to,
      long[] done, long total, Progress progress) throws IOException {
    File dir = to.getParentFile();
    // Creates the '00000000/' subfolder when a part goes there.
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("couldn't make " + dir);
    }
    byte[] buf = new byte[0x10000];
    f.seek(at);
    try (FileOutputStream out = new FileOutputStream(to)) {
      long left = size;
      while (left > 0) {
        int wanted = (int) Math.min(buf.length, left);
        int got = f.read(buf, 0, wanted);
        // If the file ends before 'size' bytes are read, this throws rather than leaving a short
        // part.
        if (got <= 0) {
          throw new IOException("short read in " + to.getName());
        }
        out.write(buf, 0, got);
        left -= got;
        done[0] += got;
        if (progress != null) {
          progress.at(done[0], total);
        }
      }
      // The sync makes the bytes reach storage before the folder is renamed into place. A size of
      // 0 still creates an empty file.
      out.getFD().sync();
    }
  }

  /** Writes 'from' to 'to', whole. */
  private static void copy(File from, File to, long[] done, long total,
      Progress progress) throws IOException {
    try (RandomAccessFile f = new RandomAccessFile(from, "r")) {
      writePart(f, 0, f.length(), to, done, total, progress);
    }
  }

  /** One content of a DLC title, and where its bytes are. */
  static final class Content {
    long id;
    int index;
    int type;
    long size;
    /**
     * -1 keeps install from reading an absent content.
     */
    long offset; // into a CIA, or -1 when the CIA doesn't hold it
    File app; // the .app file, when the DLC is already installed
    /**
     * The values are "missing", "encrypted", "compressed", "notncch", "noromfs" and "short".
     */
    String state; // null when it installs, else a reason
  }

  /** What a DLC is, whether it is installed in a folder or in a '.cia'. */
  static final class Title {
    File folder; // the installed DLC folder, when read from one
    File cia;
    long titleId;
    int version;
    long bytes; // what installing takes
    int readable;
    String problem; // a title that can't install, null when it can
    final List<Content> contents = new ArrayList<>();

    String id() {
      return String.format(Locale.ROOT, "%016X", titleId);
    }

    String low() {
      return String.format(Locale.ROOT, "%08x", titleId & 0xFFFFFFFFL);
    }

    String from() {
      return cia != null ? cia.getAbsolutePath() : folder.getAbsolutePath();
    }

  }
}
