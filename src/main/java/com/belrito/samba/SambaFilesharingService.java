package com.belrito.samba;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

/**
 * Foreground service that holds the wifi lock and/or multicast lock named "samba", as requested by
 * the boolean extras of each start intent.
 */
public class SambaFilesharingService extends Service {
     
   private WifiManager wifiManager = null;       // objects to access the wifi lock
   private WifiManager.WifiLock wifiLock = null;      //    "     "   "   "  "     "    "   "  
   private WifiManager.MulticastLock multicastLock = null;  //  "     "  "  "      "   "   "

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      LOG.d("Entering onCreate()");
      
   }

   /* when we get called here, we are either starting the service for the first time,
    * or a new lock has been aquired, or an existing lock was released.
    * 
    */
   public int onStartCommand (Intent intent, int flags, int startId) {
      
      LOG.d(Misc.getDateTime()+" -- onStartCommand()");
      
      // Both extras must be present in every start intent; a missing key reads as false and
      // releases that lock.
      boolean useWifiLock = intent.getExtras().getBoolean("useWifiLock");
      boolean useMcastLock = intent.getExtras().getBoolean("useMcastLock");
      
      LOG.i("   useWifiLock="+useWifiLock);
      LOG.i("   useMcastLock="+useMcastLock);
      
      // stopSelf() does not return here, so the notification and lock updates below still run
      // before the service is torn down.
      if (!useWifiLock && !useMcastLock)
      {
            /** No lock requested, so the service has nothing to do **/
            stopSelf();
      }
      
      /* set the message that will appear on the notification bar
       * identifying which locks are currently in use.
       */
      String activeLocks = "";
      if (useWifiLock)
         activeLocks = "Wifi Lock";

      // A separator is added only when the wifi text is already present, giving "Wifi Lock &
      // Multicast Lock" or "Multicast Lock" alone.
      if (useMcastLock)
         activeLocks = activeLocks+
                       (activeLocks.length() > 2 ? " & Multicast Lock" : "Multicast Lock");
            
      Intent mainActivity = new Intent(this, samba.class);
   
      PendingIntent pendingMainActivity = PendingIntent.getActivity(this, 0, mainActivity, 0);

      Notification n = new Notification(R.drawable.notbaricon, "Samba Filesharing", System.currentTimeMillis());
      n.setLatestEventInfo(this, "Samba Active Locks", activeLocks, pendingMainActivity);

      // 0x10 is OR-ed into defaults; the notification otherwise keeps the platform defaults.
      n.defaults |= 0x10;
      n.flags |= Notification.FLAG_AUTO_CANCEL;
            
      // The app_name string id doubles as the notification id, so each start replaces the same
      // foreground notification.
      startForeground(R.string.app_name,n);
      
      // Created lazily because the start/stop helpers below dereference wifiManager.
      if (wifiManager == null)
         wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
      
      // Each call brings the held locks in line with the latest request, releasing any lock no
      // longer asked for.
      if (useMcastLock)
         startMcastLock();
      else
         stopMcastLock();
      if (useWifiLock)
         startWifiLock();
      else
         stopWifiLock();
      
      // After a kill the system restarts the service with the last start intents redelivered, so
      // the locks they asked for are taken again and intent is never null.
      return START_REDELIVER_INTENT;  /** If killed, then restart **/
   }

   /* when the service gets stopped, we should release all locks
    * that were active
    */
   public void onDestroy()
   {
      
      LOG.i(" about to stop the service");
      
      // Both stop helpers do nothing when the lock is already null, so this is harmless after
      // onStartCommand released them.
      stopMcastLock();
      stopWifiLock();
      
      super.onDestroy();
   }
   
   
   
   private void stopMcastLock()
   {
      if (multicastLock != null)
      {
         LOG.i(" lock != null");
         multicastLock.release();
         LOG.i(" lock released. isHeld="+
               multicastLock.isHeld());
         // Nulling the field lets startMcastLock create and acquire a fresh lock next time.
         multicastLock = null;
         LOG.i(" mcastlockHeld="+multicastLock);
      }
   }
   
   private void startMcastLock()
   {
      // Only one multicast lock is ever created per service instance, so repeated start commands
      // don't stack acquires.
      if (multicastLock == null)
      {
         multicastLock = wifiManager.createMulticastLock("samba");
         multicastLock.acquire();
      }
      LOG.i("startMcastLock() mcastlockHeld="+multicastLock.isHeld());
   }
   
   private void stopWifiLock()
   {
      if (wifiLock != null)
      {
         LOG.i(" lock != null");
         wifiLock.release();
         LOG.i(" lock released. isHeld="+
               wifiLock.isHeld());
         wifiLock = null;
         LOG.i(" wifilockHeld="+wifiLock);
      }
   }
   private void startWifiLock()
   {
      // Guarded like the multicast lock, so repeated starts keep a single acquire to match the
      // single release.
      if (wifiLock == null)
      {
         wifiLock = 
             wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "samba");
         wifiLock.acquire();
      }
      LOG.i(" wifilockHeld="+wifiLock.isHeld());
   }
   
}
