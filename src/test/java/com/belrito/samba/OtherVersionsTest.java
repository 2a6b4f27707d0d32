/*
 * Calls the app's helper classes directly, without the activity menu: the lock-holding foreground
 * service, the wifi whitelist editor and prompt, the support log, the installer, Samba control,
 * the Samba and wifi info readers, and the status notification. Each test starts from
 * Device.setUp, which links BASEDIR and /sdcard to Robolectric's storage and brings wifi up on
 * loopback. tearDown kills whatever daemons samba-rc started, so daemons from one test do not
 * carry into the next. Several tests run the Samba daemons on this machine and list the share with
 * its smbclient.
 */
package com.belrito.samba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The classes from the other versions, each from its own start. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {

  /**
   * The whitelist file that the editor and the prompt both read; each entry is a line of the form
   * 1|bssid|name, and lines of another shape are skipped, as the editor test shows.
   */
  private static final String WHITELIST = Device.BASEDIR + "wifiWhitelist.conf";
  private Context app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    // Must run first: it creates the BASEDIR and /sdcard links and the wifi state that every test
    // here relies on.
    app = Device.setUp();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
  }

  @After
  public void tearDown() {
    Device.tearDown();
  }

  /**
   * Reads the service's private lock field by name; a null field counts as not held, and the
   * field's runtime type picks which isHeld to call, so a field that is not a WifiLock is cast to
   * MulticastLock.
   */
  private static boolean held(Object service, String lock) {
    Object l = ReflectionHelpers.getField(service, lock);
    return l != null && (l instanceof WifiManager.WifiLock
        ? ((WifiManager.WifiLock) l).isHeld() : ((WifiManager.MulticastLock) l).isHeld());
  }

  /**
   * Start intent for SambaFilesharingService; its two extras choose which locks the service should
   * hold after this start.
   */
  private static Intent locks(boolean wifi, boolean mcast) {
    return new Intent().putExtra("useWifiLock", wifi).putExtra("useMcastLock", mcast);
  }

  @Test
  public void serviceHoldsTheLocksEachStartAsksFor() {
    // create() then startCommand(0, 1) delivers the intent with flags 0 and start id 1, as a first
    // start from Android would.
    ServiceController<SambaFilesharingService> c =
        Robolectric.buildService(SambaFilesharingService.class, locks(true, true)).create().startCommand(0, 1);
    SambaFilesharingService s = c.get();
    assertTrue(held(s, "wifiLock") && held(s, "multicastLock"));
    // Holding both locks gives the foreground notification a text that joins both lock names.
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("Samba Active Locks", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Wifi Lock & Multicast Lock", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // A later start can drop one lock: the wifi lock is released, the multicast lock stays held
    // and the service keeps running.
    c.withIntent(locks(false, true)).startCommand(0, 2);
    assertFalse(held(s, "wifiLock"));
    assertTrue(held(s, "multicastLock"));
    assertEquals("Multicast Lock", shadowOf(s).getLastForegroundNotification()
        .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertFalse(shadowOf(s).isStoppedBySelf());

    // Called directly to read the return value, which asks Android to redeliver the last intent if
    // the service is killed.
    assertEquals(Service.START_REDELIVER_INTENT, s.onStartCommand(locks(false, true), 0, 3));
    // Asking for no lock at all makes the service stop itself.
    c.withIntent(locks(false, false)).startCommand(0, 3);
    assertTrue(shadowOf(s).isStoppedBySelf());
    // Taking a lock again and then destroying the service checks that destruction releases
    // whatever is still held.
    c.withIntent(locks(true, false)).startCommand(0, 4);
    c.destroy();
    assertFalse(held(s, "wifiLock") || held(s, "multicastLock"));
  }

  /**
   * Opens the whitelist editor and returns the dialog's custom view; its checkbox rows have ids
   * from 1000 up, 1000 for the current access point and then one per valid file entry, in file
   * order.
   */
  private View whitelistEditor(samba a) {
    WifiWhitelist.handleWifiWhiteListEdit(a);
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
  }

  @Test
  public void whitelistEditorOffersTheAccessPointAndSavesTheCheckedRows() throws Exception {
    samba a = Device.installed("");
    // Three lines with one malformed, so only two entries become rows (1001 and 1002) and id 1003
    // does not exist.
    Files.writeString(Paths.get(WHITELIST),
        "1|aa:bb:cc:dd:ee:01|Office\nnot a valid line\n1|aa:bb:cc:dd:ee:02|Cafe\n");
    View v = whitelistEditor(a);
    CheckBox ap = v.findViewById(1000);
    // HomeAP is not in the file, so its row starts unchecked, while rows read from the file start
    // checked.
    assertFalse(ap.isChecked());
    assertTrue(((CheckBox) v.findViewById(1001)).isChecked());
    assertTrue(((CheckBox) v.findViewById(1002)).isChecked());
    assertNull(v.findViewById(1003));
    ap.setChecked(true);
    ((CheckBox) v.findViewById(1001)).setChecked(false);
    // Saving writes the checked rows, current access point first, and drops the unchecked Office
    // entry; quote characters are stripped before comparing, so any quoting in the saved lines
    // does not matter.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.idle();
    assertEquals("1|" + Device.BSSID + "|HomeAP\n1|aa:bb:cc:dd:ee:02|Cafe\n",
        Files.readString(Paths.get(WHITELIST)).replace("\"", ""));

    StringBuilder full = new StringBuilder();
    // Twenty entries, AP10 to AP29; the assertions expect the rows to stop at id 1019 and the
    // message row to become visible.
    for (int i = 10; i < 30; i++) full.append("1|aa:bb:cc:dd:ee:").append(i).append("|AP").append(i).append('\n');
    Files.writeString(Paths.get(WHITELIST), full);
    v = whitelistEditor(a);
    assertEquals(View.VISIBLE, v.findViewById(R.id.messageToUserRow).getVisibility());
    assertTrue(((CheckBox) v.findViewById(1019)).isChecked());
    assertNull(v.findViewById(1020));

    // With no file and wifi down there is no access point to offer, so the heading row is hidden
    // and the message row is shown instead.
    Files.delete(Paths.get(WHITELIST));
    Device.wifi(false);
    v = whitelistEditor(a);
    assertEquals(View.VISIBLE, v.findViewById(R.id.messageToUserRow).getVisibility());
    assertEquals(View.GONE, v.findViewById(R.id.headingRow).getVisibility());
  }

  @Test
  public void whitelistPromptOffersStopOrStart() throws Exception {
    // The password is set so that the menu's start really launches Samba before the whitelist is
    // switched on.
    samba a = Device.installed("secret12");
    prefs.edit().putBoolean("WifiWhitelistEnabled", true).commit();
    shadowOf(a).clickMenuItem(R.id.start);
    Device.idle();
    assertTrue(SambaInfo.sambaIsRunning());
    // No whitelist file has been written, so the current access point is not listed and the prompt
    // offers to stop the running Samba.
    WifiWhitelist.handleWhiteListChanges(a);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Stop", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.idle();
    assertFalse(SambaInfo.sambaIsRunning());

    // Sharing is disabled but the access point is now listed, so the prompt offers Start; pressing
    // it both sets sambaenabled to YES and starts the daemons.
    prefs.edit().putString("sambaenabled", "NO").commit();
    Files.writeString(Paths.get(WHITELIST), "1|" + Device.BSSID + "|HomeAP\n");
    WifiWhitelist.handleWhiteListChanges(a);
    d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Start", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.idle();
    assertEquals("YES", prefs.getString("sambaenabled", ""));
    assertTrue(SambaInfo.sambaIsRunning());

    // With no password the prompt shows no dialog; reset clears the last dialog so that an older
    // one cannot fail the null check.
    prefs.edit().putString("password", "").commit();
    ShadowAlertDialog.reset();
    WifiWhitelist.handleWhiteListChanges(a);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void supportLogIsWrittenToExternalStorage() throws Exception {
    samba a = Device.installed("");
    // The log is written to external storage under a Samba-support-log_ name, and exactly one such
    // file is expected there.
    SupportLog.handleCreatesupportlog(a);
    assertTrue(Device.lastDialog().startsWith("Support log: Successfully"));
    File[] logs = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("Samba-support-log_"));
    assertEquals(1, logs.length);
    String log = Files.readString(logs[0].toPath());
    assertTrue(log.startsWith("=====") && log.contains("This file may contain sensitive information"));
    // Each section opens with a fixed banner: twenty equals signs, three spaces, the name, three
    // spaces and twenty more equals signs.
    for (String section : new String[] {"Samba Files List", "samba config file", "Android properties",
        "Network interface info", "logcat", "dmesg"}) {
      assertTrue(section, log.contains("====================   " + section + "   ===================="));
    }
    // [sdcard] comes from the share configuration and [wifi.interface]: [lo] from the Android
    // properties dump, so both sources must have been copied into the log.
    assertTrue(log.contains("[sdcard]") && log.contains("[wifi.interface]: [lo]"));

    // Pointing external storage at a missing folder makes the write fail, and the Bad News dialog
    // appears instead.
    ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent-storage"));
    SupportLog.handleCreatesupportlog(a);
    assertTrue(Device.lastDialog().startsWith("Support log: Bad News"));
  }

  @Test
  public void installerInstallsUpgradesAndCleansUp() throws Exception {
    String b = Device.BASEDIR;
    prefs.edit().putString("password", "secret12").commit();
    // The password is stored first; smbpasswd is among the files expected after the install.
    Installer inst = new Installer(app);
    assertTrue(inst.checkInstall());
    for (String f : new String[] {"smb.conf", "smbd", "nmbd", "samba-rc", "smbpasswdbin", "COPYING",
        "diffs", "smbpasswd", "var/locks", "var/tmp", "private", "lib"}) {
      assertTrue(f, new File(b + f).exists());
    }
    // smbd must be a single file, with no smbd.3 left beside it.
    assertFalse(new File(b + "smbd.3").exists());
    Device.assertOnlyOwnerWrites();
    // quickInstallCheck also reads InitialInstallResult, so a full install alone leaves it false
    // until that pref says SUCCESS.
    assertFalse(inst.quickInstallCheck());
    prefs.edit().putString("InitialInstallResult", "SUCCESS").commit();
    assertTrue(inst.quickInstallCheck());

    assertTrue(SambaControl.startSamba());
    // A lower installedVersionInt counts as an upgrade: checkInstall must stop the running Samba
    // and store the current version number.
    prefs.edit().putInt("installedVersionInt", 1).commit();
    assertTrue(inst.checkInstall());
    assertFalse(SambaInfo.sambaIsRunning());
    assertEquals(100924, prefs.getInt("installedVersionInt", 0));
    assertTrue(inst.quickInstallCheck());
    // Replacing smbd and lowering the stored version again checks that the upgrade writes smbd
    // anew, so it contains part 3 of 3.
    Files.writeString(Paths.get(b + "smbd"), "an old version's smbd"); // and Samba stopped
    prefs.edit().putInt("installedVersionInt", 2).commit();
    assertTrue(inst.checkInstall());
    assertTrue(Files.readString(Paths.get(b + "smbd")).contains("part 3 of 3"));

    assertTrue(SambaControl.startSamba());
    // Cleanup stops Samba, removes samba-rc and smbpasswd and empties var/locks, after which the
    // quick check fails again.
    assertTrue(Installer.preInstallCleanup());
    assertFalse(SambaInfo.sambaIsRunning());
    assertFalse(new File(b + "samba-rc").exists() || new File(b + "smbpasswd").exists());
    assertEquals(0, new File(b + "var/locks").list().length);
    assertFalse(inst.quickInstallCheck());
  }

  @Test
  public void sambaControlWritesTheConfigAndRunsTheDaemons() throws Exception {
    String b = Device.BASEDIR;
    // The workgroup is given in lower case to show that smb.conf upper-cases it, and share2 adds a
    // second share section.
    prefs.edit().putString("password", "secret12").putString("workgroup", "home")
        .putBoolean("localmasterno", true).putBoolean("UnixExtensions", true)
        .putString("share2", "/tmp").commit();
    new Installer(app).checkInstall();
    SambaControl ctl = new SambaControl(app);
    assertTrue(ctl.rebuildSmbConfig());
    String conf = Files.readString(Paths.get(b + "smb.conf"));
    // Each expected line is matched together with its newline, so a longer value on the same line
    // would not pass; netbios name falls back to MYANDROID because no name was set.
    for (String line : new String[] {"workgroup = HOME", "netbios name = MYANDROID",
        "path = " + Environment.getExternalStorageDirectory().getPath(), "local master = no",
        "unix extensions = yes", "[share2]", "path = /tmp"}) {
      assertTrue(line, conf.contains(line + "\n"));
    }
    // The interfaces line must start with lo, this machine's wifi interface, and may be followed
    // by more space-separated names.
    assertTrue(conf.matches("(?s).*\ninterfaces = lo( [a-z0-9]+)*\n.*"));

    // Deleting smbpasswd checks that rebuildSmbPasswd creates it again with an entry for the
    // sdcard user.
    Files.delete(Paths.get(b + "smbpasswd"));
    assertTrue(ctl.rebuildSmbPasswd());
    assertTrue(Files.readString(Paths.get(b + "smbpasswd")).toLowerCase().startsWith("sdcard:"));

    // Samba must refuse to start while external storage is unmounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertFalse(SambaControl.startSamba());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertTrue(SambaControl.startSamba());
    // An ls through smbclient prints a blocks summary after a successful listing.
    assertTrue(Device.smbclientLs("secret12").contains("blocks"));
    assertTrue(SambaControl.stopSamba());
    assertTrue(SambaControl.startSamba());
    assertTrue(SambaControl.killallSmbProcesses());
    assertFalse(SambaInfo.sambaIsRunning());
    // pgrep prints nothing when no process matches, and Device.run returns that empty output.
    assertEquals("", Device.run("pgrep", "-f", "^/usr/sbin/smbd|files/nmbd"));
  }

  @Test
  public void infoReportsSambaAndWifi() throws Exception {
    SambaInfo info = new SambaInfo(app);
    // Both flags come from preferences: with no password set, passwdNotSet is true, and storing
    // YES in sambaenabled makes sambaIsEnabled true.
    assertTrue(info.passwdNotSet());
    assertFalse(info.sambaIsEnabled());
    assertFalse(SambaInfo.sambaIsRunning());
    prefs.edit().putString("password", "secret12").putString("sambaenabled", "YES").commit();
    assertFalse(info.passwdNotSet());
    assertTrue(info.sambaIsEnabled());
    new Installer(app).checkInstall();
    SambaControl.startSamba();
    assertTrue(SambaInfo.sambaIsRunning());
    SambaControl.stopSamba();

    // The values come from the wifi state that Device.wifi set up: the loopback address, HomeAP
    // and the fixed BSSID.
    SambaWifiInfo wifi = new SambaWifiInfo(app);
    assertTrue(wifi.wifiIsUp());
    assertEquals("127.0.0.1", wifi.getWifiIp());
    assertTrue(wifi.getWifiSsid().contains("HomeAP"));
    assertEquals(Device.BSSID, wifi.getWifiBssid());
    assertEquals("lo", SambaWifiInfo.getWifiName());
    assertTrue(Arrays.asList(SambaWifiInfo.getAltIfNames().split(" ")).contains("lo"));

    // With wifi down, the managed wifi state reports down and the SSID is gone.
    Device.wifi(false);
    assertFalse(wifi.managedWifiIsUp());
    assertNull(wifi.getWifiSsid());
    assertEquals("127.0.0.1", wifi.getWifiIp()); // from the interface that wifi.interface names
  }

  @Test
  public void notificationShowsWhileSambaIsOn() {
    // Passing true shows notification 1 as an ongoing event; passing false cancels it.
    Misc.notificationBarIcon(app, true);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(1);
    assertNotNull(n);
    assertEquals("Samba Filesharing is ON", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    Misc.notificationBarIcon(app, false);
    assertEquals(0, shadowOf(nm).size());
  }
}
