/*
 * Stand-in for SDL's Android activity, which no package registry serves, with only the members
 * GameActivity overrides or calls. The real host loads the native libraries and calls the native
 * main; here there is no game library to load, so main says what it would run and returns, and
 * the activity then finishes as when a game quits.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
  private static final String TAG = "SDL";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The real host loads these libraries here; the stand-in has none to load.
    Log.i(TAG, "libraries=" + Arrays.toString(getLibraries()));
    // The native main runs on a thread of its own, off the main thread.
    new Thread(() -> {
      main();
      runOnUiThread(this::finish);
    }, "SDLThread").start();
  }

  protected String[] getLibraries() {
    return new String[] {"main"};
  }

  protected String[] getArguments() {
    return new String[0];
  }

  /** Where the native main would be called with getArguments(). */
  protected void main() {
    Log.i(TAG, "would run the native main with " + Arrays.toString(getArguments()));
  }
}
