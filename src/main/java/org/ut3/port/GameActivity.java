/*
 * Hosts a game session: it picks a renderer, checks file access and game data, writes the game's
 * configuration, and starts the native engine on a SurfaceView once a landscape surface of known
 * size exists. startIfReady is the single gate for that start. onCreate, each surface callback,
 * onResume and the permission result all call it, and once a start succeeds the started field
 * stops further attempts. After the start, the progress runnable polls the native status every 500
 * ms on the main handler, rereads the port settings on a single-thread executor, pushes battery
 * state and reports the game's exit. Key, motion and back events go to GameControls first and
 * otherwise reach the engine as virtual-key codes through the static native methods.
 */
package org.ut3.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ut3.port.launcher.Launch;

public final class GameActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main looper. The progress poll, the settings callbacks and the gamepad listener all run
     * through it, which keeps the fields they touch on one thread.
     */
    private final Handler handler = new Handler();
    private PortPreferences portPreferences;
    private FrameLayout root;
    private TextView status;
    private String renderer;
    private boolean surfaceReady;
    private boolean started;
    private int displayWidth;
    private int displayHeight;
    private boolean nativeLoaded;
    private int powerTicks;
    private boolean inputPrompted;
    /**
     * One worker thread, so settings saves and rereads queued here run one at a time in submission
     * order and never overlap.
     */
    private final ExecutorService settingsIO = Executors.newSingleThreadExecutor();
    /**
     * True while a reread is queued or running; refreshPortSettings skips new rereads until the
     * main thread clears it.
     */
    private boolean settingsRefreshPending;
    /**
     * Static, so the uncaught-exception handler is installed once per process even when the
     * activity is recreated.
     */
    private static boolean crashHandlerInstalled;
    private WifiManager.MulticastLock lanLock;
    /**
     * Main-thread poll, first posted by startIfReady. It reposts itself every 500 ms while the
     * native status is MAX_VALUE or MIN_VALUE; any other status is an exit code and ends the loop.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            refreshPortSettings();
            // The post-increment makes the first tick push a snapshot; after that, one tick in 60
            // does. At 500 ms per tick, the battery state is refreshed about every 30 seconds.
            if (powerTicks++ % 60 == 0) updatePowerSnapshot();
            int frameStatus = nativeStatus();
            if (frameStatus == Integer.MAX_VALUE) {
                /* The game is drawing: hide the status line. */
                status.setVisibility(View.GONE);
                if (launch != null) launch.firstFrame(root);
                // The prompt is offered only when both low bits of the touch context are set;
                // offerTouchVisibility itself limits it to once per activity.
                if ((nativeTouchContext() & 3L) == 3L) {
                    offerTouchVisibility();
                }
            } else if (frameStatus != Integer.MIN_VALUE) {
                /* A watched session hands a crash exit code to the watchdog
                 * and ends its process. */
                if (frameStatus != 0 && getIntent().getBooleanExtra("crash.watched", false)) {
                    // setResult must come before finish for the watchdog to receive the code; the
                    // process is then killed, so nothing below runs.
                    setResult(RESULT_FIRST_USER, new Intent().putExtra("crash.exitCode", frameStatus));
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
                // Unwatched sessions, and watched sessions whose code is 0, arrive here; the poll
                // is not reposted after the message is shown.
                if (launch != null) launch.exited(frameStatus);
                status.setText(String.format(Locale.ROOT, say(
                        "The game stopped: code %d. Log: userdata/ut3.log",
                        "Игра остановилась: код %d. Журнал: userdata/ut3.log",
                        "Das Spiel wurde beendet: Code %d. Protokoll: userdata/ut3.log",
                        "Gra zatrzymała się: kod %d. Dziennik: userdata/ut3.log"), frameStatus));
                status.setVisibility(View.VISIBLE);
                return;
            }
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Only removal matters: it tells the controls to release the gamepad, passing whether any
     * gamepad is still attached.
     */
    private final InputManager.InputDeviceListener gamepads = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { }

        @Override
        public void onInputDeviceRemoved(int id) {
            if (controls != null) controls.releaseGamepad(GameControls.gamepadAttached());
        }

        @Override public void onInputDeviceChanged(int id) { }
    };
    private ParcelFileDescriptor archive;
    private GameControls controls;
    private TouchLayoutEditor layoutEditor;
    private FpsOverlay fpsOverlay;
    /** The launcher this session was opened from; null for a direct launch. */
    private Launch launch;

    /**
     * Replaces any open editor, then docks a new one at the top centre, at most 330 dp wide. For
     * example, at density 3 the cap is 990 px, so the editor is 990 px on a 2400 px wide root and
     * 800 px on an 800 px root.
     */
    void showLayoutEditor(GameControls overlay) {
        if (layoutEditor != null) {
            closeLayoutEditor();
        }
        // Only the stored game language "RUS" turns on the editor's Russian text; the default
        // "INT" and every other value do not.
        boolean russian = "RUS".equals(portPreferences.getString("language", "INT"));
        layoutEditor = new TouchLayoutEditor(this, overlay, russian);
        int width = Math.min(root.getWidth(), Math.round(330 * getResources().getDisplayMetrics().density));
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.addView(layoutEditor, parameters);
    }

    void refreshLayoutEditor() {
        if (layoutEditor != null) layoutEditor.refresh();
    }

    void closeLayoutEditor() {
        if (layoutEditor != null) {
            root.removeView(layoutEditor);
            layoutEditor = null;
        }
    }

    /**
     * Asks at most once per activity instance, and only when the stored touchVisible setting
     * disagrees with the attached input. That means input is attached while the controls show, or
     * none is attached while they are hidden.
     */
    private void offerTouchVisibility() {
        if (inputPrompted) return;
        inputPrompted = true;
        if (portPreferences.getBoolean("touchInputPromptDisabled", false)) return;
        boolean externalInput = GameControls.externalInputAttached();
        // Example: with a controller attached (true) and touchVisible true, the values are equal
        // and the dialog opens. With touchVisible false they differ and the method returns.
        if (externalInput != portPreferences.getBoolean("touchVisible", true)) {
            /* The on-screen controls already suit the attached input. */
            return;
        }
        controls.release();
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert);
        CheckBox doNotAsk = new CheckBox(builder.getContext());
        doNotAsk.setText(say("Don't ask again", "Больше не предлагать",
                "Nicht mehr fragen", "Nie pytaj ponownie"));
        doNotAsk.setTextColor(0xFF202020);
        doNotAsk.setButtonTintList(ColorStateList.valueOf(0xFF344355));
        builder.setTitle(say("Touch controls", "Экранное управление",
                        "Touch-Steuerung", "Sterowanie dotykowe"))
                .setMessage(externalInput
                        ? say("A controller or keyboard and mouse are connected. Hide the on-screen controls?",
                                "Подключён геймпад или клавиатура с мышью. Скрыть экранное управление?",
                                "Controller oder Tastatur und Maus verbunden. Bildschirmtasten ausblenden?",
                                "Podłączono kontroler lub klawiaturę i mysz. Ukryć przyciski?")
                        : say("No controller or keyboard and mouse detected. Show the on-screen controls?",
                                "Геймпад или клавиатура с мышью не обнаружены. Показать экранное управление?",
                                "Kein Controller oder Tastatur mit Maus gefunden. Bildschirmtasten anzeigen?",
                                "Nie wykryto kontrolera ani klawiatury i myszy. Pokazać przyciski?"))
                .setView(doNotAsk)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // OK stores the flipped visibility, tells the engine directly and has the
                    // controls reread their settings; Cancel changes none of these.
                    portPreferences.put("touchVisible", !externalInput);
                    nativeControlsVisible(!externalInput);
                    controls.reloadSettings();
                }).setOnDismissListener(dialog -> {
                    // The dismiss listener runs after either button, and after OK's handler, so
                    // this save writes the new visibility together with the checkbox state.
                    portPreferences.put("touchInputPromptDisabled", doNotAsk.isChecked());
                    savePortSettings(null);
                }).show();
    }

    /**
     * Gives other classes the same settings object that this activity saves and rereads.
     */
    PortPreferences portSettings() {
        return portPreferences;
    }

    /**
     * The message in the launcher's language, or in the system locale's
     * language when there is no launcher; English otherwise.
     */
    private String say(String english, String russian, String german, String polish) {
        String language = launch != null
                ? launch.language()
                : Locale.getDefault().getLanguage();
        // Ukrainian and Belarusian language codes also get the Russian text; every code without a
        // case gets English.
        switch (language) {
            case "ru": case "uk": case "be":
                return russian;
            case "de":
                return german;
            case "pl":
                return polish;
            default:
                return english;
        }
    }

    /** The game folder chosen in the launcher, or the default one. */
    private File gameFolder() {
        File chosen = launch != null ? launch.folder("game") : null;
        return chosen != null ? chosen : new File("/sdcard/UT3/game");
    }

    /** Mounts the game archive if the launcher handed one over. */
    private void attachArchive() {
        // Both variables must be set and non-empty; otherwise the method returns without mounting
        // anything.
        String mountPath = Os.getenv("PORT_MOUNT_GAME");
        String mountFd = Os.getenv("PORT_MOUNT_FD_GAME");
        if (mountPath == null || mountPath.isEmpty()
                || mountFd == null || mountFd.isEmpty()) return;
        try {
            // A descriptor number that is not an integer throws NumberFormatException, a
            // RuntimeException. Like an I/O error, it is only logged, and start-up continues
            // without the mount.
            archive = ParcelFileDescriptor.fromFd(Integer.parseInt(mountFd));
            GameFiles.mount(new File(mountPath),
                    new FileInputStream(archive.getFileDescriptor()).getChannel());
        } catch (IOException | RuntimeException e) {
            Log.w("UT3", "game archive: " + e);
        }
    }

    /**
     * Shows the reason on the status bar and reports it to the launcher; the start is abandoned
     * until the next startIfReady call tries again.
     */
    private void refuse(String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        if (launch != null) launch.failed(message);
    }

    /**
     * Reads a whole packaged asset into memory in 8 KiB chunks; both streams are closed even if
     * reading fails.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * Saves on the settings thread, behind any queued reread, then runs afterSave on the main
     * thread unless the activity is finishing. A failed save shows a toast and skips afterSave.
     */
    void savePortSettings(Runnable afterSave) {
        settingsIO.execute(() -> {
            try {
                portPreferences.save();
                handler.post(() -> {
                    if (afterSave != null && !isFinishing()) afterSave.run();
                });
            } catch (IOException e) {
                handler.post(() -> Toast.makeText(this, say(
                        "Could not save the settings: ",
                        "Не удалось сохранить настройки: ",
                        "Die Einstellungen konnten nicht gespeichert werden: ",
                        "Nie udało się zapisać ustawień: ")
                        + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    void openPortSettings() {
        controls.release();
        /* In touch context 2, send Escape before opening the settings. */
        if ((nativeTouchContext() & 3L) == 2L) {
            // 27 is 0x1B, the code dispatchKeyEvent sends for KEYCODE_ESCAPE; press and release
            // are sent as a pair so the key is not left down.
            nativeKey(27, true);
            nativeKey(27, false);
        }
        nativeSettings();
    }

    /**
     * Rereads the settings file off the main thread and, when it changed,
     * applies it to the controls and opens the layout editor if requested.
     * Only one refresh is pending at a time.
     */
    private void refreshPortSettings() {
        // This runs on every progress tick, so the guard keeps at most one reread queued even when
        // reading is slow.
        if (settingsRefreshPending) return;
        settingsRefreshPending = true;
        settingsIO.execute(() -> {
            try {
                // Only a true result from reloadIfChanged makes the controls reload; an unchanged
                // file leaves them alone.
                boolean validated = portPreferences.reloadIfChanged();
                handler.post(() -> {
                    settingsRefreshPending = false;
                    if (isFinishing() || controls == null) return;
                    if (validated) {
                        controls.requestSettingsReload();
                        if (portPreferences.getBoolean("touchEditLayout", false)) {
                            // The one-shot edit request is cleared and saved before the editor
                            // opens, so the next reread does not see it again. The editor opens
                            // only after that save succeeds.
                            portPreferences.put("touchEditLayout", false);
                            savePortSettings(controls::requestLayoutEditor);
                        }
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    // Failure also clears the pending flag, so the next tick tries again; the
                    // message stays on the status line until something replaces it.
                    settingsRefreshPending = false;
                    status.setText(say(
                            "Could not read the control settings: ",
                            "Не удалось прочитать настройки управления: ",
                            "Die Steuerungseinstellungen konnten nicht gelesen werden: ",
                            "Nie udało się odczytać ustawień sterowania: ")
                            + e.getMessage());
                });
            }
        });
    }

    /**
     * Applies the phone interface default once; after the first run, the stored marker makes the
     * method return at once. A scale the user already set away from 1 is kept.
     */
    private void phoneInterface() {
        if (portPreferences.getBoolean("touchInterfaceDefault", false)) {
            return;
        }
        portPreferences.put("touchInterfaceDefault", "1");
        // Example: a stored uiScale of 1.25 differs from 1 by 0.25, so it is kept; 1.0005 differs
        // by less than 0.001 and is treated like no scale.
        if (portPreferences.getString("uiScale", null) != null
                && Math.abs(portPreferences.getFloat("uiScale", 1f) - 1f) > 0.001f) {
            save();
            return;
        }

        /* Screens under 7 inches count as phones; without plausible DPI
         * values the smallest screen width decides. */
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        boolean hasPhysicalDpi = metrics.xdpi > 50 && metrics.ydpi > 50;
        double diagonal = hasPhysicalDpi ? Math.hypot(
                metrics.widthPixels / metrics.xdpi,
                metrics.heightPixels / metrics.ydpi) : 0;
        // Example: 1080 × 2400 pixels at 400 dpi on both axes gives 2.7 and 6.0 inches, a diagonal
        // of about 6.58. The device therefore counts as a phone, and uiScale becomes 1.5.
        boolean phone = hasPhysicalDpi ? diagonal < 7
                : getResources().getConfiguration().smallestScreenWidthDp < 600;
        Log.i("UT3", String.format(Locale.ROOT, "screen %.1f in (%dx%d, dpi %.0fx%.0f): %s",
                diagonal, metrics.widthPixels, metrics.heightPixels,
                metrics.xdpi, metrics.ydpi, phone ? "phone, interface 150%" : "tablet"));
        if (phone) {
            portPreferences.put("uiScale", "1.5");
        }
        // Saves on the calling thread rather than on the settings executor; a failure is only
        // logged.
        save();
    }

    private void save() {
        try {
            portPreferences.save();
        } catch (IOException e) {
            Log.w("UT3", "settings: " + e);
        }
    }

    /**
     * Picks the display rate nearest the stored limit, or nearest 60 when none is stored. The
     * window's preferred refresh rate, the game's ini and the engine's limit all come from this
     * one value.
     */
    private int fpsLimit() {
        return GameSettings.nearestRate(portPreferences.getInt("fpsLimit", 60), displayRates());
    }

    /**
     * Collects the refresh rates of every mode that has the active mode's physical resolution, so
     * rates that need a resolution change are left out. If no mode matches, the display's current
     * rate is used alone.
     */
    private int[] displayRates() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode active = display.getMode();
        ArrayList<Float> found = new ArrayList<>();
        for (Display.Mode mode : display.getSupportedModes())
            if (mode.getPhysicalWidth() == active.getPhysicalWidth()
                    && mode.getPhysicalHeight() == active.getPhysicalHeight())
                found.add(mode.getRefreshRate());
        if (found.isEmpty()) found.add(display.getRefreshRate());
        float[] rates = new float[found.size()];
        for (int i = 0; i < rates.length; ++i) rates[i] = found.get(i);
        return GameSettings.displayRates(rates);
    }

    private void updatePowerSnapshot() {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery broadcast, so this is a one-off read.
        Intent battery = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            nativePower(-1, -1, -1, -1, BatteryManager.BATTERY_STATUS_UNKNOWN);
            return;
        }
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Presence has three values: 1 or 0 when the broadcast carries it, and -1 when it does
        // not; other missing values are sent as -1.
        int present = battery.hasExtra(BatteryManager.EXTRA_PRESENT)
                ? (battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) ? 1 : 0) : -1;
        nativePower(plugged, present,
                battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                battery.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN));
    }

    /**
     * The sticky immersive flags hide the status and navigation bars; onWindowFocusChanged
     * reapplies them each time the window regains focus.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            immersive();
        } else if (controls != null) {
            controls.windowFocusLost();
            controls.releaseGamepad(true);
        }
    }

    /** Whether the launcher's choices.properties asks for crash
     * monitoring. */
    private boolean crashMonitorWanted() {
        // Reads the launcher's choices file from app storage. IllegalArgumentException covers a
        // malformed escape, which Properties.load reports that way.
        Properties choices = new Properties();
        try (FileInputStream input = new FileInputStream(new File(
                getFilesDir(), "launcher/choices.properties"))) {
            choices.load(input);
        } catch (IOException | IllegalArgumentException e) {
            /* No readable choices: nothing is requested. */
            return false;
        }
        String value = choices.getProperty("option.crash_monitor", "0");
        // Only the exact values "1" and "true" enable monitoring; "TRUE" or "yes" do not.
        return "1".equals(value) || "true".equals(value);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        /* Crash monitoring routes the launch through a watchdog Activity,
         * which launches the game again with this flag set. */
        if (!getIntent().getBooleanExtra("crash.watched", false)
                && crashMonitorWanted()) {
            Intent watch = new Intent(this, GameWatchActivity.class);
            if (getIntent().getExtras() != null)
                watch.putExtras(getIntent().getExtras());
            startActivity(watch);
            finish();
            return;
        }
        setResult(Activity.RESULT_OK);
        // The handler writes the Java stack to userdata/ut3-crash.txt, then passes the error on to
        // the previous handler, so normal crash handling still follows. An error while writing is
        // only logged.
        if (!crashHandlerInstalled) {
            Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    StringWriter stack = new StringWriter();
                    error.printStackTrace(new PrintWriter(stack));
                    CrashReport.write(
                            new File(getExternalFilesDir(null), "userdata/ut3-crash.txt"),
                            "Java crash on " + thread.getName() + ":\n" + stack);
                } catch (Throwable nested) {
                    Log.e("UT3", "Java crash journal", nested);
                }
                if (previous != null) previous.uncaughtException(thread, error);
            });
            crashHandlerInstalled = true;
        }
        // The library must be loaded before any native method below is called; nativeLoaded lets
        // onPause tell whether that has happened.
        System.loadLibrary("ut3");
        nativeLoaded = true;
        try {
            // A launcher that fails to attach is logged and treated as a direct launch, with
            // launch left null.
            launch = Launch.attach(this);
        } catch (RuntimeException faulty) {
            Log.w("UT3", "launcher: " + faulty);
        }
        attachArchive();
        try {
            PortCrypto.init(getExternalFilesDir(null));
            portPreferences = new PortPreferences(getExternalFilesDir(null));
        } catch (IOException e) {
            // If storage cannot be set up, portPreferences stays null and onCreate stops before
            // building any views. onResume and onPause check for this, and the dialog's button is
            // the only way out.
            if (launch != null) launch.failed(e.getMessage());
            new AlertDialog.Builder(this)
                    .setTitle(say("UT3 storage", "Хранилище UT3",
                            "UT3-Speicher", "Pamięć UT3"))
                    .setMessage(e.getMessage())
                    .setPositiveButton(say("Close", "Закрыть", "Schließen", "Zamknij"),
                            (dialog, which) -> {
                        if (launch != null) Launch.openLauncher(this, launch.distribution());
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        // Needs portPreferences, so it runs only after storage set-up succeeded.
        phoneInterface();
        /* LAN game discovery needs multicast reception over Wi-Fi. */
        try {
            WifiManager wifi = (WifiManager)getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                lanLock = wifi.createMulticastLock("UT3:lan");
                // Not reference counted, so the single release in onPause undoes any number of
                // acquires from onResume.
                lanLock.setReferenceCounted(false);
            }
        } catch (RuntimeException faulty) {
            Log.w("UT3", "no Wi-Fi multicast lock: " + faulty);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams parameters = getWindow().getAttributes();
        // The window asks for the same rate the engine is later limited to.
        parameters.preferredRefreshRate = fpsLimit();
        parameters.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(parameters);
        immersive();
        // From API 33, back navigation arrives through this callback; older versions reach back()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }

        // Child order sets drawing order: the game surface at the bottom, then the touch controls,
        // then the status bar along the bottom edge. The FPS overlay is later inserted at index 1,
        // under the controls, and the layout editor is added last, on top.
        root = new FrameLayout(this);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        root.addView(view);
        controls = new GameControls(this);
        controls.setSettingsAction(this::openPortSettings);
        root.addView(controls);
        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setBackgroundColor(0xC0000000);
        status.setTextSize(18);
        status.setPadding(24, 16, 24, 16);
        status.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(status, bar);
        // Until a start succeeds, tapping the status bar opens the all-files-access settings when
        // that access is missing; startIfReady then runs again from onResume.
        status.setOnClickListener(clicked -> {
            if (!Environment.isExternalStorageManager()) {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        });
        setContentView(root);

        String requested = getIntent().getStringExtra("renderer");
        // Example: an intent asking for "vulkan" is not one of the three names, so the stored
        // renderer is used; a stored "gles" or any unknown value becomes "gles".
        if (!"gles".equals(requested)
                && !"dxvk".equals(requested)
                && !"dxvk-turnip".equals(requested)) {
            /* No valid renderer in the intent: use the stored choice,
             * OpenGL ES by default. */
            String preferred = portPreferences.getString("renderer", "gles");
            requested = "dxvk".equals(preferred) || "dxvk-turnip".equals(preferred)
                    ? preferred : "gles";
        }
        renderer = requested;
        startIfReady();
    }

    private void startIfReady() {
        // Returns quietly until a surface exists with a known size, a renderer is chosen and the
        // session has not started.
        if (started || !surfaceReady || renderer == null
                || displayWidth <= 0 || displayHeight <= 0) return;
        // A portrait surface is ignored; the start waits for a surfaceChanged whose width is at
        // least its height.
        if (displayWidth < displayHeight) return;
        File folder = gameFolder();
        // The checks run in order, and each refusal ends this attempt: file access, then game data
        // under UTGame, then app storage, then the userdata folder.
        if (!Environment.isExternalStorageManager()) {
            refuse(String.format(say(
                    "UT3 needs access to its files. Tap to allow access to %s.",
                    "Нужен доступ к файлам UT3. Нажмите, чтобы разрешить доступ к %s.",
                    "UT3 braucht Zugriff auf seine Dateien. Tippen Sie, um den Zugriff auf %s zu erlauben.",
                    "UT3 potrzebuje dostępu do swoich plików. Dotknij, aby zezwolić na dostęp do %s."),
                    folder.getParent()));
            return;
        }
        if (!GameFiles.isDirectory(folder, "UTGame")) {
            refuse(String.format(say(
                    "Game data not found: %s.",
                    "Не найдены данные игры: %s.",
                    "Spieldaten nicht gefunden: %s.",
                    "Nie znaleziono danych gry: %s."), folder));
            return;
        }
        File storage = getExternalFilesDir(null);
        if (storage == null) {
            refuse(say("The app's storage is unavailable.",
                    "Хранилище приложения недоступно.",
                    "Der Speicher der App ist nicht verfügbar.",
                    "Pamięć aplikacji jest niedostępna."));
            return;
        }
        File userdata = new File(storage, "userdata");
        if (!userdata.isDirectory() && !userdata.mkdirs()) {
            refuse(say("Could not create the userdata folder.",
                    "Не удалось создать папку userdata.",
                    "Der Ordner userdata konnte nicht angelegt werden.",
                    "Nie udało się utworzyć folderu userdata."));
            return;
        }
        int renderWidth;
        int renderHeight;
        try {
            /* On first start the game language follows the installed data
             * and the system locale. */
            if (portPreferences.getString("language", null) == null) {
                portPreferences.put("language", GameSettings.defaultLanguage(
                        folder, Locale.getDefault()));
                portPreferences.save();
                controls.requestSettingsReload();
            }
            /* The Turnip renderer gets its driver diagnostics file. */
            if ("dxvk-turnip".equals(renderer)) {
                File tuLog = new File(userdata, "tu-debug.txt");
                if (!tuLog.exists() && !tuLog.createNewFile())
                    throw new IOException("Cannot create driver diagnostics file");
            }
            // The render height is the surface height, and GameSettings.renderWidth derives the
            // width from the surface size; the ini and nativeStart both get this same size.
            renderHeight = displayHeight;
            renderWidth = GameSettings.renderWidth(displayWidth, displayHeight, renderHeight);
            File ini = new File(userdata,
                    "Documents/My Games/Unreal Tournament 3/UTGame/Config/UTEngine.ini");
            GameSettings.prepare(ini, folder, renderWidth, renderHeight,
                    fpsLimit(), portPreferences.getString("language", "INT"), renderer);
            /* The port's option file for the chosen language, with the
             * display's refresh rates filled in. */
            String language = portPreferences.getString("language", "INT");
            // Example: language "INT" uses AndroidPortOptions.ini, while "RUS" uses
            // AndroidPortOptions-RUS.ini. A missing asset throws IOException and refuses the
            // start.
            String nativeOptionFile = "INT".equals(language)
                    ? "AndroidPortOptions.ini"
                    : "AndroidPortOptions-" + language + ".ini";
            GameSettings.prepareNativeUi(ini, folder, userdata,
                    asset("AndroidPort.u"), GameSettings.displayOptions(
                            new String(asset(nativeOptionFile), StandardCharsets.UTF_8),
                            displayRates()));
        } catch (IOException | IllegalArgumentException e) {
            refuse(say("Could not prepare the game's settings: ",
                    "Не удалось подготовить настройки игры: ",
                    "Die Spieleinstellungen konnten nicht vorbereitet werden: ",
                    "Nie udało się przygotować ustawień gry: ")
                    + e.getMessage());
            return;
        }
        // The local started shadows the field. Each native step returns 0 on success, and the
        // first non-zero code skips the later steps and appears in the refusal. For example, if
        // configure returns 3, nativeStart never runs and the message ends with 3.
        int started = nativePostfx(portPreferences.getBoolean("fsr1", false),
                portPreferences.getBoolean("antialias", false));
        if (started == 0) {
            started = nativeConfigure(
                    fpsLimit(),
                    getIntent().getIntExtra("queryWaitUs", 0),
                    getIntent().getIntExtra("precacheWaitUs", 50),
                    getIntent().getBooleanExtra("benchmark", false));
        }
        if (started == 0) {
            started = nativeStart(userdata.getAbsolutePath(), renderer,
                    getIntent().getBooleanExtra("fixedSeed", false), renderWidth, renderHeight,
                    portPreferences.getInt("executionMode", 0) == 1 ? 1 : 0);
        }
        if (started != 0) {
            refuse(say("Could not start the game thread: ",
                    "Не удалось запустить игровой поток: ",
                    "Der Spiel-Thread konnte nicht gestartet werden: ",
                    "Nie udało się uruchomić wątku gry: ")
                    + started);
            return;
        }
        // Set only after all three native steps succeed, so any earlier refusal lets a later call
        // retry the whole sequence.
        this.started = true;
        String counter = Os.getenv("PORT_OPTION_FPS_COUNTER");
        // "1" shows the frame counter alone, and "2" also adds system information built from the
        // renderer, surface size, limit and the display's current rate. Any other value shows
        // nothing.
        if ("1".equals(counter) || "2".equals(counter)) {
            fpsOverlay = new FpsOverlay(this,
                    FpsCounter.hudScale(getResources().getDisplayMetrics().density),
                    GameActivity::nativeFrameTimes,
                    "2".equals(counter) ? new SystemInfo(this, renderer,
                            displayWidth, displayHeight, fpsLimit(),
                            getDisplay() != null
                                    ? getDisplay().getRefreshRate() : 0f) : null);
            root.addView(fpsOverlay, 1, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fpsOverlay.start();
        }
        if (launch != null) launch.starting();
        // From here on, tapping the status bar no longer opens the file-access settings.
        status.setClickable(false);
        status.setText(say("Loading Unreal Tournament 3 — ",
                "Загрузка Unreal Tournament 3 — ",
                "Unreal Tournament 3 wird geladen — ",
                "Wczytywanie Unreal Tournament 3 — ")
                + (renderer.startsWith("dxvk") ? "DXVK (Vulkan)" : "OpenGL ES") + "…");
        handler.post(progress);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The engine gets the surface at once, but the start also needs the size, which only
        // surfaceChanged supplies.
        nativeSurface(holder.getSurface());
        surfaceReady = true;
        startIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every resize updates the size and hands the surface over again; if the session has not
        // started, startIfReady uses the latest size.
        displayWidth = width;
        displayHeight = height;
        nativeSurface(holder.getSurface());
        startIfReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // started stays true, so a later surface is only reattached through surfaceCreated; the
        // engine is not started again.
        surfaceReady = false;
        controls.release();
        controls.releaseGamepad(true);
        nativeSurface(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped entirely when storage set-up failed. The startIfReady call here covers returning
        // from the all-files-access settings.
        if (portPreferences != null) {
            InputManager manager = (InputManager)getSystemService(INPUT_SERVICE);
            manager.registerInputDeviceListener(gamepads, handler);
            if (lanLock != null && !lanLock.isHeld()) lanLock.acquire();
            updatePowerSnapshot();
            nativePause(false);
            startIfReady();
        }
        if (fpsOverlay != null) fpsOverlay.start();
    }

    @Override
    protected void onPause() {
        if (portPreferences != null) {
            InputManager manager = (InputManager)getSystemService(INPUT_SERVICE);
            manager.unregisterInputDeviceListener(gamepads);
        }
        if (lanLock != null && lanLock.isHeld()) lanLock.release();
        if (controls != null) {
            controls.release();
            controls.releaseGamepad(true);
        }
        if (fpsOverlay != null) fpsOverlay.stop();
        // The native call is made only once the library has loaded; the redirect to the watchdog
        // returns before loading it.
        if (nativeLoaded) nativePause(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progress);
        if (fpsOverlay != null) {
            fpsOverlay.stop();
        }
        // shutdown still lets queued saves and rereads finish; the follow-ups that run afterSave
        // or apply a reread check isFinishing first.
        settingsIO.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Request code 1 with its first permission granted retries the start; other results are
        // ignored.
        if (code == 1 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startIfReady();
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Before the start, back returns to the launcher if one opened the session, and otherwise uses
     * default handling. After the start, the controls get the first chance, and an unhandled back
     * becomes an Escape press and release in the engine.
     */
    private void back() {
        if (!started) {
            if (launch != null) {
                Launch.openLauncher(this, launch.distribution());
                finish();
            } else {
                super.onBackPressed();
            }
            return;
        }
        if (controls != null && controls.handleBack()) {
            return;
        }
        nativeKey(27, true);
        nativeKey(27, false);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // After the start, generic motion such as stick and trigger movement goes to the controls
        // first; events they do not use get default dispatch.
        if (started && controls != null && controls.gamepadMotion(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Back is kept out of the gamepad path so that it always gets the press pairing below.
        if (started && controls != null && code != KeyEvent.KEYCODE_BACK
                && controls.gamepadKey(event)) {
            return true;
        }
        /* Android key codes are passed on as Windows virtual-key codes. */
        int virtual = 0;
        if (code == KeyEvent.KEYCODE_BACK) {
            if (!started) {
                if (event.getAction() == KeyEvent.ACTION_UP) back();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key repeats keep the first press's down time, so handleBack runs once per
                // physical press. Later repeats resend Escape down only if that first press was
                // not consumed.
                if (backDownTime != event.getDownTime()) {
                    backDownTime = event.getDownTime();
                    backConsumed = controls != null && controls.handleBack();
                }
                if (!backConsumed) nativeKey(27, true);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // An up whose down time does not match the tracked press is swallowed without
                // sending Escape up; one example is a press begun before the start.
                if (backDownTime == event.getDownTime()) {
                    if (!backConsumed) nativeKey(27, false);
                    backDownTime = -1;
                    backConsumed = false;
                }
                return true;
            }
        }
        // Examples: KEYCODE_C is two after KEYCODE_A, giving 'A' + 2 = 67, and KEYCODE_F3 gives
        // 112 + 2 = 114. Keys with no case keep 0.
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) virtual = code - KeyEvent.KEYCODE_A + 'A';
        else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) virtual = code - KeyEvent.KEYCODE_0 + '0';
        else if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) virtual = code - KeyEvent.KEYCODE_F1 + 112;
        else if (code == KeyEvent.KEYCODE_SPACE) virtual = 0x20;
        else if (code == KeyEvent.KEYCODE_ENTER) virtual = 0x0D;
        else if (code == KeyEvent.KEYCODE_GRAVE) virtual = 0xC0;
        else if (code == KeyEvent.KEYCODE_MINUS) virtual = 0xBD;
        else if (code == KeyEvent.KEYCODE_PERIOD) virtual = 0xBE;
        else if (code == KeyEvent.KEYCODE_DEL) virtual = 0x08;
        else if (code == KeyEvent.KEYCODE_ESCAPE) virtual = 0x1B;
        else if (code == KeyEvent.KEYCODE_DPAD_UP) virtual = 0x26;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) virtual = 0x28;
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) virtual = 0x25;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) virtual = 0x27;
        else if (code == KeyEvent.KEYCODE_TAB) virtual = 0x09;
        // Unmapped keys, and actions other than down and up such as ACTION_MULTIPLE, go to default
        // dispatch; mapped ones are consumed.
        if (virtual == 0 || (event.getAction() != KeyEvent.ACTION_DOWN
                && event.getAction() != KeyEvent.ACTION_UP)) return super.dispatchKeyEvent(event);
        nativeKey(virtual, event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    /**
     * Static JNI entry points into the library loaded in onCreate; calling any of them before that
     * load throws UnsatisfiedLinkError.
     */
    static native void nativeSurface(Surface surface);
    static native int nativeConfigure(int androidRate, int queryWaitUs,
                                      int precacheWaitUs, boolean benchmark);
    static native int nativePostfx(boolean scaling, boolean smoothing);
    static native int nativeStart(String dataPath, String renderer,
                                  boolean fixedSeed, int renderWidth,
                                  int renderHeight, int executionMode);
    /**
     * As the progress loop reads it: MAX_VALUE means frames are drawing, MIN_VALUE keeps the loop
     * polling, and any other value is the game's exit code.
     */
    static native int nativeStatus();
    /**
     * Also handed to FpsOverlay as a method reference.
     */
    static native long nativeFrameTimes(int[] times);
    static native void nativeKey(int code, boolean pressed);
    static native void nativeControlsVisible(boolean visible);
    static native boolean nativeTouch(float moveX, float moveY, float lookX,
            float lookY, int buttons, long context);
    static native long nativeTouchContext();
    static native long nativeTouchDetails();
    static native boolean nativeTouchWeapon(int request, int slot, long context);
    static native int nativeTouchVehicle();
    static native boolean nativeTouchStick(float x, float y, long context);
    static native void nativeTouchReset();
    static native boolean nativePointer(float x, float y, boolean down);
    static native boolean nativeUiBegin(long context);
    static native int nativeUiControl(long context);
    static native boolean nativeUiScroll(int direction, long context);
    static native boolean nativeText(String value, long context);
    static native boolean nativeTextDialogRequest(int request, String text,
            long context, long token);
    static native String[] nativeTextDialogState(long context);
    static native void nativeButton(boolean pressed);
    static native boolean nativeMoviePlaying();
    static native void nativeSkipMovie();
    static native boolean nativeGamepad(boolean attached, int buttons, int leftTrigger,
            int rightTrigger, int leftX, int leftY, int rightX, int rightY);
    static native int nativeRumble();
    static native void nativePower(int plugged, int present, int level,
                                   int scale, int status);
    static native void nativeSettings();
    static native void nativePause(boolean paused);
    static native String nativeGpuStrings();
    /**
     * -1 means no back press is being tracked; otherwise it holds the tracked press's down time,
     * and backConsumed records whether the controls took that press.
     */
    private long backDownTime = -1;
    private boolean backConsumed;
}
