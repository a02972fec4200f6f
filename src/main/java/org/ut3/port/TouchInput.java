/*
 * Tracks up to ten touch pointers in fixed slots and turns them into gameplay input for a Sink.
 * Each pointer gets a role when it goes down: at most one drives movement, some steer the look,
 * and any pointer may hold command bits. The movement pointer works either as an analog stick or
 * as an 8-way pad around an anchor. Look pointers give deltas scaled by gain, by altGain while ALT
 * is held, and by optional speed-based acceleration. Most changes end in send, which reports
 * movement, look delta and the union of all held bits.
 */
package org.ut3.port;

/** Multi-touch gameplay-command tracker for Android touch controls. */
final class TouchInput {
  /**
   * MOVEMENT, LOOK and the BUTTON value below serve as pointer roles passed to down; the other
   * constants are command bits combined into button masks.
   */
  static final int MOVEMENT = 1, LOOK = 2, PASSIVE = 4;
  static final int FIRE = 0x0001, ALT = 0x0002, JUMP = 0x0004, DUCK = 0x0008;
  static final int USE = 0x0010, PREVIOUS = 0x0020, NEXT = 0x0040, PAUSE = 0x0080;
  static final int SCORES = 0x0100, MAP = 0x0200, HORN = 0x0800, BOARD = 0x0400;
  static final int BEST = 0x1000, WEAPON1 = 0x2000, BUTTON = 0x3;
  /**
   * A button pointer holding exactly one of these bits also steers the look.
   */
  static final int LOOK_BUTTONS = FIRE | ALT | JUMP | DUCK;

  /**
   * These sit below the top nibble, which down and hold reject and external strips.
   */
  static final int TAUNT = 0x04000000, FEIGN = 0x01000000,
      COMMAND = 0x02000000, HERO = 0x00800000;

  // While held, enables the bounded stick reported through Sink.stick.
  static final int PICKER = 0x08000000;

  static final float ACCEL_FAST = 2.5f, ACCEL_MAX = 2.5f, ACCEL_SLOW = 0.5f;
  /**
   * Time constant for the exponential speed smoothing in lookGain; a 30 ms gap moves speed about
   * 63% toward the new sample.
   */
  static final float ACCEL_SMOOTH_MS = 30f;

  /**
   * submit gets the movement axes, a look delta and the held bit mask; stick's result is passed
   * back by stick below.
   */
  interface Sink { void submit(float moveX, float moveY, float lookX, float lookY, int buttons); boolean stick(float x, float y); void reset(); }

  private static final int SLOTS = 10;
  private final Sink sink;
  /**
   * Parallel per-slot arrays; an id of -1 marks a free slot.
   */
  private final int[] id = new int[SLOTS], action = new int[SLOTS], role = new int[SLOTS];
  private final float[] x = new float[SLOTS], y = new float[SLOTS], speed = new float[SLOTS];
  private final float[] untimed = new float[SLOTS];
  private final long[] times = new long[SLOTS];
  private final boolean[] looks = new boolean[SLOTS];
  /**
   * movement is the slot index of the movement pointer, or -1; latched holds toggled bits and
   * extHeld holds external buttons.
   */
  private int movement = -1, latched, extHeld;
  private float anchorX, anchorY, radius = 60f, gain = 2.2f, altGain = 1f;
  private float density = 1f, padDead = 1f, stickX, stickY;
  private float moveX, moveY, extX, extY;
  private boolean invertY, pad, acceleration = true;

  TouchInput(Sink sink) { this.sink = sink; clear(); }

  void configure(float padRadius, float lookGain, float muteGain, boolean invert) {
    // Non-finite arguments fall back to the defaults before clamping.
    radius = Math.max(1f, finite(padRadius, 60f));
    gain = Math.max(0.001f, finite(lookGain, 2.2f));
    altGain = Math.max(0.1f, Math.min(3f, finite(muteGain, 1f)));
    invertY = invert;
  }

  /**
   * Pixel distances are divided by this to get speed in dp for acceleration.
   */
  void density(float dpi) { density = Math.max(0.5f, Math.min(8f, finite(dpi, 1f))); }
  void acceleration(boolean enabled) { acceleration = enabled; }
  private static float finite(float value, float fallback) {
    return Float.isNaN(value) || Float.isInfinite(value) ? fallback : value;
  }
  /**
   * Linear ramp from gain 1 at 0.5 dp/ms to 2.5 at 2.5 dp/ms; for example 1.5 gives t = 0.5 and
   * gain 1.75, and NaN gives 1.
   */
  static float accelerationGain(float speedDpPerMs) {
    float t = ((speedDpPerMs - 0.5f) / 2f);
    t = Float.isFinite(t) ? Math.max(0f, Math.min(1f, t)) : 0f;
    return 1f + 1.5f * t;
  }

  /**
   * Passing -1 finds the first free slot.
   */
  private int slot(int pointerId) {
    for (int i = 0; i < SLOTS; i++) if (id[i] == pointerId) return i;
    return -1;
  }

  boolean down(int pointerId, float px, float py, int buttons, boolean moving) {
    // A non-zero mask makes a button pointer; a timestamp of -1 turns acceleration off for this
    // pointer.
    return down(pointerId, px, py, buttons, buttons != 0 ? BUTTON : moving ? MOVEMENT : LOOK, -1L);
  }

  boolean down(int pointerId, float px, float py, int buttons, int requestedRole, long timeMs) {
    // Negative ids would clash with the free-slot marker; duplicate ids, non-finite points and
    // top-nibble bits are refused.
    if (pointerId < 0 || slot(pointerId) >= 0 || !valid(px, py) || (buttons & 0xf0000000) != 0) return false;
    int i = slot(-1); if (i < 0) return false;
    // A second movement request becomes a look pointer.
    if (requestedRole == MOVEMENT && movement >= 0) requestedRole = LOOK;
    id[i] = pointerId; action[i] = buttons; role[i] = requestedRole;
    x[i] = px; y[i] = py; times[i] = timeMs; speed[i] = untimed[i] = 0f;
    if (requestedRole == MOVEMENT) {
      movement = i; anchorX = px; anchorY = py; moveX = moveY = 0f; // reset every press
    }
    // For example FIRE alone looks, but FIRE|JUMP does not.
    looks[i] = requestedRole == LOOK || (requestedRole == BUTTON
        && Integer.bitCount(buttons) == 1 && (buttons & LOOK_BUTTONS) != 0);
    // A zero delta just publishes the new held mask.
    send(0f, 0f);
    return true;
  }

  void move(int pointerId, float px, float py) { move(pointerId, px, py, -1L); }

  void move(int pointerId, float px, float py, long timeMs) {
    int i = slot(pointerId); if (i < 0 || !valid(px, py)) return;
    float dx = 0f, dy = 0f;
    if (i == movement && pad) { // 8-way virtual stick from the anchor
      float vx = px - anchorX, vy = anchorY - py;
      if (Math.hypot(vx, vy) < padDead) { moveX = moveY = 0f; }
      else {
        // Snaps to the nearest multiple of 45 degrees: vx=10, vy=4 gives about 21.8 degrees, 0.48
        // steps, rounded to 0, so (1, 0).
        double a = Math.round(Math.atan2(vy, vx) / (Math.PI / 4d)) * (Math.PI / 4d);
        // Snaps the tiny cosine or sine of right angles to exactly 0.
        moveX = Math.abs(Math.cos(a)) < 0.001 ? 0 : (float) Math.cos(a);
        moveY = Math.abs(Math.sin(a)) < 0.001 ? 0 : (float) Math.sin(a);
      }
    } else if (i == movement) {
      // Screen y grows downward, so vy is flipped to make up positive.
      float vx = (px - anchorX) / radius, vy = (anchorY - py) / radius;
      float len = (float) Math.hypot(vx, vy);
      // Scale over the radius beyond a small dead zone so holding still produces no
      // unwanted tiny movement.
      float mag = Math.max(0f, Math.min(1f, (len - 0.12f) / 0.88f));
      // With radius 60 and a 30 px drag right, len is 0.5 and mag is (0.5-0.12)/0.88, about 0.43.
      moveX = len > 0f ? (vx / len) * mag : 0f;
      moveY = len > 0f ? (vy / len) * mag : 0f;
    }
    // The delta must be taken before x[i] and y[i] are overwritten below.
    if (looks[i]) {
      float scale = ((held() & ALT) != 0 ? altGain : 1f) * lookGain(i, px - x[i], py - y[i], timeMs);
      dx = (px - x[i]) * gain * scale;
      dy = (py - y[i]) * gain * scale * (invertY ? -1 : 1);
    }
    x[i] = px; y[i] = py; send(dx, dy);
  }

  /**
   * Distance builds up while events share a timestamp and becomes a speed once time advances; a
   * missing first time or a time that goes backwards restarts the measure.
   */
  private float lookGain(int i, float dx, float dy, long timeMs) {
    if (!acceleration || timeMs < 0) return 1f;
    if (times[i] < 0 || timeMs < times[i]) {
      times[i] = timeMs; speed[i] = untimed[i] = 0f;
      return 1f;
    }
    untimed[i] += (float) Math.hypot(dx, dy) / density;
    long dt = timeMs - times[i];
    if (dt > 0) {
      float filtered = (float) (untimed[i] / dt);
      speed[i] += (filtered - speed[i])
          * (float) (1d - Math.exp(-dt / ACCEL_SMOOTH_MS));
      times[i] = timeMs;
      untimed[i] = 0f;
    }
    return accelerationGain(speed[i]);
  }

  /**
   * Uses altGain and invertY only, without gain or acceleration.
   */
  void relativeLook(float dx, float dy) {
    if (!valid(dx, dy)) return;
    float scale = (held() & ALT) != 0 ? altGain : 1f;
    send(dx * scale, dy * scale * (invertY ? -1 : 1));
  }

  /** Starts an 8-way movement pad centred on (knobX, knobY). */
  boolean pad(int pointerId, float cx, float cy, float knobX, float knobY, float dead, long timeMs) {
    if (movement >= 0) return false;
    if (!down(pointerId, cx, cy, 0, MOVEMENT, timeMs)) return false;
    // Releases the pointer again unless down made it the movement slot.
    if (slot(pointerId) != movement) {
      up(pointerId, cx, cy, timeMs);
      return false;
    }
    // Replaces the anchor that down set at the touch point.
    anchorX = knobX; anchorY = knobY; padDead = Math.max(1f, finite(dead, 1f));
    pad = true;
    // Computes the first direction at once instead of waiting for a drag.
    move(pointerId, cx, cy, timeMs);
    return true;
  }

  boolean padActive() { return movement >= 0 && pad; }

  /** Starts an analog movement stick centred on (mouseX, mouseY). */
  boolean fixed(int pointerId, float cx, float cy, float mouseX, float mouseY, long timeMs) {
    if (movement >= 0) return false;
    if (!down(pointerId, cx, cy, 0, MOVEMENT, timeMs)) return false;
    // pad stays false, so move uses the analog path.
    anchorX = mouseX; anchorY = mouseY;
    move(pointerId, cx, cy, timeMs);
    return true;
  }

  void up(int pointerId, float px, float py) { up(pointerId, px, py, -1L); }

  void up(int pointerId, float px, float py, long timeMs) {
    int i = slot(pointerId); if (i < 0) return;
    // Applies the last position before the slot is freed.
    move(pointerId, px, py, timeMs);
    boolean sticking = (action[i] & PICKER) != 0;
    id[i] = -1; role[i] = action[i] = 0; looks[i] = false;
    if (movement == i) { movement = -1; moveX = moveY = 0f; pad = false; }
    // Centres the stick only if nothing else still holds PICKER.
    if (sticking && (held() & PICKER) == 0) stickX = stickY = 0f;
    send(0f, 0f);
  }

  /** Change one active pointer's command bits, or return false if it has ended. */
  boolean hold(int pointerId, int buttons) {
    int i = slot(pointerId);
    if (i < 0) return false;
    // Masks with top-nibble bits are ignored but still count as active; an unchanged mask sends
    // nothing.
    if ((buttons & 0xf0000000) != 0 || action[i] == buttons) return true;
    boolean sticking = (action[i] & PICKER) != 0;
    action[i] = buttons;
    if (sticking && (held() & PICKER) == 0) stickX = stickY = 0f;
    send(0f, 0f);
    return true;
  }

  /** A bounded continuous stick, only active while a PICKER bit is held. */
  boolean stick(float rawX, float rawY) {
    // Invalid input, or no PICKER held, centres the stick; longer vectors are cut to unit length.
    if (!valid(rawX, rawY) || (held() & PICKER) == 0) { rawX = rawY = 0f; }
    float len = (float) Math.hypot(rawX, rawY);
    if (len > 1f) { rawX /= len; rawY /= len; }
    if (rawX == stickX && rawY == stickY) return true;
    stickX = rawX; stickY = rawY;
    return sink.stick(stickX, stickY);
  }

  /** Submits one frame with the command added, unless it is already held. */
  void pulse(int command) {
    // Sends one frame with the command added, then one without it, giving a one-frame press.
    int base = held();
    if ((base & command) != 0) return;
    boolean keyboard = movement >= 0;
    sink.submit(keyboard ? moveX : extX, keyboard ? moveY : extY, 0f, 0f, base | command);
    send(0f, 0f);
  }

  /** Flips latched command bits. */
  void toggle(int bits) { latched ^= bits; send(0f, 0f); }

  /**
   * Clamps to unit length and strips the top nibble; a repeated state sends nothing. This movement
   * is used only while no movement pointer exists.
   */
  void external(float moveX, float moveY, int buttons) {
    if (!valid(moveX, moveY)) { moveX = 0f; moveY = 0f; }
    float len = (float) Math.hypot(moveX, moveY);
    if (len > 1f) { moveX /= len; moveY /= len; }
    buttons &= 0x0fffffff;
    if (moveX == this.extX && moveY == this.extY && buttons == extHeld) return;
    this.extX = moveX; this.extY = moveY; extHeld = buttons; send(0f, 0f);
  }

  boolean latched(int bits) { return (bits & latched) != 0; }

  /**
   * Union of latched, external and every live pointer's bits.
   */
  int held() {
    int mask = latched | extHeld;
    for (int i = 0; i < SLOTS; i++) if (id[i] >= 0) mask |= action[i];
    return mask;
  }

  boolean owns(int pointerId) { return slot(pointerId) >= 0; }
  float anchorX() { return anchorX; }
  float anchorY() { return anchorY; }
  float moveX() { return moveX; }
  float moveY() { return moveY; }
  float stickX() { return stickX; }
  float stickY() { return stickY; }
  boolean moving() { return movement >= 0; }

  boolean looking() {
    for (int i = 0; i < SLOTS; i++) if (id[i] >= 0 && looks[i]) return true;
    return false;
  }

  boolean hasContacts() {
    for (int contact : id) if (contact >= 0) return true;
    return false;
  }

  private void send(float dx, float dy) {
    // Touch movement takes priority over external movement.
    boolean keyboard = movement >= 0;
    sink.submit(keyboard ? moveX : extX, keyboard ? moveY : extY, dx, dy, held());
  }

  private static boolean valid(float px, float py) {
    return !Float.isNaN(px) && !Float.isNaN(py) && !Float.isInfinite(px) && !Float.isInfinite(py);
  }

  /**
   * Leaves configuration and the timing arrays alone; down resets the timing per press.
   */
  private void clear() {
    for (int i = 0; i < SLOTS; i++) { id[i] = -1; role[i] = action[i] = 0; looks[i] = false; }
    movement = -1; moveX = moveY = stickX = stickY = 0f; latched = 0;
    pad = false;
    extX = extY = 0f; extHeld = 0;
  }

  void cancel() { clear(); sink.reset(); }
}
