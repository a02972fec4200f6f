/*
 * Floating panel that edits the touch layout through GameControls. The spinner, seek bar and check
 * box call editSelect, editSize and editHidden, and the buttons reset, cancel or save. refresh
 * reads editSelection, editSize and editHidden back into the widgets and caption, setting updating
 * so those writes are not sent back as edits. The caption doubles as a handle that drags the panel
 * by translation within its parent.
 */
package org.ut3.port;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

// Floating panel shown while the touch layout is being edited.
final class TouchLayoutEditor extends LinearLayout {
    /**
     * Every edit goes through this object, and refresh reads the current state back from it.
     */
    private final GameControls controls;
    /**
     * Chooses the escaped-text labels over the English ones.
     */
    private final boolean russian;
    private final TextView caption;
    private final Spinner selection;
    private final SeekBar size;
    private final CheckBox visible;
    /**
     * Spinner position i stands for slot ids[i]; SETTINGS, KEYBOARD and MODE are not offered.
     */
    private final int[] ids = { TouchLayout.FIRE, TouchLayout.FIRE2,
        TouchLayout.ALT, TouchLayout.JUMP, TouchLayout.DUCK, TouchLayout.USE,
        TouchLayout.WEAPON, TouchLayout.BOARD,
        TouchLayout.MORE, TouchLayout.PAUSE, TouchLayout.SCORES,
        TouchLayout.STICK };
    /**
     * refresh sets this while it writes the widgets; each listener ignores events that arrive
     * while it is set.
     */
    private boolean updating;

    /**
     * Builds, top to bottom, the caption, picker, size bar, check box and action row, then
     * schedules the first refresh.
     */
    TouchLayoutEditor(Context context, GameControls controls, boolean russian) {
        super(context);
        this.controls = controls;
        this.russian = russian;
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(6), dp(12), dp(6));
        setBackgroundColor(0xED141820);

        caption = new TextView(context);
        caption.setTextColor(Color.WHITE);
        caption.setTextSize(12);
        addView(caption);

        selection = new Spinner(context);
        String[] names = new String[ids.length];
        // Built in ids order so spinner positions line up with ids.
        for (int i = 0; i < ids.length; ++i) names[i] = controls.editLabel(ids[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
            android.R.layout.simple_spinner_item, names) {
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView view = (TextView)super.getView(position, reused, parent);
                view.setTextColor(Color.WHITE); view.setBackgroundColor(0xFF252C38);
                return view;
            }
            @Override public View getDropDownView(int position, View reused,
                                                  ViewGroup parent) {
                TextView view = (TextView)super.getDropDownView(position, reused, parent);
                view.setTextColor(Color.WHITE); view.setBackgroundColor(0xFF252C38);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selection.setAdapter(adapter);
        addView(selection, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // refresh then loads the newly selected control's size and visibility.
                if (!updating) { controls.editSelect(ids[position]); refresh(); }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        size = new SeekBar(context);
        size.setMax(156); // 44..200 dp
        addView(size, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean touch) {
                // Only user drags apply: progress 56 becomes 100 dp, and refresh updates the
                // caption readout.
                if (touch && !updating) { controls.editSize(value + 44); refresh(); }
            }
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { }
        });

        visible = new CheckBox(context);
        visible.setText(russian ?
                "\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0442\u044c \u044d\u043b\u0435\u043c\u0435\u043d\u0442" : "Show control");
        visible.setTextColor(Color.WHITE);
        addView(visible, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        visible.setOnCheckedChangeListener((button, checked) -> {
            // Checked means shown, so the value is inverted.
            if (!updating) controls.editHidden(!checked);
        });

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        addView(actions);
        // Only OK in the confirmation restores the defaults and reloads the widgets.
        button(actions, russian ? "\u0421\u0431\u0440\u043e\u0441" : "Reset", () -> {
            new AlertDialog.Builder(context).setMessage(russian ?
                    "\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u0443\u044e \u0440\u0430\u0441\u043a\u043b\u0430\u0434\u043a\u0443?"
                    : "Restore the default layout?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        controls.resetEditedLayout(); refresh();
                    }).show();
        });
        button(actions, russian ? "\u041e\u0442\u043c\u0435\u043d\u0430" : "Cancel",
                () -> controls.endLayoutEditor(false));
        button(actions, russian ? "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c" : "Save",
                () -> controls.endLayoutEditor(true));

        // Dragging the caption moves the panel, kept inside its parent.
        caption.setOnTouchListener(new OnTouchListener() {
            // Finger and translation captured at ACTION_DOWN; moves apply relative to them.
            private float x, y, tx, ty;
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates stay put while the panel, and the caption with it,
                    // moves under the finger.
                    x = event.getRawX(); y = event.getRawY();
                    tx = getTranslationX(); ty = getTranslationY(); return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    View parent = (View)getParent();
                    if (parent != null) {
                        // Keeps the panel inside the parent: with left 100, right 400 and a parent
                        // width of 1000, the X translation stays within -100..600.
                        setTranslationX(Math.max(-getLeft(), Math.min(parent.getWidth() - getRight(),
                                tx + event.getRawX() - x)));
                        setTranslationY(Math.max(-getTop(), Math.min(parent.getHeight() - getBottom(),
                                ty + event.getRawY() - y)));
                    }
                    return true;
                }
                // Every event is consumed, so the caption keeps the whole gesture.
                return true;
            }
        });
        // Posted, so the first fill runs from the message queue after the constructor returns.
        post(this::refresh);
    }

    private int dp(int value) {
        // Example: 12 dp at density 2.75 is 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void button(LinearLayout parent, String text, Runnable action) {
        TextView button = new TextView(getContext());
        button.setText(text); button.setTextSize(11); button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER); button.setBackgroundColor(0xFF344355);
        button.setFocusable(true);
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View view,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Reported to accessibility services as a Button.
                info.setClassName("android.widget.Button");
            }
        });
        // Zero width with weight 1 splits the row evenly among the buttons.
        LayoutParams params = new LayoutParams(0, dp(44), 1f);
        params.setMargins(dp(3), 0, dp(3), 0); parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
    }

    void refresh() {
        updating = true;
        // If nothing matches, the spinner keeps its position.
        for (int i = 0; i < ids.length; ++i)
            if (ids[i] == controls.editSelection()) selection.setSelection(i);
        // Example: 100.4 dp rounds to 100 and sets progress 56; sizes below 44 show as 0.
        int dp = Math.round(controls.editSize());
        size.setProgress(Math.max(0, dp - 44));
        visible.setChecked(!controls.editHidden());
        caption.setText((russian ?
                "\u041a\u043d\u043e\u043f\u043a\u0438 \u2014 \u043f\u0435\u0440\u0435\u0442\u0430\u0441\u043a\u0438\u0432\u0430\u0442\u044c, "
                        + "\u0440\u0430\u0437\u043c\u0435\u0440 \u2014 \u0434\u0432\u0443\u043c\u044f \u043f\u0430\u043b\u044c\u0446\u0430\u043c\u0438. "
                        + "\u041f\u0430\u043d\u0435\u043b\u044c \u2014 \u0437\u0430 \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a. \u0420\u0430\u0437\u043c\u0435\u0440: "
                : "Drag controls; pinch to resize. Drag this heading to move tools. Size: ")
                + dp + " dp");
        // Cleared only after every widget is written.
        updating = false;
    }
}
