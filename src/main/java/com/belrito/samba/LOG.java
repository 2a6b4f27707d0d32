package com.belrito.samba;

import android.util.Log;

/**
 * Logging helper for the classes that log through LOG.d/i/w/e; all under one tag, as
 * sambaMethods.LOG logs.
 */
public class LOG {

  private static final String TAG = "belriToSamba:";

  public static final void d(String msg) {
    Log.d(TAG, msg);
  }

  public static final void i(String msg) {
    Log.i(TAG, msg);
  }

  public static final void w(String msg) {
    Log.w(TAG, msg);
  }

  public static final void e(String msg) {
    Log.e(TAG, msg);
  }
}
