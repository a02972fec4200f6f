/*
 * Opens GameFiles' package-level calls to tests in other packages. Each method passes straight
 * through; mount opens the archive file and hands over its channel together with the index file.
 */
package org.ut3.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/** GameFiles, for tests outside its package. */
public final class GameFilesAccess {
    private GameFilesAccess() {
    }

    public static void mount(File index, File archive) throws IOException {
        GameFiles.mount(index, new FileInputStream(archive).getChannel());
    }

    public static boolean mounted() {
        return GameFiles.mounted();
    }

    public static byte[] read(File root, String path) throws IOException {
        return GameFiles.read(root, path);
    }

    public static List<String> files(File root, String path) {
        return GameFiles.files(root, path);
    }

    public static boolean isDirectory(File root, String path) {
        return GameFiles.isDirectory(root, path);
    }
}
