/*
 * Drives GameActivity under Robolectric with a gamepad, a keyboard and Back, then checks the log
 * the engine writes for what arrived. Further tests run a game behind GameWatchActivity to check
 * crash reports and clean exits. The last tests call the input, layout, preferences, text-dialog
 * and crash-report helpers directly with worked values. Each test starts from a fresh process
 * state, and the game is started with the gles renderer in a UT3 folder holding INT.
 */
package org.ut3.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ut3.port.Fixtures.context;
import static org.ut3.port.Fixtures.engineLog;
import static org.ut3.port.Fixtures.game;
import static org.ut3.port.Fixtures.idle;
import static org.ut3.port.Fixtures.launchIntent;
import static org.ut3.port.Fixtures.read;
import static org.ut3.port.Fixtures.startGame;
import static org.ut3.port.Fixtures.userdata;
import static org.ut3.port.Fixtures.write;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.ut3.port.host.Host;

/** Gamepad, keyboard, Back and the crash watch through GameActivity; then the rules beneath. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    /**
     * Runs before each test, so statics left by an earlier test never carry over.
     */
    @Before
    public void newProcess() throws Exception {
        Fixtures.newProcess();
    }

    private static GameActivity play() throws Exception {
        GameActivity game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        // A tap at the centre comes before any input, as a player's first touch would.
        Fixtures.tapAt(game, 0.5f, 0.5f);
        return game;
    }

    private static void pad(Activity game, int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Device id 7 and the gamepad source mark the key as a pad button; stick() uses the same
        // id 7, so buttons and axes come from one device.
        game.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        idle(0.05);
    }

    private static void stick(Activity game, float x, float y, float trigger) {
        // A single pointer carries the left stick's X and Y and the right trigger. The event is
        // built with the joystick source and device 7, so it reaches the generic-motion path, not
        // touch.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, trigger);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        game.dispatchGenericMotionEvent(event);
        event.recycle();
        idle(0.05);
    }

    @Test
    public void gamepadButtonsSticksAndTriggersReachTheGameInTheCallersOrder() throws Exception {
        GameActivity game = play();
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // A down of button A alone shows up in the log as buttons=4096, with every axis still at
        // rest.
        assertTrue(engineLog(), engineLog().contains("gamepad present=1 buttons=4096 triggers=0,0 left=0,0 right=0,0"));
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        stick(game, 0.5f, -1f, 1f);
        // Stick y is inverted and scaled to 16 bits: x 0.5 becomes 16384, y -1 becomes 32767, and
        // a full right trigger becomes 255 in the second trigger slot. Button A has been released,
        // so buttons is back to 0.
        assertTrue(engineLog(), engineLog().contains("gamepad present=1 buttons=0 triggers=0,255 left=16384,32767 right=0,0"));
        // Firing rumbles: the pad is asked for it on the next polls.
        idle(0.2);
        // Firing leads the app to log a rumble request under the UT3 tag within the 0.2 s of
        // polls; the assertion passes when at least one such line exists.
        assertFalse(ShadowLog.getLogsForTag("UT3").stream().noneMatch(l -> l.msg.startsWith("gamepad rumble 32768/65535")));
        stick(game, 0f, 0f, 0f);
        // Releasing the trigger and centring the stick brings the rumble back to 0.
        assertEquals(0, GameActivity.nativeRumble());
        // Start opens the menu, where the pad navigates with arrow keys.
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START);
        idle(0.6);
        // 0.6 s after Start, both low bits of the touch context are set: the menu is open.
        assertEquals(engineLog(), 3L, GameActivity.nativeTouchContext() & 3L);
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(engineLog(), engineLog().contains("key 40 down\n"));
        stick(game, 0f, -0.9f, 0f);
        // With the menu open, pushing the stick up to -0.9 is sent as key 38, and nothing else is
        // logged after it.
        assertTrue(engineLog(), engineLog().endsWith("key 38 down\n"));
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        // In the menu, B arrives as key 27.
        assertTrue(engineLog(), engineLog().contains("key 27 down\n"));
    }

    @Test
    public void aKeyboardsKeysAndBackReachTheGame() throws Exception {
        GameActivity game = play();
        Fixtures.key(game, KeyEvent.KEYCODE_W);
        Fixtures.key(game, KeyEvent.KEYCODE_F1);
        Fixtures.key(game, KeyEvent.KEYCODE_SPACE);
        Fixtures.key(game, KeyEvent.KEYCODE_DPAD_LEFT);
        // Keys reach the log in the order pressed, each as a down followed by an up.
        assertTrue(engineLog(), engineLog().contains("key 87 down\nkey 87 up\nkey 112 down\nkey 112 up\n"
                + "key 32 down\nkey 32 up\nkey 37 down\nkey 37 up\n"));
        // Volume up is not consumed, so the system still changes the volume.
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        Fixtures.key(game, KeyEvent.KEYCODE_BACK);
        // Back is sent as key 27 and is followed by a context line, and the menu bits end up set.
        assertTrue(engineLog(), engineLog().contains("key 27 down\ncontext"));
        assertEquals(3L, GameActivity.nativeTouchContext() & 3L);
    }

    @Test
    public void backBeforeTheStartReturnsToTheLauncher() throws Exception {
        // The Empty folder holds no game files, so the start never gets past the launcher's
        // handover.
        new File(android.os.Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        GameActivity game = startGame(launchIntent(new File(android.os.Environment.getExternalStorageDirectory(),
                "Empty"), "gles")).get();
        Fixtures.key(game, KeyEvent.KEYCODE_BACK);
        assertEquals("org.ut3.port.launcher.LauncherActivity",
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    // --- the crash watch -----------------------------------------------------------------------

    /** The launcher's start with the crash monitor on goes through the watchdog. */
    private static GameWatchActivity watched() throws Exception {
        // With the crash monitor chosen, the first GameActivity finishes at once; startGame
        // returns early for a finishing activity, and the watch is then built from the intent it
        // started.
        Fixtures.choose("option.crash_monitor", "1");
        GameActivity first = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        assertTrue(first.isFinishing());
        Intent watch = shadowOf(first).getNextStartedActivity();
        assertEquals(GameWatchActivity.class.getName(), watch.getComponent().getClassName());
        return Robolectric.buildActivity(GameWatchActivity.class, watch).setup().get();
    }

    /** Runs the watched game until the console command ends it, and hands its result back. */
    private static void runWatched(GameWatchActivity watch, String command) throws Exception {
        // The watch starts the game for a result and marks the intent with crash.watched. The
        // game's result code and intent are handed back by hand, and a second of looper time lets
        // the watch act on them.
        Intent intent = shadowOf(watch).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("crash.watched", false));
        GameActivity game = startGame(intent).get();
        Fixtures.tapAt(game, 0.5f, 0.5f);
        Fixtures.console(game, command);
        assertTrue(game.isFinishing());
        shadowOf(watch).receiveResult(intent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        idle(1);
    }

    @Test
    public void aCrashUnderTheWatchIsReportedWithCopy() throws Exception {
        // A console crash leaves exactly one report, holding the fatal error and a tail of ut3.log
        // that includes the crash command.
        GameWatchActivity watch = watched();
        runWatched(watch, "crash");
        File[] reports = new File(userdata(), "crashes").listFiles();
        assertEquals(1, reports.length);
        String report = read(reports[0]);
        assertTrue(report, report.contains("Fatal error: the stand-in engine was told to crash"));
        assertTrue(report, report.contains("--- ut3.log (tail) ---\n") && report.contains("console crash"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game crashed", shadowOf(dialog).getTitle().toString());
        // The positive button puts the whole report on the clipboard, and the dialog stays open
        // afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(report, context().getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aCleanExitUnderTheWatchReturnsToTheLauncher() throws Exception {
        // A console exit ends the watch and returns to the launcher. It deletes the session marker
        // and writes no crashes folder, so listFiles gives null.
        GameWatchActivity watch = watched();
        runWatched(watch, "exit");
        assertEquals("org.ut3.port.launcher.LauncherActivity",
                shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(watch.isFinishing());
        assertFalse(new File(context().getFilesDir(), "ut3-crash-session.txt").exists());
        assertNull(new File(userdata(), "crashes").listFiles());
    }

    @Test
    public void aSessionLeftUnfinishedIsReportedAtTheNextStart() throws Exception {
        // A session marker with a crash file left beside it stands for a session that never ended.
        write(new File(context().getFilesDir(), "ut3-crash-session.txt"), "1000");
        write(new File(userdata(), "ut3-crash.txt"), "Fatal error: the last session died");
        Fixtures.choose("option.crash_monitor", "1");
        ActivityController<GameWatchActivity> controller =
                Robolectric.buildActivity(GameWatchActivity.class, new Intent()).setup();
        // Started with an empty intent, the watch shows the old crash instead of starting the
        // game. It saves the report and removes the marker.
        assertNull("no game is started over the report", shadowOf(controller.get()).getNextStartedActivityForResult());
        assertTrue(read(new File(userdata(), "crashes").listFiles()[0]).contains("Fatal error: the last session died"));
        assertFalse(new File(context().getFilesDir(), "ut3-crash-session.txt").exists());
        // Turning the device shows the report again, still with no game started over it.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // After recreation a new dialog shows the same report, even though the marker was already
        // removed before the turn.
        GameWatchActivity turned = controller.recreate().get();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != first && again.isShowing());
        assertTrue(shadowOf(again).getMessage().toString().contains("Fatal error: the last session died"));
        assertNull(shadowOf(turned).getNextStartedActivityForResult());
    }

    // --- the rules -----------------------------------------------------------------------------

    @Test
    public void gamepadPacking() {
        // A packs to 4096 and R1 to 512, while L2 has no button bit. stick16 scales 0.5 to 16384
        // and clamps -3 to -32767. In the menu, A maps to 13 and Start to 27.
        assertEquals(4096 | 0, GameControls.padButton(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(512, GameControls.padButton(KeyEvent.KEYCODE_BUTTON_R1));
        assertEquals(0, GameControls.padButton(KeyEvent.KEYCODE_BUTTON_L2));
        assertEquals(16384, GameControls.stick16(0.5f));
        assertEquals(-32767, GameControls.stick16(-3f));
        assertEquals(13, GameControls.menuKey(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(27, GameControls.menuKey(KeyEvent.KEYCODE_BUTTON_START));
        assertEquals(0, GameControls.deadZone(0.1f, 0f), 0f);
        // deadZone(0.1, 0) gives 0, and deadZone(0.5, 0.15) gives about 0.41.
        assertEquals(0.41f, GameControls.deadZone(0.5f, 0.15f), 0.01f);
    }

    @Test
    public void layoutPlacementAndTheWeaponBar() {
        float[] fire = TouchLayout.anchor(TouchLayout.FIRE, 0, 0, 1000, 500, 2, 1, false);
        float[] mirrored = TouchLayout.anchor(TouchLayout.FIRE, 0, 0, 1000, 500, 2, 1, true);
        // Mirroring reflects the fire anchor across the 1000-wide area, so x becomes 1000 minus x,
        // while y stays the same.
        assertEquals(1000 - fire[0], mirrored[0], 0.001f);
        assertEquals(fire[1], mirrored[1], 0.001f);
        assertEquals(0.65f, TouchLayout.fitScale(1f, 150f), 0f);
        assertEquals(2f, TouchLayout.fitScale(5f, 572f), 0.001f);
        ArrayList<float[]> blocked = new ArrayList<>();
        blocked.add(new float[]{40, 40, 60, 60});
        float[] placed = TouchLayout.place(50, 50, 20, 0, 0, 100, 100, 10, 0, blocked, new ArrayList<>());
        assertNotNull(placed);
        // The control at (50, 50) with size 20 is moved off the blocked square from 40 to 60. A
        // size of 200 cannot fit in the 100 by 100 area, so place returns null.
        assertFalse(TouchLayout.overlaps(placed, blocked.get(0), 0));
        assertNull(TouchLayout.place(50, 50, 200, 0, 0, 100, 100, 10, 0, blocked, new ArrayList<>()));
        // Bits 0, 2 and 9 give slots 0, 2 and 9; the 0x4000 bit adds no slot.
        assertArrayEquals(new int[]{0, 2, 9}, TouchLayout.weaponSlots(0b1000000101 | 0x4000));
        assertEquals(2, TouchLayout.weaponIndex(1, 1.4f * 60, 60, 3));
        // From index 1, an offset of 1.4 × 60 moves to index 2, and an offset of 900 still stops
        // at 2 with three weapons.
        assertEquals(2, TouchLayout.weaponIndex(1, 900, 60, 3));
        assertEquals(2, TouchLayout.weaponHit(3.4f * 10, 0, 10, 4, 2));
        assertEquals(3, TouchLayout.weaponHit(3.6f * 10, 0, 10, 4, 2));
        // A position of 3.4 cells of 10 hits 2 and 3.6 hits 3, while a negative position hits
        // nothing (-1).
        assertEquals(-1, TouchLayout.weaponHit(-1, 0, 10, 4, 2));
    }

    @Test
    public void theLayoutFileRoundTrips() throws Exception {
        PortPreferences preferences = new PortPreferences(context().getExternalFilesDir(null));
        preferences.put("touchXFire", "0.25");
        preferences.put("touchHiddenJump", true);
        preferences.put("fpsLimit", 90);
        preferences.save();
        File config = new File(userdata(), "Documents/My Games/Unreal Tournament 3/UTGame/Config");
        String layout = GameSettings.read(new File(config, "UTAndroidTouchLayout.ini"));
        // Touch keys go to UTAndroidTouchLayout.ini under [AndroidPort.TouchLayout], written in
        // lower case. fpsLimit goes to UTAndroidPort.ini, and a new PortPreferences reads both
        // back by their mixed-case names.
        assertTrue(layout, layout.startsWith("[AndroidPort.TouchLayout]") && layout.contains("touchxfire=0.25"));
        assertFalse(layout.contains("fpslimit"));
        assertTrue(GameSettings.read(new File(config, "UTAndroidPort.ini")).contains("fpslimit=90"));
        PortPreferences again = new PortPreferences(context().getExternalFilesDir(null));
        assertEquals(0.25f, again.getFloat("touchXFire", 0), 0f);
        assertTrue(again.getBoolean("touchHiddenJump", false));
    }

    @Test
    public void theTextDialogStaysOpenWhenItsTextIsRefused() throws Exception {
        GameActivity game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        ArrayList<String> sent = new ArrayList<>();
        int[] cancelled = {0};
        // The callback records each text and accepts only texts longer than 3 characters; the
        // limit of 4 caps what can be typed.
        TextInputDialog dialog = new TextInputDialog(game, "abc", true, 4, "Password", null, text -> {
            sent.add(text);
            return text.length() > 3;
        }, () -> cancelled[0]++);
        dialog.show();
        EditText editor = Host.find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("abc", editor.getText().toString());
        editor.setText("abcdefg");
        assertEquals("the limit caps what is typed", "abcd", editor.getText().toString());
        editor.setText("ab");
        Button ok = (Button) Fixtures.find(dialog.getWindow().getDecorView(), game.getString(android.R.string.ok));
        ok.performClick();
        // "ab" is refused, so the dialog stays open.
        assertTrue(dialog.isShowing());
        editor.setText("abcd");
        ok.performClick();
        idle(0.1);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("ab", "abcd"), sent);
        // After "abcd" is accepted, the dialog closes; by then the cancel callback has run once
        // and the field is empty.
        assertEquals(1, cancelled[0]);
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void crashReportTailAndExitReasons() throws Exception {
        File utf16 = new File(context().getFilesDir(), "log16.txt");
        byte[] text = "0123456789".getBytes(StandardCharsets.UTF_16LE);
        byte[] marked = new byte[text.length + 2];
        marked[0] = (byte) 0xFF;
        marked[1] = (byte) 0xFE;
        System.arraycopy(text, 0, marked, 2, text.length);
        java.nio.file.Files.write(utf16.toPath(), marked);
        // The file holds the FF FE byte-order mark and then ten UTF-16LE characters. A 7-byte tail
        // yields "789", with the half character dropped; a tail longer than the file yields all
        // ten characters without the mark.
        assertEquals("789", CrashReport.tail(utf16, 7));
        assertEquals("0123456789", CrashReport.tail(utf16, 100));
        write(new File(context().getFilesDir(), "log8.txt"), "line one\nline two");
        // In UTF-8, the last 8 bytes are exactly "line two"; a missing file gives an empty string.
        assertEquals("line two", CrashReport.tail(new File(context().getFilesDir(), "log8.txt"), 8));
        assertEquals("", CrashReport.tail(new File(context().getFilesDir(), "none"), 8));
        // clean accepts only "Clean exit" after trimming, not text that merely starts with it.
        assertTrue(CrashReport.clean("\n Clean exit \n"));
        assertFalse(CrashReport.clean("Clean exit soon"));
        assertEquals("Game process terminated by signal SIGKILL", CrashReport.exitReason(2, 9, null, false));
        // A signal reason names SIGKILL for 9; with the last flag true the wording is in Russian,
        // and a blank detail is ignored.
        assertEquals("Процесс игры завершён сигналом 15", CrashReport.exitReason(2, 15, " ", true));
        assertEquals("details", CrashReport.exitReason(5, 0, "details", false));
        // Reason 5 returns the detail as given, and reason 3 explains low memory.
        assertEquals("Android stopped the game because memory was low", CrashReport.exitReason(3, 0, null, false));
    }
}
