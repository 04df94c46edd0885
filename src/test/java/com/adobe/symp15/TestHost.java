package com.adobe.symp15;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part in the tests, as a device and the publisher's servers would play it: the stub
 * server on a free port with the app's endpoints pointed at it, a mounted card with room for
 * folios, and the main looper run until something holds.
 * <p>
 * As a rule ({@code @Rule public final TestHost _host = new TestHost();}) it is the whole host of
 * each test: the stub server over stubs/server-data and the card before it; after it the server
 * stops and the library's folios are forgotten.
 */
public final class TestHost extends ExternalResource {

  private StubServer _server;

  @Override
  protected void before() throws Exception {
    // The server starts first, so the endpoints point at it before the card is mounted.
    _server = startStubServer();
    mountStorage(RuntimeEnvironment.getApplication());
  }

  @Override
  protected void after() {
    _server.stop();
    try {
      forgetFolios();
    } catch (Exception e) {
      // after() may not throw checked exceptions, so failures are wrapped.
      throw new RuntimeException(e);
    }
  }

  /** Starts the stub server over stubs/server-data and points the app's endpoints at it. */
  public static StubServer startStubServer() throws Exception {
    return startStubServer(new File("stubs/server-data"));
  }

  /** Starts the stub server over the data folder and points the app's endpoints at it. */
  public static StubServer startStubServer(File dataFolder) throws Exception {
    StubServer server = new StubServer(dataFolder);
    // Port 0 asks for any free port, and start returns the one taken.
    redirectEndpoints(server.start(0));
    return server;
  }

  /** Points the app's endpoints at a server on localhost at the given port. */
  public static void redirectEndpoints(int port) throws Exception {
    String base = "http://localhost:" + port + "/";
    // application_settings.xml names port 8089; a test's server listens on a free port.
    for (Map.Entry<String, Object> entry : settings().entrySet()) {
      // Only string settings under Endpoints/ are rewritten.
      if (entry.getKey().startsWith("Endpoints/") && entry.getValue() instanceof String) {
        entry.setValue(((String) entry.getValue()).replace("http://localhost:8089/", base));
      }
    }
  }

  /** The settings the app's SettingsService holds, to change in place. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> settings() throws Exception {
    // Read from the private field, so changes go to the very map the app reads.
    Field field = SettingsService.class.getDeclaredField("_settings");
    field.setAccessible(true);
    return (Map<String, Object>) field.get(MainApplication.getApplication().getApplicationGraph().get(SettingsService.class));
  }

  /** A mounted card with room for folios. */
  public static void mountStorage(Context context) {
    ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    // 1 << 20 blocks, with 1 << 19 of them free and available: half the card is free.
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
  }

  /** Runs the main looper until the condition holds, for at most a minute. */
  public static void idleUntil(Callable<Boolean> condition) throws Exception {
    // 1200 rounds of at least 50 ms: about a minute, plus the time spent idling.
    for (int i = 0; i < 1200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      // The sleep gives background threads time to progress between idles.
      Thread.sleep(50);
    }
    throw new AssertionError("still waiting after a minute");
  }

  /** Starts the library as the launcher does. */
  public static LibraryActivity startLibrary() {
    // The same action and category as a launcher start.
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), LibraryActivity.class.getName());
    return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
  }

  /** Copies a folder with all it holds. */
  public static void copy(File from, File to) throws Exception {
    to.mkdirs();
    // from must be an existing folder. Otherwise listFiles gives null and the loop throws.
    for (File file : from.listFiles()) {
      if (file.isDirectory()) {
        copy(file, new File(to, file.getName()));
      } else {
        // Files.copy fails if the target file already exists.
        Files.copy(file.toPath(), new File(to, file.getName()).toPath());
      }
    }
  }

  /** Takes the library's folios out of the database that the sandbox shares with later tests. */
  public static void forgetFolios() throws Exception {
    // Every stored folio, not only the ones this test added.
    for (Folio folio : Folio.getDao().queryForAll()) {
      folio.unpersist();
    }
  }
}
