/*
 * Writes single string, boolean or int values into the app's default shared preferences, where
 * other classes read them back.
 */
package com.belrito.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetPreference {
   Context context;
   SharedPreferences preferences;
   
   public SetPreference(Context c)
   {
      context = c;
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
   }
   public boolean StrPref(String name, String newvalue)
   {
      SharedPreferences.Editor prefEditor = preferences.edit();
      prefEditor.putString(name, newvalue);
      // commit writes synchronously before returning; its success result is ignored, so each
      // setter returns true whatever happens.
      prefEditor.commit();

      return true;
   }
   public boolean BoolPref(String name, boolean newvalue)
   {
      SharedPreferences.Editor prefEditor = preferences.edit();
      prefEditor.putBoolean(name, newvalue);
      prefEditor.commit();

      return true;
   }
   public boolean IntPref(String name, int newvalue)
   {
      SharedPreferences.Editor prefEditor = preferences.edit();
      prefEditor.putInt(name, newvalue);
      prefEditor.commit();

      return true;
   }

   
}
