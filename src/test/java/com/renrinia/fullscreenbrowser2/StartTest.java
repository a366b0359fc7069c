/*
 * Tests the first start, with no tabs and no homepage: a blank page, the welcome screen and an
 * empty URL bar with its hint. It also checks that the toggle button is placed in the corner saved
 * before launch.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.renrinia.fullscreenbrowser2.ui.ScreenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsBlankPageAndWelcomeScreenWithoutTabsOrHomepage() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        WebView webView = activity.getCurrentWebView();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // No engine runs, so the test reports the page as finished, and the welcome screen shows
        // in response.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(View.VISIBLE, activity.welcomeScreen.getVisibility());
        assertEquals("", activity.mUrlBar.getEditText().getText().toString());
        assertEquals("Search or type web address", activity.mUrlBar.getHint().toString());
    }

    @Test
    public void toggleButtonSitsInItsSavedCorner() throws Exception {
        AppPreferences.setToggleButtonPosition(TestSupport.context(),
                AppPreferences.ToggleButtonPosition.TOGGLE_BUTTON_POSITION_BOTTOM_LEFT);
        MainActivity activity = TestSupport.launch().get();
        View toggleButton = activity.findViewById(R.id.toggle_button);
        assertEquals(0f, toggleButton.getX(), 0f);
        // Bottom-left means x = 0 and a y of screen height minus the button's height, which puts
        // the button against the bottom edge.
        assertEquals(ScreenInfo.getInstance().getScreenHeight() - toggleButton.getHeight(), toggleButton.getY(), 0f);
    }
}
