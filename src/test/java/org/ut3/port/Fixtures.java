/*
 * Runs the app under Robolectric as a fresh process for each test. newProcess clears the statics
 * the app keeps, game and choose lay out a game folder and the launcher's saved choices, and
 * startGame brings GameActivity up with focus and a surface. After that, the helpers drive input
 * the way a person would, with taps on views or on the game's controls, keys and typed text. Each
 * one runs the main looper afterwards, so posted work is done before the test looks at the result.
 */
package org.ut3.port;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.ut3.port.host.Host;

/** What the tests share: the app's process-wide state made new, a game folder, and taps. */
public final class Fixtures {
    private Fixtures() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test is a new process: the statics the app keeps per process start over. */
    public static void newProcess() throws Exception {
        set("org.ut3.port.PortCrypto", "adapterMac", null);
        set("org.ut3.port.PortCrypto", "identityRoot", null);
        set("org.ut3.port.PortCrypto", "cachedKey", null);
        set("org.ut3.port.GameFiles", "archive", null);
        set("org.ut3.port.launcher.Texts", "column", -1);
        set("org.ut3.port.launcher.Work", "current", null);
        set("org.ut3.port.launcher.Pickers", "instantCancels", 0);
        set("org.ut3.port.launcher.Pickers", "launched", 0L);
        set("org.ut3.port.launcher.Launch", "migrated", false);
        set("org.ut3.port.launcher.Probe", "started", false);
    }

    private static void set(String type, String name, Object value) throws Exception {
        // Reaches private statics by name through reflection; a field that has been renamed or
        // removed throws here, so the test fails instead of silently keeping old state.
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A game folder on the device's storage with UTGame and the files of these languages. */
    public static File game(String name, String... languages) throws IOException {
        // The folder sits under the external storage root, so Storage.documentOf would give it the
        // id primary:<name>.
        File root = new File(Environment.getExternalStorageDirectory(), name);
        // The ini is written with CRLF line ends and Language=INT, the way the game's own config
        // files look.
        write(new File(root, "UTGame/Config/DefaultEngine.ini"), "[Engine.Engine]\r\nLanguage=INT\r\n");
        write(new File(root, "UTGame/CookedPC/Core.upk"), "core package");
        // Each language adds an empty Localization folder and a Startup_<language>.upk. With no
        // languages the folder holds only the ini and Core.upk.
        for (String language : languages) {
            new File(root, "UTGame/Localization/" + language).mkdirs();
            write(new File(root, "UTGame/CookedPC/Startup_" + language + ".upk"), "startup " + language);
        }
        return root;
    }

    public static void write(File file, String text) throws IOException {
        // Parent folders are created first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A launcher choice, stored as the launcher stores it. */
    public static void choose(String key, String value) throws IOException {
        // The choices file lives in the app's internal files directory. Loading it first keeps
        // earlier choices, so calling choose twice with different keys stores both, and the same
        // key is replaced.
        File file = new File(context().getFilesDir(), "launcher/choices.properties");
        Properties choices = new Properties();
        if (file.isFile()) try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            choices.load(in);
        }
        choices.setProperty(key, value);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            choices.store(out, null);
        }
    }

    /** The intent the launcher starts the game with, for the game in this folder. */
    public static Intent launchIntent(File game, String renderer) throws IOException {
        // The game folder travels as a stored choice, not as an extra, so the activity must find
        // it through the choices file.
        choose("part.game.game", game.getAbsolutePath());
        return new Intent().setClassName(context(), GameActivity.class.getName())
                .putExtra("launcher.distribution", "game").putExtra("renderer", renderer);
    }

    /** GameActivity as the launcher starts it, on a 1920x1080 display, polled until it settles. */
    public static ActivityController<GameActivity> startGame(Intent intent) throws Exception {
        return startGame(intent, true);
    }

    public static ActivityController<GameActivity> startGame(Intent intent, boolean allowFiles) throws Exception {
        // The qualifiers give a landscape screen of 960x540 dp, while the surface below is handed
        // 1920x1080 pixels.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
        // Passing false starts the game without the all-files grant, for tests of what happens
        // when access is missing.
        if (allowFiles) Host.allowAllFiles(context());
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // An activity that finishes in onCreate, such as one that hands over to the crash watch,
        // gets no focus or surface; the caller inspects it as it is.
        if (game.get().isFinishing()) return game;
        // The window a device shows gets the focus and a surface.
        game.windowFocusChanged(true);
        Host.surface(game.get(), 1920, 1080);
        // One second of looper time lets the first frames and posted start-up work run.
        idle(1);
        return game;
    }

    public static void idle(double seconds) {
        // Only the main looper's clock moves; seconds become milliseconds by truncation, so 0.05
        // advances 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Lets the looper and the app's own threads run until the condition holds, five seconds at most. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper 50 ms and sleeps 20 ms of real time for the app's
        // threads. Over 250 rounds that is 5 s of real time and 12.5 s of looper time.
        for (int round = 0; round < 250; round++) {
            if (condition.getAsBoolean()) return true;
            idle(0.05);
            Thread.sleep(20);
        }
        // One last check after the final round, so a condition met during the last sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /** The engine stand-in's log of everything it received. */
    public static String engineLog() throws IOException {
        // A missing log reads as empty text, so contains() assertions fail with a message instead
        // of throwing.
        File log = new File(context().getExternalFilesDir(null), "userdata/ut3.log");
        return log.isFile() ? read(log) : "";
    }

    public static File userdata() {
        return new File(context().getExternalFilesDir(null), "userdata");
    }

    /** Taps the view a person sees with this text (a button's tag, or a label). */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // On failure the message lists every text on the screen, to show what was there instead.
        assertNotNull("no view shows " + text + " in " + Host.texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        // The click's posted work runs before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View root, String text) {
        // findViewWithTag searches the whole subtree, so a tag anywhere below wins over a text
        // match on this view or its children.
        View tagged = root.findViewWithTag(text);
        if (tagged != null) return tagged;
        // Only an exact match of the whole text counts; after that, children are searched depth
        // first and the first hit is returned.
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger on the game's controls, at fractions of the view. */
    public static void touch(GameActivity game, int action, float fx, float fy) {
        View controls = Host.find(game.getWindow().getDecorView(), GameControls.class);
        long now = android.os.SystemClock.uptimeMillis();
        // Fractions scale by the controls' own size: fx 0.9 on a 1920-pixel-wide view gives x
        // 1728. One event is used and then recycled after dispatch.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action,
                fx * controls.getWidth(), fy * controls.getHeight(), 0);
        controls.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tapAt(GameActivity game, float fx, float fy) {
        touch(game, android.view.MotionEvent.ACTION_DOWN, fx, fy);
        touch(game, android.view.MotionEvent.ACTION_UP, fx, fy);
        // The 0.2 s after the release gives the engine time to act on the tap.
        idle(0.2);
    }

    public static void key(Activity activity, int code) {
        // The events carry no source, so they arrive as a plain keyboard would send them.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        idle(0.2);
    }

    /** Opens the engine's menu and taps its text field at this side: the name (left) or the console. */
    public static android.app.Dialog textField(GameActivity game, float fx) {
        // While a movie plays, a centre tap comes first, as play() does after start.
        if (GameActivity.nativeMoviePlaying()) tapAt(game, 0.5f, 0.5f);
        // Escape is sent only when the menu is not already open, so an open menu is left as it is.
        if (!engineMenu()) key(game, android.view.KeyEvent.KEYCODE_ESCAPE);
        // The tap lands at 90% of the height; fx picks the field, as console() does with 0.9.
        tapAt(game, fx, 0.9f);
        idle(0.5);
        // Returns the latest dialog shown, which may be an older one, or null if the tap opened
        // none.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static boolean engineMenu() {
        // Both low bits of the touch context set is what the tests treat as the engine's menu
        // being open.
        return (GameActivity.nativeTouchContext() & 3L) == 3L;
    }

    /** Types into the game's text dialog and presses OK. */
    public static void type(android.app.Dialog dialog, String text) {
        android.widget.EditText editor = Host.find(dialog.getWindow().getDecorView(), android.widget.EditText.class);
        editor.setText(text);
        // The OK button is found by the platform's OK string, so the lookup holds in any locale.
        View ok = find(dialog.getWindow().getDecorView(), context().getString(android.R.string.ok));
        ok.performClick();
        idle(0.2);
    }

    /** A console command, as a player types it into the engine's console. */
    public static void console(GameActivity game, String command) {
        type(textField(game, 0.9f), command);
        // A full second lets the engine run the command and write its log.
        idle(1);
    }

    public static String screen(Activity activity) {
        // One text per line, in the order Host.texts lists them.
        return String.join("\n", Host.texts(activity.getWindow().getDecorView()));
    }
}
