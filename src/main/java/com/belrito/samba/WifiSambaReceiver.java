/*
 * Starts and stops the Samba service in response to broadcasts, building a fresh sambaMethods
 * helper on every delivery because there is no activity to do so. A stop request is always
 * handled. Wi-Fi state, network state and restart broadcasts are ignored unless sambaIsEnabled
 * reports true. Wi-Fi turning off clears the stored IP, records status DOWN and stops Samba. A
 * connected network stores the live IP, records UP and starts Samba after an install check, while
 * a restart request starts it only when Wi-Fi is up.
 */
package com.belrito.samba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class WifiSambaReceiver extends BroadcastReceiver {
	
	public static final String BASEDIR = "/data/data/com.belrito.samba/files";
	static boolean IN_EMULATOR = false;
	public static final String INTENT_RESTARTSAMBA = "com.belrito.samba.RESTARTSAMBA";
	public static final String INTENT_STOPSAMBA = "com.belrito.samba.STOPSAMBA";
	/**
	 * Replaced on every onReceive, so no helper state carries over between broadcasts.
	 */
	private sambaMethods sm = null;
	public Context c = null;
	public SharedPreferences preferences = null;
	public boolean DEBUG = false;
	
	public void onReceive(Context context, Intent intent) {
		c = context;
		preferences =  PreferenceManager.getDefaultSharedPreferences( c );
		

		String action = intent.getAction();
		
		/* -------------------------------------------- */
		// Create a sambaMethods object and set it up the way an activity would:
		sm = new sambaMethods();
		sm.setContextPreferences(c, preferences); // WifiSambaReceiver has no activity, so we need to do all this ourselves:
		sm.wifiManager = (WifiManager) c.getSystemService( Context.WIFI_SERVICE );
		/* -------------------------------------------- */

        Log.d("belriToSambaReceiver:onReceive", "Intent:" + action + ". " );
        
        // Checked before the enabled test so a stop request is honoured whether or not Samba is
        // currently enabled.
        if ( action.equals(INTENT_STOPSAMBA) ) {
        	// Broadcasting an intent to STOP the service:
        	stopSamba();
        	
        } else {
        	if ( ! sm.sambaIsEnabled() ) {
        		LOG("belriToSambaReceiver: Samba currently disabled: ignoring intents.");
        	} else {
	        	if ( action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION  ) ) {
	
	        		// Missing extras fall back to WIFI_STATE_UNKNOWN, which wifiStateChanged
	        		// ignores.
	        		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
	        		int prevstate = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
	        		
	        		wifiStateChanged( state, prevstate );
	        		
	        	} else if ( action.equals( WifiManager.NETWORK_STATE_CHANGED_ACTION  ) ) {
	        		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        		wifiNetChanged(info);
	        		
	        	} else if ( action.equals(INTENT_RESTARTSAMBA) ) {
	        		// Broadcasting an intent to RESTART the service:
	        		if ( sm.wifiIsUp() )
	        			startSamba();
	        	}
	        	
        	}
        }
	}
	

	/**
	 * Acts only on WIFI_STATE_DISABLED; enabling, enabled, disabling and unknown states do nothing
	 * here.
	 */
	private void wifiStateChanged( int wifiState, int prevWifiState ) {
		LOG("wifiStateChanged(" + wifiState + "," + prevWifiState + ")");
		if ( wifiState == WifiManager.WIFI_STATE_DISABLED ) {
    		// WIFI is down:
    		sm.setPreference("ipaddress", null);
			sm.setPreference("wifistatus", "DOWN");
    		stopSamba();
		}
		return;
	} 

	/**
	 * A disconnected network does nothing here, so shutting down relies on the Wi-Fi disabled
	 * state change.
	 */
	private void wifiNetChanged( NetworkInfo netInfo ) {
		LOG( "wifiNetChanged() netInfo = " + netInfo );
		
		if ( netInfo.isConnected() ) {
			String ip = sm.getWifiIpLive(); // Get the IP
			
			LOG( "wifiNetChanged(): IP=" + ip);
			
			sm.setPreference("ipaddress", ip); // Save the IP
			sm.setPreference("wifistatus", "UP");
			
			startSamba();
		}
		return;
	} 
    
	
	/*-------------------- core starting/stopping of samba  ----------------*/
	
	private boolean startSamba() {
		// checkInstall runs first so sm.startSamba is never tried on a failed install; that
		// failure returns without logging here.
		if ( ! sm.checkInstall() ) {
			return false;
			
		} else if ( ! sm.startSamba() ) {
			LOG("startSamba(): Could not start samba");
			return false;
		}
		
		return true;
	}
	
	private boolean stopSamba() {
		if ( ! sm.stopSamba() ) {
			LOG("stopSamba(): Could not stop samba");
			return false;
		}
		return true;
	}
	
	
	/*-----------------  debugging/logging ---------------------------------*/
	
    private void dbg( String msg ) {
    	// DEBUG starts false and is never set in this class, so dbg normally drops its message.
    	if ( DEBUG )
    		sm.LOG( "Debug:" + msg );
    }
	
	private void LOG( String msg ) {
		
		sm.LOG("WifiSambaReceiver:" + msg);
	}

}
