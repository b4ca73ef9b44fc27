/*
 * The app's start, with Robolectric as its host: it creates LauncherActivity as a phone's launcher
 * would and prints the screen. Given -Dgame.folder=DIR it serves DIR through the stand-in storage
 * provider, taps SELECIONAR PASTA, answers the picker's request as the system picker would, waits
 * for the import, taps PLAY, runs the GameActivity that the launcher asked for until it finishes,
 * closes both activities and prints the session logs. Its name keeps it out of the normal test
 * run: mvn -q test -Dtest=StartApp -Dgame.folder=DIR
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  static final String AUTHORITY = "org.libsdl.app.documents";

  @Test
  public void start() throws Exception {
    ActivityController<LauncherActivity> launcher =
        Robolectric.buildActivity(LauncherActivity.class).setup();
    show(launcher.get());
    String folder = System.getProperty("game.folder", "");
    if (!folder.isEmpty()) {
      pick(launcher.get(), new File(folder));
      show(launcher.get());
      find(launcher.get(), "PLAY").performClick();
      Intent game = shadowOf(launcher.get()).getNextStartedActivity();
      if (game != null) {
        System.out.println("Starting " + game.getComponent().getClassName());
        ActivityController<GameActivity> controller =
            Robolectric.buildActivity(GameActivity.class, game).setup();
        waitFor(controller.get()::isFinishing);
        ShadowLog.getLogsForTag("SDL").forEach(line -> System.out.println("SDL: " + line.msg));
        controller.pause().stop().destroy();
      }
      launcher.pause().stop().destroy();
      File[] logs = new File(launcher.get().getExternalFilesDir(null), "logs").listFiles();
      for (File log : logs == null ? new File[0] : logs) {
        System.out.println("== " + log + "\n" + read(log));
      }
    }
  }

  /** Serves folder as a document tree and picks it in the launcher, then waits for the import. */
  static void pick(Activity launcher, File folder) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    find(launcher, "SELECIONAR PASTA").performClick();
    Intent request = shadowOf(launcher).getNextStartedActivity();
    Intent result = new Intent()
        .setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath()))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                  Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, result);
    ProgressBar progress = (ProgressBar) find(launcher, null);
    waitFor(() -> progress.getVisibility() != View.VISIBLE);
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Runs the main looper until done holds, for at most a minute. */
  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The status line is the text under the DADOS DO JOGO title. */
  static TextView status(Activity launcher) {
    ViewGroup card = (ViewGroup) find(launcher, "DADOS DO JOGO").getParent();
    return (TextView) card.getChildAt(1);
  }

  static void show(Activity launcher) {
    System.out.println("Status: " + status(launcher).getText() + "\nPLAY enabled: " +
                       find(launcher, "PLAY").isEnabled());
  }

  /** The first view whose text ends with text; a null text finds the progress bar. */
  static View find(Activity launcher, String text) {
    return find(launcher.getWindow().getDecorView(), text);
  }

  private static View find(View view, String text) {
    if (text == null ? view instanceof ProgressBar
                     : view instanceof TextView &&
                           ((TextView) view).getText().toString().endsWith(text)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
