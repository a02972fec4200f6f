/*
 * Plays the touch controls the way a player would: a tap skips the intro movie, then each test
 * finds a control by its accessibility text, sends synthetic finger events to the GameControls
 * view and reads back what the engine logged. Private geometry and state of GameControls and
 * FpsOverlay are read by reflection where no view exposes them. Settings go through
 * PortPreferences and are saved on a separate settings thread, so tests that check files or
 * preferences poll with Fixtures.await instead of asserting at once. Every test begins from a
 * fresh process and a game launched with the gles renderer.
 */
package org.ut3.port;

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
import static org.ut3.port.Fixtures.startGame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.ut3.port.host.Host;

/** Each in-game touch job as a player does it, read back from what reached the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTouchTest {
    private GameActivity game;
    /**
     * The overlay view that every finger event in these tests is dispatched to.
     */
    private GameControls controls;

    @Before
    public void start() throws Exception {
        Fixtures.newProcess();
        // Re-created for each test, so a layout or settings change never carries into the next
        // test.
        game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
        controls = Host.find(game.getWindow().getDecorView(), GameControls.class);
    }

    /** Skips the intro movie with a tap, as a player does first. */
    private void play() {
        Fixtures.tapAt(game, 0.5f, 0.5f);
    }

    /** Where a control is, found by what it says to accessibility, as a screen reader finds it. */
    private Rect control(String label) {
        AccessibilityNodeProvider provider = controls.getAccessibilityNodeProvider();
        // Scans virtual node ids 0 to 120 and takes the first whose text starts with the label, so
        // labels sharing a prefix resolve to the lowest id.
        for (int id = 0; id <= 120; id++) {
            AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(id);
            if (node != null && node.getText() != null && node.getText().toString().startsWith(label)) {
                Rect bounds = new Rect();
                // These bounds are relative to the controls view, which is the space finger()
                // dispatches in.
                node.getBoundsInParent(bounds);
                return bounds;
            }
        }
        // Null when no node carries the label, which the vehicle test uses to tell that a control
        // is hidden.
        return null;
    }

    private void finger(int action, float x, float y, long down) {
        // Every event of one gesture shares the same down time, which ties the moves and the
        // release to a single touch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        controls.dispatchTouchEvent(event);
        event.recycle();
        // Running the main looper after each event lets posted work finish before the next event,
        // so the event order stays deterministic.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(String label) {
        Rect at = control(label);
        assertNotNull(label + " is not shown", at);
        long down = SystemClock.uptimeMillis();
        finger(MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), down);
        finger(MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), down);
        // The 0.3 s idle after the release lets timed handling finish before the test reads the
        // log.
        idle(0.3);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        finger(MotionEvent.ACTION_DOWN, fromX, fromY, down);
        // Moves in four equal steps with a short idle between them; from x=100 to x=300 they land
        // at 150, 200, 250 and 300, so the view sees a drag rather than a jump.
        for (int step = 1; step <= 4; step++) {
            idle(0.02);
            finger(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, down);
        }
        finger(MotionEvent.ACTION_UP, toX, toY, down);
        idle(0.3);
    }

    private static String after(String log, String mark) {
        // With the whole earlier log as the mark, this returns only what was logged since.
        return log.substring(log.lastIndexOf(mark) + mark.length());
    }

    // --- gameplay ------------------------------------------------------------------------------

    @Test
    public void aTapSkipsTheMovieThenTheButtonsReachTheGame() throws Exception {
        assertTrue(engineLog(), engineLog().contains("intro movie playing"));
        play();
        assertTrue(engineLog(), engineLog().contains("movie skipped"));
        // The native side must agree with the log that the movie is no longer playing.
        assertFalse(GameActivity.nativeMoviePlaying());
        press("Fire");
        // The buttons value is a bitmask for one press at a time: Fire logs 1, Jump 4 and Crouch
        // 8.
        assertTrue(engineLog(), engineLog().contains("buttons=1\n"));
        press("Jump");
        assertTrue(engineLog().contains("buttons=4\n"));
        press("Crouch");
        assertTrue(engineLog().contains("buttons=8\n"));
        press("Weapon");
        assertTrue(engineLog(), engineLog().contains("weapon slot 2"));
    }

    @Test
    public void movingAndLookingSendTheirAxes() throws Exception {
        play();
        Method anchor = GameControls.class.getDeclaredMethod("stickAnchor");
        anchor.setAccessible(true);
        // stickAnchor is private; this drag uses indexes 0 and 1 as the stick's centre in view
        // coordinates.
        float[] stick = (float[]) anchor.invoke(controls);
        String mark = engineLog();
        drag(stick[0], stick[1], stick[0] + 200, stick[1]);
        // A 200 px drag to the right must give a positive first axis and a zero second axis.
        assertTrue(after(engineLog(), mark), after(engineLog(), mark).matches("(?s).*touch 0\\.[1-9]\\d* -?0\\.000 .*"));
        mark = engineLog();
        drag(controls.getWidth() * 0.6f, controls.getHeight() * 0.3f, controls.getWidth() * 0.7f, controls.getHeight() * 0.3f);
        // A drag on the right part of the screen must leave the movement axes at zero and give a
        // nonzero third value.
        assertTrue(after(engineLog(), mark), after(engineLog(), mark).matches("(?s).*touch 0\\.000 0\\.000 [1-9].*"));
    }

    @Test
    public void weaponSwipeWheelAndBar() throws Exception {
        play();
        // Slid sideways, the weapon button scrubs along the weapon bar.
        Rect weapon = control("Weapon");
        // 150 px sideways from the weapon button scrubs the bar, issuing a first request for slot
        // 2 and a second for slot 2 or 3.
        drag(weapon.exactCenterX(), weapon.exactCenterY(), weapon.exactCenterX() + 150, weapon.exactCenterY());
        assertTrue(engineLog(), engineLog().contains("weapon request 1 slot 2"));
        assertTrue(engineLog(), engineLog().matches("(?s).*weapon request 2 slot [23].*"));
        // Held still, the weapon button opens the wheel, which aims through the stick.
        long down = SystemClock.uptimeMillis();
        finger(MotionEvent.ACTION_DOWN, weapon.exactCenterX(), weapon.exactCenterY(), down);
        // Held 0.4 s before moving, the press opens the wheel instead of scrubbing.
        idle(0.4);
        finger(MotionEvent.ACTION_MOVE, weapon.exactCenterX(), weapon.exactCenterY() - 120, down);
        finger(MotionEvent.ACTION_UP, weapon.exactCenterX(), weapon.exactCenterY() - 120, down);
        // Moving 120 px up reads as stick 0, 1, because screen y grows downward and the axis is
        // flipped.
        assertTrue(engineLog(), engineLog().contains("stick 0.000 1.000"));
        // A slide along the weapon bar switches there.
        Method bar = GameControls.class.getDeclaredMethod("weaponBar");
        bar.setAccessible(true);
        float[] shown = (float[]) bar.invoke(controls);
        assertNotNull(shown);
        // Going by this drag, weaponBar gives the bar's left and top at 0 and 1, a height at 3 and
        // a slot width at 4, so the drag runs from half a slot in to two and a half slots in and
        // ends on slot 3.
        drag(shown[0] + shown[4] * 0.5f, shown[1] + shown[3] * 0.5f, shown[0] + shown[4] * 2.5f, shown[1] + shown[3] * 0.5f);
        assertTrue(engineLog(), engineLog().contains("weapon request 2 slot 3"));
    }

    @Test
    public void theMoreWheelPulsesItsItemAndOpensTheSettings() throws Exception {
        play();
        press("More");
        press("Map");
        // Map sits inside the More wheel and is sent as button bit 512.
        assertTrue(engineLog(), engineLog().contains("buttons=512\n"));
        press("More");
        press("Android settings");
        assertTrue(engineLog(), engineLog().contains("key 27 down\ncontext"));
        // The log must show the key down before the context line and the key up before settings,
        // in that order.
        assertTrue(engineLog(), engineLog().contains("key 27 up\nsettings\n"));
    }

    @Test
    public void useEntersAVehicleAndTheControlsFollowItsProfile() throws Exception {
        play();
        press("Use");
        idle(0.3);
        // Use enters a vehicle, the engine reports profile 1, and the controls swap to the vehicle
        // set without Weapon.
        assertTrue(engineLog(), engineLog().contains("vehicle profile 1"));
        assertNotNull(control("Exit"));
        assertNotNull(control("Brake"));
        assertNotNull(control("Seats"));
        assertNull(control("Weapon"));
        press("Exit");
        idle(0.3);
        // Exit returns to profile 0 and the on-foot controls, Weapon included.
        assertTrue(engineLog().contains("vehicle profile 0"));
        assertNotNull(control("Weapon"));
    }

    // --- menus and text ------------------------------------------------------------------------

    @Test
    public void theMenuTakesTapsDragsOptionsAndRows() throws Exception {
        play();
        Fixtures.key(game, android.view.KeyEvent.KEYCODE_ESCAPE);
        // Escape opens the menu, where the low two bits of the touch context are 3; a second
        // Escape brings them back to 2.
        assertEquals(3L, GameActivity.nativeTouchContext() & 3L);
        String mark = engineLog();
        Fixtures.tapAt(game, 0.2f, 0.5f);
        // A tap in the menu sends a press, then a release with all axes at zero.
        assertTrue(after(engineLog(), mark), after(engineLog(), mark).contains("buttons=1\ntouch 0.000 0.000 0.000 0.000 buttons=0"));
        mark = engineLog();
        drag(controls.getWidth() * 0.45f, controls.getHeight() * 0.5f, controls.getWidth() * 0.6f, controls.getHeight() * 0.5f);
        // A drag reports the pointer where it started as fractions of the view, 0.45 by 0.5, and
        // keeps the button held.
        assertTrue(after(engineLog(), mark), after(engineLog(), mark).contains("pointer 0.450 0.500\ntouch 0.000 0.000 0.000 0.000 buttons=1"));
        mark = engineLog();
        Fixtures.tapAt(game, 0.9f, 0.5f);
        assertTrue(after(engineLog(), mark), after(engineLog(), mark).contains("ui scroll 65"));
        mark = engineLog();
        Fixtures.tapAt(game, 0.5f, 0.1f);
        // Taps near the right edge and near the top each log their own scroll code.
        assertTrue(after(engineLog(), mark), after(engineLog(), mark).contains("ui scroll 64"));
        Fixtures.key(game, android.view.KeyEvent.KEYCODE_ESCAPE);
        assertEquals(2L, GameActivity.nativeTouchContext() & 3L);
    }

    @Test
    public void theTextDialogCommitsAndLeavesAnUnchangedOrEmptyEntry() throws Exception {
        Dialog dialog = Fixtures.textField(game, 0.2f);
        assertTrue(dialog.isShowing());
        Fixtures.type(dialog, "Tester");
        // Committing a new name closes the dialog and sends the text to the engine.
        assertFalse(dialog.isShowing());
        assertTrue(engineLog(), engineLog().contains("text commit Tester"));
        dialog = Fixtures.textField(game, 0.2f);
        Fixtures.type(dialog, "");
        // An empty name is refused and the dialog stays open for another try.
        assertTrue("an empty name is refused and the dialog stays", dialog.isShowing());
        assertTrue(engineLog().contains("text refused"));
        Fixtures.type(dialog, "Tester");
        assertFalse(dialog.isShowing());
        // Typing the name that is already set closes the dialog as a cancel rather than a second
        // commit.
        assertTrue(engineLog(), engineLog().endsWith("text refused\ntext cancel\n") || engineLog().contains("text refused\ntext cancel"));
    }

    // --- the layout editor ---------------------------------------------------------------------

    private TouchLayoutEditor editor() {
        return Host.find(game.getWindow().getDecorView(), TouchLayoutEditor.class);
    }

    private static float field(Object owner, String name, int index) throws Exception {
        // Reads one element of a private float array of GameControls; owner must be a
        // GameControls.
        Field field = GameControls.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((float[]) field.get(owner))[index];
    }

    @Test
    public void aLongPressOnPauseEditsTheLayoutAndSaveKeepsIt() throws Exception {
        play();
        Rect pause = control("Pause");
        long down = SystemClock.uptimeMillis();
        finger(MotionEvent.ACTION_DOWN, pause.exactCenterX(), pause.exactCenterY(), down);
        // Holding Pause for a second opens the layout editor, and the release must not also send
        // Pause's button, 128.
        idle(1);
        finger(MotionEvent.ACTION_UP, pause.exactCenterX(), pause.exactCenterY(), down);
        assertNotNull("the editor opens", editor());
        assertFalse(engineLog().contains("buttons=128"));
        // Fire is selected: drag it, shrink it with the slider, hide it.
        Rect fire = control("Fire");
        drag(fire.exactCenterX(), fire.exactCenterY(), controls.getWidth() * 0.5f, controls.getHeight() * 0.5f);
        // customX holds positions as fractions of the width, so dropping Fire at the middle gives
        // about 0.5.
        assertEquals(0.5f, field(controls, "customX", 0), 0.05f);
        SeekBar size = Host.find(editor(), SeekBar.class);
        long at = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A touch at 5% of the slider's width sets a small size, which must come out under 60.
            MotionEvent event = MotionEvent.obtain(at, at, action, size.getWidth() * 0.05f, size.getHeight() / 2f, 0);
            size.dispatchTouchEvent(event);
        }
        assertTrue(field(controls, "customSize", 0) < 60f);
        // The editor's checkbox hides the selected control, Fire.
        Host.find(editor(), CheckBox.class).performClick();
        Fixtures.tap(game, "Save");
        idle(0.5);
        assertNull(editor());
        File file = new File(Fixtures.userdata(),
                "Documents/My Games/Unreal Tournament 3/UTGame/Config/UTAndroidTouchLayout.ini");
        // Saved on the settings thread.
        Fixtures.await(() -> {
            try {
                return GameSettings.read(file).contains("touchhiddenfire=true");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        String layout = GameSettings.read(file);
        assertTrue(layout, layout.contains("touchhiddenfire=true"));
        // The saved x must lie from 0.4 up to just under 0.6, matching the drop point.
        assertTrue(layout, layout.matches("(?s).*touchxfire=0\\.[45]\\d*.*"));
    }

    @Test
    public void theSettingsFileOpensTheEditorAndResetAndCancelUndo() throws Exception {
        play();
        PortPreferences settings = new PortPreferences(context().getExternalFilesDir(null));
        settings.put("touchEditLayout", true);
        settings.save();
        assertTrue("touchEditLayout opens the editor", Fixtures.await(() -> editor() != null));
        // touchEditLayout works once: the game opens the editor and stores the flag back as false.
        assertFalse(new PortPreferences(context().getExternalFilesDir(null)).getBoolean("touchEditLayout", true));
        Rect fire = control("Fire");
        drag(fire.exactCenterX(), fire.exactCenterY(), controls.getWidth() * 0.5f, controls.getHeight() * 0.5f);
        Fixtures.tap(game, "Reset");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0.1);
        // A confirmed Reset sets the custom positions back to NaN.
        assertTrue(Float.isNaN(field(controls, "customX", 0)));
        drag(fire.exactCenterX(), fire.exactCenterY(), controls.getWidth() * 0.5f, controls.getHeight() * 0.5f);
        Fixtures.tap(game, "Cancel");
        assertNull(editor());
        // Cancel throws away the drag made after the reset and closes the editor, so customX stays
        // NaN.
        assertTrue(Float.isNaN(field(controls, "customX", 0)));
    }

    private static boolean setting(String name, boolean fallback) {
        try {
            // Reads the value from disk on every call, so await sees whatever the settings thread
            // has written.
            return new PortPreferences(context().getExternalFilesDir(null)).getBoolean(name, fallback);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the controls show, as the overlay has taken the settings. */
    private Boolean visible() {
        // A Boolean, not a boolean, so the field can also be null; the await in the prompt test
        // accepts null or false.
        try {
            Field field = GameControls.class.getDeclaredField("touchVisible");
            field.setAccessible(true);
            return (Boolean) field.get(controls);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // --- prompts, hints and the overlay --------------------------------------------------------

    @Test
    public void theTouchPromptOffersTheControlsWhenNothingElseIsAttached() throws Exception {
        PortPreferences settings = new PortPreferences(context().getExternalFilesDir(null));
        settings.put("touchVisible", false);
        settings.save();
        // Hidden controls together with no controller or keyboard attached are what make the menu
        // ask the question below.
        assertTrue(Fixtures.await(() -> !Boolean.TRUE.equals(visible())));
        play();
        Fixtures.key(game, android.view.KeyEvent.KEYCODE_ESCAPE);
        idle(1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No controller or keyboard and mouse detected. Show the on-screen controls?",
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings are saved on the settings thread.
        assertTrue(Fixtures.await(() -> setting("touchVisible", false)));
        assertTrue(engineLog(), engineLog().contains("controls shown"));
    }

    @Test
    public void aHintIsOfferedOnceInPlay() throws Exception {
        play();
        idle(2);
        assertTrue(Fixtures.await(() -> {
            try {
                // Bit 1 of touchHints must be set after about two seconds of play.
                return (new PortPreferences(context().getExternalFilesDir(null)).getInt("touchHints", 0) & 1) == 1;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void theFrameCounterShowsWithSystemRowsWhenAsked() throws Exception {
        for (String value : new String[]{"2", "1"}) {
            Fixtures.newProcess();
            // Value 2 must create the system sampler and value 1 must not; each value gets its own
            // fresh process.
            Fixtures.choose("option.fps_counter", value);
            game = startGame(launchIntent(game("UT3", "INT"), "gles")).get();
            FpsOverlay overlay = Host.find(game.getWindow().getDecorView(), FpsOverlay.class);
            assertNotNull(overlay);
            Field system = FpsOverlay.class.getDeclaredField("system");
            system.setAccessible(true);
            assertEquals(value.equals("2"), system.get(overlay) != null);
            if (value.equals("2")) {
                // The system rows are sampled on a thread of their own, about once a second.
                Field lines = FpsOverlay.class.getDeclaredField("lines");
                lines.setAccessible(true);
                String rows = "";
                // Polls up to 100 times at 20 ms, about two seconds, because the rows come from a
                // separate sampling thread.
                for (int wait = 0; wait < 100 && !rows.contains("GPU:"); wait++) {
                    Thread.sleep(20);
                    rows = java.util.Arrays.deepToString((String[][]) lines.get(overlay));
                }
                assertTrue(rows, rows.contains("[GPU:, Stand-in GPU]") && rows.contains("[CPU:"));
            }
        }
    }
}
