/*
 * Keeps the tab list and the current tab index in AppPreferences and edits them for the rest of
 * the app. Each update reads the stored list, copies it, changes the copy and writes the whole
 * list back, so nothing is cached here. The current index may point past the end of the list.
 * getCurrentTab then hands out a new home-page tab, and the next update appends it, which is how a
 * new tab gets stored.
 */
package com.renrinia.fullscreenbrowser2.tab;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.google.common.collect.Lists;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.Constants;
import com.renrinia.fullscreenbrowser2.LogUtils;

import java.util.List;

public class TabManager {
    public static final String TAG = LogUtils.getTag(TabManager.class.getSimpleName());
    private Context context;
    private static TabManager INSTANCE;

    /**
     * The Context of the first call is kept for the lifetime of the singleton; contexts passed
     * later are ignored.
     */
    public static TabManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TabManager(context);
        }
        return INSTANCE;
    }

    private TabManager(Context context) {
        this.context = context;
    }

    public void setTabIndex(int index) {
        Log.v(TAG, "Set tab index: " + index);
        AppPreferences.setTabCurrentIndex(context, index);
    }

    public int getCurrentTabIndex() {
        return AppPreferences.getTabCurrentIndex(context);
    }

    public int getNumberOfTabs() {
        return AppPreferences.getTabs(context).size();
    }

    /**
     * Saves the WebView's state as bytes in the current tab, or clears them when webView is null,
     * then stores the tab at the current index.
     */
    public void updateCurrentTabWebState(WebView webView) {
        Tab tab = getCurrentTab();
        if (webView != null) {
            Bundle bundle = new Bundle();
            // saveState fills the bundle and returns null on failure. The analytics events are
            // logged only when it returned a list, and they tell apart whether the bundle held
            // bytes under the state key.
            WebBackForwardList webBackForwardList = webView.saveState(bundle);
            Log.v(TAG, "Updating WebBackForwardList");
            tab.historyByteArray = bundle.getByteArray(Constants.KEY_WEBVIEW_CHROMIUM_STATE);
            if (webBackForwardList != null) {
                Log.d(TAG, "Saved WebBackForwardList for tab #" + getInstance(webView.getContext()).getCurrentTabIndex() + ": " + webBackForwardList.getSize());
                if (tab.historyByteArray != null) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(webView.getContext());
                    firebaseAnalytics.logEvent("saved_webview_state", null);
                } else {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(webView.getContext());
                    firebaseAnalytics.logEvent("save_webview_state_fail", null);
                }
            }
        } else {
            Log.v(TAG, "Clearing WebBackForwardList");
            tab.historyByteArray = null;
        }
        List<Tab> tabs = Lists.newArrayList(AppPreferences.getTabs(context));
        // Example: with two stored tabs and index 2, size 2 is less than 3, so the tab is appended
        // and becomes tab 2.
        if (tabs.size() < (getCurrentTabIndex() + 1)) {
            tabs.add(tab);
        } else {
            tabs.set(getCurrentTabIndex(), tab);
        }
        AppPreferences.setTabs(context, tabs);
        Log.v(TAG, "Updated WebState for tab #" + getCurrentTabIndex());
    }

    public void updateCurrentTab(String retrievedTitle, String retrievedUrl) {
        // A null or empty title is stored as a dash.
        String newTitle = TextUtils.isEmpty(retrievedTitle) ? "-" : retrievedTitle;
        Tab currentTab = getCurrentTab();
        currentTab.title = newTitle;
        currentTab.url = retrievedUrl;
        Log.v(TAG, "Update tab #" + getCurrentTabIndex() + " to: " + currentTab);
        List<Tab> tabs = Lists.newArrayList(AppPreferences.getTabs(context));
        if (tabs.size() < (getCurrentTabIndex() + 1)) {
            tabs.add(currentTab);
        } else {
            tabs.set(getCurrentTabIndex(), currentTab);
        }
        AppPreferences.setTabs(context, tabs);
    }

    public List<Tab> getTabs() {
        return AppPreferences.getTabs(context);
    }

    public Tab getCurrentTab() {
        int index = getCurrentTabIndex();
        int size = getTabs().size();
        // The fallback tab is not saved here; it is written only once updateCurrentTab or
        // updateCurrentTabWebState stores it.
        if (index < size) {
            return getTabs().get(index);
        } else {
            Log.w(TAG, "Invalid index: " + index + " Size: " + size);
            return Tab.newInstance("-", AppPreferences.getHomePage(context));
        }
    }

    public void removeCurrentTab() {
        // This always removes the current tab, so the result of removeTab is not needed and is
        // dropped.
        removeTab(getCurrentTabIndex());
    }

    public boolean removeTab(int pos) {
        List<Tab> tabs = Lists.newArrayList(AppPreferences.getTabs(context));
        Log.v(TAG, "Remove tab #" + pos + " from: " + tabs);
        // Removes by index and throws IndexOutOfBoundsException for an invalid pos before anything
        // is saved.
        tabs.remove(pos);
        Log.v(TAG, "Done: " + tabs);
        AppPreferences.setTabs(context, tabs);
        // When the current tab is removed, the index moves to pos - 1, or stays at 0 when the first
        // tab goes. For example, removing tab 2 while on tab 2 selects tab 1. When a tab before the
        // current one is removed, the index moves down by one so it still points at the same tab.
        if (getCurrentTabIndex() == pos) {
            if (pos > 0) {
                Log.v(TAG, "Setting current tab index to: " + (pos - 1));
                setTabIndex(pos - 1);
            }
            return true; // indicate, if the current tab is removed
        }
        if (pos < getCurrentTabIndex()) {
            setTabIndex(getCurrentTabIndex() - 1);
        }
        return false;
    }
}
