/*
 * Covers the launcher's language, diagnostic and update features: choosing a language rebuilds the
 * screen and reaches the game through PORT_LANGUAGE, the diagnostic report goes to the clipboard,
 * and update checks stay off without a repository. It also pins the rules of Updates.parse,
 * Updates.available, Texts.language and Texts.size. Tests that change the default locale call
 * Texts.reset before reading, and the locale saved in setup is put back after each test.
 */
package org.ut3.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.tap;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.system.Os;

import java.util.Locale;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.ut3.port.Fixtures;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The default locale when the test began, restored in restoreLocale.
     */
    private Locale system;

    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
        system = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(system);
        // Reset again so the next test reads its language from the restored locale.
        Texts.reset();
    }

    @Test
    public void choosingRussianRebuildsTheScreenAndReachesTheGame() throws Exception {
        Activity launcher = LauncherTest.launcher(null);
        // The English screen shows first, with its version line.
        assertTrue(screen(launcher), screen(launcher).contains("Version 1.0"));
        tap(launcher, "Русский");
        String screen = screen(launcher);
        assertTrue(screen, screen.contains("Играть") && screen.contains("ФАЙЛЫ ИГРЫ") && !screen.contains("Play"));
        // The choice is stored under language in State.CHOICES as the code ru.
        assertEquals("ru", State.get(context(), State.CHOICES, "language", ""));
        // Attaching a game activity carries the stored choice to the engine as the PORT_LANGUAGE
        // variable.
        Launch.attach(Robolectric.buildActivity(Activity.class,
                new Intent().putExtra(Launch.EXTRA_DISTRIBUTION, "game")).get());
        assertEquals("ru", Os.getenv("PORT_LANGUAGE"));
        // Choosing the system option brings back the English screen.
        tap(launcher, "Системный");
        assertTrue(screen(launcher), screen(launcher).contains("Play"));
    }

    @Test
    public void theDiagnosticReportLandsOnTheClipboard() throws Exception {
        Activity launcher = LauncherTest.launcher(null);
        Host.settle(context());
        Fixtures.idle(1);
        // DXVK is chosen so that the report's renderer line reads dxvk.
        tap(launcher, "DXVK (Vulkan)");
        tap(launcher, "Copy diagnostic report");
        assertTrue(screen(launcher), screen(launcher).contains("Diagnostic report copied"));
        String report = context().getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(report, report.contains("Package: org.ut3.port\nVersion: 1.0 (1)\nGame: game"));
        assertTrue(report, report.contains("GPU: GPU: Adreno (TM) 740 · Vulkan 1.3\nRenderer: dxvk"));
        assertTrue(report, report.contains("Last error: none"));
    }

    @Test
    public void updatesStayHiddenWithoutARepository() throws Exception {
        // With updates off in the spec, neither the update button nor the repository link is
        // drawn, and no check falls due.
        assertTrue(!Spec.get(context()).updates);
        String screen = screen(LauncherTest.launcher(null));
        assertTrue(screen, !screen.contains("Check for updates") && !screen.contains("GitHub"));
        assertTrue(!Updates.due(context()));
    }

    // --- Updates' rules ------------------------------------------------------------------------

    @Test
    public void parseReadsUpdateJson() throws Exception {
        // org.json accepts unquoted keys and single quotes here; minSdk and signer are read from
        // latest.apk.
        Updates.Info info = Updates.parse(context(), "{schema:1, package:'org.ut3.port', latest:{versionCode:7,"
                + " versionName:'1.7', page:'https://example.invalid/r', notes:'n', apk:{minSdk:30, signer:'AB'}}}");
        assertEquals(7, info.versionCode);
        assertEquals("1.7", info.versionName);
        assertEquals(30, info.minSdk);
        assertEquals("AB", info.signer);
        // Without a latest block the version code is 0.
        assertEquals(0, Updates.parse(context(), "{schema:1}").versionCode);
        // Refused: an unknown schema, a file for another package, and a latest block with no
        // versionCode.
        for (String bad : new String[]{"{schema:2, latest:{versionCode:2}}", "{schema:1, package:'other.app'}",
                "{schema:1, latest:{}}"}) {
            try {
                Updates.parse(context(), bad);
                fail(bad);
            } catch (JSONException expected) {
                // Refused.
            }
        }
    }

    /**
     * Stores an offered release in State.UPDATE, naming it v followed by its code.
     */
    private static void offer(long code, int minSdk) {
        State.update(context(), State.UPDATE, p -> {
            p.setProperty("versionCode", Long.toString(code));
            p.setProperty("versionName", "v" + code);
            p.setProperty("minSdk", Integer.toString(minSdk));
        });
    }

    @Test
    @Config(sdk = 35)
    public void availableOffersOnlyANewerUnskippedReleaseThisDeviceRuns() {
        // The installed build is version code 1 and the device runs SDK 35: 1 is not newer, 2 is
        // offered, 3 needs SDK 36, 4 is newer but skipped, and 5 is offered.
        offer(1, 0);
        assertNull(Updates.available(context()));
        offer(2, 0);
        assertEquals("v2", Updates.available(context()).versionName);
        offer(3, 36);
        assertNull(Updates.available(context()));
        offer(4, 35);
        Updates.skip(context(), 4);
        assertNull(Updates.available(context()));
        offer(5, 35);
        assertEquals(5, Updates.available(context()).versionCode);
    }

    // --- Texts' rules --------------------------------------------------------------------------

    @Test
    public void textsFollowTheChoiceElseTheSystem() {
        // Belarusian resolves to Russian texts, Japanese has none so English is used, and a stored
        // choice of pl wins over either locale.
        Locale.setDefault(new Locale("be"));
        Texts.reset();
        assertEquals("ru", Texts.language(context()));
        Locale.setDefault(Locale.JAPANESE);
        Texts.reset();
        assertEquals("en", Texts.language(context()));
        State.put(context(), State.CHOICES, "language", "pl");
        Texts.reset();
        assertEquals("pl", Texts.language(context()));
        // t looks up a text and fmt fills its placeholder, both in the chosen language.
        assertEquals("Graj", Texts.t(context(), Texts.PLAY));
        assertEquals("Wersja 2", Texts.fmt(context(), Texts.VERSION, "2"));
    }

    @Test
    public void sizesAreDecimalWithTheChosenUnits() {
        // Locale.US fixes the decimal point as a dot.
        Locale.setDefault(Locale.US);
        Texts.reset();
        // Units step by 1000: a negative size shows as 0 KB, a value under 10 keeps one decimal
        // (1234 is 1.2 KB, 2 345 678 is 2.3 MB), and larger values are whole (54 321 is 54 KB).
        assertEquals("0 KB", Texts.size(context(), -5));
        assertEquals("1.2 KB", Texts.size(context(), 1234));
        assertEquals("54 KB", Texts.size(context(), 54_321));
        assertEquals("2.3 MB", Texts.size(context(), 2_345_678));
        assertEquals("123 MB", Texts.size(context(), 123_456_789));
        assertEquals("1.5 GB", Texts.size(context(), 1_500_000_000L));
        State.put(context(), State.CHOICES, "language", "ru");
        Texts.reset();
        // The Russian choice changes the unit name but not the number.
        assertEquals("1.5 ГБ", Texts.size(context(), 1_500_000_000L));
    }
}
