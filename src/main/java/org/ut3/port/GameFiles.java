/*
 * Serves game files by path from a root folder, falling back to a mounted archive when no loose
 * file exists. mount parses a ZMI1 index into a sorted map from normalized lowercase paths to
 * offset, size and a sidecar flag, then publishes it through a volatile field. isFile,
 * isDirectory, files and read each check the loose folder first and otherwise consult one snapshot
 * of that field. Keys ignore case, backslashes and edge slashes, so a lookup matches however the
 * caller spells a path. Sidecar entries make their directories count as present but are never
 * listed or read.
 */
package org.ut3.port;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads game data from a user folder. Files that are not present loose in the folder are looked up
 * in a mounted archive described by a ZMI1 index, and their bytes are copied out of the archive.
 */
final class GameFiles {
    /**
     * One index record: offset and size locate the bytes inside the archive channel, while path
     * keeps the stored spelling for listings.
     */
    private static final class Entry {
        final String path;
        final long offset;
        final long size;
        /**
         * Taken from bit 0 of the record's flags; such entries skip the bounds check in mount and
         * are hidden from isFile, read and files.
         */
        final boolean sidecar;

        Entry(String path, long offset, long size, boolean sidecar) {
            this.path = path;
            this.offset = offset;
            this.size = size;
            this.sidecar = sidecar;
        }
    }

    private static final class Archive {
        final FileChannel channel;
        /**
         * Keyed by key(path); a later record with the same key replaces an earlier one.
         */
        final TreeMap<String, Entry> entries = new TreeMap<>();

        Archive(FileChannel channel) {
            this.channel = channel;
        }
    }

    /**
     * Null until the first successful mount and replaced whole by each later one; readers copy it
     * once into a local so every step of one call sees the same archive.
     */
    private static volatile Archive archive;

    private GameFiles() {
    }

    /**
     * The index file is read whole, while channel is the archive it describes; the header holds
     * the magic in bytes 0 to 3, an unsigned record count at 4, the archive size at 8, and the
     * records start at byte 48.
     */
    static void mount(File archiveFile, FileChannel channel) throws IOException {
        ByteBuffer index = ByteBuffer.wrap(Files.readAllBytes(archiveFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (index.remaining() < 48 || index.get() != 'Z' || index.get() != 'M' || index.get() != 'I' || index.get() != '1') {
            throw new IOException("Not a ZMI1 index: " + archiveFile);
        }
        long count = index.getInt() & 0xffffffffL;
        long archiveSize = index.getLong();
        // An index whose recorded size differs from the archive is rejected, because its offsets
        // could then point anywhere.
        if (archiveSize != channel.size()) {
            throw new IOException("The archive changed since its index was written");
        }
        ((Buffer) index).position(48);
        Archive result = new Archive(channel);
        // Each record is 34 fixed bytes (offset, size, a skipped int, flags, a skipped long and an
        // unsigned 16-bit name length) followed by that many bytes of UTF-8 name.
        for (long i = 0; i < count; i++) {
            if (index.remaining() < 34) {
                throw new IOException("Truncated ZMI1 index");
            }
            long offset = index.getLong();
            long size = index.getLong();
            index.getInt();
            boolean sidecar = (index.getInt() & 1) != 0;
            index.getLong();
            int nameLength = index.getShort() & 0xffff;
            // The bound is written as offset > archiveSize - size so it cannot overflow; with
            // archiveSize 1000 and size 200, offsets 0 to 800 pass and 801 fails.
            if (index.remaining() < nameLength || size < 0 || !sidecar && (offset < 0 || offset > archiveSize - size)) {
                throw new IOException("Damaged ZMI1 index");
            }
            byte[] bytes = new byte[nameLength];
            index.get(bytes);
            String path = new String(bytes, StandardCharsets.UTF_8);
            result.entries.put(key(path), new Entry(path, offset, size, sidecar));
        }
        // Publish only after the whole index parsed: a torn mount must never serve reads.
        archive = result;
    }

    static boolean mounted() {
        return archive != null;
    }

    /**
     * For example, a path written \UTGame\Config\ becomes utgame/config.
     */
    private static String key(String path) {
        String result = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static Entry stored(Archive mounted, String path) {
        Entry entry = mounted != null ? mounted.entries.get(key(path)) : null;
        // Returns null with no archive mounted, and also for sidecar entries, so they count as
        // absent files.
        return entry != null && !entry.sidecar ? entry : null;
    }

    private static boolean archiveDirectory(String path) {
        Archive mounted = archive;
        if (mounted == null) {
            return false;
        }
        String prefix = key(path);
        if (!prefix.isEmpty()) {
            prefix += '/';
        }
        // Keys under a prefix form one contiguous run that sorts at or after the prefix, so the
        // smallest key at or above it decides; an empty path matches as soon as the archive has
        // any entry, sidecars included.
        String first = mounted.entries.ceilingKey(prefix);
        return first != null && first.startsWith(prefix);
    }

    static boolean isFile(File root, String path) {
        // A loose file wins; the archive is consulted only when none exists.
        return new File(root, path).isFile() || stored(archive, path) != null;
    }

    static boolean isDirectory(File root, String path) {
        return new File(root, path).isDirectory() || archiveDirectory(path);
    }

    /** Lists the union of loose and stored files directly inside one directory. */
    static List<String> files(File root, String path) {
        List<String> result = new ArrayList<>();
        File[] loose = new File(root, path).listFiles();
        if (loose != null) {
            for (File child : loose) {
                if (child.isFile()) {
                    result.add(child.getName());
                }
            }
        }
        Archive mounted = archive;
        if (mounted == null) {
            return result;
        }
        String prefix = key(path);
        if (!prefix.isEmpty()) {
            prefix += '/';
        }
        // Iteration starts at the prefix and stops at the first key outside it, relying on the
        // same contiguous run as archiveDirectory.
        for (Map.Entry<String, Entry> candidate : mounted.entries.tailMap(prefix, true).entrySet()) {
            if (!candidate.getKey().startsWith(prefix)) {
                break;
            }
            // The name keeps its stored case by taking as many trailing characters of the stored
            // path as the key has after the prefix; for UTGame/Config/Default.ini under
            // utgame/config, the key is 25 characters and the prefix 14, giving Default.ini.
            String relative = candidate.getValue().path.replace('\\', '/').substring(
                    candidate.getValue().path.length() - (candidate.getKey().length() - prefix.length()));
            // Only direct children are listed, and a stored name equal to a loose name ignoring
            // case is left out so the loose file is not listed twice.
            if (relative.indexOf('/') < 0 && !candidate.getValue().sidecar) {
                boolean found = false;
                for (String name : result) {
                    found |= name.equalsIgnoreCase(relative);
                }
                if (!found) {
                    result.add(relative);
                }
            }
        }
        return result;
    }

    static byte[] read(File root, String path) throws IOException {
        File loose = new File(root, path);
        if (loose.isFile()) {
            return Files.readAllBytes(loose.toPath());
        }
        Archive mounted = archive;
        Entry entry = stored(mounted, path);
        if (entry == null) {
            throw new FileNotFoundException(loose.getPath());
        }
        // Entries above Integer.MAX_VALUE - 8 bytes are refused because the whole file must fit in
        // one byte array.
        if (entry.size > Integer.MAX_VALUE - 8L) {
            throw new IOException("Too large: " + path);
        }
        ByteBuffer output = ByteBuffer.allocate((int) entry.size);
        while (output.hasRemaining()) {
            // Positional reads do not move the channel's own position; the loop covers short
            // reads, and a negative count means the archive ended before size bytes were read.
            int count = mounted.channel.read(output, entry.offset + output.position());
            if (count < 0) {
                throw new IOException("Archive ends inside " + path);
            }
        }
        return output.array();
    }
}
