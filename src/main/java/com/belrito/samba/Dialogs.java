package com.belrito.samba;

import android.content.Context;

public class Dialogs {

  /**
   * A dialog with a title, a message and one button that closes it: the dialog that
   * sambaMethods.dialog shows.
   */
  public static final void d1(Context context, String title, String msg, String button) {
    sambaMethods sm = new sambaMethods();
    sm.c = context;
    sm.dialog(title, msg, button);
  }
}
