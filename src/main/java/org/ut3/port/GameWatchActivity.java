/*
 * Watches one game session from outside GameActivity and decides whether it ended in a crash. On a
 * fresh start it checks a session file left by an earlier run, which close and a saved report
 * delete, before storing a new start time and clearing the game's fault file. It then starts the
 * game for a result; a failed result or non-zero exit code, together with the fault file and the
 * Android exit record, drives report, which saves a text report and shows it in a dialog, while
 * close returns to the launcher. started, returned, exitCode and shown survive recreation through
 * the saved state.
 */
package org.ut3.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;

import org.ut3.port.launcher.Launch;

/**
 * Starts the game and, when it returns abnormally or an earlier session did not end cleanly,
 * saves a crash report and shows it to the user.
 */
public final class GameWatchActivity extends Activity {
    /**
     * Wall-clock start of the session in milliseconds; exit records older than this are ignored.
     */
    private long started;
    /**
     * Set once the game activity has delivered its result.
     */
    private boolean returned;
    /**
     * Set when a report dialog has been shown, so later calls to report return true at once.
     */
    private boolean shown;
    /**
     * Taken from the crash.exitCode extra of the result, or 0 when no data came back.
     */
    private int exitCode;

    private File userData() {
        return new File(getExternalFilesDir(null), "userdata");
    }

    private File session() {
        return new File(getFilesDir(), "ut3-crash-session.txt");
    }

    /**
     * The crash.language extra overrides the device locale; any code starting with ru picks the
     * Russian text, every other code the English one.
     */
    private String say(String en, String ru) {
        String language = getIntent().getStringExtra("crash.language");
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        return language.startsWith("ru") ? ru : en;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated activity has already launched the game, so it only restores state and waits
        // for the result, unless it was showing the startup report, which it shows again.
        if (saved != null) {
            started = saved.getLong("started");
            returned = saved.getBoolean("returned");
            exitCode = saved.getInt("exitCode");
            if (saved.getBoolean("shown") && !returned) {
                report(false);
            }
            return;
        }

        try {
            // The session file holds a previous start time, and close and a saved report delete
            // it, so a non-empty value points to an earlier session that ended neither way.
            String value = CrashReport.tail(session(), 128).trim();
            if (!value.isEmpty()) {
                started = Long.parseLong(value);
                // report(false) stays silent unless fault text or a matching exit record exists;
                // when it does show a dialog the game is not launched.
                if (report(false)) {
                    return;
                }
            }
            // A new session starts here: its start time is stored and the fault file is emptied so
            // an old fault is not reported again.
            started = System.currentTimeMillis();
            CrashReport.write(session(), Long.toString(started));
            CrashReport.write(new File(userData(), "ut3-crash.txt"), "");
        } catch (IOException | NumberFormatException storage) {
            Log.e("UT3", "crash monitor storage", storage);
            started = System.currentTimeMillis();
        }

        Intent game = new Intent(this, GameActivity.class);
        if (getIntent().getExtras() != null) {
            game.putExtras(getIntent().getExtras());
        }
        game.putExtra("crash.watched", true);
        // Request code 1 is the only one onActivityResult handles, and the caller's extras are
        // passed through unchanged.
        startActivityForResult(game, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("started", started);
        state.putBoolean("returned", returned);
        state.putInt("exitCode", exitCode);
        state.putBoolean("shown", shown);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) {
            return;
        }
        returned = true;
        exitCode = data != null ? data.getIntExtra("crash.exitCode", 0) : 0;
        // Only RESULT_OK together with exit code 0 counts as a normal end; everything else goes
        // through report.
        if (resultCode == RESULT_OK && exitCode == 0) {
            close();
            return;
        }
        // The isFinishing check keeps the delayed check from acting after the activity has already
        // been closed; if report finds nothing to show, the session ends as normal.
        new Handler().postDelayed(() -> {
            if (!isFinishing() && !report(true)) {
                close();
            }
        }, 600);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the check on resume when a result has arrived but no report is showing; the
        // shown flag and isFinishing keep this and the onActivityResult check from both acting.
        if (returned && !shown) {
            new Handler().postDelayed(() -> {
                if (!isFinishing() && !shown && !report(true)) {
                    close();
                }
            }, 650);
        }
    }

    /**
     * Asks for up to 16 recorded exits of any pid and returns the first whose process name equals
     * the package, i.e. the main process, and whose time is not before started; null when none
     * matches.
     */
    private ApplicationExitInfo exitInfo() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(getPackageName(), 0, 16)) {
            if (getPackageName().equals(info.getProcessName()) && info.getTimestamp() >= started) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns true when a dialog is or was shown and false when the session counts as clean, which
     * callers answer by closing or by launching the game; unexpected is true after an abnormal
     * return and false for the startup check.
     */
    private boolean report(boolean unexpected) {
        if (shown) {
            return true;
        }
        try {
            String fault = CrashReport.tail(new File(userData(), "ut3-crash.txt"), 8192).trim();
            ApplicationExitInfo exit = exitInfo();
            // CrashReport.clean decides first: when it accepts the fault text no report is made,
            // whatever the exit record says.
            if (CrashReport.clean(fault)) {
                return false;
            }
            // && binds tighter than ||, so the status 0 requirement applies only to
            // REASON_EXIT_SELF; the four user and package reasons count as expected with any
            // status.
            boolean expectedStop = exit != null && (exit.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
                    || exit.getReason() == ApplicationExitInfo.REASON_USER_STOPPED
                    || exit.getReason() == ApplicationExitInfo.REASON_PACKAGE_UPDATED
                    || exit.getReason() == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                    || exit.getReason() == ApplicationExitInfo.REASON_EXIT_SELF
                    && exit.getStatus() == 0);
            // An expected stop is clean only when the game also left no fault text and no exit
            // code.
            if (expectedStop && fault.isEmpty() && exitCode == 0) {
                return false;
            }
            // At startup, a leftover session without fault text and without an exit record since
            // its start is not treated as a crash.
            if (!unexpected && fault.isEmpty() && exit == null) {
                return false;
            }

            // The summary falls back in order to the game's exit code, the Android exit reason,
            // then a generic message.
            if (fault.isEmpty()) {
                if (exitCode != 0) {
                    fault = "Game exited with code " + exitCode;
                } else if (exit != null) {
                    fault = CrashReport.exitReason(exit.getReason(), exit.getStatus(),
                            exit.getDescription(), say("en", "ru").equals("ru"));
                } else {
                    fault = say("Game process stopped unexpectedly", "Процесс игры неожиданно завершился");
                }
            }
            String summary = fault + (exit != null
                    ? "\nAndroid exit reason: " + exit.getReason() + ", status: " + exit.getStatus() : "");
            StringBuilder text = new StringBuilder()
                    .append("Unreal Tournament 3 crash report\nTime: ").append(Instant.now())
                    .append("\nVersion: ").append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                    .append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                    .append("\nRenderer: ").append(getIntent().getStringExtra("renderer"))
                    .append("\n\n").append(summary);
            if (exit != null) {
                text.append("\nLast PSS (KiB): ").append(exit.getPss())
                        .append("\nLast RSS (KiB): ").append(exit.getRss());
            }
            // Each log is read with a limit of 65536 passed to CrashReport.tail; a read error is
            // written into the report instead of aborting it.
            for (String log : new String[]{"ut3.log",
                    "Documents/My Games/Unreal Tournament 3/UTGame/Logs/Launch.log"}) {
                text.append("\n\n--- ").append(log).append(" (tail) ---\n");
                try {
                    text.append(CrashReport.tail(new File(userData(), log), 65536));
                } catch (IOException error) {
                    text.append(error);
                }
            }

            File report = new File(userData(), "crashes/ut3-" + System.currentTimeMillis() + ".txt");
            if (exit != null) {
                try (InputStream trace = exit.getTraceInputStream()) {
                    if (trace != null) {
                        // Native crash traces on Android 12 and later are protobuf tombstones, so
                        // they are copied beside the report as a binary file rather than read as
                        // text; all other traces go into the report as UTF-8 text.
                        if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            File tombstone = new File(report.getPath() + ".tombstone.pb");
                            if (!tombstone.getParentFile().isDirectory() && !tombstone.getParentFile().mkdirs()) {
                                throw new IOException("Cannot create tombstone directory");
                            }
                            Files.copy(trace, tombstone.toPath());
                            text.append("\n\nAndroid native tombstone (protobuf): ").append(tombstone.getAbsolutePath());
                        } else {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];
                            // The min keeps the total at 131072 bytes; with 130000 bytes already
                            // buffered, only 1072 more are requested.
                            while (bytes.size() < 131072) {
                                int count = trace.read(chunk, 0, Math.min(chunk.length, 131072 - bytes.size()));
                                if (count < 0) {
                                    break;
                                }
                                bytes.write(chunk, 0, count);
                            }
                            text.append("\n\n--- Android trace ---\n")
                                    .append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException error) {
                    text.append("\nAndroid trace: ").append(error);
                }
            }

            String value = text.toString();
            CrashReport.write(report, value);
            // Deleting the session file marks this session as reported, so the next start does not
            // report it again.
            if (session().exists() && !session().delete()) {
                Log.w("UT3", "Cannot retire crash session");
            }
            // Set before the dialog opens so onSaveInstanceState carries it across recreation.
            shown = true;

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(say("The game crashed", "Игра завершилась с ошибкой"))
                    .setMessage(summary + "\n\n" + say("Report saved: ", "Отчёт сохранён: ")
                            + report.getAbsolutePath())
                    .setPositiveButton(say("Copy to clipboard", "Скопировать в буфер обмена"), null)
                    .setNegativeButton(say("Exit", "Выйти"), (ignored, choice) -> finishAndRemoveTask())
                    .setCancelable(false)
                    .create();
            // The copy button gets its click listener here rather than through setPositiveButton,
            // so copying does not dismiss the dialog and only Exit leaves it.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("UT3 crash report", value));
                        Toast.makeText(this, say("Report copied", "Отчёт скопирован"), Toast.LENGTH_SHORT).show();
                    }));
            dialog.show();
            return true;
        } catch (Exception error) {
            Log.e("UT3", "crash report", error);
            if (unexpected) {
                shown = true;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(say("The game crashed", "Игра завершилась с ошибкой"))
                        .setMessage(error.toString())
                        .setPositiveButton(say("Copy to clipboard", "Скопировать в буфер обмена"), null)
                        .setNegativeButton(say("Exit", "Выйти"), (ignored, choice) -> finishAndRemoveTask())
                        .setCancelable(false)
                        .create();
                dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(button -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("UT3 crash", error.toString()))));
                dialog.show();
            }
            return unexpected;
        }
    }

    /**
     * Deleting the session file first means the next start sees no unfinished session.
     */
    private void close() {
        if (session().exists() && !session().delete()) {
            Log.w("UT3", "Cannot retire crash session");
        }
        Launch.openLauncher(this, getIntent().getStringExtra("launcher.distribution"));
        finish();
    }
}
