/*
 * Imports a driver blob into a single-slot folder under State.folder, checks that it is an AArch64
 * shared library, and records its file name and label in State's CHOICES properties. install
 * copies the source to picked.part, and unpack decides between a bare file and a zip. settle
 * checks the extracted .part and renames it into place; only then are the properties updated and
 * every other file in the folder deleted. chosen, title and identity read the stored name back and
 * treat a missing file as no driver, while reset clears both properties and empties the folder.
 */
package org.ut3.port.launcher;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turnip: only the AArch64 blob is imported here and the one to use is chosen, with a
 * single slot in the "turnip" folder.
 */
final class TurnipDriver {

    /**
     * Holds the stored file name, relative to folder(); TITLE holds the label shown for that file.
     */
    static final String KEY = "turnip.driver";
    static final String TITLE = "turnip.title";
    // Size cap of a driver blob.
    private static final long MAX_SIZE = 256L * 1024 * 1024;
    /**
     * The capture excludes quotes and backslashes, so an escaped libraryName does not match and
     * unpack falls back to only(zip).
     */
    private static final Pattern LIBRARY =
            Pattern.compile("\"libraryName\"\\s*:\\s*\"([^\"\\\\]+)\"");
    /**
     * Unlike LIBRARY, this accepts escape sequences in the value, which unescape resolves
     * afterwards.
     */
    private static final Pattern NAME =
            Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private TurnipDriver() {
    }

    static File folder(Context context) {
        return new File(State.folder(context), "turnip");
    }

    static File chosen(Context context) {
        String stored = State.get(context, State.CHOICES, KEY, "");
        // An empty stored value means no choice and yields null.
        File file = stored.isEmpty() ? null : new File(folder(context), stored);
        // A stored name whose file has since disappeared also yields null, so callers never get a
        // stale path.
        return file != null && file.isFile() ? file : null;
    }

    /** How the active driver is presented. */
    static String title(Context context) {
        File file = chosen(context);
        // Without a stored TITLE, the file name itself is shown.
        return file == null ? "" : State.get(context, State.CHOICES, TITLE, file.getName());
    }

    /** Fingerprint of the active driver: name, size and date. */
    static String identity(Context context) {
        File file = chosen(context);
        // Replacing the file changes its size or modification time, so the result changes, e.g.
        // "libvulkan_turnip.so:1048576:" followed by the millisecond timestamp.
        return file == null ? "" : file.getName() + ":" + file.length()
                + ":" + file.lastModified();
    }

    /**
     * Imports the blob from a URI or a file and leaves only its validated
     * .so. Returns the visible label.
     */
    static String install(
            Context context, Uri uri, File file
    ) throws IOException {
        File drivers = folder(context);
        if (!drivers.isDirectory() && !drivers.mkdirs()) {
            throw new IOException("cannot create " + drivers);
        }
        File part = new File(drivers, "picked.part");
        // A non-null file takes precedence over the URI; openInputStream can return null, which is
        // rejected just below.
        try (InputStream input = file != null
                ? new FileInputStream(file)
                : context.getContentResolver().openInputStream(uri);
                OutputStream output = new FileOutputStream(part)) {
            if (input == null) {
                throw new IOException("the file cannot be read");
            }
            copy(input, output, MAX_SIZE);
        } catch (IOException e) {
            // A copy cut short, or over the size cap, is not left in the drivers folder.
            part.delete();
            throw e;
        }
        String given = file != null ? file.getName() : displayName(context, uri);
        try {
            // The properties are written only after unpack has validated and placed the library,
            // so a blob rejected by check leaves the previous choice and files as they were.
            String[] stored = unpack(part, given, drivers);
            State.update(context, State.CHOICES, properties -> {
                properties.setProperty(KEY, stored[0]);
                properties.setProperty(TITLE, stored[1]);
            });
            // Runs after the new choice is stored and removes the previous driver and any
            // leftovers.
            clean(drivers, stored[0]);
            return stored[1];
        } finally {
            // Removes picked.part whether unpack succeeded or threw.
            part.delete();
        }
    }

    /** The URI's display name; without one, its last segment. */
    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor, an empty result or a null column falls through to the last path
            // segment, which may itself be null; unpack treats null as "".
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // Provider errors are only logged, so a name lookup failure never aborts the import.
            Log.w("Launcher", "driver name: " + e);
        }
        return uri.getLastPathSegment();
    }

    /** Forgets the chosen driver and empties the folder. */
    static void reset(Context context) {
        State.update(context, State.CHOICES, properties -> {
            properties.remove(KEY);
            properties.remove(TITLE);
        });
        clean(folder(context), null);
    }

    /** What the file holds: a bare .so, or a zip with meta.json or a single .so. */
    static String[] unpack(
            File file, String given, File drivers
    ) throws IOException {
        byte[] head = new byte[4];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // A file shorter than four bytes is rejected here.
            if (input.read(head) != head.length) {
                throw new IOException("the file is empty");
            }
        }
        // These four bytes are the zip local-header signature; anything else is taken as a bare
        // library.
        if (!(head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4)) {
            // The name comes from the picked file, e.g. "my driver" becomes "my_driver.so".
            String name = safe(given == null ? "" : given);
            File part = new File(drivers, name + ".part");
            try (InputStream input = new FileInputStream(file);
                    OutputStream output = new FileOutputStream(part)) {
                copy(input, output, MAX_SIZE);
            }
            return settle(part, new File(drivers, name), name);
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry meta = zip.getEntry("meta.json");
            // meta.json is capped at 64 KiB; a larger one makes copy throw.
            String json = meta != null
                    ? new String(read(zip.getInputStream(meta), 64 * 1024), StandardCharsets.UTF_8)
                    : "";
            Matcher picked = LIBRARY.matcher(json);
            Matcher label = NAME.matcher(json);
            // A libraryName naming a missing entry gives null and the error below; with no
            // libraryName, the zip must hold exactly one .so.
            ZipEntry entry = picked.find() ? zip.getEntry(picked.group(1)) : only(zip);
            if (entry == null || entry.isDirectory()) {
                throw new IOException(meta != null
                        ? "the package lacks its library"
                        : "no meta.json and no single .so in the archive");
            }
            // The entry's name gives the target file; the rest of the zip is discarded.
            String name = safe(entry.getName());
            File part = new File(drivers, name + ".part");
            try (InputStream input = zip.getInputStream(entry);
                    OutputStream output = new FileOutputStream(part)) {
                copy(input, output, MAX_SIZE);
            }
            return settle(
                    part,
                    new File(drivers, name),
                    label.find() ? unescape(label.group(1)) : name);
        }
    }

    /** Validates the .part and puts it in place; returns the name and the label. */
    private static String[] settle(
            File part, File target, String title
    ) throws IOException {
        try {
            // Validation comes before the delete, so an invalid library never removes an existing
            // file of the same name.
            check(part);
            // An existing target is deleted first, since renameTo is not relied on to overwrite.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target.getName());
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot store " + target.getName());
            }
            return new String[]{target.getName(),
                title.trim().isEmpty() ? target.getName() : title.trim()};
        } finally {
            // After a successful rename the .part no longer exists, so this only matters on
            // failure.
            part.delete();
        }
    }

    /** Requires a 64-bit, little-endian, shared AArch64 ELF. */
    static void check(File library) throws IOException {
        // Twenty bytes covers the 16-byte ELF identification plus e_type and e_machine.
        byte[] head = new byte[20];
        try (RandomAccessFile input = new RandomAccessFile(library, "r")) {
            if (input.read(head) != head.length) {
                throw new IOException("too short for a library");
            }
        }
        boolean elf = head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F';
        // Byte 4 is the ELF class (2 means 64-bit) and byte 5 the data encoding (1 means
        // little-endian).
        if (!elf || head[4] != 2 || head[5] != 1) {
            throw new IOException("not a 64-bit library");
        }
        // Both fields are read little-endian, as byte 5 required; type 3 is ET_DYN and machine 183
        // is EM_AARCH64.
        int type = (head[16] & 0xFF) | ((head[17] & 0xFF) << 8);
        int machine = (head[18] & 0xFF) | ((head[19] & 0xFF) << 8);
        if (type != 3 || machine != 183) {
            throw new IOException("not an AArch64 shared library");
        }
    }

    /** The zip's only .so, or null when there is none or there are several. */
    private static ZipEntry only(ZipFile zip) {
        ZipEntry found = null;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // The suffix test ignores case, so "LIB.SO" also counts.
            String name = entry.getName().toLowerCase(Locale.ROOT);
            if (!entry.isDirectory() && name.endsWith(".so")) {
                // A second .so makes the choice ambiguous, so none is returned.
                if (found != null) {
                    return null;
                }
                found = entry;
            }
        }
        return found;
    }

    /** No separators or odd characters: this is the .so's name on disk. */
    static String safe(String raw) {
        // Keeps only the part after the last forward or back slash, e.g. "a/b\\c.so" becomes
        // "c.so".
        int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        StringBuilder name = new StringBuilder();
        for (char current : raw.substring(slash + 1).toCharArray()) {
            // Only ASCII letters, digits, '.', '_' and '-' survive; every other character,
            // including non-ASCII letters, becomes '_'.
            boolean own = current < 128
                    && (Character.isLetterOrDigit(current)
                    || current == '.' || current == '_' || current == '-');
            name.append(own ? current : '_');
        }
        // Leading dots are stripped, so ".hidden" becomes "hidden" and then "hidden.so".
        String clean = name.toString().replaceAll("^\\.+", "");
        if (clean.isEmpty() || clean.equals("picked.part")) {
            clean = "libvulkan_turnip.so";
        }
        // The .so suffix is appended when missing, so the result never equals "picked.part" and
        // never collides with install's temporary file.
        return clean.endsWith(".so") ? clean : clean + ".so";
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone trailing backslash is kept as is.
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            // The condition requires four characters after 'u'; invalid hex falls through and
            // appends a plain 'u'.
            if (next == 'u' && i + 4 < text.length()) {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                } catch (NumberFormatException ignored) {
                    // literal
                }
            }
            out.append(next == 'n' || next == 't' || next == 'r' ? ' ' : next);
        }
        return out.toString();
    }

    /** Deletes everything in the folder but keep (or everything with null). */
    private static void clean(File drivers, String keep) {
        File[] files = drivers.listFiles();
        // listFiles returns null when the folder does not exist, leaving nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (keep == null || !file.getName().equals(keep)) {
                file.delete();
            }
        }
    }

    private static void copy(
            InputStream input, OutputStream output, long max
    ) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int count;
        // The total is checked before each write, so the chunk that crosses max is never written;
        // with max at 256 MiB, one byte more throws.
        while ((count = input.read(buffer)) > 0) {
            total += count;
            if (total > max) {
                throw new IOException("larger than a driver can be");
            }
            output.write(buffer, 0, count);
        }
    }

    private static byte[] read(InputStream input, int max) throws IOException {
        // The try-with-resources also closes the passed-in stream, which install and unpack never
        // close themselves.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(input, output, max);
            return output.toByteArray();
        }
    }
}
