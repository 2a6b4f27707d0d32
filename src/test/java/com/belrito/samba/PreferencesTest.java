/*
 * Edits fields on the Preferences screen and checks what each edit causes: a valid value is stored
 * and rebuilds smbpasswd or smb.conf, while an invalid one shows an ERROR dialog and puts the
 * default value back.
 */
package com.belrito.samba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Preferences screen, opened from the menu, as a user edits it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  private SharedPreferences prefs;
  private Preferences screen;

  @Before
  public void setUp() throws Exception {
    prefs = PreferenceManager.getDefaultSharedPreferences(Device.setUp());
    // The app is installed and the menu item clicked first, and the screen is then built directly
    // so that the test holds its instance.
    org.robolectric.Shadows.shadowOf(Device.installed("")).clickMenuItem(R.id.prefs);
    screen = Robolectric.buildActivity(Preferences.class).setup().get();
  }

  @After
  public void tearDown() {
    Device.tearDown();
  }

  /**
   * The tests rely on setText running the screen's checks and file rebuilds, just as a user's edit
   * would.
   */
  private void edit(String key, String value) {
    ((EditTextPreference) screen.findPreference(key)).setText(value);
  }

  @Test
  public void goodValuesRebuildSmbpasswdAndSmbConf() throws Exception {
    edit("password", "newPass7");
    assertTrue(Files.readString(Paths.get(Device.BASEDIR + "smbpasswd")).startsWith("sdcard:"));
    edit("workgroup", "HOME");
    edit("netbiosname", "PHONE2");
    String conf = Files.readString(Paths.get(Device.BASEDIR + "smb.conf"));
    assertTrue(conf.contains("workgroup = HOME\n"));
    assertTrue(conf.contains("netbios name = PHONE2\n"));

    ((CheckBoxPreference) screen.findPreference("useWakeLock")).setChecked(true);
    assertTrue(Device.lastDialog().startsWith("A note about Wakelock"));
  }

  @Test
  public void badValuesShowAnErrorAndRestoreTheDefault() {
    // Each case breaks one rule: "a" has 1 character and "abcdefghijklmnop" has 16, both outside 2
    // to 15; "my-group" has a hyphen; and "" has 0 characters.
    String[][] cases = {{"password", "a", "Must be between 2 - 15"},
        {"netbiosname", "abcdefghijklmnop", "Must be between 2 - 15"},
        {"workgroup", "my-group", "Must only contain letters and numbers"},
        {"workgroup", "", "Must be between 2 - 15"}};
    String[] defaults = {"", "MYANDROID", "WORKGROUP", "WORKGROUP"};
    for (int i = 0; i < cases.length; i++) {
      edit(cases[i][0], cases[i][1]);
      // Only the letters-and-numbers message, case 2, ends with a period; the length messages end
      // with " characters long.".
      assertEquals("ERROR: " + cases[i][0] + ": " + cases[i][2] + (i == 2 ? "." : " characters long."),
          Device.lastDialog());
      assertEquals(defaults[i], prefs.getString(cases[i][0], null));
    }
  }
}
