/*
 * Drives the archive path of the game install: ZIP files written with Commons Compress into the
 * public Downloads folder are picked in the launcher, indexed by Install.Index, and read back
 * through GameFilesAccess and a full game start. Stored entries stay in the archive and are
 * reached through the index, while deflated ones are unpacked into the part's folder. A second
 * group runs Install.Index directly on archives damaged byte by byte and checks that each problem
 * gets its own Failure code. A last test checks how Failure.of sorts other exceptions by their
 * message.
 */
package org.ut3.port.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.ut3.port.Fixtures;
import org.ut3.port.GameFilesAccess;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Stored rather than packed, so its exact bytes can be compared with what GameFilesAccess
     * reads from the archive.
     */
    private static final byte[] CORE = "the core package, stored".getBytes(StandardCharsets.UTF_8);

    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
    }

    /**
     * Lets the lambdas that fill an archive throw IOException.
     */
    private interface Content {
        void write(ZipArchiveOutputStream out) throws IOException;
    }

    /**
     * Writes a new ZIP under Downloads and returns the file; the folder is made first since it may
     * not exist yet.
     */
    private static File archive(String name, Content content) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(file)) {
            content.write(out);
        }
        return file;
    }

    private static void entry(ZipArchiveOutputStream out, String name, String text, int method) throws IOException {
        entry(out, name, text.getBytes(StandardCharsets.UTF_8), method);
    }

    /**
     * Each entry is closed before the next is opened, as ZipArchiveOutputStream needs.
     */
    private static void entry(ZipArchiveOutputStream out, String name, byte[] bytes, int method) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(name);
        entry.setMethod(method);
        out.putArchiveEntry(entry);
        out.write(bytes);
        out.closeArchiveEntry();
    }

    /** A game under a top folder: stored packages, and one text file packed with Deflate. */
    private static File game() throws IOException {
        // The top folder UT3 is an explicit directory entry, and the game tree sits below it for
        // the indexer to find.
        return archive("UT3.zip", out -> {
            out.putArchiveEntry(new ZipArchiveEntry("UT3/"));
            out.closeArchiveEntry();
            entry(out, "UT3/UTGame/CookedPC/Core.upk", CORE, ZipArchiveEntry.STORED);
            entry(out, "UT3/UTGame/CookedPC/Startup_INT.upk", "startup", ZipArchiveEntry.STORED);
            entry(out, "UT3/UTGame/Localization/INT/Core.int", "[Core]", ZipArchiveEntry.STORED);
            // The engine config is written with CRLF line ends and Language=INT.
            entry(out, "UT3/UTGame/Config/DefaultEngine.ini", "[Engine.Engine]\r\nLanguage=INT\r\n", ZipArchiveEntry.STORED);
            // The only Deflate entry, so the only file that must be unpacked.
            entry(out, "UT3/Readme.txt", "read me, packed", ZipArchiveEntry.DEFLATED);
        });
    }

    private static Spec.Distribution distribution() {
        return Spec.get(context()).distribution("game");
    }

    private static Spec.Part part() {
        return distribution().part("game");
    }

    @Test
    public void anArchiveChosenInTheLauncherIsIndexedAndTheGameStartsFromIt() throws Exception {
        File zip = game();
        Activity launcher = LauncherTest.launcher(null);
        tap(launcher, "ZIP archive…");
        // Tapping the ZIP choice starts the picker for a result, in ZIP mode.
        Intent browse = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Pickers.ZIP, browse.getIntExtra("mode", 0));
        // The browser opens in the Downloads folder so the archive is listed.
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent(browse).putExtra("start", zip.getParent())).setup().get();
        tap(browser, "UT3.zip");
        // The picked file is handed back to the launcher as Android would return it.
        shadowOf(launcher).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        // The notification permission is asked for before the first job.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Android will ask to allow notifications: they show the progress of this work while the "
                + "launcher is in the background.", shadowOf(ask).getMessage().toString());
        // Accepting the notice lets the indexing job go ahead.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Host work and one idle pass run so the job and the screen update finish before the
        // checks.
        Host.settle(context());
        Fixtures.idle(1);
        assertTrue(screen(launcher), screen(launcher).contains("Preparing the archive\nDone"));
        // The one deflated file is the one counted as compressed.
        assertTrue(screen(launcher), screen(launcher).contains("Compressed files beside it: 1."));
        // The stored mount is the archive's absolute path.
        assertEquals(zip.getAbsolutePath(), Install.mount(context(), distribution(), part()));
        assertTrue(screen(launcher).contains("game\n" + zip.getAbsolutePath()));
        // The packed readme made the folder: what the hooks name is found in the index.
        assertTrue(screen(launcher), screen(launcher).contains("Ready to play"));

        // The part's folder holds only what was unpacked: the readme is there and the UTGame tree
        // is not.
        File folder = Install.folder(context(), Spec.get(context()), distribution(), part());
        assertEquals("read me, packed", Fixtures.read(new File(folder, "Readme.txt")));
        assertTrue(!new File(folder, "UTGame").exists());
        File index = Install.index(context(), distribution(), part());
        // Mounting the index over the archive lets reads reach its stored entries.
        GameFilesAccess.mount(index, zip);
        // Lookup ignores case: the lowercase path with the uppercase name finds Core.upk and
        // returns its bytes unchanged.
        assertArrayEquals(CORE, GameFilesAccess.read(folder, "utgame/cookedpc/CORE.upk"));
        assertEquals("read me, packed", new String(GameFilesAccess.read(folder, "Readme.txt"), StandardCharsets.UTF_8));
        // Listings give the names as written in the archive.
        assertEquals(java.util.Arrays.asList("Core.upk", "Startup_INT.upk"), GameFilesAccess.files(folder, "UTGame/CookedPC"));
        // A folder with no entry of its own, only a file below it, still counts as a directory.
        assertTrue(GameFilesAccess.isDirectory(folder, "UTGame/Localization/INT"));

        // The game, started as the launcher starts it, finds its data in the archive alone.
        Fixtures.newProcess();
        // Started in a fresh process with the intent the launcher sends, the game gets the index
        // path as PORT_MOUNT_GAME and reaches drawing.
        Fixtures.startGame(new Intent().setClassName(context(), "org.ut3.port.GameActivity")
                .putExtra(Launch.EXTRA_DISTRIBUTION, "game").putExtra(Launch.EXTRA_RENDERER, "gles"));
        assertEquals(index.getAbsolutePath(), Os.getenv("PORT_MOUNT_GAME"));
        assertTrue(GameFilesAccess.mounted());
        assertTrue(Fixtures.engineLog(), Fixtures.engineLog().contains("drawing"));

        // A language in neither the archive nor the folder is still named.
        Fixtures.write(new File(Fixtures.userdata(), "Documents/My Games/Unreal Tournament 3/UTGame/Config/"
                + "UTAndroidPort.ini"), "[AndroidPort.AndroidPortSettings]\nlanguage=DEU\n");
        assertEquals(java.util.Arrays.asList("UTGame/Localization/DEU/", "UTGame/CookedPC/Startup_DEU.upk"),
                Install.missing(context(), Spec.get(context()), distribution(), part()));
    }

    /**
     * Runs an index job on the calling thread and returns its failure code, or 0 when it ended
     * without one.
     */
    private static int failure(File archive) throws IOException {
        Install.Index job = new Install.Index(context(), Spec.get(context()), distribution(), part(),
                archive.getAbsolutePath());
        job.run();
        return job.failure == null ? 0 : job.failure.code;
    }

    /** Rewrites the two-byte field at this offset of the local header and the central record. */
    private static void patch(File zip, int local, int central, int value, int width) throws IOException {
        byte[] bytes = Files.readAllBytes(zip.toPath());
        int directory = -1;
        // Scans back from the end for the central directory signature PK 1 2; with one entry the
        // first match is its record.
        for (int i = bytes.length - 4; i >= 0 && directory < 0; i--) {
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 1 && bytes[i + 3] == 2) directory = i;
        }
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            for (int at : new int[]{local, directory + central}) {
                for (int b = 0; b < width; b++) {
                    file.seek(at + b);
                    // write keeps only the low eight bits, so shifting by 8 per byte yields
                    // little-endian order.
                    file.write(value >>> (8 * b));
                }
            }
        }
    }

    @Test
    public void eachFailureHasItsCode() throws Exception {
        // An empty archive is made and then overwritten with plain text, so no ZIP structure is
        // left.
        File text = archive("text.zip", out -> { });
        Files.write(text.toPath(), "not an archive at all".getBytes());
        assertEquals(Failure.NOT_ZIP, failure(text));

        File split = archive("split.zip", out -> entry(out, "UTGame/a", "a", ZipArchiveEntry.STORED));
        byte[] bytes = Files.readAllBytes(split.toPath());
        byte[] marked = new byte[bytes.length + 4];
        // The four bytes PK 7 8 put in front mark a split archive in the ZIP format.
        System.arraycopy(new byte[]{'P', 'K', 7, 8}, 0, marked, 0, 4);
        System.arraycopy(bytes, 0, marked, 4, bytes.length);
        Files.write(split.toPath(), marked);
        assertEquals(Failure.SPLIT, failure(split));

        // A valid archive whose entries hold no game tree.
        assertEquals(Failure.NOT_FOUND, failure(archive("other.zip",
                out -> entry(out, "Music/song.mp3", "la", ZipArchiveEntry.STORED))));
        // A path starting with .. would lead out of the target folder.
        assertEquals(Failure.UNSAFE, failure(archive("unsafe.zip", out -> {
            entry(out, "UTGame/a", "a", ZipArchiveEntry.STORED);
            entry(out, "../outside.txt", "x", ZipArchiveEntry.STORED);
        })));

        File bzip = archive("bzip.zip", out -> entry(out, "UTGame/a", "a", ZipArchiveEntry.STORED));
        // Offset 8 of the local header and 10 of the central record hold the compression method;
        // 12 is the ZIP method number for BZip2.
        patch(bzip, 8, 10, 12, 2);
        assertEquals(Failure.METHOD, failure(bzip));

        File encrypted = archive("encrypted.zip", out -> entry(out, "UTGame/a", "a", ZipArchiveEntry.STORED));
        // Offsets 6 and 8 hold the general-purpose flags, where bit 0 marks an encrypted entry.
        patch(encrypted, 6, 8, 1, 2);
        assertEquals(Failure.ENCRYPTED, failure(encrypted));

        // Deflated so the entry must be unpacked; its CRC-32, at offsets 14 and 16, is overwritten
        // so the unpacked text no longer matches it.
        File corrupt = archive("corrupt.zip", out -> entry(out, "UTGame/a.txt", "packed text, packed text",
                ZipArchiveEntry.DEFLATED));
        patch(corrupt, 14, 16, 0x12345678, 4);
        assertEquals(Failure.CORRUPT, failure(corrupt));

        Install.Index stopped = new Install.Index(context(), Spec.get(context()), distribution(), part(),
                game().getAbsolutePath());
        // Cancelled before it runs, the job ends with CANCELLED and its text says nothing was
        // changed.
        stopped.cancelled = true;
        stopped.run();
        assertEquals(Failure.CANCELLED, stopped.failure.code);
        assertEquals("Stopped; nothing was changed.", Texts.failure(context(), stopped.failure));

        // A content URI from a document provider is refused as remote.
        Install.Index remote = new Install.Index(context(), Spec.get(context()), distribution(), part(),
                "content://cloud.documents/document/42");
        remote.run();
        assertEquals(Failure.REMOTE, remote.failure.code);
        // mount gives an empty string when nothing is stored, and the ternary turns that into null
        // for assertNull.
        assertNull(Install.mount(context(), distribution(), part()).isEmpty() ? null : "stored");
    }

    @Test
    public void otherErrorsAreSortedByTheirMessage() {
        // Failure.of reads the error name in the message: ENOSPC gives FULL and EACCES gives
        // READ_ONLY, while any other exception is IO and is shown with its class name.
        assertEquals(Failure.FULL, Failure.of(new IOException("write failed: ENOSPC (No space left on device)")).code);
        assertEquals(Failure.READ_ONLY, Failure.of(new IOException("open failed: EACCES (Permission denied)")).code);
        Failure other = Failure.of(new IllegalStateException());
        assertEquals(Failure.IO, other.code);
        assertEquals("Error: java.lang.IllegalStateException", Texts.failure(context(), other));
        // A FULL failure carries the bytes needed and free, shown in decimal units: 2 000 000 000
        // is 2.0 GB and 500 000 000 is 500 MB.
        assertEquals("Not enough space: 2.0 GB needed, 500 MB free.",
                Texts.failure(context(), new Failure(Failure.FULL, null, 2_000_000_000L, 500_000_000L)));
    }
}
