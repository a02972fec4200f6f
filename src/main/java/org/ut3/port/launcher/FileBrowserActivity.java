package org.ut3.port.launcher;

import android.app.Activity;

/** The built-in file browser. */
public final class FileBrowserActivity extends Activity {
}
