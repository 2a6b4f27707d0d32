/*
 * Finds the wifi IPv4 address, SSID and BSSID, first through Android's wifi and connectivity
 * managers and, when they give nothing, by scanning network interfaces directly. getWifiIp tries
 * the configured wifi interface name first, then any other interface whose name starts with a
 * common wireless prefix. The static preferences field is set by each constructor call and read by
 * the static getWifiName, so an instance must be built before that is called.
 */
package com.belrito.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SambaWifiInfo {
   
   private static SharedPreferences preferences;

   private WifiManager wifiManager;
   
   private Context context;

   public String BASEDIR;

   /**
    * Last address seen by wifiIsUp, stored as "null" when no address was found.
    */
   private String existingIP = "";
  
   public SambaWifiInfo(Context c)
   {
     context = c;
     preferences = PreferenceManager.getDefaultSharedPreferences(context);
     wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
   }
   
   public boolean wifiIsUp()
   {
      // Resolved before the managed check, so the interface scan still runs when the connectivity
      // manager reports wifi down.
      String ipaddr = getWifiIp();
      String ssid;

      if (managedWifiIsUp() == true)
      {
            WifiInfo info = wifiManager.getConnectionInfo();
            ssid = info.getSSID();
      }
      if (ipaddr == null)
         ipaddr="null";

      if (!ipaddr.equals(existingIP))
      {
         existingIP = ipaddr;
      }
      
      if (ipaddr == null || ipaddr.equals("0.0.0.0") || ipaddr.equals("null"))
      {
         return false;
      }
      return true;
   }
   
   /*
    * asks the connectivity manager whether Android's managed wifi
    * is really connected.
    */
   public boolean managedWifiIsUp()
   {
       boolean retval = true;
       ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo mWifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       // A device with no wifi network info counts as down, the same as one that is not connected.
       if (mWifi == null || mWifi.isConnected() == false) 
       {
          retval = false;
          LOG.i("Android Managed wifi is DOWN");
       }
       return retval;
   }

   public String getWifiIp()
   {
      String retval = null;
      if (managedWifiIsUp())
      {
         WifiInfo info = wifiManager.getConnectionInfo();
         retval = Formatter.formatIpAddress(info.getIpAddress());
      }
      
      if (retval == null || retval.equals("0.0.0.0"))
         retval = getWifiIpAltMethod();

      return retval;
   }

   public String getWifiSsid()
   {
      String retval = null;
      if (managedWifiIsUp())
      {
           WifiInfo info = wifiManager.getConnectionInfo();
           retval = info.getSSID();
      }
      return retval;
   }

   public String getWifiBssid()
   {
      String retval = null;
      if (managedWifiIsUp())
      {
           WifiInfo info = wifiManager.getConnectionInfo();
           retval = info.getBSSID();
      }
      return retval;
   }
 
   private String getWifiIpAltMethod()
   {
      String ifname = null;
      String rawIfNames = null;
      String ipAddr = null;
      ifname = getWifiName();
      rawIfNames = getAltIfNames();
      
      LOG.i("1 checking for primary wifi iface "+ifname);
      
      if (ifname != null)
         ipAddr = getIfaceAddress(ifname);
      if (ipAddr == null && rawIfNames != null)
      {
         // getAltIfNames joins its matches with single spaces; the primary name is skipped below
         // because it was already tried.
         String[] altIfNames = rawIfNames.split("\\ ");
         for (String ifn : altIfNames)
         {
            if (!ifn.equals(ifname)) {
               LOG.i("2 checking for wifi iface "+ifn);
               ipAddr = getIfaceAddress(ifn);
               if (ipAddr != null)
                  break;
            }
         }      
      }
      LOG.i("     ADDR="+ipAddr);
      return ipAddr;
   }
   
   public static final String getAltIfNames()
   {
      String interfaces = null;
      String retval = null;

      interfaces = getInterfaceList();
      
      String wifiName = getWifiName();
      
      // With no known name this prefix takes its place, so the list below holds no null, which
      // startsWith would throw on.
      if (wifiName==null) wifiName = "noWifiWTF";
      
      String[] wifiTetherIfNames = new String[] {
         wifiName, "wl", "eth", "ti", "tun", "tap", "ath", "ap", "ar", "bcm", "hostap", "ipw", "orino"
      };
      
      if (interfaces == null)
         return null;
      String[] temp = interfaces.split("\\|");
      // Each interface is added at most once, at its first matching prefix; for example
      // "lo|eth0|wlan0" with wifi name "wlan0" gives "eth0 wlan0", since "lo" matches no prefix.
      for (String ifn : temp)
      {
         for (String ifname : wifiTetherIfNames)
         {
            if (ifn.startsWith(ifname))
            {
               if (retval == null)
                  retval = ifn;
               else
                  retval = retval + " " + ifn;
               break;
            }
         }
      }
      return retval;
   }
   
   public static final String getWifiName()
   {
      // A name stored in the "getpropwifiname" preference wins over the system property; a name
      // shorter than two characters counts as unset in both places.
      String name = preferences.getString("getpropwifiname", null);

      if (name==null || name.length() < 2)
      {
         name = getWifiPropName();
         if (name==null || name.length() < 2)
            name = null;
      }

      return name;
   }
   
   public static final String getWifiPropName()
   {
      // Runs getprop as a plain command and keeps only the first line of its output; null means
      // the command failed.
      String wifiiface = ShellCmd.run("getprop wifi.interface",ShellCmd.SHELL);

      if (wifiiface==null || wifiiface.length() < 2)
      {
         LOG.e("Unable to determine device wifi interface: Android property wifi.interface has not been set by the device manuf.");
      }
      return wifiiface;
   }


   private String getIfaceAddress(String ifname)
   {
      NetworkInterface intface = null;
      String retval = null;
      String intfaceAddr = null;
      
      if (ifname==null) return retval;
      
      try{
         intface = NetworkInterface.getByName(ifname);
      }catch(SocketException e){LOG.e("error="+e);};
      if (intface != null)
      {
         Enumeration<InetAddress> enumIpAddr = intface.getInetAddresses();

         while (enumIpAddr.hasMoreElements())
         {
            InetAddress inetAddress = enumIpAddr.nextElement();
            intfaceAddr = inetAddress.getHostAddress();
            
            if (intfaceAddr != null && (!intfaceAddr.equals("0.0.0.0")) &&
                !intfaceAddr.contains(":") ) /* IPv6 addresses are skipped */
            {
              retval = intfaceAddr;
              break;
            }
         }
         
         return retval;
      }
      return retval;
   }
   
   private static final String getInterfaceList()
   {
      String retval = null;
      Enumeration<NetworkInterface> interfaces = null;
      NetworkInterface iface;
 
      try{
      interfaces = NetworkInterface.getNetworkInterfaces();
      } catch(SocketException ex) {
        LOG.e("getInterfaceList() caught exception details:"+ex);
      }

      if (interfaces != null) {
         while (interfaces.hasMoreElements()) {
            iface = interfaces.nextElement();

            // Builds the "|"-separated list of every interface name that getAltIfNames splits; it
            // stays null when enumeration failed or found nothing.
            if (retval == null)
               retval = iface.getName();
            else
               retval = retval+"|"+ iface.getName();
         }
      }
      LOG.i("getInterfaceList() configured interfaces = "+retval);
      return retval;
   }

}
