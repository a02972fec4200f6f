package org.ut3.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * The launcher's bookkeeping, kept across launches in {@code <filesDir>/launcher/}.
 * Every file is a small Java properties file.
 *
 * <p>Reads go straight to disk each time; nothing is cached. Read-modify-write updates are
 * mutually excluded: within the process by synchronizing, and across processes through a
 * sentinel {@link FileLock}.
 */
final class State {

    static final String UPDATE = "update";

    static final String CHOICES = "choices";

    private State() {}

    static File folder(Context c) {
        File f = new File(c.getFilesDir(), "launcher");
        // A failed mkdirs is not reported here. It shows up later as failed reads or writes.
        if (!f.isDirectory()) f.mkdirs();
        return f;
    }

    /** The whole file, or an empty one when missing or unreadable. */
    static Properties read(Context c, String name) { return read(folder(c), name); }
    /**
     * Readers take no lock. Writers replace the file by rename, so a reader sees either the old
     * contents or the new ones.
     */
    static Properties read(File dir, String name) {
        Properties p = new Properties();
        File file = new File(dir, name + ".properties");
        if (file.isFile()) try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            Work.warn("state " + name + ": " + e, e); // carry on with the defaults; the next write replaces the file
        }
        return p;
    }

    /** An atomic read-modify-write: the new contents go to a temporary file that replaces the old. */
    static boolean update(Context c, String name, Change change) { return update(folder(c), name, change); }
    /**
     * The synchronized guard is needed because a second FileLock on the same file within one
     * process throws instead of waiting.
     */
    static synchronized boolean update(File dir, String name, Change change) {
        File file = new File(dir, name + ".properties");
        try (
                RandomAccessFile locked = new RandomAccessFile(new File(dir, name + ".lock"), "rw");
                FileLock lock = locked.getChannel().lock()
        ) {
            // The file is read under the lock, so a change made by another process in between is
            // kept.
            Properties p = read(dir, name);
            change.apply(p);
            File tmp = new File(dir, name + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                p.store(out, null);
                // Synced before the rename, so the file it replaces already has its contents on
                // disk.
                out.getFD().sync();
            }
            // The delete-then-rename fallback runs only on Windows, where rename onto an existing
            // file fails. There the replacement is not atomic.
            if (tmp.renameTo(file) || (File.separatorChar == '\\' && file.delete() && tmp.renameTo(file)))
                return true;
            throw new IOException("cannot replace " + file);
        } catch (IOException e) {
            Work.warn("state " + name + ": " + e, e);
        }
        return false;
    }

    /**
     * The change runs while the lock is held. It must not call update for the same name, because
     * the nested lock would fail.
     */
    interface Change { void apply(Properties p); }

    /** The key recording a launch, scoped to its run id. */
    static String launch(String runId) { return "launch-" + runId; }

    /** A single-key write; a null value removes the key. */
    static boolean put(Context c, String name, String key, String value) {
        return update(c, name, p -> { if (value == null) p.remove(key); else p.setProperty(key, value); });
    }
    static String get(Context c, String name, String key, String fallback) {
        return read(c, name).getProperty(key, fallback);
    }
    static long getLong(Properties p, String key, long fallback) {
        // A missing key parses "" and falls back, the same as a non-numeric value.
        try { return Long.parseLong(p.getProperty(key, "")); } catch (NumberFormatException e) { return fallback; }
    }
}
