package org.ut3.port.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the Vulkan drivers in a process of its own, because a bad driver
 * may crash the process that loads it.  The result is written to a report
 * keyed by the OS, the build and the Turnip driver, and a stage that does
 * not finish within the timeout is read as a crash.
 */
public final class Probe extends Service {
  static final String LIBRARY = "portprobe";
  static final String FILE = "lib" + LIBRARY + ".so";
  static final String REPORT = "probe.txt";
  /**
   * Marks, while the check runs, which stage is running, since a stage that
   * crashes cannot report anything.  A finished check removes it.
   */
  static final String STAGE = "probe.stage";
  /**The stock judgement, kept apart until the Turnip one has finished.*/
  static final String PARTIAL = "probe.part";
  /** How long a stage may run before it is judged to have crashed.*/
  static final long TIMEOUT_MS = 15_000;
  /** Qualcomm's PCI vendor ID.*/
  static final int QUALCOMM = 0x5143;
  /**
   * Per process only: the service runs in a process of its own, so this stops a second start
   * command in that process from running the check twice.
   */
  private static boolean started;

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    synchronized (Probe.class) {
      if (started) { // only one check per process
        return START_NOT_STICKY;
      }
      started = true;
    }
    new Thread(this::check, "vulkan-probe").start();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void check() {
    File dir = State.folder(this);
    String key = key(this);
    String nativeDir = getApplicationInfo().nativeLibraryDir;
    String stock;
    // The stage is marked before the library is loaded, so a crash during loading or during the
    // stock probe is later read by report() as a stock crash.
    write(new File(dir, STAGE), key + "\n" + "stock\n");
    try {
      System.loadLibrary(LIBRARY);
      stock = nativeProbe(nativeDir, null);
    } catch (UnsatisfiedLinkError e) {
      stock = "stock.status=error\nstock.error=" + line(e.getMessage()) + "\n";
    }
    Spec.Mode turnip = turnipMode(Spec.get(this));
    String judgement;
    // Turnip is only tried on a Qualcomm GPU with its libraries packaged; the
    // stock result is saved first in case the Turnip stage crashes.
    if (turnip != null
        && vendor(parse(stock), "stock") == QUALCOMM
        && Renderers.libraries(this).containsAll(turnip.libraries)) {
      // The stock result is kept apart so that report() can still carry it over if the Turnip
      // stage takes the process down.
      write(new File(dir, PARTIAL), key + "\n" + stock);
      write(new File(dir, STAGE), key + "\n" + "turnip" + "\n");
      File chosen = TurnipDriver.chosen(this);
      try {
        // A driver picked through TurnipDriver takes precedence over the driver named by the mode.
        judgement = nativeProbe(nativeDir, chosen != null ? chosen.getAbsolutePath() : turnip.driver);
      } catch (UnsatisfiedLinkError e) {
        judgement = "turnip.status=error\nturnip.error=" + line(e.getMessage()) + "\n";
      }
    } else {
      judgement = "turnip.status=skipped\n";
    }
    // The report is written before the stage marker is deleted, so a death between the two still
    // leaves a report that report() accepts for this key.
    write(new File(dir, REPORT), key + "\n" + stock + judgement);
    new File(dir, STAGE).delete();
    new File(dir, PARTIAL).delete();
    Log.i("Launcher", "Vulkan check:\n" + stock + judgement);
    stopSelf();
    // End the probe process so no loaded driver outlives the check.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  private static String line(String message) {
    // Keeps a message on one line so that it stays a single key=value entry for parse(); a null
    // message becomes "null".
    return String.valueOf(message).replace('\n', ' ').replace('\r', ' ');
  }

  /**
   * The identity of a judgement: the OS it was made on, the build that
   * judged it, and the Turnip that was on it.  When any of them changes,
   * what has been judged is no longer what will run.
   */
  static String key(Context context) {
    return Build.FINGERPRINT + "|" + Launch.build(context) + "|" + TurnipDriver.identity(context);
  }

  /** Whether this port offers anything that needs judging.*/
  static boolean needed(Spec spec) {
    for (Spec.Mode mode : spec.modes) {
      if (mode.vulkanKind()) {
        return true;
      }
    }
    return false;
  }

  /** Whether this build carries a check to run at all.*/
  static boolean carried(Context context) {
    return Renderers.libraries(context).contains(FILE);
  }

  static Spec.Mode turnipMode(Spec spec) {
    for (Spec.Mode mode : spec.modes) {
      if ("turnip".equals(mode.kind) && !mode.driver.isEmpty()) {
        return mode;
      }
    }
    return null;
  }

  /**
   * The finished judgement for the installed build, or {@code null} while
   * there is none yet.  The key guards against reading a report left behind
   * by another OS, another build, or another Turnip.
   */
  static Map<String, String> report(Context context) {
    File dir = State.folder(context);
    String key = key(context);
    String text = read(new File(dir, REPORT));
    if (text != null && text.startsWith(key + "\n")) {
      return parse(text.substring(key.length() + 1));
    }
    // No report, and a stage has been marked for longer than the timeout:
    // the check died with its process.  The crash is written as the report,
    // a partial stock judgement is carried over, and the stage that crashed
    // is named.
    File stage = new File(dir, STAGE);
    String staging = read(stage);
    if (staging != null && staging.startsWith(key + "\n") && age(stage) > TIMEOUT_MS) {
      // This holds "start", "stock" or "turnip". Anything but "turnip" counts as a stock crash,
      // including a "start" mark whose service never began.
      String stalled = staging.substring(key.length() + 1).trim();
      String carried = read(new File(dir, PARTIAL));
      // A partial judgement left under another key is ignored.
      String judged = carried != null && carried.startsWith(key + "\n") ? carried.substring(key.length() + 1) : "";
      judged += "turnip".equals(stalled)
          ? "turnip.status=crash\n"
          : "stock.status=crash\n" + "turnip.status=skipped\n";
      write(new File(dir, REPORT), key + "\n" + judged);
      stage.delete();
      new File(dir, PARTIAL).delete();
      Log.w("Launcher", "Vulkan check: the " + stalled + " stage did not finish");
      return parse(judged);
    }
    return null;
  }

  /**
   * Whether a check is running for the installed build and has not been
   * running long enough to be read as crashed.
   */
  static boolean running(Context context) {
    if (reported(context)) {
      return false;
    }
    File stage = new File(State.folder(context), STAGE);
    String staging = read(stage);
    return staging != null && staging.startsWith(key(context) + "\n") && age(stage) <= TIMEOUT_MS;
  }

  /** Whether a report belongs to the installed build.*/
  private static boolean reported(Context context) {
    String text = read(new File(State.folder(context), REPORT));
    return text != null && text.startsWith(key(context) + "\n");
  }

  /**
   * Judges the installed build unless it has been judged already.  Returns
   * at once: the check runs in its own process.
   */
  static void start(Context context, Spec spec) {
    if (!needed(spec) || !carried(context)) {
      return;
    }
    if (report(context) != null || running(context)) {
      return;
    }
    // The "start" mark makes running() true at once, so a second call cannot start another check
    // before the service marks its own stage.
    write(new File(State.folder(context), STAGE), key(context) + "\n" + "start" + "\n");
    try {
      context.startService(new Intent(context, Probe.class));
    } catch (RuntimeException e) {
      Log.w("Launcher", "Vulkan check: " + e);
      // An error report is written so that start() does not retry for this key.
      write(new File(State.folder(context), REPORT), key(context) + "\n"
          + "stock.status=error\n"
          + "stock.error=" + line(e.getMessage()) + "\n"
          + "turnip.status=skipped\n");
      new File(State.folder(context), STAGE).delete();
    }
  }

  static Map<String, String> parse(String text) {
    Map<String, String> data = new HashMap<>();
    if (text == null) {
      return data;
    }
    for (String line : text.split("\n")) {
      int eq = line.indexOf('=');
      // Lines without '=' or with an empty name are skipped. A later duplicate name overwrites an
      // earlier one.
      if (eq > 0) {
        data.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    }
    return data;
  }

  /** The PCI vendor ID of a stage's GPU, or 0 when the report does not say.*/
  static int vendor(Map<String, String> report, String stage) {
    try {
      // Hexadecimal: "5143" gives 0x5143, which is QUALCOMM. A missing entry parses "" and gives
      // 0.
      return Integer.parseInt(report.getOrDefault(stage + ".vendor", ""), 16);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Time since the file was last written, as an absolute difference so a
   * changed clock cannot make it negative.
   */
  private static long age(File file) {
    return Math.abs(System.currentTimeMillis() - file.lastModified());
  }

  static String read(File file) {
    if (!file.isFile()) {
      return null;
    }
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /** Writes through a temporary file so a reader never sees a partial one.*/
  static void write(File file, String text) {
    // For example "probe.txt" is written as "probe.txt.tmp" and then renamed. If the rename fails,
    // the old file is left as it was.
    File temp = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(temp)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
      // Flushed to disk before the rename, so the new name never points at unwritten data.
      out.getFD().sync();
    } catch (IOException e) {
      Work.warn("Vulkan check: " + e, e);
      return;
    }
    if (!temp.renameTo(file)) {
      Work.warn("Vulkan check: cannot replace " + file, null);
    }
  }

  private static native String nativeProbe(String nativeDir, String driver);
}
