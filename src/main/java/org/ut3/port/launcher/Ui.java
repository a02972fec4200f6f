/*
 * Reads the pack spec's theme once into colours and typefaces, then builds styled views for the
 * launcher's screens: the scrolling page, cards, labels, buttons, toggles, choice cards, progress
 * bars and dialogs. Every builder draws on the final fields set in the constructor and turns dp
 * sizes into pixels with the display density. Buttons are ActionButton views whose effect field is
 * set by attention(); once it is nonzero, onDraw paints a pulsing glow and keeps scheduling its
 * own redraw while the window is focused and the view is shown. Each toggle keeps its state in a
 * one-element array that its knob drawing, accessibility delegate and click listener all share.
 */
package org.ut3.port.launcher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds every widget from the theme in the pack spec. */
final class Ui {
    final Activity activity;
    /**
     * Top-to-bottom colour stops for the backdrop; this always has at least one entry, either the
     * three defaults or one per theme entry.
     */
    final int[] background;
    final int card, cardStroke, cell, accent, accentDark, primaryFill,
            text, playGlow, playParticles, muted, error, good;
    final Typeface titleFont, bold, regular;

    Ui(Activity activity) {
        this.activity = activity;
        JSONObject t = Spec.get(activity).theme;

        // A single colour is accepted as well as a gradient list.
        JSONArray bg = t.optJSONArray("background");
        // Example: a theme list ["#112233", "nope"] becomes {0xFF112233, defBg}, because an
        // unparseable entry falls back to defBg rather than failing.
        int defBg = 0xFF0B0F14;
        int[] built = {0xFF141A22, defBg, 0xFF030405};
        if (bg != null && bg.length() > 0) {
            built = new int[bg.length()];
            for (int i = 0; i < built.length; i++) built[i] = parse(bg.optString(i), defBg);
        }
        background = built;

        card = colour(t, "card", 0xEB181B22);
        cardStroke = colour(t, "cardStroke", 0x40FFFFFF);
        cell = colour(t, "cell", 0xFF262A33);
        accent = colour(t, "accent", 0xFFE8742A);
        accentDark = colour(t, "accentDark", 0xFF9A4A16);
        primaryFill = colour(t, "primaryFill", 0xFF3A2414);
        text = colour(t, "text", 0xFFF2F4F7);
        // The defaults here are the already-resolved accent and text values, so these two lines
        // must stay after the assignments they read.
        playGlow = colour(t, "playGlow", accent);
        playParticles = colour(t, "playParticles", text);
        muted = colour(t, "muted", 0xFFA7AFBC);
        error = colour(t, "error", 0xFFFF8C7A);
        good = colour(t, "good", 0xFF9FD59A);

        titleFont = font(t.optString("titleFont", "sans-serif-medium"));
        bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * A null object, such as a button with no override JSON, or a missing key (read as the empty
     * string) both yield the fallback.
     */
    private static int colour(JSONObject t, String key, int fallback) {
        return t != null ? parse(t.optString(key, ""), fallback) : fallback;
    }

    /**
     * The empty string maps to the fallback, and so does any string Color.parseColor rejects with
     * IllegalArgumentException.
     */
    static int parse(String s, int fallback) {
        try {
            return s.isEmpty() ? fallback : Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Only one trailing suffix is stripped: "serif-bold" becomes "serif" in bold (5 characters
     * removed). For "x-bold-italic" only "-italic" is stripped (7 characters), so the family name
     * stays "x-bold" in italic.
     */
    static Typeface font(String name) {
        int style = Typeface.NORMAL;
        if (name.endsWith("-bold")) {
            style = Typeface.BOLD;
            name = name.substring(0, name.length() - 5);
        } else if (name.endsWith("-italic")) {
            style = Typeface.ITALIC;
            name = name.substring(0, name.length() - 7);
        }
        return Typeface.create(name, style);
    }

    int dp(float v) {
        // Rounded to whole pixels; at density 2.75, dp(1.5f) is 4.125, which rounds to 4.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    boolean wide() {
        // This 720dp threshold is the one buttons() uses to decide whether three or more buttons
        // fit on one row.
        return activity.getResources().getConfiguration().screenWidthDp >= 720;
    }

    // ── Surfaces ────────────────────────────────────────────────────────────

    Drawable backdrop() {
        // A single colour is repeated so the gradient has two equal stops and paints flat.
        return background.length == 1
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{background[0], background[0]})
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
    }

    /** Android 15 enforces edge-to-edge. Opt in explicitly for older platforms. */
    void edgeToEdge(View root) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            activity.getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().setStatusBarColor(0);
            activity.getWindow().setNavigationBarColor(0);
        }
        // The starting padding is captured once, so every inset dispatch adds to it instead of
        // piling onto the padding set by the previous dispatch.
        int left = root.getPaddingLeft(), top = root.getPaddingTop(),
                right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, w) -> {
            int[] e = edges(w);
            v.setPadding(left + e[0], top + e[1], right + e[2], bottom + e[3]);
            // The insets are returned unconsumed, so child views still receive them.
            return w;
        });
        // Forces a first dispatch so the padding is correct before any later change in the bars or
        // cutout.
        root.requestApplyInsets();
    }

    /** System bars and display cutout together, as left, top, right, bottom. */
    private static int[] edges(WindowInsets w) {
        // Asking for the union of both types gives, on each edge, the larger of the bar and cutout
        // insets.
        Insets i = w.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        return new int[]{i.left, i.top, i.right, i.bottom};
    }

    /** The activity's scrolling page on the backdrop, edge to edge; returns its column. */
    LinearLayout page() {
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.setBackground(backdrop());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // This replaces the activity's whole content, so a second call discards the previous page.
        activity.setContentView(scroll);
        edgeToEdge(scroll);
        return content;
    }

    LinearLayout card(LinearLayout parent) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(10), dp(16), dp(14));
        GradientDrawable d = new GradientDrawable();
        d.setColor(card);
        d.setCornerRadius(dp(16));
        d.setStroke(dp(1), cardStroke);
        c.setBackground(d);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(12), 0, 0);
        // With no parent, the params with their top margin are stored on the view, so a later
        // addView(c) by the caller keeps the spacing.
        if (parent != null) parent.addView(c, lp);
        else c.setLayoutParams(lp);
        return c;
    }

    // ── Text ────────────────────────────────────────────────────────────────

    TextView label(String s, float sp, int colour) {
        TextView v = new TextView(activity);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(colour);
        v.setTypeface(regular);
        v.setLineSpacing(dp(1), 1.05f);
        v.setPadding(0, dp(3), 0, dp(2));
        return v;
    }

    TextView heading(String s) {
        // Headings are upper-cased in the default locale and drawn in the accent colour.
        TextView v = label(s.toUpperCase(Locale.getDefault()), 12, accent);
        v.setTypeface(bold);
        v.setLetterSpacing(0.08f);
        v.setPadding(0, dp(6), 0, dp(4));
        return v;
    }

    // ── Buttons ─────────────────────────────────────────────────────────────

    static final int PRIMARY = 0, SECONDARY = 1;
    static final int QUIET = 2;
    static final int WARNING = 0xFFFFD166;

    TextView button(String s, int kind, Runnable action) {
        return button(s, kind, null, action);
    }

    /** Fill, edge and effect colours can be overridden per button from the given JSON. */
    TextView button(String s, int kind, JSONObject play, Runnable action) {
        TextView b = new ActionButton(play);
        b.setText(s);
        // The tag is the label text, so callers can find the button again with findViewWithTag.
        b.setTag(s);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(kind == PRIMARY ? 19 : 15);
        b.setTypeface(bold);
        b.setTextColor(kind == PRIMARY ? accent : kind == SECONDARY ? text : muted);
        b.setMinHeight(dp(kind == PRIMARY ? 54 : 46));
        b.setPadding(dp(14), dp(8), dp(14), dp(8));

        GradientDrawable face = new GradientDrawable();
        face.setCornerRadius(dp(kind == PRIMARY ? 14 : 12));
        // Per-button JSON can override the fill and edge; a null play object leaves the theme
        // values in place.
        face.setColor(kind == PRIMARY ? colour(play, "primaryFill", primaryFill)
                : kind == SECONDARY ? cell : 0);
        if (kind == PRIMARY)
            face.setStroke(dp(2), colour(play, "accentDark", accentDark));
        // The mask bounds the ripple to a rounded shape, so the touch highlight does not spill
        // past the corners.
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dp(14));
        mask.setColor(0xFFFFFFFF);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), face, mask));
        b.setFocusable(true);
        // The action must be non-null, because the click listener calls it without a check.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /** Turns on the pulsing edge light; when animated, also the sheen and particles. */
    void attention(TextView button, boolean animated) {
        ((ActionButton) button).effect = animated ? 2 : 1;
        if (animated)
            button.setTextColor(text);
        // This invalidate starts the redraw loop, which onDraw then keeps going on its own.
        button.invalidate();
    }

    /** Lays buttons side by side when there are two, or several on a wide screen; otherwise stacks them. */
    LinearLayout buttons(TextView... views) {
        LinearLayout row = new LinearLayout(activity);
        // Two views always sit side by side; three or more do so only on a wide screen; a single
        // view stacks. Example: three buttons at 600dp stack vertically.
        boolean across = views.length > 1 && (wide() || views.length == 2);
        row.setOrientation(across ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < views.length; i++) {
            // Zero width with weight 1 splits the row equally among the buttons.
            LinearLayout.LayoutParams lp = across ? new LinearLayout.LayoutParams(0, -2, 1)
                    : new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) {
                int gap = dp(8);
                if (across) lp.leftMargin = gap;
                else lp.topMargin = gap;
            }
            row.addView(views[i], lp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        row.setLayoutParams(lp);
        return row;
    }

    /** A button that can draw a pulsing edge light, a moving sheen and rising particles. */
    private final class ActionButton extends TextView {
        /**
         * 0 draws no effect, 1 the edge light, 2 the edge light plus sheen and particles.
         */
        int effect;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final Matrix shine = new Matrix();
        private final LinearGradient sheen;
        private final int glow, particles;

        ActionButton(JSONObject play) {
            super(activity);
            glow = colour(play, "playGlow", playGlow);
            particles = colour(play, "playParticles", playParticles);
            // The alpha is dropped so the sheen runs from transparent, to a 0x28 alpha band at its
            // centre, and back to transparent across 80dp.
            int rgb = particles & 0x00FFFFFF;
            sheen = new LinearGradient(0, 0, dp(80),
                    0, new int[]{rgb, rgb | 0x28000000, rgb}, null, Shader.TileMode.CLAMP);
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The clip path is rebuilt on each resize so every effect stays inside the rounded
            // corners.
            clip.reset();
            clip.addRoundRect(0, 0, width, height, dp(14), dp(14), Path.Direction.CW);
        }

        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // The redraw loop stops when focus or visibility is lost, so these callbacks redraw to
            // restart it.
            invalidate();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            if (effect != 0 && isEnabled()) {
                // With animator duration scale set to zero this is false, and the phase freezes at
                // 0.25, giving a steady pulse of 0.5.
                boolean animate = ValueAnimator.areAnimatorsEnabled();
                // One cycle lasts 3.6 seconds; an uptime of 4500 ms gives 900 / 3600 = 0.25.
                float phase = animate ? SystemClock.uptimeMillis() % 3600L / 3600f : 0.25f;
                // Pulse runs from 0 at phase 0 up to 1 at phase 0.5 and back, along a cosine.
                float pulse = (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2));
                float x = dp(1);
                int save = c.save();
                c.clipPath(clip);
                p.setColor(effect == 2 ? glow : accent);
                // The fill alpha moves between 12 and 34, and the stroke alpha below between 45
                // and 130.
                p.setAlpha((int) (12 + pulse * 22));
                c.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setAlpha((int) (45 + pulse * 85));
                // Insetting by 1dp with a 2dp stroke keeps the whole outline inside the clip.
                c.drawRoundRect(x, x, getWidth() - x, getHeight() - x, dp(13), dp(13), p);
                p.setStyle(Paint.Style.FILL);
                if (effect == 2) {
                    // The band's start moves from -80dp to width+80dp over one cycle, so the 80dp
                    // sheen enters fully from the left and leaves fully on the right.
                    shine.setTranslate(-dp(80) + (getWidth() + dp(160)) * phase, 0);
                    sheen.setLocalMatrix(shine);
                    p.setShader(sheen);
                    // Full paint alpha lets the gradient's own alpha decide the sheen's strength.
                    p.setAlpha(255);
                    c.drawRect(0, 0, getWidth(), getHeight(), p);
                    p.setShader(null);
                    p.setColor(particles);
                    for (int i = 0; i < 6; i++) {
                        // The six particles are staggered by a sixth of a cycle, so one is always
                        // near each stage of its rise.
                        float travel = (i / 6f + phase) % 1f;
                        // The horizontal spots spread between 8% and 92% of the width; for i = 5,
                        // 0.865 mod 0.84 = 0.025, giving 10.5%.
                        float px = getWidth() * (0.08f + (i * 0.173f % 0.84f));
                        // Each particle rises from 95% of the height to 10% as travel goes from 0
                        // to 1.
                        float py = getHeight() * (0.95f - 0.85f * travel);
                        // Size and alpha both follow sin(travel·π), so a particle fades in from
                        // nothing, peaks halfway and vanishes at the top.
                        float size = dp(1.5f) * (float) Math.sin(travel * Math.PI);
                        p.setAlpha((int) (190 * Math.sin(travel * Math.PI)));
                        c.drawCircle(px, py, size, p);
                        // Even-numbered particles also get a small cross, four times their radius
                        // across.
                        if (i % 2 == 0) {
                            p.setStrokeWidth(dp(1));
                            c.drawLine(px - 2 * size, py, px + 2 * size, py, p);
                            c.drawLine(px, py - 2 * size, px, py + 2 * size, p);
                        }
                    }
                }
                // Restoring removes the clip before the text is drawn.
                c.restoreToCount(save);
                // Redraws about 30 times a second, and only while animation is enabled and the
                // view is focused and visible.
                if (animate && hasWindowFocus() && getWindowVisibility() == VISIBLE && isShown())
                    postInvalidateDelayed(33);
            }
            // The text is drawn last, on top of every effect.
            super.onDraw(c);
        }
    }

    interface BoolSink {
        void set(boolean v);
    }

    /** A heading row with a disclosure arrow and an optional note; a click reports the opposite state. */
    View foldHeading(String title, String note, int noteColour, boolean open, BoolSink action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setTag("fold:" + title);
        row.addView(heading((open ? "\u25be " : "\u25b8 ") + title));
        if (note != null && !note.isEmpty()) {
            TextView n = label(note, 13, noteColour);
            n.setGravity(Gravity.END);
            n.setPadding(dp(8), 0, 0, 0);
            row.addView(n, new LinearLayout.LayoutParams(0, -2, 1));
        }
        row.setFocusable(true);
        row.setOnClickListener(v -> action.set(!open));
        return row;
    }

    View toggle(String title, String summary, boolean on, BoolSink action) {
        LinearLayout row = new LinearLayout(activity);
        row.setTag(title);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        row.setMinimumHeight(dp(48));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        // The text column is hidden from accessibility so the row's content description is spoken
        // only once.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        text.addView(label(title, 15, this.text));
        if (summary != null && !summary.isEmpty())
            text.addView(label(summary, 12, muted));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        // A one-element array lets the click lambda change state while the knob and the delegate
        // read the same value.
        boolean[] state = {on};
        View knob = new View(activity) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                // The radius is half the height; for 52x30dp the thumb centre sits at 37dp when on
                // and at 15dp when off, with a radius of about 11.7dp.
                float w = getWidth(), h = getHeight(), r = h / 2f;
                p.setColor(state[0] ? accentDark : 0xFF555A63);
                c.drawRoundRect(0, 0, w, h, r, r, p);
                p.setColor(state[0] ? accent : 0xFFD7DAE0);
                float x = state[0] ? w - r : r;
                c.drawCircle(x, r, r * 0.78f, p);
            }
        };
        knob.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(dp(52), dp(30));
        kp.leftMargin = dp(12);
        row.addView(knob, kp);

        // The whole row is announced as a single switch.
        row.setFocusable(true);
        row.setContentDescription(summary == null || summary.isEmpty() ? title
                : title + "\n" + summary);
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo i) {
                super.onInitializeAccessibilityNodeInfo(v, i);
                i.setClassName(Switch.class.getName());
                i.setCheckable(true);
                i.setChecked(state[0]);
            }
            @Override public void onInitializeAccessibilityEvent(View v, AccessibilityEvent e) {
                super.onInitializeAccessibilityEvent(v, e);
                e.setClassName(Switch.class.getName());
                e.setChecked(state[0]);
            }
        });
        // The state is flipped before the callback runs, and the knob redraws and the change is
        // announced after it.
        row.setOnClickListener(v -> {
            state[0] = !state[0];
            action.set(state[0]);
            knob.invalidate();
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
        return row;
    }

    /** An option as a card rather than a bare line of text, with its note underneath. */
    View choice(String title, String note, boolean selected, boolean enabled, Runnable action) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(title);
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(12));
        d.setColor(cell);
        if (selected) d.setStroke(dp(2), accent);
        card.setBackground(d);
        card.addView(label(title, 15, enabled ? text : muted));
        if (note != null && !note.isEmpty()) card.addView(label(note, 12, muted));
        // Being disabled only dims and mutes the card; the click listener is still attached
        // whenever action is non-null.
        card.setAlpha(enabled ? 1f : 0.55f);
        if (action != null) {
            card.setFocusable(true);
            card.setOnClickListener(v -> action.run());
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        card.setLayoutParams(lp);
        return card;
    }

    ProgressBar progress() {
        ProgressBar p = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is set in thousandths; 42.5% is 425.
        p.setMax(1000);
        GradientDrawable bg = new GradientDrawable();
        GradientDrawable fg = new GradientDrawable();
        bg.setColor(cell);
        bg.setCornerRadius(dp(4));
        fg.setColor(accent);
        fg.setCornerRadius(dp(4));
        LayerDrawable d = new LayerDrawable(new Drawable[]{bg,
                new ClipDrawable(fg, Gravity.START, ClipDrawable.HORIZONTAL)});
        // These ids let ProgressBar find its track and its fill; the ClipDrawable's level reveals
        // the fill from the start edge.
        d.setId(0, android.R.id.background);
        d.setId(1, android.R.id.progress);
        p.setProgressDrawable(d);
        p.setIndeterminateTintList(ColorStateList.valueOf(accent));
        return p;
    }

    // ── Dialogs ─────────────────────────────────────────────────────────────

    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Dialog_Alert);
    }

    /** Tints the dialog's action buttons with the accent colour. */
    AlertDialog show(AlertDialog.Builder d) {
        // The dialog's buttons exist only once it is shown, so tinting has to follow show();
        // getButton returns null for a button the builder never set.
        AlertDialog dlg = d.show();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = dlg.getButton(which);
            if (b != null) b.setTextColor(accent);
        }
        return dlg;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    static void enable(View v, boolean on) {
        v.setEnabled(on);
        // Disabled views are dimmed to 42% opacity, and enabling them restores full opacity.
        v.setAlpha(on ? 1f : 0.42f);
    }
}
