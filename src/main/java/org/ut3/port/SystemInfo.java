/*
 * Builds the label/value rows for a performance overlay by reading the process's own /proc files,
 * sysfs CPU nodes, a launcher probe file and Android system services each time sample() is called.
 * The constructor fixes the static parts: the SoC and core-count text, the probe map and the
 * screen settings. sample() then re-reads every live value and hands the raw numbers to FpsCounter
 * helpers for formatting. The only state kept between calls is the previous tick counts and
 * timestamp that load() needs to turn cumulative CPU ticks into a rate, so the first call has no
 * load row.
 */
package org.ut3.port;

import android.app.ActivityManager;
import android.app.GameManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.system.Os;
import android.system.OsConstants;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** CPU, GPU, driver, API, memory, thermal, battery and screen rows for the overlay. */
final class SystemInfo {
    private final Context context;
    private final Map<String, String> probe;
    private final String soc, renderer;
    private final int width, height, fpsLimit;
    private final float refresh;
    /**
     * Both values are clamped to at least 1 so that a failed sysconf (-1) or a zero can never
     * become a divisor in load() or zero out the byte count in memory().
     */
    private final long clockTick = Math.max(1, Os.sysconf(OsConstants._SC_CLK_TCK)), page = Math.max(1, Os.sysconf(OsConstants._SC_PAGESIZE));
    /** Last sample's jiffies per thread, keyed "tid\tcomm". */
    private final Map<String, Long> threadTicks = new HashMap<>();
    /**
     * -1 marks "no earlier sample yet", which load() checks before it computes any rate.
     */
    private long processTicks = -1, sampledNs;

    SystemInfo(Context context, String renderer, int width, int height, int fpsLimit, float refresh) {
        this.context = context.getApplicationContext();
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.fpsLimit = fpsLimit;
        this.refresh = refresh;
        // Parsed once here, so probe values stay fixed for this object's life; a missing or
        // unreadable file reads as "" through read().
        probe = FpsCounter.properties(read(new File(context.getFilesDir(), "launcher/probe.txt")));
        // On Android 12 and later the SoC maker and model are used, otherwise the hardware name;
        // the core count is appended either way.
        soc = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim()
                : Build.HARDWARE) + " \u00b7 " + cpuCount() + " cores";
    }

    /** Current rows as label/value pairs; clock, load, GPU, driver and battery rows are left out when empty. */
    String[][] sample() {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"CPU:", soc});
        String clocks = FpsCounter.clocks(clusterKHz());
        if (!clocks.isEmpty()) rows.add(new String[]{"Clock:", clocks});
        String load = load();
        if (!load.isEmpty()) rows.add(new String[]{"Load:", load});
        String device, driver;
        if ("gles".equals(renderer)) {
            // A "\n" is appended and split keeps trailing empties, so there are always at least
            // two parts: "Adreno" becomes ["Adreno", ""] and live[1] cannot go out of bounds.
            String[] live = (GameActivity.nativeGpuStrings() + "\n").split("\n", -1);
            device = live[0];
            driver = live[1];
        } else {
            // Turnip probe keys are used only when the renderer is dxvk-turnip and the probe
            // actually recorded a turnip device; otherwise the stock keys are used.
            String prefix = "dxvk-turnip".equals(renderer) && probe.containsKey("turnip.device") ? "turnip." : "stock.";
            device = probe.getOrDefault(prefix + "device", "");
            driver = probe.getOrDefault(prefix + "driver", "");
            // With dxvk-turnip but no turnip probe data, the driver row comes from the
            // PORT_TURNIP_DRIVER path's file name, or from fixed text when that variable is unset
            // or empty.
            if ("dxvk-turnip".equals(renderer) && !"turnip.".equals(prefix)) {
                String turnip = Os.getenv("PORT_TURNIP_DRIVER");
                driver = turnip == null || turnip.isEmpty() ? "Mesa Turnip of the port" : "Turnip: " + new File(turnip).getName();
            }
        }
        if (!device.isEmpty()) rows.add(new String[]{"GPU:", FpsCounter.shorten(device, 44)});
        if (!driver.isEmpty()) rows.add(new String[]{"Driver:", FpsCounter.shorten(driver, 44)});
        rows.add(new String[]{"API:", api()});
        rows.add(new String[]{"RAM:", memory()});
        rows.add(new String[]{"Thermal:", thermal()});
        String battery = battery();
        if (!battery.isEmpty()) rows.add(new String[]{"Battery:", battery});
        // The refresh rate is read again on every sample, so a display mode change shows up
        // without rebuilding this object.
        rows.add(new String[]{"Screen:", FpsCounter.screen(width, height, refresh(), fpsLimit)});
        return rows.toArray(new String[0][]);
    }

    /** The default display's current refresh rate, else the one given at setup. */
    private float refresh() {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display display = null;
        if (displays != null)
            display = displays.getDisplay(Display.DEFAULT_DISPLAY);
        return display != null ? display.getRefreshRate() : refresh;
    }

    private String api() {
        if ("gles".equals(renderer))
            return "Direct3D 9 of the port on OpenGL ES";
        String version = probe.getOrDefault("dxvk-turnip".equals(renderer) ? "turnip.api" : "stock.api",
                "");
        String path = "dxvk-turnip".equals(renderer) ? "DXVK on Turnip" : "DXVK";
        return version.isEmpty() ? path : path + " \u00b7 Vulkan " + version;
    }

    /** CPU share of the process and of each thread since the previous call; empty on the first call. */
    private String load() {
        // A process tick count that is negative counts as unreadable, and the same rule is used
        // for each thread below.
        long now = System.nanoTime(), process = FpsCounter.statTicks(read(new File("/proc/self/stat")));
        Map<String, Long> seen = new HashMap<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks != null)
            for (File task : tasks) {
                String raw = read(new File(task, "stat"));
                long ticks = FpsCounter.statTicks(raw);
                // Keying by both the tid and the thread name means a reused tid whose thread has a
                // different name is not compared with the old thread's ticks.
                if (ticks >= 0) seen.put(task.getName() + "\t" + FpsCounter.statName(raw), ticks);
            }
        String line = "";
        // No rate is given when the process counter went backwards or no time has passed; this
        // avoids a negative share or a division by zero.
        if (processTicks >= 0 && process >= processTicks && now > sampledNs) {
            double seconds = (now - sampledNs) / 1e9;
            List<String[]> threads = new ArrayList<>();
            for (Map.Entry<String, Long> e : seen.entrySet()) {
                Long previous = threadTicks.get(e.getKey());
                if (previous != null && e.getValue() >= previous)
                    threads.add(new String[]{e.getKey().substring(e.getKey().indexOf('\t') + 1),
                            Double.toString((e.getValue() - previous) * 100.0 / clockTick / seconds)});
            }
            // Here the share is in cores rather than percent: 150 ticks in 0.5 s at 100 ticks per
            // second gives 150 / 100 / 0.5 = 3.0.
            line = FpsCounter.load((double)(process - processTicks) / clockTick / seconds, threads);
        }
        // The baseline is replaced even when no line was produced, so one bad sample does not
        // block the next.
        processTicks = process;
        sampledNs = now;
        threadTicks.clear();
        threadTicks.putAll(seen);
        return line;
    }

    private String memory() {
        String[] statm = read(new File("/proc/self/statm")).trim().split("\\s+"); //maybe not readable, ignore as 0
        long used = 0;
        if (statm.length > 1) {
            try {
                // The second statm field counts resident pages; for example 1000 pages * 4096
                // bytes = 4,096,000 bytes.
                used = Long.parseLong(statm[1]) * page;
            } catch (NumberFormatException ignored) {
            }
        }
        Map<String, Long> meminfo = FpsCounter.meminfo(read(new File("/proc/meminfo")));
        long total = meminfo.getOrDefault("MemTotal", 0L), free = meminfo.getOrDefault("MemAvailable", -1L);
        if (total == 0L || free < 0) { /* not every kernel exposes it */
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            total = info.totalMem;
            free = info.availMem;
        }
        return FpsCounter.memory(used, free, total);
    }

    private String thermal() {
        PowerManager power = context.getSystemService(PowerManager.class);
        int status = power != null ? power.getCurrentThermalStatus() : -1;
        float headroom = power != null ? power.getThermalHeadroom(10) : Float.NaN;
        GameManager games;
        // The game mode is read only on Android 12 and later and when the service exists;
        // otherwise 0 is used.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (games = context.getSystemService(GameManager.class)) != null
                ? games.getGameMode() : 0;
        return FpsCounter.thermal(status, headroom, mode);
    }

    /** Sticky battery broadcast plus the instantaneous current from BatteryManager. */
    private String battery() {
        // A null receiver only returns the sticky battery intent, so nothing is registered and
        // nothing needs unregistering.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return "";
        BatteryManager manager = context.getSystemService(BatteryManager.class);
        // Integer.MIN_VALUE stands for "current unknown" when BatteryManager is unavailable, just
        // like the other defaults passed below.
        int currentUA = manager != null ? manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) : Integer.MIN_VALUE;
        return FpsCounter.battery(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE), battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
                currentUA, battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /** Per-cluster current clock in kHz, ordered by policy number; unreadable policies are skipped. */
    private static long[] clusterKHz(){
        // A missing or unreadable cpufreq directory makes listFiles return null, which gives an
        // empty array and so no Clock row.
        File[] nodes = new File("/sys/devices/system/cpu/cpufreq").listFiles((dir, name) -> name.matches("policy\\d+"));
        if (nodes == null) return new long[0];
        // Sorting by the number after "policy" puts policy4 before policy10, where a text sort
        // would put them the other way round.
        Arrays.sort(nodes, (a, b) -> Integer.compare(Integer.parseInt(a.getName().substring(6)), Integer.parseInt(b.getName().substring(6))));
        long[] result = new long[nodes.length];
        int count = 0;
        for (File policy : nodes)
            try {
                // An empty or non-numeric read throws before count is raised, so that policy
                // leaves no gap in the result.
                result[count] = Long.parseLong(read(new File(policy, "scaling_cur_freq")).trim());
                count++;
            } catch (NumberFormatException ignored) {
            }
        return Arrays.copyOf(result, count);
    }

    private static int cpuCount(){
        int count = FpsCounter.cpuRangeCount(read(new File("/sys/devices/system/cpu/possible")).trim());
        // A range count of zero or less, for example from an unreadable file, falls back to the
        // JVM's processor count.
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    private static String read(File file) {
        try {
            // Every failure returns "", so each caller must handle empty text instead of an
            // exception.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) { /* maybe no access */
            return "";
        }
    }

}
