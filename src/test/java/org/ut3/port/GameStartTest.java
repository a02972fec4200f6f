/*
 * Drives the game activity under Robolectric from a launch intent, then checks what the engine log
 * recorded and what the start left on disk: the rewritten UTEngine.ini, the port's own ini, and
 * the published package with its options file. Each refusal is checked twice, once as the text on
 * screen and once as the "failed" property the launcher reads back for the "game" entry, so the
 * two must agree. The later tests pin the helper rules the start rests on: PortPreferences round
 * trips, section replacement, language defaults, display rates and the list of missing language
 * files.
 */
package org.ut3.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.engineLog;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.launchIntent;
import static org.ut3.port.Fixtures.read;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.startGame;
import static org.ut3.port.Fixtures.userdata;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * Relative to userdata(). Every ini path in these tests is built from it, so a move of the
     * game's config folder only needs changing here.
     */
    private static final String CONFIG = "Documents/My Games/Unreal Tournament 3/UTGame/Config/";

    @Before
    public void newProcess() throws Exception {
        // Runs before every test so that no settings, logs or activity state carry over from the
        // test before.
        Fixtures.newProcess();
    }

    private static String failure() {
        // Falls back to an empty string when no failure was recorded, so the startsWith checks
        // fail as plain assertions rather than throwing on null.
        return org.ut3.port.launcher.LauncherAccess.launch(context(), "game").getProperty("failed", "");
    }

    @Test
    public void startsToADrawingEngine() throws Exception {
        GameActivity game = startGame(launchIntent(game("UT3", "INT"), "dxvk")).get();
        // The start line carries the userdata path, the renderer from the intent and the 1920x1080
        // size, which shows that the launch handed all three to the engine.
        assertTrue(engineLog(), engineLog().contains("start " + userdata().getAbsolutePath()
                + " renderer=dxvk size=1920x1080"));
        assertTrue(engineLog(), engineLog().contains("drawing"));
        TextView status = Host.find(game.getWindow().getDecorView(), TextView.class);
        // GONE means no status message is left over the drawing surface once the engine draws.
        assertEquals(View.GONE, status.getVisibility());
        String ini = GameSettings.read(new File(userdata(), CONFIG + "UTEngine.ini"));
        assertTrue(ini, ini.contains("ResX=1920") && ini.contains("ResY=1080") && ini.contains("Language=INT"));
        // The written section uses CRLF line endings, as section() keeps for CRLF input in
        // sectionReplacesOneSectionAndKeepsTheRest.
        assertTrue(ini, ini.contains("[AndroidPort.Renderer]\r\nRenderer=dxvk"));
        assertTrue(ini, ini.contains("+NonNativePackages=AndroidPort"));
        assertTrue(new File(userdata(), CONFIG + "UTAndroidPort.ini").isFile());
        File published = new File(userdata(), "Documents/My Games/Unreal Tournament 3/UTGame/Published/CookedPC");
        assertTrue(new File(published, "AndroidPort.u").isFile());
        String options = read(new File(published, "AndroidPortOptions.ini"));
        // The rates token is filled in with the rates found, here just 60, and no raw %RATES% may
        // remain.
        assertTrue(options, options.contains("Values=60\n"));
        assertFalse(options.contains("%RATES%"));
    }

    @Test
    public void refusesWithoutAllFilesAccess() throws Exception {
        // Denying the all-files-access app op for this package must make the start refuse with the
        // access message.
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ActivityController<GameActivity> game = startGame(launchIntent(game("UT3", "INT"), "gles"), false);
        assertTrue(screen(game.get()), screen(game.get()).startsWith("UT3 needs access to its files."));
        assertTrue(failure(), failure().startsWith("UT3 needs access to its files."));
    }

    @Test
    public void refusesWithoutGameData() throws Exception {
        // The folder exists but holds no game, so the launch has to stop at the data check before
        // the engine logs any start line.
        File empty = new File(android.os.Environment.getExternalStorageDirectory(), "Empty");
        empty.mkdirs();
        GameActivity game = startGame(launchIntent(empty, "gles")).get();
        assertEquals("Game data not found: " + empty + ".", screen(game));
        assertEquals("Game data not found: " + empty + ".", failure());
        assertFalse(engineLog().contains("start "));
    }

    @Test
    public void refusesSettingsThatCannotBePrepared() throws Exception {
        // A directory where UTEngine.ini should be makes preparing the settings fail with an
        // IOException, the only exception the settings thread catches (see
        // readIsAnIOExceptionForADirectory).
        new File(userdata(), CONFIG + "UTEngine.ini").mkdirs();
        GameActivity game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        assertTrue(screen(game), screen(game).startsWith("Could not prepare the game's settings: "));
        assertTrue(failure().startsWith("Could not prepare the game's settings: "));
    }

    @Test
    public void aNonZeroExitShowsTheStopMessage() throws Exception {
        GameActivity game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        // The console command "crash" makes the engine exit with code 3, which is shown on screen
        // and also stored as the launcher's exit property.
        Fixtures.console(game, "crash");
        assertEquals("The game stopped: code 3. Log: userdata/ut3.log", screen(game));
        assertEquals("3", org.ut3.port.launcher.LauncherAccess.launch(context(), "game").getProperty("exit"));
    }

    @Test
    public void aCleanExitReturnsToTheLauncher() throws Exception {
        GameActivity game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        Fixtures.console(game, "exit");
        // A clean exit starts the launcher activity, finishes this one and writes "Clean exit" to
        // ut3-crash.txt.
        Intent launcher = shadowOf(game).getNextStartedActivity();
        assertEquals("org.ut3.port.launcher.LauncherActivity", launcher.getComponent().getClassName());
        assertTrue(game.isFinishing());
        assertEquals("Clean exit", read(new File(userdata(), "ut3-crash.txt")).trim());
    }

    // --- the rules the start rests on ----------------------------------------------------------

    @Test
    public void settingsRoundTripThroughPortPreferences() throws Exception {
        File documents = context().getExternalFilesDir(null);
        File ini = new File(documents, "userdata/" + CONFIG + "UTAndroidPort.ini");
        ini.getParentFile().mkdirs();
        // Writes a file that PortPreferences did not write itself: a UTF-8 byte order mark, two
        // headers for the port's section that differ only in case, and an unrelated section.
        try (FileOutputStream out = new FileOutputStream(ini)) {
            // These three bytes are the UTF-8 byte order mark, which the reader must skip for the
            // first header to match.
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            out.write(("[AndroidPort.AndroidPortSettings]\nrenderer=gles\n[AndroidPort.androidportsettings]\nstale=1\n"
                    + "[Other]\nKeep=\"as is\"\n").getBytes(StandardCharsets.UTF_8));
        }
        PortPreferences preferences = new PortPreferences(documents);
        assertEquals("gles", preferences.getString("renderer", null));
        // Keys from both case variants are found, so section headers are matched without regard to
        // case.
        assertEquals("1", preferences.getString("stale", null));
        // Leading and trailing spaces and embedded quotes must survive the save and the reload
        // below.
        preferences.put("name", " padded ");
        preferences.put("quoted", "\"q\"");
        preferences.save();
        byte[] bytes = java.nio.file.Files.readAllBytes(ini.toPath());
        // FF FE is the UTF-16 little-endian byte order mark, so saving rewrites the file in that
        // encoding whatever encoding it was read in.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xFE, bytes[1] & 0xFF);
        String text = GameSettings.read(ini);
        // The unrelated section is kept verbatim, quotes included.
        assertTrue(text, text.contains("[Other]\nKeep=\"as is\""));
        // A case-insensitive split leaving exactly one separator proves the two case variants were
        // merged into one section on save.
        assertEquals(1, text.split("(?i)\\[AndroidPort.AndroidPortSettings\\]").length - 1);
        PortPreferences again = new PortPreferences(documents);
        assertEquals(" padded ", again.getString("name", null));
        assertEquals("\"q\"", again.getString("quoted", null));
        assertEquals("gles", again.getString("renderer", null));
    }

    @Test
    public void sectionReplacesOneSectionAndKeepsTheRest() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("a", "1");
        // The first matching header, [s] despite its case, is replaced in place, the later
        // duplicate [S] is dropped, and the head comment and [T] stay, all with the input's CRLF
        // endings.
        assertEquals("; head\r\n[S]\r\na=1\r\n[T]\r\nx=2\r\n",
                GameSettings.section("; head\r\n[s]\r\nold=0\r\n[T]\r\nx=2\r\n[S]\r\nmore=3\r\n", "S", values));
        // On empty input the section is appended using plain LF endings.
        assertEquals("[S]\na=1\n", GameSettings.section("", "S", values));
    }

    @Test
    public void readIsAnIOExceptionForADirectory() {
        try {
            // A folder cannot be read as a file, and it must fail as IOException rather than as
            // another exception type.
            GameSettings.read(context().getFilesDir());
            throw new AssertionError("read a folder");
        } catch (java.io.IOException expected) {
            // The settings thread catches only this.
        }
    }

    @Test
    public void defaultLanguageFollowsTheSystemAndTheGamesData() throws Exception {
        File game = game("UT3", "INT");
        // Only INT data exists, so a Russian system locale still falls back to INT.
        assertEquals("INT", GameSettings.defaultLanguage(game, new Locale("ru")));
        new File(game, "UTGame/Localization/rus").mkdirs();
        Fixtures.write(new File(game, "UTGame/CookedPC/startup_rus.upk"), "x");
        // Once the rus localization folder and startup_rus.upk exist, a Ukrainian locale also
        // picks RUS, while English and German stay on INT.
        assertEquals("RUS", GameSettings.defaultLanguage(game, new Locale("uk")));
        assertEquals("INT", GameSettings.defaultLanguage(game, Locale.ENGLISH));
        assertEquals("INT", GameSettings.defaultLanguage(game, Locale.GERMAN));
        // A game folder that does not exist gives INT instead of an error.
        assertEquals("INT", GameSettings.defaultLanguage(new File("/nonexistent"), new Locale("ru")));
    }

    @Test
    public void ratesAreWholeSortedAndTheNearestIsOffered() {
        int[] rates = GameSettings.displayRates(new float[]{120.00001f, 59.94f, 60f, 90.1f});
        // Rates are rounded to whole numbers and duplicates merge: 59.94 and 60 both give 60, 90.1
        // gives 90 and 120.00001 gives 120, sorted ascending.
        assertEquals("[60, 90, 120]", java.util.Arrays.toString(rates));
        assertEquals(60, GameSettings.nearestRate(30, rates));
        assertEquals(90, GameSettings.nearestRate(100, rates));
        // 75 is 15 from 60 and 15 from 90, and the tie goes to the lower rate.
        assertEquals(60, GameSettings.nearestRate(75, rates));
        // With no rates known, the requested rate is returned unchanged.
        assertEquals(144, GameSettings.nearestRate(144, new int[0]));
        assertEquals(2400, GameSettings.renderWidth(2400, 1080, 1080));
        // The width scales by the target height over the screen height: 2400 × 720 / 1080 = 1600,
        // and a target equal to the height keeps 2400.
        assertEquals(1600, GameSettings.renderWidth(2400, 1080, 720));
    }

    @Test
    public void launcherHooksKeepTheRendererAndNameMissingLanguageFiles() throws Exception {
        LauncherHooks hooks = new LauncherHooks();
        hooks.setRenderer(context(), "dxvk");
        assertEquals("dxvk", hooks.renderer(context()));
        File game = game("UT3", "INT");
        // The INT data is present, so nothing is reported missing.
        assertTrue(hooks.missing(context(), "game", "game", game).isEmpty());
        PortPreferences preferences = new PortPreferences(context().getExternalFilesDir(null));
        preferences.put("language", "POL");
        preferences.save();
        // With POL chosen and no Polish data, both the localization folder and the startup package
        // are named, relative to the game folder.
        assertEquals(java.util.Arrays.asList("UTGame/Localization/POL/", "UTGame/CookedPC/Startup_POL.upk"),
                hooks.missing(context(), "game", "game", game));
    }
}
