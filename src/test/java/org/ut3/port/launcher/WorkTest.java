/*
 * Tests the launcher's background jobs. Cleanup scans the game folder into a Plan, asks in a
 * dialog, then deletes through a Job. Texture conversion and undo change how the renderer card
 * reads. WorkProgress turns byte counts into figures. Work runs one job at a time and asks for a
 * foreground service that shows a notification.
 */
package org.ut3.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.choose;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.tap;
import static org.ut3.port.Fixtures.write;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.ut3.port.Fixtures;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
        // Asked and answered before: the jobs start at once.
        choose("notify.asked", "1");
    }

    private static void confirm(String button) {
        // Clicks whichever of the positive and negative buttons carries this label. If neither
        // matches, nothing happens, and the latest dialog must exist.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which).getText().toString().equals(button)) dialog.getButton(which).performClick();
        }
    }

    @Test
    public void cleanupNamesItsCategoriesRemovesExactlyTheMatchingFilesAndOffersNoStop() throws Exception {
        File game = game("UT3", "INT");
        // The .exe and the upper-case .DLL under Binaries, and the .msi under Redist, match.
        // readme.txt and keep.exe outside Binaries must survive. The language is German so the
        // labels are checked in translation.
        write(new File(game, "Binaries/UT3.exe"), "windows program");
        write(new File(game, "Binaries/Win32/Tools/helper.DLL"), "library");
        write(new File(game, "Binaries/Win32/readme.txt"), "kept");
        write(new File(game, "Redist/vcredist/setup.msi"), "installer");
        write(new File(game, "UTGame/Saves/keep.exe"), "not under Binaries");
        choose("part.game.game", game.getAbsolutePath());
        choose("language", "de");
        Activity launcher = LauncherTest.launcher(null);
        tap(launcher, "Vom Spiel nicht genutzte Dateien entfernen…");
        Host.settle(context());
        // The message lists the matched category names one per line, then the file count and their
        // total size in Texts.size form.
        assertEquals("Windows-Programme\nInstallationsprogramme\n3 Dateien (" + Texts.size(context(), 41)
                + ") entfernen? Spielstände und Einstellungen bleiben.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm("Löschen");
        Host.settle(context());
        Fixtures.idle(1);
        // Folders emptied by the cleanup go as well: Tools and Redist vanish. Win32 stays because
        // readme.txt is still in it.
        assertFalse(new File(game, "Binaries/UT3.exe").exists());
        assertFalse(new File(game, "Binaries/Win32/Tools").exists());
        assertFalse(new File(game, "Redist").exists());
        assertTrue(new File(game, "Binaries/Win32/readme.txt").exists());
        assertTrue(new File(game, "UTGame/Saves/keep.exe").exists());
        assertTrue(new File(game, "UTGame/CookedPC/Core.upk").exists());
        assertTrue(screen(launcher), screen(launcher).contains("Dateien entfernen\nFertig\nFreigegeben: "
                + Texts.size(context(), 41)));
        assertFalse(Work.busy());

        // Only the category that matches is named; a running cleanup has no Stop, an index has.
        write(new File(game, "Binaries/UT3.exe"), "windows program");
        Cleanup.Plan plan = Cleanup.scan(game, Spec.get(context()).categories);
        assertEquals(1, plan.categories.size());
        assertEquals("windows", plan.categories.get(0).id);
        // Setting Work.current directly makes the launcher show a running job without starting it.
        // A cleanup shows progress from 0% with no Stop button, while an Install.Index shows one.
        Work.current = new Cleanup.Job(context(), plan);
        String running = screen(LauncherTest.launcher(null));
        assertTrue(running, running.contains("Dateien entfernen\n0% · 0 B / ") && !running.contains("Stoppen"));
        Work.current = new Install.Index(context(), Spec.get(context()), Spec.get(context()).distributions.get(0),
                Spec.get(context()).distributions.get(0).parts.get(0), "x.zip");
        assertTrue(screen(LauncherTest.launcher(null)).contains("Stoppen"));
    }

    @Test
    public void nothingToCleanIsSaid() throws Exception {
        choose("part.game.game", game("UT3", "INT").getAbsolutePath());
        Activity launcher = LauncherTest.launcher(null);
        tap(launcher, "Remove files the game does not use…");
        Host.settle(context());
        assertTrue(screen(launcher), screen(launcher).contains("Nothing to remove."));
    }

    @Test
    public void aFileChangedSinceTheScanAbortsTheCleanup() throws Exception {
        File game = game("UT3", "INT");
        write(new File(game, "Binaries/a.exe"), "a");
        write(new File(game, "Binaries/b.exe"), "b");
        // The plan records both files. Changing b.exe after the scan makes the job fail before
        // deleting anything, so even the unchanged a.exe survives.
        Cleanup.Plan plan = Cleanup.scan(game, Spec.get(context()).categories);
        assertEquals(2, plan.files.size());
        write(new File(game, "Binaries/b.exe"), "changed");
        Cleanup.Job job = new Cleanup.Job(context(), plan);
        // run() is called on the test thread, so the failure is set by the time it returns.
        job.run();
        assertEquals(Failure.CHANGED, job.failure.code);
        assertTrue(new File(game, "Binaries/a.exe").exists());
        assertEquals("Some files changed while working; nothing was removed.", Texts.failure(context(), job.failure));
    }

    @Test
    public void texturesAreScannedConvertedAndUndone() throws Exception {
        File game = game("UT3", "INT");
        write(new File(game, "UTGame/CookedPC/Maps/DM-Arena.upk"), "a map package with textures");
        choose("part.game.game", game.getAbsolutePath());
        Activity launcher = LauncherTest.launcher(null);
        Host.settle(context());
        Fixtures.idle(1);
        assertTrue(screen(launcher), screen(launcher).contains("Original textures\nOriginal game: about 3 textures"));
        assertTrue(screen(launcher), screen(launcher).contains("DXVK (Vulkan)\navailable\n"));
        // Conversion runs as background work. It takes settle, then an idle step, then settle
        // again before the card shows the converted state.
        tap(launcher, "Convert to ETC2");
        Host.settle(context());
        Fixtures.idle(1);
        Host.settle(context());
        String screen = screen(launcher);
        assertTrue(screen, screen.contains("Converted to ETC2\nConverted to ETC2: "));
        // After conversion, DXVK is marked unavailable because it cannot read the converted
        // textures.
        assertTrue(screen, screen.contains("DXVK (Vulkan)\nunavailable: cannot read the converted textures"));
        tap(launcher, "Delete the converted textures");
        Host.settle(context());
        assertTrue(screen(launcher), screen(launcher).contains("Original textures"));
    }

    @Test
    public void progressFiguresAndTheNotification() throws Exception {
        WorkProgress meter = new WorkProgress();
        // The updates run from 0 to 6000 ms, at t/10 bytes each. The result is 600 of 1000 bytes,
        // which is 60%, at 100 B per second, leaving 400 / 100 = 4 seconds.
        meter.update(0, 0, 1000);
        for (long t = 500; t <= 6000; t += 500) meter.update(t, t / 10, 1000);
        assertEquals(60, meter.percent);
        assertEquals(100, meter.bytesPerSecond);
        assertEquals(4, meter.remainingSeconds);
        // 3661 seconds is 1 hour, 1 minute and 1 second.
        assertEquals("1:01:01", WorkProgress.duration(3661));
        // With a zero total, the Russian texture line shows no percent and counts textures instead
        // of files.
        assertEquals("60% · 600 B / 1.0 kB · files: 3 / 5\nelapsed: 0:00",
                new WorkProgress().describe("en", false, 600, 1000, 3, 5));
        assertEquals("0 B · текстуры: 2\nпрошло: 0:00", new WorkProgress().describe("ru", true, 0, 0, 2, 0));

        CountDownLatch release = new CountDownLatch(1);
        // first blocks on the latch, so it is still running when second is offered.
        Work.Job first = new Work.Job("first", context().getFilesDir()) {
            @Override
            void work() throws Exception {
                release.await();
            }
        };
        Work.Job second = new Work.Job("second", context().getFilesDir()) {
            @Override
            void work() {
            }
        };
        // While first runs, second is refused. It is offered again after first finishes.
        assertTrue(Work.start(context(), first));
        assertFalse(Work.start(context(), second));
        // The system runs the foreground service the start asked for.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Work.WorkService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the service start, so the test creates the service and delivers
        // the command itself. The notification's title is the job's name.
        Robolectric.buildService(Work.WorkService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        assertEquals("first", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        release.countDown();
        while (!first.finished) Thread.sleep(10);
        assertTrue(Work.start(context(), second));
        while (!second.finished) Thread.sleep(10);
        assertEquals(Arrays.asList(true, true), Arrays.asList(first.finished, second.finished));
    }
}
