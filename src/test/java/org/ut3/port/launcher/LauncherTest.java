/*
 * Exercises the launcher as Android starts it, from the manifest's MAIN and LAUNCHER entry,
 * through its screen texts, the all-files permission gate, the launch record and the start of the
 * game activity. It also checks the rules underneath: where Install places each part, which files
 * make a part ready, how Glob patterns match, which choices Launch.adopt takes from outside, and
 * what Launch.exiting records and opens when the game ends. Fixtures.choose stores a choice before
 * the launcher is built, so the launcher reads it when created.
 */
package org.ut3.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.choose;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.screen;
import static org.ut3.port.Fixtures.tap;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.ut3.port.Fixtures;
import org.ut3.port.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
    }

    /** The launcher as Android starts it: the manifest's MAIN / LAUNCHER entry. */
    static Activity launcher(Intent extras) throws Exception {
        // Resolves the launcher through the package manager instead of naming the class, so the
        // test fails if the manifest lists no entry or more than one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        List<ResolveInfo> entries = context().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, entries.size());
        String name = entries.get(0).activityInfo.name;
        main.setClassName(context(), name);
        if (extras != null) main.putExtras(extras);
        // setup runs create, start and resume, so the screen is drawn when this returns.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    }

    @Test
    public void startsFromTheManifestsLauncherEntry() throws Exception {
        Activity activity = launcher(null);
        assertTrue(activity instanceof LauncherActivity);
        // Stripping the package name leaves the process suffix: the launcher runs in its own
        // :launcher process.
        assertEquals(":launcher", context().getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).processName.replace(context().getPackageName(), ""));
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Game port"));
        assertTrue(screen, screen.contains("Not found yet"));
        assertTrue(screen, screen.contains("Play"));
    }

    @Test
    public void showsTheGameFolderMissingThenReady() throws Exception {
        // A game folder with only DEU files lacks the INT localization and startup package, which
        // are listed as missing.
        File folder = game("Games/UT", "DEU");
        choose("part.game.game", folder.getAbsolutePath());
        Activity activity = launcher(null);
        assertTrue(screen(activity), screen(activity).contains(
                "Files are missing: UTGame/Localization/INT/, UTGame/CookedPC/Startup_INT.upk"));
        // Adding the INT files to the same folder makes a newly built launcher report it ready.
        game("Games/UT", "INT");
        activity = launcher(null);
        assertTrue(screen(activity), screen(activity).contains("Ready to play"));
    }

    @Test
    public void playStartsTheGameOnceFilesAreAllowedAndRecordsTheLaunch() throws Exception {
        choose("part.game.game", game("UT3", "INT").getAbsolutePath());
        // Access to all files is denied through AppOpsManager, so Play starts nothing.
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity activity = launcher(null);
        tap(activity, "Play");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The player allows access in the system's screen and comes back.
        Host.allowAllFiles(context());
        ((LauncherActivity) activity).onPause();
        ((LauncherActivity) activity).onResume();
        assertFalse(screen(activity), screen(activity).contains("Needs access to all files"));
        tap(activity, "Play");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.ut3.port.GameActivity", started.getComponent().getClassName());
        assertEquals("game", started.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        assertEquals("gles", started.getStringExtra(Launch.EXTRA_RENDERER));
        // Play records the start in the distribution's launch record with this build and stores
        // the distribution as the last choice.
        Properties launch = State.read(context(), State.launch("game"));
        assertEquals("1", launch.getProperty("started"));
        assertEquals(Launch.build(context()), launch.getProperty("build"));
        assertEquals("game", State.get(context(), State.CHOICES, "last", ""));
    }

    @Test
    public void showsARecordedRefusal() throws Exception {
        // A recorded start followed by a recorded failure shows as a refusal, with the line break
        // in the message shown as a space.
        Launch.recordStart(State.folder(context()), "game", Launch.build(context()), "gles");
        Launch.recordFailure(State.folder(context()), "game", "Game data not found:\n/x");
        String screen = screen(launcher(null));
        assertTrue(screen, screen.contains("The last start stopped before the game began: Game data not found: /x"));
    }

    @Test
    public void launcherPlayStartsAtOnce() throws Exception {
        choose("part.game.game", game("UT3", "INT").getAbsolutePath());
        // With EXTRA_PLAY and a distribution, the launcher starts the game while it is created,
        // without a tap.
        Activity activity = launcher(new Intent().putExtra(Launch.EXTRA_PLAY, true)
                .putExtra(Launch.EXTRA_DISTRIBUTION, "game"));
        assertEquals("org.ut3.port.GameActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMissingActivityIsNotInTheBuild() throws Exception {
        Spec spec = Spec.get(context());
        // A distribution whose activity class is not in the build; it shares the game's parts so
        // only the activity differs.
        Spec.Distribution absent = new Spec.Distribution();
        absent.id = "other";
        absent.activity = "org.ut3.port.Absent";
        absent.parts.addAll(spec.distributions.get(0).parts);
        spec.distributions.add(absent);
        try {
            Activity activity = launcher(new Intent().putExtra(Launch.EXTRA_DISTRIBUTION, "other")
                    .putExtra(Launch.EXTRA_PLAY, true));
            assertTrue(screen(activity), screen(activity).contains("This game is not available in the installed build."));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // The launcher reads this same Spec object from Spec.get, so the added distribution is
            // removed whatever the outcome.
            spec.distributions.remove(absent);
        }
    }

    // --- Install and Glob ----------------------------------------------------------------------

    private static Spec spec(String parts) throws Exception {
        // A minimal spec with one distribution d whose parts are given as JSON; the second
        // JSONObject is empty.
        return new Spec(new JSONObject("{schema:1, app:{label:'L', storage:'S'}, distributions:[{id:'d',"
                + "activity:'A', parts:" + parts + "}]}"), new JSONObject());
    }

    @Test
    public void installFolderIsTheChoiceUnlessFixed() throws Exception {
        // A free part defaults to its id under the storage root and follows a chosen folder, while
        // a fixed part keeps its own folder, with {private} standing for the app's files folder,
        // whatever is chosen.
        Spec spec = spec("[{id:'free', required:['x']}, {id:'fixed', fixed:true, folder:'{private}/f', required:['x']}]");
        Spec.Distribution d = spec.distribution("d");
        assertEquals(new File(spec.storageRoot(), "free"), Install.folder(context(), spec, d, d.part("free")));
        choose("part.d.free", "/chosen");
        choose("part.d.fixed", "/chosen");
        assertEquals(new File("/chosen"), Install.folder(context(), spec, d, d.part("free")));
        assertEquals(new File(context().getFilesDir(), "f"), Install.folder(context(), spec, d, d.part("fixed")));
        // No archive is mounted, so mount is an empty string.
        assertEquals("", Install.mount(context(), d, d.part("free")));
    }

    @Test
    public void installReadyNeedsRequiredEntriesAndNeededGlobs() throws Exception {
        // Data must exist, and at least one .pak file must lie somewhere below it.
        Spec spec = spec("[{id:'p', required:['Data'], needed:['Data/**/*.pak']}]");
        Spec.Distribution d = spec.distribution("d");
        File root = new File(context().getFilesDir(), "p");
        choose("part.d.p", root.getAbsolutePath());
        // Both rules are listed while the folder is empty, and a plain file under Data satisfies
        // only the first.
        assertEquals(Arrays.asList("Data", "Data/**/*.pak"), Install.missing(context(), spec, d, d.part("p")));
        Fixtures.write(new File(root, "Data/readme.txt"), "x");
        assertEquals(Arrays.asList("Data/**/*.pak"), Install.missing(context(), spec, d, d.part("p")));
        // map.PAK matches *.pak because globs ignore case, and two folders deep still fits **.
        Fixtures.write(new File(root, "Data/Maps/One/map.PAK"), "x");
        assertTrue(Install.ready(context(), spec, d));
    }

    @Test
    public void globRules() {
        // ** spans any number of folders, none included, and the whole path must match, ignoring
        // case.
        Glob glob = new Glob("Binaries/**/*.exe");
        assertTrue(glob.matches("Binaries/game.exe"));
        assertTrue(glob.matches("binaries/Win32/Tools/GAME.EXE"));
        assertFalse(glob.matches("Binaries/game.exe.bak"));
        assertFalse(glob.matches("Other/game.exe"));
        // mayMatchBelow tells whether some path under a folder could still match, so a walk can
        // skip folders such as UTGame.
        assertTrue(glob.mayMatchBelow("Binaries"));
        assertTrue(glob.mayMatchBelow("Binaries/Win32/Deep"));
        assertFalse(glob.mayMatchBelow("UTGame"));
        // ? stands for exactly one character and never crosses a slash, so nothing below Logs/sub
        // can match.
        Glob single = new Glob("Logs/?.log");
        assertTrue(single.matches("Logs/a.log"));
        assertFalse(single.matches("Logs/ab.log"));
        assertFalse(single.matches("Logs/sub/a.log"));
        assertFalse(single.mayMatchBelow("Logs/sub"));
        // A trailing ** matches every file under the folder, however deep.
        assertTrue(new Glob("Redist/**").matches("Redist/a/b/c.msi"));
    }

    // --- public calls --------------------------------------------------------------------------

    @Test
    public void adoptTakesAllowedChoicesAndKeepsWhatIsStored() throws Exception {
        // Of five incoming keys only part.game.game and option.fps_counter are taken: last keeps
        // its stored value mine, language is not taken, and Part.Upper does not match the
        // lowercase prefix.
        choose("last", "mine");
        Map<String, String> incoming = new HashMap<>();
        incoming.put("last", "theirs");
        incoming.put("part.game.game", "/sdcard/UT3");
        incoming.put("option.fps_counter", "2");
        incoming.put("language", "ru");
        incoming.put("Part.Upper", "x");
        List<String> adopted = Launch.adopt(context(), incoming);
        assertEquals(2, adopted.size());
        assertTrue(adopted.containsAll(Arrays.asList("part.game.game", "option.fps_counter")));
        assertEquals("mine", State.get(context(), State.CHOICES, "last", ""));
        assertEquals("", State.get(context(), State.CHOICES, "language", ""));
        // A null map adopts nothing.
        assertTrue(Launch.adopt(context(), null).isEmpty());
    }

    @Test
    public void exitingRecordsTheStatusAndOpensTheLauncherOnACleanExit() throws Exception {
        // A plain Activity with the game's distribution extra is enough for attach to tie a Launch
        // to that distribution.
        Activity game = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra(Launch.EXTRA_DISTRIBUTION, "game")).get();
        Launch launch = Launch.attach(game);
        // A nonzero status is recorded as exit and opens nothing.
        launch.exiting(3, "next");
        assertEquals("3", State.get(context(), State.launch("game"), "exit", ""));
        assertNull(shadowOf(game).getNextStartedActivity());
        // A zero status opens the launcher for the next distribution with EXTRA_PLAY set, so that
        // one starts at once.
        launch.exiting(0, "next");
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("next", opened.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        assertTrue(opened.getBooleanExtra(Launch.EXTRA_PLAY, false));
        // With no next distribution, the launcher opens for the game's own distribution with
        // EXTRA_PLAY false.
        launch.exiting(0, null);
        opened = shadowOf(game).getNextStartedActivity();
        assertEquals("game", opened.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        assertFalse(opened.getBooleanExtra(Launch.EXTRA_PLAY, true));
    }
}
