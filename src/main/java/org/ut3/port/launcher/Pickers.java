package org.ut3.port.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

/** Choosing a folder or a zip: the system picker, or the built-in browser. */
final class Pickers {
    private Pickers() {}

    /** A driver is a ZIP or a bare .so: the system picker's ZIP types, and .so files in the built-in browser. */
    static final int FOLDER = 1, ZIP = 2, DRIVER = 3;

    static final int OK = 0, DISABLED = 1, MISSING = 2;

    static final String[] DOCUMENTS_UI = { "com.google.android.documentsui", "com.android.documentsui" };

    /**
     * OK when the system pickers resolve, else DISABLED when a documents UI is turned off, else
     * MISSING.
     */
    static int state(Context context) {
        PackageManager pm = context.getPackageManager();
        // Reset on every check, so a package re-enabled since the last check no longer shows.
        disabledPackage = null;
        for (String documentsUi : DOCUMENTS_UI) {
            try {
                int setting = pm.getApplicationEnabledSetting(documentsUi);
                // an unknown package throws instead
                if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                    // When both are disabled, the later one in DOCUMENTS_UI is kept.
                    disabledPackage = documentsUi;
                }
            } catch (IllegalArgumentException ignored) {}
        }

        boolean folder = !pm.queryIntentActivities(systemIntent(FOLDER, null), 0).isEmpty();
        boolean zip = !pm.queryIntentActivities(systemIntent(ZIP, null), 0).isEmpty();
        // Both the folder and the zip picker must resolve; otherwise the disabled package, if any,
        // decides between DISABLED and MISSING.
        if (folder && zip) return OK;
        return disabledPackage != null ? DISABLED : MISSING;
    }

    /** The documents UI package found disabled by the last state check, or null. */
    private static String disabledPackage;

    static String disabledPackage() { return disabledPackage; }

    /** The stored choice that always opens the built-in browser. */
    static final String STICKY_KEY = "builtInBrowser";

    /** How often the system picker was dismissed within {@link #INSTANT_CANCEL_MS} of opening. */
    private static int instantCancels;

    private static final int INSTANT_CANCEL_MAX = 2;

    static boolean preferBuiltIn(Context context) {
        // The instant-cancel count lives only in this process, so after a restart the system
        // picker is tried again unless the stored choice is set.
        return "1".equals(State.get(context, State.CHOICES, STICKY_KEY, "0"))
                || instantCancels >= INSTANT_CANCEL_MAX;
    }

    static boolean instantCancel() {
        // Zero means no system picker is pending; clearing it afterwards counts each launch once.
        if (launched == 0) return false;
        long spent = SystemClock.uptimeMillis() - launched;
        launched = 0;
        // A dismissal within INSTANT_CANCEL_MS counts, and after two such dismissals preferBuiltIn
        // turns true.
        boolean reflex = spent < INSTANT_CANCEL_MS;
        if (reflex) instantCancels++;
        return reflex;
    }

    /** Forgets the pending system picker launch. */
    static void resetInstantCancels() { launched = 0; }

    /** When the system picker was last opened, or 0. */
    private static long launched;

    /** Below this, a dismissal counts as instant. */
    private static final long INSTANT_CANCEL_MS = 400;

    /** The system picker intent for a folder or a zip, opening at {@code start} when it maps to a document. */
    static Intent systemIntent(int mode, File start) {
        Intent i;
        if (mode == FOLDER) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            // a zip under its common types
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "application/zip", "application/x-zip-compressed",
                    "application/x-zip", "application/octet-stream" });
        }
        // The persistable grant lets the chosen folder or file stay readable beyond this activity
        // once the permission is taken.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        android.net.Uri hint = start != null ? Storage.documentOf(start) : null;
        if (hint != null) i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, hint);
        return i;
    }

    /**
     * The system picker, unless the built-in browser is asked for, preferred, or the system one
     * is unavailable or fails to start; then the built-in browser.
     */
    static boolean pick(Activity activity, int mode, int requestCode, File start, boolean sticky) {
        // sticky skips the system picker; state() also refreshes disabledPackage.
        if (!sticky && !preferBuiltIn(activity) && state(activity) == OK) {
            try {
                // Taken before the start, so instantCancel measures from the launch.
                launched = SystemClock.uptimeMillis();
                activity.startActivityForResult(systemIntent(mode, start), requestCode);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                android.util.Log.w("Launcher", "system picker: " + e);
            }
        }
        Intent b = new Intent(activity, FileBrowserActivity.class).putExtra("mode", mode);
        if (start != null) b.putExtra("start", start.getAbsolutePath());
        activity.startActivityForResult(b, requestCode);
        // Always true, whichever picker was started.
        return true;
    }

    /** The details page of the given package, else the list of applications. */
    static void openSettings(Activity activity, String disabled) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.fromParts("package", disabled, null)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }
}
