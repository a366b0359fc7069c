package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrinia.fullscreenbrowser2.tab.Tab;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers over two stores: the private "pref" file holds tabs, bookmarks, homepage,
 * tutorial flags and toggle position, while the default shared preferences hold user settings. The
 * methods use literal keys rather than these constants, so renaming a constant changes no stored
 * key.
 */
public class AppPreferences {
  private static final String KEY_BOOKMARK = "bookmark";
  
  private static final String KEY_DISABLE_PROGRESS_BAR = "disable_progress_bar";
  
  private static final String KEY_EDGE_GESTURE_ENABLED = "edge_gesture_enabled";
  
  private static final String KEY_EDGE_GESTURE_TUTORIAL_SHOWN = "edge_gesture_tutorial_shown";
  
  private static final String KEY_ENTER_FULLSCREEN_TUTORIAL_SHOWN = "enter_fullscreen_tutorial_shown";
  
  private static final String KEY_EXIT_FULLSCREEN_TUTORIAL_SHOWN = "exit_fullscreen_tutorial_shown";
  
  private static final String KEY_HOMEPAGE = "homepage";
  
  private static final String KEY_PULL_TO_REFRESH_ENABLED = "pull_to_refresh_enabled";
  
  private static final String KEY_SEARCH_ENGINE = "search_engine";
  
  private static final String KEY_START_FULLSCREENED = "start_fullscreened";
  
  private static final String KEY_TABS = "tabs";
  
  private static final String KEY_TAB_CURRENT_INDEX = "tab_current_index";
  
  private static final String KEY_TOGGLE_BUTTON_POSITION = "toggle_button_position";
  
  private static final String PREF_NAME = "pref";
  
  public static final String TAG = LogUtils.getTag("AppPreferences");
  
  /**
   * Bookmarks are keyed by URL, so adding a URL that already exists replaces its title. This is a
   * read-modify-write of the whole map and is not atomic across threads.
   */
  public static void addBookmark(Context paramContext, String paramString1, String paramString2) {
    Map<String, Pair<String, String>> map = getBookmarks(paramContext);
    map.put(paramString1, new Pair<String, String>(paramString1, paramString2));
    saveBookmarks(paramContext, map);
  }
  
  public static void clearTabs(Context paramContext) {
    // These are two separate synchronous commits, so a reader in between can see the tabs removed
    // while the index is still present.
    getSharedPreferences(paramContext).edit().remove("tabs").commit();
    getSharedPreferences(paramContext).edit().remove("tab_current_index").commit();
  }
  
  public static boolean getEdgeGestureTutorialShown(Context paramContext) {
    return getSharedPreferences(paramContext).getBoolean("edge_gesture_tutorial_shown", false);
  }
  
  /**
   * Reads the default preferences, not the "pref" file, and is on when the key is unset.
   */
  public static boolean getEdgeGuestureEnabled(Context paramContext) {
    return PreferenceManager.getDefaultSharedPreferences(paramContext).getBoolean("edge_gesture_enabled", true);
  }
  
  public static boolean getEnterFullscreenTutorialShown(Context paramContext) {
    return getSharedPreferences(paramContext).getBoolean("enter_fullscreen_tutorial_shown", false);
  }
  
  public static boolean getExitFullscreenTutorialShown(Context paramContext) {
    return getSharedPreferences(paramContext).getBoolean("exit_fullscreen_tutorial_shown", false);
  }
  
  public static String getHomePage(Context paramContext) {
    // Returns an empty string when no homepage was ever set.
    return getSharedPreferences(paramContext).getString("homepage", "");
  }
  
  public static boolean getProgressBarDisabled(Context paramContext) {
    return PreferenceManager.getDefaultSharedPreferences(paramContext).getBoolean("disable_progress_bar", false);
  }
  
  public static boolean getPullToRefreshEnabled(Context paramContext) {
    return PreferenceManager.getDefaultSharedPreferences(paramContext).getBoolean("pull_to_refresh_enabled", true);
  }
  
  public static String getSearchEngine(Context paramContext) {
    return PreferenceManager.getDefaultSharedPreferences(paramContext).getString("search_engine", "");
  }
  
  private static SharedPreferences getSharedPreferences(Context paramContext) {
    return paramContext.getSharedPreferences("pref", 0);
  }
  
  public static boolean getStartFullscreened(Context paramContext) {
    return PreferenceManager.getDefaultSharedPreferences(paramContext).getBoolean("start_fullscreened", false);
  }
  
  public static List<Tab> getTabs(Context paramContext) {
    // "[]" makes a missing key deserialize to an empty array.
    String str = getSharedPreferences(paramContext).getString("tabs", "[]");
    Gson gson = new Gson();
    Tab[] tabs;
    try {
      tabs = gson.fromJson(str, Tab[].class);
    } catch (Exception exception) {
      // Malformed stored JSON yields an empty list but stays stored until setTabs overwrites it.
      Log.e(TAG, "Failed to load tabs.", exception);
      return Collections.emptyList();
    } 
    // The returned list is immutable, so callers must copy it before changing it. Guava's copyOf
    // throws on null elements.
    return ImmutableList.copyOf(Arrays.asList(tabs));
  }
  
  public static int getTabCurrentIndex(Context paramContext) {
    // The index is not checked against the stored tab count.
    return getSharedPreferences(paramContext).getInt("tab_current_index", 0);
  }
  
  public static ToggleButtonPosition getToggleButtonPosition(Context paramContext) {
    // The stored ordinal indexes values() directly, and an out-of-range int throws. The default is
    // ordinal 0, which is TOP_RIGHT.
    return ToggleButtonPosition.values()[getSharedPreferences(paramContext).getInt("toggle_button_position", ToggleButtonPosition.TOGGLE_BUTTON_POSITION_TOP_RIGHT.ordinal())];
  }
  
  public static void removeBookmark(Context paramContext, String paramString) {
    Map<String, Pair<String, String>> map = getBookmarks(paramContext);
    map.remove(paramString);
    saveBookmarks(paramContext, map);
  }
  
  private static void saveBookmarks(Context paramContext, Map<String, Pair<String, String>> paramMap) {
    String str = (new Gson()).toJson(paramMap);
    getSharedPreferences(paramContext).edit().putString("bookmark", str).apply();
  }
  
  public static void setEdgeGestureTutorialShown(Context paramContext, boolean paramBoolean) {
    getSharedPreferences(paramContext).edit().putBoolean("edge_gesture_tutorial_shown", paramBoolean).apply();
  }
  
  public static void setEnterFullscreenTutorialShown(Context paramContext, boolean paramBoolean) {
    getSharedPreferences(paramContext).edit().putBoolean("enter_fullscreen_tutorial_shown", paramBoolean).apply();
  }
  
  public static void setExitFullscreenTutorialShown(Context paramContext, boolean paramBoolean) {
    getSharedPreferences(paramContext).edit().putBoolean("exit_fullscreen_tutorial_shown", paramBoolean).apply();
  }
  
  public static void setHomePage(Context paramContext, String paramString) {
    getSharedPreferences(paramContext).edit().putString("homepage", paramString).apply();
    // The event is logged on every call, even if the homepage is unchanged.
    FirebaseAnalytics.getInstance(paramContext).logEvent("set_homepage", null);
  }
  
  public static void setTabCurrentIndex(Context paramContext, int paramInt) {
    getSharedPreferences(paramContext).edit().putInt("tab_current_index", paramInt).apply();
  }
  
  public static void setTabs(Context paramContext, List<Tab> paramList) {
    String str = (new Gson()).toJson(paramList);
    getSharedPreferences(paramContext).edit().putString("tabs", str).apply();
  }
  
  public static void setToggleButtonPosition(Context paramContext, ToggleButtonPosition paramToggleButtonPosition) {
    getSharedPreferences(paramContext).edit().putInt("toggle_button_position", paramToggleButtonPosition.ordinal()).apply();
  }
  
  public static void updateBookmark(Context paramContext, String paramString1, String paramString2, String paramString3) {
    // Removing before adding lets a URL change move the entry to the new key. If both URLs are
    // equal, only the title changes.
    removeBookmark(paramContext, paramString1);
    addBookmark(paramContext, paramString2, paramString3);
  }
  
  public static Map<String, Pair<String, String>> getBookmarks(Context paramContext) {
    // A missing key yields a new mutable HashMap. Callers mutate the returned map and pass it back
    // to saveBookmarks.
    return !getSharedPreferences(paramContext).contains("bookmark") ? new HashMap<String, Pair<String, String>>() : (Map)(new Gson()).fromJson(getSharedPreferences(paramContext).getString("bookmark", ""), (new TypeToken<Map<String, Pair<String, String>>>() {
      
      }).getType());
  }
  
  public static boolean isBookmarkAdded(Context paramContext, String paramString) {
    return getBookmarks(paramContext).containsKey(paramString);
  }
  
  // Stored by ordinal, so the order of the constants matters.
  public enum ToggleButtonPosition {
    TOGGLE_BUTTON_POSITION_TOP_RIGHT,
    TOGGLE_BUTTON_POSITION_TOP_LEFT,
    TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT,
    TOGGLE_BUTTON_POSITION_BOTTOM_LEFT;
  }
}
