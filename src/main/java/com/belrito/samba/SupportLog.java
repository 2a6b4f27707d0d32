/*
 * Builds a diagnostic text file on external storage and shows the user the outcome in a dialog.
 * create seeds the file with a warning header, then writes a banner line before each group of
 * shell commands whose output is appended through su. The header must come first: it alone uses
 * ">" and so creates or empties the file, while every later command appends with ">>".
 */
package com.belrito.samba;

import android.content.Context;

public class SupportLog {

   private static String BASEDIR = "/data/data/com.belrito.samba/files/";

   public static final void handleCreatesupportlog(Context context)
   {
      String logMsg = "";
      String extdir = Misc.getExternalStorageName();
      
      // create returns false only when the storage directory or the new file is missing; failures
      // of the later commands do not change the message.
      if (create())
         logMsg = "Successfully created SambaFilesharing support log on "+extdir+". Look for a file named Samba-support-log-<date_and_time>.\n\nPlease be sure to review and redact the support log contents before sending to anyone.\n";
      else
         logMsg = "Bad News...\n\nFailed to create a support log on "+extdir;

      Dialogs.d1(context,"Support log",logMsg,"OK");
   }

   public static final boolean create()
   {
      LOG.i("Samba Support Log generation");

      String dateTime = "n/a";
      String extdir = Misc.getExternalStorageName();
      
      if(!FileOps.fileExists(extdir))
      {
         LOG.e(extdir+": directory does not exist: "+extdir);
         return false;
      }
      
      dateTime = Misc.getDateTime();

      // Each run gets a file named with the current date-time, so a run at a different time leaves
      // earlier logs in place.
      String sambalog = extdir+"/Samba-support-log_"+dateTime+".txt";

      LOG.i("Writing to logfile: "+sambalog);

      /***  this seeds the support log file with some standard text ****/
      createLog(sambalog);
      
      // Confirms that the header writes through su produced the file; none of the commands below
      // is checked.
      if (!FileOps.fileExists(sambalog))
      {
         LOG.e("ERROR: Failed to create the file");
         return false;
      }

      cmdBanner(sambalog, " Samba Files List ");
      // Each command is written as one line to an su shell, so the ">>" redirection is done by
      // that shell and the output lands in the log file.
      ShellCmd.run("ls -l "+
             BASEDIR+".. "+
             BASEDIR+" "+
             BASEDIR+"var "+
             BASEDIR+"var/locks "+BASEDIR+"var/tmp "+
             BASEDIR+"private "+BASEDIR+"lib "+
            ">>"+sambalog, ShellCmd.SHELLSU);

      cmdBanner(sambalog, " samba config file ");
      ShellCmd.run("cat "+BASEDIR+"smb.conf >>"+sambalog,ShellCmd.SHELLSU);
   
      cmdBanner(sambalog, " smb log files ");
      ShellCmd.run("cat "+BASEDIR+"var/log.smbd "+
                          BASEDIR+"var/log.nmbd "+
            ">>"+sambalog,ShellCmd.SHELLSU);
      
      cmdBanner(sambalog, " other files of interest ");
      ShellCmd.run("ls -l /system/bin/sh /system/xbin/sh /system/sbin/sh "+
                      " /system/bin/su /system/xbin/su /system/sbin/su "+
            ">>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " Android properties ");
      ShellCmd.run("getprop >>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " filesystems mounted ");
      ShellCmd.run("cat /proc/mounts >>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " Network interface info ");
      ShellCmd.run("ifconfig >>"+sambalog,ShellCmd.SHELLSU);
      ShellCmd.run("cat /proc/net/dev >>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " Shell environment ");
      ShellCmd.run("set >>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " CPU & Kernel info ");
      ShellCmd.run("cat /proc/cpuinfo >>"+sambalog,ShellCmd.SHELLSU);
      ShellCmd.run("uname -a >>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " Current process list ");
      ShellCmd.run("ps >>"+sambalog,ShellCmd.SHELLSU);
      
      cmdBanner(sambalog, " logcat ");
      ShellCmd.run("logcat -d >>"+sambalog,ShellCmd.SHELLSU);

      cmdBanner(sambalog, " dmesg ");
      ShellCmd.run("dmesg >>"+sambalog,ShellCmd.SHELLSU);
      
      // Reached whenever the file exists, whatever the commands above produced.
      return true;
   }
   
   private static final void createLog(String logfilename)
   {
      String line1 = "==============================================================================";
      String line2 = "This file may contain sensitive information from your device.";
      String line3 = "Please check the content & redact anything you think necessary before sending.";
      String line4 = "Dont post the log to a forum. Send this log through e-mail or PM.";

      ShellCmd.run("echo \""+line1+"\">"+logfilename, ShellCmd.SHELLSU);
      ShellCmd.run("echo \""+line2+"\">>"+logfilename, ShellCmd.SHELLSU);
      ShellCmd.run("echo \""+line3+"\">>"+logfilename, ShellCmd.SHELLSU);
      ShellCmd.run("echo \""+line4+"\">>"+logfilename, ShellCmd.SHELLSU);
      ShellCmd.run("echo \""+line1+"\">>"+logfilename, ShellCmd.SHELLSU);
   }
   
   private static final void cmdBanner(String logfilename, String bannertext)
   {
      String equalChars="====================";
      // Appends a line of twenty '=' characters, two spaces, the banner text, two spaces and
      // twenty more '=', for example "====...==   smb log files   ==...===".
      ShellCmd.run("echo \""+equalChars+"  "+bannertext+
           "  "+equalChars+"\">>"+logfilename, ShellCmd.SHELLSU);
   }

}
