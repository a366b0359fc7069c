/*
 * Tests that settings take effect. The settings menu item starts SettingsActivity; the test builds
 * that activity from the captured intent and flips five preferences in it. The effects are then
 * checked in the running MainActivity and in a fresh launch. The second test drags a page down to
 * trigger pull-to-refresh and its reload.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Job 15, the settings screen, and job 6, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @SuppressWarnings("deprecation")
    private static SettingsActivity openSettings(MainActivity activity) {
        TestSupport.clickMenu(activity, R.id.action_settings);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // settings activity itself from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static void toggle(SettingsActivity settings, String key, boolean shownDefault) {
        CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
        // Checking the shown default first makes a changed default fail here rather than inverting
        // the toggle.
        assertEquals(shownDefault, preference.isChecked());
        // setChecked also stores the value in the default shared preferences, which the main
        // activity reads.
        preference.setChecked(!shownDefault);
    }

    private static SwipeRefreshLayout swipeRefreshLayout(MainActivity activity) {
        // The refresh layout sits inside the web view fragment's view, found by its tag.
        WebViewFragment fragment = TestSupport.fragment(activity.getSupportFragmentManager(), "web_view_fragment");
        return fragment.getView().findViewById(R.id.swipe_refresh_layout);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theFiveSettingsChangeAndTakeEffect() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        SettingsActivity settings = openSettings(activity);
        toggle(settings, "disable_progress_bar", false);
        toggle(settings, "edge_gesture_enabled", true);
        toggle(settings, "pull_to_refresh_enabled", true);
        toggle(settings, "start_fullscreened", false);
        ListPreference searchEngine = (ListPreference) settings.findPreference("search_engine");
        // Entry value 1 acts as the search prefix: typing "cats" loads entryValues[1] + "cats".
        searchEngine.setValueIndex(1);

        WebView webView = activity.getCurrentWebView();
        // The test plays the engine: a page start at 30% progress, at which the bar would
        // otherwise show.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://a.example/", null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(View.GONE, activity.mLoadingBar.getVisibility());
        EditText urlBar = activity.mUrlBar.getEditText();
        urlBar.setText("cats");
        urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(searchEngine.getEntryValues()[1] + "cats", shadowOf(webView).getLastLoadedUrl());
        assertFalse(AppPreferences.getEdgeGestureEnabled(activity));

        // The relaunch reads start_fullscreened and pull_to_refresh_enabled at startup.
        activity = TestSupport.launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.url_tab).getVisibility());
        // Edge gestures are now off, so the toggle button stays visible in fullscreen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_button).getVisibility());
        assertFalse(swipeRefreshLayout(activity).isEnabled());
    }

    @Test
    public void pullingThePageDownReloadsIt() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        SwipeRefreshLayout layout = swipeRefreshLayout(activity);
        assertTrue(layout.isEnabled());
        // The drag goes from y = 20 to y = 400 with 10 ms between points. The repeated last point
        // becomes the UP.
        TestSupport.swipe(layout, new float[] {100, 20}, new float[] {100, 60}, new float[] {100, 200},
                new float[] {100, 400}, new float[] {100, 400});
        assertTrue(layout.isRefreshing());
        // The layout calls its refresh listener once its spinner is in place, an animation that
        // runs only as the screen is drawn: here the test calls it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The listener reloads the page exactly once and clears the refreshing state.
        assertEquals(1, shadowOf(activity.getCurrentWebView()).getReloadInvocations());
        assertFalse(layout.isRefreshing());
    }
}
