/*
 * Runs the app inside one JUnit test under RobolectricTestRunner, so the app lives in
 * Robolectric's sandbox rather than a device process, and the exit code is 0 only if that test
 * passes.
 */
package org.ut3.port.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in the Robolectric host the way Android does, from the manifest's launcher
 * entry, prints what the screen shows and saves it as a PNG (target/screen.png).
 * <ul>
 * <li>no arguments: the launcher;
 * <li>{@code game [folder=DIR] [key=value ...]}: GameActivity with the launcher's intent and
 *     extras, on the game folder DIR, with all-files access allowed and a 1920x1080 display;
 * <li>{@code main CLASS [args ...]}: CLASS's main in the app's process, as the app's uid.
 * </ul>
 */
public final class Start {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader: the arguments cross as a property.
        System.setProperty("start.arguments", String.join("\n", args));
        Result result = new JUnitCore().run(App.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class App {
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            String joined = System.getProperty("start.arguments", "");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\n");
            if (args.length > 0 && args[0].equals("main")) {
                Method main = Class.forName(args[1]).getMethod("main", String[].class);
                main.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
                return;
            }
            Activity activity;
            if (args.length > 0 && args[0].equals("game")) {
                RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
                Intent intent = new Intent().setClassName(context, "org.ut3.port.GameActivity")
                        .putExtra("launcher.distribution", "game");
                for (String pair : Arrays.copyOfRange(args, 1, args.length)) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals("folder")) {
                        // As the launcher stores a chosen folder.
                        Properties choices = new Properties();
                        choices.setProperty("part.game.game", new File(kv[1]).getAbsolutePath());
                        File file = new File(context.getFilesDir(), "launcher/choices.properties");
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            choices.store(out, null);
                        }
                    } else {
                        intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                }
                Host.allowAllFiles(context);
                activity = Robolectric.buildActivity(Class.forName("org.ut3.port.GameActivity")
                        .asSubclass(Activity.class), intent).setup().get();
                Host.surface(activity, 1920, 1080);
            } else {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(context.getPackageName());
                List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(main, 0);
                // Only the first matching launcher entry is started, where a device would show
                // each one.
                String name = entries.get(0).activityInfo.name;
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                        main.setClassName(context, name)).setup().get();
            }
            Host.settle(context);
            // Robolectric's main looper does not advance time by itself, so two seconds are
            // advanced here between the two settles to let delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Host.settle(context);
            View root = activity.getWindow().getDecorView();
            for (String text : Host.texts(root)) System.out.println(text);
            File png = new File("target/screen.png");
            Host.screenshot(root, png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
            File log = new File(context.getExternalFilesDir(null), "userdata/ut3.log");
            if (log.isFile()) {
                System.out.println("Engine log (" + log + "):");
                System.out.print(new String(java.nio.file.Files.readAllBytes(log.toPath())));
            }
        }
    }
}
