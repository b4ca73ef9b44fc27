package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.libsdl.app.StartApp.read;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionLoggerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void sessionFileHasItsHeader() throws IOException {
    File file = SessionLogger.start(context, "Test");
    assertEquals(new File(context.getExternalFilesDir(null), "logs"), file.getParentFile());
    assertTrue(file.getName().matches("pes2013_\\d{8}_\\d{6}\\.log"));
    String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ";
    assertTrue(read(file).matches(stamp + "SESSION_START component=Test\n" + stamp +
                                  "package=org.libsdl.app\n" + stamp + "android=15 sdk=35\n" +
                                  stamp + "abi=arm64-v8a\n"));
  }

  @Test
  public void uncaughtExceptionHookLogsAndHandsOn() throws Exception {
    // As in a new app process, where Android's runtime has set a default handler before any start.
    Field previous = SessionLogger.class.getDeclaredField("previousHandler");
    previous.setAccessible(true);
    previous.set(null, null);
    List<Throwable> handedOn = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
    File file = SessionLogger.start(context, "Test");
    IllegalStateException error = new IllegalStateException("boom");
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), error);
    assertTrue(read(file).matches("(?s).* UNCAUGHT_EXCEPTION thread=worker\n" +
                                  ".* java.lang.IllegalStateException: boom\n.*   at .*"));
    assertSame(error, handedOn.get(0));
  }
}
