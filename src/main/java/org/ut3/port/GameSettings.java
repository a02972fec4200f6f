/*
 * Reads and rewrites the engine's INI-style settings files and writes what the game needs before
 * it launches. read decodes a file that is either UTF-16LE with its mark or UTF-8. section and put
 * are pure text transforms: each returns the whole file with one section replaced or one key set,
 * and both keep the file's line-end style. prepare and prepareNativeUi chain several put calls
 * over one text and write only when the result differs. They write through write, which always
 * emits UTF-16LE with its mark, and through replace, which skips identical bytes. displayRates,
 * nearestRate and renderWidth turn the display's properties into the numbers that are written.
 */
package org.ut3.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * The engine's settings files: reading them in either of their encodings, rewriting one section
 * or one key while keeping every other line, and what the game needs written before it starts.
 */
final class GameSettings {
    /** The installed option file, beside the port's script package. */
    static final String OPTIONS = "AndroidPortOptions.ini";
    /** Where the engine loads user packages from, relative to the engine's settings folder. */
    private static final String PUBLISHED = "../Published/CookedPC";
    /** The place in the option file that the display's rates fill. */
    private static final String RATES = "%RATES%";

    private GameSettings() {
    }

    /** The text of a settings file, UTF-16LE with its mark or UTF-8 with or without one. */
    static String read(File file) throws IOException {
        byte[] bytes;
        try {
            // Both toPath and readAllBytes can throw unchecked exceptions, for example for a path
            // the file system cannot represent. Wrapping them leaves IOException as the only
            // failure callers handle, and the message names the file.
            bytes = Files.readAllBytes(file.toPath());
        } catch (RuntimeException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        return decode(bytes);
    }

    private static String decode(byte[] bytes) {
        // 0xFF 0xFE is the UTF-16LE byte order mark. It is skipped because trim() does not remove
        // U+FEFF, and a leading U+FEFF would stop the first header from being recognized as one.
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        // The UTF-8 mark is dropped for the same reason. Anything else, an empty file included, is
        // read as plain UTF-8.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The whole text with the section holding exactly these values, in their order. */
    static String section(String existing, String sectionName, Map<String, String> values) {
        // The newline style follows the existing text. A single CRLF anywhere makes every written
        // line CRLF, so a file with mixed line ends comes out uniform.
        String newline = existing.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder block = new StringBuilder("[").append(sectionName).append(']').append(newline);
        for (Map.Entry<String, String> e : values.entrySet())
            block.append(e.getKey()).append('=').append(quote(e.getValue())).append(newline);
        StringBuilder out = new StringBuilder();
        // inside tracks whether the current line belongs to a block named sectionName. written
        // makes sure the new block appears exactly once, in the place of the first such block.
        boolean inside = false, written = false;
        for (String line : lines(existing)) {
            String trimmed = line.trim();
            // A header is recognized after trimming, and its name is compared without case. Spaces
            // inside the brackets still count.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                inside = trimmed.equalsIgnoreCase("[" + sectionName + "]");
                // The first block takes the values; later blocks of the same name go.
                if (inside && !written) {
                    out.append(block);
                    written = true;
                }
                // Every line of a matching block, its old header included, is skipped, so keys and
                // comments not in values do not survive. Lines before the first header and lines
                // in other sections are copied unchanged.
                if (inside) continue;
            }
            if (!inside) out.append(line).append(newline);
        }
        if (!written) {
            // With no such section, the block goes at the end, after one blank line unless the
            // text already ends with one. For empty text the block is the whole result.
            if (out.length() > 0 && !out.toString().endsWith(newline + newline)) out.append(newline);
            out.append(block);
        }
        return out.toString();
    }

    /** A value that parsing would change (outer spaces, outer quotes) is quoted. */
    private static String quote(String value) {
        // Example: ' 60' gets quotes because parsing would trim its space. '"a"' becomes '""a""'
        // so its own outer quotes remain after parsing strips one pair. 'abc' is left as it is.
        boolean quoted = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
        return quoted || !value.equals(value.trim()) ? "\"" + value + "\"" : value;
    }

    /** The lines without their ends; a last line end adds no empty line. */
    private static List<String> lines(String text) {
        // The -1 limit keeps empty lines, blank lines at the end included. Only the single empty
        // string after a final line end is removed: 'a\n' gives [a], and 'a\n\n' gives [a, ""].
        // Empty text gives an empty list.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\\r?\\n", -1)));
        if (lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        return lines;
    }

    /**
     * Sets one key in a section, keeping its place and every other line; with {@code add} the
     * line is added unless that exact line is there already (the engine's {@code +Key=} lists).
     */
    static String put(String text, String sectionName, String key, String value, boolean add) {
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        String entry = key + "=" + value;
        StringBuilder out = new StringBuilder();
        // found records that a block of the section exists at all. done records that the entry has
        // been written, so at most one copy is ever added.
        boolean inside = false, found = false, done = false;
        for (String line : lines(text)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Leaving the section without having met the key appends the entry at the
                // section's end, just before the next header. It therefore comes after any blank
                // lines or comments at the end of that section.
                if (inside && !done) {
                    out.append(entry).append(newline);
                    done = true;
                }
                inside = trimmed.equalsIgnoreCase("[" + sectionName + "]");
                // Only the first matching block gets the entry. A later block of the same name
                // still drops matching lines, because done is already true by then.
                found |= inside;
            } else if (inside) {
                int eq = trimmed.indexOf('=');
                // A key matches by the text before the first '=', trimmed and compared without
                // case. In add mode only a whole line equal to entry (ignoring case) matches, so
                // '+Paths=A' leaves '+Paths=B' in place.
                boolean same = eq > 0 && trimmed.substring(0, eq).trim().equalsIgnoreCase(key);
                if (add ? trimmed.equalsIgnoreCase(entry) : same) {
                    // The first one takes the value; repeats of a single key go.
                    if (!done) out.append(entry).append(newline);
                    done = true;
                    continue;
                }
            }
            out.append(line).append(newline);
        }
        // At the end of the text, a section still open and unfinished gets the entry appended.
        // With no such section at all, a blank line, the header and the entry are added, even to
        // empty text.
        if (inside && !done) out.append(entry).append(newline);
        else if (!found) out.append(newline).append('[').append(sectionName).append(']')
                .append(newline).append(entry).append(newline);
        return out.toString();
    }

    /**
     * The game's language code: INT unless the system language has its localized data in the
     * game folder. Never throws.
     */
    static String defaultLanguage(File gameFolder, Locale locale) {
        try {
            String code;
            // Only these languages are checked for a localized set. For example, 'de' gives DEU
            // only when both the Localization folder DEU and Startup_DEU.upk exist; otherwise the
            // result is INT.
            switch (locale.getLanguage()) {
                case "ru": case "uk": case "be": code = "RUS"; break;
                case "de": code = "DEU"; break;
                case "pl": code = "POL"; break;
                default: return "INT";
            }
            boolean localized = exists(gameFolder, "UTGame/Localization", code, true)
                    && exists(gameFolder, "UTGame/CookedPC", "Startup_" + code + ".upk", false);
            return localized ? code : "INT";
        } catch (RuntimeException e) {
            return "INT";
        }
    }

    /** A loose file or folder in any case, or one in the mounted archive. */
    private static boolean exists(File root, String folder, String name, boolean directory) {
        String path = folder + "/" + name;
        // The GameFiles lookup comes first. A file name is then also compared without case against
        // GameFiles' listing of the folder, and last the loose tree is walked segment by segment.
        if (directory ? GameFiles.isDirectory(root, path) : GameFiles.isFile(root, path)) return true;
        if (!directory) {
            for (String file : GameFiles.files(root, folder)) if (file.equalsIgnoreCase(name)) return true;
        }
        File loose = root;
        for (String segment : path.split("/")) {
            File[] children = loose.listFiles();
            File match = null;
            if (children != null) for (File child : children) {
                // Each segment is matched without case. When several children differ only in case,
                // the last one listed is taken.
                if (child.getName().equalsIgnoreCase(segment)) match = child;
            }
            if (match == null) return false;
            loose = match;
        }
        return directory ? loose.isDirectory() : loose.isFile();
    }

    /** The display's rates as whole numbers, without repeats, lowest first. */
    static int[] displayRates(float[] rates) {
        TreeSet<Integer> whole = new TreeSet<>();
        // Rounding into a sorted set merges close rates: {59.94, 60.0, 90.0} gives {60, 90}. The
        // ascending order is what nearestRate's tie rule relies on.
        for (float rate : rates) whole.add(Math.round(rate));
        int[] result = new int[whole.size()];
        int i = 0;
        for (int rate : whole) result[i++] = rate;
        return result;
    }

    /** The offered rate nearest to the wanted one; the lower of two as near. */
    static int nearestRate(int wanted, int[] rates) {
        int best = rates.length > 0 ? rates[0] : wanted;
        // The strict comparison keeps the earlier rate on a tie, so with ascending rates the lower
        // one wins: wanted 75 in {60, 90} gives 60. An empty array gives wanted back.
        for (int rate : rates) if (Math.abs(rate - wanted) < Math.abs(best - wanted)) best = rate;
        return best;
    }

    /** The width that keeps the display's shape at the render height. */
    static int renderWidth(int displayWidth, int displayHeight, int renderHeight) {
        // Example: a 2400x1080 display rendered at 720 lines gives 2400*720/1080 = 1600.
        // displayHeight must be nonzero.
        return Math.round((float) displayWidth * renderHeight / displayHeight);
    }

    /**
     * Writes the render size, the frame limit, the language and the renderer into the user's
     * engine settings, made from the game's own default when missing.
     */
    static void prepare(File ini, File gameFolder, int renderWidth, int renderHeight, int fpsLimit,
                        String language, String renderer) throws IOException {
        // The user's file is used when present, else the game's DefaultEngine.ini through
        // GameFiles, else empty text. In the last two cases the file is always written.
        String text = ini.isFile() ? read(ini)
                : GameFiles.isFile(gameFolder, "UTGame/Config/DefaultEngine.ini")
                ? decode(GameFiles.read(gameFolder, "UTGame/Config/DefaultEngine.ini")) : "";
        String changed = put(text, "SystemSettings", "ResX", Integer.toString(renderWidth), false);
        changed = put(changed, "SystemSettings", "ResY", Integer.toString(renderHeight), false);
        changed = put(changed, "SystemSettings", "Fullscreen", "True", false);
        changed = put(changed, "Engine.Engine", "bSmoothFrameRate", "True", false);
        changed = put(changed, "Engine.Engine", "MaxSmoothedFrameRate", Integer.toString(fpsLimit), false);
        changed = put(changed, "Engine.Engine", "Language", language, false);
        // DXVK presents through Direct3D 9, the GLES renderer through the port's own device.
        changed = put(changed, "AndroidPort.Renderer", "Renderer", renderer, false);
        // A renderer name starting with dxvk turns D3D9 on; any other name turns it off.
        changed = put(changed, "AndroidPort.Renderer", "D3D9", renderer.startsWith("dxvk") ? "True" : "False", false);
        // Writing only on change leaves an untouched file exactly as it was, including its
        // encoding. Once anything changes, a UTF-8 file is rewritten as UTF-16LE.
        if (!ini.isFile() || !changed.equals(text)) write(ini, changed);
    }

    /** The port's option file with the display's rates filled in. */
    static String displayOptions(String text, int[] rates) {
        StringBuilder list = new StringBuilder();
        // Rates {60, 90} give '60,90', and no rates leave an empty string. Every occurrence of the
        // marker is replaced.
        for (int rate : rates) list.append(list.length() > 0 ? "," : "").append(rate);
        return text.replace(RATES, list);
    }

    /**
     * Puts the port's script package and its option file where the engine loads user packages,
     * and names both the folder and the package in the engine's settings.
     */
    static void prepareNativeUi(File ini, File gameFolder, File userdata, byte[] androidPortU,
                                String options) throws IOException {
        // The folder is resolved from the settings file's own folder and made canonical, so the
        // path written into +Paths has no '..' segments.
        File published = new File(ini.getParentFile(), PUBLISHED).getCanonicalFile();
        replace(new File(published, "AndroidPort.u"), androidPortU);
        replace(new File(published, OPTIONS), options.getBytes(StandardCharsets.UTF_8));
        String text = ini.isFile() ? read(ini) : "";
        // Add mode stops repeated launches from stacking copies of the same +Paths and
        // +NonNativePackages lines. Other entries in those lists stay.
        String changed = put(text, "Core.System", "+Paths", published.getAbsolutePath(), true);
        changed = put(changed, "Engine.ScriptPackages", "+NonNativePackages", "AndroidPort", true);
        // A missing settings file starts as empty text, which the two put calls always change, so
        // the file is then created.
        if (!changed.equals(text)) write(ini, changed);
    }

    private static void replace(File file, byte[] content) throws IOException {
        // Identical content is not rewritten. Otherwise the file is overwritten in place, without
        // a temporary file.
        if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), content)) return;
        File parent = file.getParentFile();
        // A missing parent folder is created first; if that fails, an IOException names the
        // folder.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content);
        }
    }

    /** The engine's own files are written as UTF-16LE with its mark, as PortPreferences does. */
    private static void write(File file, String text) throws IOException {
        // The mark 0xFF 0xFE comes first, then the text. read strips the mark again, so text
        // written here reads back unchanged.
        byte[] encoded = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] content = new byte[encoded.length + 2];
        content[0] = (byte) 0xFF;
        content[1] = (byte) 0xFE;
        System.arraycopy(encoded, 0, content, 2, encoded.length);
        replace(file, content);
    }
}
