/*
 * Variables live in a Java map rather than the process environment, so System.getenv and native
 * code never see them.
 */
package org.ut3.port.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the process environment under the Robolectric host, which keeps none: what
 * {@code Os.setenv} stores, {@code Os.getenv} reads back, as the launcher hands the game its
 * {@code PORT_*} variables. The rest of Robolectric's own shadow of the class stays.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnvironment extends ShadowLinux {
    private static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>();

    @Implementation
    protected String getenv(String name) {
        return ENVIRONMENT.get(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) ENVIRONMENT.put(name, value);
        else ENVIRONMENT.putIfAbsent(name, value);
    }

    /** A new process starts with none (HostApplication). */
    public static void clear() {
        ENVIRONMENT.clear();
    }
}
