/*
 * Helpers for crash records: tail reads the end of a log file, decoding it as UTF-16LE when it
 * begins with that byte order mark and as UTF-8 otherwise; write stores a record through a synced
 * temporary file; clean recognises the clean-exit marker; and exitReason turns an
 * ApplicationExitInfo reason code into an English or Russian message. Every method is static and
 * none keeps state.
 */
package org.ut3.port;

import android.app.ApplicationExitInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class CrashReport {
    static String tail(File file, int maxBytes) throws IOException {
        // A missing path, a directory or an empty file yields an empty string rather than an
        // exception.
        if (!file.isFile()) return "";
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long size = input.length();
            if (size == 0) return "";

            // A UTF-16LE byte order mark selects UTF-16LE; anything else is read as UTF-8
            int b0 = input.read();
            int b1 = input.read();
            boolean utf16 = b0 == 0xFF && b1 == 0xFE;
            // The mark's two bytes are never returned. Example: a 1001-byte UTF-16 file with
            // maxBytes 100 starts at 901, moves to 902 and reads the last 99 bytes; a UTF-8 start
            // may fall inside a character, which decoding replaces with U+FFFD.
            long start = Math.max(utf16 ? 2 : 0, size - maxBytes);
            // keep the read position aligned on a 16-bit boundary for UTF-16
            if (utf16 && (start & 1) != 0) start++;
            input.seek(start);
            byte[] buffer = new byte[(int) Math.min(maxBytes, size - start)];
            input.readFully(buffer);
            return new String(buffer, utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
        }
    }

    // Written to a temporary file and moved into place, so the record is either
    // complete or absent
    static void write(File file, String content) throws IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create crash log directory");
        }
        File temporary = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            // Syncing before the move keeps the renamed file from naming data that is not yet on
            // disk.
            output.getFD().sync();
        }
        try {
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException notSupported) {
            // Where the file system cannot rename atomically, a plain replacing move is used
            // instead.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static boolean clean(String content) {
        // Surrounding whitespace is ignored, so a marker written with a trailing newline still
        // counts.
        return content.trim().equals("Clean exit");
    }

    // A non-blank detail wins over the generic label for the exit reason
    static String exitReason(int reason, int status, String detail, boolean russian) {
        if (detail != null && !detail.trim().isEmpty()) return detail;
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return russian ? "Сбой в нативном коде игры"
                        : "Crash in native game code";
            case ApplicationExitInfo.REASON_ANR:
                return russian ? "Игра перестала отвечать (ANR)"
                        : "The game stopped responding (ANR)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return russian ? "Android завершил игру из-за нехватки памяти"
                        : "Android stopped the game because memory was low";
            case ApplicationExitInfo.REASON_SIGNALED:
                return russian
                        ? "Процесс игры завершён сигналом " + (status == 9 ? "SIGKILL" : status)
                        : "Game process terminated by signal "
                        + (status == 9 ? "SIGKILL" : status);
            case ApplicationExitInfo.REASON_CRASH:
                return russian ? "Необработанная ошибка Java"
                        : "Unhandled Java exception";
            default:
                return russian ? "Процесс игры неожиданно завершился"
                        : "Game process stopped unexpectedly";
        }
    }
}
