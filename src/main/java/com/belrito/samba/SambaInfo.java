/*
 * Reads the app's default shared preferences to tell whether a password is set and whether sharing
 * is switched on, and checks pid files on disk against /proc to tell whether both daemons are
 * running; only sambaIsRunning is static and needs no Context.
 */
package com.belrito.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SambaInfo {
   
   private Context context;
   
   public static String BASEDIR = "/data/data/com.belrito.samba/files/";
   
   private SharedPreferences preferences;

   public SambaInfo(Context c)
   {
      context = c;
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
   }
   
   public boolean passwdNotSet()
   {
      String password = preferences.getString("password", "");
      if (password == null || password.length() < 1)
         return true;
      return false;
   }
   
   public boolean sambaIsEnabled()
   {
      String enabled = preferences.getString("sambaenabled", "");
      // Only the exact string "YES" counts as enabled; a missing key reads as "" and so gives
      // false.
      if (enabled==null || !enabled.equals("YES"))
         return false;
      return true;
   }
   
   public static final boolean sambaIsRunning()
   {
      boolean pidfileIsHot = false;
      // Starts true and is only ever cleared, so both pid files must pass for a true result; a
      // missing or unready file, a read error, or a pid with no /proc entry sets it false, while
      // an empty first line leaves it unchanged.
      boolean retval = true;  // be optimisic
      
      String[] pidFiles = new String[] { "smbd.pid", "nmbd.pid" };
      for (String pidFile : pidFiles) {
         pidFile = BASEDIR+"var/locks/"+pidFile;

         pidfileIsHot = FileOps.fileExists(pidFile);
         
         try {
            if (pidfileIsHot) {
               BufferedReader in =
                  new BufferedReader(new FileReader(pidFile), 16 * 1024);
               if(!in.ready())
               {
                  if(in!=null)in.close();
                  throw new IOException();
               }
               String line = in.readLine();
               in.close();
               // a pid with no /proc entry means the daemon is gone
               if(line.length() >0)
                  if (!FileOps.fileExists("/proc/"+line) )
                     retval = false;
            } else {
               retval = false;
            }
         }
         catch(IOException e){retval=false;};
      }
            
      return retval;
   }
}
