/*
 * Tests the renderer card and the rules behind it. The launcher reads the Probe driver report,
 * marks each mode available or not, and keeps the user's choice in State.CHOICES and in a UTF-16LE
 * ini file. Play passes the renderer that is actually used in Launch.EXTRA_RENDERER, and
 * Launch.attach turns the choices into environment variables. The lower sections test the pure
 * rules directly: Renderers.judge, effective and failed, Gpu.of, and TurnipDriver's install and
 * refusal checks.
 */
package org.ut3.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.choose;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.tap;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.ut3.port.Fixtures;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
    }

    /** The launcher once the driver check (the Probe service) has run and reported. */
    private static Activity checked() throws Exception {
        Activity launcher = LauncherTest.launcher(null);
        Host.settle(context());
        Fixtures.idle(1);
        return launcher;
    }

    @Test
    public void theCardListsTheModesAsTheDriverCheckReports() throws Exception {
        Activity launcher = checked();
        String screen = screen(launcher);
        // Each mode takes two lines: its name, then "available" or "unavailable: " with the reason
        // judge gave.
        assertTrue(screen, screen.contains("OpenGL ES\navailable\nDXVK (Vulkan)\navailable\nDXVK (Turnip)\n"
                + "unavailable: this build lacks libvulkan_freedreno.so"));
        assertTrue(screen, screen.contains("GPU: Adreno (TM) 740 · Vulkan 1.3"));
        assertEquals("ok", Probe.report(context()).get("stock.status"));
        assertTrue(screen, screen.contains("Turnip driver: the port's own"));
    }

    @Test
    public void choosingDxvkStoresItInTheGamesSettingsAndPlayStartsIt() throws Exception {
        // The tests that tap Play first store a game folder with choose.
        choose("part.game.game", game("UT3", "INT").getAbsolutePath());
        Activity launcher = checked();
        tap(launcher, "DXVK (Vulkan)");
        assertTrue(screen(launcher), screen(launcher).contains("The choice applies from the next start."));
        assertEquals("dxvk", State.get(context(), State.CHOICES, "renderer.game", ""));
        // The per-game settings file is UTF-16LE. It is decoded with that charset, because a
        // single-byte decode would not contain the ASCII text "renderer=dxvk".
        byte[] settings = java.nio.file.Files.readAllBytes(new File(context().getExternalFilesDir(null),
                "userdata/Documents/My Games/Unreal Tournament 3/UTGame/Config/UTAndroidPort.ini").toPath());
        assertTrue(new String(settings, java.nio.charset.StandardCharsets.UTF_16LE).contains("renderer=dxvk"));
        tap(launcher, "Play");
        assertEquals("dxvk", shadowOf(launcher).getNextStartedActivity().getStringExtra(Launch.EXTRA_RENDERER));
    }

    @Test
    public void anUncheckedChoiceFallsBackToAVerifiedOne() throws Exception {
        choose("part.game.game", game("UT3", "INT").getAbsolutePath());
        choose("renderer.game", "dxvk");
        // Here the launcher is not settled, so no report has arrived and the stored dxvk choice is
        // not verified. The card says why, and Play starts with gles instead of the stored value.
        Activity launcher = LauncherTest.launcher(null);
        assertTrue(screen(launcher), screen(launcher).contains(
                "DXVK (Vulkan) is unavailable here (checking the graphics driver…): the game starts with OpenGL ES."));
        tap(launcher, "Play");
        assertEquals("gles", shadowOf(launcher).getNextStartedActivity().getStringExtra(Launch.EXTRA_RENDERER));
    }

    @Test
    public void anOptionChosenReachesTheGamesLaunch() throws Exception {
        Activity launcher = LauncherTest.launcher(null);
        tap(launcher, "Frames and system");
        tap(launcher, "Crash monitor");
        assertEquals("2", State.get(context(), State.CHOICES, "option.fps_counter", ""));
        assertEquals("1", State.get(context(), State.CHOICES, "option.crash_monitor", ""));
        // The activity is only built, not set up: attach reads its Intent. Each "option.<name>"
        // choice becomes PORT_OPTION_<NAME in upper case>. For example, option.fps_counter=2
        // becomes PORT_OPTION_FPS_COUNTER=2, and the renderer extra becomes PORT_RENDERER.
        Launch.attach(Robolectric.buildActivity(Activity.class, new Intent()
                .putExtra(Launch.EXTRA_DISTRIBUTION, "game").putExtra(Launch.EXTRA_RENDERER, "gles")).get());
        assertEquals("2", Os.getenv("PORT_OPTION_FPS_COUNTER"));
        assertEquals("1", Os.getenv("PORT_OPTION_CRASH_MONITOR"));
        assertEquals("gles", Os.getenv("PORT_RENDERER"));
    }

    @Test
    public void skippingTheOpeningVideosReachesTheEngine() throws Exception {
        choose("part.game.game", game("UT3", "INT").getAbsolutePath());
        Activity launcher = LauncherTest.launcher(null);
        tap(launcher, "Skip the opening videos");
        tap(launcher, "Play");
        Intent play = shadowOf(launcher).getNextStartedActivity();
        // The game runs in a process of its own.
        Fixtures.newProcess();
        Fixtures.startGame(play);
        assertTrue(Fixtures.engineLog(), Fixtures.engineLog().contains("drawing\nintro skipped"));
    }

    @Test
    public void aLastStartThatNeverReachedTheGameIsNamed() throws Exception {
        // recordStart leaves a start record that never reached the menu. With dxvk, the launcher
        // names the renderer and suggests OpenGL ES. With gles there is no other renderer to
        // suggest, so the message is generic.
        Launch.recordStart(State.folder(context()), "game", Launch.build(context()), "dxvk");
        assertTrue(screen(LauncherTest.launcher(null)), screen(LauncherTest.launcher(null)).contains(
                "The last start with DXVK (Vulkan) did not reach the menu. If the game does not start, choose OpenGL ES."));
        Launch.recordStart(State.folder(context()), "game", Launch.build(context()), "gles");
        assertTrue(screen(LauncherTest.launcher(null)).contains("The last start did not reach the menu."));
    }

    // --- the rules -----------------------------------------------------------------------------

    private static Spec.Mode mode(String id, String kind, boolean needsBC) {
        // Only the fields that judge reads in these tests are set.
        Spec.Mode mode = new Spec.Mode();
        mode.id = id;
        mode.kind = kind;
        mode.needsBC = needsBC;
        return mode;
    }

    private static Map<String, String> report(String... pairs) {
        Map<String, String> report = new HashMap<>();
        // The arguments are read as key, value pairs. For example, report("a", "b", "c", "d")
        // gives {a=b, c=d}. An odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) report.put(pairs[i], pairs[i + 1]);
        return report;
    }

    @Test
    public void judgeReadsTheStageOfTheModesKind() {
        Spec.Mode dxvk = mode("dxvk", "vulkan", true), turnip = mode("t", "turnip", false);
        turnip.adrenoMin = 600;
        turnip.adrenoMax = 799;
        // judge reads the report key for the mode's kind: "stock.*" for "vulkan" and "turnip.*"
        // for "turnip". Status "ok" gives available and verified.
        Renderers.Status ok = Renderers.judge(context(), dxvk, report("stock.status", "ok"));
        assertTrue(ok.available && ok.verified);
        // stock.missing is split on commas with spaces trimmed. Each known feature gets its own
        // sentence, and the others are grouped under one "missing Vulkan features DXVK needs"
        // clause. The parts are joined with "; ".
        Renderers.Status missing = Renderers.judge(context(), dxvk, report("stock.status", "missing",
                "stock.missing", "bcTextures, robustness2,shaderFloat64", "stock.api", "1.1"));
        assertFalse(missing.available);
        assertEquals("the GPU cannot sample BC (DXT) compressed textures, the format of the game's textures; "
                + "the driver lacks VK_EXT_robustness2; missing Vulkan features DXVK needs: shaderFloat64", missing.reason);
        // A missing bcTextures only counts against a mode whose needsBC is true. Otherwise the
        // mode stays available and verified.
        Renderers.Status noBc = Renderers.judge(context(), mode("x", "vulkan", false),
                report("stock.status", "missing", "stock.missing", "bcTextures"));
        assertTrue(noBc.available && noBc.verified);
        assertEquals("the driver check crashed", Renderers.judge(context(), dxvk, report("stock.status", "crash")).reason);
        assertEquals("Vulkan is unavailable: boom",
                Renderers.judge(context(), dxvk, report("stock.status", "error", "stock.error", "boom")).reason);
        // A skipped turnip check with a reported device gives a reason built from adrenoMin and
        // adrenoMax plus stock.device. Here that is "needs an Adreno 600–799 GPU; this is
        // Mali-G710".
        Renderers.Status skipped = Renderers.judge(context(), turnip, report("turnip.status", "skipped",
                "stock.vendor", "13b5", "stock.device", "Mali-G710"));
        assertEquals("needs an Adreno 600–799 GPU; this is Mali-G710", skipped.reason);
        // Without device details, a skipped check cannot rule turnip out, so the mode is available
        // but not verified.
        Renderers.Status unknown = Renderers.judge(context(), turnip, report("turnip.status", "skipped"));
        assertTrue(unknown.available && !unknown.verified);
    }

    private static Renderers.Status status(String id, boolean available, boolean verified) {
        // The reason is null because effective only looks at the id, available and verified.
        return new Renderers.Status(mode(id, "vulkan", true), available, verified, null);
    }

    @Test
    public void effectiveKeepsAVerifiedChoiceElseFallsBack() {
        List<Renderers.Status> statuses = Arrays.asList(status("gles", true, true),
                status("dxvk", true, false), status("turnip", false, false));
        // dxvk is available but not verified. With false as the last argument it is passed over
        // for gles, the verified entry. With true it is kept.
        assertEquals("gles", Renderers.effective("gles", statuses, "dxvk", false));
        assertEquals("dxvk", Renderers.effective("gles", statuses, "dxvk", true));
        // turnip is unavailable, and an id missing from the list is treated the same way. In both
        // cases the result is gles, the verified entry, not the first argument.
        assertEquals("gles", Renderers.effective("dxvk", statuses, "turnip", true));
        assertEquals("gles", Renderers.effective("dxvk", statuses, "unknown", false));
        // When no status is verified there is nothing to fall back to, so the chosen "dxvk" is
        // returned unchanged.
        assertEquals("dxvk", Renderers.effective("gles", Collections.singletonList(status("gles", false, false)),
                "dxvk", false));
    }

    @Test
    public void failedNamesOnlyAnUnfinishedStartOfThisBuild() {
        Properties saved = new Properties();
        saved.setProperty("started", "1");
        saved.setProperty("build", "b");
        saved.setProperty("renderer", "dxvk");
        // failed returns the renderer of a record that started under the same build and has no
        // "failed" or "reached" key. A different build, a refusal, or reaching the menu each give
        // null.
        assertEquals("dxvk", Renderers.failed(saved, "b"));
        assertNull(Renderers.failed(saved, "other build"));
        saved.setProperty("failed", "refused");
        assertNull(Renderers.failed(saved, "b"));
        saved.remove("failed");
        saved.setProperty("reached", "1");
        assertNull(Renderers.failed(saved, "b"));
    }

    @Test
    public void gpuComesFromTheReportElseFromAndroid() throws Exception {
        Gpu android = Gpu.of(context());
        // Without a report, Gpu.of uses what Android reports here: no renderer name and Vulkan
        // 1.3.
        assertEquals("", android.renderer);
        assertEquals("1.3", Gpu.version(android.vulkan));
        assertFalse(android.qualcomm());
        // The report file begins with Probe.key(context()), followed by properties lines. Gpu.of
        // then takes the name from stock.device and the Adreno number 650 from it. It cuts
        // stock.api "1.1.128" down to "1.1".
        Probe.write(new File(State.folder(context()), Probe.REPORT), Probe.key(context())
                + "\nstock.status=ok\nstock.vendor=5143\nstock.device=Adreno (TM) 650\nstock.api=1.1.128\n");
        Gpu reported = Gpu.of(context());
        assertEquals("Adreno (TM) 650", reported.renderer);
        assertEquals(650, reported.adreno);
        assertEquals("1.1", Gpu.version(reported.vulkan));
        assertTrue(reported.qualcomm());
    }

    // --- the Turnip driver ---------------------------------------------------------------------

    /** An ELF header: 64-bit little-endian, shared, for this machine. */
    private static byte[] library(int machine) {
        byte[] elf = new byte[64];
        elf[0] = 0x7F;
        elf[1] = 'E';
        elf[2] = 'L';
        elf[3] = 'F';
        elf[4] = 2;
        elf[5] = 1;
        elf[16] = 3;
        // The machine number is stored in a single byte, so the cast keeps only its low eight
        // bits.
        elf[18] = (byte) machine;
        return elf;
    }

    private static File zip(String name, Map<String, byte[]> entries) throws IOException {
        File file = new File(context().getCacheDir(), name);
        // Entries are written in the map's iteration order, and an existing file of the same name
        // in the cache is overwritten.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return file;
    }

    @Test
    public void turnipInstallsFromAPackageOrABareLibrary() throws Exception {
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        // meta.json names the title, with escaped quotes, and the library's path inside the
        // archive. The installed file takes the last path part, and README is ignored.
        entries.put("meta.json", "{\"name\": \"Turnip \\\"v25\\\"\", \"libraryName\": \"lib/vulkan.ad07xx.so\"}".getBytes());
        entries.put("lib/vulkan.ad07xx.so", library(183));
        entries.put("README", "x".getBytes());
        assertEquals("Turnip \"v25\"", TurnipDriver.install(context(), null, zip("driver.zip", entries)));
        assertEquals("vulkan.ad07xx.so", TurnipDriver.chosen(context()).getName());
        assertEquals("Turnip \"v25\"", TurnipDriver.title(context()));
        File bare = new File(context().getCacheDir(), "my turnip");
        Fixtures.write(bare, "");
        java.nio.file.Files.write(bare.toPath(), library(183));
        // A bare file is renamed: the space becomes "_" and ".so" is added. Afterwards the driver
        // folder holds only this file, so the package's library was replaced. reset then leaves no
        // driver chosen.
        assertEquals("my_turnip.so", TurnipDriver.install(context(), null, bare));
        assertEquals(Collections.singletonList("my_turnip.so"), Arrays.asList(TurnipDriver.folder(context()).list()));
        TurnipDriver.reset(context());
        assertNull(TurnipDriver.chosen(context()));
    }

    @Test
    public void aBareDriverPickedInTheBuiltInBrowserIsCheckedAndTheCardShowsTheVerdict() throws Exception {
        Activity launcher = checked();
        // The first check ended with its own process: the next one starts in a new one.
        java.lang.reflect.Field started = Probe.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Fixtures.write(new File(downloads, "libvulkan_x.so"), "");
        java.nio.file.Files.write(new File(downloads, "libvulkan_x.so").toPath(), library(183));
        tap(launcher, "Own driver…");
        Intent browse = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // The launcher's intent is copied with a "start" extra so the browser opens in Downloads,
        // where the .so is listed in driver mode.
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent(browse).putExtra("start", downloads.getPath())).setup().get();
        tap(browser, "libvulkan_x.so");
        shadowOf(launcher).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        Host.settle(context());
        Fixtures.idle(1);
        String screen = screen(launcher);
        // After the new check, the card names the driver by its file name.
        assertTrue(screen, screen.contains("OpenGL ES\navailable\nDXVK (Vulkan)\navailable\n"));
        assertTrue(screen, screen.contains("GPU: Adreno (TM) 740 · Vulkan 1.3"));
        assertTrue(screen, screen.contains("Turnip driver: libvulkan_x.so"));
    }

    @Test
    public void turnipRefusesWhatIsNoAArch64LibraryOrIsAmbiguous() throws Exception {
        File x86 = new File(context().getCacheDir(), "x86.so");
        java.nio.file.Files.write(x86.toPath(), library(62));
        // An ELF header whose machine is not accepted makes install throw an IOException with this
        // message.
        try {
            TurnipDriver.install(context(), null, x86);
            fail("an x86-64 library was taken");
        } catch (IOException expected) {
            assertEquals("not an AArch64 shared library", expected.getMessage());
        }
        Map<String, byte[]> two = new HashMap<>();
        two.put("a.so", library(183));
        two.put("b.so", library(183));
        try {
            // Without meta.json, an archive must hold exactly one .so. Two are refused, and the
            // failed installs leave no driver chosen.
            TurnipDriver.install(context(), null, zip("two.zip", two));
            fail("two libraries were taken");
        } catch (IOException expected) {
            assertEquals("no meta.json and no single .so in the archive", expected.getMessage());
        }
        assertNull(TurnipDriver.chosen(context()));
    }
}
