/*
 * Shows the settings screen built from the preferences XML resource and checks each saved change
 * while the screen is in the foreground. The change listener is registered in onResume and removed
 * in onPause, so edits are only checked while the activity is visible. The wake-lock switch only
 * logs and may show a note. Every other changed value must be 2 to 15 ASCII letters or digits, and
 * a valid password, workgroup or netbios name makes the shared sambaMethods helper rebuild the
 * password or config file. An invalid value is reported in a dialog and overwritten with its
 * default string resource.
 */
package com.belrito.samba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String INTENT_NEWPASSWD = "com.belrito.samba.NEWPASSWD";
	public static final String INTENT_RECONFIGSAMBA = "com.belrito.samba.RECONFIGURED";
    
    /**
     * Helper that handles dialogs, logging and file rebuilds for this screen;
     * setContextPreferences in onCreate must run before any of these are used.
     */
    sambaMethods sm = new sambaMethods();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	dbg("prefs onCreate(): Entered");
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
        // Init the sambaMethods() object internals..
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        // Must happen before any change callback, because sm.dialog and the rebuild calls rely on
        // the context and preferences stored here.
        sm.setContextPreferences(this, prefs);
    }


    protected void onResume() {
        super.onResume();
        dbg("prefs onResume(): Entered");
        
        // Pairs with the unregister in onPause, so change callbacks arrive only while this screen
        // is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    protected void onPause() {
        dbg("prefs onPause(): Entered");
        super.onPause();
        
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    protected void onStart() {
    	dbg("prefs onStart(): Entered");
    	super.onStart();
    }
    
    
    protected void onRestart() {
    	dbg("prefs onRestart(): Entered");
    	super.onRestart();
    }
    
    
    protected void onStop() {
    	dbg("prefs onStop(): Entered");
    	super.onStop();
    }
    
    /**
     * Handles one key per call: the wake-lock key returns early, and every other key is length-
     * and character-checked before any rebuild.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        dbg( "onSharedPreferenceChanged(): Entered. key=" + key );
        String errMsg = null;
        
        // Wakelock Pref?
        if ( key.equals("useWakeLock") ) {
        	newWakeLockSetting( prefs.getBoolean(key, false) );
        	// Re-reads the saved value so the battery note appears only when the lock was switched
        	// on, not when it was switched off.
        	if ( prefs.getBoolean(key, false) )
        		sm.dialog("A note about Wakelock", "Enabling WakeLock maintains WiFi network performance by preventing your Android device from entering sleep mode.\n\nYour battery charge will run down faster than normal, so keep an eye on its juice levels.", "OK");
        	return;
        }
        
        // Check the new value is OK, print informative message otherwise..
        if ( (errMsg = checkKeyForErrors( prefs.getString(key, "") )) == null  ) {
	        if (key.equals("password") ) {
	        	newPasswdSet();
	        }
	        if ( key.equals("workgroup") || key.equals("netbiosname") ) {
	        	newConfigSet();
	        }
	        
        } else {
        	// Print an error message:
            errMsg = key + ": " + errMsg;
            SharedPreferences.Editor prefEditor = prefs.edit();
        	
            // Re-attaches the current preferences object to the helper before the error dialog and
            // the restore.
            sm.setContextPreferences(this, prefs);
        	
        	showDialog("ERROR", errMsg);
        	
        	// Ignore our own change while the default is restored:
        	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        	// Restore defaults:
        	prefEditor.putString( key, getString( getResources().getIdentifier(key+"Default", "string", "com.belrito.samba" ) ) ); // Invalid value, reset it to the default
            // The default comes from the string resource named after the key plus "Default", so
            // the workgroup key is reset from "workgroupDefault".
            prefEditor.commit();
            // Re-register the change listener:
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	       
           	reload();
           	dbg("onSharedPreferenceChanged(): about to return"); 
        	
        }
    }
    
    /**
     * Builds a one-button alert whose OK handler calls reload, which only writes debug output, so
     * closing the dialog changes nothing else.
     */
    private void showDialog( String title, String msg  ) {
        dbg("showErrorDialog(): Entered, errorString=" + msg + " .");
        
        dbg("showErrorDialog(): 1");
        String okButtonString = "OK";
        AlertDialog.Builder ad = new AlertDialog.Builder( this ); 
        dbg("showErrorDialog(): 2");
        ad.setTitle( title); 
        dbg("showErrorDialog(): 3");
        ad.setMessage( msg );
        dbg("showErrorDialog(): 4");
        ad.setPositiveButton(okButtonString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
            		reload();
                }
        });
        dbg("showErrorDialog(): 5");
        ad.show();

        dbg("showErrorDialog(): about to return");
    }
    

    /**
     * Returns null when the value is acceptable, otherwise a message that the caller prefixes with
     * the key; "a" fails the length rule and "ab!" fails the character rule.
     */
    private String checkKeyForErrors( String keyValue ) {
    	
    	if ( keyValue.length() < 2 || keyValue.length() > 15 )
    		return "Must be between 2 - 15 characters long.";
    	else if (! isAlphaNumeric( keyValue  ) )
    		return "Must only contain letters and numbers.";
    	else
    		return null;
    }
    
    /**
     * Accepts only the ASCII ranges a-z, A-Z and 0-9, so accented letters fail; an empty string
     * returns true, but checkKeyForErrors has already rejected it by length.
     */
    private boolean isAlphaNumeric(String s){
        char [] chars = s.toCharArray();

        for(int x = 0; x < chars.length; x++) {
            char c = chars[x];

            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
               continue;

            return false;
        }

        return true;
    }
    
    private void reload() {
    	dbg("reload(): Entered");
    	dbg("reload(): Exiting");

    } // reload
    
    /**
     * Discards its message, so every dbg call in this class has no effect.
     */
    private void dbg( String msg ) {
    }
    
    private void LOG( String msg ) {
    	sm.LOG("preferences:"+msg);
    }

    
    /**
     * When the rebuild fails, smbpasswd is removed from the app's files directory before the error
     * is logged and shown.
     */
    private void newPasswdSet() {
    	// Called from onSharedPreferenceChanged() when the password is changed.
    	 if ( ! sm.rebuildSmbPasswd() ) {
    		 rmFile("smbpasswd");
    		 LOG("newPasswdSet() Error changing sdcard user password. Check logcat for details");			    		
    		 sm.dialog("Error changing password", "There was an error updating the password file - please check logcat", "OK");
    	 }
     }

     /**
      * Runs only after the new workgroup or netbios name has passed checkKeyForErrors.
      */
     private void newConfigSet() {
    	// Called from onSharedPreferenceChanged() when the workgroup or netbios name is changed.
    	 if ( ! sm.rebuildSmbConfig() ) {
    		 LOG("newConfigSet() Error rebuilding samba config file. Check logcat for details");			    		
    		 sm.dialog("Reconfiguration Error", "There was an error updating the password file - please check logcat", "OK");
    	 }
     }

     private void newWakeLockSetting( boolean newValue ) {
    	 // Called from onSharedPreferenceChanged() when the WakeLock setting is changed.
    	 LOG("WakeLock Pref, key = " + newValue );
     }

     /**
      * Returns true when the file is absent or was deleted, and false only when it exists and
      * deletion fails.
      */
     private boolean rmFile( String fileName ) {
    	 File f = new File("/data/data/com.belrito.samba/files/" + fileName );
    	 if ( f.exists() ) {
    		 if ( ! f.delete() ) {
    			 LOG("rmFile(): Error, couldnt delete " + fileName );
    			 return false;
    		 }
    	 }
    	 return true;
     }
}
