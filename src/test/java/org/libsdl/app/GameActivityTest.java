package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.libsdl.app.LauncherActivityTest.store;
import static org.libsdl.app.LauncherActivityTest.write;
import static org.libsdl.app.StartApp.read;
import static org.libsdl.app.StartApp.waitFor;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void gameSessionBracketsTheNativeMain() throws IOException {
    File game = temp.newFolder("game");
    write(game, "default.xex");
    ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
    store(controller.get(), game);
    controller.setup();
    waitFor(controller.get()::isFinishing);
    String log = SessionLogger.currentPath();
    controller.pause().stop().destroy();
    String x = Pattern.quote(new File(game, "default.xex").getAbsolutePath());
    String g = Pattern.quote(game.getAbsolutePath());
    assertTrue(read(new File(log)).matches(
        "(?s).*SESSION_START component=GameActivity\n" + ".*GAME_ACTIVITY_CREATED gameRoot=" + g +
        "\n.* XEX_CHECK path=" + x + " exists=true bytes=11\n.* SDL_JNI_ENTER\n" +
        ".* GAME_ARGUMENTS game_data_root=" + g + " native_log=" + Pattern.quote(log) +
        " .*\n.* SDL_JNI_RETURN\n.* GAME_ACTIVITY_DESTROYED\n" +
        ".* SESSION_END component=GameActivity\n"));
  }

  @Test
  public void argumentsFollowTheFolderAndLogging() throws IOException {
    File game = temp.newFolder("game");
    GameActivity activity = Robolectric.buildActivity(GameActivity.class).get();
    store(activity, game);
    SessionLogger.start(activity, "GameActivity");
    assertArrayEquals(new String[] {"--game_data_root=" + game,
                                    "--log_file=" + SessionLogger.currentPath()},
                      activity.getArguments());
    SessionLogger.setEnabled(activity, false);
    assertArrayEquals(new String[] {"--game_data_root=" + game}, activity.getArguments());
    game.delete();
    assertEquals(0, activity.getArguments().length);
  }

  @Test
  public void throwableFromTheNativeMainIsLoggedWithItsStackAndSwallowed() throws IOException {
    GameActivity activity = Robolectric.buildActivity(GameActivity.class).get();
    SessionLogger.start(activity, "GameActivity");
    // A stored value of the wrong type makes getArguments throw inside the native main.
    activity.getSharedPreferences("pes2013_launcher", Context.MODE_PRIVATE)
        .edit().putInt("game_path", 1).commit();
    activity.main();
    assertTrue(read(new File(SessionLogger.currentPath())).matches(
        "(?s).* SDL_JNI_ENTER\n.* SDL_JNI_THROWABLE java.lang.ClassCastException: .*\n" +
        ".* java.lang.ClassCastException: .*\n.*   at .*GameActivity.getArguments.*"));
  }
}
