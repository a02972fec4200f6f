package org.ut3.port.launcher;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Where each part of a distribution lives, and whether it is all there. */
final class Install {
    private Install() {
    }

    /** The choice key of a part's folder. */
    static String key(Spec.Distribution distribution, Spec.Part part) {
        return "part." + distribution.id + "." + part.id;
    }

    /** The part's folder: the one the player chose, unless the part is fixed; else the spec's. */
    static File folder(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part) {
        String chosen = part.fixed ? "" : State.get(context, State.CHOICES, key(distribution, part), "");
        return chosen.isEmpty() ? spec.resolve(context, part.folder) : new File(chosen);
    }

    /** The archive a part is played from (a path or a content: URI), or "" for none. */
    static String mount(Context context, Spec.Distribution distribution, Spec.Part part) {
        return "";
    }

    /** What the part lacks: its required entries, its needed globs, and what the hooks name. */
    static List<String> missing(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part) {
        File folder = folder(context, spec, distribution, part);
        List<String> missing = new ArrayList<>();
        for (String entry : part.required) {
            if (!new File(folder, entry).exists()) missing.add(entry);
        }
        for (Glob glob : part.needed) {
            if (!found(folder, "", glob)) missing.add(glob.toString());
        }
        if (missing.isEmpty()) {
            missing.addAll(PortHooks.of(context).missing(context, distribution.id, part.id, folder));
        }
        return missing;
    }

    /** Every part has all it needs. */
    static boolean ready(Context context, Spec spec, Spec.Distribution distribution) {
        for (Spec.Part part : distribution.parts) {
            if (!missing(context, spec, distribution, part).isEmpty()) return false;
        }
        return true;
    }

    private static boolean found(File folder, String relative, Glob glob) {
        File[] children = folder.listFiles();
        if (children == null) return false;
        for (File child : children) {
            String path = relative + child.getName();
            if (child.isFile() ? glob.matches(path)
                    : glob.mayMatchBelow(path) && found(child, path + "/", glob)) return true;
        }
        return false;
    }
}
