/*
 * Tracks one touch gesture as a small state machine that asks the sink what kind of control lies
 * under the touch and then turns the touch into pointer, button and scroll calls. A gesture starts
 * with begin, which polls once at once; poll must then be called repeatedly while waiting() is
 * true, until the sink's control() returns a nonzero value that becomes the flag set. move and end
 * only store positions; advance does the work once the gesture is classified. Any sink call that
 * returns false cancels the gesture, which calls reset on the sink.
 */
package org.ut3.port;

final class UiTouchInput {
  static final int TAP = 1;
  static final int ROWS = 2;
  static final int DRAG = 4;
  static final int OPTION = 8;
  static final int TEXT = 16;
  static final int HOVER = 64;
  static final int OPTION_TAP = 65;

  interface Sink {
    boolean begin(float x, float y);
    boolean pointer(float x, float y);
    boolean button(boolean press);
    boolean scroll(int selection);
    int control();
    default void keyboard() {}
    void reset();
  }

  private final Sink sink;
  private boolean active;
  private boolean dragging;
  private boolean moved;
  private boolean classified;
  private boolean ended;
  private int flags;
  private float startX;
  private float startY;
  private float x;
  private float y;
  /**
   * Distance from the start point beyond which the touch counts as moved, in the same units as the
   * coordinates.
   */
  private float slop = 8f;

  UiTouchInput(Sink sink) {
    this.sink = sink;
  }

  void configure(float metrics, float sensitivity) {
    // Only a finite positive value replaces the slop, so NaN, zero or a negative value keeps the
    // previous one.
    if (Float.isFinite(metrics) && metrics > 0) slop = metrics;
  }
  boolean active() {
    return active;
  }
  boolean waiting() {
    // True from a successful begin until poll gets a nonzero control value.
    return active && !classified;
  }
  boolean polling() {
    return waiting();
  }

  boolean begin(float initialX, float initialY) {
    // Resets all per-gesture state, then polls at once; the result is false if that poll already
    // cancelled the gesture.
    if (active || !Float.isFinite(initialX) || !Float.isFinite(initialY) || !sink.begin(initialX, initialY)) return false;
    active = true;
    dragging = false;
    moved = false;
    classified = false;
    ended = false;
    flags = 0;
    startX = initialX;
    x = initialX;
    startY = initialY;
    y = initialY;
    poll();
    return active;
  }

  void move(float currentX, float currentY) {
    // Positions are ignored after end and when not finite, so a bad sample leaves the last good
    // one in place.
    if (!active || ended || !Float.isFinite(currentX) || !Float.isFinite(currentY)) return;
    x = currentX;
    y = currentY;
    advance();
  }

  void end(float finalX, float finalY) {
    if (!active || ended) return;
    // A non-finite final position still ends the gesture, at the last known position.
    if (Float.isFinite(finalX) && Float.isFinite(finalY)) {
      x = finalX;
      y = finalY;
    }
    ended = true;
    advance();
  }

  void poll() {
    if (!active) return;
    if (!classified) {
      // A negative value cancels, zero means the sink cannot tell yet, and any positive value is
      // kept as the flag set.
      int control = sink.control();
      if (control < 0) {
        cancel();
        return;
      }
      if (control == 0) return;
      flags = control;
      classified = true;
      // A row control needs scroll(HOVER) to succeed before the gesture goes on.
      if ((flags & ROWS) != 0 && !sink.scroll(HOVER)) {
        cancel();
        return;
      }
    }
    advance();
  }

  private void advance() {
    if (!classified || !active) return;
    float deltaX = x - startX;
    float deltaY = y - startY;
    // The drag decision happens once, on the first sample past the slop. With start (0,0), slop 8
    // and sample (10,3), the distance is about 10.4 and the motion is mostly horizontal, so a DRAG
    // control starts dragging.
    if (!moved && Math.hypot(deltaX, deltaY) > slop) {
      moved = true;
      if ((flags & DRAG) != 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
        // The pointer goes back to the start point first so that the press lands where the touch
        // began.
        if (!sink.pointer(startX, startY) || !sink.button(true)) {
          cancel();
          return;
        }
        dragging = true;
      }
    }
    if (!sink.pointer(x, y)) {
      cancel();
      return;
    }
    // Until end, every sample only moves the pointer.
    if (!ended) return;
    if (dragging) {
      if (!sink.button(false)) {
        cancel();
        return;
      }
    } else if (!moved) {
      if ((flags & OPTION) != 0) {
        if (!sink.scroll(OPTION_TAP)) {
          cancel();
          return;
        }
      } else if ((flags & TAP) != 0 && (!sink.button(true) || !sink.button(false))) {
        cancel();
        return;
      }
    }
    // Each gesture that finishes without a failure ends with scroll(0) before the state is
    // cleared.
    if (!sink.scroll(0)) {
      cancel();
      return;
    }
    active = false;
    dragging = false;
    // The keyboard is requested only after the state is cleared, and only for a stationary touch
    // on a TEXT control.
    if (!moved && (flags & TEXT) != 0) sink.keyboard();
  }

  void cancel() {
    // reset is called only for an active gesture, so a second cancel does not reset the sink
    // again.
    if (active) sink.reset();
    moved = false;
    classified = false;
    dragging = false;
    ended = false;
    active = false;
  }
}
