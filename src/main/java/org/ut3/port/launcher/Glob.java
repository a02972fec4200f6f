/*
 * Matches case-insensitive glob patterns against relative paths, one segment at a time. The
 * constructor turns each pattern segment into its own regex. match then walks pattern and path
 * together recursively, letting a '**' segment take zero or more path segments. matches needs the
 * whole path to match, while mayMatchBelow treats the path as a folder prefix.
 */
package org.ut3.port.launcher;

import java.util.regex.Pattern;

/**
 * A pattern over '/'-separated paths relative to a part's folder: {@code *} and {@code ?} stay
 * within one segment, {@code **} spans any number of segments. The game's files come from
 * Windows, so case does not matter.
 */
final class Glob {
    private final String pattern;
    private final String[] parts;
    private final Pattern[] segments;

    Glob(String pattern) {
        this.pattern = pattern;
        parts = pattern.replace('\\', '/').replaceAll("^/+|/+$", "").split("/+");
        segments = new Pattern[parts.length];
        for (int i = 0; i < parts.length; i++) {
            StringBuilder regex = new StringBuilder();
            for (char c : parts[i].toCharArray()) {
                if (c == '*') regex.append("[^/]*");
                else if (c == '?') regex.append("[^/]");
                else regex.append(Pattern.quote(String.valueOf(c)));
            }
            segments[i] = Pattern.compile(regex.toString(),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
    }

    /** Whether a file's relative path matches the whole pattern. */
    boolean matches(String path) {
        return match(0, path.split("/"), 0, false);
    }

    /** Whether a file below this folder could match; never false where one could. */
    boolean mayMatchBelow(String folder) {
        return match(0, folder.split("/"), 0, true);
    }

    @Override
    public String toString() {
        return pattern;
    }

    private boolean match(int p, String[] path, int f, boolean prefix) {
        // A folder is a prefix: any pattern left over can still match the files below it.
        if (f == path.length && prefix) return p < parts.length;
        // A '**' segment is tested before its compiled regex is ever used, so it always spans
        // segments.
        if (p == parts.length) return f == path.length;
        if (parts[p].equals("**")) {
            return match(p + 1, path, f, prefix) || (f < path.length && match(p, path, f + 1, prefix));
        }
        return f < path.length && segments[p].matcher(path[f]).matches()
                && match(p + 1, path, f + 1, prefix);
    }
}
