/*
 * Sends wifi broadcasts and the app's own broadcasts to the manifest receiver, then checks how it
 * records wifi state in preferences and starts or stops the daemons. Every test begins with a
 * password set and sharing enabled. From there each test changes the enabled flag or the wifi
 * state before sending its broadcast.
 */
package com.belrito.samba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The manifest receiver, reached by Android's wifi broadcasts and the app's own. */
@RunWith(RobolectricTestRunner.class)
public class WifiSambaReceiverTest {

  private Context app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    app = Device.setUp();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    prefs.edit().putString("password", "secret12").putString("sambaenabled", "YES").commit();
  }

  @After
  public void tearDown() {
    Device.tearDown();
  }

  /**
   * Idling the main looper lets the receiver run before the test checks its effects.
   */
  private void send(Intent i) {
    app.sendBroadcast(i);
    Device.idle();
  }

  private Intent wifiConnected() {
    // Builds the network-state intent that Android sends when wifi connects, carrying CONNECTED
    // info.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
  }

  @Test
  public void wifiConnectedStartsSambaAndWifiDisabledStopsIt() throws Exception {
    send(wifiConnected());
    // A connect stores the wifi IP and the status UP, then starts both daemons.
    assertEquals("127.0.0.1", prefs.getString("ipaddress", null));
    assertEquals("UP", prefs.getString("wifistatus", null));
    assertTrue(Device.pidLives("smbd") && Device.pidLives("nmbd"));
    assertTrue(Device.smbclientLs("secret12").contains("blocks"));

    // Disabling wifi removes the stored IP, records DOWN and stops both daemons.
    send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
    assertNull(prefs.getString("ipaddress", null));
    assertEquals("DOWN", prefs.getString("wifistatus", null));
    assertFalse(Device.pidLives("smbd") || Device.pidLives("nmbd"));
  }

  @Test
  public void restartStartsOnlyWhileEnabledWithWifiUp() throws Exception {
    // While sharing is disabled, a connect broadcast records no wifi status and a restart starts
    // nothing.
    prefs.edit().putString("sambaenabled", "NO").commit();
    send(wifiConnected());
    send(new Intent(samba.INTENT_RESTARTSAMBA));
    assertNull(prefs.getString("wifistatus", null));
    assertFalse(Device.pidLives("smbd"));

    prefs.edit().putString("sambaenabled", "YES").commit();
    // Sharing is enabled but wifi is down, so a restart still starts nothing; starting needs wifi
    // up as well.
    Device.wifi(false);
    send(new Intent(samba.INTENT_RESTARTSAMBA));
    assertFalse(Device.pidLives("smbd"));

    Device.wifi(true);
    send(new Intent(samba.INTENT_RESTARTSAMBA));
    assertTrue(Device.pidLives("smbd") && Device.pidLives("nmbd"));
    // The stop broadcast ends both daemons.
    send(new Intent(samba.INTENT_STOPSAMBA));
    assertFalse(Device.pidLives("smbd") || Device.pidLives("nmbd"));
  }
}
