/*
 * Draws a non-interactive FPS HUD. A main-thread tick every 50 ms pulls frame intervals from the
 * Source, recomputes the frame rate once per half-second window, rebuilds a 304x40 bar bitmap and
 * the min and max figures, then invalidates only the HUD area for onDraw. When a SystemInfo is
 * given, a background HandlerThread replaces the shared lines array once a second with label and
 * value rows that onDraw and width read. start and stop switch both loops; a start after stop
 * creates a fresh sampler thread.
 */
package org.ut3.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

// Read-only FPS HUD.
final class FpsOverlay extends View {
    interface Source {
        // Fills values with recent frame intervals in microseconds; returns the frame count
        long read(int[] values);
    }

    /**
     * Redraw period only; the rate text itself changes once per FpsCounter.UPDATE_US.
     */
    private static final long REDRAW_MS = 50;
    private static final float VALUE_X = 81f;

    /**
     * Every coordinate and text size in this class is in layout units multiplied by this.
     */
    private final float unit;
    private final Source source;
    private final SystemInfo system;
    private final int[] intervals = new int[FpsCounter.POINTS];
    /**
     * Row-major ARGB buffer, index row * POINTS + column, copied whole into graph.
     */
    private final int[] graphPixels = new int[FpsCounter.POINTS * 40];
    private final Bitmap graph = Bitmap.createBitmap(FpsCounter.POINTS, 40,
            Bitmap.Config.ARGB_8888);
    private final Rect graphSource = new Rect(0, 0, FpsCounter.POINTS, 40);
    private final RectF graphTarget = new RectF();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pixels = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HandlerThread sampler;
    /**
     * Written by start and stop on the main thread and read on the sampler thread.
     */
    private volatile Handler samplerHandler;
    /**
     * Rows of {label, value}, replaced whole by the sampler; empty until the first sample.
     */
    private volatile String[][] lines = {};
    private boolean running;
    /**
     * -1 means no baseline yet, so the next refresh only records one.
     */
    private long sampleFrames = -1;
    private long sampleUs;
    /**
     * Tenths of a millisecond over the current intervals.
     */
    private long min;
    private long max;
    private String frameRate = FpsCounter.frameRate(0, 0);

    FpsOverlay(Context context, float unit, Source source, SystemInfo system) {
        super(context);
        this.unit = unit;
        this.source = source;
        this.system = system;
        Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        fill.setTypeface(mono);
        outline.setTypeface(mono);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setColor(0xff000000);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Resetting the baseline means the first rate appears only after half a second of fresh
     * counts.
     */
    void start() {
        if (running) return;
        running = true;
        sampleFrames = -1;
        handler.post(tick);
        // System reads stay off the main thread
        if (system != null && sampler == null) {
            sampler = new HandlerThread("fps-counter");
            sampler.start();
            samplerHandler = new Handler(sampler.getLooper());
            samplerHandler.post(sampleSystem);
        }
    }

    /**
     * quitSafely drops the delayed sample still queued; lines keeps its last rows, so they stay on
     * screen.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
        if (sampler != null) {
            samplerHandler.removeCallbacks(sampleSystem);
            samplerHandler = null;
            sampler.quitSafely();
            sampler = null;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (running) handler.postDelayed(this, REDRAW_MS);
        }
    };

    // Last-good-value: a sample that throws keeps the rows it last produced on screen
    private final Runnable sampleSystem = new Runnable() {
        @Override
        public void run() {
            try {
                lines = system.sample();
            } catch (RuntimeException e) {
                Log.w("UT3", "FPS counter system lines: " + e);
            }
            // Read once, so stop() clearing the field between the check and the post cannot cause
            // a null call. A run left over from a stopped sampler does not post to a newer one.
            Handler current = samplerHandler;
            if (current != null && current.getLooper() == Looper.myLooper()) current.postDelayed(this, 1000);
        }
    };

    private void refresh() {
        // Microseconds, matching the unit of UPDATE_US and the intervals.
        long now = SystemClock.elapsedRealtimeNanos() / 1000;
        long frames = source.read(intervals);
        // A count below the baseline resets it instead of giving a negative rate; otherwise, for
        // example, 1000 to 1030 frames over 500000 us yields "60.0".
        if (sampleFrames < 0 || frames < sampleFrames) {
            sampleFrames = frames;
            sampleUs = now;
        } else if (now - sampleUs >= FpsCounter.UPDATE_US) {
            frameRate = FpsCounter.frameRate(frames - sampleFrames, now - sampleUs);
            sampleFrames = frames;
            sampleUs = now;
        }

        long newMin = Long.MAX_VALUE;
        long newMax = 0;
        int top = 40;
        for (int i = 0; i < FpsCounter.POINTS; i++) {
            int microseconds = intervals[i];
            long tenths = FpsCounter.tenths(microseconds);
            newMin = Math.min(newMin, tenths);
            newMax = Math.max(newMax, tenths);
            // At least one row, so even the shortest interval leaves a visible pixel.
            int bar = Math.max(1,
                    Math.round(FpsCounter.height(microseconds) * top));
            int color = FpsCounter.color(microseconds);
            for (int row = 0; row < top; row++) {
                // Rows count from the top, so a bar of 12 fills rows 28 to 39; the rest are
                // cleared to transparent.
                graphPixels[row * FpsCounter.POINTS + i] = row >= top - bar ? color : 0;
            }
        }
        graph.setPixels(graphPixels, 0, FpsCounter.POINTS, 0, 0, FpsCounter.POINTS, top);
        min = newMin;
        max = newMax;
        // The area is 106 units tall plus 15 per system row, matching onDraw's layout.
        invalidate(0, 0, (int) Math.ceil(width() * unit),
                (int) Math.ceil((106 + 15 * lines.length) * unit));
    }

    private float width() {
        float width = 320f;
        // Each value character advances 9 units after VALUE_X, with 8-unit margins: a 30-character
        // value gives 367.
        for (String[] line : lines) width = Math.max(width, 8 + VALUE_X + line[1].length() * 9f + 8f);
        return width;
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        size *= unit;
        // Measuring runs only when the size changes; letter spacing is in ems, so 0.75 minus the
        // measured advance of "0" per em makes every character advance exactly 0.75 em.
        if (fill.getTextSize() != size) {
            fill.setTextSize(size);
            fill.setLetterSpacing(0);
            // Fixed advance of 0.75 em per character
            float spacing = .75f - fill.measureText("0") / size;
            fill.setLetterSpacing(spacing);
            outline.setTextSize(size);
            outline.setLetterSpacing(spacing);
            outline.setStrokeWidth(size * .12f);
        }
        fill.setColor(color);
        // The black stroke goes first so the fill is painted over its inner half.
        canvas.drawText(value, x * unit, y * unit, outline);
        canvas.drawText(value, x * unit, y * unit, fill);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        text(canvas, "FPS:", 8, 24, 16, FpsCounter.LABEL);
        text(canvas, frameRate, 68, 24, 16, FpsCounter.VALUE);
        graphTarget.set(8 * unit, 32 * unit, (8 + FpsCounter.POINTS) * unit, 72 * unit);
        canvas.drawBitmap(graph, graphSource, graphTarget, pixels);
        text(canvas, "min:", 8, 90, 12, FpsCounter.LABEL);
        text(canvas, FpsCounter.milliseconds(min), 53, 90, 12, FpsCounter.VALUE);
        text(canvas, "max:", 158, 90, 12, FpsCounter.LABEL);
        text(canvas, FpsCounter.milliseconds(max), 203, 90, 12, FpsCounter.VALUE);
        // The counter is raised before each row, so the first row's baseline is 109.
        float y = 94;
        for (String[] line : lines) {
            text(canvas, line[0], 8, y += 15, 12, FpsCounter.LABEL);
            text(canvas, line[1], 8 + VALUE_X, y, 12, FpsCounter.VALUE);
        }
    }
}
