/*
 * Implements the launcher's PortHooks by reading and writing settings in PortPreferences under the
 * app's external files folder. renderer and setRenderer get and store the renderer choice, turning
 * storage errors into null or a log line. missing lists, as paths relative to the game root, the
 * localization folder and startup package of the selected language when the folder lacks them,
 * matching names without regard to case.
 */
package org.ut3.port;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.ut3.port.launcher.PortHooks;

/** Launcher callbacks for the renderer setting and the check for missing language files. */
public final class LauncherHooks implements PortHooks {
    @Override
    public String renderer(Context context) {
        try {
            return new PortPreferences(context.getExternalFilesDir(null)).getString("renderer", null);
        } catch (IOException error) {
            return null;
        }
    }

    @Override
    public void setRenderer(Context context, String identifier) {
        try {
            PortPreferences preferences = new PortPreferences(context.getExternalFilesDir(null));
            preferences.put("renderer", identifier);
            preferences.save();
        } catch (IOException error) {
            Log.w("UT3", "launcher: renderer setting: " + error);
        }
    }

    @Override
    public List<String> missing(Context context, String kind, String identifier, File root) {
        // Only the game identifier with an existing root directory is checked; in every other case
        // nothing is reported missing.
        if (!"game".equals(identifier) || root == null || !root.isDirectory()) {
            return Collections.emptyList();
        }
        String language;
        try {
            // Without a saved language, GameSettings picks one from the game folder and the device
            // locale; a settings read error falls back to INT.
            language = new PortPreferences(context.getExternalFilesDir(null))
                    .getString("language", GameSettings.defaultLanguage(root, Locale.getDefault()));
        } catch (IOException error) {
            Log.w("UT3", "launcher: language setting: " + error);
            language = "INT";
        }

        List<String> result = new ArrayList<>();
        File game = child(root, "UTGame");
        File localization = child(child(game, "Localization"), language);
        if (localization == null || !localization.isDirectory()) {
            // The trailing slash marks the missing entry as a folder, while the startup package
            // below is listed as a file.
            result.add("UTGame/Localization/" + language + "/");
        }
        File startup = child(child(game, "CookedPC"), "Startup_" + language + ".upk");
        if (startup == null || !startup.isFile()) {
            result.add("UTGame/CookedPC/Startup_" + language + ".upk");
        }
        return result;
    }

    /**
     * Prefers the exact name, then the first listed child whose name matches ignoring case, such
     * as utgame for UTGame; a null directory or no match gives null, which lets calls be chained.
     */
    private static File child(File directory, String name) {
        if (directory == null) {
            return null;
        }
        File exact = new File(directory, name);
        if (exact.exists()) {
            return exact;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File candidate : children) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
        }
        return null;
    }
}
