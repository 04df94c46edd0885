package com.adobe.symp15.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.symp15.R;
import com.adobe.symp15.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The host's stand-in for a device, and the app's start (not a test): main() starts the stub
 * server on the port the app's settings name (8089) over stubs/server-data, then has Robolectric
 * run start(), which plays the device (a 768x1024 tablet): it mounts a card with free space,
 * launches the activity the manifest's launcher intent names (Robolectric has already made the
 * manifest's application), runs the main looper until the library shows its covers, prints the
 * views on screen and writes the screen as a PNG (system property start.screen, default
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-xlarge-port-mdpi")
public class Start {

  public static void main(String[] args) throws Exception {
    StubServer server = new StubServer(new File("stubs/server-data"));
    server.start(8089);
    Result result = new JUnitCore().run(Start.class);
    server.stop();
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Context device = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(device.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);

    Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Robolectric.buildActivity(launcher, launch).setup();

    for (int i = 0; i < 1200 && !coversShown(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();

    // bottom window first: the activity's, then the dialogs over it
    List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
    for (View window : windows) {
      print(window, "");
    }
    Bitmap screen = ShadowInstrumentation.getInstrumentation().getUiAutomation().takeScreenshot();
    File png = new File(System.getProperty("start.screen", "target/screen.png"));
    try (OutputStream out = new FileOutputStream(png)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + png);
  }

  /** The library is shown once there are covers and every cover on screen has its image. */
  private static boolean coversShown() {
    int covers = 0;
    for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
      int count = countCovers(window);
      if (count < 0) {
        return false;
      }
      covers += count;
    }
    return covers > 0;
  }

  /** The covers shown under the view, or -1 while one of them still waits for its image. */
  private static int countCovers(View view) {
    if (!view.isShown()) {
      return 0;
    }
    if (view.getId() == R.id.coverImage) {
      return ((ImageView) view).getDrawable() == null ? -1 : 1;
    }
    int covers = 0;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        int count = countCovers(group.getChildAt(i));
        if (count < 0) {
          return -1;
        }
        covers += count;
      }
    }
    return covers;
  }

  /** One line a view: class, id name, text and state; children indented below. */
  private static void print(View view, String indent) {
    if (view.getVisibility() == View.GONE) {
      return;
    }
    StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      try {
        line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException e) {
        line.append(" #").append(view.getId());
      }
    }
    if (view instanceof TextView) {
      line.append(" \"").append(((TextView) view).getText()).append('"');
    }
    if (view.getVisibility() == View.INVISIBLE) {
      line.append(" invisible");
    }
    if (!view.isEnabled()) {
      line.append(" disabled");
    }
    if (view instanceof Checkable) {
      line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
    }
    System.out.println(line);
    if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
