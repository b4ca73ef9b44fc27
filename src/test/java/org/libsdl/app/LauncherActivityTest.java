package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.libsdl.app.StartApp.find;
import static org.libsdl.app.StartApp.pick;
import static org.libsdl.app.StartApp.read;
import static org.libsdl.app.StartApp.status;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private ActivityController<LauncherActivity> controller;

  private LauncherActivity launch() {
    controller = Robolectric.buildActivity(LauncherActivity.class).setup();
    return controller.get();
  }

  static void store(Context context, File gameRoot) {
    context.getSharedPreferences("pes2013_launcher", Context.MODE_PRIVATE)
        .edit().putString("game_path", gameRoot.getAbsolutePath()).commit();
  }

  /** Writes a file under root whose content is its own relative path. */
  static void write(File root, String path) throws IOException {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
  }

  private static String log() throws IOException {
    return read(new File(SessionLogger.currentPath()));
  }

  @Test
  public void screenShowsWhetherAFolderIsReady() throws IOException {
    LauncherActivity launcher = launch();
    assertEquals("Nenhuma pasta selecionada.", status(launcher).getText().toString());
    assertFalse(find(launcher, "PLAY").isEnabled());

    File game = temp.newFolder("game");
    store(launcher, game);
    launcher = launch();
    assertEquals("Pasta pronta:\n" + game, status(launcher).getText().toString());
    assertTrue(find(launcher, "PLAY").isEnabled());
  }

  @Test
  public void selectFolderAsksForAReadableTree() {
    LauncherActivity launcher = launch();
    find(launcher, "SELECIONAR PASTA").performClick();
    IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
    assertEquals(0x1005, request.requestCode);
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                     Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                     Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                 request.intent.getFlags());
  }

  @Test
  public void importCopiesTheTreeAndStoresTheGameFolder() throws IOException {
    File source = temp.newFolder("source");
    write(source, "Top/readme.txt");
    write(source, "Top/Game/default.xex");
    write(source, "Top/Game/Sub/data.bin");
    write(source, "Top/a\\b.txt");
    LauncherActivity launcher = launch();
    pick(launcher, source);

    File data = new File(launcher.getExternalFilesDir(null), "game_data");
    File game = new File(data, "Top/Game");
    assertEquals("Pasta pronta:\n" + game, status(launcher).getText().toString());
    assertTrue(find(launcher, "PLAY").isEnabled());
    assertEquals(game.getAbsolutePath(),
                 launcher.getSharedPreferences("pes2013_launcher", Context.MODE_PRIVATE)
                     .getString("game_path", null));
    assertEquals("Top/Game/Sub/data.bin", read(new File(game, "Sub/data.bin")));
    assertEquals("Top/readme.txt", read(new File(data, "Top/readme.txt")));
    // A display name keeps to one path segment.
    assertEquals("Top/a\\b.txt", read(new File(data, "Top/a_b.txt")));
    assertTrue(launcher.getContentResolver().getPersistedUriPermissions().get(0)
                   .isReadPermission());
  }

  @Test
  public void gameFolderIsFoundUpToFourFoldersDownShallowestFirstAnyCase() throws IOException {
    File both = temp.newFolder("both");
    write(both, "Game/DEFAULT.XEX");
    write(both, "Game/Sub/default.xex");
    File four = temp.newFolder("four");
    write(four, "a/b/c/d/default.xex");
    File five = temp.newFolder("five");
    write(five, "a/b/c/d/e/default.xex");
    LauncherActivity launcher = launch();
    File data = new File(launcher.getExternalFilesDir(null), "game_data");

    pick(launcher, both);
    assertEquals("Pasta pronta:\n" + new File(data, "Game"), status(launcher).getText().toString());
    pick(launcher, four);
    assertEquals("Pasta pronta:\n" + new File(data, "a/b/c/d"),
                 status(launcher).getText().toString());
    // A second import replaces the first copy.
    assertFalse(new File(data, "Game").exists());

    pick(launcher, five);
    assertEquals("Falha ao importar a pasta:\ndefault.xex não encontrado na pasta selecionada",
                 status(launcher).getText().toString());
    assertFalse(find(launcher, "PLAY").isEnabled());
    // The failed import left a game_data/a/b/c/d without default.xex; the next start keeps Play off.
    assertFalse(find(launch(), "PLAY").isEnabled());
  }

  @Test
  public void otherPickerResultsAreIgnored() throws IOException {
    LauncherActivity launcher = launch();
    Intent tree = new Intent().setData(Uri.parse("content://elsewhere/tree/x"));
    shadowOf(launcher).callOnActivityResult(0x1005, Activity.RESULT_CANCELED, tree);
    shadowOf(launcher).callOnActivityResult(0x1006, Activity.RESULT_OK, tree);
    shadowOf(launcher).callOnActivityResult(0x1005, Activity.RESULT_OK, new Intent());
    shadowOf(launcher).callOnActivityResult(0x1005, Activity.RESULT_OK, null);
    assertEquals("Nenhuma pasta selecionada.", status(launcher).getText().toString());
    assertFalse(log().contains("IMPORT_START"));
  }

  @Test
  public void playStartsTheGameOnlyWhileTheFolderExists() throws IOException {
    File game = temp.newFolder("game");
    store(RuntimeEnvironment.getApplication(), game);
    LauncherActivity launcher = launch();
    find(launcher, "PLAY").performClick();
    assertEquals(GameActivity.class.getName(),
                 shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    assertTrue(log().contains("PLAY_REQUEST gameRoot=" + game));

    game.delete();
    find(launcher, "PLAY").performClick();
    assertNull(shadowOf(launcher).getNextStartedActivity());
  }

  @Test
  public void autoLogSwitchStopsAndResumesLogging() throws IOException {
    LauncherActivity launcher = launch();
    Switch autoLog = (Switch) find(launcher, "Gerar log automaticamente");
    assertTrue(autoLog.isChecked());
    autoLog.performClick();
    SessionLogger.log(launcher, "WHILE_OFF");
    assertNull(SessionLogger.start(launcher, "Off"));
    autoLog.performClick();
    String log = log();
    assertTrue(log.contains("AUTO_LOG_DISABLED\n"));
    assertFalse(log.contains("WHILE_OFF"));
    assertFalse(log.contains("component=Off"));
    assertTrue(log.endsWith("AUTO_LOG_ENABLED\n"));
  }

  @Test
  public void showLogLocationNamesTheNewestLog() throws IOException {
    LauncherActivity launcher = launch();
    File logs = new File(launcher.getExternalFilesDir(null), "logs");
    long now = System.currentTimeMillis();
    write(logs, "newest.log");
    new File(logs, "newest.log").setLastModified(now + 60000);
    write(logs, "other.txt");
    new File(logs, "other.txt").setLastModified(now + 120000);
    find(launcher, "MOSTRAR LOCAL DO LOG").performClick();
    assertEquals(new File(logs, "newest.log").getAbsolutePath(),
                 ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void creditOpensTheChannelLinkWhenSomethingCan() {
    LauncherActivity launcher = launch();
    find(launcher, "Créditos: Autor Exemplo").performClick();
    Intent view = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://channel.example/@autor-exemplo", view.getDataString());

    shadowOf(launcher.getApplication()).checkActivities(true);
    find(launcher, "Créditos: Autor Exemplo").performClick();
    assertNull(shadowOf(launcher).getNextStartedActivity());
  }

  @Test
  public void closingStopsTheWorkerAndEndsTheSession() throws IOException {
    LauncherActivity launcher = launch();
    controller.pause().stop().destroy();
    assertTrue(log().endsWith("SESSION_END component=LauncherActivity\n"));
    Intent tree = new Intent().setData(Uri.parse("content://elsewhere/tree/x"));
    assertThrows(RejectedExecutionException.class,
                 () -> shadowOf(launcher).callOnActivityResult(0x1005, Activity.RESULT_OK, tree));
  }
}
