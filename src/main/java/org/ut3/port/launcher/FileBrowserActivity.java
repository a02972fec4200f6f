/*
 * Shows a navigable list of the device's storage and hands the chosen folder or file back to the
 * caller as a file: URI result. The mode extra decides what can be picked: folders only, or also
 * .zip files, with .so files added in driver mode. show rebuilds the whole page for one folder, or
 * for the two roots when given null. The folder field is the state shared by show, back navigation
 * and instance saving.
 */
package org.ut3.port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The built-in file browser, for devices whose system picker is missing or unwanted: the folders
 * (and, for a ZIP, the .zip files; for a driver, .so files as well) of the device's storage. It
 * returns the chosen path as a file: URI.
 */
public final class FileBrowserActivity extends Activity {
    private Ui ui;
    private int mode;
    private LinearLayout content;
    /** The folder shown, or null for the roots. */
    private File folder;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        ui = new Ui(this);
        mode = getIntent().getIntExtra("mode", Pickers.FOLDER);
        // A folder saved by a recreated activity wins over the start extra. A path that is not an
        // existing folder falls back to the roots.
        String start = savedState != null ? savedState.getString("folder") : getIntent().getStringExtra("start");
        folder = start != null && new File(start).isDirectory() ? new File(start) : null;
        content = ui.page();
        show(folder);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (folder != null) state.putString("folder", folder.getAbsolutePath());
    }

    private String t(int row) {
        return Texts.t(this, row);
    }

    private void show(File shown) {
        folder = shown;
        content.removeAllViews();
        TextView title = ui.label(t(mode != Pickers.FOLDER ? Texts.BROWSER_ZIP : Texts.BROWSER_FOLDER), 22, ui.text);
        title.setTypeface(ui.titleFont);
        content.addView(title);
        LinearLayout card = ui.card(content);
        if (shown == null) {
            root(card, Texts.INTERNAL, Environment.getExternalStorageDirectory());
            root(card, Texts.DOWNLOADS, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            return;
        }
        card.addView(ui.label(shown.getPath(), 13, ui.muted));
        File parent = shown.getParentFile();
        // At one of the two roots, or at the top of the file system, up returns to the list of
        // roots rather than climbing further.
        boolean top = isRoot(shown) || parent == null;
        TextView up = ui.button(t(Texts.BROWSER_UP), Ui.QUIET, () -> show(top ? null : parent));
        // Only folder mode offers a Select button; in the other modes a file has to be tapped.
        card.addView(mode == Pickers.FOLDER
                ? ui.buttons(ui.button(t(Texts.BROWSER_SELECT), Ui.PRIMARY, () -> choose(shown)), up)
                : ui.buttons(up));
        File[] children = shown.listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // By precedence, this keeps any non-hidden folder, or, outside folder mode, a file
            // named .zip (or .so in driver mode). Files are kept by name alone.
            return file.isDirectory() && !file.isHidden() || mode != Pickers.FOLDER && file.isFile()
                    && (name.endsWith(".zip") || mode == Pickers.DRIVER && name.endsWith(".so"));
        });
        // listFiles returns null when the folder cannot be read, so that case is shown as an
        // access message rather than as an empty folder.
        if (children == null) {
            card.addView(ui.label(t(Texts.BROWSER_DENIED), 14, ui.error));
            return;
        }
        if (children.length == 0) card.addView(ui.label(t(Texts.BROWSER_EMPTY), 14, ui.muted));
        // Folders first, then archives, each by name without case.
        Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        for (File child : children) {
            boolean directory = child.isDirectory();
            card.addView(ui.choice((directory ? "\uD83D\uDCC1 " : "") + child.getName(),
                    directory ? null : Texts.size(this, child.length()), false, true,
                    () -> {
                        if (directory) show(child);
                        else choose(child);
                    }));
        }
    }

    /**
     * A root that is not a folder is still listed with its free space, but it has no action and
     * cannot be opened.
     */
    private void root(LinearLayout card, int row, File root) {
        card.addView(ui.choice(t(row), Texts.fmt(this, Texts.FREE, Texts.size(this, root.getUsableSpace())),
                false, root.isDirectory(), root.isDirectory() ? () -> show(root) : null));
    }

    private static boolean isRoot(File file) {
        return file.equals(Environment.getExternalStorageDirectory())
                || file.equals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    private void choose(File file) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back mirrors the up button: a root goes to the list of roots. The roots list closes the
        // activity without setting a result, which leaves the default cancelled one.
        if (folder != null) show(isRoot(folder) ? null : folder.getParentFile());
        else super.onBackPressed();
    }
}
