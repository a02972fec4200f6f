/*
 * Tests how the launcher gets the game folder from a picker. The Folder… button starts an activity
 * for a result. Each test then answers in the picker's place: it either drives FileBrowserActivity
 * with taps or hands back a built tree or file URI through receiveResult. After Host.settle, the
 * test checks the stored "part.game.game" choice and the launcher's screen text. The last test
 * checks Storage's two-way mapping between document URIs and file paths.
 */
package org.ut3.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.tap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.ut3.port.Fixtures;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * JUnit runs this before every test, so each test starts from what Fixtures.newProcess sets
     * up. The game-start test uses the same call to move into the game's own process.
     */
    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
    }

    /**
     * The saved folder choice, with "" as the default. The negative tests compare against "" to
     * show that nothing was stored.
     */
    private static String folder() {
        return State.get(context(), State.CHOICES, "part.game.game", "");
    }

    /** Folder… opens the picker; the answer comes back as the picker returns it. */
    private static Intent pickFolder(Activity launcher) {
        // Robolectric records the activity started for a result instead of running it. The same
        // Intent must be passed back to receiveResult so that the answer is matched to this
        // request.
        tap(launcher, "Folder…");
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    @Test
    public void folderThroughTheBuiltInBrowserToAReadyPart() throws Exception {
        File game = game("Games/UT3", "INT");
        Activity launcher = LauncherTest.launcher(null);
        Intent browse = pickFolder(launcher);
        // In this environment Folder… goes to the built-in browser in FOLDER mode. The later tests
        // answer the same request with URIs, so the launcher also accepts a result that did not
        // come from this browser.
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(Pickers.FOLDER, browse.getIntExtra("mode", 0));
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse)
                .setup().get();
        assertTrue(screen(browser), screen(browser).startsWith("Choose a folder"));
        // The walk goes from the storage root into Games and confirms UT3 is listed. It then
        // chooses Games itself, which is the folder above the one that holds the game.
        tap(browser, "Internal storage");
        tap(browser, "\uD83D\uDCC1 Games");
        assertTrue(screen(browser), screen(browser).contains("\uD83D\uDCC1 UT3"));
        tap(browser, "Choose this folder");
        ShadowActivity result = shadowOf(browser);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Robolectric does not pass a finished activity's result to its caller, so the browser's
        // result is forwarded to the launcher by hand.
        shadowOf(launcher).receiveResult(browse, result.getResultCode(), result.getResultIntent());
        Host.settle(context());
        // The marker was one folder below the chosen one.
        assertEquals(game.getAbsolutePath(), folder());
        assertTrue(screen(launcher), screen(launcher).contains("Ready to play"));
    }

    @Test
    public void theBrowserListsZipsInZipModeAndSaysWhenAFolderIsEmpty() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Fixtures.write(new File(downloads, "game.zip"), "PK");
        Fixtures.write(new File(downloads, "notes.txt"), "x");
        Fixtures.write(new File(downloads, "libvulkan_x.so"), "a driver, listed only when a driver is picked");
        new File(downloads, "Empty").mkdirs();
        // In ZIP mode with a "start" extra, the browser opens straight in Downloads. It lists only
        // the .zip file: the .txt and .so files stay hidden and there is no folder-choosing
        // button.
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("mode", Pickers.ZIP).putExtra("start", downloads.getPath())).setup().get();
        String screen = screen(browser);
        assertTrue(screen, screen.startsWith("Choose a ZIP archive"));
        assertTrue(screen, screen.contains("game.zip") && !screen.contains("notes.txt") && !screen.contains(".so"));
        assertTrue(screen, !screen.contains("Choose this folder"));
        tap(browser, "\uD83D\uDCC1 Empty");
        assertTrue(screen(browser), screen(browser).contains("The folder is empty"));
        // Up returns from the empty subfolder to Downloads. Tapping a ZIP then finishes the
        // browser with that file as a file: URI in the result data.
        tap(browser, "Up");
        tap(browser, "game.zip");
        assertEquals(Uri.fromFile(new File(downloads, "game.zip")), shadowOf(browser).getResultIntent().getData());
    }

    @Test
    public void theSystemPickersTreeMapsToAPath() throws Exception {
        File game = game("Games/UT3", "INT");
        Activity launcher = LauncherTest.launcher(null);
        Intent picker = pickFolder(launcher);
        // A tree URI under Storage.AUTHORITY with the "primary" volume maps to a path under
        // external storage. Here the chosen folder itself holds the game, so the stored path
        // equals it.
        Uri tree = DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, "primary:Games/UT3");
        assertEquals(game, Storage.pathOf(tree));
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        Host.settle(context());
        assertEquals(game.getAbsolutePath(), folder());
    }

    @Test
    public void aCloudTreeMapsToNoPath() throws Exception {
        Activity launcher = LauncherTest.launcher(null);
        Intent picker = pickFolder(launcher);
        // An authority other than Storage.AUTHORITY has no file path. The launcher reports that,
        // and the folder choice stays unset.
        Uri cloud = DocumentsContract.buildTreeDocumentUri("com.google.android.apps.docs.storage", "acc=1;doc=2");
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(cloud));
        Host.settle(context());
        assertTrue(screen(launcher), screen(launcher).contains("This is not in the device's storage (a cloud?)"));
        assertEquals("", folder());
    }

    @Test
    public void aFolderWithoutTheMarkerFindsNothing() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Music/Albums").mkdirs();
        Activity launcher = LauncherTest.launcher(null);
        Intent picker = pickFolder(launcher);
        // A plain file: URI is accepted as well. Music holds only an empty Albums folder, so the
        // search finds no game and stores nothing.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Music"))));
        Host.settle(context());
        assertTrue(screen(launcher), screen(launcher).contains("No game files were found there."));
        assertEquals("", folder());
    }

    @Test
    public void documentOfMapsPathsOnTheDevicesStorage() {
        File games = new File(Environment.getExternalStorageDirectory(), "Games");
        Uri document = Storage.documentOf(games);
        // documentOf builds a document URI, not a tree URI, of the form "primary:<path below
        // external storage>", and pathOf reverses it. A path outside external storage has no
        // document. Any other volume id X maps to /storage/X/<path>.
        assertEquals(DocumentsContract.buildDocumentUri(Storage.AUTHORITY, "primary:Games"), document);
        assertEquals(games, Storage.pathOf(document));
        assertNull(Storage.documentOf(new File("/data/local/tmp")));
        assertEquals(new File("/storage/1A2B-3C4D/UT3"), Storage.pathOf(
                DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, "1A2B-3C4D:UT3")));
    }
}
