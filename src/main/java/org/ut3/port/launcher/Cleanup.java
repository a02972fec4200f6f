/*
 * Finds regular files under a data directory that match the globs of the chosen categories, and
 * deletes them as a background job. scan walks the tree into a Plan that records a size, time and
 * file-key fingerprint for each match. Job.work first checks every entry against its fingerprint
 * and stays inside the root, failing with CHANGED before deleting anything. It then deletes the
 * files and removes any parent directories that became empty.
 */
package org.ut3.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class Cleanup {
  private Cleanup() {}

  /**
   * With no globs, or when data is not a directory, the plan is empty but still lists the
   * categories it was given.
   */
  static Plan scan(File data, List<Spec.Category> categories) throws IOException {
    List<Glob> globs = new ArrayList<>();
    for (Spec.Category c : categories) globs.addAll(c.globs);
    List<Entry> regulars = new ArrayList<>();
    if (!globs.isEmpty() && data.isDirectory()) walk(data, "", globs, regulars);
    return new Plan(data, regulars, categories);
  }

  /**
   * The relative path uses "/" separators, and directories are passed on with a trailing slash, as
   * in "a/b/" followed by "c.txt".
   */
  private static void walk(File dir, String relative, List<Glob> globs, List<Entry> out)
      throws IOException {
    File[] children = dir.listFiles();
    if (children == null) throw new IOException("Cannot read " + dir);
    // Sorting names without regard to case gives the plan a fixed, repeatable order.
    Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    for (File child : children) {
      String path = relative + child.getName();
      BasicFileAttributes a = Files.readAttributes(
          child.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      // Never follow links or touch special files.
      if (a.isSymbolicLink() || a.isOther()) continue;
      if (a.isDirectory()) {
        boolean descend = false;
        // A directory is entered only if some glob could match something beneath it, which avoids
        // walking unrelated trees.
        for (Glob g : globs) {
          if (g.mayMatchBelow(path)) {
            descend = true;
            break;
          }
        }
        if (descend) walk(child, path + "/", globs, out);
      } else if (a.isRegularFile()) {
        // The first matching glob, in category order, is recorded, so a file matched by several
        // globs appears only once.
        for (Glob g : globs) {
          if (g.matches(path)) {
            out.add(new Entry(child, a, g));
            break;
          }
        }
      }
    }
  }

  /** One matched file and the fingerprint re-verified before deletion. */
  static final class Entry {
    final File file;
    final long size;
    final long modified;
    /**
     * fileKey may be null on some file systems, and in that case the key check is skipped at
     * deletion.
     */
    final Object key;
    /** The glob that matched it. */
    final Glob glob;

    Entry(File file, BasicFileAttributes attributes, Glob glob) {
      this.file = file;
      this.glob = glob;
      size = attributes.size();
      modified = attributes.lastModifiedTime().toMillis();
      key = attributes.fileKey();
    }
  }

  static final class Plan {
    final File root;
    final List<Entry> files;
    /**
     * Sum of the entry sizes; for files of 100, 200 and 300 bytes it is 600.
     */
    final long bytes;
    /** The categories that matched at least one of the files, in the spec's order. */
    final List<Spec.Category> categories = new ArrayList<>();

    Plan(File root, List<Entry> files, List<Spec.Category> scanned) {
      this.root = root;
      this.files = Collections.unmodifiableList(files);
      long sum = 0;
      for (Entry entry : files) sum += entry.size;
      bytes = sum;
      // A category is listed once, as soon as any file's recorded glob is among its globs.
      for (Spec.Category category : scanned) {
        for (Entry entry : files) {
          if (category.globs.contains(entry.glob)) {
            categories.add(category);
            break;
          }
        }
      }
    }
  }

  static final class Job extends Work.Job {
    final Plan plan;

    Job(Context context, Plan plan) {
      super(Texts.SPACE, Texts.t(context, Texts.JOB_CLEAN), plan.root);
      this.plan = plan;
      // Progress is measured in bytes, with the file count as a second measure.
      total = plan.bytes;
      itemsTotal = plan.files.size();
    }

    @Override
    void work() throws IOException {
      // Re-verify the complete plan before the first deletion. Any changed match aborts the
      // entire batch instead of deleting a prefix.
      String rootPath = plan.root.getCanonicalPath() + File.separator;
      for (Entry target : plan.files) {
        final BasicFileAttributes now;
        try {
          now = Files.readAttributes(target.file.toPath(), BasicFileAttributes.class,
              LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
          // A file that can no longer be read counts as changed, and the whole batch aborts.
          throw new Failure(Failure.CHANGED, target.file.getPath());
        }
        if (!now.isRegularFile() || now.size() != target.size
            || now.lastModifiedTime().toMillis() != target.modified
            || (target.key != null && !target.key.equals(now.fileKey()))
            || !target.file.getCanonicalPath().startsWith(rootPath)) {
          throw new Failure(Failure.CHANGED, target.file.getPath());
        }
      }
      List<File> candidates = new ArrayList<>();
      for (Entry target : plan.files) {
        file = target.file.getName();
        // Bytes count only when a delete succeeds, while the item count rises for every attempt,
        // so a failed delete does not stall the item progress.
        if (target.file.delete()) done += target.size;
        itemsDone++;
        File parent = target.file;
        // Every ancestor below the root is collected; the root itself is never a candidate.
        while ((parent = parent.getParentFile()) != null && !parent.equals(plan.root)) {
          if (!candidates.contains(parent)) candidates.add(parent);
        }
      }
      // Deepest paths first, so that removing a directory makes its parent empty as well.
      Collections.sort(candidates,
          (a, b) -> b.getAbsolutePath().length() - a.getAbsolutePath().length());
      // Directories are removed only if they are empty; anything else is untouched.
      for (File directory : candidates) {
        String[] children = directory.list();
        // A directory whose listing is null is left as it is.
        if (children != null && children.length == 0) directory.delete();
      }
    }
  }
}
