/*
 * Builds a plain-text report of the package version, device, GPU, renderer, texture setting and
 * last error, and copies it to the clipboard.
 */
package org.ut3.port.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class Diagnostics {
  /**
   * If the package info cannot be found the version stays "?"; otherwise it reads as the version
   * name followed by the long version code in parentheses.
   */
  static String report(Context context, String id, String gpu, String renderer, String textures, String error) {
    String version = "?";
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = info.versionName + " (" + info.getLongVersionCode() + ")";
    } catch (PackageManager.NameNotFoundException ignored) {}
    return "Package: " + context.getPackageName()
        + "\nVersion: " + version
        + "\nGame: " + id
        + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
        + "\nABI: " + String.join(", ", Build.SUPPORTED_ABIS)
        + "\nGPU: " + gpu
        + "\nRenderer: " + renderer
        + "\nTextures: " + textures
        + "\nLast error: " + (error == null || error.isEmpty() ? "none" : error);
  }

  /**
   * Returns false rather than throwing when the clipboard service is missing or the clipboard call
   * throws a runtime exception.
   */
  static boolean copy(Context context, String report) {
    try {
      ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
      if (clipboard == null) return false;
      clipboard.setPrimaryClip(ClipData.newPlainText("Launcher diagnostics", report));
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
