/*
 * Sets the contract a texture converter keeps with the launcher. A scan reports how many textures
 * and bytes a game folder holds and how much is already converted. Convert and undo change the
 * folder and report through an int result and message. Cancel and progress let the launcher stop
 * or follow a running job.
 */
package org.ut3.port.launcher;

import java.io.File;

/** Converts the game's textures; the launcher creates it by the class name in port.json. */
public interface TextureBackend {

    /** What a scan of the game folder found. */
    class Scan {
        /** The counts are an estimate rather than an exact count. */
        public boolean estimated;
        /** Why the scan failed, or null. */
        public String failure;
        /**
         * Size of the game's textures as found by the scan; these are approximate whenever
         * estimated is set.
         */
        public long textures, bytes;
        /** The formats converted to, as the modes bits of {@link #convert}; 0 for the originals. */
        public int converted;
        public long convertedTextures, convertedBytes;
    }

    Scan scan(File gameDirectory);

    Scan scan(File gameDirectory, File sharedOriginal, int sharedIndex);

    /** Returns 0 on success; otherwise {@link #message} says why. */
    int convert(File gameDirectory, int modes, int quality);

    int convert(File gameDirectory, int modes, int quality, File sharedOriginal, int sharedIndex);

    int undo(File gameDirectory);

    void cancel();

    /** Done and total, in bytes. */
    long[] progress();

    String message();
}
