/*
 * String constants used across the app: an intent extra key, a saved-state key and a package name.
 */
package com.renrinia.fullscreenbrowser2;

public class Constants {
  public static final String EXTRA_NEW_TAB = "com.renrinia.fullscreenbrowserplus.EXTRA_NEW_TAB";
  
  public static final String KEY_WEBVIEW_CHROMIUM_STATE = "WEBVIEW_CHROMIUM_STATE";

  public static final String PACKAGE_NAME_NORMAL = "com.renrinia.fullscreenbrowser2";
}
