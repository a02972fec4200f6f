/*
 * Runs one long transfer at a time on its own thread and keeps the process alive for it in the
 * background. start() claims the single process-wide slot in current, starts the worker thread,
 * then asks for WorkService. The service promotes itself to the foreground, takes a partial wake
 * lock and polls the shared Job once a second on the main thread. From the Job's volatile progress
 * fields it refreshes a notification, then stops itself after posting a completion notice once the
 * job finishes.
 */
package org.ut3.port.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

/**
 * Long transfers that must outlive the window that asked for them. A {@link Job} runs on a
 * process-wide worker thread; a foreground service keeps the process alive once the launcher goes to
 * the background, and mirrors the job as a progress notification. Tapping that notification returns
 * to the launcher.
 */
final class Work {
    private Work() {
    }

    /** The transfer in progress, finished or not. */
    static volatile Job current;

    /** Start a job, unless another one is still running. */
    static boolean start(Context context, Job job) {
        // Test and set happen under one lock, so two concurrent start() calls cannot both claim
        // the slot.
        synchronized (Work.class) {
            if (current != null && !current.finished) return false;
            current = job;
        }
        new Thread(job, "launcher-work").start();
        try {
            // If the system refuses the service start, the worker thread already started keeps
            // running, but without a notification or wake lock; start() still reports true.
            context.startForegroundService(new Intent(context, WorkService.class));
        } catch (RuntimeException e) {
            Log.w("Launcher", "work service: " + e);
        }
        return true;
    }

    /** Report a worker-thread failure; falls back to stderr when logging itself throws. */
    static void warn(String message, Throwable thrown) {
        try {
            // Falls back to stderr when Log.w throws a RuntimeException.
            Log.w("Launcher", message, thrown);
        } catch (RuntimeException ignored) {
            System.err.println(message);
        }
    }

    static boolean busy() {
        Job job = current;
        return job != null && !job.finished;
    }

    /** One long transfer. The fields are what the progress line shows; volatile for other threads. */
    abstract static class Job implements Runnable {
        /**
         * Wall-clock time when the job was constructed, not when run() began.
         */
        final long started = System.currentTimeMillis();
        /**
         * Each job has its own meter, so speed smoothing never carries over from an earlier
         * transfer.
         */
        final WorkProgress meter = new WorkProgress();
        /**
         * Compared with Texts.TEXTURES in progressText() to label the item count as textures
         * rather than files.
         */
        final int section;
        /** Heading for the notification. */
        final String title;
        final File target;
        /**
         * Set from other threads; it only takes effect where work() calls check().
         */
        volatile boolean cancelled;
        volatile Failure failure;
        /**
         * Work finished: set true in {@link #run}'s finally on every exit path, including a
         * runtime error or an Error.
         */
        volatile boolean finished;
        /**
         * Byte counters; total <= 0 means the size is unknown.
         */
        volatile long done;
        volatile long total;
        volatile String file = "";
        volatile long itemsDone;
        volatile long itemsTotal;

        Job(int section, String title, File target) {
            this.section = section;
            this.title = title;
            this.target = target;
        }

        Job(String title, File target) {
            // Jobs built without a section count their items as game files.
            this(Texts.GAME_FILES, title, target);
        }

        /** Throw when the job was cancelled. */
        void check() throws Failure {
            if (cancelled) throw new Failure(Failure.CANCELLED, null);
        }

        /** The work itself. Runs on the worker thread; reports through the progress fields. */
        abstract void work() throws Exception;

        @Override
        public final void run() {
            try {
                work();
            } catch (Throwable e) {
                // A cancellation is recorded as a failure like any other but is not logged.
                failure = Failure.of(e);
                if (failure.code != Failure.CANCELLED)
                    Work.warn(title + ": " + e, e);
            } finally {
                // Written after failure, so a thread that reads finished as true also sees the
                // final failure value, since both fields are volatile.
                finished = true;
            }
        }

        /** Progress in thousandths for {@link Notification.Builder#setProgress}. */
        int permille() {
            // Example: done 250 of total 1000 gives 250; min caps an overshoot at 1000, and an
            // unknown total shows 0.
            return (int) (total > 0 ? Math.min(1000, done * 1000 / total) : 0);
        }

        /** Bytes, percentage, items, elapsed time and a smoothed speed plus remaining estimate. */
        String progressText(Context context) {
            return meter.describe(Texts.language(context), section == Texts.TEXTURES,
                    done, total, itemsDone, itemsTotal);
        }
    }

    /** Keeps the process foreground while a job runs, and turns the running job into a notification. */
    public static final class WorkService extends Service {
        private static final String CHANNEL = "work";
        /**
         * Same id as startForeground, so each notify(ONGOING) refreshes the foreground
         * notification itself.
         */
        private static final int ONGOING = 1;
        /**
         * A separate id, so the completion notice survives stopForeground(STOP_FOREGROUND_REMOVE).
         */
        private static final int RESULT = 2;

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Poll loop on the main thread: one notification refresh per second until the job is gone
         * or finished, then shutdown.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                Job job = current;
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (job == null || job.finished) {
                    // Only a successful job finished while the window is hidden gets a result notice.
                    if (job != null && !LauncherActivity.visible && job.failure == null)
                        manager.notify(RESULT, notification(job, false));
                    if (wake != null) wake.release();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
                manager.notify(ONGOING, notification(job, true));
                // Reposts itself; the loop ends only through the return above or removeCallbacks.
                handler.postDelayed(this, 1000);
            }
        };
        private PowerManager.WakeLock wake;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The channel must exist before startForeground posts a notification on it.
            channel(this);
            // notification() accepts a null job, so the service can still enter the foreground if
            // current is cleared.
            startForeground(ONGOING, notification(Work.current, true),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            // Created once per service instance; not reference-counted, so one release frees it,
            // and the six-hour timeout bounds how long it can be held.
            if (wake == null) {
                wake = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "launcher:work");
                wake.setReferenceCounted(false);
                wake.acquire(6 * 3_600_000L);
            }
            // Removing first keeps a second onStartCommand from running two tick loops at once.
            handler.removeCallbacks(tick);
            handler.post(tick);
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(tick);
            // The tick loop may already have released the lock before the service is destroyed.
            if (wake != null && wake.isHeld()) wake.release();
            super.onDestroy();
        }

        static void channel(Context context) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Created only once; later calls leave an existing channel's name unchanged.
            if (manager.getNotificationChannel(CHANNEL) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        Spec.get(context).label, NotificationManager.IMPORTANCE_LOW));
        }

        private Notification notification(Job job, boolean running) {
            Intent intent = new Intent(this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // SINGLE_TOP reuses a launcher already on top instead of stacking a new one.
            PendingIntent open = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                    .setContentIntent(open).setOnlyAlertOnce(true)
                    .setSmallIcon(icon(this, running)).setOngoing(running);
            if (job == null) return builder.setContentTitle(Spec.get(this).label).build();
            builder.setContentTitle(job.title);
            if (running) {
                // progressText() spans two lines; they are joined for the one-line content text,
                // and the bar is indeterminate while total is unknown.
                builder.setContentText(job.progressText(this).replace('\n', ' '))
                        .setProgress(1000, job.permille(), job.total <= 0);
            } else {
                // The completion notice is dismissed when tapped.
                builder.setContentText(Texts.t(this, Texts.DONE)).setAutoCancel(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            return builder.build();
        }

        static int icon(Context context, boolean running) {
            // The drawable is looked up by name at runtime; 0 means the app ships no "ic_notify",
            // so the system download icons are used instead.
            int resource = context.getResources().getIdentifier("ic_notify",
                    "drawable", context.getPackageName());
            return resource != 0 ? resource
                    : running ? android.R.drawable.stat_sys_download
                    : android.R.drawable.stat_sys_download_done;
        }
    }
}
