/*
 * Computes screen geometry for the touch controls from fixed dp tables and a pixel rectangle
 * supplied by the caller. The per-slot tables are indexed by the slot constants. anchor and size
 * turn a slot's corner, offsets and base size into pixels, swapping sides for mirrored slots and
 * scaling them by a factor of the kind fitScale returns. reserveHud yields keep-out rectangles.
 * place uses such rectangles to move one square, and clusterShift uses them to translate the whole
 * core cluster. weaponBar's left edge and pitch feed weaponHit and weaponIndex, while pieHit and
 * sector map a point to a radial sector.
 */
package org.ut3.port;

import java.util.List;

final class TouchLayout {
    private TouchLayout() { }

    /**
     * Number of slots; NAMES, CORNER, DX, DY and SIZE each hold one entry per slot, indexed by the
     * constants below.
     */
    static final int COUNT = 15;
    /**
     * MIN_DP is the smallest dp size any control gets. MIN_DP / SMALLEST_DP (about 0.71) is the
     * floor anchor and dpadAnchor put on the fitted scale. The two shifts are fractions of the
     * bounds that clusterShift may move the cluster.
     */
    static final float MIN_DP = 44f, SMALLEST_DP = 62f, CLUSTER_DP = 266f,
            MAX_SHIFT_X = 0.15f, MAX_SHIFT_Y = 0.30f;
    /**
     * These are fractions of the strip's width; at 1024 px they read directly as 56, 60, 12.8 and
     * 38.4 px before scaling.
     */
    static final float BAR_OFFSET = 56f / 1024f;
    static final float BAR_PITCH = 60f / 1024f;
    static final float BAR_BOTTOM = 12.8f / 1024f;
    static final float BAR_HEIGHT = 38.4f / 1024f;
    /**
     * Width of the selected weapon slot in pitches, and also the upper clamp on weaponScale.
     */
    static final float BAR_SELECTED = 1.5f;

    /**
     * Every per-slot table is indexed by these, so renumbering one means reordering every table.
     */
    static final int FIRE = 0, ALT = 1, JUMP = 2, DUCK = 3, USE = 4, WEAPON = 5, BOARD = 6,
            MORE = 7, PAUSE = 8, SCORES = 9, SETTINGS = 10, KEYBOARD = 11, MODE = 12,
            FIRE2 = 13, STICK = 14;

    // Index of the top-right block added by reserveHud.
    static final int HUD_MINIMAP = 3;

    static final String[] NAMES = {
        "fire", "alt", "jump", "duck", "use", "weapon", "board",
        "more", "pause", "scores",
        "settings", "keyboard", "mode", "fire2", "stick"
    };

    /**
     * CENTER is negative and differs from -1, so pieHit can tell a centre tap from a miss while
     * sector indices stay zero or above.
     */
    static final int BOTTOM_RIGHT = 0, BOTTOM_LEFT = 1, TOP_LEFT = 2, TOP_RIGHT = 3, CENTER = -2;
    static final int[] CORNER = {
        BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT, BOTTOM_RIGHT,
        BOTTOM_LEFT, TOP_LEFT, TOP_LEFT, TOP_LEFT,
        TOP_RIGHT, TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT, BOTTOM_LEFT
    };
    /**
     * Distance in dp of each anchor from its corner's vertical edge; DY is the distance from the
     * horizontal edge.
     */
    static final float[] DX = {
        140, 48, 140, 48, 230, 230,
        58, 58, 30, 82,
        34, 88, 30, 150, 132
    };
    static final float[] DY = {
        142, 156, 50, 80, 218, 128,
        196, 100, 30, 30,
        34, 34, 84, 200, 112
    };
    /**
     * Base edge in dp; size raises anything below MIN_DP, so the 44 entries sit exactly at the
     * floor.
     */
    static final float[] SIZE = {
        92, 68, 70, 62, 62, 68,
        50, 48, 44, 44,
        44, 44, 44, 64, 120
    };
    static final int[] ORDER = {
        FIRE, JUMP, ALT, DUCK, WEAPON, USE, FIRE2,
        BOARD, MORE, PAUSE, SCORES, SETTINGS, KEYBOARD, MODE, STICK
    };
    static final int[] CLUSTER = { FIRE, ALT, JUMP, DUCK, WEAPON, USE };

    // Offsets and cell size of the plus-shaped D-pad, in dp.
    static final float DPAD_DX = 132f;
    static final float DPAD_DY = 112f;
    static final float DPAD_CELL = 52f;

    /**
     * True for FIRE through MORE, FIRE2 and STICK; only these swap sides when mirrored and scale
     * with the fitted factor.
     */
    static boolean mirrored(int slot) {
        return slot <= MORE
                || slot == FIRE2
                || slot == STICK;
    }

    // Clamps the requested scale between 0.65 and what the safe height allows.
    static float fitScale(float requested, float safeHeightPx) {
        // Floor on every result, even when the height cannot hold the cluster.
        float small = 0.65f;
        // Example: 572 px gives (572 - 40) / 266 = 2.0, so a request of 1.2 passes; 200 px gives
        // 0.6, lifted to 0.65.
        float cluster = (safeHeightPx - 40f) / CLUSTER_DP;
        float limit = Math.max(small, cluster);
        float safeRequested = Float.isFinite(requested) ? requested : 1f;
        return Math.max(small, Math.min(safeRequested, limit));
    }

    // Mirroring only swaps the side the X offset is measured from.
    static float[] dpadAnchor(float left, float top, float right, float bottom,
                              float denseScale, float fitted, boolean mirror) {
        // With fitted 0.5 the floor of about 0.71 wins, so the pad does not shrink further.
        float plusFitted = Math.max(fitted, MIN_DP / SMALLEST_DP);
        // Example: denseScale 2 and fitted 1 put the pad 264 px in from the side and 224 px above
        // the bottom.
        float outward = denseScale * DPAD_DX * plusFitted;
        float y = bottom - denseScale * DPAD_DY * plusFitted;
        return new float[] { mirror ? right - outward : left + outward, y };
    }

    /**
     * Clamped before scaling: fitted 0.65 gives 33.8 dp, raised to 44, then 88 px at denseScale 2.
     */
    static float dpadCell(float denseScale, float fitted) {
        return Math.max(MIN_DP, fitted * DPAD_CELL) * denseScale;
    }

    static float[] anchor(int slot, float left, float top, float right, float bottom,
                          float density, float fitted, boolean mirror) {
        int corner = CORNER[slot];
        // A mirrored slot flips left and right but keeps top or bottom; the final else turns
        // BOTTOM_RIGHT into BOTTOM_LEFT.
        if (mirror && mirrored(slot)) {
            if (corner == TOP_LEFT) corner = TOP_RIGHT;
            else if (corner == TOP_RIGHT) corner = TOP_LEFT;
            else if (corner == BOTTOM_LEFT) corner = BOTTOM_RIGHT;
            else corner = BOTTOM_LEFT;
        }
        // Mirrored controls follow the fitted scale, never below MIN_DP / SMALLEST_DP;
        // the others keep their unscaled offsets.
        float widthFitted = mirrored(slot)
                ? Math.max(fitted, MIN_DP / SMALLEST_DP) : 1f;
        // Example: FIRE at density 2 and fitted 1 sits 280 px from the right and 284 px above the
        // bottom, or 280 px from the left when mirrored.
        float x = density * DX[slot] * widthFitted;
        float y = density * DY[slot] * widthFitted;
        float cx = (corner == TOP_LEFT || corner == BOTTOM_LEFT) ? left + x : right - x;
        float cy = (corner == TOP_LEFT || corner == TOP_RIGHT) ? top + y : bottom - y;
        return new float[] { cx, cy };
    }

    static float size(int slot, float density, float fitted) {
        // DUCK at fitted 0.65 gives 40.3 dp, raised to 44 before density.
        return Math.max(MIN_DP, SIZE[slot] * (mirrored(slot) ? fitted : 1f)) * density;
    }

    // Adds the HUD's bottom corners and top areas as blocked rectangles.
    static void reserveHud(float left, float top, float right, float bottom,
                           float weaponScale, List<float[]> out) {
        float width = right - left, height = bottom - top;
        if (!(width > 0f) || !(height > 0f)) return;
        // Same 1..1.5 clamp as weaponBar, with non-finite values counting as 1.
        float scale = Float.isFinite(weaponScale)
                ? Math.max(1f, Math.min(BAR_SELECTED, weaponScale)) : 1f;
        // Example: height 1000 and scale 1 make both bottom blocks 72 px tall, 190 px wide on the
        // left and 200 px on the right.
        float sideTop = bottom - height * 0.072f * scale;
        float sideBottom = bottom;
        // The add order fixes each block's index; the top-right block lands at HUD_MINIMAP (3)
        // only if it stays fourth and the list starts empty.
        out.add(new float[] { left, sideTop, left + height * 0.19f * scale, sideBottom });
        out.add(new float[] { right - height * 0.20f * scale, sideTop, right, sideBottom });
        float centerX = left + width * 0.5f;
        // Same example: 460 px left and 360 px right of centre, 95 px tall.
        out.add(new float[] { centerX - height * 0.46f * scale, top,
                centerX + height * 0.36f * scale, top + height * 0.095f * scale });
        out.add(new float[] { right - height * 0.345f * scale, top,
                right, top + height * 0.335f * scale });
    }

    /**
     * Rectangles are {left, top, right, bottom}. gap grows s on every side, and strict tests mean
     * edges that only touch do not overlap. Example: r {0,0,10,10} and s {12,0,20,10} overlap at
     * gap 3 but not at gap 2.
     */
    static boolean overlaps(float[] r, float[] s, float gap) {
        return r[0] < s[2] + gap && r[2] + gap > s[0]
                && r[1] < s[3] + gap && r[3] + gap > s[1];
    }

    private static boolean fits(float[] r, List<float[]> blocked, float gap) {
        if (blocked == null) return true;
        for (float[] b : blocked) if (overlaps(r, b, gap)) return false;
        return true;
    }

    // Returns {left, top, right, bottom} of the free square nearest the clamped
    // center, or null when no in-bounds free square exists. Ties keep the first
    // found, scanning top to bottom, left to right.
    static float[] place(float centerX, float centerY, float size,
                         float minLeft, float minTop, float maxRight, float maxBottom,
                         float step, float gap, List<float[]> blocked,
                         List<float[]> avoid) {
        // Also null for a zero, negative or NaN size or step.
        if (!(size > 0f) || !(step > 0f) || maxRight - minLeft < size
                || maxBottom - minTop < size) return null;
        float half = size / 2f;
        float x = Math.max(minLeft + half, Math.min(maxRight - half, centerX));
        float y = Math.max(minTop + half, Math.min(maxBottom - half, centerY));
        float[] center = new float[] { x - half, y - half, x + half, y + half };
        // The clamped position is taken as is when it collides with neither list.
        if (fits(center, blocked, gap) && fits(center, avoid, gap)) return center;

        float best = Float.POSITIVE_INFINITY;
        float[] result = null;
        // The grid is anchored at minLeft and minTop, not at the target. With step 10 and size 40
        // in 0..100 the lefts are 0, 10, ..., 60, and the 0.01 slack keeps the last column despite
        // float drift.
        for (float top = minTop; top <= maxBottom - size + 0.01f; top += step) {
            for (float left = minLeft; left <= maxRight - size + 0.01f; left += step) {
                float dx = left + half - x, dy = top + half - y;
                float d = dx * dx + dy * dy;
                // Distance is tested first, so fits runs only on candidates that would improve the
                // result; >= keeps the earlier of equal distances.
                if (d >= best) continue;
                float[] r = new float[] { left, top, left + size, top + size };
                if (fits(r, blocked, gap) && fits(r, avoid, gap)) {
                    best = d;
                    result = r;
                }
            }
        }
        return result;
    }

    // Slots FIRE..WEAPON form the core cluster.
    static boolean clustered(int slot) {
        return slot >= FIRE && slot <= WEAPON;
    }

    // Returns a translation for the whole core cluster of this side, or null
    // when the intact cluster cannot fit inside the selected bounds. Buttons
    // keep their dimensions and their relative positions.
    static float[] clusterShift(List<float[]> buttons, float minLeft, float minTop,
                                float maxRight, float maxBottom, List<float[]> avoid,
                                float gap, float step, boolean shiftRight) {
        // An empty list or a bad step returns a zero shift, not null.
        if (buttons.isEmpty() || !(step > 0f)) return new float[] { 0f, 0f };
        float left = Float.POSITIVE_INFINITY, top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY;
        for (float[] b : buttons) {
            left = Math.min(left, b[0]);
            top = Math.min(top, b[1]);
            right = Math.max(right, b[2]);
            bottom = Math.max(bottom, b[3]);
        }
        // Shift ranges that keep the bounding box inside the bounds.
        float neededMin = minLeft - left;
        float neededMax = maxRight - right;
        float topShift = minTop - top;
        float bottomShift = maxBottom - bottom;
        float best = Float.POSITIVE_INFINITY;
        float[] result = null;
        if (neededMin > neededMax + 0.01f || topShift > bottomShift + 0.01f) return null;

        float width = maxRight - minLeft, height = maxBottom - minTop;
        // Horizontal moves only go towards the screen centre, by at most MAX_SHIFT_X.
        float leftLimit = shiftRight ? Math.max(neededMin, 0f) : Math.max(neededMin, -(MAX_SHIFT_X * width));
        // Example: with shiftRight, bounds 0..1000 and the box at 600..1050, rightLimit is -50 and
        // leftLimit is 0, so the next check returns null.
        float rightLimit = shiftRight ? Math.min(neededMax, MAX_SHIFT_X * width) : Math.min(neededMax, 0f);
        float topLimit = Math.max(topShift, -(MAX_SHIFT_Y * height));
        float bottomLimit = Math.min(bottomShift, MAX_SHIFT_Y * height);
        if (leftLimit > rightLimit + 0.01f || topLimit > bottomLimit + 0.01f) return null;
        // Zero clamped into each range, the smallest move the limits allow.
        float preferredX = Math.max(leftLimit, Math.min(rightLimit, 0f));
        float preferredY = Math.max(topLimit, Math.min(bottomLimit, 0f));
        if (shiftFits(buttons, preferredX, preferredY, avoid, gap))
            return new float[] { preferredX, preferredY };
        // Keeps preferredX and looks for the free vertical shift nearest zero; the grid starts at
        // topLimit, so it may never hit zero exactly.
        for (float y = topLimit; y <= bottomLimit + 0.01f; y += step) {
            float d = y * y;
            if (d < best && shiftFits(buttons, preferredX, y, avoid, gap)) {
                best = d;
                result = new float[] { preferredX, y };
            }
        }
        // best is still infinite whenever result is null, so the full search starts clean.
        if (result != null) return result;

        // Otherwise search both axes; horizontal moves cost more than vertical ones.
        for (float y = topLimit; y <= bottomLimit + 0.01f; y += step)
            for (float x = leftLimit; x <= rightLimit + 0.01f; x += step) {
                // The factor 4 makes 10 px sideways cost as much as 20 px vertically (400 each);
                // on ties the lowest y, then the lowest x, is kept.
                float d = x * x * 4f + y * y;
                if (!(d < best)) continue;
                if (shiftFits(buttons, x, y, avoid, gap)) {
                    best = d;
                    result = new float[] { x, y };
                }
            }
        return result;
    }

    private static boolean shiftFits(List<float[]> buttons, float dx, float dy,
                                     List<float[]> blocked, float gap) {
        if (blocked == null) return true;
        for (float[] b : buttons) {
            float[] shifted = new float[] { b[0] + dx, b[1] + dy,
                    b[2] + dx, b[3] + dy };
            for (float[] keepOut : blocked)
                if (overlaps(shifted, keepOut, gap)) return false;
        }
        return true;
    }

    static float[] weaponBar(float left, float top, float right, float bottom,
                             float weaponScale, int count) {
        return weaponBar(left, top, right, bottom, weaponScale, 1f, count);
    }

    // Returns {left, top, right, bottom, pitch} of the weapon strip, or null for
    // fewer than two weapons. The selected slot is 1.5 pitches wide; the factor
    // (0.5..1) shrinks pitch and height together.
    static float[] weaponBar(float left, float top, float right, float bottom,
                             float weaponScale, float factor, int count) {
        float width = right - left;
        // Non-positive or NaN sizes also give null.
        if (!(width > 0f) || !(bottom - top > 0f) || count < 2) return null;
        float scale = Float.isFinite(weaponScale)
                ? Math.max(1f, Math.min(BAR_SELECTED, weaponScale)) : 1f;
        float shrink = Float.isFinite(factor)
                ? Math.max(0.5f, Math.min(1f, factor)) : 1f;
        // Example: width 1024, scale 1, factor 1 and five weapons give pitch 60 and total (4 +
        // 1.5) * 60 = 330.
        float pitch = width * BAR_PITCH * scale * shrink;
        float total = (count - 1 + BAR_SELECTED) * pitch;
        // Centred on width / 2 plus BAR_OFFSET: in that example the left edge is left + 512 + 56 -
        // 165 = left + 403.
        float barLeft = left + width * 0.5f + BAR_OFFSET * scale * width - 0.5f * total;
        float barBottom = bottom - BAR_BOTTOM * scale * width;
        // Height ignores count: 38.4 * 1.5 = 57.6 px, ending 12.8 px above the bottom.
        float barTop = barBottom - scale * shrink * BAR_HEIGHT * width * BAR_SELECTED;
        return new float[] { barLeft, barTop, total + barLeft, barBottom, pitch };
    }

    static int weaponHit(float x, float left, float pitch, int count, int selected) {
        // -1 for a non-finite x, a non-positive pitch, an empty bar or a selected index outside
        // 0..count-1.
        if (!Float.isFinite(x) || !(pitch > 0f) || count < 1
                || selected < 0 || selected >= count) return -1;
        float t = (x - left) / pitch;
        if (t < 0f || t > count - 1 + BAR_SELECTED) return -1;
        // Slots before the selected one are one pitch wide, the selected one 1.5.
        if (t < selected) return Math.min(count - 1, (int) t);
        if (t < selected + BAR_SELECTED) return selected;
        // Later slots shift by the extra half pitch. With selected 2 of 5, t = 4.4 gives 3 and t =
        // 4.9 gives 4, and the far edge 5.5 gives 5, which is clamped to 4.
        return Math.min(count - 1, (int) (t - BAR_SELECTED + 1f));
    }

    // Maps finger travel along the strip to a weapon index, clamped to the valid range.
    static int weaponIndex(int originIndex, float offsetX, float pitch,
                           int count) {
        // With count 0 this yields 0, because the max is applied last.
        if (count < 1 || !(pitch > 0f) || !Float.isFinite(offsetX)) {
            return Math.max(0, Math.min(count - 1, originIndex));
        }
        // Math.round rounds half up: origin 3 with 90 px at pitch 60 moves 1.5 → 2 slots, to 5,
        // which is then clamped to count - 1.
        return Math.max(0, Math.min(count - 1,
                originIndex + Math.round(offsetX / pitch)));
    }

    // Lists the set bits among the lowest ten, in ascending order.
    static int[] weaponSlots(int available) {
        // Sized by the number of set low bits, so the loop fills it exactly. Example: 0x205 gives
        // {0, 2, 9}.
        int[] all = new int[Integer.bitCount(available & 0x3FF)];
        int count = 0;
        for (int i = 0; i < 10; ++i) if ((available & (1 << i)) != 0) all[count++] = i;
        return all;
    }

    // Returns CENTER inside the inner radius, -1 outside the outer one or for
    // invalid input, otherwise the sector.
    static int pieHit(float x, float y, float centerX, float centerY,
                      float inner, float outer, int sectors) {
        float dx = x - centerX, dy = y - centerY;
        double d = Math.hypot(dx, dy);
        // A distance equal to outer still hits; NaN coordinates make d NaN and are rejected.
        if (!Double.isFinite(d) || d > outer) return -1;
        if (d < inner) return CENTER;
        // inner 0 because the inner circle was handled above; sectors below 1 still give -1.
        return sector(dx, dy, sectors, 0f);
    }

    static double sectorAngle(int sector, int sectors) {
        // Centre of a sector in the convention sector uses: sector 1 of 4 is pi / 2, pointing
        // right.
        return (Math.PI * 2 * sector) / sectors;
    }

    // Sector index clockwise from straight up, with sector 0 centred on up;
    // -1 inside the inner radius or for invalid input.
    static int sector(float rawX, float rawY, int sectors, float inner) {
        if (sectors < 1 || !Float.isFinite(rawX) || !Float.isFinite(rawY)) return -1;
        double d = Math.hypot(rawX, rawY);
        if (d < inner) return -1;
        final double tau = Math.PI * 2d;
        // atan2(x, -y) is 0 straight up and grows clockwise; adding half a sector centres sector 0
        // on up. With 4 sectors a point to the right gives 1.5 sectors, so sector 1.
        double a = Math.atan2(rawX, -rawY) + tau / sectors / 2d;
        // Points left of up give negative angles, which one turn brings into range.
        if (a < 0d) a += tau;
        // The modulo catches a == tau: with one sector, a point straight down gives pi + pi = tau,
        // floor 1, back to 0.
        return ((int)Math.floor(a / (tau / sectors))) % sectors;
    }

}
