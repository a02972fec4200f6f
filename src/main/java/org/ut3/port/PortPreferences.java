/*
 * Holds settings as a case-insensitive key/value map backed by two UTF-16 INI files. Touch-layout
 * keys, as chosen by layoutKey, go to one file and section, and all other keys go to the other.
 * Each half has its own dirty flag and its own recorded modification time and length.
 * reloadIfChanged reads outside edits to a half only when that half has no unsaved changes. save
 * writes only dirty halves, and each is verified before it replaces its target.
 */
package org.ut3.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

final class PortPreferences {
    private static final String SECTION = "AndroidPort.AndroidPortSettings";
    private static final String LAYOUT_SECTION = "AndroidPort.TouchLayout";
    private final File file;
    private final File layoutFile;
    private final Properties values = new Properties();
    private long lastModified;
    private long lastLength;
    private long layoutModified;
    private long layoutLength;
    /**
     * put sets the flag for the half a key belongs to. While a flag is set, reloadIfChanged leaves
     * that half alone, so unsaved values are not overwritten.
     */
    private boolean nativeDirty;
    private boolean layoutDirty;

    PortPreferences(File documents) throws IOException {
        if (documents == null) throw new IOException("App storage is unavailable");
        file = new File(documents, "userdata/Documents/My Games/Unreal Tournament 3/UTGame/Config/UTAndroidPort.ini");
        layoutFile = new File(file.getParentFile(), "UTAndroidTouchLayout.ini");
        // New fields start at 0, so any existing file is normally read here.
        if (file.isFile() || layoutFile.isFile()) {
            reloadIfChanged();
        } else {
            // The legacy file is imported only when neither INI file exists. Its keys are
            // lowercased, and both halves are marked dirty so save writes both files.
            File legacy = new File(documents, "android-port.properties");
            if (legacy.isFile()) {
                Properties legacyValues = new Properties();
                try (FileInputStream input = new FileInputStream(legacy)) { legacyValues.load(input); }
                for (String key : legacyValues.stringPropertyNames()) {
                    values.setProperty(key(key), legacyValues.getProperty(key));
                }
                layoutDirty = true;
                nativeDirty = true;
                save();
            }
        }
        // Copies the old swipe setting to the newer key once; after that the new key exists and
        // this step is skipped.
        if (values.containsKey("touchweaponswipe") && !values.containsKey("touchweaponbuttonswipe")) {
            put("touchWeaponButtonSwipe", getBoolean("touchWeaponSwipe", true));
            save();
        }
    }

    /**
     * Keys are stored lowercased, so every lookup ignores case.
     */
    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }
    synchronized String getString(String name, String fallback) { return values.getProperty(key(name), fallback); }
    synchronized int getInt(String name, int fallback) {
        // For a missing key, parseInt(null) throws NumberFormatException, which returns the
        // fallback.
        try { return Integer.parseInt(values.getProperty(key(name))); } catch (NumberFormatException ignored) { return fallback; }
    }
    synchronized float getFloat(String name, float fallback) {
        try {
            // parseFloat(null) throws NullPointerException, hence the extra catch. NaN and
            // infinite values also return the fallback.
            float value = Float.parseFloat(values.getProperty(key(name)));
            return Float.isFinite(value) ? value : fallback;
        } catch (NumberFormatException | NullPointerException ignored) { return fallback; }
    }
    synchronized boolean getBoolean(String name, boolean fallback) {
        String value = values.getProperty(key(name));
        // "true" or "1" gives true and "false" or "0" gives false. Any other text, or a missing
        // key, gives the fallback; for example, "yes" returns the fallback.
        return "true".equalsIgnoreCase(value) || "1".equals(value) ||
                (!"false".equalsIgnoreCase(value) && !"0".equals(value) && fallback);
    }
    private static boolean layoutKey(String raw) {
        String name = key(raw);
        return name.startsWith("touchx") || name.startsWith("touchy") ||
                name.startsWith("touchsize") || name.startsWith("touchhidden") ||
                name.equals("touchinputpromptdisabled") || name.equals("lastlayoutrevision") ||
                name.equals("touchhints") || name.equals("touchinterfacedefault");
    }
    synchronized void put(String name, Object value) {
        String text = String.valueOf(value);
        String key = key(name);
        // Values are compared as String.valueOf text, so putting Boolean true over "true" changes
        // nothing and marks nothing dirty.
        if (text.equals(values.getProperty(key))) return;
        values.setProperty(key, text);
        if (layoutKey(key)) layoutDirty = true;
        else nativeDirty = true;
    }
    /**
     * Returns whether any value differs afterwards. A half is replaced only when its file's time
     * or length changed, and only that half's keys are removed first, so the other file's values
     * stay.
     */
    synchronized boolean reloadIfChanged() throws IOException {
        Properties before = new Properties();
        before.putAll(values);
        if (!nativeDirty && file.isFile() &&
                (file.lastModified() != lastModified || file.length() != lastLength)) {
            values.keySet().removeIf(key -> !layoutKey((String)key));
            values.putAll(parse(GameSettings.read(file), SECTION));
            lastModified = file.lastModified(); lastLength = file.length();
        }
        if (!layoutDirty && layoutFile.isFile() &&
                (layoutFile.lastModified() != layoutModified || layoutFile.length() != layoutLength)) {
            values.keySet().removeIf(key -> layoutKey((String)key));
            values.putAll(parse(GameSettings.read(layoutFile), LAYOUT_SECTION));
            layoutModified = layoutFile.lastModified(); layoutLength = layoutFile.length();
        }
        return !before.equals(values);
    }
    /**
     * Keeps key=value lines from the named section only, matching headers ignoring case. Lines
     * starting with ; or # are skipped, as are lines with no = or an empty key. One pair of
     * surrounding quotes is removed, and a later duplicate key wins. Example: Foo = "bar" gives
     * foo=bar.
     */
    private static Properties parse(String text, String targetSection) {
        Properties result = new Properties();
        boolean inside = false;
        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                inside = line.equalsIgnoreCase("[" + targetSection + "]"); continue;
            }
            if (!inside || line.startsWith(";") || line.startsWith("#")) continue;
            int index = line.indexOf('=');
            if (index <= 0) continue;
            String value = line.substring(index + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            result.setProperty(key(line.substring(0, index).trim()), value);
        }
        return result;
    }
    /**
     * Recording time and length after the write stops the next reloadIfChanged from rereading this
     * object's own write.
     */
    synchronized void save() throws IOException {
        if (nativeDirty) {
            saveFile(file, SECTION, false);
            lastModified = file.lastModified(); lastLength = file.length();
            nativeDirty = false;
        }
        if (layoutDirty) {
            saveFile(layoutFile, LAYOUT_SECTION, true);
            layoutModified = layoutFile.lastModified(); layoutLength = layoutFile.length();
            layoutDirty = false;
        }
    }
    private void saveFile(File target, String targetSection, boolean layout) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create settings directory");
        File temp = new File(parent, target.getName() + ".tmp");
        LinkedHashMap<String,String> sectionValues = new LinkedHashMap<>();
        Properties expected = new Properties();
        for (String key : values.stringPropertyNames()) {
            // Writes only the keys that belong to this half.
            if (layoutKey(key) != layout) continue;
            sectionValues.put(key, values.getProperty(key));
            expected.setProperty(key, values.getProperty(key));
        }
        String existing = target.isFile() ? GameSettings.read(target) : "";
        // GameSettings.section builds the new text from the current file contents, the section
        // name and these values. The text is written as UTF-16LE after an FF FE byte-order mark.
        byte[] encoded = GameSettings.section(existing, targetSection, sectionValues).getBytes(StandardCharsets.UTF_16LE);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(0xff); output.write(0xfe); output.write(encoded); output.getFD().sync();
        }
        // Parsing the temp file back must reproduce exactly this half's values before the temp
        // file may replace the target.
        if (!parse(GameSettings.read(temp), targetSection).equals(expected)) throw new IOException("Settings verification failed");
        try {
            // Tries an atomic replace first; where that is not supported, a plain replacing move
            // is used.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
