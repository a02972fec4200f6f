/*
 * Turns raw byte and item counters into a localized two-line progress text. update() takes a
 * timestamp and byte counts, then keeps an exponentially smoothed transfer rate. It resets
 * whenever time or the counter goes backwards or the size changes, and drops the rate after a
 * three-second stall. It derives percent, elapsed and remaining seconds into the package-visible
 * fields. describe() feeds update() a monotonic clock, then formats those fields using words
 * picked by the language's primary subtag.
 */
package org.ut3.port.launcher;

import java.util.Locale;

/** Smoothed speed and remaining-time estimate for a transfer's progress line. */
final class WorkProgress {
    /**
     * Number of smoothed rate updates since the last restart, starting at 1.
     */
    private int samples;
    /**
     * changed is when bytes last moved; sampled and previous are the time and byte count of the
     * last rate sample; previousTotal is the size that sample saw.
     */
    private long changed, sampled, previous, previousTotal;
    /**
     * Smoothed rate in bytes per second; 0 means no rate yet.
     */
    private double speed;

    // Display state refreshed by every update()/describe() call; elapsedSeconds counts from the
    // first sample.
    long bytesPerSecond, remainingSeconds = -1, elapsedSeconds;
    int percent = -1;
    /**
     * -1 until the first update(); elapsed time is measured from that call, not from the job's
     * start.
     */
    private long started = -1;

    /** Record one measurement (all arguments in milliseconds/bytes) and smooth short stalls. */
    void update(long now, long transferred, long size) {
        transferred = Math.max(0, transferred);
        if (started < 0) started = now;
        elapsedSeconds = Math.max(0, now - started) / 1000;
        // Example: 250 of 1000 bytes gives 25; -1 when the size is unknown.
        percent = size > 0 ? (int) Math.min(100, transferred * 100.0 / size) : -1;
        if (samples == 0 || now < sampled || transferred < previous || size != previousTotal) {
            // First sample, time or counter going backwards, or a changed size: restart.
            changed = sampled = now;
            previous = transferred;
            previousTotal = size;
            speed = 0;
            samples = 1;
        } else if (now - sampled >= 500) {
            if (transferred > previous) {
                double instant = (transferred - previous) * 1000.0 / (now - sampled);
                // Exponential smoothing: at 2000 B/s, a new reading of 4000 B/s moves the rate to
                // 2500 B/s.
                speed = speed == 0 ? instant : speed * 0.75 + instant * 0.25;
                samples++;
                changed = now;
            }
            // Advances even when no bytes moved, so the next reading only covers the time after
            // this sample.
            sampled = now;
            previous = transferred;
        }
        // Do not present a stale rate or ever-growing remaining estimate while the stream is blocked.
        if (now - changed >= 3_000) { speed = 0; samples = 1; }
        bytesPerSecond = (long) speed;
        // Example: size 10,000,000, transferred 4,000,000, speed 1,500,000 B/s gives ceil(4.0) = 4
        // seconds, shown only from 5 s elapsed on.
        remainingSeconds = size > transferred && elapsedSeconds >= 5 && samples >= 4 && speed > 0
                ? (long) Math.ceil((size - transferred) / speed) : -1;
    }

    /**
     * Format one progress sample in bytes together with item counts, elapsed time, speed and
     * remaining estimate.
     *
     * @param textures item counter is converted textures (true) versus copied files (false)
     */
    String describe(String language, boolean textures, long done, long total,
                    long itemsDone, long itemsTotal) {
        // nanoTime gives a monotonic clock, so changes to the wall clock cannot skew the rate.
        update(System.nanoTime() / 1_000_000, done, total);
        // Accepts a comma-separated list and normalizes underscores: "pt_BR,en" becomes tag
        // "pt-BR" and primary "pt".
        String tag = language.split(",")[0].trim().replace('_', '-');
        String primary = tag.split("-")[0];
        String files, texturesWord, elapsed, remaining;
        if ("ru".equals(primary) || "be".equals(primary)) {
            files = "\u0444\u0430\u0439\u043b\u044b"; texturesWord = "\u0442\u0435\u043a\u0441\u0442\u0443\u0440\u044b";
            elapsed = "\u043f\u0440\u043e\u0448\u043b\u043e"; remaining = "\u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c";
        } else if ("uk".equals(primary)) {
            files = "\u0444\u0430\u0439\u043b\u0438"; texturesWord = "\u0442\u0435\u043a\u0441\u0442\u0443\u0440\u0438";
            elapsed = "\u043c\u0438\u043d\u0443\u043b\u043e"; remaining = "\u0437\u0430\u043b\u0438\u0448\u0438\u043b\u043e\u0441\u044f";
        } else if ("de".equals(primary)) {
            files = "Dateien"; texturesWord = "Texturen"; elapsed = "vergangen"; remaining = "verbleibend";
        } else if ("pl".equals(primary)) {
            files = "pliki"; texturesWord = "tekstury"; elapsed = "up\u0142yn\u0119\u0142o"; remaining = "pozosta\u0142o";
        } else if ("fr".equals(primary)) {
            files = "fichiers"; texturesWord = "textures"; elapsed = "\u00e9coul\u00e9"; remaining = "restant";
        } else if ("es".equals(primary)) {
            files = "archivos"; texturesWord = "texturas"; elapsed = "transcurrido"; remaining = "restante";
        } else if ("it".equals(primary)) {
            files = "file"; texturesWord = "texture"; elapsed = "trascorso"; remaining = "rimanente";
        } else if ("pt".equals(primary)) {
            files = "arquivos"; texturesWord = "texturas"; elapsed = "decorrido"; remaining = "restante";
        } else if ("ja".equals(primary)) {
            files = "\u30d5\u30a1\u30a4\u30eb"; texturesWord = "\u30c6\u30af\u30b9\u30c1\u30e3";
            elapsed = "\u7d4c\u904e"; remaining = "\u6b8b\u308a";
        } else if ("zh".equals(primary)) {
            files = "\u6587\u4ef6"; texturesWord = "\u7eb9\u7406";
            elapsed = "\u5df2\u7528\u65f6\u95f4"; remaining = "\u5269\u4f59\u65f6\u95f4";
        } else {
            files = "files"; texturesWord = "textures"; elapsed = "elapsed"; remaining = "remaining";
        }
        // The full tag drives number formatting, so a locale with a decimal comma prints "1,2 MB".
        Locale locale = Locale.forLanguageTag(tag);
        StringBuilder text = new StringBuilder();
        if (percent >= 0) text.append(percent).append("% \u00b7 ");
        text.append(size(locale, done));
        if (total > 0) text.append(" / ").append(size(locale, total));
        if (itemsTotal > 0 || itemsDone > 0) {
            text.append(" \u00b7 ").append(textures ? texturesWord : files)
                    .append(": ").append(Math.max(0, itemsDone));
            if (itemsTotal > 0) text.append(" / ").append(itemsTotal);
        }
        text.append('\n').append(elapsed).append(": ").append(duration(elapsedSeconds));
        if (bytesPerSecond > 0) {
            text.append(" \u00b7 ").append(size(locale, bytesPerSecond)).append("/s");
        }
        if (remainingSeconds >= 0) {
            text.append(" \u00b7 ").append(remaining).append(": ~")
                    .append(duration(remainingSeconds));
        }
        return text.toString();
    }

    private static String size(Locale locale, long count) {
        double value = Math.max(0, count);
        String[] units = {"kB", "MB", "GB", "TB"};
        String unit = "B";
        for (String next : units) {
            if (value < 1000) break;
            value /= 1000;
            unit = next;
        }
        // Decimal units with one decimal below 10: 1,234,567 becomes "1.2 MB", 15,000 becomes "15
        // kB" and 0 becomes "0 B".
        if (value >= 10 || value == 0) return String.format(locale, "%.0f %s", value, unit);
        return String.format(locale, "%.1f %s", value, unit);
    }

    static String duration(long seconds) {
        seconds = Math.max(0, seconds);
        // Hours appear only from one hour on: 3725 gives "1:02:05", 125 gives "2:05".
        return seconds >= 3_600 ? String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3_600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
