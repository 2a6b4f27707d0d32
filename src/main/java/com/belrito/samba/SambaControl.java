/*
 * Writes the Samba configuration and password file, and starts and stops the daemons through the
 * samba-rc script run under su. Instance methods read the default SharedPreferences for workgroup,
 * NetBIOS name, user name, password and share settings. They build smb.conf from these plus the
 * Wi-Fi interface names from SambaWifiInfo. The static methods use only BASEDIR and the shell.
 * Start and stop judge success by asking SambaInfo.sambaIsRunning afterwards, not by the script's
 * result.
 */
package com.belrito.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.OutputStreamWriter;

public class SambaControl{
  private Context mContext;
  private SharedPreferences mSharedPreferences;
  private static final boolean DEV_BUILD = Misc.DEV_BUILD;
  private static final String BASEDIR = Misc.BASEDIR;

  public SambaControl(Context c) {
    mContext = c;
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    new SambaWifiInfo(c); // sets the preferences that the static SambaWifiInfo.getWifiName() reads
  }

  /**
   * Falls back from the workgroup preference to workgroupDefault, then to WORKGROUP, and
   * uppercases the result, so "home" becomes "HOME". A stored empty string also ends up as
   * WORKGROUP.
   */
  private String getWorkgroupName() {
    String wg = mSharedPreferences.getString("workgroup", mSharedPreferences.getString("workgroupDefault", "WORKGROUP"));
    wg = wg.toUpperCase();
    if (wg.length() < 1)
      wg = "WORKGROUP";
    return wg;
  }

  private String getNetbiosName() {
    String nb = mSharedPreferences.getString("netbiosname", "MYANDROID");
    nb = nb.toUpperCase();
    if (nb.length() < 1)
      nb = "MYANDROID";
    return (nb);
  }
  /**
   * Uppercased like the other names, with an empty value becoming SDCARD. This is the account name
   * changePassword passes to smbpasswdbin.
   */
  public String getUserName() {
    String un = mSharedPreferences.getString("username", "SDCARD");
    un = un.toUpperCase();
    if (un.length() < 1) un = "SDCARD";
    return (un);
  }

  /**
   * samba-rc is made executable before it runs, so this works on a freshly copied script before
   * fixFilePermissions has run. The kill result is not checked.
   */
  public static final boolean killallSmbProcesses() {
    ShellCmd.run("chmod 755 " + BASEDIR + "samba-rc", ShellCmd.SHELL);
    runSambaRc("killallsamba");
    return true;
  }

  /**
   * The logged text carries a SHELLSU=2 suffix that is not part of the command actually run. False
   * comes back only when ShellCmd.run gives null.
   */
  private static final boolean runSambaRc(String rcCommand) {
    String cmd = BASEDIR + "samba-rc " + rcCommand + " SHELLSU=2";
    LOG.i(cmd);
    String res = ShellCmd.run(BASEDIR + "samba-rc " + rcCommand, ShellCmd.SHELLSU);
    if (res == null)
      return false;
    return true;
  }
  public boolean rebuildSmbPasswd() {
    if (!updatePasswordFromSharedPrefs()) {
      return false;
    }
    return true;
  }

  /**
   * A missing password preference fails here, while an empty one is passed on to changePassword.
   */
  private boolean updatePasswordFromSharedPrefs() {
    String password = mSharedPreferences.getString("password", null);
    if (password != null) {
      LOG.i(" changing " + getUserName() + " password");
      return changePassword(getUserName(), password);
    } else
      LOG.e(" couldnt change " + getUserName() + " password - returned null");
    return false;
  }
  /**
   * The old smbpasswd is removed first, so its existence afterwards shows that smbpasswdbin
   * created it anew.
   */
  private boolean changePassword(String usern, String newpass) {
    ShellCmd.run("rm " + BASEDIR + "smbpasswd", ShellCmd.SHELLSU);
    // single quotes are escaped so the values stay inside the shell quoting
    String cmd = "echo '" + newpass.replace("'", "'\\''") + "' | " + BASEDIR + "smbpasswdbin -as '" + usern.replace("'", "'\\''") + "'";
    // For the password it's, the command begins echo 'it'\''s' |, which the shell reads back as
    // it's.
    ShellCmd.run(cmd, ShellCmd.SHELLSU);
    if (FileOps.fileExists(BASEDIR + "smbpasswd")) {
      return true;
    }
    return false;
  }

  public boolean rebuildSmbConfig() {
    return writeSambaConfig();
  }

  /**
   * Returns false, so writeSambaConfig goes on to write smb.conf on every call.
   */
  private boolean dontRewriteSmbConf() {
    return false;
  }
  private boolean writeSambaConfig() {
    if (dontRewriteSmbConf()) {
      LOG.i("Not rewriting smb.conf due to smb.conf.dnd presence or setting");
      return true;
    }
    String smbConf = "smb.conf";
    String appVersion = Misc.getAppVersionName(mContext);
    // Get smb params from settings
    String externalStoragePath, wifiIfName, wifiOtherIfNames, workgroup, netbiosname , interfaces;
    // FIXME handle multiple sd card devices
    workgroup = getWorkgroupName();
    netbiosname = getNetbiosName();
    externalStoragePath = Misc.getExternalStorageName();
    LOG.i("External storage state = " + Environment.getExternalStorageState());
    LOG.i("External Storage path = " + externalStoragePath);
    if (externalStoragePath.length() < 1) {
      LOG.e("FATAL: Unable to determine external storage (sdcard) path.");
      return false;
    }
    wifiIfName = SambaWifiInfo.getWifiName();
    wifiOtherIfNames = SambaWifiInfo.getAltIfNames();
    interfaces = null;
    // string together all these names - but each name appears only once in the resulting string.
    if (wifiIfName != null && wifiIfName.length() >= 1) {
      interfaces = wifiIfName;
    } else {
      LOG.w(" The Android property 'wifi.interface' has not been set by the device manufacturer or ROM builder (Please go and spank them) so I am unable to confirm the WIFI interface name.");
      LOG.w(" See the following for instructions on how you can set the missing 'wifi.interface' property: http://forum.xda-developers.com/showpost.php?p=14650362&postcount=566  ");
    }
    // The alternate names need at least two characters and are compared as a whole string,
    // ignoring case. wlan0 plus wlan0 gives "wlan0", and wlan0 plus eth0 gives "wlan0 eth0".
    if (wifiOtherIfNames != null && wifiOtherIfNames.length() >= 2) {
      if (interfaces == null) {
        interfaces = wifiOtherIfNames;
      } else if (!interfaces.equalsIgnoreCase(wifiOtherIfNames)) {
        interfaces += " " + wifiOtherIfNames; // append new ifname
      }
    } else {
      LOG.e(" could not find or guess the active wifi interface name either.");
    }
    // No smb.conf is written when neither source gives a name.
    if (interfaces == null || interfaces.length() < 1) {
      LOG.e(" no suitable wifi network interfaces found.");
      LOG.e("Unable to determine WIFI interface. Installation cannot continue. Bailing out!");
      return false;
    }
    String localMasterSetting = "";
    // When localmasterno is false, nothing is written for local master.
    boolean tweakLocalMasterSetting = mSharedPreferences.getBoolean("localmasterno", false);
    if (tweakLocalMasterSetting) localMasterSetting = "local master = no\n";
    // unix extensions are switched on only when enabled in the settings, otherwise explicitly switched off
    String unixExtensionsSetting = "unix extensions = yes\n";
    boolean enableUnixExt = mSharedPreferences.getBoolean("UnixExtensions", false);
    if (!enableUnixExt) unixExtensionsSetting = "unix extensions = no\n";
    // Build smb.conf doc
    String config =
        "# Auto-generated by com.belrito.samba\n#\n#\n# smb.conf last written on " + Misc.getDateTime() + "  app build " + appVersion + "\n#\n#\n" +
        "# Manual edits of smb.conf are not supported.\n#\n#\n# Sharing of non FAT based filesystems" +
        " is unsupported. Do so at your own peril.\n#\n#\n" +
        "[global]\n" +
        "interfaces = " + interfaces + "\n" +
        "bind interfaces only = yes\n" +
        "workgroup = " + workgroup + "\n" +
        "server string = Samba on Android\n" +
        "netbios name = " + netbiosname + "\n" +
        "remote announce = 255.255.255.255\n" +
        "encrypt passwords = yes\n" +
        "security = USER\n" +
        "restrict anonymous = 1\n" +
        "load printers = no\n" +
        "printcap name = /dev/null\n" +
        "disable spoolss = yes\n" +
        "deadtime = 5\n" +
        "delete readonly = yes\n" +
        "nt acl support = no\n" +
        "inherit permissions = yes\n" +
        "socket options = SO_SNDBUF=16384 SO_RCVBUF=16384\n" +
        localMasterSetting +
        unixExtensionsSetting +
        "\n\n" +
        "[sdcard]\n" +
        "vfs objects = fake_perms\n" +
        "comment = Android " + externalStoragePath + "\n" +
        "path = " + externalStoragePath + "\n" +
        "force user = root\n" +
        "read only = no\n" +
        "writable = yes\n" +
        "guest ok = no\n";
    // add a second device if it exists
    String share2 = mSharedPreferences.getString("share2", null);
    // share2 needs at least two characters, so a bare "/" adds no second share. The value is used
    // as given for both the comment and the path.
    if (share2 != null && share2.length() > 1) {
      config +=
          "[share2]\n" +
          "vfs objects = fake_perms\n" +
          "comment = Android " + share2 + "\n" +
          "path = " + share2 + "\n" +
          "force user = root\n" +
          "read only = no\n" +
          "writable = yes\n" +
          "guest ok = no\n";
      LOG.i("second sdcard device - " + share2 + " - config has been written to conf file");
    }
    // write smb.conf
    try {
      // openFileOutput with MODE_PRIVATE writes into the app's private files directory, replacing
      // any earlier smb.conf.
      OutputStreamWriter out = new OutputStreamWriter
                               (mContext.openFileOutput(smbConf, Context.MODE_PRIVATE));
      out.write(config);
      out.close();
    } catch (Exception e) {
      LOG.e("Error writing " + smbConf + ":  " + e.getMessage());
      LOG.e(" Unable to write configuration file. Installation cannot continue. Bailing out!");
      return false;
    }
    // This check under BASEDIR passes only when BASEDIR names the same directory that
    // openFileOutput wrote to.
    if (!FileOps.fileExists(BASEDIR + smbConf)) {
      LOG.e("Samba config could not be written");
      return false;
    }
    // The chmod runs without su, as the app created the file.
    ShellCmd.run("chmod 755 " + BASEDIR + smbConf, ShellCmd.SHELL);
    LOG.i("Samba config written to disk");
    return true;
  }

  /**
   * Refuses to start unless external storage is MEDIA_MOUNTED, since the sdcard share path points
   * there. The script's result is ignored, and success means the daemons are reported running
   * afterwards.
   */
  public static final boolean startSamba() {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      LOG.e("startSamba(): Cant start - external storage not mounted");
      return false;
    }
    runSambaRc("start"); // uses su
    if (!SambaInfo.sambaIsRunning()) {
      LOG.e("startSamba() failed to start daemons");
      return false;
    }
    return true;
  }

  /**
   * Returns false if SambaInfo.sambaIsRunning still reports true after the stop script, whatever
   * the script returned.
   */
  public static final boolean stopSamba() {
    runSambaRc("stop"); // uses SU
    if (SambaInfo.sambaIsRunning())
      return false;
    return true;
  }

}
