/*
 * Lets tests outside the launcher package read a distribution's launch record as Properties,
 * through the package-private State.
 */
package org.ut3.port.launcher;

import android.content.Context;

import java.util.Properties;

/** The launcher's records, for tests outside its package. */
public final class LauncherAccess {
    private LauncherAccess() {
    }

    public static Properties launch(Context context, String distribution) {
        return State.read(context, State.launch(distribution));
    }
}
