/*
 * Draws fixed icon glyphs onto an Android Canvas, chosen by an integer kind code. draw checks the
 * kind and size, saves the paint's style, stroke and color settings, and maps a 24-by-24 design
 * grid so that its middle lands on the given center. It then dispatches to a per-icon helper,
 * which strokes or fills shapes in grid units, and finally restores both canvas and paint. All
 * helpers share one static Path and RectF that are created lazily and reset before each use, so
 * calls from more than one thread at once would share that scratch state.
 */
package org.ut3.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Vector glyphs for control-strip buttons and permanent touch-control labels.
 */
final class TouchIcons {
    private TouchIcons() {}

    /**
     * Kind codes run without gaps from FIRE to UNDEPLOY, and draw rejects any value outside that
     * range, so a new kind past UNDEPLOY also needs the range check in draw widened.
     */
    static final int FIRE = 1;
    static final int ALT = 2;
    static final int JUMP = 3;
    static final int DUCK = 4;
    static final int USE = 5;
    static final int EXIT = 6;
    static final int UP = 7;
    static final int DOWN = 8;
    static final int BRAKE = 9;
    static final int WEAPON = 10;
    static final int SEATS = 11;
    static final int BOARD = 12;
    static final int MORE = 13;
    static final int PAUSE = 14;
    static final int SCORES = 15;
    static final int MAP = 16;
    static final int ORDERS = 17;
    static final int BEST = 18;
    static final int FEIGN = 19;
    static final int TAUNT = 20;
    static final int TITAN = 21;
    static final int HORN = 22;
    static final int SETTINGS = 23;
    static final int KEYBOARD = 24;
    static final int CLOSE = 25;
    static final int BACK = 26;
    static final int PLAY = 27;
    static final int MENU = 28;
    static final int DONE = 29;
    static final int RESET = 30;
    static final int DEPLOY = 31;
    static final int UNDEPLOY = 32;

    /**
     * The dark button fill, also the band color in bullet.
     */
    static final int BUTTON_RGB = 0x12161C;

    /**
     * Scratch geometry reused by every helper, with oval serving as the bounds for ovals, arcs and
     * rounded rectangles; both are created on the first accepted draw call, so helpers may only
     * run from inside draw.
     */
    private static Path path;
    private static RectF oval;

    /**
     * Returns false and leaves canvas and paint untouched for an unknown kind or a size that is
     * not positive; otherwise it draws the glyph filling a size-by-size square around the center
     * and returns true.
     */
    static boolean draw(Canvas canvas, Paint paint, int kind, float centerX,
            float centerY, float size, int color) {
        // Written as !(size > 0) so that a NaN size is rejected along with zero and negative
        // sizes.
        if (kind < FIRE || kind > UNDEPLOY || !(size > 0)) {
            return false;
        }
        if (path == null) {
            path = new Path();
            oval = new RectF();
        }
        // Helpers change style, width, cap, join and color, so these five are captured here and
        // put back after drawing; any other paint setting a helper changed would not be restored.
        Paint.Style oldStyle = paint.getStyle();
        float oldWidth = paint.getStrokeWidth();
        Paint.Cap oldCap = paint.getStrokeCap();
        Paint.Join oldJoin = paint.getStrokeJoin();
        int oldColor = paint.getColor();
        // Example: size 48 gives scale 2, the translate moves the origin to (centerX - 24, centerY
        // - 24), and grid point (12, 12) lands exactly on the center.
        float scale = size / 24f;

        // The save is matched by the restore after the switch, so the translate and scale never
        // leak into the caller's canvas.
        canvas.save();
        canvas.translate(centerX - scale * 12f, centerY - scale * 12f);
        canvas.scale(scale, scale);
        paint.setColor(color);
        // The width is in grid units and scales with the icon, so at size 48 strokes are 4 pixels
        // wide.
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Every case starts in STROKE style; once a helper calls fill, later shapes in that case
        // are filled, so outlines must come before fill unless the helper sets STROKE again.
        switch (kind) {
            case FIRE: bullet(canvas, paint); break;
            case ALT: crosshair(canvas, paint); break;
            case JUMP:
                arrowUp(canvas, paint, 12f, 18f, 4f);
                line(canvas, paint, 5f, 21.5f, 19f, 21.5f);
                break;
            case DUCK:
                arrowDown(canvas, paint, 12f, 2.5f, 15f);
                line(canvas, paint, 5f, 21f, 19f, 21f);
                break;
            case USE: hand(canvas, paint); break;
            case EXIT: exit(canvas, paint); break;
            case UP:
                chevron(canvas, paint, 12f, 6f, true);
                chevron(canvas, paint, 12f, 13f, true);
                break;
            case DOWN:
                chevron(canvas, paint, 12f, 11f, false);
                chevron(canvas, paint, 12f, 18f, false);
                break;
            case BRAKE: brake(canvas, paint); break;
            case WEAPON: rifle(canvas, paint); break;
            case SEATS: seats(canvas, paint); break;
            case BOARD: board(canvas, paint); break;
            case MORE:
                fill(paint);
                // Dot centers fall at x 5.5, 12 and 18.5, symmetric about the grid middle.
                for (int i = 0; i < 3; ++i) canvas.drawCircle(5.5f + i * 6.5f, 12f, 2.2f, paint);
                break;
            case PAUSE:
                fill(paint);
                canvas.drawRect(6.5f, 5f, 10f, 19f, paint);
                canvas.drawRect(14f, 5f, 17.5f, 19f, paint);
                break;
            case SCORES: podium(canvas, paint); break;
            case MAP: map(canvas, paint); break;
            case ORDERS: flag(canvas, paint); break;
            case BEST: star(canvas, paint); break;
            case FEIGN: skull(canvas, paint); break;
            case TAUNT: taunt(canvas, paint); break;
            case TITAN: crown(canvas, paint); break;
            case HORN: horn(canvas, paint); break;
            case SETTINGS: gear(canvas, paint); break;
            case KEYBOARD: keyboard(canvas, paint); break;
            case CLOSE:
                line(canvas, paint, 6f, 6f, 18f, 18f);
                line(canvas, paint, 18f, 6f, 6f, 18f);
                break;
            case BACK: arrowLeft(canvas, paint); break;
            case PLAY:
                fill(paint);
                path.reset();
                path.moveTo(7f, 4.5f);
                path.lineTo(19.5f, 12f);
                path.lineTo(7f, 19.5f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case MENU:
                for (int i = 0; i < 3; ++i) {
                    // The three bars sit at y 6.5, 12 and 17.5, centered on the middle row.
                    float y = 6.5f + i * 5.5f;
                    line(canvas, paint, 4.5f, y, 19.5f, y);
                }
                break;
            case DONE: check(canvas, paint); break;
            case RESET: reset(canvas, paint); break;
            case DEPLOY:
                arrowDown(canvas, paint, 12f, 2.5f, 11f);
                line(canvas, paint, 12f, 14f, 5f, 20f);
                line(canvas, paint, 12f, 14f, 19f, 20f);
                line(canvas, paint, 3f, 21.5f, 21f, 21.5f);
                break;
            case UNDEPLOY:
                arrowUp(canvas, paint, 12f, 13f, 2.5f);
                line(canvas, paint, 12f, 16f, 9.5f, 21.5f);
                line(canvas, paint, 12f, 16f, 14.5f, 21.5f);
                break;
            default: break;
        }
        // The canvas is restored before the paint so the transform is gone whatever the helper did
        // to the paint.
        canvas.restore();
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldWidth);
        paint.setStrokeCap(oldCap);
        paint.setStrokeJoin(oldJoin);
        paint.setColor(oldColor);
        return true;
    }

    /**
     * FILL stays in force until a helper sets STROKE again or draw restores the saved style.
     */
    private static void fill(Paint paint) { paint.setStyle(Paint.Style.FILL); }

    private static void line(Canvas canvas, Paint paint, float ax, float ay, float bx, float by) {
        canvas.drawLine(ax, ay, bx, by, paint);
    }

    /**
     * A filled round-nosed casing from y 2 to 21, crossed by a dark band at y 16.5.
     */
    private static void bullet(Canvas canvas, Paint paint) {
        fill(paint);
        path.reset();
        path.moveTo(8.5f, 21f);
        path.lineTo(8.5f, 10.5f);
        path.cubicTo(8.5f, 6.5f, 10f, 3.5f, 12f, 2f);
        path.cubicTo(14f, 3.5f, 15.5f, 6.5f, 15.5f, 10.5f);
        path.lineTo(15.5f, 21f);
        path.close();
        canvas.drawPath(path, paint);
        // Reads the color draw set, so it can be put back after the band.
        int color = paint.getColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        // Keep the caller's alpha, swap in the dark band color.
        paint.setColor((color & 0xFF000000) | BUTTON_RGB);
        canvas.drawLine(8.5f, 16.5f, 15.5f, 16.5f, paint);
        // Restores the icon color and default width; the style is left as STROKE, which draw
        // resets later anyway.
        paint.setColor(color);
        paint.setStrokeWidth(2f);
    }

    /**
     * The ring spans 5 to 19 on each axis, and each tick ends at 6 or starts at 18, so the four
     * ticks overlap the ring by one unit and join it before the filled center dot is drawn.
     */
    private static void crosshair(Canvas canvas, Paint paint) {
        canvas.drawCircle(12f, 12f, 7f, paint);
        line(canvas, paint, 12f, 1.5f, 12f, 6f);
        line(canvas, paint, 12f, 18f, 12f, 22.5f);
        line(canvas, paint, 1.5f, 12f, 6f, 12f);
        line(canvas, paint, 18f, 12f, 22.5f, 12f);
        fill(paint);
        canvas.drawCircle(12f, 12f, 1.8f, paint);
    }

    /**
     * top is the tail end and head the tip, so top must be greater than head; JUMP passes top 18
     * and head 4, giving wings at y 10 and x 6 and 18.
     */
    private static void arrowUp(Canvas canvas, Paint paint, float x, float top, float head) {
        line(canvas, paint, x, top, x, head);
        path.reset();
        path.moveTo(x - 6f, head + 6f);
        path.lineTo(x, head);
        path.lineTo(x + 6f, head + 6f);
        canvas.drawPath(path, paint);
    }

    /**
     * Mirror of arrowUp, with the tip at head and the wings 6 units above it; SEATS passes top 4
     * and head 20, so its wings sit at y 14.
     */
    private static void arrowDown(Canvas canvas, Paint paint, float x, float top, float head) {
        line(canvas, paint, x, top, x, head);
        path.reset();
        path.moveTo(x - 6f, head - 6f);
        path.lineTo(x, head);
        path.lineTo(x + 6f, head - 6f);
        canvas.drawPath(path, paint);
    }

    /**
     * Each chevron is 14 units wide and 6 tall with its tip at y; UP draws tips at 6 and 13, so
     * the two shapes nest 7 units apart, and the thicker 2.4 width is reset to 2 afterwards.
     */
    private static void chevron(Canvas canvas, Paint paint, float cx, float y, boolean up) {
        paint.setStrokeWidth(2.4f);
        path.reset();
        if (up) {
            path.moveTo(cx - 7f, y + 6f);
            path.lineTo(cx, y);
            path.lineTo(cx + 7f, y + 6f);
        } else {
            path.moveTo(cx - 7f, y - 6f);
            path.lineTo(cx, y);
            path.lineTo(cx + 7f, y - 6f);
        }
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(2f);
    }

    /**
     * The shaft runs from x 20 to the tip at x 5, where the two head strokes meet.
     */
    private static void arrowLeft(Canvas canvas, Paint paint) {
        line(canvas, paint, 20f, 12f, 5f, 12f);
        path.reset();
        path.moveTo(11f, 6f);
        path.lineTo(5f, 12f);
        path.lineTo(11f, 18f);
        canvas.drawPath(path, paint);
    }

    /**
     * Fingers and thumb are stroked at width 2.6 before the switch to fill, and the filled palm
     * starting at y 11.5 covers their lower ends.
     */
    private static void hand(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(2.6f);
        line(canvas, paint, 9f, 13f, 9f, 5.5f);
        line(canvas, paint, 12.2f, 13f, 12.2f, 3.5f);
        line(canvas, paint, 15.4f, 13f, 15.4f, 4.5f);
        line(canvas, paint, 18.4f, 14f, 18.4f, 7.5f);
        line(canvas, paint, 8.5f, 16.5f, 4.5f, 12f);
        paint.setStrokeWidth(2f);
        fill(paint);
        oval.set(7.5f, 11.5f, 19.8f, 22f);
        canvas.drawRoundRect(oval, 4.5f, 4.5f, paint);
    }

    /**
     * The door bracket leaves its right side open between y 7 and 17, and the arrow from x 9 to 21
     * passes through that gap.
     */
    private static void exit(Canvas canvas, Paint paint) {
        path.reset();
        path.moveTo(13f, 7f); path.lineTo(13f, 3.5f); path.lineTo(4f, 3.5f);
        path.lineTo(4f, 20.5f); path.lineTo(13f, 20.5f); path.lineTo(13f, 17f);
        canvas.drawPath(path, paint);
        line(canvas, paint, 9f, 12f, 21f, 12f);
        path.reset();
        path.moveTo(17f, 8f); path.lineTo(21f, 12f); path.lineTo(17f, 16f);
        canvas.drawPath(path, paint);
    }

    /**
     * A ring of radius 6 with an exclamation mark, flanked by two 90-degree arcs of radius 10.
     */
    private static void brake(Canvas canvas, Paint paint) {
        canvas.drawCircle(12f, 12f, 6f, paint);
        oval.set(2f, 2f, 22f, 22f);
        // Angles run clockwise from the positive x axis because y grows downward, so 135 to 225
        // degrees is the left arc and -45 to 45 the right arc.
        canvas.drawArc(oval, 135f, 90f, false, paint);
        canvas.drawArc(oval, -45f, 90f, false, paint);
        line(canvas, paint, 12f, 8.5f, 12f, 12.5f);
        fill(paint);
        canvas.drawCircle(12f, 15.3f, 1.1f, paint);
    }

    /**
     * Filled body, barrel, grip and magazine; STROKE is set again explicitly because fill left
     * FILL active for the sight line at y 6.2.
     */
    private static void rifle(Canvas canvas, Paint paint) {
        fill(paint);
        oval.set(2f, 8.5f, 16.5f, 13.5f);
        canvas.drawRoundRect(oval, 1.6f, 1.6f, paint);
        canvas.drawRect(16f, 9.6f, 22f, 11.6f, paint);
        path.reset();
        path.moveTo(5f, 13f); path.lineTo(3.8f, 19f); path.lineTo(7.4f, 19f);
        path.lineTo(8.6f, 13f); path.close();
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(10.6f, 13f); path.lineTo(11.4f, 18.5f); path.lineTo(14f, 18f);
        path.lineTo(13.6f, 13f); path.close();
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f);
        line(canvas, paint, 6f, 6.2f, 13f, 6.2f);
        paint.setStrokeWidth(2f);
    }

    private static void seats(Canvas canvas, Paint paint) {
        arrowUp(canvas, paint, 8f, 20f, 4f);
        arrowDown(canvas, paint, 16f, 4f, 20f);
    }

    /**
     * A filled deck at y 10.5 to 14.5, dashed lines below it at widths 1.8, and an upward arrow
     * above drawn back at width 2.
     */
    private static void board(Canvas canvas, Paint paint) {
        fill(paint);
        oval.set(2f, 10.5f, 22f, 14.5f);
        canvas.drawRoundRect(oval, 2f, 2f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
        line(canvas, paint, 4.5f, 18.5f, 8f, 18.5f);
        line(canvas, paint, 10.3f, 18.5f, 13.7f, 18.5f);
        line(canvas, paint, 16f, 18.5f, 19.5f, 18.5f);
        line(canvas, paint, 7f, 21.5f, 9.5f, 21.5f);
        line(canvas, paint, 14.5f, 21.5f, 17f, 21.5f);
        paint.setStrokeWidth(2f);
        line(canvas, paint, 12f, 3.5f, 12f, 8f);
        path.reset(); path.moveTo(9f, 6f); path.lineTo(12f, 3f); path.lineTo(15f, 6f);
        canvas.drawPath(path, paint);
    }

    /**
     * The stepped outline makes the middle block tallest, and the two inner dividers split it into
     * three places; fill must precede the small star, which only draws its path.
     */
    private static void podium(Canvas canvas, Paint paint) {
        path.reset();
        path.moveTo(2.5f, 20.5f); path.lineTo(2.5f, 13.5f); path.lineTo(8.5f, 13.5f);
        path.lineTo(8.5f, 8f); path.lineTo(15.5f, 8f); path.lineTo(15.5f, 15.5f);
        path.lineTo(21.5f, 15.5f); path.lineTo(21.5f, 20.5f); path.close();
        canvas.drawPath(path, paint);
        line(canvas, paint, 8.5f, 13.5f, 8.5f, 20.5f);
        line(canvas, paint, 15.5f, 15.5f, 15.5f, 20.5f);
        fill(paint);
        star(canvas, paint, 12f, 3.4f, 2.6f);
    }

    private static void map(Canvas canvas, Paint paint) {
        path.reset();
        path.moveTo(3f, 6f); path.lineTo(9f, 3.5f); path.lineTo(15f, 6f);
        path.lineTo(21f, 3.5f); path.lineTo(21f, 18f); path.lineTo(15f, 20.5f);
        path.lineTo(9f, 18f); path.lineTo(3f, 20.5f); path.close();
        canvas.drawPath(path, paint);
        line(canvas, paint, 9f, 3.5f, 9f, 18f);
        line(canvas, paint, 15f, 6f, 15f, 20.5f);
    }

    private static void flag(Canvas canvas, Paint paint) {
        line(canvas, paint, 6f, 3f, 6f, 21.5f);
        fill(paint);
        path.reset();
        path.moveTo(6f, 4f); path.lineTo(19f, 4f); path.lineTo(15.5f, 8.5f);
        path.lineTo(19f, 13f); path.lineTo(6f, 13f); path.close();
        canvas.drawPath(path, paint);
    }

    private static void star(Canvas canvas, Paint paint) {
        // The glyph version fills a large star centered slightly below the middle, at y 12.5, to
        // balance its points.
        fill(paint); star(canvas, paint, 12f, 12.5f, 10f);
    }

    /**
     * Places ten vertices every 36 degrees, alternating between outer and 0.45 times outer,
     * starting straight up at -90 degrees. Example with outer 10 at (12, 12.5): the first point is
     * (12, 2.5), and the second, at -54 degrees with radius 4.5, is about (14.65, 8.86).
     */
    private static void star(Canvas canvas, Paint paint, float cx, float cy, float outer) {
        path.reset();
        for (int i = 0; i < 10; ++i) {
            double angle = -Math.PI * 0.5 + i * Math.PI / 5.0;
            float r = (i % 2 == 0) ? outer : outer * 0.45f;
            float x = cx + (float) Math.cos(angle) * r;
            float y = cy + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Cranium and jaw are outlines with a stroked seam down the jaw, then fill turns on for the
     * two solid eyes.
     */
    private static void skull(Canvas canvas, Paint paint) {
        oval.set(4.5f, 3f, 19.5f, 17f); canvas.drawOval(oval, paint);
        oval.set(8.5f, 15f, 15.5f, 21f); canvas.drawRoundRect(oval, 1.5f, 1.5f, paint);
        line(canvas, paint, 12f, 17.5f, 12f, 21f);
        fill(paint);
        canvas.drawCircle(9.2f, 10.5f, 2f, paint);
        canvas.drawCircle(14.8f, 10.5f, 2f, paint);
    }

    /**
     * A rounded speech bubble with a stroked tail, and an exclamation mark whose dot is filled
     * last.
     */
    private static void taunt(Canvas canvas, Paint paint) {
        oval.set(3f, 4f, 21f, 16f); canvas.drawRoundRect(oval, 3.5f, 3.5f, paint);
        path.reset(); path.moveTo(8f, 16f); path.lineTo(7f, 21f); path.lineTo(12.5f, 16f); canvas.drawPath(path, paint);
        line(canvas, paint, 12f, 7f, 12f, 10.5f); fill(paint); canvas.drawCircle(12f, 13.2f, 1.2f, paint);
    }

    /**
     * Five crown points are filled as one closed path, with a separate solid band below at y 18.5
     * to 20.5.
     */
    private static void crown(Canvas canvas, Paint paint) {
        fill(paint);
        path.reset();
        path.moveTo(3f, 17f); path.lineTo(4f, 6.5f); path.lineTo(8.5f, 11f);
        path.lineTo(12f, 4f); path.lineTo(15.5f, 11f); path.lineTo(20f, 6.5f);
        path.lineTo(21f, 17f); path.close(); canvas.drawPath(path, paint);
        canvas.drawRect(3f, 18.5f, 21f, 20.5f, paint);
    }

    /**
     * The speaker body is filled, then STROKE is set again for two 100-degree arcs around the
     * right side, radii 4 and 7.25, as sound waves.
     */
    private static void horn(Canvas canvas, Paint paint) {
        fill(paint);
        path.reset();
        path.moveTo(3.5f, 9f); path.lineTo(7.5f, 9f); path.lineTo(12.5f, 5f);
        path.lineTo(12.5f, 19f); path.lineTo(7.5f, 15f); path.lineTo(3.5f, 15f); path.close();
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        oval.set(9.5f, 8f, 17.5f, 16f); canvas.drawArc(oval, -50f, 100f, false, paint);
        oval.set(7f, 4.5f, 21.5f, 19.5f); canvas.drawArc(oval, -50f, 100f, false, paint);
    }

    private static void gear(Canvas canvas, Paint paint) {
        path.reset();
        // The steps alternate between radius 10 and 7.6, so sixteen steps make an outline with
        // eight teeth.
        int teeth = 16;
        // Each step draws an arc segment at alternating outer/inner radius.
        for (int i = 0; i < teeth; ++i) {
            // Step i covers the angles i*pi/8 - pi/16 through i*pi/8 + pi/16, so each step begins
            // where the last ended and the change in radius forms the tooth's side edge.
            double angle = i * (Math.PI * 2.0) / teeth - Math.PI / teeth;
            float r = (i % 2 == 0) ? 10f : 7.6f;
            float x = 12f + (float) Math.cos(angle) * r;
            float y = 12f + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            // pi/8 equals 2*pi/teeth only while teeth is 16; changing teeth without changing this
            // step would leave gaps or overlaps between segments.
            angle += Math.PI / 8.0;
            x = 12f + (float) Math.cos(angle) * r; y = 12f + (float) Math.sin(angle) * r;
            path.lineTo(x, y);
        }
        path.close(); canvas.drawPath(path, paint);
        // The hub is a separate stroked contour inside the toothed outline.
        canvas.drawCircle(12f, 12f, 3.2f, paint);
    }

    /**
     * Two rows of five key dots, at x 5.5 through 18.5 and y 9.6 and 12.6, above a filled
     * space-bar bar.
     */
    private static void keyboard(Canvas canvas, Paint paint) {
        oval.set(2f, 6f, 22f, 18.5f); canvas.drawRoundRect(oval, 2.5f, 2.5f, paint);
        fill(paint);
        for (int row = 0; row < 2; ++row)
            for (int i = 0; i < 5; ++i) canvas.drawCircle(5.5f + i * 3.25f, 9.6f + row * 3f, 1f, paint);
        canvas.drawRect(7.5f, 14.6f, 16.5f, 16.1f, paint);
    }

    private static void check(Canvas canvas, Paint paint) {
        // Thicker than the default width, and reset to 2 at the end so later strokes are
        // unaffected.
        paint.setStrokeWidth(2.6f);
        path.reset();
        path.moveTo(4.5f, 12.5f); path.lineTo(9.5f, 17.5f); path.lineTo(19.5f, 6.5f);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(2f);
    }

    /**
     * The arc starts at -30 degrees and sweeps 290 degrees clockwise, leaving a 70-degree gap at
     * the upper right; the arrowhead sits near the start point, about (18.5, 8.25) on the
     * radius-7.5 circle.
     */
    private static void reset(Canvas canvas, Paint paint) {
        oval.set(4.5f, 4.5f, 19.5f, 19.5f);
        canvas.drawArc(oval, -30f, 290f, false, paint);
        path.reset();
        path.moveTo(20.6f, 3.4f); path.lineTo(19.3f, 8.6f); path.lineTo(14.2f, 7.3f);
        canvas.drawPath(path, paint);
    }
}
