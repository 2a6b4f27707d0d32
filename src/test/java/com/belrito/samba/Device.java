package com.belrito.samba;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of the device around the app (see PROJECT.md): BASEDIR and /sdcard linked to
 * Robolectric's files dir and external storage, storage mounted, wifi connected at this machine's
 * loopback, and the app's log appended to the log buffer that the logcat stand-in dumps.
 */
public class Device {

  public static final String BASEDIR = "/data/data/com.belrito.samba/files/";
  public static final String BSSID = "00:11:22:33:44:55";

  public static Context setUp() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    link(Paths.get(BASEDIR), app.getFilesDir().toPath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    link(Paths.get("/sdcard"), Environment.getExternalStorageDirectory().toPath());
    Files.createDirectories(Paths.get("/data/local/tmp"));
    ShadowLog.stream = new PrintStream(new FileOutputStream("/data/local/tmp/logcat.log", true), true);
    wifi(true);
    return app;
  }

  private static void link(Path link, Path target) throws Exception {
    Files.createDirectories(target);
    Files.createDirectories(link.getParent());
    Files.deleteIfExists(link);
    Files.createSymbolicLink(link, target);
  }

  /** Wifi connected to access point "HomeAP" at 127.0.0.1, or down. */
  public static void wifi(boolean up) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    WifiInfo info = ShadowWifiInfo.newInstance();
    if (up) {
      shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
      shadowOf(info).setSSID("HomeAP");
      shadowOf(info).setBSSID(BSSID);
    }
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    NetworkInfo net = ShadowNetworkInfo.newInstance(
        up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true,
        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
  }

  /** Ends every daemon this BASEDIR started. */
  public static void tearDown() {
    if (Files.exists(Paths.get(BASEDIR + "samba-rc"))) {
      ShellCmd.run(BASEDIR + "samba-rc killallsamba", ShellCmd.SHELLSU);
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static String lastDialog() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    if (d == null) return null;
    ShadowAlertDialog s = shadowOf(d);
    return s.getTitle() + ": " + s.getMessage();
  }

  /** Runs a command of this machine and returns its output and error, joined. */
  public static String run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  /** Lists the share as a client on this machine's loopback would. */
  public static String smbclientLs(String password) throws Exception {
    return run("smbclient", "//127.0.0.1/sdcard", "-U", "sdcard%" + password, "-c", "ls");
  }

  /** BASEDIR and its var folders are written by their owner alone, private is read by it alone. */
  public static void assertOnlyOwnerWrites() throws Exception {
    for (String d : new String[] {"", "var", "var/locks", "var/tmp"}) {
      Assert.assertEquals(d, "rwxr-xr-x", mode(d));
    }
    Assert.assertEquals("rwx------", mode("private"));
  }

  private static String mode(String path) throws Exception {
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(BASEDIR + path)));
  }

  public static boolean pidLives(String daemon) throws Exception {
    Path pid = Paths.get(BASEDIR + "var/locks/" + daemon + ".pid");
    return Files.exists(pid) && Files.exists(Paths.get("/proc/" + Files.readString(pid).trim()));
  }

  /** The samba activity, launched as Android launches it. */
  public static samba launch() {
    samba a = Robolectric.buildActivity(samba.class).setup().get();
    idle();
    return a;
  }

  /** The app installed by its own retry launch (this machine fails the first launch's shell test). */
  public static samba installed(String password) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("InitialInstallResult", "FAILEDSHELL").putString("password", password).commit();
    return launch();
  }
}
