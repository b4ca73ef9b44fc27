/*
 * Writes timestamped diagnostic lines to one log file per session under the app's external files
 * directory. A shared preference, on by default, decides whether start opens a session and whether
 * log and close write anything, while append writes whenever a session file exists. All writes
 * take one static lock and reopen the file in append mode for each line. start must run first,
 * since lines are dropped while no file is set; it also installs a process-wide uncaught-exception
 * hook once, which logs and then hands the error on to the handler that was there before.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SessionLogger {
  private static final String PREFS = "pes2013_launcher";
  private static final String ENABLED = "auto_log";
  private static final Object LOCK = new Object();
  /**
   * Null until a start succeeds; each later start points it at a new file, so lines go to the
   * newest session.
   */
  private static File currentFile;

  /**
   * The default handler found when the hook was installed; the hook forwards every uncaught error
   * to it after logging.
   */
  private static Thread.UncaughtExceptionHandler previousHandler;

  private SessionLogger() {
  }

  public static boolean isEnabled(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return prefs.getBoolean(ENABLED, true);
  }

  public static void setEnabled(Context context, boolean enabled) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(ENABLED, enabled)
        .apply();
    if (!enabled) {
      // Logging is already switched off here, so write directly.
      append("AUTO_LOG_DISABLED");
    }
  }

  public static File start(Context context, String component) {
    if (!isEnabled(context)) {
      return null;
    }
    synchronized (LOCK) {
      try {
        File directory = new File(context.getExternalFilesDir(null), "logs");
        if (!directory.exists() && !directory.mkdirs()) {
          return null;
        }
        // The name has one-second resolution, so two starts in the same second share one file,
        // which FileWriter opens in append mode.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                           .format(new Date());
        currentFile = new File(directory, "pes2013_" + stamp + ".log");
        appendLocked("SESSION_START component=" + component);
        appendLocked("package=" + context.getPackageName());
        appendLocked("android=" + Build.VERSION.RELEASE +
                     " sdk=" + Build.VERSION.SDK_INT);
        // This ABI line is a fixed string, not read from the device.
        appendLocked("abi=arm64-v8a");
        if (previousHandler == null) {
          previousHandler = Thread.getDefaultUncaughtExceptionHandler();
          // The hook calls append directly, so it writes even after the enabled flag is turned
          // off, as long as a session file is set.
          Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            append("UNCAUGHT_EXCEPTION thread=" + thread.getName());
            append(error);
            if (previousHandler != null) {
              previousHandler.uncaughtException(thread, error);
            }
          });
        }
        return currentFile;
      } catch (Exception ignored) {
        return null;
      }
    }
  }

  /**
   * The preference is read again on every call, so switching logging off takes effect at once.
   */
  public static void log(Context context, String message) {
    if (isEnabled(context)) {
      append(message);
    }
  }

  public static void append(String message) {
    synchronized (LOCK) {
      appendLocked(message);
    }
  }

  public static void append(Throwable error) {
    synchronized (LOCK) {
      if (error == null) {
        return;
      }
      appendLocked(error.toString());
      for (StackTraceElement element : error.getStackTrace()) {
        appendLocked("  at " + element);
      }
    }
  }

  public static void close(Context context, String component) {
    if (!isEnabled(context)) {
      return;
    }
    append("SESSION_END component=" + component);
  }

  /**
   * Picks the .log file with the newest modification time, keeping the first one found on a tie.
   * If the directory can't be listed or has no logs, it returns currentFile, which may be null.
   */
  public static File latestFile(Context context) {
    File directory = new File(context.getExternalFilesDir(null), "logs");
    File[] children = directory.listFiles(
        (dir, name) -> name.endsWith(".log"));
    if (children == null || children.length == 0) {
      return currentFile;
    }
    File latest = children[0];
    for (File child : children) {
      if (child.lastModified() > latest.lastModified()) {
        latest = child;
      }
    }
    return latest;
  }

  public static String currentPath() {
    synchronized (LOCK) {
      return currentFile == null ? null : currentFile.getAbsolutePath();
    }
  }

  /**
   * The caller must hold LOCK. Opening and closing the writer for every line means each line is on
   * disk before the next call; write errors are dropped.
   */
  private static void appendLocked(String message) {
    if (currentFile == null) {
      return;
    }
    try (BufferedWriter writer =
             new BufferedWriter(new FileWriter(currentFile, true))) {
      String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new Date());
      writer.write(time + " " + message);
      writer.newLine();
    } catch (IOException ignored) {
    }
  }
}
