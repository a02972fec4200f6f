/*
 * fromFd only knows numbers that went through detachFd and throws IOException for any other, where
 * Android duplicates any descriptor the process holds open.
 */
package org.ut3.port.host;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the process's file descriptor table under the Robolectric host: a descriptor
 * detached from a ParcelFileDescriptor stays open under its number, and {@code fromFd} hands it
 * back, as the launcher passes the game its archive. The rest of Robolectric's own shadow stays.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowFileDescriptors extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, real);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        ParcelFileDescriptor open = DETACHED.get(fd);
        if (open == null) throw new IOException("descriptor " + fd + " is not open");
        return open.dup();
    }

    /** A new process starts with none (HostApplication). */
    public static void clear() {
        DETACHED.clear();
    }
}
