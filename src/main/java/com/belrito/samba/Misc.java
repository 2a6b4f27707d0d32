/*
 * Shared constants and small helpers used across the app. They cover the Samba base directory, app
 * version lookup, the timestamp in the smb.conf header, the external storage path, the ongoing
 * status notification and a check of a string against allowed characters.
 */
package com.belrito.samba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;

public class Misc {

  public static final boolean DEV_BUILD = BuildConfig.DEBUG;
  /**
   * Both branches give the same path, so BASEDIR does not vary with the build type. The trailing
   * slash lets callers append file names directly.
   */
  public static final String BASEDIR = DEV_BUILD ? "/data/data/com.belrito.samba/files/" : "/data/data/com.belrito.samba/files/";

  public static final String getAppVersionName(Context context) {
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo("com.belrito.samba", PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
    }
    String version;
    // Falls back to "unknown" when the package lookup throws. Concatenating "" turns a null
    // versionName into the text "null".
    if (pInfo == null)
      version = "unknown";
    else
      version = (pInfo.versionName + "");
    return version;
  }

  public static final int getAppVersionNum(Context context) {
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo("com.belrito.samba", PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
    }
    int version;
    // Returns 0 when the lookup fails. That is the same default Installer uses for a version never
    // stored, so in that case no version change is seen.
    if (pInfo == null)
      version = 0;
    else
      version = pInfo.versionCode;
    return version;
  }

  public static final String getDateTime() {
    // kk is the 01 to 24 hour field. Underscores and hyphens keep the value free of spaces and
    // colons.
    return DateFormat.format("yyyy-MM-dd_kk-mm-ss", new Date()).toString();
  }

  public static final String getExternalStorageName() {
    File path = Environment.getExternalStorageDirectory();
    return path.getPath();
  }

  public static final void notificationBarIcon(Context c, boolean nAction) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(ns);
    LOG.d("nAction=" + nAction);
    // False cancels every notification this app has posted, not just the Samba one.
    if (!nAction) {
      mNotificationManager.cancelAll();
      return;
    }
    int icon = R.drawable.notbaricon;
    CharSequence tickerText = "Samba Filesharing";
    long when = System.currentTimeMillis();
    Notification notification = new Notification(icon, tickerText, when);
    CharSequence contentTitle = "Samba Filesharing is ON";
    CharSequence contentText = "Select to open the user interface";
    Intent notificationIntent = new Intent(c, samba.class);
    PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);
    // The ongoing and no-clear flags keep the notification in place until notificationBarIcon(c,
    // false) cancels it.
    notification.flags |= Notification.FLAG_INSISTENT;
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    notification.flags |= Notification.FLAG_NO_CLEAR;
    notification.setLatestEventInfo(c, contentTitle, contentText, contentIntent);
    final int SAMBA_NOTIFICATION_ID = 0x1;
    mNotificationManager.notify(SAMBA_NOTIFICATION_ID, notification);
  }

  /**
   * Every character of s must appear in allowedCharacters, and a null or empty value for either
   * gives false. With allowed "AB", "ABBA" passes and "AB1" fails on '1'.
   */
  public static final boolean isValidString(String s, String allowedCharacters) {
    if (s == null || s.length() < 1)
      return false;
    if (allowedCharacters == null || allowedCharacters.length() < 1)
      return false;
    char[] sChar = s.toCharArray();
    char[] allowedCharactersChar = allowedCharacters.toCharArray();
    for (char c : sChar) {
      boolean charFound = false;
      for (char d : allowedCharactersChar) {
        if (c == d) {
          charFound = true;
          break;
        }
      }
      if (charFound == false) {
        LOG.i("invalid character in string: " + s);
        return false;
      }
    }
    return true;
  }


} // end class
