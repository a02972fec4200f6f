package org.ut3.port.launcher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Decides which renderers this device can run, from the packaged
 * libraries, the GPU and the report of the Vulkan check.
 */
final class Renderers {
  private Renderers() {}

  /** The file names packaged in the native library directory of this build.*/
  static Set<String> libraries(Context context) {
    Set<String> found = new HashSet<>();
    File dir = new File(context.getApplicationInfo().nativeLibraryDir);
    String[] names = dir.list();
    if (names != null) {
      for (String name : names) {
        found.add(name);
      }
    }
    return found;
  }

  /**
   * One result per renderer the distribution offers, in its order.
   * Renderers the spec does not know are left out.
   */
  static List<Status> evaluate(Context context, Spec spec, Spec.Distribution dist,
      Gpu gpu, boolean desktop) {
    Set<String> libs = libraries(context);
    // report() may itself write a crash report when a stage has timed out.
    Map<String, String> report = Probe.needed(spec) ? Probe.report(context) : null;
    // A check is still under way when there is no report but a stage is marked.
    boolean judging = report == null && Probe.running(context);
    boolean carried = libs.contains(Probe.FILE);
    List<Status> result = new ArrayList<>();
    for (String id : dist.renderers) {
      Spec.Mode mode = spec.mode(id);
      if (mode == null) {
        continue;
      }
      result.add(evaluate(context, mode, gpu, libs, desktop, carried, report, judging));
    }
    return result;
  }

  private static Status evaluate(Context context, Spec.Mode mode, Gpu gpu,
      Set<String> libs, boolean desktop, boolean carried, Map<String, String> report,
      boolean judging) {
    // Checks run in order: SDK, packaged libraries, GLES, desktop, GPU, then the check's report.
    // The first failing one gives the reason.
    if (Build.VERSION.SDK_INT < mode.minSdk) {
      return new Status(mode, false, false, Texts.fmt(context, Texts.R_ANDROID, version(mode.minSdk), Build.VERSION.SDK_INT));
    }
    List<String> missing = new ArrayList<>();
    for (String lib : mode.libraries) {
      if (!libs.contains(lib)) {
        missing.add(lib);
      }
    }
    if (!missing.isEmpty()) {
      return new Status(mode, false, false,
          Texts.fmt(context, Texts.R_LIBRARIES, String.join(", ", missing)));
    }
    if ("gles".equals(mode.kind)) {
      // GLES needs no Vulkan check.
      return new Status(mode, true, true, null);
    }
    if (desktop) {
      // Vulkan renderers are not offered on a desktop GPU.
      return new Status(mode, false, false, Texts.t(context, Texts.R_CONVERTED));
    }
    if ("turnip".equals(mode.kind)) {
      if (!gpu.qualcomm()
          || (mode.adrenoMin > 0 && (gpu.adreno < mode.adrenoMin || gpu.adreno > mode.adrenoMax))) {
        String name = gpu.renderer.isEmpty() ? "?" : gpu.renderer;
        return new Status(mode, false, false,
            Texts.fmt(context, Texts.R_ADRENO, mode.adrenoMin, mode.adrenoMax, name));
      }
    } else {
      if (gpu.vulkan == 0) {
        return new Status(mode, false, false, Texts.t(context, Texts.R_NO_VULKAN));
      }
      // The mode may ask for a minimum Vulkan version.
      if (mode.vulkan != 0 && Integer.compareUnsigned(gpu.vulkan, mode.vulkan) < 0) {
        return new Status(mode, false, false,
            Texts.fmt(context, Texts.R_VULKAN, Gpu.version(gpu.vulkan), Gpu.version(mode.vulkan)));
      }
    }
    // Without the check library, a report for this key is not used.
    if (carried && report != null) {
      return judge(context, mode, report);
    }
    // Not judged: the check is still running, or there is no report.
    return new Status(mode, true, false, Texts.t(context, judging ? Texts.R_CHECKING : Texts.R_UNCHECKED));
  }

  /** Turns the report of the Vulkan check into a status for a mode. */
  static Status judge(Context context, Spec.Mode mode, Map<String, String> report) {
    // Turnip modes read the Turnip stage, all others the stock one.
    String stage = "turnip".equals(mode.kind) ? "turnip" : "stock";
    switch (report.getOrDefault(stage + ".status", "")) {
      case "ok":
        return new Status(mode, true, true, null);
      case "missing":
        Set<String> absent = new LinkedHashSet<>();
        for (String feature : report.getOrDefault(stage + ".missing", "").split(",")) {
          if (!feature.trim().isEmpty()) {
            absent.add(feature.trim());
          }
        }
        // BC textures only matter to modes that need them.
        if (!mode.needsBC) {
          // Removing it can leave nothing missing, which then counts as ok.
          absent.remove("bcTextures");
        }
        if (absent.isEmpty()) {
          return new Status(mode, true, true, null);
        }
        return new Status(mode, false, false, reasons(context, absent, report.getOrDefault(stage + ".api", "?")));
      case "crash":
        return new Status(mode, false, false, Texts.t(context, Texts.R_CRASH));
      case "error":
        return new Status(mode, false, false,
            Texts.fmt(context, Texts.R_ERROR, report.getOrDefault(stage + ".error", "?")));
      // Only a known, non-Qualcomm stock vendor makes the mode unavailable. A vendor of 0 or
      // Qualcomm falls through to the unverified result.
      case "skipped":
        // Turnip was skipped because the stock GPU is not a Qualcomm one.
        if ("turnip".equals(stage)
            && Probe.vendor(report, "stock") != Probe.QUALCOMM
            && Probe.vendor(report, "stock") != 0) {
          return new Status(mode, false, false,
              Texts.fmt(context, Texts.R_ADRENO, mode.adrenoMin, mode.adrenoMax,
                  report.getOrDefault("stock.device", "?")));
        }
        break;
      default:
        break;
    }
    // An empty or unknown status leaves the mode available but unverified.
    return new Status(mode, true, false, Texts.t(context, Texts.R_UNCHECKED));
  }

  /**
   * Describes the missing Vulkan features; features without a description
   * are listed by name.
   */
  static String reasons(Context context, Set<String> missing, String api) {
    Set<String> named = new LinkedHashSet<>();
    Set<String> unknown = new LinkedHashSet<>();
    for (String feature : missing) {
      switch (feature) {
        case "vulkan13":
          named.add(Texts.fmt(context, Texts.R_VULKAN13, api));
          break;
        case "robustness2":
          named.add(Texts.t(context, Texts.R_ROBUSTNESS));
          break;
        case "swapchain":
        case "androidSurface":
          named.add(Texts.t(context, Texts.R_PRESENT));
          break;
        case "bcTextures":
          named.add(Texts.t(context, Texts.R_BC));
        break;
        case "notTurnip":
          named.add(Texts.t(context, Texts.R_NOT_TURNIP));
          break;
        default:
          unknown.add(feature);
          break;
      }
    }
    if (!unknown.isEmpty()) {
      named.add(Texts.fmt(context, Texts.R_FEATURES, String.join(", ", unknown)));
    }
    // R_UNFIT is shown only when the set of missing features is empty.
    return named.isEmpty() ? Texts.t(context, Texts.R_UNFIT) : String.join("; ", named);
  }

  /** The Android release number for an SDK level. */
  static int version(int sdk) {
    // For example SDK 33 gives 13 and 34 gives 14. Both 31 and 32 give 12, and anything below 28
    // gives 8.
    if (sdk >= 33) {
      return sdk - 20;
    }
    if (sdk >= 31) {
      return 12;
    }
    if (sdk >= 30) {
      return 11;
    }
    if (sdk >= 29) {
      return 10;
    }
    if (sdk >= 28) {
      return 9;
    }
    return 8;
  }

  static Status status(List<Status> statuses, String id) {
    for (Status status : statuses) {
      if (status.mode.id.equals(id)) {
        return status;
      }
    }
    return null;
  }

  /** The key a chosen renderer is stored under. */
  static String key(Spec.Distribution dist) {
    return "renderer." + dist.id;
  }

  /** The renderer the player chose, or the spec's default. */
  static String chosen(Context context, Spec spec, Spec.Distribution dist, PortHooks hooks) {
    String explicit = explicitChoice(context, spec, dist, hooks);
    return explicit != null ? explicit : spec.defaultMode;
  }

  /**
   * The renderer the player chose, from the hooks or else from the stored
   * choice, or null when neither names a known mode.
   */
  static String explicitChoice(Context context, Spec spec, Spec.Distribution dist, PortHooks hooks) {
    String choice = null;
    try {
      choice = hooks.renderer(context);
    } catch (RuntimeException e) {
      Log.w("Launcher", "hooks renderer: " + e);
    }
    // A hook choice that names no known mode falls back to the stored choice.
    if (choice == null || spec.mode(choice) == null) {
      choice = State.get(context, State.CHOICES, key(dist), "");
    }
    // The stored choice is checked as well, so an unknown id gives null.
    return spec.mode(choice) != null ? choice : null;
  }

  /** Stores the choice and passes it on to the hooks. */
  static void choose(Context context, Spec.Distribution dist, PortHooks hooks, String id) {
    // The choice is stored before the hooks are called, so a hook that throws does not lose it.
    State.put(context, State.CHOICES, key(dist), id);
    try {
      hooks.setRenderer(context, id);
    } catch (RuntimeException e) {
      Log.w("Launcher", "hooks renderer: " + e);
    }
  }

  /**
   * The chosen renderer if it is available and verified (or on a desktop),
   * else the preferred one if verified, else the first verified one, else
   * the chosen one.
   */
  static String effective(String preferred, List<Status> statuses, String chosen, boolean desktop) {
    Status status = status(statuses, chosen);
    // On a desktop, an available choice is kept even when unverified. Elsewhere only a verified
    // choice is kept.
    if (status != null && status.available && (status.verified || desktop)) {
      return chosen;
    }
    status = status(statuses, preferred);
    if (status != null && status.available && status.verified) {
      return preferred;
    }
    for (Status each : statuses) {
      if (each.available && each.verified) {
        return each.mode.id;
      }
    }
    // May return a chosen mode that is unavailable, or that is not in statuses at all.
    return chosen;
  }

  /** The renderer of an unfinished last launch of this distribution, or null. */
  static String failed(Context context, Spec.Distribution dist) {
    return failed(State.read(context, State.launch(dist.id)), Launch.build(context));
  }

  /**
   * The renderer of the last launch when it started on this build but
   * neither reached the game nor recorded a failure, null otherwise.
   */
  static String failed(Properties saved, String build) {
    if (!"1".equals(saved.getProperty("started")) || "1".equals(saved.getProperty("reached"))) {
      return null;
    }
    // A launch that already recorded a failure is not reported again.
    if (!saved.getProperty("failed", "").isEmpty()) {
      return null; // already counted for this launch
    }
    // A launch made on another build is not held against this one.
    if (!build.equals(saved.getProperty("build"))) {
      return null;
    }
    // Gives "" when the launch recorded no renderer.
    return saved.getProperty("renderer", "");
  }

  static final class Status {
    final Spec.Mode mode;
    final boolean available;
    /** True when the device itself confirms the renderer, not merely the files. */
    final boolean verified;
    final String reason;

    Status(Spec.Mode mode, boolean available, boolean verified, String reason) {
      this.mode = mode;
      this.available = available;
      this.verified = verified;
      this.reason = reason;
    }
  }
}
