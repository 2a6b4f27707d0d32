package com.belrito.samba;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the app as Android would, on a fresh stand-in device, and
 * launches it again as a user reopening it would. It prints what each launch shows and saves a
 * screenshot of each in target/. Run it with:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void launch() throws Exception {
    Device.setUp();
    for (int run = 1; run <= 2; run++) {
      ActivityController<samba> c = Robolectric.buildActivity(samba.class).setup();
      samba a = c.get();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the 5 s screen refresh
      System.out.println("=== launch " + run + " ===");
      int[] ids = {R.id.Status, R.id.Username, R.id.IPaddress, R.id.WorkgroupField,
          R.id.NetbiosnameField, R.id.version};
      for (int id : ids) {
        System.out.println(a.getResources().getResourceEntryName(id) + ": "
            + ((TextView) a.findViewById(id)).getText());
      }
      System.out.println("dialog: " + Device.lastDialog());
      System.out.println("InitialInstallResult: " + a.preferences.getString("InitialInstallResult", ""));
      View v = a.getWindow().getDecorView();
      Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
      v.draw(new Canvas(b));
      String png = "target/launch" + run + ".png";
      try (FileOutputStream out = new FileOutputStream(png)) {
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screenshot: " + png);
      c.pause().stop().destroy();
    }
    System.out.println("BASEDIR: " + String.join(" ", new File(Device.BASEDIR).list()));
  }

  @After
  public void tearDown() {
    Device.tearDown();
  }
}
