/*
 * Drives the main samba activity as a user would, through launches and menu items, and checks the
 * screen together with BASEDIR, the preferences, the running daemons and smbclient access. The
 * first launch on this machine fails its shell test. Tests that need an installed app therefore
 * use Device.installed, which records that failure so that the retry launch installs.
 */
package com.belrito.samba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** The main activity, launched by Android, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class SambaActivityTest {

  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    prefs = PreferenceManager.getDefaultSharedPreferences(Device.setUp());
  }

  @After
  public void tearDown() {
    Device.tearDown();
  }

  private String field(samba a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void firstLaunchFailsTheShellTestAndTheNextOneInstalls() throws Exception {
    // A leftover smbd from an earlier install must be removed, even though this launch's install
    // fails.
    Files.writeString(Paths.get(Device.BASEDIR + "smbd"), "an old install's smbd");
    Device.launch();
    assertFalse(new File(Device.BASEDIR + "smbd").exists()); // the old install is cleaned up
    assertEquals("FAILEDSHELL", prefs.getString("InitialInstallResult", ""));
    assertTrue(Device.lastDialog().startsWith("Installation error"));

    // The second launch sees FAILEDSHELL and installs; SUCCESS and the completion dialog confirm
    // it.
    Device.launch();
    assertEquals("SUCCESS", prefs.getString("InitialInstallResult", ""));
    assertTrue(Device.lastDialog().startsWith("Installation complete!"));
    String b = Device.BASEDIR;
    for (String f : new String[] {"smb.conf", "nmbd", "samba-rc", "smbpasswdbin", "README", "diffs",
        "var/locks", "var/tmp", "private", "lib"}) {
      assertTrue(f, new File(b + f).exists());
    }
    // smbd must be a single file containing part 3 of 3, with no smbd.2 left next to it.
    assertFalse(new File(b + "smbd.2").exists());
    assertTrue(Files.readString(Paths.get(b + "smbd")).contains("part 3 of 3"));
    // lo is the only interface listed, as it is this machine's wifi interface.
    assertTrue(Files.readString(Paths.get(b + "smb.conf")).contains("interfaces = lo\n"));
    assertTrue(new File(b + "samba-rc").canExecute());
    Device.assertOnlyOwnerWrites();

    Device.launch(); // a later launch: no password yet
    assertTrue(Device.lastDialog().startsWith("Welcome!"));
  }

  @Test
  public void mainScreenShowsTheStatusEveryFiveSeconds() throws Exception {
    samba a = Device.installed("");
    // Advancing the main looper by five seconds lets the periodic status refresh run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals("Pls set up a password.", field(a, R.id.Status));

    // A new activity is built so that it reads these preferences; useWakeLock adds WakeLock to the
    // status text.
    prefs.edit().putString("password", "secret12").putString("workgroup", "HOME")
        .putString("netbiosname", "PHONE").putBoolean("useWakeLock", true).commit();
    ActivityController<samba> c = Robolectric.buildActivity(samba.class).setup();
    a = c.get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals("Disabled/Not running/WakeLock", field(a, R.id.Status));
    assertTrue(a.sm.wakelockIsConfigured());
    assertEquals("User = sdcard", field(a, R.id.Username));
    // The doubled backslashes are Java escapes, so the screen shows two backslashes before
    // 127.0.0.1.
    assertEquals("IP = \\\\127.0.0.1", field(a, R.id.IPaddress));
    assertEquals("Workgroup = HOME", field(a, R.id.WorkgroupField));
    assertEquals("Host = \\\\PHONE", field(a, R.id.NetbiosnameField));
    assertEquals("build 0.100924", field(a, R.id.version));
    c.pause();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen may dim again
  }

  @Test
  public void enableStartsSambaAndDisableStopsIt() throws Exception {
    samba a = Device.installed("secret12");
    // The file is written through the /sdcard link into external storage, so it must appear in the
    // share listing.
    Files.writeString(Paths.get("/sdcard/hello.txt"), "hi");
    shadowOf(a).clickMenuItem(R.id.start);
    Device.idle();
    assertEquals("YES", prefs.getString("sambaenabled", ""));
    assertTrue(Device.lastDialog().startsWith("Enabled Filesharing"));
    assertTrue(Device.pidLives("smbd") && Device.pidLives("nmbd"));
    assertTrue(new File(Device.BASEDIR + "smbpasswd").exists());
    assertTrue(Device.smbclientLs("secret12").contains("hello.txt"));
    // The running smbd must refuse a wrong password.
    assertTrue(Device.smbclientLs("wrong").contains("NT_STATUS_LOGON_FAILURE"));

    shadowOf(a).clickMenuItem(R.id.stop);
    Device.idle();
    assertEquals("NO", prefs.getString("sambaenabled", ""));
    assertTrue(Device.lastDialog().startsWith("Disable Filesharing"));
    assertFalse(Device.pidLives("smbd") || Device.pidLives("nmbd"));
    // Beyond the pid files, no matching process may remain.
    assertEquals("", Device.run("pgrep", "-f", "^/usr/sbin/smbd|files/nmbd"));
  }

  @Test
  public void enableAsksForAPasswordAndForWifi() throws Exception {
    samba a = Device.installed("");
    // Without a password, start shows the Welcome dialog and leaves sambaenabled unset.
    shadowOf(a).clickMenuItem(R.id.start);
    assertTrue(Device.lastDialog().startsWith("Welcome!"));
    assertEquals("", prefs.getString("sambaenabled", ""));

    prefs.edit().putString("password", "secret12").commit();
    // With wifi down, start still enables sharing and shows its dialog, but no daemon is launched.
    Device.wifi(false);
    shadowOf(a).clickMenuItem(R.id.start);
    Device.idle();
    assertTrue(Device.lastDialog().startsWith("Enabled Filesharing"));
    assertFalse(Device.pidLives("smbd"));
  }

  @Test
  public void copyLogWritesTheLogToTheSdcard() throws Exception {
    samba a = Device.installed("");
    // The copy goes to /sdcard under a Samba-Install-Logcat- name and holds the logcat output
    // along with configuration and property dumps.
    shadowOf(a).clickMenuItem(R.id.copyLog);
    assertTrue(Device.lastDialog().startsWith("logcat -> /sdcard: Successfully"));
    File[] logs = new File("/sdcard").listFiles((d, n) -> n.startsWith("Samba-Install-Logcat-"));
    assertEquals(1, logs.length);
    String log = Files.readString(logs[0].toPath());
    assertTrue(log.contains("--------- beginning of main"));
    assertTrue(log.contains("Samba installation completed successfully!"));
    assertTrue(log.contains("samba-rc"));
    assertTrue(log.contains("[sdcard]"));
    assertTrue(log.contains("[wifi.interface]: [lo]"));

    // Deleting the /sdcard symbolic link, not its target, makes the copy fail and shows the Failed
    // dialog.
    Files.delete(Paths.get("/sdcard"));
    shadowOf(a).clickMenuItem(R.id.copyLog);
    assertTrue(Device.lastDialog().startsWith("logcat -> /sdcard: Failed"));
  }

  @Test
  public void aboutPointsToTheReadme() throws Exception {
    samba a = Device.installed("");
    shadowOf(a).clickMenuItem(R.id.about);
    String d = Device.lastDialog();
    // The About dialog names the build and the README path, and the README must exist in BASEDIR.
    assertTrue(d.contains("Build: 0.100924"));
    assertTrue(d.contains(Device.BASEDIR + "README"));
    assertTrue(new File(Device.BASEDIR + "README").exists());
  }
}
