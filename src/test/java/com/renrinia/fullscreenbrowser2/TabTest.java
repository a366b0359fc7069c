/*
 * Tests of tabs, launched with Plus purchased because tabs need it. newTab starts an intent
 * carrying the URL, and the test feeds it back through newIntent, as for an activity already
 * running. The chooser list's rows mark the current tab, switch tabs on click and close tabs with
 * their delete buttons. Closing the last tab opens the homepage, and the new-tab button adds a
 * homepage tab. The second test exercises TabManager alone, including how the current index shifts
 * when an earlier tab is removed.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.renrinia.fullscreenbrowser2.tab.Tab;
import com.renrinia.fullscreenbrowser2.tab.TabChooserFragment;
import com.renrinia.fullscreenbrowser2.tab.TabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TabTest {
    private static ListView openChooser(MainActivity activity) {
        activity.findViewById(R.id.tab_button).performClick();
        TabChooserFragment chooser = TestSupport.fragment(activity.getSupportFragmentManager(), "tag_tab_chooser");
        return chooser.getView().findViewById(R.id.list);
    }

    private static String lastLoadedUrl(MainActivity activity) {
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    @Test
    public void newTabChooseCloseAndNewHomepageTab() throws Exception {
        AppPreferences.setHomePage(TestSupport.context(), "https://home.example/");
        // A PURCHASED Plus is needed because a pending one leaves the tab feature unsupported.
        ActivityController<MainActivity> controller = TestSupport.launch(Purchase.PurchaseState.PURCHASED);
        MainActivity activity = controller.get();
        TestSupport.finishPage(activity, "https://a.example/");
        Button tabButton = activity.findViewById(R.id.tab_button);
        // The tab button's text is the number of tabs.
        assertEquals("1", tabButton.getText().toString());

        activity.newTab(activity, "https://b.example/");
        // newTab only starts an intent, and no tab is added until that intent reaches the
        // activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://b.example/", intent.getStringExtra(Constants.EXTRA_NEW_TAB));
        controller.newIntent(intent);
        TestSupport.idle();
        TabManager tabManager = TabManager.getInstance(activity);
        // The new tab is appended at index 1 and becomes current, while tab 0 keeps the finished
        // page as both its url and title.
        assertEquals(1, tabManager.getCurrentTabIndex());
        assertEquals("https://a.example/", tabManager.getTabs().get(0).url);
        assertEquals("https://a.example/", tabManager.getTabs().get(0).title);
        assertEquals("https://b.example/", tabManager.getTabs().get(1).url);
        assertEquals("https://b.example/", lastLoadedUrl(activity));
        assertEquals("2", tabButton.getText().toString());

        // Only the current tab's row shows the chip, also in a recycled row.
        ListView list = openChooser(activity);
        // getView(1, null) inflates a fresh row. Passing that row back as convertView for position
        // 0 checks that a reused row has its chip hidden again.
        View current = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, current.findViewById(R.id.chip).getVisibility());
        View other = list.getAdapter().getView(0, current, list);
        assertEquals(View.GONE, other.findViewById(R.id.chip).getVisibility());
        // Clicking row 0 makes the first tab current and loads its URL.
        list.performItemClick(other, 0, 0);
        TestSupport.idle();
        assertEquals(0, tabManager.getCurrentTabIndex());
        assertEquals("https://a.example/", lastLoadedUrl(activity));

        list = openChooser(activity);
        // Tab 1 is not current here, so deleting it only shrinks the list to one tab.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_btn).performClick();
        assertEquals(1, tabManager.getNumberOfTabs());
        assertEquals("1", tabButton.getText().toString());

        // Closing the current and last tab shows a new homepage tab.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_btn).performClick();
        TestSupport.idle();
        assertEquals("https://home.example/", lastLoadedUrl(activity));

        openChooser(activity);
        TabChooserFragment chooser = TestSupport.fragment(activity.getSupportFragmentManager(), "tag_tab_chooser");
        // The new-tab button appends a homepage tab at index 1 and makes it current.
        chooser.getView().findViewById(R.id.new_tab).performClick();
        TestSupport.idle();
        assertEquals(1, tabManager.getCurrentTabIndex());
        assertEquals("https://home.example/", tabManager.getTabs().get(1).url);
    }

    @Test
    public void closingATabBeforeTheCurrentOneKeepsPointingAtTheCurrentTab() throws Exception {
        // No activity is launched here, so the singletons are cleared by hand. setTabs runs before
        // getInstance, so the new TabManager starts from these three tabs.
        TestSupport.resetSingletons();
        Context context = TestSupport.context();
        AppPreferences.setTabs(context, Arrays.asList(Tab.newInstance("A", "a"), Tab.newInstance("B", "b"), Tab.newInstance("C", "c")));
        TabManager tabManager = TabManager.getInstance(context);
        // Index 2 makes C, with url "c", current.
        tabManager.setTabIndex(2);

        // Removing tab 0 returns false because the current tab survives. The index drops to 1, so
        // it still points at C, and the update below changes C.
        assertFalse(tabManager.removeTab(0));
        assertEquals("c", tabManager.getCurrentTab().url);
        tabManager.updateCurrentTab("C2", "c2");
        assertEquals(2, tabManager.getNumberOfTabs());

        // Removing index 1 removes the current tab, so it returns true and "b" at index 0 becomes
        // current.
        assertTrue(tabManager.removeTab(1));
        assertEquals("b", tabManager.getCurrentTab().url);
        assertTrue(tabManager.removeTab(0));
        // After the last tab goes, the index is 0 and the list is empty.
        assertEquals(0, tabManager.getCurrentTabIndex());
        assertEquals(0, tabManager.getNumberOfTabs());
    }
}
