/*
 * Main screen: shows Samba status fields, runs first-launch install checks, and offers menu
 * actions to enable or disable sharing, copy the log, open Preferences or show build info. The
 * shared state lives in the sambaMethods helper. onCreate gives it the context, preferences,
 * WifiManager and status TextViews, and the refresh runnable reads its pause and loop flags.
 * Starting and stopping never run Samba directly; they send the RESTARTSAMBA and STOPSAMBA
 * broadcasts handled by the Wi-Fi receiver. An optional bright-screen wake lock from preferences
 * is taken in onCreate and onResume and released in onPause and onDestroy.
 */
package com.belrito.samba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

public class samba extends Activity {

	public Context context;
	public static final String BASEDIR = "/data/data/com.belrito.samba/files";

	public static final String INTENT_RESTARTSAMBA = "com.belrito.samba.RESTARTSAMBA";
	public static final String INTENT_STOPSAMBA = "com.belrito.samba.STOPSAMBA";
	public static final String INTENT_NEWPASSWD = "com.belrito.samba.NEWPASSWD";
	public static final String INTENT_RECONFIGSAMBA = "com.belrito.samba.RECONFIGURED";
	
	/**
	 * Shared with the refresh runnable and the menu handlers; its flags pauseUiRunnable,
	 * loopUiRunnable and gotWakeLock coordinate the lifecycle methods.
	 */
	sambaMethods sm = new sambaMethods();

	SharedPreferences preferences;

	private PowerManager.WakeLock wl;
	
	Handler uiHandler = new Handler();		
	 
	/**
	 * Runs every 5 seconds and refreshes status on its first and third run of each six-run cycle.
	 * Trace: count goes 1 (refresh), 2, 3 (refresh), 4, 5, then 6, which resets to 0, giving two
	 * refreshes every 30 seconds.
	 */
	Runnable uiRunnable = new Runnable() {
 		int count = 0;
 		
 		public void run() {
 			
 			if ( ! sm.pauseUiRunnable ) {
 				// Update ui fields
 				count++;
 				
 				if ( count == 1 || count == 3 )
 					sm.updateAllStatus( ); // update IP display etc

 				if ( count > 5 ) count = 0;
 			} else {
 				// Resetting while paused makes the first run after onResume refresh immediately,
 				// since count becomes 1.
 				count = 0;
 			}
 			// Keeps rescheduling even while paused; only onDestroy clears loopUiRunnable and
 			// removes the pending post.
 			if ( sm.loopUiRunnable )
 				uiHandler.postDelayed( this, 5000 );

 		}
 	};
 	
 	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        // Get the preferences:
	    preferences =  PreferenceManager.getDefaultSharedPreferences( this );
	    
	    // Init the sambaMethods() object internals..
	    sm.setContextPreferences(this, preferences);
	    // Must be set before getWifiIpLive on the next lines is called.
	    sm.wifiManager = (WifiManager) getSystemService( WIFI_SERVICE );

	    // Save current IP address:
	    sm.setPreference( "ipaddress", sm.getWifiIpLive() ); // save IP
	    
	    // Must come after setContentView, because it looks up the status TextViews in the inflated
	    // layout.
	    activityOnCreateTasks();
	    
	    // Set up the WakeLock if enabled:
	    wl = null;
	    sm.gotWakeLock = false;
	    
	    if ( preferences.getBoolean("useWakeLock", false) ) {
	    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		    // A bright-screen lock tagged "DoNotDimScreen"; gotWakeLock is set true only if isHeld
		    // confirms the acquire.
		    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DoNotDimScreen");
		    wl.acquire();
		    if ( ! wl.isHeld() ) {
		    	LOG("onCreate: Couldnt get wakelock");
		    } else {
		    	sm.gotWakeLock = true;

		    }
	    	
	    }

    } // onCreate()

    
    public void onPause() {
        super.onPause();
        
        // Stops status updates while the screen is hidden; the runnable keeps its 5-second
        // schedule but skips work.
        sm.pauseUiRunnable = true;

	    // Releasing here means the lock is held only while this activity is in the foreground.
	    if ( wl != null && wl.isHeld() ) {
	    	wl.release();
	    	LOG("onPause() wake lock released");
	    }	    
    }
    
    public void onResume() {
        super.onResume();
        sm.pauseUiRunnable = false;

	    if ( preferences.getBoolean("useWakeLock", false) ) {

	    	// Create a new wakelock if we don't already have one:
	    	
	    	if (  wl == null || ! sm.gotWakeLock )  {
			    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DoNotDimScreen");
			    wl.acquire();
			    if ( ! wl.isHeld() ) {
			    	LOG("onResume(): Couldnt get wakelock");
			    	sm.gotWakeLock = false;
			    } else {
					LOG("onResume()  wake lock acquired = " +  wl.isHeld()  );
					sm.gotWakeLock = true;
			    }
	    		
	    	} else {
	    		if ( ! wl.isHeld() ) wl.acquire();
				LOG("onResume()  wake lock acquired = " +  wl.isHeld()  );
	    		sm.gotWakeLock = true;
	    	}
	    	
	    } else {
	    	// With the preference off no lock is taken, and any earlier lock was already released
	    	// in onPause.
	    	sm.gotWakeLock = false;
	    }
  
    }


    public void onStart() {
    	super.onStart();
    	
    }
    
    
    public void onRestart() {
    	super.onRestart();
    }
    
    
    public void onStop() {
    	super.onStop();

    }


    public void onDestroy() {
        super.onDestroy();
	    LOG("samba:onDestroy() Called");
	    
	    if ( wl != null && sm.gotWakeLock && wl.isHeld() ) {
	    	wl.release();
	    	LOG("onDestroy() wake lock released");
	    }
	    
	    // Clearing the loop flag and removing pending callbacks together stop the runnable from
	    // running or rescheduling after destruction.
	    sm.loopUiRunnable = false;
        sm.pauseUiRunnable = true;
	    uiHandler.removeCallbacks( uiRunnable );
	}    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 

        // The stop broadcast is sent first. If no password is set, the welcome note is shown and
        // the enabled flag is left unchanged.
        case R.id.stop:
        	stopSamba();
        	if ( sm.passwdNotSet() ) {
        		notifyPasswdNotSet();
        	} else {
	        	sm.dialog( "Disable Filesharing", "The filesharing service has been shut down, and automatic start/stop disabled until you Enable it again.","OK");
	        	sm.setSambaEnabled("NO");
        	}
        	break;

        case R.id.copyLog:
        	if ( sm.createLogcatOnSdcard() )
        		sm.dialog( "logcat -> /sdcard", "Successfully copied Android logcat log to /sdcard. Look for a file named Samba-Install-Logcat-<date_and_time>.","OK");
        	else
        		sm.dialog( "logcat -> /sdcard", "Failed to copy Android logcat log to /sdcard.","OK");

        	
        	break;

        	
        case R.id.start:

        	if ( sm.passwdNotSet() ) {
        		notifyPasswdNotSet();
        	} else {
	        	// The flag is stored before startSamba sends its restart broadcast, and the
	        	// receiver drops restart requests while sambaIsEnabled reports false.
	        	sm.setSambaEnabled("YES");
	        	startSamba();
	        	sm.dialog( "Enabled Filesharing", "The filesharing service has been enabled, and will automatically start/stop along with the WIFI service.","OK");
        	}
        	break;
        	
        case R.id.prefs:
        	Intent i = new Intent(this, Preferences.class);
        	
        	startActivity(i);
        	
        	break;

        case R.id.about:
        	// The build string comes from sm.BUILD, and the README path is built from BASEDIR.
        	sm.dialog( "About Samba Filesharing", "Build: " + sm.BUILD + "\n\nApp UI & Samba port to Android/ARM by Pat Example.\n\nSamba code is based on Samba 3.0.14a\n\nwww.samba.org\n\nPlease read Samba licensing information in the app dir: "+BASEDIR+"/README","OK");
        	break;
        	
        default:
        }
        return true;
    }

    
    private void activityOnCreateTasks() {
    	
	    // Create UI fields for easy updating later (needs to be after setContentView(R.Layout.main) )	    
	    sm.usernameField = (TextView) findViewById(R.id.Username);
	    sm.ipAddressField = (TextView) findViewById(R.id.IPaddress);
	    sm.sambaStatusField = (TextView) findViewById(R.id.Status);
	    sm.netbiosnameField = (TextView) findViewById(R.id.NetbiosnameField);
	    sm.workgroupField = (TextView) findViewById(R.id.WorkgroupField);
	    sm.versionField = (TextView) findViewById(R.id.version);
	    
	    sm.versionField.setText("build " + sm.BUILD );
	    
	    // Start the UI refresh loop once the installation checks out:
	    if ( sm.programIsInitialised || statusOfSambaInstallation() ) {
	    	// Reached when the helper was already marked initialised, which skips the install
	    	// check, or when the check just succeeded; the first refresh run comes 5 seconds
	    	// later.
	    	sm.programIsInitialised = true;
	    	uiHandler.postDelayed( uiRunnable, 5000 );
	    }
     } // activityOnCreateTasks()

    /**
     * Works from the saved InitialInstallResult: an empty value runs the superuser and shell tests
     * and then checkInstall, FAILEDSU, FAILEDSHELL or FAILED go straight to checkInstall, and
     * SUCCESS only reminds about an unset password. Returns true only when the install succeeds
     * now or already had.
     */
    private boolean statusOfSambaInstallation() {
	    // Clear the UI fields...
    	sm.clearAllStatus();    	

	     // Look for a previous install result:
	     sm.sambaStatusField.setText( "Verifying Samba resources." );
	     String initialInstallResult = preferences.getString("InitialInstallResult", "");
	     
	     if ( ! initialInstallResult.equals("SUCCESS") ) {
	    	 

		     // Only an empty or absent result runs the superuser and shell tests, so after any
		     // recorded failure the next launch retries just checkInstall.
		     if ( initialInstallResult.length() < 1 ) {
		    	// No previous install attempt record, lets do a SU and shell test:
		    	sm.preInstallCleanup();
		    	 //
		    	 // Test for Superuser, and Shell, then install.
		       	 //
		       	 if ( ! sm.testSu() ) {
		       		LOG("testSu() SuperUser test failed: Unable to continue Installation");
		       		 sm.sambaStatusField.setText( "Failed SU test - pls see logcat" );
		       		 sm.dialog("Installation error", "SuperUser test failed. Make sure you have root access on your phone, and are using Superuser 2.3.6.1 or later","OK");
		       		 sm.setPreference("InitialInstallResult","FAILEDSU");
		       		 return false;
		       	 } else {
                     if ( ! sm.testShellCmd() ) {
	    		    	 LOG("testShellCmd() Unable to find a way  to execute shell commands - installation cannot continue.");
	    		    	 sm.sambaStatusField.setText( "Failed shell test - pls see logcat" );
	    		    	 sm.dialog("Installation error", "The installer was unable to find a way to execute shell commands on your device - see logcat for details.","OK");
	    		    	 sm.setPreference("InitialInstallResult","FAILEDSHELL");
	    		    	 return false;
                     }
		       	 } // testSu()
		    	 
		     }
		     
		     
		     /* Carry out all samba updating, installation, etc etc */
		        sm.sambaStatusField.setText( "Verifying Samba resources..." );
		        if ( ! sm.checkInstall()	 ) {
			       	 //
			       	 // Checkinstall returned false, so installation failed.
			       	 //
			       	 sm.setPreference("InitialInstallResult","FAILED");
			       	 sm.sambaStatusField.setText("Doh! Installation failed: Please check logcat");
			       	 
			       	String logInfo = "Please see the Android 'logcat' log for details.";
			       	// The extra text is added only if the logcat copy to /sdcard succeeds.
			       	if ( sm.createLogcatOnSdcard() ) {
			       		logInfo += " A Copy has been placed on /sdcard/Samba-Install-Logcat-date.";
			       	}
			       	
			       	sm.dialog( "Installation error", "A component of the Samba installation failed. " + logInfo, "OK");
			        sm.setPreference("InitialInstallResult","FAILED");

			        return false;
		        } else {
			    	 // Samba installation looks good to go.
			    	 sm.setPreference("InitialInstallResult","SUCCESS");
			    	 sm.dialog( "Installation complete!", "To get started, press the Menu button on your device, select 'Preferences', and set a password. \n\nThen press Menu again, and select 'Enable' to start Samba filesharing.","OK");
				     LOG( "Samba installation completed successfully!");
			    	 return true;
		        }
	       } else {
	    	   
	    	  // Covers a later launch after a successful install where no password has been set
	    	  // yet.
	    	  if ( sm.passwdNotSet() ) {
	    		  notifyPasswdNotSet();
	    	  }
	    	  
	    	  return true;
	    	   
	       } // Previous installation succeeded
     } // 	statusOfSambaInstallation() 


    private void notifyPasswdNotSet() {
    	LOG(" A password has not yet been set.");
   	  	sm.dialog( "Welcome!", "To get started, press the Menu button on your device, select 'Preferences', and set a password", "OK");
     }  
     
    
    private void firstTimeSuAuthInvoke() {
     	// Run the SU test if BASEDIR does not exist yet (i.e. the app hasn't run before).
    	if ( ! sambaMethods.fileExists(BASEDIR) )
    		sm.testSu();

    }
    
    /**
     * Checks the password and Wi-Fi here so the user gets a dialog; the receiver checks Wi-Fi
     * again and runs checkInstall before it starts Samba.
     */
    private void startSamba() {
    	// Check WIFI status, ask SAMBA to update (if needed) and start:
    	if (sm.passwdNotSet() ) {
    		LOG("startSamba: Unable to start samba: user sdcard passwd is not set");
   	  		sm.dialog( "Welcome!", "To get started, press the Menu button, go into Prederences, and set a password. Your username is 'sdcard'", "OK");
    		// Filesharing is not started until a password has been set.
    		return;
    	} else if ( ! sm.wifiIsUp() ) {
    		sm.dialog( "The WIFIs are down", "Cant start - wifi appears to be down.","OK");
    		LOG("startSamba: Unable to start samba: WIFI interface is down.");
    		return;
    	}   	
    	
    	Intent i = new Intent();
    	i.setAction(INTENT_RESTARTSAMBA);
    	sendBroadcast(i);
    }
    
    /**
     * The receiver handles this broadcast whether or not sharing is enabled.
     */
    private void stopSamba() {
    	Intent i = new Intent();
    	i.setAction(INTENT_STOPSAMBA);
    	sendBroadcast(i);
    }
   
    
    /**
     * Both helpers forward to the sambaMethods logger, so output depends on that shared instance.
     */
    private void dbg( String msg ) {
    	sm.dbg(msg);
    }
    private void LOG( String msg ) {
    	sm.LOG(msg);
    }

}
