/*
 * Locates the files of each part of a distribution, either loose in a folder or inside a mounted
 * ZIP archive, and decides whether anything is missing. missing consults the part's folder, the
 * names in the part's mount index and the port hooks; ready applies it to every part. Index is the
 * job that builds that mount index from a ZIP. It records stored entries by their data offset,
 * unpacks compressed ones as loose sidecars, and only then saves the archive choice, which mount
 * needs together with the index file. names reads the same record layout back.
 */
package org.ut3.port.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipMethod;

/** Where each part of a distribution lives, and whether it is all there. */
final class Install {
    private Install() {
    }

    /** The choice key of a part's folder. */
    static String key(Spec.Distribution distribution, Spec.Part part) {
        // A distribution id d and a part id p give 'part.d.p'; archiveKey gives 'archive.d.p' for
        // the same pair.
        return "part." + distribution.id + "." + part.id;
    }

    /** The choice key of the archive a part is played from. */
    static String archiveKey(Spec.Distribution distribution, Spec.Part part) {
        return "archive." + distribution.id + "." + part.id;
    }

    /** The part's folder: the one the player chose, unless the part is fixed; else the spec's. */
    static File folder(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part) {
        // A fixed part ignores any stored choice. An empty choice falls back to the spec's folder
        // as resolved for this device.
        String chosen = part.fixed ? "" : State.get(context, State.CHOICES, key(distribution, part), "");
        return chosen.isEmpty() ? spec.resolve(context, part.folder) : new File(chosen);
    }

    /** The index GameFiles reads for a part played from an archive. */
    static File index(Context context, Spec.Distribution distribution, Spec.Part part) {
        return new File(State.folder(context), "mount-" + distribution.id + "-" + part.id + ".zmi");
    }

    /** The archive a part is played from (a path or a content: URI), or "" for none. */
    static String mount(Context context, Spec.Distribution distribution, Spec.Part part) {
        // Both the mount flag and an index file are required. A stored archive choice without its
        // index counts as no archive.
        if (!part.mount || !index(context, distribution, part).isFile()) return "";
        return State.get(context, State.CHOICES, archiveKey(distribution, part), "");
    }

    /** What the part lacks: its required entries, its needed globs, and what the hooks name. */
    static List<String> missing(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part) {
        File folder = folder(context, spec, distribution, part);
        // Without a mount no index is read, so only loose files count.
        List<String> stored = mount(context, distribution, part).isEmpty() ? Collections.emptyList()
                : names(index(context, distribution, part));
        List<String> missing = new ArrayList<>();
        for (String entry : part.required) {
            // A required entry is present when the index holds it, or when it exists as a loose
            // file or folder in the part's folder.
            if (!held(stored, entry) && !new File(folder, entry).exists()) missing.add(entry);
        }
        for (Glob glob : part.needed) {
            boolean inArchive = false;
            // A glob counts as present if any indexed name matches it; only otherwise is the loose
            // tree searched.
            for (String name : stored) inArchive |= glob.matches(name);
            if (!inArchive && !found(folder, "", glob)) missing.add(glob.toString());
        }
        // The hooks are asked only once the spec's own checks pass. The index can satisfy their
        // names too.
        if (missing.isEmpty()) {
            for (String name : PortHooks.of(context).missing(context, distribution.id, part.id, folder)) {
                if (!held(stored, name)) missing.add(name);
            }
        }
        return missing;
    }

    /** The index holds this entry: the file, or a folder (a name ending in '/') with something in it. */
    private static boolean held(List<String> stored, String entry) {
        // Index names are lower-case, so the entry is lower-cased and its trailing slashes
        // removed. 'UTGame/Config/' becomes 'utgame/config' and is held by 'utgame/config/x.ini'.
        String key = entry.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        for (String name : stored) if (name.equals(key) || name.startsWith(key + "/")) return true;
        return false;
    }

    /** Every part has all it needs. */
    static boolean ready(Context context, Spec spec, Spec.Distribution distribution) {
        for (Spec.Part part : distribution.parts) {
            // Returns false at the first part that lacks anything.
            if (!missing(context, spec, distribution, part).isEmpty()) return false;
        }
        return true;
    }

    private static boolean found(File folder, String relative, Glob glob) {
        File[] children = folder.listFiles();
        if (children == null) return false;
        for (File child : children) {
            String path = relative + child.getName();
            // A file is matched by its full relative path. A folder is entered only when
            // mayMatchBelow allows it, which skips whole subtrees that cannot match.
            if (child.isFile() ? glob.matches(path)
                    : glob.mayMatchBelow(path) && found(child, path + "/", glob)) return true;
        }
        return false;
    }

    /** The chosen folder, or the nearest folder below it that holds the marker; null for none. */
    static File find(File chosen, String marker, int depth) {
        // The search is breadth-first, one depth per pass. Depth 0 checks only the chosen folder,
        // and a marker nearer the top always wins. Within one level, folders are visited in sorted
        // path order.
        ArrayDeque<File> level = new ArrayDeque<>(Collections.singletonList(chosen));
        for (int d = 0; d <= depth && !level.isEmpty(); d++) {
            ArrayDeque<File> next = new ArrayDeque<>();
            for (File folder : level) {
                if (new File(folder, marker).exists()) return folder;
                File[] children = folder.listFiles(File::isDirectory);
                if (children != null) {
                    java.util.Arrays.sort(children);
                    Collections.addAll(next, children);
                }
            }
            level = next;
        }
        return null;
    }

    /** The names an index holds, lower-cased with '/' separators, sidecars included. */
    static List<String> names(File index) {
        List<String> names = new ArrayList<>();
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(index.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The count at offset 4 is read as unsigned, and the records start right after the
            // 48-byte header.
            long count = in.getInt(4) & 0xffffffffL;
            in.position(HEADER);
            for (long i = 0; i < count; i++) {
                // Each record holds offset, size, crc, flags and time (the 32 bytes skipped here),
                // then a 16-bit name length and the name, as record writes them.
                in.position(in.position() + 32);
                byte[] name = new byte[in.getShort() & 0xffff];
                in.get(name);
                names.add(new String(name, StandardCharsets.UTF_8).replace('\\', '/').toLowerCase(Locale.ROOT));
            }
        } catch (IOException | RuntimeException e) {
            Work.warn("index " + index + ": " + e, e);
        }
        return names;
    }

    /** The ZMI1 header: magic, entry count, archive length, then reserved bytes. */
    static final int HEADER = 48;
    /** A record's flag: the entry is a loose file beside the archive, not served from it. */
    static final int SIDECAR = 1;

    /**
     * Reads a ZIP's central directory and writes the index GameFiles mounts: every stored entry
     * with its data's offset and size; entries packed with Deflate are unpacked as loose files
     * into the part's folder and recorded as sidecars. Names are relative to the game's root.
     */
    static final class Index extends Work.Job {
        private final Context context;
        private final Spec.Distribution distribution;
        private final Spec.Part part;
        private final String archive;
        /** How many entries were unpacked beside the archive. */
        volatile int unpacked;

        Index(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part, String archive) {
            super(Texts.GAME_FILES, Texts.t(context, Texts.JOB_INDEX),
                    folder(context, spec, distribution, part));
            // Only the application context is kept, so the job holds no reference to an activity.
            this.context = context.getApplicationContext();
            this.distribution = distribution;
            this.part = part;
            this.archive = archive;
        }

        @Override
        void work() throws Exception {
            try (FileChannel channel = open()) {
                ByteBuffer head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(head, 0);
                // A split archive starts with the spanning marker.
                if (head.position() == 4 && head.getInt(0) == 0x08074b50) throw new Failure(Failure.SPLIT, null);
                ZipFile zip;
                try {
                    // The library reads the central directory through the channel, so the archive
                    // is never copied. Any IOException here is reported as NOT_ZIP.
                    zip = ZipFile.builder().setSeekableByteChannel(channel).get();
                } catch (IOException e) {
                    throw new Failure(Failure.NOT_ZIP, e.getMessage());
                }
                try (ZipFile closing = zip) {
                    write(zip, channel.size());
                }
            }
            // The archive choice is saved only after the new index is in place. A failure at any
            // earlier step leaves the previous choice unchanged.
            State.put(context, State.CHOICES, archiveKey(distribution, part), archive);
        }

        private FileChannel open() throws IOException {
            // A plain path is opened directly; a content: URI goes through the content resolver.
            if (!archive.startsWith("content:")) return new FileInputStream(archive).getChannel();
            ParcelFileDescriptor fd;
            try {
                fd = context.getContentResolver().openFileDescriptor(Uri.parse(archive), "r");
            } catch (IOException | SecurityException e) {
                throw new Failure(Failure.REMOTE, e.getMessage());
            }
            // A document that is not a file on the device (a cloud one) has no size.
            if (fd == null || fd.getStatSize() < 0) throw new Failure(Failure.REMOTE, archive);
            // Closing the channel closes the stream, which in turn closes the descriptor.
            return new ParcelFileDescriptor.AutoCloseInputStream(fd).getChannel();
        }

        private void write(ZipFile zip, long length) throws IOException {
            List<ZipArchiveEntry> entries = new ArrayList<>();
            String root = null;
            for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements(); ) {
                ZipArchiveEntry entry = e.nextElement();
                // An entry on any disk but the first also marks a split archive.
                if (entry.getDiskNumberStart() != 0) throw new Failure(Failure.SPLIT, null);
                String name = entry.getName().replace('\\', '/');
                for (String segment : name.split("/")) {
                    // A name that could leave the part's folder when unpacked stops the whole
                    // index. That means a '..' segment, a leading '/', or a ':' in any segment.
                    if (segment.equals("..") || name.startsWith("/") || segment.contains(":")) {
                        throw new Failure(Failure.UNSAFE, entry.getName());
                    }
                }
                String prefix = prefix(name, part.marker);
                // The shortest prefix before the marker wins. With marker UTGame, 'Game/UTGame/a'
                // and 'Game/Copy/Game/UTGame/b' give the root 'Game/'. A marker at the top gives
                // the root '', which keeps every entry.
                if (prefix != null && (root == null || prefix.length() < root.length())) root = prefix;
                if (!entry.isDirectory()) entries.add(entry);
            }
            if (root == null) throw new Failure(Failure.NOT_FOUND, part.marker);
            // The progress totals count every file entry, including those outside the root that
            // are skipped below.
            for (ZipArchiveEntry entry : entries) total += entry.getSize();
            itemsTotal = entries.size();
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(records);
            int count = 0;
            int loose = 0;
            for (ZipArchiveEntry entry : entries) {
                check();
                String name = entry.getName().replace('\\', '/');
                if (!name.startsWith(root)) continue;
                // Entries outside the root are left out of the index, and every stored name is
                // relative to the root.
                String relative = name.substring(root.length());
                file = relative;
                if (entry.getGeneralPurposeBit().usesEncryption()) throw new Failure(Failure.ENCRYPTED, name);
                // Stored entries are served from the archive by their offset. Deflate entries
                // cannot be, so they are unpacked and recorded with offset 0 and the SIDECAR flag.
                // Any other method fails with its name, or with '#' and its code when the library
                // does not know it.
                boolean stored = entry.getMethod() == ZipMethod.STORED.getCode();
                if (!stored) {
                    if (entry.getMethod() != ZipMethod.DEFLATED.getCode()
                            && entry.getMethod() != ZipMethod.ENHANCED_DEFLATED.getCode()) {
                        ZipMethod method = ZipMethod.getMethodByCode(entry.getMethod());
                        throw new Failure(Failure.METHOD, method != null ? method.name() : "#" + entry.getMethod());
                    }
                    unpack(zip, entry, new File(target, relative));
                    loose++;
                }
                byte[] bytes = relative.getBytes(StandardCharsets.UTF_8);
                // The CRC is a 32-bit value held in a long, so the int cast keeps all of its bits.
                record(out, stored ? entry.getDataOffset() : 0, entry.getSize(), (int) entry.getCrc(),
                        stored ? 0 : SIDECAR, entry.getTime(), bytes);
                count++;
                // Unpacked entries have already added their bytes to done while being copied.
                if (stored) done += entry.getSize();
                itemsDone++;
            }
            File index = index(context, distribution, part);
            // Writing a .tmp file and renaming it over the old index replaces it in one step. A
            // reader therefore sees either the old index or the whole new one.
            File temp = new File(index.getPath() + ".tmp");
            try (OutputStream file = new FileOutputStream(temp)) {
                ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
                header.put(new byte[]{'Z', 'M', 'I', '1'}).putInt(count).putLong(length);
                file.write(header.array());
                records.writeTo(file);
            }
            if (!temp.renameTo(index)) throw new IOException("cannot replace " + index);
            unpacked = loose;
        }

        /** Little-endian, as GameFiles reads it. */
        private static void record(DataOutputStream out, long offset, long size, int crc, int flags, long time,
                                   byte[] name) throws IOException {
            // 34 fixed bytes (8 offset, 8 size, 4 crc, 4 flags, 8 time, 2 name length), followed
            // by the UTF-8 name.
            ByteBuffer record = ByteBuffer.allocate(34 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            record.putLong(offset).putLong(size).putInt(crc).putInt(flags).putLong(time)
                    .putShort((short) name.length).put(name);
            out.write(record.array());
        }

        private void unpack(ZipFile zip, ZipArchiveEntry entry, File into) throws IOException {
            File parent = into.getParentFile();
            // Parent folders of nested entries are created as needed.
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            CRC32 crc = new CRC32();
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(into)) {
                byte[] buffer = new byte[65536];
                // The loop ends when read returns -1 at the end of the entry's data.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    check();
                    crc.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    done += n;
                }
            }
            // A negative CRC means the archive recorded none, and the check is skipped. On a
            // mismatch the partly written file is deleted before failing.
            if (entry.getCrc() >= 0 && crc.getValue() != entry.getCrc()) {
                into.delete();
                throw new Failure(Failure.CORRUPT, entry.getName());
            }
        }

        /** What stands before the marker's folder in a name, or null when the marker is not in it. */
        private static String prefix(String name, String marker) {
            String[] segments = name.split("/");
            StringBuilder prefix = new StringBuilder();
            for (String segment : segments) {
                // Example: 'UT3/UTGame/Config/a.ini' with marker 'utgame' gives 'UT3/'. The marker
                // is compared without case, and it may also be the entry's own last segment.
                if (segment.equalsIgnoreCase(marker)) return prefix.toString();
                prefix.append(segment).append('/');
            }
            return null;
        }
    }
}
