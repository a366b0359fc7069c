/*
 * Checks the browser's toolbar menu under Robolectric by clicking home, back, forward, refresh and
 * share in order on one WebView, checking the WebView shadow and the started intent after each.
 * The steps share that WebView's history, so their order matters: forward is enabled only after
 * going back.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebMenuTest {
    @Test
    public void homeBackForwardRefreshAndShare() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        AppPreferences.setHomePage(activity, "https://home.example/");
        WebView webView = TestSupport.finishPage(activity, "https://a.example/");
        // With no history yet, both arrow icons are expected at alpha 60, against 255 once that
        // step is possible.
        assertEquals(60, TestSupport.toolbarItem(activity, R.id.action_back).getIcon().getAlpha());
        assertEquals(60, TestSupport.toolbarItem(activity, R.id.action_forward).getIcon().getAlpha());

        TestSupport.clickMenu(activity, R.id.action_home);
        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
        // Adds the home page to the shadow's history so the back step has an entry to return to.
        shadowOf(webView).pushEntryToHistory("https://home.example/");
        // The menu is invalidated and the looper idled before the alpha is read again, so the
        // icons reflect the new history.
        activity.invalidateOptionsMenu();
        TestSupport.idle();
        assertEquals(255, TestSupport.toolbarItem(activity, R.id.action_back).getIcon().getAlpha());

        TestSupport.clickMenu(activity, R.id.action_back);
        assertEquals("https://a.example/", webView.getUrl());
        activity.invalidateOptionsMenu();
        TestSupport.idle();
        assertEquals(255, TestSupport.toolbarItem(activity, R.id.action_forward).getIcon().getAlpha());
        TestSupport.clickMenu(activity, R.id.action_forward);
        assertEquals("https://home.example/", webView.getUrl());

        TestSupport.clickMenu(activity, R.id.action_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        TestSupport.clickMenu(activity, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the page title, one space, then the URL.
        assertEquals(webView.getTitle() + " " + webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
