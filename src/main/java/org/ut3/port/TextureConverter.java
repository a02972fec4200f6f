/*
 * Implements the launcher's TextureBackend by passing every call to static native methods in the
 * texconv library, which is loaded when the class is first used. Paths are passed as absolute
 * strings, and the native side holds any progress, message and cancel state, so progress(),
 * message() and cancel() work on whatever job is running. scan() turns a five-element counter
 * array into a Scan and reports a native message when the array has another shape.
 */
package org.ut3.port;

import java.io.File;

import org.ut3.port.launcher.TextureBackend;

/** The launcher's texture backend over the native texconv library. */
public final class TextureConverter implements TextureBackend {
    static {
        // If the library is missing, class initialization fails and no method of this class can
        // run.
        System.loadLibrary("texconv");
    }

    @Override
    public Scan scan(File gameDirectory) {
        // The short forms of scan and convert pass null and -1, meaning no shared original.
        return scan(gameDirectory, null, -1);
    }

    @Override
    public Scan scan(File gameDirectory, File sharedOriginal, int sharedIndex) {
        Scan scan = new Scan();
        // Every result is flagged as estimated, whether or not the native scan succeeded.
        scan.estimated = true;
        long[] counters = nativeScan(gameDirectory.getAbsolutePath());
        // Any array that is not exactly five long counts as failure, and the native message
        // becomes the reason.
        if (counters == null || counters.length != 5)
            scan.failure = nativeMessage();
        else {
            scan.textures = counters[0];
            scan.bytes = counters[1];
            // The third counter is cast to int, so a value above Integer.MAX_VALUE would wrap
            // around.
            scan.converted = (int)counters[2];
            scan.convertedTextures = counters[3];
            scan.convertedBytes = counters[4];
        }
        return scan;
    }

    @Override
    public int convert(File gameDirectory, int modes, int quality) {
        return convert(gameDirectory, modes, quality, null, -1);
    }

    @Override
    public int convert(File gameDirectory, int modes, int quality, File sharedOriginal, int sharedIndex) {
        // A null sharedOriginal stays null for the native side instead of becoming a path.
        return nativeConvert(gameDirectory.getAbsolutePath(), modes, quality,
                sharedOriginal == null ? null : sharedOriginal.getAbsolutePath(), sharedIndex);
    }

    @Override
    public int undo(File gameDirectory) {
        return nativeUndo(gameDirectory.getAbsolutePath());
    }

    @Override
    public void cancel() {
        nativeCancel();
    }

    @Override
    public long[] progress() {
        // The native array is returned as is; its layout is set by the library.
        return nativeProgress();
    }

    @Override
    public String message() {
        return nativeMessage();
    }

    private static native long[] nativeScan(String gameDirectory);

    private static native int nativeConvert(String gameDirectory, int modes, int quality, String sharedOriginal, int sharedIndex);

    private static native int nativeUndo(String gameDirectory);

    private static native void nativeCancel();

    private static native long[] nativeProgress();

    private static native String nativeMessage();
}
