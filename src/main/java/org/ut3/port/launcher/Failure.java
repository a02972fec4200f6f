/*
 * An IOException that carries a numeric failure code, an optional detail and optional required and
 * available byte counts. Other errors are turned into one of these by of(), which looks for known
 * phrases in the message.
 */
package org.ut3.port.launcher;

import java.io.IOException;

/** A launcher failure with a code and optional detail. */
final class Failure extends IOException {
  static final int NOT_ZIP = 1;
  static final int SPLIT = 2;
  static final int NOT_FOUND = 3;
  static final int UNSAFE = 4;
  static final int METHOD = 5;
  static final int ENCRYPTED = 6;
  static final int CORRUPT = 7;
  static final int FULL = 8;
  static final int READ_ONLY = 9;
  static final int IO = 10;
  static final int CANCELLED = 11;
  static final int REMOTE = 12;
  static final int CHANGED = 13;

  final int code;
  final String detail;
  /**
   * Both counts are -1 when the two-argument constructor is used.
   */
  final long required;
  final long available;

  Failure(int code, String detail) {
    this(code, detail, -1, -1);
  }

  Failure(int code, String detail, long required, long available) {
    // For example, code 13 with detail "x" gives "launcher failure 13: x", and a null detail gives
    // just "launcher failure 13".
    super("launcher failure " + code + (detail != null ? ": " + detail : ""));
    this.code = code;
    this.detail = detail;
    this.required = required;
    this.available = available;
  }

  /** Returns failures unchanged and maps other errors by their message to FULL, READ_ONLY or IO. */
  static Failure of(Throwable error) {
    if (error instanceof Failure) return (Failure) error;
    // Matching is by substring, and space errors are checked first, so a message with both a space
    // phrase and a permission phrase maps to FULL, which drops the message.
    String m = error.getMessage();
    if (m != null && (m.contains("ENOSPC") || m.contains("No space left")))
      return new Failure(FULL, null);
    if (m != null && (m.contains("EACCES") || m.contains("EROFS") || m.contains("Permission denied")))
      return new Failure(READ_ONLY, m);
    // With no message, the detail falls back to the error's toString.
    return new Failure(IO, m == null ? error.toString() : m);
  }
}
