package org.ut3.port.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Starts a distribution's port activity and keeps the per-launch records that the launcher and
 * the port activity read and write through {@link State}.
 */
public final class Launch {

    public static final String EXTRA_DISTRIBUTION = "launcher.distribution";
    public static final String EXTRA_PLAY = "launcher.play";
    public static final String EXTRA_RENDERER = "renderer";
    public static final String EXTRA_SKIP_INTRO = "skipIntro";

    private final Activity activity;
    private final Spec spec;
    private final Spec.Distribution distribution;
    private boolean reached;

    private Launch(Activity activity, Spec spec, Spec.Distribution distribution) {
        this.activity = activity;
        this.spec = spec;
        this.distribution = distribution;
    }

    /** The distribution this activity is running: from the intent, else by activity class, else the first. */
    public static Launch attach(Activity activity) {
        Spec spec = Spec.get(activity);
        // migrate before anything reads the files it rearranges
        migrate(activity, PortHooks.of(activity));
        String id = activity.getIntent().getStringExtra(EXTRA_DISTRIBUTION);
        // An id the spec does not know gives null here and falls through to the class match.
        Spec.Distribution distribution = id != null ? spec.distribution(id) : null;
        // no known distribution named: match this activity's class
        if (distribution == null) {
            for (Spec.Distribution d : spec.distributions) {
                if (d.activity.equals(activity.getClass().getName())) { distribution = d; break; }
            }
        }
        // The spec must list at least one distribution, or get(0) throws.
        if (distribution == null) distribution = spec.distributions.get(0);
        Launch launch = new Launch(activity, spec, distribution);
        // The variables are set in this process before attach returns, so they are in place for
        // native code that reads them afterwards.
        launch.environment();
        return launch;
    }

    public String distribution() { return distribution.id; }

    public String language() { return Texts.language(activity); }

    public String renderer() { return activity.getIntent().getStringExtra(EXTRA_RENDERER); }

    /** Where a part lives, or null for a part this distribution does not have. */
    public File folder(String part) {
        Spec.Part p = distribution.part(part);
        return p == null ? null : Install.folder(activity, spec, distribution, p);
    }

    /** The value of an option, or null for an unknown key. */
    public String option(String key) {
        for (Spec.Option option : spec.options) if (option.key.equals(key)) {
            return option(activity, option);
        }
        return null;
    }

    /** Stored values win; arm64-only options are "0" wherever the phone is 32-bit. */
    static String option(Context context, Spec.Option option) {
        // Checked before the stored choice, so a stored "1" never takes effect in a 32-bit
        // process.
        if (option.arm64Only && !android.os.Process.is64Bit()) return "0";
        String chosen = State.get(context, State.CHOICES, "option." + option.key, null);
        if (chosen != null) return chosen;
        // A threshold of zero or less means the option has a fixed default.
        if (option.defaultMinRamGiB <= 0) return option.value;
        ActivityManager activity = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without an ActivityManager totalMem stays 0, so any positive threshold yields "0".
        if (activity != null) activity.getMemoryInfo(info);
        return memoryDefault(option, info.totalMem);
    }

    static String memoryDefault(Spec.Option option, long total) {
        // The long literals keep the product out of int range: a 4 GiB threshold is 4294967296
        // bytes, past Integer.MAX_VALUE. A phone reporting 3.7 GiB against it gets "0".
        return total >= option.defaultMinRamGiB * 1024L * 1024L * 1024L ? "1" : "0";
    }

    public boolean skipIntro() {
        return "1".equals(State.get(activity, State.CHOICES, "intro." + distribution.id,
                                    distribution.introDefault ? "1" : "0"));
    }

    // --- what the native side reads ----------------------------------------------------------

    private void environment() {
        set("PORT_DISTRIBUTION", distribution.id);
        set("PORT_VERSION_NAME", Updates.installedName(activity));
        set("PORT_VERSION_CODE", Long.toString(Updates.installedCode(activity)));
        set("PORT_LANGUAGE", Texts.language(activity));
        String renderer = renderer();
        if (renderer != null) set("PORT_RENDERER", renderer);
        // PORT_SKIP_INTRO exists only for distributions with an intro and is absent otherwise.
        if (distribution.intro) set("PORT_SKIP_INTRO", skipIntro() ? "1" : "0");
        for (Spec.Part part : distribution.parts) {
            File folder = Install.folder(activity, spec, distribution, part);
            set("PORT_PART_" + part.id.toUpperCase(Locale.ROOT), folder.getAbsolutePath());
            // a part mounted from an archive: the native side gets an index path and an open fd
            String archive = Install.mount(activity, distribution, part);
            // An empty result means the part is not mounted from an archive, and no mount
            // variables are set for it.
            if (!archive.isEmpty()) {
                String key = part.id.toUpperCase(Locale.ROOT);
                set("PORT_MOUNT_" + key, new File(State.folder(activity),
                        "mount-" + distribution.id + "-" + part.id + ".zmi").getAbsolutePath());
                try {
                    // A content: URI opens through the content resolver; anything else is taken as
                    // a file path.
                    ParcelFileDescriptor fd = archive.startsWith("content:") ? activity
                            .getContentResolver().openFileDescriptor(android.net.Uri.parse(archive), "r")
                            : ParcelFileDescriptor.open(new File(archive), ParcelFileDescriptor.MODE_READ_ONLY);
                    // detached, so the fd stays open for the native side
                    if (fd != null) set("PORT_MOUNT_FD_" + key, Integer.toString(fd.detachFd()));
                } catch (IOException | RuntimeException e) {
                    android.util.Log.w("Launcher", "archive " + archive + ": " + e);
                }
            }
        }
        for (Spec.Option option : this.spec.options(renderer)) {
            set("PORT_OPTION_" + option.key.toUpperCase(Locale.ROOT), option(option.key));
        }
        File driver = TurnipDriver.chosen(activity);
        set("PORT_TURNIP_DRIVER", driver != null ? driver.getAbsolutePath() : "");
        Updates.Info update = Updates.available(activity);
        // Without an update the PORT_UPDATE_ variables are not set at all.
        if (update != null) {
            set("PORT_UPDATE_VERSION", update.versionName);
            set("PORT_UPDATE_PAGE", update.page);
        }
    }

    private static void set(String name, String value) {
        // Overwrite is true, so a value from an earlier attach in this process is replaced; null
        // becomes the empty string, and a failure is only logged.
        try { Os.setenv(name, value == null ? "" : value, true); }
        catch (ErrnoException e) { android.util.Log.w("Launcher", "setenv " + name + ": " + e); }
    }

    // --- launch records ----------------------------------------------------------------------

    /**
     * The first frame reached the screen: the run is recorded as reached, and an update not yet
     * noticed is shown once.
     */
    public void firstFrame(FrameLayout root) {
        // Only the first call on a Launch records the run and may show the banner.
        if (reached) return;
        reached = true;
        State.put(activity, State.launch(distribution.id), "reached", "1");

        Updates.Info update = Updates.available(activity);
        if (update != null && root != null) {
            String seen = State.get(activity, State.UPDATE, "noticed", "");
            // Keyed by versionCode, so the banner shows once per offered update; it is marked as
            // noticed before the banner is added.
            if (!seen.equals(Long.toString(update.versionCode))) {
                State.put(activity, State.UPDATE, "noticed", Long.toString(update.versionCode));
                banner(root, Texts.fmt(activity, Texts.UPDATE_BANNER, update.versionName));
            }
        }
    }

    /** A pill over the game, gone on touch or in seven seconds. */
    private void banner(FrameLayout root, String text) {
        // Sizes below are dp scaled by density: at density 2 the padding is 48 by 24 px and the
        // corner radius 28 px.
        float d = activity.getResources().getDisplayMetrics().density;
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(15f);
        int pad = Math.round(12 * d);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xD0141820);
        shape.setCornerRadius(14 * d);
        shape.setStroke(Math.round(d), 0x60FFFFFF);
        view.setBackground(shape);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        layout.topMargin = Math.round(24 * d);
        root.addView(view, layout);
        view.setOnClickListener(v -> root.removeView(view));
        // Posted on the main looper because views may only be changed on the UI thread. After a
        // touch has removed the pill, this still runs against a view that is no longer attached.
        new Handler(Looper.getMainLooper()).postDelayed(() -> root.removeView(view), 7000L);
    }

    /** Records why this launch failed. */
    public void failed(String cause) { recordFailure(State.folder(activity), distribution.id, cause); }

    /** The activity is up: clears the failure recorded for this distribution. */
    public void starting() {
        // Only the failure keys go; build, reached and exit stay.
        State.update(activity, State.launch(distribution.id), p -> {
            p.remove("failed"); p.remove("failedTime");
        });
    }

    static void recordFailure(File folder, String id, String cause) {
        // A null or blank cause is stored as "?"; newlines become spaces so the message stays on
        // one line, so " no GPU\nfound " becomes "no GPU found".
        String message = cause == null || cause.trim().isEmpty() ? "?" : cause.trim().replace('\n', ' ');
        // Takes a folder rather than a Context, so it can be called without an Activity.
        State.update(folder, State.launch(id), p -> {
            p.setProperty("failed", message);
            p.setProperty("failedTime", Long.toString(System.currentTimeMillis()));
        });
    }

    /**
     * The game ended: records the status and, on a clean exit, returns to the launcher and ends
     * this process.
     */
    public void exited(int status) {
        // Recorded first, because after killProcess below nothing else in this process runs.
        State.put(activity, State.launch(distribution.id), "exit", Integer.toString(status));
        // A non-zero status leaves this activity open and the launcher unopened.
        if (status != 0) return;
        openLauncher(activity, distribution.id);
        activity.finishAndRemoveTask();
        // Nothing after this runs; the launcher was already started in its own task.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The game is about to end: records the status and, on a clean exit, opens the launcher on
     * the next distribution to play, or on this one.
     */
    public void exiting(int status, String next) {
        State.put(activity, State.launch(distribution.id), "exit", Integer.toString(status));
        if (status != 0) return;
        // play is true only when a next distribution is named; otherwise the launcher just shows
        // this one.
        openLauncher(activity, next != null ? next : distribution.id, next != null);
    }

    public static void openLauncher(Activity activity, String distribution) {
        openLauncher(activity, distribution, false);
    }

    public static void openLauncher(Activity activity, String distribution, boolean play) {
        // NEW_TASK with CLEAR_TASK starts the launcher in a fresh task, clearing any activities
        // already in it.
        activity.startActivity(new Intent(activity, LauncherActivity.class)
                .putExtra("launcher.show", true).putExtra(EXTRA_DISTRIBUTION, distribution)
                .putExtra(EXTRA_PLAY, play)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** What can be started here: present and fully installed, in spec order. */
    public static List<String> ready(Context context) {
        Spec spec = Spec.get(context);
        List<String> ids = new ArrayList<>();
        for (Spec.Distribution d : spec.distributions) {
            // present is checked first, so Install.ready is only asked about distributions whose
            // activity exists.
            if (present(context, d) && Install.ready(context, spec, d)) ids.add(d.id);
        }
        return ids;
    }

    // --- adopting what another launcher left ---------------------------------------------------

    /** The choice keys that may be carried over from another launcher. */
    private static final Pattern ADOPTABLE =
            Pattern.compile("(part|option|intro|renderer)\\.[a-z0-9_.]+|last");

    /**
     * Copies the allowed choices that are not stored yet; what is already stored is never
     * overwritten.
     *
     * @return the keys adopted
     */
    public static List<String> adopt(Context context, Map<String, String> incoming) {
        return adopt(State.folder(context), incoming);
    }

    static List<String> adopt(File folder, Map<String, String> incoming) {
        List<String> adopted = new ArrayList<>();
        // With nothing to adopt, the choices file is not touched.
        if (incoming == null || incoming.isEmpty()) return adopted;
        State.update(folder, State.CHOICES, p -> {
            for (Map.Entry<String, String> e : incoming.entrySet()) {
                String key = e.getKey(), value = e.getValue();
                // Null keys, null values and keys outside ADOPTABLE are skipped.
                if (key == null || value == null || !ADOPTABLE.matcher(key).matches()) continue;
                // A choice already stored wins over the incoming one.
                if (p.containsKey(key)) continue;
                p.setProperty(key, value);
                adopted.add(key);
            }
        });
        return adopted;
    }

    // --- migration -------------------------------------------------------------------------------

    /** Whether the hooks' migration already ran in this process. */
    private static boolean migrated;

    /** Runs the hooks' migration once per process; a failure is logged and not retried. */
    static synchronized void migrate(Context context, PortHooks hooks) {
        // The flag is set before the call, so a migration that throws is not run again in this
        // process. The method is synchronized, so concurrent callers cannot run it twice.
        if (migrated) return;
        migrated = true;
        try { hooks.migrate(context); }
        catch (RuntimeException e) { android.util.Log.w("Launcher", "hooks migrate: " + e, e); }
    }

    // --- starting ----------------------------------------------------------------------------------

    static String build(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // version code and update time together identify the installed build
            return info.getLongVersionCode() + ":" + info.lastUpdateTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) { return ""; }
    }

    /** Whether the distribution's activity exists in this package. */
    static boolean present(Context context, Spec.Distribution distribution) {
        try {
            context.getPackageManager().getActivityInfo(
                    new android.content.ComponentName(context.getPackageName(), distribution.activity), 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) { return false; }
    }

    /** The failure recorded for a launch of this build that never reached its first frame, or null. */
    static String refusal(Context context, Spec.Distribution distribution) {
        return refusal(State.read(context, State.launch(distribution.id)), build(context));
    }

    static String refusal(java.util.Properties p, String build) {
        // A record from another build never refuses, so an update lifts a recorded failure.
        if (!build.equals(p.getProperty("build"))) return null;
        // Reaching the first frame outweighs a failure recorded in the same run.
        if ("1".equals(p.getProperty("reached"))) return null;
        String message = p.getProperty("failed", "");
        return message.isEmpty() ? null : message;
    }

    /** Records a fresh launch of this build, replacing the previous record. */
    static void recordStart(File folder, String id, String build, String amount) {
        State.update(folder, State.launch(id), p -> {
            // Cleared first, so reached, failed and exit from the previous run cannot carry into
            // this one.
            p.clear();
            p.setProperty("build", build);
            p.setProperty("started", "1");
            p.setProperty("time", Long.toString(System.currentTimeMillis()));
            // Stored even when empty; only null is left out.
            if (amount != null) p.setProperty("renderer", amount);
        });
    }

    /**
     * Records the launch, then starts the distribution's activity with the renderer and intro
     * choice; the hooks may add to the intent in {@link PortHooks#prepare}.
     */
    static void start(Activity from, Spec.Distribution distribution, String amount, PortHooks hooks) {
        // Checked before recording, so a missing activity leaves the previous launch record as it
        // was.
        if (!present(from, distribution)) {
            throw new android.content.ActivityNotFoundException(distribution.activity);
        }
        recordStart(State.folder(from), distribution.id, build(from), amount);
        State.put(from, State.CHOICES, "last", distribution.id);
        Intent intent = new Intent().setClassName(from.getPackageName(), distribution.activity)
                .putExtra(EXTRA_DISTRIBUTION, distribution.id);
        // An empty renderer is not passed, so renderer() returns null in the started activity.
        if (amount != null && !amount.isEmpty()) intent.putExtra(EXTRA_RENDERER, amount);
        // Same key and default as skipIntro(), so both sides read the same choice.
        if (distribution.intro) intent.putExtra(EXTRA_SKIP_INTRO,
                        "1".equals(State.get(from, State.CHOICES, "intro." + distribution.id,
                                            distribution.introDefault ? "1" : "0")));
        // The hooks run last and can replace any extra put above.
        hooks.prepare(from, distribution.id, intent);
        from.startActivity(intent);
    }

    // --- a running distribution --------------------------------------------------------------------

    /**
     * Whether the distribution has a task open. When its process is known and not alive, it is not
     * running, whatever the task list says.
     */
    static boolean running(Context context, Spec.Distribution distribution) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            String process = process(context, distribution);
            // A process that is known but not alive means not running, even if recents still hold
            // the task.
            if (process != null && !alive(am, process)) return false;
            // getAppTasks lists only this app's own tasks.
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                // A match on either the base or the top activity counts.
                if ((info.baseActivity != null && distribution.activity.equals(info.baseActivity.getClassName()))
                        || (info.topActivity != null && distribution.activity.equals(info.topActivity.getClassName()))) {
                    return true;
                }
            }
        } catch (RuntimeException e) { android.util.Log.w("Launcher", "tasks: " + e); }
        return false;
    }

    static String process(Context context, Spec.Distribution distribution) {
        try {
            return context.getPackageManager()
                    .getActivityInfo(new android.content.ComponentName(context.getPackageName(), distribution.activity), 0)
                    .processName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) { return null; }
    }

    static boolean alive(ActivityManager am, String process) {
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) for (ActivityManager.RunningAppProcessInfo info : list) {
            if (process.equals(info.processName)) return true;
        }
        return false;
    }

    /** Brings the distribution's task to the front, if there is one. */
    static void resume(Activity from, Spec.Distribution distribution) {
        // Unlike running(), the process is not checked and exceptions are not caught.
        for (ActivityManager.AppTask task : ((ActivityManager)from.getSystemService(
                Context.ACTIVITY_SERVICE)).getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if ((info.baseActivity != null && distribution.activity.equals(info.baseActivity.getClassName()))
                    || (info.topActivity != null && distribution.activity.equals(info.topActivity.getClassName()))) {
                task.moveToFront();
                return;
            }
        }
    }

    /**
     * How the last run ended, if the system ended it: low memory, crash or ANR, with the system's
     * description. Only exits since the recorded start are looked at, and the launcher's own
     * process is skipped.
     */
    static String lastExit(Context context, Spec.Distribution distribution) {
        // Without a record the start is 0, so every listed exit is considered.
        long start = State.getLong(State.read(context, State.launch(distribution.id)), "time", 0L);
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // At most the 8 most recent exits are read, newest first, so the first one older than
            // the start ends the search.
            for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8)) {
                if (exit.getTimestamp() < start) return null; // older than this run
                // Processes whose name ends in ":launcher" are skipped.
                if (exit.getProcessName() != null && exit.getProcessName().endsWith(":launcher")) continue;
                String reason = switch (exit.getReason()) {
                    case ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory";
                    case ApplicationExitInfo.REASON_ANR -> "ANR";
                    case ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE
                            -> "crash";
                    // Other reasons, a clean exit among them, are passed over, so an older crash
                    // after the start can still be reported.
                    default -> null;
                };
                if (reason != null) {
                    return reason + (exit.getDescription() != null ? ": " + exit.getDescription() : "");
                }
            }
        } catch (RuntimeException e) { android.util.Log.w("Launcher", "exit reasons: " + e); }
        return null;
    }
}
