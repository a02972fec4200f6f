/*
 * Static helpers for the FPS HUD: they map a frame interval in microseconds to a graph bar height
 * and colour, format frame-rate and millisecond figures, and turn /proc stat lines, meminfo text,
 * CPU range lists, key=value text and battery, thermal and screen readings into short strings.
 * Only constant tables are kept, so each result depends on the arguments alone.
 */
package org.ut3.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Pure formatting math for the FPS counter overlay.
final class FpsCounter {
    /**
     * Number of frame intervals kept; FpsOverlay sizes its interval array and bitmap width by it,
     * one column per frame.
     */
    static final int POINTS = 304;
    static final int VALUE = 0xffffffff;
    static final int LABEL = 0xffff8989;
    /**
     * FpsOverlay recomputes the rate text once this much time has passed since its last baseline.
     */
    static final long UPDATE_US = 500_000;

    // Frame-time bounds: the target frame time is green, three times it is red.
    private static final float MIN_US = 1_000_000f / 200f;
    private static final float MAX_US = 1_000_000f / 10f;
    private static final float TARGET_US = 16666.6f;

    private FpsCounter() {}

    static float hudScale(float displayDensity) {
        // Density times 0.76, rounded to a quarter and clamped to 1..4: density 2.75 gives 2.09,
        // 8.36 quarters, rounded to 8, so 2.0; density 1 gives 0.75, raised to 1.
        return Math.max(1f, Math.min(4f,
                Math.round(displayDensity * 0.76f * 4f) / 4f));
    }

    static String frameRate(long frames, long elapsedUs) {
        // Rate in truncated tenths of a frame per second: 30 frames in 500000 us gives 300000000 /
        // 500000 = 600, shown as "60.0"; no frames or no time gives "0.0".
        long rate = elapsedUs > 0 && frames > 0
                ? frames * 10_000_000L / elapsedUs : 0;
        return rate / 10 + "." + (rate % 10);
    }

    static float height(float frameTimeUs) {
        // Log2 of the excess over MIN_US in target frames plus one, over log2 of the scale span,
        // clamped to 0.025..1: 16666.6 us gives log2(1.7) / log2(5.7), about 0.31; full height
        // arrives near 83000 us, because only the numerator adds one.
        return (float) Math.min(Math.max(log2(
                Math.max((frameTimeUs - MIN_US) / TARGET_US + 1f, 1f))
                / log2((MAX_US - MIN_US) / TARGET_US), .025), 1.);
    }

    static int color(float frameTimeUs) {
        float red = Math.min(Math.max(-1f + frameTimeUs / TARGET_US, 0f), 1f);
        float green = Math.min(Math.max(3f - frameTimeUs / TARGET_US, 0f), 1f);
        // Red and green are scaled to a unit vector so mixes keep full brightness: at twice the
        // target both are 1, each becomes about 180 linear and srgb lifts it to about 219, a
        // yellow. Green reaches 0 only where red is 1, so the magnitude is never zero; blue stays
        // 0.
        float magnitude = (float) Math.sqrt(red * red + green * green);
        return 0xff000000
                | srgb((int) (red / magnitude * 255)) << 16
                | srgb((int) (green / magnitude * 255)) << 8;
    }

    // One decimal place, rounding down: 16666 us -> "16.6", never "16.7".
    static String milliseconds(long tenths) {
        return tenths / 10 + "." + (tenths % 10);
    }

    static long tenths(int microseconds) {
        // Truncates toward zero: 16666 becomes 166.66, then 166.
        return (long) (microseconds / 100.0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.);
    }

    static int srgb(int channel) {
        // Treats the 0..255 input as linear light and applies the sRGB encoding curve, linear
        // below 0.0031308 and a 1/2.4 power above.
        double value = channel / 255.;
        value = value <= .0031308 ? 12.92 * value
                : 1.055 * Math.pow(value, 1 / 2.4) - .055;
        return (int) Math.round(Math.min(Math.max(value, 0), 1) * 255);
    }

    // "key=value" lines into a map; lines without a key are skipped.
    static Map<String, String> properties(String text) {
        Map<String, String> result = new HashMap<>();
        for (String line : text.split("\n")) {
            int split = line.indexOf('=');
            // Splits at the first '=', so a value may itself hold '='; a repeated key keeps its
            // last value.
            if (split <= 0) continue;
            result.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
        }
        return result;
    }

    // Cut to the limit, ending in an ellipsis.
    static String shorten(String value, int limit) {
        // Keeps limit - 1 characters so the result, ellipsis included, is limit long: "abcdef"
        // with limit 4 gives "abc…".
        return value.length() > limit ? value.substring(0, Math.max(0, limit - 1)) + "…" : value;
    }

    // Cluster clocks given in kHz, shown in GHz.
    static String clocks(long[] kilohertz) {
        if (kilohertz.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (long khz : kilohertz) {
            if (builder.length() > 0) builder.append(" · ");
            // 1804800 kHz gives "1.80"; an empty array gives an empty string with no unit.
            builder.append(String.format(Locale.ROOT, "%.2f", khz / 1e6));
        }
        return builder.append(" GHz").toString();
    }

    // utime+stime ticks out of a /proc/<pid>/stat line. The comm field sits in
    // parentheses and can hold spaces, so the fixed columns are read from after it.
    static long statTicks(String stat) {
        int end = stat.lastIndexOf(')');
        // -1 marks an unusable line: no ')', too few fields, or a non-number in either column.
        if (end < 0) return -1;
        String[] fields = stat.substring(end + 1).trim().split("\\s+");
        // State=0 ... utime=11, stime=12
        if (fields.length < 13) return -1;
        try {
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Thread name out of a /proc/<pid>/stat line.
    static String statName(String stat) {
        int first = stat.indexOf('(');
        int last = stat.lastIndexOf(')');
        // First '(' and last ')' keep a name that itself holds parentheses whole.
        return first >= 0 && last > first ? stat.substring(first + 1, last) : "?";
    }

    // Game core usage followed by up to three of the busiest threads.
    static String load(double cores, List<String[]> top) {
        // Entries are {name, percent text}; a copy is sorted highest first, leaving the caller's
        // list as it was.
        List<String[]> busiest = new ArrayList<>(top);
        busiest.sort((a, b) -> Double.compare(
                Double.parseDouble(b[1]), Double.parseDouble(a[1])));
        StringBuilder builder = new StringBuilder(
                String.format(Locale.ROOT, "game %.1f cores", cores));
        for (int i = 0; i < Math.min(3, busiest.size()); i++) {
            long share = Math.round(Double.parseDouble(busiest.get(i)[1]));
            // The list is sorted, so the first share rounding below 1 ends it: 1.234 cores with
            // "45.6" and "0.4" gives "game 1.2 cores · RenderThread 46%".
            if (share < 1) break;
            builder.append(i == 0 ? " · " : ", ").append(busiest.get(i)[0])
                    .append(' ').append(share).append('%');
        }
        return builder.toString();
    }

    // "Name:  value kB" meminfo lines into bytes.
    static Map<String, Long> meminfo(String text) {
        Map<String, Long> result = new HashMap<>();
        for (String line : text.split("\n")) {
            // Colons and whitespace both split, so "MemTotal:  3812345 kB" gives 3812345 × 1024
            // bytes; the unit is not checked.
            String[] field = line.trim().split("[:\\s]+");
            if (field.length < 2) continue;
            try {
                result.put(field[0], Long.parseLong(field[1]) * 1024);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static final String[] THERMAL = {
            "none", "light", "moderate", "severe", "critical", "emergency", "shutdown"};
    /**
     * Entry 0 is never printed, since thermal appends only modes 1 to 4.
     */
    private static final String[] GAME_MODE = {
            "", "standard", "performance", "battery", "custom"};

    // Game memory, then free and total device memory, in GB.
    static String memory(long gameBytes, long availableBytes, long totalBytes) {
        return String.format(Locale.ROOT, "game %.2f GB · free %.2f / %.2f GB",
                gameBytes / 1073741824.0, availableBytes / 1073741824.0, totalBytes / 1073741824.0);
    }

    static String thermal(int status, float headroom, int gameMode) {
        StringBuilder builder = new StringBuilder(status >= 0 && status < THERMAL.length
                ? THERMAL[status] : "unknown");
        if (!Float.isNaN(headroom) && headroom >= 0) {
            builder.append(String.format(Locale.ROOT, " · %d%% of the limit",
                    Math.round(headroom * 100)));
        }
        if (gameMode > 0 && gameMode < GAME_MODE.length) {
            builder.append(" · mode ").append(GAME_MODE[gameMode]);
        }
        return builder.toString();
    }

    // Battery level, temperature, power draw and charging state.
    static String battery(int level, int scale, int tempDecidegrees,
            int voltageMv, int microAmps, boolean charging) {
        List<String> parts = new ArrayList<>();
        // Integer.MIN_VALUE marks an absent temperature or current and absent parts are skipped;
        // level 45 of scale 50 gives 90%.
        if (level >= 0 && scale > 0) parts.add(Math.round(level * 100f / scale) + "%");
        if (tempDecidegrees != Integer.MIN_VALUE) {
            parts.add(String.format(Locale.ROOT, "%.1f °C", tempDecidegrees / 10f));
        }
        // The sign of the current is ignored; microamps times millivolts gives nanowatts.
        if (microAmps != Integer.MIN_VALUE && microAmps != 0 && voltageMv > 0) {
            // Example: 1200000 uA at 4000 mV is 4.8e9 nW, printed as "4.8 W".
            parts.add(String.format(Locale.ROOT, "%.1f W",
                    Math.abs((double) microAmps) * voltageMv / 1e9));
        }
        if (charging) parts.add("charging");
        return String.join(" · ", parts);
    }

    // Resolution, refresh rate and frame rate limit.
    static String screen(int width, int height, float fps, int limit) {
        StringBuilder builder = new StringBuilder(width + "x" + height);
        if (fps > 0) builder.append(String.format(Locale.ROOT, " · %d Hz", Math.round(fps)));
        if (limit > 0) builder.append(" · limit ").append(limit).append(" FPS");
        return builder.toString();
    }

    /**
     * Counts CPUs in a list such as "0-3,6": 4 from the range and 1 from the single entry, 5 in
     * all; any piece that fails to parse, an empty string included, makes the result 0.
     */
    static int cpuRangeCount(String ranges) {
        int count = 0;
        for (String range : ranges.split(",")) {
            String[] bounds = range.trim().split("-");
            try {
                if (bounds.length == 1) count += Integer.parseInt(bounds[0]) >= 0 ? 1 : 0;
                else if (bounds.length == 2) count += Integer.parseInt(bounds[1])
                        - Integer.parseInt(bounds[0]) + 1;
                else return 0;
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return count;
    }
}
