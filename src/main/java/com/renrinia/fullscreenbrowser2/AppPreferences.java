/*
 * Stores browser state and reads user settings through Android SharedPreferences. Tabs are kept as
 * a Gson JSON array and bookmarks as one JSON object mapping each URL to a (URL, title) pair. The
 * toggle-button position is kept as an enum ordinal. Bookmark changes are read-modify-write: each
 * call loads the whole map, changes it and writes all of it back. Setting getters read the default
 * preferences with fixed fallbacks, while state goes through the private store returned by
 * getSharedPreferences.
 */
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
 * tutorial flags and toggle position, while the default shared preferences hold user settings.
 */
public class AppPreferences {
  /**
   * Holds the entire bookmark map as a single JSON string; because the map is keyed by URL, each
   * URL has at most one bookmark.
   */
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
  
  /**
   * Holds the open tabs as a JSON array produced by setTabs and parsed by getTabs.
   */
  private static final String KEY_TABS = "tabs";
  
  private static final String KEY_TAB_CURRENT_INDEX = "tab_current_index";
  
  private static final String KEY_TOGGLE_BUTTON_POSITION = "toggle_button_position";
  
  private static final String PREF_NAME = "pref";
  
  public static final String TAG = LogUtils.getTag("AppPreferences");
  
  /**
   * Adding a URL that is already bookmarked replaces its title, since put overwrites the existing
   * key.
   */
  public static void addBookmark(Context context, String url, String title) {
    Map<String, Pair<String, String>> map = getBookmarks(context);
    map.put(url, new Pair<String, String>(url, title));
    saveBookmarks(context, map);
  }
  
  /**
   * Uses commit rather than apply, so both removals reach storage before the method returns; the
   * two keys are removed in separate edits.
   */
  public static void clearTabs(Context context) {
    getSharedPreferences(context).edit().remove(KEY_TABS).commit();
    getSharedPreferences(context).edit().remove(KEY_TAB_CURRENT_INDEX).commit();
  }
  
  public static boolean getEdgeGestureTutorialShown(Context context) {
    return getSharedPreferences(context).getBoolean(KEY_EDGE_GESTURE_TUTORIAL_SHOWN, false);
  }
  
  public static boolean getEdgeGestureEnabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_EDGE_GESTURE_ENABLED, true);
  }
  
  public static boolean getEnterFullscreenTutorialShown(Context context) {
    return getSharedPreferences(context).getBoolean(KEY_ENTER_FULLSCREEN_TUTORIAL_SHOWN, false);
  }
  
  public static boolean getExitFullscreenTutorialShown(Context context) {
    return getSharedPreferences(context).getBoolean(KEY_EXIT_FULLSCREEN_TUTORIAL_SHOWN, false);
  }
  
  public static String getHomePage(Context context) {
    return getSharedPreferences(context).getString(KEY_HOMEPAGE, "");
  }
  
  public static boolean getProgressBarDisabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DISABLE_PROGRESS_BAR, false);
  }
  
  public static boolean getPullToRefreshEnabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PULL_TO_REFRESH_ENABLED, true);
  }
  
  public static String getSearchEngine(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SEARCH_ENGINE, "");
  }
  
  /**
   * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
   */
  private static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(PREF_NAME, 0);
  }
  
  public static boolean getStartFullscreened(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_START_FULLSCREENED, false);
  }
  
  /**
   * An unset key falls back to "[]", which parses to an empty array. Any Gson failure is logged
   * and turned into an empty list instead of being thrown. On success the caller gets an immutable
   * copy, so adding to or removing from the returned list throws.
   */
  public static List<Tab> getTabs(Context context) {
    String json = getSharedPreferences(context).getString(KEY_TABS, "[]");
    Gson gson = new Gson();
    Tab[] tabs;
    try {
      tabs = gson.fromJson(json, Tab[].class);
    } catch (Exception exception) {
      Log.e(TAG, "Failed to load tabs.", exception);
      return Collections.emptyList();
    } 
    return ImmutableList.copyOf(Arrays.asList(tabs));
  }
  
  /**
   * Defaults to 0 when nothing is stored; callers must check it against the size of the list from
   * getTabs.
   */
  public static int getTabCurrentIndex(Context context) {
    return getSharedPreferences(context).getInt(KEY_TAB_CURRENT_INDEX, 0);
  }
  
  /**
   * Indexes values() with the stored ordinal. For example, a stored 2 gives
   * TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT. When nothing is stored, the default is the ordinal of
   * TOGGLE_BUTTON_POSITION_TOP_RIGHT, which is 0.
   */
  public static ToggleButtonPosition getToggleButtonPosition(Context context) {
    return ToggleButtonPosition.values()[getSharedPreferences(context).getInt(KEY_TOGGLE_BUTTON_POSITION, ToggleButtonPosition.TOGGLE_BUTTON_POSITION_TOP_RIGHT.ordinal())];
  }
  
  public static void removeBookmark(Context context, String url) {
    Map<String, Pair<String, String>> map = getBookmarks(context);
    map.remove(url);
    saveBookmarks(context, map);
  }
  
  private static void saveBookmarks(Context context, Map<String, Pair<String, String>> bookmarks) {
    getSharedPreferences(context).edit().putString(KEY_BOOKMARK, new Gson().toJson(bookmarks)).apply();
  }
  
  public static void setEdgeGestureTutorialShown(Context context, boolean shown) {
    getSharedPreferences(context).edit().putBoolean(KEY_EDGE_GESTURE_TUTORIAL_SHOWN, shown).apply();
  }
  
  public static void setEnterFullscreenTutorialShown(Context context, boolean shown) {
    getSharedPreferences(context).edit().putBoolean(KEY_ENTER_FULLSCREEN_TUTORIAL_SHOWN, shown).apply();
  }
  
  public static void setExitFullscreenTutorialShown(Context context, boolean shown) {
    getSharedPreferences(context).edit().putBoolean(KEY_EXIT_FULLSCREEN_TUTORIAL_SHOWN, shown).apply();
  }
  
  /**
   * The analytics event is logged only after the value has been queued for saving.
   */
  public static void setHomePage(Context context, String homePage) {
    getSharedPreferences(context).edit().putString(KEY_HOMEPAGE, homePage).apply();
    FirebaseAnalytics.getInstance(context).logEvent("set_homepage", null);
  }
  
  public static void setTabCurrentIndex(Context context, int index) {
    getSharedPreferences(context).edit().putInt(KEY_TAB_CURRENT_INDEX, index).apply();
  }
  
  /**
   * Uses apply, so the write reaches disk asynchronously, though later reads in this process see
   * it at once.
   */
  public static void setTabs(Context context, List<Tab> tabs) {
    getSharedPreferences(context).edit().putString(KEY_TABS, new Gson().toJson(tabs)).apply();
  }
  
  public static void setToggleButtonPosition(Context context, ToggleButtonPosition position) {
    getSharedPreferences(context).edit().putInt(KEY_TOGGLE_BUTTON_POSITION, position.ordinal()).apply();
  }
  
  /**
   * Removal runs before addition, so when the URL is unchanged the title is simply replaced. This
   * relies on apply updating the in-memory preferences immediately, so addBookmark reads a map
   * that already lacks oldUrl.
   */
  public static void updateBookmark(Context context, String oldUrl, String url, String title) {
    removeBookmark(context, oldUrl);
    addBookmark(context, url, title);
  }
  
  /**
   * Uses contains to tell "never saved", which gives a new empty mutable HashMap, apart from a
   * stored JSON string. The anonymous TypeToken keeps the generic map type so Gson rebuilds Pair
   * values rather than plain maps.
   */
  public static Map<String, Pair<String, String>> getBookmarks(Context context) {
    return !getSharedPreferences(context).contains(KEY_BOOKMARK) ? new HashMap<String, Pair<String, String>>() : new Gson().fromJson(getSharedPreferences(context).getString(KEY_BOOKMARK, ""), (new TypeToken<Map<String, Pair<String, String>>>() {
      
      }).getType());
  }
  
  /**
   * Does a full load and parse of the bookmark map on every call.
   */
  public static boolean isBookmarkAdded(Context context, String url) {
    return getBookmarks(context).containsKey(url);
  }
  
  // Stored by ordinal, so the order of the constants matters.
  public enum ToggleButtonPosition {
    TOGGLE_BUTTON_POSITION_TOP_RIGHT,
    TOGGLE_BUTTON_POSITION_TOP_LEFT,
    TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT,
    TOGGLE_BUTTON_POSITION_BOTTOM_LEFT;
  }
}
