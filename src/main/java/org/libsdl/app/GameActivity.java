/*
 * Prepares the SDL-hosted game screen from the folder the launcher stored in shared preferences:
 * it logs whether default.xex is present there, then passes that folder and the current session
 * log path to the native library as command-line arguments. Log lines bracket creation, the native
 * main call and destruction, so an early return or a thrown error still leaves a trace in the same
 * session file.
 */
package org.libsdl.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

public final class GameActivity extends SDLActivity {
  private static final String PREFS = "pes2013_launcher";
  private static final String GAME_PATH = "game_path";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The session starts before the parent's onCreate runs, so the folder and file checks below go
    // into a fresh log file.
    SessionLogger.start(this, "GameActivity");
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String root = prefs.getString(GAME_PATH, "");
    SessionLogger.log(this, "GAME_ACTIVITY_CREATED gameRoot=" + root);
    File xex = new File(root, "default.xex");
    SessionLogger.log(
        this, "XEX_CHECK path=" + xex.getAbsolutePath() + " exists=" + xex.isFile() + " bytes=" +
                  (xex.isFile() ? xex.length() : 0L));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected String[] getLibraries() {
    return new String[] {"main"};
  }

  @Override
  protected String[] getArguments() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String root = prefs.getString(GAME_PATH, null);
    // A stored path that no longer exists as a directory gives no arguments at all, not a root
    // that cannot be used.
    if (root != null && new File(root).isDirectory()) {
      String log = SessionLogger.isEnabled(this) ? SessionLogger.currentPath() : null;
      // The log path is null when auto-logging is off or no log file was created, so the native
      // side then gets only the data root.
      if (log == null) {
        SessionLogger.log(
            this, "GAME_ARGUMENTS game_data_root=" + root +
                      " native_log=unavailable");
        return new String[] {"--game_data_root=" + root};
      }
      SessionLogger.log(
          this, "GAME_ARGUMENTS game_data_root=" + root + " native_log=" + log +
                    " vulkan_loader=system_libvulkan.so");
      // For example, a root of /x/game_data and a log at /x/logs/a.log give the two arguments
      // --game_data_root=/x/game_data and --log_file=/x/logs/a.log.
      return new String[] {"--game_data_root=" + root, "--log_file=" + log};
    }
    SessionLogger.log(this, "GAME_ARGUMENTS empty reason=game_root_missing");
    return new String[0];
  }

  @Override
  protected void main() {
    SessionLogger.log(this, "SDL_JNI_ENTER");
    // Any Throwable from the native main, Errors included, is written with its stack trace and
    // then swallowed, so it does not travel on past this method.
    try {
      super.main();
      SessionLogger.log(this, "SDL_JNI_RETURN");
    } catch (Throwable error) {
      SessionLogger.log(this, "SDL_JNI_THROWABLE " + error);
      SessionLogger.append(error);
    }
  }

  @Override
  protected void onDestroy() {
    SessionLogger.log(this, "GAME_ACTIVITY_DESTROYED");
    // The end marker is written before the parent's teardown, while this activity is still a
    // usable Context for the preference check.
    SessionLogger.close(this, "GameActivity");
    super.onDestroy();
  }
}
