package org.ut3.port.launcher;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * What a port adds to the launcher, named by the spec and instantiated reflectively.
 */
public interface PortHooks {

    /**
     * What the part still lacks in {@code folder} for this distribution to run; empty by default.
     */
    default List<String> missing(Context context, String distribution, String part, File folder) {
        // An empty list means the part has everything this distribution needs.
        return Collections.emptyList();
    }

    /** The stored renderer, or null. */
    default String renderer(Context context) { return null; }

    default void setRenderer(Context context, String renderer) {}

    /** Adds what the port needs to the launch intent. */
    default void prepare(Context context, String distribution, Intent intent) {}

    /** Migrates stored data before anything reads it. */
    default void migrate(Context context) {}

    /** The hooks class the spec names, or the defaults when none is named or it cannot be made. */
    static PortHooks of(Context context) {
        String name = Spec.get(context).hooks;
        if (!name.isEmpty()) try {
            // The class needs a callable no-argument constructor; otherwise the reflective error
            // falls through to the defaults below.
            return (PortHooks)Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            android.util.Log.e("Launcher", "hooks " + name + ": " + e);
        }
        // A failure is only logged, and the launch goes on with every default.
        return new PortHooks() {};
    }
}
