/*
 * Helpers that drive Robolectric shadows by hand to do what a device does on its own: granting
 * access, supplying the surface, running started services, and reading the views.
 */
package org.ut3.port.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the device does for the app under the Robolectric host: its display, its grants. */
public final class Host {
    private Host() {
    }

    /** The player allows access to all files, as the system screen would record it. */
    public static void allowAllFiles(Context context) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The display gives the activity's SurfaceView its surface at this size. */
    public static void surface(Activity activity, int width, int height) {
        SurfaceView view = find(activity.getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are fired by hand because the fake holder never creates a surface itself;
        // created runs before changed, which is the order Android uses.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /**
     * Runs the services the app started, as the system would, then waits for the app's worker
     * threads and the main looper to settle.
     */
    public static void settle(Context context) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        for (int round = 0; round < 50 && System.currentTimeMillis() < deadline; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls, so each round runs one recorded service
            // through create and startCommand, for at most 50 rounds or 20 seconds.
            Intent started = shadowOf((Application) context.getApplicationContext()).getNextStartedService();
            if (started != null) {
                try {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                            .asSubclass(Service.class);
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            boolean waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                if (thread.isAlive() && (name.startsWith("launcher-") || name.equals("vulkan-probe"))) {
                    thread.join(Math.max(1, deadline - System.currentTimeMillis()));
                    waited = true;
                }
            }
            if (!waited) break;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees, top to bottom. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the window into a PNG. */
    public static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
