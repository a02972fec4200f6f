/*
 * Turns touches, gyroscope samples and gamepad events into game input, and draws the on-screen
 * controls, wheels and hints itself. onTouchEvent replays each pointer through pointerDown,
 * pointerMove and pointerUp, which give every pointer id a single owner: the Pause hold, an open
 * wheel, weapon bar scrubbing, the Weapon button, a local tool slot, a menu pointer, or the shared
 * TouchInput. Positions are computed lazily by buildLayout whenever layoutDirty is set, from
 * TouchLayout anchors, saved custom positions and reserved HUD rectangles. A 100 ms poll and every
 * input event call syncContext, which reads the native touch context and vehicle details and
 * releases all held input whenever the context changes. Text entry, the layout editor, gyro aim,
 * rumble and accessibility nodes all read and reset this same per-pointer state, so they release
 * input before taking over.
 */
package org.ut3.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * On-screen touch controls, radial menus, gyro aim and the gamepad bridge for the game view.
 * The low two bits of the touch context: 2 is gameplay, 3 a menu that takes touches, 1 takes none.
 */
final class GameControls extends View implements SensorEventListener {
    /**
     * Opaque amber used for pressed outlines and icons, the latched Scores dot and selected wheel
     * text; other colours are built from an alpha byte ORed onto a base RGB.
     */
    private static final int ACCENT = 0xffffae42;
    /**
     * Bit of weaponSlots, the low half of nativeTouchDetails; weaponBar, scrubStart and the Weapon
     * button's swipe handoff all require it before treating the bottom bar as live.
     */
    private static final int BAR_SHOWN = 0x4000;
    /**
     * Values stored under the "touchGyroMode" preference and compared in updateGyro; gyroMode caps
     * any larger stored value at GYRO_FIRING_OR_AIMING.
     */
    static final int GYRO_OFF = 0, GYRO_SNIPER = 1, GYRO_FIRING = 2, GYRO_ALWAYS = 3,
            GYRO_FIRING_OR_AIMING = 4;
    // Hints are stored as bits so each mechanic is explained at most once.
    private static final int HINT_LOOK = 1;
    private static final int HINT_WEAPON = 2;
    private static final int HINT_MORE = 4;
    private static final int HINT_VEHICLE = 8;
    private static final int HINT_CROUCH = 16;
    private static final int HINT_STEER = 32;
    private static final int HINT_LEFT_FIRE = 64;
    /**
     * A hint stays up this long; drawHint clears it lazily on the first frame past hintUntil, and
     * offer schedules that frame.
     */
    private static final long HINT_MS = 5500;
    /**
     * Bit of weaponSlots; when it is clear during authoritative gameplay, buildLayout drops the
     * minimap reservation so controls may use that corner.
     */
    private static final int HUD_MAP = 0x8000;
    /**
     * Negative action codes name local tools handled by this view; positive codes from action are
     * TouchInput button bits, and 0 means the control is hidden.
     */
    private static final int KEYBOARD = -4;
    private static final int MODE = -2;
    private static final int MORE = -1;
    /**
     * Virtual accessibility ids: wheel items take NODE_PIE plus their index and the wheel centre
     * takes NODE_PIE_CENTER, which stays apart from control indices while TouchLayout.COUNT is
     * below NODE_PIE and a wheel has fewer than 20 items.
     */
    private static final int NODE_PIE = 100, NODE_PIE_CENTER = 120;
    /**
     * Direction bits shared by padButton and the hat axes in gamepadMotion; they are ORed into the
     * button mask passed to nativeGamepad.
     */
    private static final int PAD_UP = 1;
    private static final int PAD_DOWN = 2;
    private static final int PAD_LEFT = 4;
    private static final int PAD_RIGHT = 8;
    /**
     * A Weapon press held this long switches to the weapon picker stick, unless the finger has
     * already been handed to bar scrubbing.
     */
    private static final long PICK_HOLD_MS = 180;
    private static final int PIE_ACTIONS = 0;
    private static final int PIE_SEATS = 1;
    /**
     * Each rumble one-shot lasts RUMBLE_MS, rumblePoll reads the native request every
     * RUMBLE_POLL_MS, and an unchanged request is re-sent after RUMBLE_RENEW_MS, before the
     * previous 1000 ms shot runs out, so steady rumble has no gaps.
     */
    private static final long RUMBLE_MS = 1000;
    private static final long RUMBLE_POLL_MS = 40;
    private static final long RUMBLE_RENEW_MS = 800;
    /**
     * Releasing Scores sooner than this after pressing it latches the scoreboard open instead of
     * showing it only while held.
     */
    private static final long SCORES_TAP_MS = 300;
    private static final int SEATS = -6;
    /**
     * Number of seat bits; they sit at bits 8 to 12 of vehicleFlags, which is what
     * VEHICLE_SEAT_MASK (0x1f00) covers.
     */
    private static final int SEAT_COUNT = 5;
    private static final int SETTINGS = -3;
    /**
     * Bits of vehicleFlags, the high half of nativeTouchDetails; they choose labels, icons, hints,
     * the seat wheel and gyro activation.
     */
    private static final int VEHICLE_DEPLOY = 1;
    private static final int VEHICLE_DEPLOYED = 2;
    private static final int VEHICLE_SEAT_JUMP = 4;
    private static final int VEHICLE_LOOK_STEER = 8;
    private static final int VEHICLE_SCOPED = 48;
    private static final int VEHICLE_SEATS = 128;
    private static final int VEHICLE_SEAT_MASK = 0x1f00;
    private static final int WEAPON = -5;
    /**
     * Same value as BAR_SHOWN, but tested against vehicleFlags rather than weaponSlots, and only
     * by the GYRO_FIRING_OR_AIMING mode.
     */
    private static final int WEAPON_FIRING = 0x4000;

    /**
     * One Paint is shared by every draw method, so each sets its style, colour, stroke width and
     * text size before use rather than relying on what the previous call left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds inset distances from each edge (system bars widened by any display cutout), not a
     * rectangle in view coordinates; right and bottom are subtracted from the view size.
     */
    private final Rect safe = new Rect();

    /**
     * Pixel centres and radii written by buildLayout; they are only meaningful for indices whose
     * shown flag is set in the same layout pass.
     */
    private final float[] controlX = new float[TouchLayout.COUNT];
    private final float[] controlY = new float[TouchLayout.COUNT];
    private final float[] controlR = new float[TouchLayout.COUNT];
    /**
     * Custom positions are fractions 0..1 of the safe area with NaN meaning automatic placement;
     * sizes are in dp, and any non-finite size means the default size.
     */
    private final float[] customX = new float[TouchLayout.COUNT];
    private final float[] customY = new float[TouchLayout.COUNT];
    private final float[] customSize = new float[TouchLayout.COUNT];
    /**
     * hidden is the user's choice from the editor and preferences; shown is recomputed by
     * buildLayout from visibility and available room.
     */
    private final boolean[] hidden = new boolean[TouchLayout.COUNT];
    private final boolean[] shown = new boolean[TouchLayout.COUNT];
    /**
     * Bounds placed so far in the current layout pass, and HUD rectangles to avoid; buildLayout
     * removes the minimap entry from reserved by its index, TouchLayout.HUD_MINIMAP.
     */
    private final ArrayList<float[]> occupied = new ArrayList<>();
    private final ArrayList<float[]> reserved = new ArrayList<>();
    /**
     * Up to ten local-tool presses at once: slot i pairs a control index with the pointer id in
     * utilityIds[i], and -1 marks a free slot.
     */
    private final int[] utility = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private final int[] utilityIds = new int[10];
    private final TouchInput input;
    private final UiTouchInput uiInput;
    /**
     * Sensor services can be missing; a null manager leaves gyro null, so updateGyro never
     * registers a listener.
     */
    private final SensorManager sensors;
    private final Sensor gyro;
    private Vibrator vibrator;

    /**
     * Display density, used to turn every dp constant into pixels; reloadSettings refreshes it.
     */
    private float dp;
    /**
     * scale is the user's control size setting; layoutScale is the value TouchLayout.fitScale
     * derives from it for the current screen height.
     */
    private float scale = 1f;
    private float layoutScale = 1f;
    private float opacity = 0.65f;
    private float sensitivity = 0.22f;
    private float gyroSensitivity = 1f;
    private float uiScale = 1f;
    private boolean touchVisible = true;
    private boolean weaponSwipe = true;
    private boolean weaponButtonSwipe = true;
    private float barScale = 1f;
    /**
     * Pointer id currently pressing the WASD pad, -1 when none; pointerDown allows only one pad
     * finger at a time.
     */
    private int dpadId = -1;
    private boolean dpadShown;
    private boolean invertY;
    private boolean leftHanded;
    private boolean wasd;
    private boolean staticStick;
    private float dpadX, dpadY, dpadCell;
    private int dpadDirection = -1;
    /**
     * Pointer id driving a menu, either through uiInput gestures or as a plain pointer press; -1
     * when no finger is on a menu.
     */
    private int menuId = -1;
    /**
     * Set when a tap skipped a movie that was playing over a menu, so the rest of that gesture
     * does not also press a menu item.
     */
    private boolean movieTouch;
    /**
     * Last value from nativeTouchContext; any change to the whole value resets input in
     * syncContext, while only the low two bits select gameplay or menu handling.
     */
    private long cursorContext;
    private boolean focused;
    private boolean playing;
    /**
     * profile picks the control set: 0 on foot, 1 to 4 vehicle kinds; a positive profileOverride
     * from settings replaces the value the game reports.
     */
    private int profile, profileOverride, vehicleFlags;
    /**
     * True when nativeTouchVehicle returned a slot of 0 or more; then the game's context decides
     * gameplay versus menu, otherwise playing is tracked locally.
     */
    private boolean authoritative;
    private boolean layoutDirty = true;
    /**
     * Editor state: editControl is the selected control, editId the dragging pointer, pinchId the
     * second pointer whose distance from editId sets the size.
     */
    private boolean editing;
    private int editControl = -1;
    private int editId = -1;
    private int pinchId = -1;
    private float pinchSpan, pinchSize;
    private float editDX, editDY;
    /**
     * Copies taken when the editor opens; endLayoutEditor(false) copies them back to discard
     * changes.
     */
    private float[] savedX, savedY, savedSize;
    private boolean[] savedHidden;
    private Runnable settingsAction;
    private boolean settingsPending;
    /**
     * Set when the local Pause control stopped a non-authoritative game, so mode(true) can resume
     * it with a second Pause pulse.
     */
    private boolean pausedByControl;
    /**
     * Weapon button state: weaponX/Y are where the press began, weaponLastX/Y the latest position,
     * and weaponPicker is set once the hold turned it into a picker stick.
     */
    private int weaponId = -1;
    private boolean weaponPicker;
    private float weaponLastX, weaponLastY;
    private float weaponX, weaponY;
    private int weaponSlots;
    private boolean weaponTap;
    /**
     * Weapon bar scrubbing: scrubSlots lists the selectable slots, scrubStart is the index of the
     * current weapon, scrubIndex the previewed one, and scrubButton marks a scrub begun from the
     * Weapon button rather than on the bar.
     */
    private int scrubId = -1;
    private int[] scrubSlots = {};
    private int scrubIndex;
    private int scrubStart;
    private float scrubX;
    private float scrubY;
    private boolean scrubButton;
    private boolean scrubMoved;
    private float scrubStep;
    /**
     * Pointer holding Scores and the uptime at which it went down; scoresUp compares against
     * SCORES_TAP_MS.
     */
    private int scoresId = -1;
    private long scoresTime;
    private int pauseId = -1;
    /**
     * Radial wheel state: pieId is the finger driving it, pieSticky means it stays open between
     * touches, pieDragged means a drag has chosen by direction, and pieX/pieY/pieR place it on
     * screen.
     */
    private int pieId = -1;
    private int pieKind;
    private int pieSelected = -1;
    private boolean pieOpen;
    private boolean pieSticky;
    private boolean pieDragged;
    private float pieX, pieY, pieR;
    private float pieStartX, pieStartY;
    private int pieSource = -1;
    private String pieHint;
    private int[] pieItems = {};
    /**
     * A pointer whose remaining events are ignored until it lifts, because its press already did
     * its job (closing a wheel or unlatching Scores).
     */
    private int swallowed = -1;
    /**
     * Bit set of hints already shown, persisted under "touchHints" so each hint appears once
     * across runs.
     */
    private int hintsSeen;
    private String hintText;
    private long hintUntil;
    /**
     * imeContext is the menu context the text dialog belongs to; imeSession is incremented on
     * every open and close so callbacks from an older dialog can tell they are stale.
     */
    private long imeContext;
    private long imeSession;
    private long imeTouchContext;
    private boolean imeRequested;
    private int imePolls;
    private TextInputDialog textDialog;
    /**
     * gyroActive is whether the current mode wants aiming now; gyroListening is whether a sensor
     * listener is registered, which can differ when no gyroscope exists.
     */
    private boolean gyroActive;
    private boolean gyroListening;
    /**
     * Timestamp in nanoseconds of the previous gyro sample, 0 when there is none; sensorRotation
     * is the display rotation those samples were taken in.
     */
    private long sensorTime;
    private int sensorRotation = -1;
    private int gyroMode;
    /**
     * Gamepad state merged into one nativeGamepad call: key bits, hat bits, analog axes and
     * triggers from axes or from L2/R2 keys; padMenuKey is the arrow key held for menu repeat.
     */
    private int padKeys, padHat, padMenuKey;
    private float padX, padY, padRX, padRY, padLT, padRT, padKeyLT, padKeyRT;
    private boolean padPresent;
    private int padDevice = -1;
    private int padMovieKeys;
    /**
     * rumbleMotors and rumbleSince remember the last request sent to the motors; rumbleLogged
     * limits logging to the first three non-zero requests.
     */
    private boolean rumblePolling;
    private int rumbleMotors;
    private long rumbleSince;
    private int rumbleLogged;
    /**
     * Virtual node ids under a touch-exploration finger and holding accessibility focus, -1 when
     * none.
     */
    private int hovered = -1, accessibilityFocus = -1;
    /**
     * Snapshots from visualState before and after a batch of moves; a redraw is requested only
     * when they differ.
     */
    private final int[] visualBefore = new int[5];
    private final int[] visualAfter = new int[5];

    /**
     * Started in onAttachedToWindow and removed in onDetachedFromWindow; between them it keeps the
     * context current and applies a deferred settings reload once input is idle.
     */
    private final Runnable contextPoll = new Runnable() {
        @Override
        public void run() {
            syncContext();
            applyPendingSettings();
            postDelayed(this, 100);
        }
    };
    /**
     * Drives uiInput on each animation frame only while it reports polling, so an idle menu costs
     * nothing.
     */
    private final Runnable uiPoll = new Runnable() {
        @Override
        public void run() {
            syncContext();
            uiInput.poll();
            if (uiInput.polling()) postOnAnimation(this);
        }
    };
    /**
     * Posted by weaponDown; the checks cover a finger that was released or handed to scrubbing
     * before the delay ended.
     */
    private final Runnable weaponHold = new Runnable() {
        @Override
        public void run() {
            if (weaponId >= 0 && !weaponPicker) startPicker();
        }
    };
    // Holding Pause during gameplay opens the layout editor.
    private final Runnable pauseHold = new Runnable() {
        @Override
        public void run() {
            // The hold only counts while the Pause finger is still down, gameplay is running, and
            // an authoritative game reports the gameplay context.
            if (pauseId < 0 || !playing || editing
                    || (authoritative && (cursorContext & 3L) != 2L)) return;
            // Clearing pauseId before the editor opens means the later release reaches no Pause
            // handler, so Pause is not also pulsed.
            pauseId = -1;
            requestLayoutEditor();
            haptic(HapticFeedbackConstants.LONG_PRESS);
        }
    };
    /**
     * Posted 1500 ms after gameplay begins and cancelled on each context change, so a hint never
     * appears over a menu that opened in the meantime.
     */
    private final Runnable hintCheck = new Runnable() {
        @Override
        public void run() {
            offerHint();
        }
    };
    // Polls the touched control each frame until it asks for the keyboard (-2)
    // or reports another negative value.
    private final Runnable imeOpen = new Runnable() {
        @Override
        public void run() {
            // The context recorded when the menu asked for the keyboard; a later context change or
            // a cleared value ends the polling.
            long context = imeTouchContext;
            if (context == 0) return;
            if (!textUi(context)) {
                imeTouchContext = 0;
                return;
            }
            int control = GameActivity.nativeUiControl(context);
            if (control == -2) {
                imeTouchContext = 0;
                // showKeyboard toggles, so it is skipped when a dialog is already requested rather
                // than closing it.
                if (!imeRequested) showKeyboard();
                return;
            }
            if (control < 0) {
                imeTouchContext = 0;
                return;
            }
            postOnAnimation(this);
        }
    };
    /**
     * Waits for the game to describe the text field after request 1; with a 50 ms retry the
     * 100-poll limit gives up after about five seconds.
     */
    private final Runnable dialogPoll = new Runnable() {
        @Override
        public void run() {
            if (!imeRequested || textDialog != null) return;
            if (!textUi(imeContext)) {
                hideKeyboard();
                return;
            }
            // The counter is reset to 0 in showKeyboard, so each opening gets its own limit.
            if (++imePolls > 100) {
                hideKeyboard();
                textNotice();
                return;
            }
            // A usable state has three entries: current text, flags, and a token that request 2
            // must echo back.
            String[] state = GameActivity.nativeTextDialogState(imeContext);
            if (state == null) {
                postDelayed(this, 50);
                return;
            }
            // Flags: 1 password, 2 sent through nativeText, 4 console, 8 text longer
            // than shown; the length limit sits above the low byte.
            int legacyFlags = state.length == 3 ? Integer.parseInt(state[1]) : 0;
            // For example flags 0x2001 give a limit of 32 characters and a password field; current
            // text longer than the limit refuses the dialog.
            int maxLength = legacyFlags >> 8;
            if (state.length != 3 || state[0].length() > maxLength) {
                hideKeyboard();
                textNotice();
                return;
            }
            // The session and context are captured so the dialog's callbacks act only on the
            // opening that created them.
            long activeSession = imeSession;
            long activeContext = imeContext;
            long token = Long.parseLong(state[2]);
            boolean localField = (legacyFlags & 2) != 0;
            // One-element array so the submit lambda can set a value the dismiss lambda reads.
            boolean[] committed = {false};
            textDialog = new TextInputDialog(activity(), state[0],
                    (legacyFlags & 1) != 0, maxLength,
                    text((legacyFlags & 1) != 0 ? "Password" : (legacyFlags & 4) != 0 ? "Console" : "Text",
                            (legacyFlags & 1) != 0 ? "Пароль" : (legacyFlags & 4) != 0 ? "Консоль" : "Текст"),
                    (legacyFlags & 8) != 0 ? text("This text is too long to show here: what you type is added to it.",
                            "Этот текст слишком длинный, чтобы показать его здесь: набранное добавится к нему.") : null,
                    typed -> {
                // Text is refused when the dialog is stale or its menu is no longer the current
                // text context.
                if (activeSession != imeSession || !textUi(activeContext)) return false;
                // An untouched edit dialog cancels instead of resubmitting its current value.
                if (typed.equals(state[0])) return true;
                // Fields marked local (flag 2) receive the text through nativeText; others go
                // through request 2 with the token from the state.
                boolean accepted = localField
                        ? GameActivity.nativeText(typed, activeContext)
                        : GameActivity.nativeTextDialogRequest(2, typed, activeContext, token);
                // committed is set only for an accepted request-2 submit, so the dismiss callback
                // sends the cancel request 3 in every other case.
                committed[0] = accepted && !localField;
                return accepted;
            }, () -> {
                // After hideKeyboard has incremented imeSession, the dismiss callback returns here
                // and leaves the newer state alone.
                if (activeSession != imeSession) return;
                if (!committed[0]) GameActivity.nativeTextDialogRequest(3, null, activeContext, 0);
                imeRequested = false;
                ++imeSession;
                textDialog = null;
                requestFocus();
            });
            textDialog.show();
        }
    };
    /**
     * Started by gamepadMotion 400 ms after an arrow key goes down, then repeats the key-down
     * every 140 ms until padMenuKey becomes 0.
     */
    private final Runnable padRepeat = new Runnable() {
        @Override
        public void run() {
            if (padMenuKey == 0) return;
            GameActivity.nativeKey(padMenuKey, true);
            postDelayed(this, 140);
        }
    };
    /**
     * Runs while a gamepad is present; without window focus it sends 0 so motors stop, and it ends
     * itself once padPresent turns false.
     */
    private final Runnable rumblePoll = new Runnable() {
        @Override
        public void run() {
            rumble(padPresent && focused ? GameActivity.nativeRumble() : 0);
            if (padPresent) postDelayed(this, RUMBLE_POLL_MS);
            else rumblePolling = false;
        }
    };
    /**
     * Exposes the drawn controls, or the open wheel's items and centre, as virtual children so
     * screen readers can find and press them.
     */
    private final AccessibilityNodeProvider accessibility = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
            // Building here keeps shown[] and the positions current when a screen reader asks
            // before the first draw.
            if (layoutDirty) buildLayout();
            if (virtualId == AccessibilityNodeProvider.HOST_VIEW_ID) {
                AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(GameControls.this);
                onInitializeAccessibilityNodeInfo(node);
                // While a wheel is open only its items and centre are children, matching nodeValid
                // and nodeAt.
                if (pieOpen) {
                    for (int i = 0; i < pieItems.length; ++i) node.addChild(GameControls.this, NODE_PIE + i);
                    node.addChild(GameControls.this, NODE_PIE_CENTER);
                } else for (int i = 0; i < shown.length; ++i) if (shown[i]) node.addChild(GameControls.this, i);
                return node;
            }
            if (!nodeValid(virtualId)) return null;
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setSource(GameControls.this, virtualId);
            node.setParent(GameControls.this);
            node.setPackageName(getContext().getPackageName());
            node.setClassName("android.widget.Button");
            String label = nodeLabel(virtualId);
            node.setText(label);
            node.setContentDescription(label);
            node.setEnabled(true);
            node.setFocusable(true);
            node.setAccessibilityFocused(accessibilityFocus == virtualId);
            node.setClickable(true);
            node.setVisibleToUser(isShown());
            // Bounds are relative to this view, then shifted by its screen location for the
            // screen-space bounds.
            Rect local = nodeBounds(virtualId);
            node.setBoundsInParent(local);
            int[] location = new int[2];
            getLocationOnScreen(location);
            local.offset(location[0], location[1]);
            node.setBoundsInScreen(local);
            node.addAction(AccessibilityNodeInfo.ACTION_CLICK);
            node.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            node.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            return node;
        }
        @Override
        public boolean performAction(int virtualId, int action, Bundle args) {
            if (!nodeValid(virtualId)) return false;
            if (action == AccessibilityNodeInfo.ACTION_CLICK) accessibilityClick(virtualId);
            else if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                    || action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                // Focus is tracked locally so later node queries report it through
                // setAccessibilityFocused.
                accessibilityFocus = action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ? virtualId : -1;
                accessibilityEvent(virtualId, action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                        ? AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED : AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            } else return false;
            return true;
        }
    };

    GameControls(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The sink forwards TouchInput output to native code; a refused submit cancels all touch
        // input and re-reads the context, and every submit re-evaluates gyro because held fire
        // buttons can switch firing-based modes.
        input = new TouchInput(new TouchInput.Sink() {
            @Override public void submit(float x, float y, float dx, float dy, int buttons) {
                if (!GameActivity.nativeTouch(x, y, dx, dy, buttons, cursorContext)) {
                    input.cancel();
                    syncContext();
                }
                updateGyro();
            }
            @Override public boolean stick(float x, float y) {
                return GameActivity.nativeTouchStick(x, y, cursorContext);
            }
            @Override public void reset() {
                GameActivity.nativeTouchReset();
            }
        });
        uiInput = new UiTouchInput(new UiTouchInput.Sink() {
            @Override public boolean begin(float x, float y) {
                // Move the pointer first so the UI begins at the touch.
                return pointer(x, y) && GameActivity.nativeUiBegin(cursorContext);
            }
            @Override public int control() {
                return GameActivity.nativeUiControl(cursorContext);
            }
            @Override public boolean pointer(float x, float y) {
                return uiPointer(x, y);
            }
            @Override public boolean button(boolean down) {
                // Menus take button presses through nativeTouch with zero movement, bit 1 down and
                // 0 up.
                return GameActivity.nativeTouch(0, 0, 0, 0, down ? 1 : 0, cursorContext);
            }
            @Override public boolean scroll(int delta) {
                return GameActivity.nativeUiScroll(delta, cursorContext);
            }
            @Override public void keyboard() {
                // The context is recorded at the moment of the request; imeOpen then polls on the
                // next frames.
                imeTouchContext = cursorContext;
                postOnAnimation(imeOpen);
            }
            @Override public void reset() {
                GameActivity.nativeTouchReset();
            }
        });
        // Both services may be null; weaponTick and updateGyro check before use.
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = context.getSystemService(Vibrator.class);
        gyro = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Called last because reloadSettings starts with release, which uses input and uiInput
        // built above.
        reloadSettings();
    }

    private boolean uiPointer(float x, float y) {
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return false;
        // Keep the pointer a little inside the screen edges.
        float insetX = Math.min(width * 0.5f, Math.max(24, height * 0.024f));
        float insetY = Math.min(height * 0.5f, Math.max(28, height * 0.028f));
        // For a 1920 by 1080 view insetX is min(960, max(24, 25.92)) = 25.92 and insetY is 30.24,
        // so a touch at x = 5 is sent as 25.92 / 1920, about 0.0135.
        float nx = clamp(x, insetX, width - insetX) / width, ny = clamp(y, insetY, height - insetY) / height;
        return GameActivity.nativePointer(nx, ny, false);
    }

    /**
     * Requires the view to be created with a GameActivity as its context; any other context fails
     * this cast.
     */
    private GameActivity activity() {
        return (GameActivity) getContext();
    }

    private PortPreferences preferences() {
        return activity().portSettings();
    }

    /**
     * Russian is chosen only when the "language" preference is exactly "RUS"; missing preferences
     * or any other value give English.
     */
    private String text(String english, String russian) {
        PortPreferences preferences = preferences();
        return preferences != null && "RUS".equals(preferences.getString("language", "INT")) ? russian : english;
    }

    void setSettingsAction(Runnable action) {
        settingsAction = action;
    }

    /**
     * Rebuilds every setting from preferences: held input is released first, clamped values are
     * read, TouchInput and UiTouchInput are reconfigured, and the layout is marked for rebuild.
     */
    void reloadSettings() {
        release();
        settingsPending = false;
        dp = getResources().getDisplayMetrics().density;
        PortPreferences preferences = preferences();
        // Positions are reset first so a control without saved values falls back to automatic
        // placement.
        Arrays.fill(customX, Float.NaN);
        Arrays.fill(customY, Float.NaN);
        if (preferences != null) {
            sensitivity = clamp(preferences.getFloat("touchSensitivity", 0.22f), 0.04f, 3f);
            scale = clamp(preferences.getFloat("touchScale", 1f), 0.65f, 1.6f);
            opacity = clamp(preferences.getFloat("touchOpacity", 0.65f), 0.2f, 1f);
            uiScale = clamp(preferences.getFloat("uiScale", 1f), 1f, 1.5f);
            barScale = clamp(preferences.getFloat("weaponBarScale", 1f), 0.5f, 1f);
            touchVisible = preferences.getBoolean("touchVisible", true);
            weaponSwipe = preferences.getBoolean("touchWeaponSwipe", true);
            // Defaults to the weapon bar swipe setting.
            weaponButtonSwipe = preferences.getBoolean("touchWeaponButtonSwipe",
                    weaponSwipe);
            weaponTap = preferences.getBoolean("touchWeaponTap", false);
            staticStick = preferences.getBoolean("touchStaticStick", false);
            leftHanded = preferences.getBoolean("touchLeftHanded", false);
            invertY = preferences.getBoolean("touchInvertY", false);
            gyroMode = gyroMode(preferences);
            wasd = preferences.getBoolean("touchWasd", false);
            profileOverride = Math.max(0, Math.min(4, preferences.getInt("touchVehicleProfile", 0)));
            gyroSensitivity = clamp(preferences.getFloat("touchGyroSensitivity", 1f), 0.1f, 5f);
            hintsSeen = preferences.getInt("touchHints", 0);
            for (int i = 0; i < TouchLayout.COUNT; ++i) {
                float x = preferences.getFloat("touchX" + TouchLayout.NAMES[i], Float.NaN);
                float y = preferences.getFloat("touchY" + TouchLayout.NAMES[i], Float.NaN);
                // Both coordinates must lie in 0..1; NaN fails these comparisons, so unset or
                // out-of-range pairs stay automatic.
                if (x >= 0f && x <= 1f && y >= 0f && y <= 1f) {
                    customX[i] = x;
                    customY[i] = y;
                }
                // Sizes are kept as stored; buttonSize ignores non-finite values and clamps the
                // rest to MIN_DP..200 dp.
                customSize[i] = preferences.getFloat("touchSize" + TouchLayout.NAMES[i], Float.NaN);
                hidden[i] = preferences.getBoolean("touchHidden" + TouchLayout.NAMES[i], false);
            }
        }
        // Stick radius is scale times 60 dp, for example 1.0 * 60 * 2.75 = 165 px, and look gain
        // is sensitivity * 10 / dp, for example 0.22 * 10 / 2.75 = 0.8; buildLayout later replaces
        // the radius through configureInput.
        input.configure(scale * 60f * dp, sensitivity * 10f / dp,
                preferences != null ? clamp(preferences.getFloat("touchAltSensitivity", 1f), 0.1f, 3f) : 1f,
                invertY);
        input.density(dp);
        // Menu gestures use the system touch slop and a 24 dp step scaled by the UI scale setting.
        uiInput.configure(ViewConfiguration.get(getContext()).getScaledTouchSlop(),
                dp * 24f * uiScale);

        int slot = GameActivity.nativeTouchVehicle();
        authoritative = slot >= 0;
        // A positive override from settings wins; otherwise a negative slot is treated as profile
        // 0.
        profile = profileOverride > 0 ? profileOverride : Math.max(0, slot);
        readDetails();
        setContentDescription(text("Touch controls. Drag on the right to look; drag Fire to aim while shooting.",
                "Сенсорное управление. Ведите пальцем справа для обзора; ведите по кнопке огня, чтобы целиться при стрельбе."));
        layoutDirty = true;
        updateGyro();
        invalidate();
    }

    /**
     * Defers the reload: applyPendingSettings runs it now if idle, and contextPoll retries every
     * 100 ms until it is.
     */
    void requestSettingsReload() {
        // Applied once no touch, editor, menu or dialog is active.
        settingsPending = true;
        applyPendingSettings();
    }

    /**
     * Reloading releases all input, so it waits until no editor, touch-aware menu, menu pointer,
     * layout drag, touch contact or text dialog is in use.
     */
    private void applyPendingSettings() {
        if (settingsPending && !editing && (cursorContext & 3L) != 3L
                && menuId < 0 && editId < 0 && !input.hasContacts() && !imeRequested) reloadSettings();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Values above 4 are capped; a negative or absent value falls back to the legacy setting
     * below.
     */
    static int gyroMode(PortPreferences preferences) {
        int value = preferences.getInt("touchGyroMode", -1);
        if (value >= 0) return Math.min(GYRO_FIRING_OR_AIMING, value);
        // Map the older touchGyro setting.
        int legacy = preferences.getInt("touchGyro", GYRO_OFF);
        // Legacy 2 maps to always-on and 1 to sniper; every other value turns gyro off.
        return legacy == 2 ? GYRO_ALWAYS : legacy == 1 ? GYRO_SNIPER : GYRO_OFF;
    }

    /**
     * Like releaseInput, but also closes any open text dialog.
     */
    void release() {
        hideKeyboard();
        releaseInput();
    }

    /**
     * Resets every pointer owner and wheel, stops the gyro and cancels both input helpers, so
     * events for old pointer ids fall through and nothing stays pressed.
     */
    private void releaseInput() {
        cancelPause();
        removeCallbacks(uiPoll);
        removeCallbacks(weaponHold);
        padRelease();
        if (uiInput != null) uiInput.cancel();
        if (input != null) input.cancel();
        pinchId = -1;
        editId = -1;
        menuId = -1;
        // The editor's selection survives a reset while editing so the panel keeps its target
        // control.
        if (!editing) editControl = -1;
        dpadId = -1;
        scrubId = -1;
        swallowed = -1;
        scoresId = -1;
        weaponId = -1;
        weaponPicker = false;
        Arrays.fill(utility, -1);
        pieOpen = false;
        pieId = -1;
        pieSelected = -1;
        sensorTime = 0;
        gyroActive = false;
        stopGyro();
        invalidate();
    }

    // Only a menu context that is still current gets a text dialog.
    private boolean textUi(long context) {
        // All three checks must hold: the game is authoritative, the low bits say a touch-aware
        // menu, and the context matches both the cached value and a fresh native read.
        return authoritative && (context & 3L) == 3L
                && context == cursorContext && context == GameActivity.nativeTouchContext();
    }

    void windowFocusLost() {
        releaseInput();
    }

    /**
     * Clears pending keyboard polls and, if a dialog was requested, sends cancel request 3 and
     * dismisses the dialog.
     */
    void hideKeyboard() {
        imeTouchContext = 0;
        removeCallbacks(imeOpen);
        removeCallbacks(dialogPoll);
        if (!imeRequested) return;
        imeRequested = false;
        // Incrementing the session before dismissing makes the dialog's own dismiss callback
        // return early instead of sending a second cancel.
        ++imeSession;
        GameActivity.nativeTextDialogRequest(3, null, imeContext, 0);
        TextInputDialog dialog = textDialog;
        textDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Toggles the text dialog: a second call while one is requested closes it, otherwise the
     * current menu context asks the game for its text field.
     */
    private void showKeyboard() {
        syncContext();
        if (!textUi(cursorContext)) return;
        if (imeRequested) {
            hideKeyboard();
            return;
        }
        // Touches are released first so no finger stays pressed while the dialog has focus.
        releaseInput();
        ++imeSession;
        imeRequested = true;
        imeContext = cursorContext;
        imePolls = 0;
        // Request 1 asks the game to open text input; a refusal shows a short notice instead of
        // polling.
        if (!GameActivity.nativeTextDialogRequest(1, null, imeContext, 0)) {
            imeRequested = false;
            textNotice();
            return;
        }
        post(dialogPoll);
    }

    private void textNotice() {
        Toast.makeText(getContext(), text("Text input is not available here.",
                "Ввод текста здесь недоступен."), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only for games without an authoritative context, and not while the context takes no touches;
     * it switches the local playing flag, which decides whether gameplay controls are drawn.
     */
    private void mode(boolean toNative) {
        if (!authoritative && (cursorContext & 3L) != 1L) {
            release();
            playing = toNative;
            layoutDirty = true;
            // Resume a game that the Pause control paused.
            if (toNative && pausedByControl) {
                input.pulse(TouchInput.PAUSE);
                pausedByControl = false;
            }
            updateGyro();
            invalidate();
        }
    }

    /**
     * Snapshots the current layout for discarding, selects Fire as the first target, and shows the
     * editor panel owned by the activity.
     */
    void editLayout() {
        release();
        editing = true;
        layoutDirty = true;
        savedX = customX.clone();
        savedY = customY.clone();
        savedSize = customSize.clone();
        savedHidden = hidden.clone();
        editControl = TouchLayout.FIRE;
        activity().showLayoutEditor(this);
        invalidate();
        announceForAccessibility(text("Drag a control. Tap Save to keep the layout.",
                "Перетащите кнопки. Нажмите «Сохранить» для сохранения раскладки."));
    }

    void requestLayoutEditor() {
        if (!editing) editLayout();
    }

    /**
     * Back closes, in order, the text dialog, the editor without saving, then an open wheel; false
     * lets the caller handle Back.
     */
    boolean handleBack() {
        if (imeRequested) {
            hideKeyboard();
            return true;
        }
        if (editing) {
            endLayoutEditor(false);
            return true;
        }
        if (pieOpen) {
            closePie();
            return true;
        }
        return false;
    }

    /**
     * Saves every control's position, size and hidden flag, writing an empty string for automatic
     * values, then persists the settings.
     */
    private void finishEditing() {
        release();
        editing = false;
        layoutDirty = true;
        activity().closeLayoutEditor();
        PortPreferences preferences = preferences();
        if (preferences != null) {
            for (int i = 0; i < TouchLayout.COUNT; ++i) {
                preferences.put("touchX" + TouchLayout.NAMES[i], Float.isNaN(customX[i]) ? "" : Float.toString(customX[i]));
                preferences.put("touchY" + TouchLayout.NAMES[i], Float.isNaN(customX[i]) ? "" : Float.toString(customY[i]));
                preferences.put("touchSize" + TouchLayout.NAMES[i], Float.isFinite(customSize[i]) ? Float.toString(customSize[i]) : "");
                preferences.put("touchHidden" + TouchLayout.NAMES[i], hidden[i]);
            }
            activity().savePortSettings(null);
        }
        updateGyro();
        invalidate();
    }

    /**
     * The editor names the stick explicitly since label has no case for it.
     */
    String editLabel(int control) {
        return control == TouchLayout.STICK ? text("Movement stick", "Стик движения") : label(control);
    }

    int editSelection() {
        return editControl;
    }

    // Reported and accepted in Android density-independent points.
    float editSize() {
        return buttonSize(editControl) / dp;
    }

    boolean editHidden() {
        return editControl >= 0 && hidden[editControl];
    }

    void editSelect(int control) {
        editControl = control;
        invalidate();
    }

    /**
     * Sizes from the editor panel or a pinch are clamped to MIN_DP..200 dp; input is reconfigured
     * because the stick radius may have changed.
     */
    void editSize(float value) {
        if (editControl < 0) return;
        customSize[editControl] = clamp(value, TouchLayout.MIN_DP, 200f);
        configureInput();
        layoutDirty = true;
        invalidate();
    }

    void editHidden(boolean value) {
        if (editControl >= 0) hidden[editControl] = value;
        invalidate();
    }

    /**
     * Leaves the saved snapshot untouched, so a later discard still restores the layout from
     * before editing.
     */
    void resetEditedLayout() {
        Arrays.fill(customX, Float.NaN);
        Arrays.fill(customY, Float.NaN);
        Arrays.fill(customSize, Float.NaN);
        Arrays.fill(hidden, false);
        layoutDirty = true;
        invalidate();
    }

    /**
     * Saving writes preferences; discarding copies the snapshot back and closes the editor without
     * writing.
     */
    void endLayoutEditor(boolean save) {
        if (save) {
            finishEditing();
            return;
        }
        System.arraycopy(savedX, 0, customX, 0, customX.length);
        System.arraycopy(savedY, 0, customY, 0, customY.length);
        System.arraycopy(savedSize, 0, customSize, 0, customSize.length);
        System.arraycopy(savedHidden, 0, hidden, 0, hidden.length);
        release();
        editing = false;
        layoutDirty = true;
        activity().closeLayoutEditor();
        invalidate();
    }

    /**
     * Custom sizes are in dp, so 80 dp on a density of 2 gives 160 px; -1 is clamped to 0 before
     * asking TouchLayout for a default size.
     */
    private float buttonSize(int control) {
        // A custom size wins over the default one.
        return control >= 0 && Float.isFinite(customSize[control])
                ? clamp(customSize[control], TouchLayout.MIN_DP, 200) * dp
                : TouchLayout.size(Math.max(0, control), dp, layoutScale);
    }

    /**
     * The movement stick's radius is half its button size, so resizing the stick in the editor
     * changes the drag radius too.
     */
    private float stickRadius() {
        return buttonSize(TouchLayout.STICK) * 0.5f;
    }

    /**
     * Re-applies the stick radius from the current layout; called after each layout build and each
     * size change.
     */
    private void configureInput() {
        input.configure(stickRadius(), sensitivity * 10f / dp,
                preferences() != null ? preferences().getFloat("touchAltSensitivity", 1f) : 1f, invertY);
    }

    /**
     * A saved stick position is mirrored for left-handed play, so a stored x of 0.2 is drawn at
     * 0.8 of the safe width.
     */
    private float[] stickAnchor() {
        if (Float.isFinite(customX[TouchLayout.STICK])) {
            return new float[]{safe.left + (leftHanded ? 1f - customX[TouchLayout.STICK] : customX[TouchLayout.STICK]) * width(),
                    safe.top + customY[TouchLayout.STICK] * height()};
        }
        return TouchLayout.anchor(TouchLayout.STICK, safe.left, safe.top, getWidth() - safe.right, getHeight() - safe.bottom, dp,
                layoutScale, leftHanded);
    }

    /**
     * Controls move when insets change, so held input is released first; the cutout can only widen
     * each inset.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        releaseInput();
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        safe.set(bars.left, bars.top, bars.right, bars.bottom);
        if (insets.getDisplayCutout() != null) {
            safe.left = Math.max(safe.left, insets.getDisplayCutout().getSafeInsetLeft());
            safe.top = Math.max(safe.top, insets.getDisplayCutout().getSafeInsetTop());
            safe.right = Math.max(safe.right, insets.getDisplayCutout().getSafeInsetRight());
            safe.bottom = Math.max(safe.bottom, insets.getDisplayCutout().getSafeInsetBottom());
        }
        layoutDirty = true;
        invalidate();
        return insets;
    }

    /**
     * Every pointer is released since positions from the old size no longer match the fingers.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        release();
        layoutDirty = true;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    /**
     * Focus loss releases all input; regaining focus only re-evaluates gyro, since touches must
     * start again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        if (!hasFocus) windowFocusLost();
        else updateGyro();
    }

    /**
     * Stops every repeating callback and the motors before release so nothing keeps polling a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(contextPoll);
        removeCallbacks(uiPoll);
        removeCallbacks(hintCheck);
        removeCallbacks(rumblePoll);
        rumblePolling = false;
        rumble(0);
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(contextPoll);
    }

    /**
     * Called from the polls and at the start of each touch and gamepad event; a changed context
     * releases everything, so no pointer carries over between menu and gameplay.
     */
    private void syncContext() {
        long context = GameActivity.nativeTouchContext();
        int slot = GameActivity.nativeTouchVehicle();
        authoritative = slot >= 0;
        int newProfile = profileOverride > 0 ? profileOverride : Math.max(0, slot);
        if (profile != newProfile) {
            profile = newProfile;
            layoutDirty = true;
            invalidate();
        }
        readDetails();
        // playing follows the low bits here; for non-authoritative games mode() and Pause can
        // change it afterwards.
        if (context != cursorContext) {
            cursorContext = context;
            release();
            playing = (context & 3L) == 2L;
            pausedByControl = false;
            layoutDirty = true;
            updateGyro();
            invalidate();
            // Offer a hint shortly after gameplay starts.
            removeCallbacks(hintCheck);
            if (playing && !editing) postDelayed(hintCheck, 1500);
        }
    }

    /**
     * The low 32 bits of the details become weaponSlots and the high 32 bits vehicleFlags; among
     * weapon bits only a HUD_MAP change forces a new layout.
     */
    private void readDetails() {
        long details = GameActivity.nativeTouchDetails();
        int oldWeapons = weaponSlots;
        weaponSlots = (int) details;
        if (((oldWeapons ^ weaponSlots) & HUD_MAP) != 0) {
            layoutDirty = true;
            invalidate();
        }
        int oldFlags = vehicleFlags;
        int flags = (int) (details >>> 32);
        if (flags != oldFlags) {
            // Close the seat wheel when the seats change.
            if (pieOpen && pieKind == PIE_SEATS
                    && ((oldFlags ^ flags) & (VEHICLE_SEATS | VEHICLE_SEAT_MASK)) != 0) closePie();
            vehicleFlags = flags;
            layoutDirty = true;
            invalidate();
            updateGyro();
        }
    }

    /**
     * The three bits under 0x38 must equal 48 exactly, so scoped needs bits 0x10 and 0x20 set and
     * VEHICLE_LOOK_STEER clear.
     */
    private boolean scoped() {
        return (vehicleFlags & 0x38) == VEHICLE_SCOPED;
    }

    /**
     * Deploy labels and icons apply only outside the editor, in a vehicle profile, when the game
     * reports the deploy flag.
     */
    private boolean deploys() {
        return !editing && profile != 0 && (vehicleFlags & VEHICLE_DEPLOY) != 0;
    }

    /**
     * Floored at 1 pixel so normalising positions never divides by zero on an unmeasured view.
     */
    private float width() {
        return Math.max(1, getWidth() - safe.left - safe.right);
    }

    private float height() {
        return Math.max(1, getHeight() - safe.top - safe.bottom);
    }

    // Positive results are button bits sent to the game; negative ones are local tools.
    private int action(int control) {
        // The editor always shows the on-foot set so every control can be placed.
        int vehicle = editing ? 0 : profile;
        switch (control) {
            case TouchLayout.FIRE: return TouchInput.FIRE;
            case TouchLayout.ALT: return TouchInput.ALT;
            // In profile 4 Jump returns 0, which hides it, unless the seat-jump flag is set; other
            // profiles always have Jump.
            case TouchLayout.JUMP: return vehicle != 4 || (vehicleFlags & VEHICLE_SEAT_JUMP) != 0 ? TouchInput.JUMP : 0;
            case TouchLayout.DUCK: return vehicle != 4 ? TouchInput.DUCK : 0;
            case TouchLayout.USE: return TouchInput.USE;
            case TouchLayout.WEAPON:
                // On foot the button is the weapon tool; in vehicles it becomes the seat wheel
                // only outside profile 3, when the game reports seats and at least one seat bit.
                if (vehicle == 0) return WEAPON;
                return vehicle != 3 && (vehicleFlags & VEHICLE_SEATS) != 0
                        && (vehicleFlags & VEHICLE_SEAT_MASK) != 0 ? SEATS : 0;
            // Returns BOARD in the editor, in profile 3, or on foot when bit 0x40 of vehicleFlags
            // is set.
            case TouchLayout.BOARD: return editing || vehicle == 3 || vehicle == 0 && (vehicleFlags & 0x40) != 0 ? TouchInput.BOARD : 0;
            case TouchLayout.MORE: return MORE;
            case TouchLayout.PAUSE: return TouchInput.PAUSE;
            case TouchLayout.SCORES: return TouchInput.SCORES;
            case TouchLayout.SETTINGS: return SETTINGS;
            case TouchLayout.KEYBOARD: return KEYBOARD;
            case TouchLayout.MODE: return MODE;
            // The left-thumb Fire sends the same Fire bit; pointerDown registers it in movement
            // mode so dragging it also moves.
            case TouchLayout.FIRE2: return TouchInput.FIRE;
            default: return 0;
        }
    }

    private boolean visible(int control) {
        long active = cursorContext & 3L;
        if (editing) {
            // The editor lists the stick plus every control up to SCORES in TouchLayout's index
            // order, and FIRE2, that has an action.
            return control == TouchLayout.STICK || ((control <= TouchLayout.SCORES || control == TouchLayout.FIRE2)
                    && action(control) != 0);
        }
        if (!touchVisible) return false;
        if (control == TouchLayout.KEYBOARD) return authoritative && active == 3L;
        // The settings control is never drawn; Android settings are reached through the More wheel.
        if (control == TouchLayout.SETTINGS) return false;
        if (control == TouchLayout.MODE) return !authoritative && active != 1L;
        // During gameplay a control needs not to be hidden by the user and to have a non-zero
        // action in the current profile.
        if (active != 1L && playing) return !hidden[control] && action(control) != 0;
        return false;
    }

    private int icon(int control) {
        int vehicle = editing ? 0 : profile;
        switch (control) {
            case TouchLayout.FIRE:
            case TouchLayout.FIRE2:
                return TouchIcons.FIRE;
            case TouchLayout.ALT: return TouchIcons.ALT;
            case TouchLayout.JUMP:
                return deploys() ? ((vehicleFlags & VEHICLE_DEPLOYED) != 0 ? TouchIcons.UNDEPLOY : TouchIcons.DEPLOY)
                        : vehicle == 2 ? TouchIcons.UP : TouchIcons.JUMP;
            case TouchLayout.DUCK: return vehicle == 2 ? TouchIcons.DOWN : vehicle == 1 ? TouchIcons.BRAKE : TouchIcons.DUCK;
            case TouchLayout.USE: return vehicle > 0 ? TouchIcons.EXIT : TouchIcons.USE;
            case TouchLayout.WEAPON: return vehicle == 0 ? TouchIcons.WEAPON : TouchIcons.SEATS;
            case TouchLayout.BOARD: return TouchIcons.BOARD;
            case TouchLayout.MORE: return TouchIcons.MORE;
            case TouchLayout.PAUSE: return TouchIcons.PAUSE;
            case TouchLayout.SCORES: return TouchIcons.SCORES;
            case TouchLayout.SETTINGS: return TouchIcons.SETTINGS;
            case TouchLayout.KEYBOARD: return TouchIcons.KEYBOARD;
            // Any other control, Mode among them, shows Menu while playing and Play otherwise.
            default: return playing ? TouchIcons.MENU : TouchIcons.PLAY;
        }
    }

    private String label(int control) {
        int vehicle = editing ? 0 : profile;
        switch (control) {
            case TouchLayout.FIRE: return text("Fire", "Огонь");
            case TouchLayout.ALT: return text("Alternate fire", "Второй огонь");
            case TouchLayout.JUMP: return deploys() ? text((vehicleFlags & VEHICLE_DEPLOYED) != 0 ? "Undeploy" : "Deploy",
                    (vehicleFlags & VEHICLE_DEPLOYED) != 0 ? "Свернуть" : "Развернуть")
                    : text(vehicle == 2 ? "Up" : "Jump", vehicle == 2 ? "Вверх" : "Прыжок");
            case TouchLayout.DUCK: return text(vehicle == 2 ? "Down" : vehicle == 1 ? "Brake" : "Crouch",
                    vehicle == 2 ? "Вниз" : vehicle == 1 ? "Тормоз" : "Присесть");
            case TouchLayout.USE: return vehicle > 0 ? text("Exit", "Выйти") : text("Use", "Действие");
            case TouchLayout.WEAPON: return vehicle == 0 ? text("Weapon", "Оружие") : text("Seats", "Места");
            case TouchLayout.BOARD: return text("Hoverboard / translocator", "Ховерборд / транслокатор");
            case TouchLayout.MORE: return text("More", "Ещё");
            case TouchLayout.PAUSE: return text("Pause", "Пауза");
            case TouchLayout.SCORES: return text("Scores", "Счёт");
            case TouchLayout.SETTINGS: return text("Android settings", "Настройки Android");
            case TouchLayout.KEYBOARD: return text("Keyboard", "Клавиатура");
            case TouchLayout.FIRE2: return text("Fire, left thumb", "Огонь левой рукой");
            default: return playing ? text("Menu", "Меню") : text("Play", "Игра");
        }
    }

    /**
     * Screen readers get longer descriptions of the gestures for Weapon, More and Scores; other
     * controls reuse their short label.
     */
    private String accessibilityLabel(int control) {
        if (control == TouchLayout.WEAPON) {
            return profile == 0 && !editing
                    ? text("Weapon: tap for next, slide sideways along the weapon bar and release to switch, hold for the wheel",
                    "Оружие: касание — следующее, ведите вбок по полосе оружия и отпустите — смена, удержание — колесо оружия")
                    : label(control);
        }
        if (control == TouchLayout.MORE) {
            return text("More actions",
                    "Ещё действия");
        }
        if (control == TouchLayout.SCORES) {
            return text("Scores: hold to view, tap to keep shown",
                    "Счёт: удерживайте для просмотра, касание закрепляет");
        }
        return label(control);
    }

    /**
     * Places every visible control into non-overlapping circles inside the safe area, avoiding the
     * game HUD, then fits the WASD pad; the results feed drawing, hit testing and accessibility.
     */
    private void buildLayout() {
        layoutDirty = false;
        occupied.clear();
        reserved.clear();
        // The fitted scale depends on the safe height in dp, so a short screen shrinks default
        // sizes.
        layoutScale = TouchLayout.fitScale(scale, height() / dp);
        // The game HUD only takes screen space while playing or editing.
        boolean gameplayHud = editing || playing;
        // HUD rectangles are reserved for the full view, ignoring insets, since the HUD is drawn
        // over the whole surface.
        if (gameplayHud) TouchLayout.reserveHud(0, 0, getWidth(), getHeight(), uiScale, reserved);
        if (gameplayHud && authoritative && !editing && (weaponSlots & HUD_MAP) == 0) {
            reserved.remove(TouchLayout.HUD_MINIMAP);
        }

        float insetLeft = safe.left, insetTop = safe.top;
        float right = getWidth() - safe.right, bottom = getHeight() - safe.bottom;

        // Shift the thumb cluster as a whole off the HUD unless the user placed any of it.
        float moveX = 0, moveY = 0;
        if (gameplayHud) {
            ArrayList<float[]> cluster = new ArrayList<>();
            boolean custom = false;
            for (int control : TouchLayout.CLUSTER) {
                custom |= !Float.isNaN(customX[control]);
                if (!visible(control)) continue;
                float size = buttonSize(control);
                float[] p = TouchLayout.anchor(control, insetLeft, insetTop, right, bottom, dp, layoutScale, leftHanded);
                float r = size * 0.5f;
                cluster.add(new float[]{p[0] - r, p[1] - r, p[0] + r, p[1] + r});
            }
            // Any user-placed control in the cluster disables the shift, so custom placements are
            // never moved.
            float[] shift = custom ? null : TouchLayout.clusterShift(cluster, insetLeft, insetTop, right, bottom,
                    reserved, 4f * dp, 4f * dp, leftHanded);
            // If the cluster cannot clear the whole HUD, the shift is retried without the minimap
            // rectangle, and that rectangle is given up only when the retry succeeds.
            if (shift == null && !custom && reserved.size() > TouchLayout.HUD_MINIMAP) {
                ArrayList<float[]> fewer = new ArrayList<>(reserved);
                fewer.remove(TouchLayout.HUD_MINIMAP);
                shift = TouchLayout.clusterShift(cluster, insetLeft, insetTop, right, bottom,
                        fewer, 4f * dp, 4f * dp, leftHanded);
                if (shift != null) reserved.remove(TouchLayout.HUD_MINIMAP);
            }
            if (shift != null) {
                moveX = shift[0];
                moveY = shift[1];
            }
        }
        // Place user-positioned controls before automatic ones.
        for (boolean custom : new boolean[]{true, false}) for (int i : TouchLayout.ORDER) {
            // Outside gameplay and the editor nothing counts as custom, so all controls go through
            // the automatic pass.
            if (custom != (gameplayHud && !Float.isNaN(customX[i]))) continue;
            shown[i] = visible(i);
            if (!shown[i]) continue;
            float size = buttonSize(i);
            float[] anchor = TouchLayout.anchor(i, insetLeft, insetTop, right, bottom, dp, layoutScale, leftHanded);
            if (custom) {
                // Mirroring applies only to controls TouchLayout marks as mirrored, matching how
                // dragTo stored them.
                anchor[0] = insetLeft + (leftHanded && TouchLayout.mirrored(i)
                        ? 1f - customX[i] : customX[i]) * width();
                anchor[1] = insetTop + customY[i] * height();
            } else if (TouchLayout.clustered(i)) {
                anchor[0] += moveX;
                anchor[1] += moveY;
            }
            // Custom controls are placed with no gap and without checking other controls, so user
            // overlaps are kept; automatic ones keep 4 dp from earlier controls and the HUD.
            float[] b = custom
                    ? TouchLayout.place(anchor[0], anchor[1], size, insetLeft, insetTop, right, bottom,
                    4f * dp, 0f, null, null)
                    : TouchLayout.place(anchor[0], anchor[1], size, insetLeft, insetTop, right, bottom,
                    4f * dp, 4f * dp, occupied, gameplayHud ? reserved : null);
            // A control with no room is left out of this layout rather than overlapping another.
            if (b == null) {
                shown[i] = false;
                continue;
            }
            occupied.add(b);
            // The centre comes from the placed bounds, but the radius stays half the nominal size
            // used for hit testing.
            controlX[i] = (b[0] + b[2]) * 0.5f;
            controlY[i] = (b[1] + b[3]) * 0.5f;
            controlR[i] = size * 0.5f;
        }
        dpadShown = false;
        // The WASD pad replaces the stick only in gameplay, with touch controls visible and the
        // stick not hidden.
        if (wasd && playing && !editing && touchVisible && !hidden[TouchLayout.STICK]) {
            float middle = insetLeft + (right - insetLeft) * 0.5f;
            float pairLeft = leftHanded ? middle : insetLeft;
            float pairRight = leftHanded ? right : middle;
            // The pad is confined to the half of the safe area on the movement side.
            float[] center = TouchLayout.dpadAnchor(insetLeft, insetTop, right, bottom, dp, layoutScale, leftHanded);
            // Shrink the pad in 4 dp steps until it fits.
            float cell = TouchLayout.dpadCell(dp, layoutScale);
            float[] disc = null;
            // Each try shrinks the cell by 4 dp until the 3 by 3 pad fits or the cell drops below
            // MIN_DP; dpadCell keeps the size of the try that fitted.
            for (; disc == null && cell >= TouchLayout.MIN_DP * dp - 0.01f; cell -= 4f * dp) {
                float span = cell * 3f;
                disc = TouchLayout.place(center[0], center[1], span, pairLeft, insetTop, pairRight, bottom,
                        4f * dp, 4f * dp, occupied, reserved);
                dpadCell = cell;
            }
            if (disc != null) {
                occupied.add(disc);
                dpadX = (disc[0] + disc[2]) * 0.5f;
                dpadY = (disc[1] + disc[3]) * 0.5f;
                dpadShown = true;
            }
        }
        // The stick radius depends on layoutScale, so input is reconfigured after every build.
        configureInput();
    }

    /**
     * Returns the shown control whose edge is nearest the touch, within 4 dp outside it; for a
     * touch 42 px from a 40 px button and 31 px from a 30 px one, the second wins with an edge
     * distance of 1.
     */
    private int hit(float x, float y) {
        if (layoutDirty) buildLayout();
        int best = -1;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < shown.length; ++i) {
            if (!shown[i]) continue;
            float d = (float) Math.hypot(x - controlX[i], y - controlY[i]);
            float slop = 4f * dp;
            if (d <= controlR[i] + slop && d - controlR[i] < bestDistance) {
                best = i;
                bestDistance = d - controlR[i];
            }
        }
        return best;
    }

    /**
     * Releases are judged with a 12 dp margin so a finger drifting slightly off a tool still
     * activates it.
     */
    private boolean inside(int control, float x, float y) {
        return control >= 0 && shown[control]
                && Math.hypot(x - controlX[control], y - controlY[control]) <= controlR[control] + 12f * dp;
    }

    /**
     * Right-handed, the lower-left area (left 40 % of the safe width, below the top 35 %) starts
     * movement; left-handed uses the right 40 %.
     */
    private boolean movementZone(float x, float y) {
        float nx = (x - safe.left) / width();
        float ny = (y - safe.top) / height();
        return (leftHanded ? nx > 0.60f : nx < 0.40f) && ny > 0.35f;
    }

    private void haptic(int type) {
        performHapticFeedback(type);
    }

    /**
     * Draw order is stick, then buttons, then either the open wheel or the hint, so the wheel
     * covers everything and a hint never shows under it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (layoutDirty) buildLayout();
        if (editing) {
            canvas.drawColor(0x8c0b0d10);
            paint.setStyle(Paint.Style.FILL);
        }
        // The stick or WASD pad is drawn only in gameplay; drawStick also returns early in the
        // editor.
        if (playing && touchVisible && !hidden[TouchLayout.STICK]) drawStick(canvas);
        for (int i = 0; i < shown.length; ++i) if (shown[i]) drawControl(canvas, i);
        if (pieOpen) drawPie(canvas);
        else drawHint(canvas);
    }

    /**
     * A control looks pressed when its button bit is held, a tool slot holds it, the weapon finger
     * is on it, its wheel is open, or it is the editor's selection.
     */
    private boolean pressed(int control) {
        int action = action(control);
        if (action > 0 && (input.held() & action) != 0) return true;
        for (int active : utility) if (active == control) return true;
        // Weapon stays lit during a scrub only if the scrub started from this button.
        if (action == WEAPON) return weaponId >= 0 || (scrubId >= 0 && scrubButton);
        if ((action == MORE || action == SEATS) && pieOpen && pieSource == control) return true;
        return editing && control == editControl;
    }

    private void drawControl(Canvas canvas, int control) {
        float centerX = controlX[control], centerY = controlY[control], radius = controlR[control];
        boolean pressed = pressed(control);
        // Hidden controls are drawn faint in the editor; pressed or edited ones get at least 0.82
        // alpha.
        float alpha = editing && hidden[control] ? 0.25f
                : !pressed && !editing ? opacity : Math.max(0.82f, opacity);
        paint.setStyle(Paint.Style.FILL);
        if (pressed) {
            paint.setColor(0x55ffae42);
            canvas.drawCircle(centerX, centerY, radius + 3f * dp, paint);
        }
        // Alpha is packed into the top byte: opacity 0.65 gives int(165.75) = 165, so the fill is
        // 0xA5 over the button RGB.
        paint.setColor(((int) (alpha * 255f) << 24) | TouchIcons.BUTTON_RGB);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((pressed ? 2.4f : 1.2f) * dp);
        // The idle outline is fainter than the fill: 0.65 * 110 gives an alpha byte of 71.
        paint.setColor(pressed ? ACCENT : ((int) (alpha * 110f) << 24) | 0xffffff);
        // The outline is inset by half its stroke width so it stays inside the button's radius.
        canvas.drawCircle(centerX, centerY, radius - paint.getStrokeWidth() * 0.5f, paint);
        int icon = pressed ? ACCENT
                : ((int) (Math.min(1f, alpha + 0.35f) * 255f) << 24) | 0xffffff;
        if (control == TouchLayout.STICK) {
            canvas.drawCircle(centerX, centerY, radius * 0.35f, paint);
        } else {
            TouchIcons.draw(canvas, paint, icon(control), centerX, centerY,
                    Math.min(34f * dp, radius * 1.05f), icon);
        }
        // A small dot marks a scoreboard latched open by a quick tap.
        if (control == TouchLayout.SCORES && input.latched(TouchInput.SCORES)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ACCENT);
            canvas.drawCircle(centerX + radius * 0.7f, centerY - radius * 0.7f, 3.5f * dp, paint);
        }
        if (editing) drawText(canvas, editLabel(control), centerX, centerY + radius + 11f * dp,
                11f * dp, Math.max(radius * 2f + 24f * dp, 80f * dp), 0xffffffff);
    }

    /**
     * The stick is drawn where the finger anchored while moving and faintly at its rest anchor
     * when idle; a visible WASD pad replaces it.
     */
    private void drawStick(Canvas canvas) {
        if (editing) return;
        if (dpadShown) {
            drawDpad(canvas);
            return;
        }
        float radius = stickRadius();
        float knob = radius * 0.37f;
        boolean moving = input.moving();
        float[] anchor = stickAnchor();
        // While moving, the ring follows the anchor TouchInput chose, which can differ from the
        // rest position for a floating stick.
        float centerX = moving ? input.anchorX() : anchor[0];
        float centerY = moving ? input.anchorY() : anchor[1];
        float alpha = moving ? Math.max(0.45f, opacity) : opacity * 0.22f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dp);
        paint.setColor(((int) (alpha * 150f) << 24) | 0xffffff);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(((int) (alpha * 140f) << 24) | 0xffffff);
        // The knob travels up to 70 % of the radius; moveY is positive upward, so it is subtracted
        // from screen y.
        canvas.drawCircle(centerX + input.moveX() * radius * 0.7f,
                centerY - input.moveY() * radius * 0.7f, knob, paint);
    }

    /**
     * Draws four keys around the pad centre; a key lights when the pad's movement exceeds 0.3 in
     * its direction.
     */
    private void drawDpad(Canvas canvas) {
        boolean padActive = input.padActive();
        float moveX = padActive ? input.moveX() : 0;
        float moveY = padActive ? input.moveY() : 0;
        float cell = dpadCell;
        // Each key is 0.92 of a cell wide, leaving a gap between neighbours.
        float half = cell * 0.46f;
        String[] glyphs = {"W", "A", "S", "D"};
        float[][] offsets = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        // Positive moveY means up, so W lights for moveY above 0.3 and S for moveY below -0.3.
        boolean[] active = {moveY > 0.3f, moveX < -0.3f, moveY < -0.3f, moveX > 0.3f};
        for (int i = 0; i < 4; ++i) {
            float cx = dpadX + offsets[i][0] * cell, cy = dpadY + offsets[i][1] * cell;
            float alpha = active[i] ? Math.max(0.82f, opacity) : opacity;
            float corner = cell * 0.18f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active[i] ? 0x55ffae42 : ((int) (alpha * 255f) << 24) | TouchIcons.BUTTON_RGB);
            canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, corner, corner, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((active[i] ? 2.4f : 1.2f) * dp);
            paint.setColor(active[i] ? ACCENT : ((int) (alpha * 110f) << 24) | 0xffffff);
            canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, corner, corner, paint);
            drawText(canvas, glyphs[i], cx, cy, Math.min(22f * dp, cell * 0.42f),
                    cell * 0.8f, active[i] ? ACCENT : ((int) (Math.min(1f, alpha + 0.35f) * 255f) << 24) | 0xffffff);
        }
    }

    /**
     * The hit area is the full 3 by 3 cell square, corners included.
     */
    private boolean inDpad(float x, float y) {
        return dpadShown && Math.abs(x - dpadX) <= dpadCell * 1.5f
                && Math.abs(y - dpadY) <= dpadCell * 1.5f;
    }

    /**
     * Text wider than maxWidth is scaled down proportionally rather than clipped, and it is
     * centred vertically using the font's ascent and descent.
     */
    private void drawText(Canvas canvas, String text, float centerX, float centerY,
                          float size, float maxWidth, int color) {
        if (text == null || text.isEmpty() || maxWidth <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        float width = paint.measureText(text);
        // For example 200 px of text in a 150 px limit shrinks the size by 150 / 200 = 0.75.
        if (width > maxWidth) paint.setTextSize(size * maxWidth / width);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) * 0.5f, paint);
    }

    private void drawHint(Canvas canvas) {
        if (hintText == null) return;
        // Expiry is checked at draw time; offer posts a redraw shortly after hintUntil so the hint
        // disappears.
        if (SystemClock.uptimeMillis() >= hintUntil) { hintText = null; return; }
        paint.setTextSize(14f * dp);
        // The box is sized to the text, up to 72 % of the safe width; drawText shrinks longer text
        // to that width.
        float width = Math.min(paint.measureText(hintText), width() * 0.72f);
        float x = getWidth() * 0.5f, y = getHeight() * 0.37f;
        float[] b = {x - width * 0.5f - 18f * dp, y - 18f * dp, x + width * 0.5f + 18f * dp, y + 18f * dp};
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xd0101317);
        canvas.drawRoundRect(b[0], b[1], b[2], b[3], 18f * dp, 18f * dp, paint);
        drawText(canvas, hintText, x, y, 14f * dp, width() * 0.72f, 0xffffffff);
    }

    /**
     * Each event first re-reads the context, then is routed to movie skipping, the editor, or the
     * per-pointer handlers; it always returns true so this view keeps the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        syncContext();
        int action = motion.getActionMasked();
        int index = motion.getActionIndex();
        // A cancelled gesture releases every pointer owner, since no up events will follow.
        if (action == MotionEvent.ACTION_CANCEL) {
            movieTouch = false;
            releaseInput();
            return true;
        }
        // A tap skips a playing movie; over a menu the whole gesture is swallowed.
        if (action == MotionEvent.ACTION_DOWN && GameActivity.nativeMoviePlaying()) {
            GameActivity.nativeSkipMovie();
            // Remembering a skip into a menu stops the same gesture from also pressing menu items.
            movieTouch = (cursorContext & 3L) == 3L;
            Log.i("UT3", "tap skips the movie" + (movieTouch ? " over a menu" : ""));
        }
        if (movieTouch) {
            // The gesture stays swallowed until the final finger lifts.
            if (action == MotionEvent.ACTION_UP) movieTouch = false;
            return true;
        }
        // Context 1 takes no touches, but the events are still consumed.
        if ((cursorContext & 3L) == 1L) return true;
        // The editor handles its own pointers and never sends game input.
        if (editing) return editTouch(motion);
        // The action index names the pointer that changed for down and up; moves below replay
        // every pointer instead.
        int id = motion.getPointerId(index);
        float x = motion.getX(index), y = motion.getY(index);
        long now = motion.getEventTime();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            pointerDown(id, x, y, now);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Replay batched samples, and repaint only if the visible state changed.
            visualState(visualBefore);
            // Historical samples are replayed oldest first, then the current one when sample
            // equals the history size, so fast swipes keep every intermediate position and time.
            for (int sample = 0; sample <= motion.getHistorySize(); ++sample)
                for (int pointer = 0; pointer < motion.getPointerCount(); ++pointer) {
                    boolean old = sample < motion.getHistorySize();
                    pointerMove(motion.getPointerId(pointer),
                            old ? motion.getHistoricalX(pointer, sample) : motion.getX(pointer),
                            old ? motion.getHistoricalY(pointer, sample) : motion.getY(pointer),
                            old ? motion.getHistoricalEventTime(sample) : now);
                }
            visualState(visualAfter);
            // Moves redraw only when held buttons, the quantised stick, the wheel selection or the
            // picker state changed.
            if (!Arrays.equals(visualBefore, visualAfter)) invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            pointerUp(id, x, y, now);
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * Returns null unless gameplay is running and the game reports the bar; the slot count is the
     * number of set bits in the low ten bits, so 0b1011 gives three slots.
     */
    private float[] weaponBar() {
        if (!playing || editing || (weaponSlots & BAR_SHOWN) == 0) return null;
        return TouchLayout.weaponBar(0, 0, getWidth(), getHeight(), uiScale,
                barScale, Integer.bitCount(weaponSlots & 1023));
    }

    private boolean weaponBarHit(float x, float y) {
        float[] bar = weaponBar();
        // The hit area extends 8 dp beyond the bar's sides and top and has no lower limit, so
        // touches below the bar also count.
        return bar != null && x >= bar[0] - 8f * dp && x <= bar[2] + 8f * dp
                && y >= bar[1] - 8f * dp;
    }

    /**
     * Captures what the screen shows, so move batches can skip redundant redraws.
     */
    private void visualState(int[] value) {
        boolean moving = input.moving();
        value[0] = input.held();
        // Stick deflection is quantised to 1/24 steps; MIN_VALUE marks a resting stick, and -3
        // below marks a closed wheel, distinct from -1 for an open wheel with nothing selected.
        value[1] = moving ? Math.round(input.moveX() * 24) : Integer.MIN_VALUE;
        value[2] = moving ? Math.round(input.moveY() * 24) : 0;
        value[3] = pieOpen ? pieSelected : -3;
        value[4] = weaponPicker ? 1 : 0;
    }

    private void pointerDown(int id, float x, float y, long now) {
        // An open wheel sees every new finger first, either to start driving it or to close it.
        if (pieOpen && pieDown(id, x, y)) return;
        // Buttons come next, then menus, the WASD pad, the weapon bar, and finally free movement
        // or look areas.
        int control = hit(x, y);
        if (control >= 0) {
            int action = action(control);
            if (action == MORE || action == SEATS) {
                openPie(id, x, y, action == MORE ? PIE_ACTIONS : PIE_SEATS, control);
                return;
            }
            if (action == WEAPON) {
                weaponDown(id, x, y, now);
                return;
            }
            if (action == TouchInput.SCORES) {
                scoresDown(id, x, y, now);
                return;
            }
            if (action == TouchInput.PAUSE) {
                pauseDown(id);
                return;
            }
            // Local tools only record the pointer here and act on release inside the button; when
            // all ten slots are busy the press is not recorded.
            if (action < 0) {
                // Local tools fire on release inside the button.
                for (int i = 0; i < utility.length; ++i) if (utility[i] < 0) {
                    utility[i] = control;
                    utilityIds[i] = id;
                    break;
                }
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                return;
            }
            // Buttons only send input during gameplay; a refused press gives no haptic and no
            // hint.
            if (playing && input.down(id, x, y, action, control == TouchLayout.FIRE2 ? TouchInput.MOVEMENT : TouchInput.BUTTON, now)) {
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                if (action == TouchInput.DUCK && profile == 0)
                    offer(HINT_CROUCH, "Double-tap Crouch to stay crouched", "Двойное касание «Присесть» — сидеть без удержания");
            }
            return;
        }
        // Outside gameplay a touch not on a control drives the menu.
        if (!playing) {
            uiDown(id, x, y);
            return;
        }
        if (dpadId < 0 && inDpad(x, y)) {
            // The pad is handed its centre and half a cell, which TouchInput uses to turn the
            // finger position into a direction.
            if (input.pad(id, x, y, dpadX, dpadY, dpadCell * 0.5f, now)) {
                dpadId = id;
                haptic(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return;
        }
        // A bar touch is registered with TouchInput as passive so it sends no buttons while
        // scrubbing.
        if (scrubId < 0 && (weaponSwipe || weaponTap) && weaponBarHit(x, y)
                && input.down(id, x, y, 0, TouchInput.PASSIVE, now)) {
            scrubY = y;
            // If scrubbing cannot start, the passive pointer is released at once.
            if (!scrubStart(id, x, false)) input.up(id, x, y, now);
            return;
        }
        if (staticStick && !dpadShown) {
            float[] anchor = stickAnchor();
            // A static stick takes touches within 1.25 radii of its anchor; anything else on
            // screen looks.
            if (Math.hypot(x - anchor[0], y - anchor[1]) <= stickRadius() * 1.25f)
                input.fixed(id, x, y, anchor[0], anchor[1], now);
            else input.down(id, x, y, 0, TouchInput.LOOK, now);
            return;
        }
        // With a WASD pad every free touch looks; otherwise the movement zone decides between
        // moving and looking.
        input.down(id, x, y, 0, dpadShown || !movementZone(x, y) ? TouchInput.LOOK : TouchInput.MOVEMENT, now);
    }

    /**
     * Returns the tool slot owned by a pointer, or -1; free slots are skipped even if a stale id
     * remains in utilityIds.
     */
    private int utilitySlot(int id) {
        for (int i = 0; i < utility.length; ++i)
            if (utility[i] >= 0 && utilityIds[i] == id) return i;
        return -1;
    }

    /**
     * Each pointer goes to its single owner in a fixed order, so a finger owned by one tool never
     * reaches TouchInput.
     */
    private void pointerMove(int id, float x, float y, long now) {
        if (id == swallowed) return;
        if (id == pauseId) {
            pauseMove(x, y);
            return;
        }
        if (pieOpen && id == pieId) {
            pieMove(x, y);
            return;
        }
        if (id == scrubId) {
            scrubMove(x);
            return;
        }
        if (id == weaponId) {
            weaponMove(x, y);
            return;
        }
        // Tool and Scores fingers ignore motion; only where they lift matters.
        if ((utilitySlot(id) >= 0) || id == scoresId) { return; }
        if (id == menuId) {
            // Touch-aware menus take gesture moves; other menus just follow the pointer.
            if (uiInput.active()) uiInput.move(x, y);
            else if (!authoritative || (cursorContext & 3L) != 3L) uiPointer(x, y);
            return;
        }
        // The WASD pad finger also arrives here, since input.pad registered it with TouchInput.
        if (playing) input.move(id, x, y, now);
    }

    private void pointerUp(int id, float x, float y, long now) {
        if (id == swallowed) {
            swallowed = -1;
            return;
        }
        if (id == pauseId) { pauseUp(x, y); return; }
        // The pad pointer is freed but continues to input.up below, because TouchInput also tracks
        // it.
        if (id == dpadId) { dpadId = -1; }
        if (pieOpen && id == pieId) { pieUp(x, y); return; }
        if (id == scrubId) { scrubUp(x, y, now); return; }
        if (id == weaponId) { weaponUp(x, y, now); return; }
        if (id == scoresId) { scoresUp(x, y, now); return; }
        int slot = utilitySlot(id);
        if (slot >= 0) {
            // The slot is freed first, so activate can start a new press even if it releases
            // input.
            int control = utility[slot];
            utility[slot] = -1;
            if (inside(control, x, y)) activate(control);
            return;
        }
        if (id == menuId) {
            if (uiInput.active()) uiInput.end(x, y);
            else if (!authoritative || (cursorContext & 3L) != 3L) {
                uiPointer(x, y);
                // Plain menus get the button-up press here; a refused press re-reads the context.
                if (!GameActivity.nativeTouch(0, 0, 0, 0, 0, cursorContext)) syncContext();
            }
            menuId = -1;
            // Lifting a finger from a menu counts as a click for accessibility services.
            performClick();
            return;
        }
        if (playing) input.up(id, x, y, now);
    }

    // Touch-aware menus get the gesture; others get a plain pointer press.
    private void uiDown(int id, float x, float y) {
        if (menuId < 0 && !uiInput.active()) {
            // Touch-aware menus start a gesture; uiPoll runs only when the gesture asks for frame
            // polling.
            if (authoritative && (cursorContext & 3L) == 3L) {
                if (uiInput.begin(x, y)) {
                    menuId = id;
                    if (uiInput.polling()) {
                        removeCallbacks(uiPoll);
                        postOnAnimation(uiPoll);
                    }
                } else syncContext();
            } else if (uiPointer(x, y)) {
                // A plain menu moves the pointer and presses; the finger becomes the menu pointer
                // only if the press is accepted.
                if (GameActivity.nativeTouch(0, 0, 0, 0, 1, cursorContext)) menuId = id;
                else syncContext();
            }
        }
    }

    /**
     * Runs a released tool or Pause; each branch releases input first where it hands control
     * elsewhere.
     */
    private void activate(int control) {
        int action = action(control);
        if (action == KEYBOARD) showKeyboard();
        else if (action == SETTINGS) {
            release();
            if (settingsAction != null) settingsAction.run();
        }
        else if (action == MODE) mode(!playing);
        else if (action == TouchInput.PAUSE) {
            release();
            input.pulse(TouchInput.PAUSE);
            // Games without an authoritative context are paused locally too, so the controls
            // switch to the menu view.
            if (!authoritative) {
                playing = false;
                pausedByControl = true;
                layoutDirty = true;
            }
            updateGyro();
        }
        invalidate();
    }

    // Pause fires on release; a long hold opens the layout editor instead.
    private void pauseDown(int id) {
        if (pauseId >= 0) return;
        pauseId = id;
        // The hold timer uses the system long-press timeout; pauseMove or pauseUp cancel it.
        postDelayed(pauseHold, ViewConfiguration.getLongPressTimeout());
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void cancelPause() {
        pauseId = -1;
        removeCallbacks(pauseHold);
    }

    private void pauseMove(float x, float y) {
        if (!inside(TouchLayout.PAUSE, x, y)) cancelPause();
    }

    private void pauseUp(float x, float y) {
        cancelPause();
        if (inside(TouchLayout.PAUSE, x, y)) activate(TouchLayout.PAUSE);
    }

    /**
     * The Weapon finger is registered as passive with TouchInput so a later picker can turn it
     * into a stick.
     */
    private void weaponDown(int id, float x, float y, long now) {
        if (weaponId >= 0 || !input.down(id, x, y, 0, TouchInput.PASSIVE, now)) return;
        weaponId = id;
        weaponPicker = false;
        weaponLastX = x;
        weaponX = x;
        weaponLastY = y;
        weaponY = y;
        postDelayed(weaponHold, PICK_HOLD_MS);
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void startPicker() {
        // Switching the pointer to the picker can be refused; the weapon press is then abandoned.
        if (!input.hold(weaponId, TouchInput.PICKER)) {
            cancelWeapon();
            return;
        }
        weaponPicker = true;
        haptic(HapticFeedbackConstants.LONG_PRESS);
        weaponStick(weaponLastX, weaponLastY);
        invalidate();
    }

    private void weaponMove(float x, float y) {
        weaponLastX = x;
        weaponLastY = y;
        if (weaponPicker) {
            weaponStick(x, y);
            return;
        }
        // Handoff needs swiping enabled, more than touch slop horizontally, more than 1.2 times
        // the vertical movement, a visible bar and no scrub in progress; with a 16 px slop, dx 30
        // and dy 20 hands off, while dy 26 does not because 26 * 1.2 = 31.2.
        float dx = x - weaponX, dy = y - weaponY;
        if (!weaponButtonSwipe || Math.abs(dx) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                || Math.abs(dx) <= Math.abs(dy) * 1.2f || (weaponSlots & BAR_SHOWN) == 0
                || scrubId >= 0) return;
        // Hand the same pointer over to weapon bar scrubbing.
        int id = weaponId;
        removeCallbacks(weaponHold);
        // Scrubbing starts from where the press began, then the current offset is applied at once;
        // on failure the finger stays with Weapon.
        if (scrubStart(id, weaponX, true)) {
            weaponId = -1;
            scrubMove(x);
            invalidate();
        }
    }

    private void weaponStick(float x, float y) {
        float dx = x - weaponX, dy = y - weaponY;
        float distance = (float) Math.hypot(dx, dy);
        // Within 16 dp of the press point the stick is centred; beyond it the unit direction is
        // sent with y flipped so up is positive.
        boolean ok = distance < 16f * dp ? input.stick(0, 0) : input.stick(dx / distance, -dy / distance);
        if (!ok) cancelWeapon();
    }

    private void weaponUp(float x, float y, long now) {
        removeCallbacks(weaponHold);
        int id = weaponId;
        weaponId = -1;
        if (weaponPicker) {
            weaponPicker = false;
            input.stick(0, 0);
            // The picker is centred before the pointer is released so no direction stays applied.
            input.up(id, x, y, now);
            return;
        }
        // The pointer is released before any pulse, so the swipe or tap sends a single NEXT or
        // PREVIOUS.
        input.up(id, x, y, now);
        float dx = x - weaponX, dy = y - weaponY;
        // A release 40 dp right and 10 dp down pulses NEXT, and the same distance left pulses
        // PREVIOUS. A tap within 1.5 times touch slop also pulses NEXT. Anything in between sends nothing.
        if (weaponButtonSwipe && Math.abs(dx) >= 24f * dp && Math.abs(dx) > Math.abs(dy) * 1.4f)
            input.pulse(dx < 0 ? TouchInput.PREVIOUS : TouchInput.NEXT);
        else if (Math.hypot(dx, dy) <= ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f)
            input.pulse(TouchInput.NEXT);
    }

    private boolean scrubStart(int id, float x, boolean started) {
        // The current weapon is the 4-bit value at bits 10 to 13 of weaponSlots and must appear in
        // the bar's slot list.
        int current = (weaponSlots >> 10) & 15;
        int[] slots = TouchLayout.weaponSlots(weaponSlots);
        int index = -1;
        for (int i = 0; i < slots.length; ++i) if (slots[i] == current) index = i;
        // Scrubbing needs a visible bar, at least two slots and the current weapon among them.
        if ((weaponSlots & BAR_SHOWN) == 0 || slots.length < 2 || index < 0) return false;
        float[] bar = weaponBar();
        scrubId = id;
        scrubSlots = slots;
        scrubIndex = index;
        scrubStart = index;
        scrubX = x;
        scrubButton = started;
        scrubMoved = false;
        // One slot step follows the bar's slot width, kept between 36 and 64 dp; at density 2 a
        // 150 px slot gives a 128 px step.
        scrubStep = clamp(bar == null ? 48f * dp : bar[4], 36f * dp, 64f * dp);
        if (!started) haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        return true;
    }

    /**
     * Moves the previewed weapon by whole steps from the start position and tells the game each
     * time the preview changes.
     */
    private void scrubMove(float x) {
        if (!scrubButton && Math.abs(x - scrubX)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) scrubMoved = true;
        // A bar scrub obeys the bar swipe setting and a button scrub obeys the button swipe
        // setting; with swiping off only a tap on the bar can still choose.
        if (scrubButton ? !weaponButtonSwipe : !weaponSwipe) return;
        int candidate = TouchLayout.weaponIndex(scrubStart, x - scrubX, scrubStep, scrubSlots.length);
        if (scrubId < 0 || candidate == scrubIndex) return;
        scrubIndex = candidate;
        // Mode 1 previews a slot; a refusal ends scrubbing and cancels all touch input.
        if (!GameActivity.nativeTouchWeapon(1, scrubSlots[scrubIndex], cursorContext)) {
            scrubId = -1;
            input.cancel();
            syncContext();
            return;
        }
        weaponTick();
    }

    private void scrubUp(float x, float y, long now) {
        // The final position is applied before committing, so a quick flick is not lost.
        scrubMove(x);
        int id = scrubId;
        scrubId = -1;
        if (id < 0) return;
        boolean changed = scrubIndex != scrubStart;
        // With tapping enabled, a still tap on the bar selects the slot under the finger instead
        // of the scrub position.
        if (!scrubButton && !scrubMoved
                && Math.abs(y - scrubY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && weaponTap) {
            float[] bar = weaponBar();
            int hit = bar == null ? -1 : TouchLayout.weaponHit(
                    x, bar[0], bar[4], scrubSlots.length, scrubStart);
            if (hit >= 0) {
                scrubIndex = hit;
                changed = hit != scrubStart;
            }
        }
        // Mode 2 commits a changed slot; mode 3 ends the scrub with the same weapon.
        GameActivity.nativeTouchWeapon(changed ? 2 : 3, scrubSlots[scrubIndex], cursorContext);
        if (changed) haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        input.up(id, x, y, now);
        // Only a weapon change made on the bar counts as having learned the bar hint.
        if (changed && !scrubButton) markHint(HINT_WEAPON);
    }

    private void weaponTick() {
        try {
            // The device vibrator gives a crisper tick; without one, or on a runtime error, the
            // view's haptic tick is used.
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createPredefined(
                        VibrationEffect.EFFECT_TICK));
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall back to view haptics below.
        }
        haptic(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void cancelWeapon() {
        removeCallbacks(weaponHold);
        if (weaponId >= 0) {
            input.stick(0, 0);
            input.up(weaponId, weaponX, weaponY);
        }
        weaponId = -1;
        weaponPicker = false;
        invalidate();
    }

    // A touch on a latched scoreboard unlatches it and is swallowed.
    private void scoresDown(int id, float x, float y, long now) {
        // A second finger on Scores is ignored while one already holds it.
        if (scoresId >= 0) return;
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        if (input.latched(TouchInput.SCORES)) {
            input.toggle(TouchInput.SCORES);
            swallowed = id;
            return;
        }
        // Scores is held as a button while the finger stays down.
        if (input.down(id, x, y, TouchInput.SCORES, TouchInput.PASSIVE, now)) {
            scoresId = id;
            scoresTime = SystemClock.uptimeMillis();
        }
    }

    private void scoresUp(float x, float y, long now) {
        int id = scoresId;
        scoresId = -1;
        // A release before SCORES_TAP_MS latches the board: released after 200 ms it stays shown,
        // held for 500 ms it closes on release.
        if (SystemClock.uptimeMillis() - scoresTime < SCORES_TAP_MS) input.toggle(TouchInput.SCORES);
        input.up(id, x, y, now);
    }

    private int[] pieItems(int kind) {
        if (kind == PIE_SEATS) {
            // Seat bits come from vehicleFlags bits 8 to 12; a mask of 0b10101 gives three items
            // for seats 1, 3 and 5.
            int mask = (vehicleFlags >>> 8) & 31;
            int[] items = new int[Integer.bitCount(mask)];
            int index = 0;
            // Seat items reuse weapon button bits shifted by the seat number, and pieLabel decodes
            // them the same way.
            for (int seat = 0; seat < SEAT_COUNT; ++seat) if ((mask & 1 << seat) != 0)
                items[index++] = TouchInput.WEAPON1 << seat;
            return items;
        }
        // The More wheel depends on profile: profile 0 has the on-foot set, profile 3 a short set,
        // others add Horn.
        switch (profile) {
            case 0: return new int[]{TouchInput.MAP, TouchInput.COMMAND, TouchInput.BEST, TouchInput.FEIGN, TouchInput.TAUNT,
                    TouchInput.HERO, SETTINGS};
            case 3: return new int[]{TouchInput.MAP, TouchInput.COMMAND, TouchInput.TAUNT, SETTINGS};
            default: return new int[]{TouchInput.HORN, TouchInput.MAP, TouchInput.COMMAND, TouchInput.TAUNT, SETTINGS};
        }
    }

    private int pieIcon(int item) {
        switch (item) {
            case SETTINGS: return TouchIcons.SETTINGS;
            case TouchInput.MAP: return TouchIcons.MAP;
            case TouchInput.HORN: return TouchIcons.HORN;
            case TouchInput.BEST: return TouchIcons.BEST;
            case TouchInput.HERO: return TouchIcons.TITAN;
            case TouchInput.FEIGN: return TouchIcons.FEIGN;
            case TouchInput.COMMAND: return TouchIcons.ORDERS;
            case TouchInput.TAUNT: return TouchIcons.TAUNT;
            default: return 0;
        }
    }

    private String pieLabel(int item, boolean full) {
        for (int seat = 0; seat < SEAT_COUNT; ++seat) if (item == TouchInput.WEAPON1 << seat) {
            return full ? text("Seat ", "Место ") + (seat + 1) : Integer.toString(seat + 1);
        }
        switch (item) {
            case SETTINGS: return text(full ? "Android settings" : "Settings", full ? "Настройки Android" : "Настройки");
            case TouchInput.MAP:
                return text("Map", "Карта");
            case TouchInput.HORN:
                return text("Horn", "Сигнал");
            case TouchInput.BEST:
                return text(full ? "Best weapon" : "Best", full ? "Лучшее оружие" : "Лучшее");
            case TouchInput.HERO:
                return text(full ? "Become the Titan" : "Titan", full ? "Стать Титаном" : "Титан");
            case TouchInput.FEIGN:
                return text(full ? "Feign death" : "Feign", full ? "Притвориться мёртвым" : "Притвор.");
            case TouchInput.COMMAND:
                return text(full ? "Orders to bots" : "Orders", full ? "Приказы ботам" : "Приказы");
            case TouchInput.TAUNT:
                return text("Taunt", "Насмешка");
            default: return "";
        }
    }

    private void openPie(int id, float x, float y, int kind, int source) {
        // Any wheel already open is closed first, so only one is ever open.
        closePie();
        pieItems = pieItems(kind);
        pieKind = kind;
        pieSource = source;
        // An empty item list, such as a seat wheel with no seat bits, leaves the wheel closed.
        if (pieItems.length == 0) return;
        pieOpen = true;
        pieId = id;
        pieSelected = -1;
        pieSticky = false;
        pieDragged = false;
        pieStartX = x;
        pieStartY = y;
        // The centre is clamped inside the safe area; Math.max keeps the upper bound at least the
        // lower when the screen is smaller than the wheel.
        pieR = pieRadius(pieItems.length);
        pieX = clamp(x, safe.left + pieR, Math.max(safe.left + pieR, getWidth() - safe.right - pieR));
        pieY = clamp(y, safe.top + pieR, Math.max(safe.top + pieR, getHeight() - safe.bottom - pieR));
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        // The first More wheel shows a how-to hint in its title, and it is marked seen at once.
        pieHint = kind == PIE_ACTIONS && (hintsSeen & HINT_MORE) == 0
                ? text("Hold More and slide toward an action",
                "Удерживайте «Ещё» и проведите к действию")
                : null;
        if (pieHint != null) markHint(HINT_MORE);
        invalidate();
    }

    private float pieRing() {
        return pieR * 0.7f;
    }

    private float pieRadius(int count) {
        float size = count > 5 ? 128f : 118f;
        // Wheels with over five items are larger: 7 items at density 2 give 256 px, capped at 45 %
        // of the smaller safe side.
        return Math.min(size * dp * Math.max(1f, layoutScale),
                Math.min(height(), width()) * 0.45f);
    }

    private float pieCaptionWidth(int count) {
        // Captions are limited by the chord between neighbouring labels: pieR 236, 4 items,
        // density 2 give a 165 px chord limit, so the 139 px radius limit wins.
        float chord = (float) ((pieRing() - 20f * dp) * 2f * Math.sin(Math.PI / Math.max(2, count)));
        return Math.min(chord - 6f * dp, pieR * 0.64f - 6f * dp);
    }

    private void closePie() {
        if (!pieOpen) return;
        pieOpen = false;
        pieId = -1;
        pieSelected = -1;
        pieSource = -1;
        invalidate();
    }

    // A touch outside an open wheel closes it and is swallowed.
    private boolean pieDown(int id, float x, float y) {
        // Once a finger drives the wheel, further fingers fall through to normal handling.
        if (pieId >= 0) return false;
        // pieHit returns -1 outside the wheel, TouchLayout.CENTER for the core, or a sector index.
        int control = TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR, pieItems.length);
        if (control == -1) {
            closePie();
            swallowed = id;
            return true;
        }
        // Touching an open wheel enters sticky mode, where the finger's position on the wheel
        // selects.
        pieId = id;
        pieSticky = true;
        // A touch on the core selects nothing.
        pieSelected = control >= 0 ? control : -1;
        invalidate();
        return true;
    }

    private void pieMove(float x, float y) {
        int selected;
        // Sticky wheels select by position on the wheel; the first finger selects by drag
        // direction once it has moved 12 dp, with a 24 dp dead zone.
        if (pieSticky) {
            selected = TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR, pieItems.length);
        } else {
            if (Math.hypot(x - pieStartX, y - pieStartY) > 12f * dp) pieDragged = true;
            selected = pieDragged ? TouchLayout.sector(x - pieStartX, y - pieStartY, pieItems.length, 24f * dp) : -1;
        }
        if (selected < 0) selected = -1;
        if (selected == pieSelected) return;
        pieSelected = selected;
        if (pieSelected >= 0) haptic(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void pieUp(float x, float y) {
        pieMove(x, y);
        if (!pieSticky && !pieDragged) {
            // A tap without dragging leaves the wheel open for a second touch.
            pieSticky = true;
            pieId = -1;
            pieSelected = -1;
            invalidate();
            return;
        }
        // Releasing on an item runs it; releasing on the centre closes the wheel; releasing
        // elsewhere keeps a sticky wheel open.
        int selected = pieSelected;
        // Only sticky wheels close from a release on the centre; a drag released without a
        // selection closes the wheel with nothing run.
        boolean closes = pieSticky && TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f,
                pieR, pieItems.length) == TouchLayout.CENTER;
        if (selected < 0 && !closes && pieSticky) {
            pieId = -1;
            pieSelected = -1;
            invalidate();
            return;
        }
        // The item is read before closePie resets the selection.
        int item = selected >= 0 ? pieItems[selected] : 0;
        closePie();
        if (item != 0) pieSelect(item);
        invalidate();
    }

    /**
     * Settings leaves the game view, so input is released first; every other item is sent as a
     * one-time button pulse.
     */
    private void pieSelect(int item) {
        haptic(HapticFeedbackConstants.VIRTUAL_KEY);
        if (item == SETTINGS) {
            release();
            if (settingsAction != null) settingsAction.run();
        }
        else input.pulse(item);
    }

    private void drawPie(Canvas canvas) {
        int count = pieItems.length;
        if (count == 0) return;
        // Slices start at the top: with four items each is 90 degrees, and item 0 spans -135 to
        // -45.
        float ring = pieR, core = ring * 0.36f, slice = 360f / count;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe8101317);
        canvas.drawCircle(pieX, pieY, ring, paint);
        if (pieSelected >= 0) {
            paint.setColor(0xf0ffae42);
            canvas.drawArc(pieX - ring, pieY - ring, pieX + ring, pieY + ring,
                    -90f - slice * 0.5f + pieSelected * slice, slice, true, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * dp);
        paint.setColor(0x40ffffff);
        for (int i = 0; i < count; ++i) {
            // Dividers sit at slice edges, drawn only from the core outward.
            double angle = Math.toRadians(-90f - slice * 0.5f + i * slice);
            canvas.drawLine(pieX + (float) Math.cos(angle) * core, pieY + (float) Math.sin(angle) * core,
                    pieX + (float) Math.cos(angle) * ring, pieY + (float) Math.sin(angle) * ring, paint);
        }
        canvas.drawCircle(pieX, pieY, ring - 0.75f * dp, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xf5181c22);
        canvas.drawCircle(pieX, pieY, core, paint);
        float labelRing = pieRing();
        float captionWidth = pieCaptionWidth(count);
        for (int i = 0; i < count; ++i) {
            // Angles are measured clockwise from the top, so x uses sine and y uses minus cosine.
            double angle = TouchLayout.sectorAngle(i, count);
            float x = pieX + (float) Math.sin(angle) * labelRing;
            float y = pieY - (float) Math.cos(angle) * labelRing;
            int color = i == pieSelected ? 0xff101317 : 0xffffffff;
            int icon = pieIcon(pieItems[i]);
            if (icon != 0) {
                TouchIcons.draw(canvas, paint, icon, x, y - 8f * dp, 24f * dp, color);
                drawText(canvas, pieLabel(pieItems[i], false), x, y + 14f * dp,
                        11f * dp, captionWidth, color);
            } else drawText(canvas, pieLabel(pieItems[i], false), x, y, 24f * dp,
                    captionWidth, color);
        }
        // The centre shows the selected item's icon, or a close icon when nothing is selected.
        int selected = pieSelected >= 0 ? pieItems[pieSelected] : 0;
        int centerIcon = selected != 0 ? pieIcon(selected) : TouchIcons.CLOSE;
        if (centerIcon != 0) {
            TouchIcons.draw(canvas, paint, centerIcon, pieX, pieY, Math.min(30f * dp, core * 1.1f),
                    selected != 0 ? ACCENT : 0xb0ffffff);
        } else drawText(canvas, pieLabel(selected, false), pieX, pieY, 24f * dp,
                core * 1.6f, ACCENT);
        String hint = selected != 0 ? pieLabel(selected, true)
                : pieHint != null ? pieHint : text(pieKind == PIE_SEATS ? "Choose a seat" : "Choose an action",
                pieKind == PIE_SEATS ? "Выберите место" : "Выберите действие");
        paint.setTextSize(14f * dp);
        float hintWidth = Math.min(paint.measureText(hint), pieTitleWidth());
        // The title goes above the wheel when 40 dp fit below the safe top, otherwise below it.
        float y = pieY - ring - safe.top >= 40f * dp ? pieY - ring - 22f * dp : pieY + ring + 22f * dp;
        float[] b = {pieX - hintWidth * 0.5f - 16f * dp, y - 16f * dp,
                pieX + hintWidth * 0.5f + 16f * dp, y + 16f * dp};
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe8101317);
        canvas.drawRoundRect(b[0], b[1], b[2], b[3], 16f * dp, 16f * dp, paint);
        drawText(canvas, hint, pieX, y, 14f * dp, pieTitleWidth(), selected != 0 ? ACCENT : 0xffffffff);
    }

    /**
     * The title box is at most 2.4 wheel radii wide and keeps 16 dp from each side of the safe
     * area.
     */
    private float pieTitleWidth() {
        return Math.min(pieR * 2.4f, width() - 32f * dp);
    }

    private void offer(int hint, String english, String russian) {
        long now = SystemClock.uptimeMillis();
        // A hint is skipped if already seen or while another is still on screen.
        if ((hintsSeen & hint) != 0 || hintText != null && now < hintUntil) return;
        hintText = text(english, russian);
        hintUntil = now + HINT_MS;
        // A redraw just after expiry lets drawHint clear the text.
        postInvalidateDelayed(HINT_MS + 50);
        invalidate();
        // Shown hints are marked seen immediately, so each appears once even if cut short.
        markHint(hint);
    }

    /**
     * Every newly seen hint is saved at once.
     */
    private void markHint(int hint) {
        hintsSeen |= hint;
        PortPreferences preferences = preferences();
        if (preferences != null) {
            preferences.put("touchHints", hintsSeen);
            activity().savePortSettings(null);
        }
    }

    private void offerHint() {
        // Hints only appear during authoritative gameplay, and at most one per call, in priority
        // order: look, weapon bar, left Fire, steering, vehicle.
        if (!playing || editing || !authoritative) return;
        if ((hintsSeen & HINT_LOOK) == 0) {
            offer(HINT_LOOK, "Drag on the right to look · hold Fire and drag to aim while shooting",
                    "Ведите пальцем справа — обзор · держите «Огонь» и ведите — стрельба с прицеливанием");
        } else if (profile == 0 && (hintsSeen & HINT_WEAPON) == 0) {
            offer(HINT_WEAPON, "Weapons: slide along the bar at the bottom and release to switch",
                    "Оружие: ведите по полосе внизу и отпустите палец — смена оружия");
        } else if (profile == 0 && (hintsSeen & HINT_LEFT_FIRE) == 0) {
            offer(HINT_LEFT_FIRE, "Drag the left Fire to move while shooting; aim with the other thumb",
                    "Ведите левую кнопку огня для движения со стрельбой; прицеливайтесь другой рукой");
        } else if ((vehicleFlags & VEHICLE_LOOK_STEER) != 0 && (hintsSeen & HINT_STEER) == 0) {
            offer(HINT_STEER, "This vehicle drives where you look · pull the stick back to reverse",
                    "Техника едет туда, куда вы смотрите · стик назад — задний ход");
        } else if (profile != 0 && profile != 3 && (hintsSeen & HINT_VEHICLE) == 0) {
            offer(HINT_VEHICLE, deploys()
                            ? "Vehicle: Deploy sets it up, Seats switches seats, Exit leaves"
                            : "Vehicle: Seats switches seats, Exit leaves",
                    deploys() ? "Техника: «Развернуть» — развернуть, «Места» — пересесть, «Выйти» — покинуть"
                            : "Техника: «Места» — пересесть, «Выйти» — покинуть");
        }
    }

    // One finger drags the selected control; a second finger pinches its size.
    private boolean editTouch(MotionEvent motion) {
        int action = motion.getActionMasked(), index = motion.getActionIndex();
        int id = motion.getPointerId(index);
        float x = motion.getX(index), y = motion.getY(index);
        if (layoutDirty) buildLayout();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger starts a pinch, measured from the dragging finger, with the size
            // remembered in dp.
            if (editId >= 0 && pinchId < 0 && editControl >= 0) {
                int other = motion.findPointerIndex(editId);
                if (other >= 0) {
                    pinchSpan = (float) Math.hypot(x - motion.getX(other), y - motion.getY(other));
                    pinchSize = editSize();
                    pinchId = id;
                }
            } else if (editId < 0) {
                // The first finger selects the control under it; the offset from its centre keeps
                // the grab point during the drag.
                int control = hit(x, y);
                if (control >= 0) {
                    editId = id;
                    editControl = control;
                    editDX = controlX[control] - x;
                    editDY = controlY[control] - y;
                    activity().refreshLayoutEditor();
                    haptic(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int primary = editId < 0 ? -1 : motion.findPointerIndex(editId);
            int secondary = pinchId < 0 ? -1 : motion.findPointerIndex(pinchId);
            // Sizes scale with the finger span: a span going from 100 to 150 px turns 60 dp into
            // 90 dp.
            if (primary >= 0 && secondary >= 0 && pinchSpan > 1f) {
                float span = (float) Math.hypot(motion.getX(secondary) - motion.getX(primary),
                        motion.getY(secondary) - motion.getY(primary));
                editSize(pinchSize * span / pinchSpan);
                activity().refreshLayoutEditor();
            } else if (primary >= 0) {
                dragTo(editControl, motion.getX(primary) + editDX, motion.getY(primary) + editDY);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            if (id == pinchId) pinchId = -1;
            // Lifting the dragging finger ends any pinch and rebuilds the layout from the new
            // values.
            if (id == editId) {
                pinchId = -1;
                editId = -1;
                layoutDirty = true;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Stores the centre as fractions of the safe area, clamped to 0..1; mirrored controls are
     * stored flipped for left-handed play, so the stored value is always the right-handed
     * position.
     */
    private void dragTo(int control, float x, float y) {
        if (control < 0) return;
        float nx = clamp((x - safe.left) / width(), 0f, 1f);
        float ny = clamp((y - safe.top) / height(), 0f, 1f);
        customX[control] = leftHanded && TouchLayout.mirrored(control) ? 1f - nx : nx;
        customY[control] = ny;
        layoutDirty = true;
    }

    /**
     * Gyro aiming runs only with focus, on screen, in gameplay, outside the editor and with no
     * wheel open, and then as the mode requires: always, when firing, when scoped, or any of
     * firing, scoped and the game's firing flag.
     */
    private void updateGyro() {
        if (input == null) return;
        // Bits 1 and 2 of held() are Fire and alternate fire.
        boolean active = focused && isShown() && playing && !editing
                && !pieOpen && (gyroMode == GYRO_ALWAYS || gyroMode == GYRO_FIRING
                && (input.held() & 3) != 0
                || gyroMode == GYRO_SNIPER && scoped()
                || gyroMode == GYRO_FIRING_OR_AIMING && ((vehicleFlags & WEAPON_FIRING) != 0
                || scoped() || (input.held() & 3) != 0));
        if (active != gyroActive) {
            // The first sample after a switch has no usable interval.
            sensorTime = 0;
            gyroActive = active;
        }
        // The listener is registered once; gyroListening records whether registration succeeded.
        if (active && gyro != null && !gyroListening) {
            gyroListening = sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        } else if (!active) {
            stopGyro();
        }
    }

    private void stopGyro() {
        if (gyroListening && sensors != null) sensors.unregisterListener(this);
        gyroListening = false;
        sensorTime = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Samples arriving while inactive, or from another sensor, reset the interval so the next
        // active sample is not measured across the gap.
        if (!gyroActive || event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            sensorTime = 0;
            return;
        }
        Display display = getDisplay();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        long previous = sensorTime;
        sensorTime = event.timestamp;
        // A rotation change drops one sample so axes from the old orientation are not mixed with
        // the new.
        if (rotation != sensorRotation) {
            sensorRotation = rotation;
            return;
        }
        double dt = (event.timestamp - previous) * 1.0e-9;
        // A first sample or a long pause has no trustworthy interval.
        if (previous == 0 || dt <= 0 || dt > 0.1) return;

        // Device axes are remapped per display rotation so turning the phone always maps to the
        // same on-screen look direction.
        float upRate, rollRate;
        switch (rotation) {
            case Surface.ROTATION_90:
                upRate = event.values[1];
                rollRate = -event.values[0];
                break;
            case Surface.ROTATION_180:
                upRate = -event.values[0];
                rollRate = -event.values[1];
                break;
            case Surface.ROTATION_270:
                upRate = -event.values[1];
                rollRate = event.values[0];
                break;
            default:
                upRate = event.values[0];
                rollRate = event.values[1];
                break;
        }
        // The roll axis drives horizontal look and the up axis vertical look, both scaled by 10
        // and the user's gyro sensitivity.
        input.relativeLook(gyroDelta(rollRate, dt) * 10f * gyroSensitivity,
                gyroDelta(upRate, dt) * 10f * gyroSensitivity);
    }

    // Degrees turned in one sample, less a small noise floor and capped at 25.
    static float gyroDelta(float rate, double dt) {
        // Rates arrive in radians per second; 1 rad/s over 0.01 s gives 0.573 degrees, less the
        // 0.004-degree floor, which is 0.569.
        if (!Float.isFinite(rate) || dt <= 0 || dt > 0.1) return 0;
        float degrees = (float) (rate * 180f / Math.PI * dt);
        float magnitude = Math.max(0f, Math.abs(degrees) - (float) (0.4 * dt));
        return Math.copySign(Math.min(25f, magnitude), degrees);
    }

    /**
     * True when the source carries the full gamepad or joystick source bits.
     */
    static boolean gamepad(InputEvent event) {
        int source = event.getSource();
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    static float deadZone(float value, float deadZone) {
        // The dead zone is at least 0.15 and output is rescaled to reach 1 at full tilt: 0.5 with
        // a 0.15 zone gives 0.35 / 0.85, about 0.41.
        deadZone = Math.max(0.15f, deadZone);
        if (!Float.isFinite(value) || Math.abs(value) < deadZone) return 0;
        return Math.copySign(Math.min(1f, (Math.abs(value) - deadZone) / (1f - deadZone)), value);
    }

    private static float axis(MotionEvent event, int axis) {
        InputDevice device = event.getDevice();
        // The device's reported flat region serves as the dead zone when available.
        InputDevice.MotionRange range = device == null ? null : device.getMotionRange(axis, event.getSource());
        return deadZone(event.getAxisValue(axis), range == null ? 0f : range.getFlat());
    }

    /**
     * Clamps to -1..1 and maps NaN or infinity to 0, with no dead zone.
     */
    private static float raw(MotionEvent event, int axis) {
        float value = event.getAxisValue(axis);
        return Float.isFinite(value) ? Math.max(-1f, Math.min(1f, value)) : 0f;
    }

    /**
     * Scales -1..1 to -32767..32767, for example 0.5 becomes 16384 after rounding.
     */
    static int stick16(float value) {
        return Math.round(Math.max(-1f, Math.min(1f, value)) * 32767f);
    }

    /**
     * Bits for the nativeGamepad button mask; trigger keys are handled separately as analog
     * values.
     */
    static int padButton(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return PAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return PAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return PAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return PAD_RIGHT;
            case KeyEvent.KEYCODE_BUTTON_START: return 16;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 32;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 64;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 128;
            case KeyEvent.KEYCODE_BUTTON_L1: return 256;
            case KeyEvent.KEYCODE_BUTTON_R1: return 512;
            case KeyEvent.KEYCODE_BUTTON_A: return 4096;
            case KeyEvent.KEYCODE_BUTTON_B: return 8192;
            case KeyEvent.KEYCODE_BUTTON_X: return 16384;
            case KeyEvent.KEYCODE_BUTTON_Y: return 32768;
            default: return 0;
        }
    }

    // Menu keys are sent as Windows virtual-key codes.
    static int menuKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 38;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A: return 13;
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BUTTON_START: return 27;
            default: return 0;
        }
    }

    private void padSubmit() {
        // Triggers use the larger of the analog axis and the L2/R2 key, scaled to 0..255.
        int left = Math.round(Math.max(padLT, padKeyLT) * 255f);
        int right = Math.round(Math.max(padRT, padKeyRT) * 255f);
        // Stick y values are negated so up is positive.
        GameActivity.nativeGamepad(padPresent, padKeys | padHat, left, right,
                stick16(padX), stick16(-padY), stick16(padRX), stick16(-padRY));
        // The first submit with a pad present starts rumble polling.
        if (padPresent && !rumblePolling) {
            rumblePolling = true;
            postDelayed(rumblePoll, RUMBLE_POLL_MS);
        }
    }

    // Motors pack low frequency in the high 16 bits and high frequency in the low 16 bits.
    // An unchanged request is renewed only after RUMBLE_RENEW_MS.
    private void rumble(int motors) {
        long now = SystemClock.uptimeMillis();
        // A repeated request inside RUMBLE_RENEW_MS and a repeated stop are ignored; a request
        // held for 800 ms sends a fresh 1000 ms shot.
        if (motors == rumbleMotors && (motors == 0 || now - rumbleSince < RUMBLE_RENEW_MS)) return;
        boolean stop = motors == 0;
        rumbleMotors = motors;
        rumbleSince = now;
        // Rumble goes to the last device that sent gamepad input.
        InputDevice device = padDevice >= 0 ? InputDevice.getDevice(padDevice) : null;
        int low = motors >>> 16, high = motors & 0xffff;
        if (!stop && rumbleLogged < 3) {
            ++rumbleLogged;
            Log.i("UT3", "gamepad rumble " + low + "/" + high + " for "
                    + (device == null ? "no device" : device.getName()));
        }
        // Without a device the request is remembered but not played.
        if (device == null) return;
        try {
            // Newer Android versions expose each controller motor separately through
            // VibratorManager; older ones give a single vibrator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = device.getVibratorManager();
                int[] ids = manager.getVibratorIds();
                if (ids.length == 0) return;
                if (stop) {
                    manager.cancel();
                    return;
                }
                CombinedVibration.ParallelCombination group = CombinedVibration.startParallel();
                // Two motors each get their own amplitude; a single motor gets the stronger.
                if (ids.length >= 2) {
                    if (low > 0) group.addVibrator(ids[0], rumbleShot(low));
                    if (high > 0) group.addVibrator(ids[1], rumbleShot(high));
                } else {
                    group.addVibrator(ids[0], rumbleShot(Math.max(low, high)));
                }
                manager.vibrate(group.combine());
            } else {
                Vibrator vibrator = device.getVibrator();
                if (!vibrator.hasVibrator()) return;
                if (stop) vibrator.cancel();
                else vibrator.vibrate(rumbleShot(Math.max(low, high)));
            }
        } catch (RuntimeException error) {
            Log.w("UT3", "gamepad rumble: " + error);
        }
    }

    private static VibrationEffect rumbleShot(int value) {
        // Maps 0..65535 to amplitude 1..255: 65535 gives 255, and small values are raised to 1
        // since 0 is not a valid one-shot amplitude.
        return VibrationEffect.createOneShot(RUMBLE_MS,
                Math.max(1, Math.min(255, Math.round(value * 255f / 65535f))));
    }

    boolean gamepadKey(KeyEvent event) {
        // Returns whether the key was used; non-gamepad keys are left to the caller.
        if (!gamepad(event)) return false;
        padDevice = event.getDeviceId();
        int keyCode = event.getKeyCode();
        // Only down and up actions are handled; other actions are not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int mapped = padButton(keyCode);
        boolean trigger = keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2;
        // L2 and R2 set the key-trigger values, other mapped buttons set or clear bits, and every
        // change is sent at once.
        if (mapped != 0 || trigger) {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) padKeyLT = down ? 1f : 0f;
            else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) padKeyRT = down ? 1f : 0f;
            else padKeys = down ? padKeys | mapped : padKeys & ~mapped;
            padPresent = true;
            padSubmit();
        }
        syncContext();
        // A button that skips a movie into a menu is swallowed until released.
        if (down && event.getRepeatCount() == 0 && (mapped & 0xf030) != 0
                && GameActivity.nativeMoviePlaying()) {
            // Only the face buttons, Start and Select (bits under 0xf030) skip a playing movie,
            // and only on the first press, not auto-repeats.
            GameActivity.nativeSkipMovie();
            // When the skip lands in a menu, that button is swallowed until released so it does
            // not also press a menu item.
            if ((cursorContext & 3L) == 3L) padMovieKeys |= mapped;
        }
        if ((padMovieKeys & mapped) != 0) {
            if (!down) padMovieKeys &= ~mapped;
            return true;
        }
        // In menus, keys with a menu mapping become virtual-key presses; other mapped buttons are
        // consumed without one.
        if ((cursorContext & 3L) == 3L) {
            int key = menuKey(keyCode);
            if (key == 0) return mapped != 0 || trigger;
            GameActivity.nativeKey(key, down);
            return true;
        }
        // In gameplay the button state already went through nativeGamepad.
        return mapped != 0 || trigger || menuKey(keyCode) != 0;
    }

    /**
     * Handles joystick moves only: reads every axis, sends the full pad state, and in menus turns
     * the hat or left stick into repeating arrow keys.
     */
    boolean gamepadMotion(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        padDevice = event.getDeviceId();
        // Raw axes are clamped only; no dead zone is applied to values sent to nativeGamepad.
        padX = raw(event, MotionEvent.AXIS_X);
        padY = raw(event, MotionEvent.AXIS_Y);
        // The right stick is read from Z/RZ, or from RX/RY when those are idle.
        padRX = raw(event, MotionEvent.AXIS_Z);
        padRY = raw(event, MotionEvent.AXIS_RZ);
        if (padRX == 0f && padRY == 0f) {
            padRX = raw(event, MotionEvent.AXIS_RX);
            padRY = raw(event, MotionEvent.AXIS_RY);
        }
        // Triggers combine their dedicated axis with brake or gas axes, since controllers report
        // them differently.
        padLT = Math.max(0f, Math.max(raw(event, MotionEvent.AXIS_LTRIGGER),
                raw(event, MotionEvent.AXIS_BRAKE)));
        padRT = Math.max(0f, Math.max(raw(event, MotionEvent.AXIS_RTRIGGER),
                raw(event, MotionEvent.AXIS_GAS)));
        // The hat is reduced to -1, 0 or 1 with a 0.5 dead zone, so -1 sets PAD_LEFT and 1 sets
        // PAD_RIGHT.
        float hx = Math.signum(deadZone(event.getAxisValue(MotionEvent.AXIS_HAT_X), 0.5f));
        float hy = Math.signum(deadZone(event.getAxisValue(MotionEvent.AXIS_HAT_Y), 0.5f));
        padHat = (hx < 0 ? PAD_LEFT : hx > 0 ? PAD_RIGHT : 0)
                | (hy < 0 ? PAD_UP : hy > 0 ? PAD_DOWN : 0);
        padPresent = true;
        padSubmit();
        syncContext();
        // In menus the hat or left stick navigates with repeating arrow keys.
        if ((cursorContext & 3L) == 3L) {
            // Hat input wins; otherwise the left stick with its device dead zone steers the menu.
            float uiX = hx == 0 ? axis(event, MotionEvent.AXIS_X) : hx;
            float uiY = hy == 0 ? axis(event, MotionEvent.AXIS_Y) : hy;
            int direction = 0;
            // Vertical wins ties, and either axis must reach 0.6 to count.
            if (Math.abs(uiY) >= 0.6f && Math.abs(uiY) >= Math.abs(uiX)) {
                direction = uiY < 0 ? 38 : 40;
            } else if (Math.abs(uiX) >= 0.6f) {
                direction = uiX < 0 ? 37 : 39;
            }
            // Only a change of direction releases the old arrow and presses the new one, so a held
            // direction keeps repeating through padRepeat.
            if (direction != padMenuKey) {
                removeCallbacks(padRepeat);
                if (padMenuKey != 0) GameActivity.nativeKey(padMenuKey, false);
                padMenuKey = direction;
                if (direction != 0) {
                    GameActivity.nativeKey(direction, true);
                    postDelayed(padRepeat, 400);
                }
            }
            return true;
        }
        // Outside menus any held arrow key is released.
        padRelease();
        return true;
    }

    private void padRelease() {
        removeCallbacks(padRepeat);
        if (padMenuKey != 0) GameActivity.nativeKey(padMenuKey, false);
        padMenuKey = 0;
    }

    /**
     * Clears all pad state and stops the motors; the game is told only if a pad had been reported.
     */
    void releaseGamepad(boolean present) {
        padRelease();
        rumble(0);
        padMovieKeys = padHat = padKeys = 0;
        padX = padY = padRX = padRY = padLT = padRT = padKeyLT = padKeyRT = 0f;
        if (padPresent) {
            padPresent = present;
            GameActivity.nativeGamepad(present, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    // Fingerprint readers can report a gamepad source but are not controllers.
    static boolean gamepadAttached() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Virtual devices are skipped so only real hardware counts.
            if (device == null || device.isVirtual()) continue;
            String name = device.getName();
            name = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (name.contains("fingerprint") || name.startsWith("uinput-fpc")
                    || name.startsWith("uinput-goodix")) continue;
            int source = device.getSources();
            if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (source & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK) return true;
        }
        return false;
    }

    // A gamepad, or a hardware keyboard together with a mouse.
    static boolean externalInputAttached() {
        // A mouse alone or a keyboard alone does not count; both must be present.
        if (gamepadAttached()) return true;
        boolean keyboard = false, pointer = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            keyboard |= device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            pointer |= device.supportsSource(InputDevice.SOURCE_MOUSE);
        }
        return keyboard && pointer;
    }

    // Virtual accessibility nodes: controls by index, wheel items from NODE_PIE, its center as NODE_PIE_CENTER.
    private String nodeLabel(int node) {
        if (node == NODE_PIE_CENTER) return text("Close", "Закрыть");
        // Wheel item nodes map back to their index in pieItems.
        if (node >= NODE_PIE) return pieLabel(pieItems[node - NODE_PIE], true);
        return editing ? editLabel(node) : accessibilityLabel(node);
    }

    /**
     * With a wheel open only wheel nodes are valid; otherwise only shown controls.
     */
    private boolean nodeValid(int node) {
        return pieOpen ? node == NODE_PIE_CENTER || node >= NODE_PIE && node < NODE_PIE + pieItems.length
                : node >= 0 && node < shown.length && shown[node];
    }

    /**
     * Bounds are the square around each circle; wheel items use a fixed 24 dp radius at their
     * label position.
     */
    private Rect nodeBounds(int node) {
        float x, y, r;
        if (node == NODE_PIE_CENTER) {
            x = pieX;
            y = pieY;
            r = pieR * 0.36f;
        } else if (node >= NODE_PIE) {
            double angle = TouchLayout.sectorAngle(node - NODE_PIE, pieItems.length);
            x = pieX + (float) Math.sin(angle) * pieRing();
            y = pieY - (float) Math.cos(angle) * pieRing();
            r = 24f * dp;
        } else {
            x = controlX[node];
            y = controlY[node];
            r = controlR[node];
        }
        return new Rect((int) (x - r), (int) (y - r), (int) (x + r), (int) (y + r));
    }

    private void accessibilityClick(int node) {
        // In the editor a click selects the control for the panel instead of pressing it.
        if (editing && node >= 0 && node < shown.length) {
            editSelect(node);
            activity().refreshLayoutEditor();
            return;
        }
        if (node == NODE_PIE_CENTER) closePie();
        else if (node >= NODE_PIE) {
            int item = pieItems[node - NODE_PIE];
            closePie();
            pieSelect(item);
        } else {
            int action = action(node);
            // Controls that need hold gestures get one-step equivalents: wheels open, Weapon
            // pulses next, Scores toggles its latch.
            if (action == MORE || action == SEATS) {
                openPie(-1, controlX[node], controlY[node], action == MORE ? PIE_ACTIONS : PIE_SEATS, node);
            } else if (action == WEAPON) {
                input.pulse(TouchInput.NEXT);
            } else if (action == TouchInput.SCORES) {
                input.toggle(TouchInput.SCORES);
            } else if (action >= 0 && action != TouchInput.PAUSE) {
                if (action > 0) input.pulse(action);
            } else {
                activate(node);
            }
            // A wheel opened this way is sticky so later accessibility actions can choose from it.
            if (pieOpen) pieSticky = true;
        }
        invalidate();
    }

    private int nodeAt(float x, float y) {
        if (pieOpen) {
            int item = TouchLayout.pieHit(x, y, pieX, pieY, pieR * 0.36f, pieR, pieItems.length);
            // Positions outside the wheel give -1, so touch exploration finds nothing there.
            return item == TouchLayout.CENTER ? NODE_PIE_CENTER
                    : item >= 0 ? NODE_PIE + item : -1;
        }
        return hit(x, y);
    }

    private void accessibilityEvent(int node, int type) {
        // Events for invalid nodes or a view without a parent are dropped.
        if (node < 0 || getParent() == null || !nodeValid(node)) return;
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setSource(this, node);
        event.setPackageName(getContext().getPackageName());
        event.setContentDescription(nodeLabel(node));
        getParent().requestSendAccessibilityEvent(this, event);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        AccessibilityManager manager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration hovers report enter and exit for the virtual node under the finger;
        // other hover handling goes to the default.
        if (manager != null && manager.isTouchExplorationEnabled()) {
            int node = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
                    ? -1 : nodeAt(event.getX(), event.getY());
            if (node != hovered) {
                accessibilityEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                hovered = node;
                accessibilityEvent(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }
            return node >= 0;
        }
        return super.dispatchHoverEvent(event);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return accessibility;
    }

    /**
     * Always reports the click as handled, whether or not a listener exists.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
