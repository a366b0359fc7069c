package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    private static final String MANAGER = "tag_bookmark_manager";

    @Test
    public void bookmarkThePageThenOpenEditAndDeleteInTheManager() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        WebView webView = TestSupport.finishPage(activity, "https://a.example/");
        TestSupport.clickMenu(activity, R.id.action_bookmark);
        assertTrue(AppPreferences.isBookmarkAdded(activity, "https://a.example/"));
        assertEquals(R.drawable.bookmark,
                shadowOf(TestSupport.toolbarItem(activity, R.id.action_bookmark).getIcon()).getCreatedFromResId());

        // On a bookmarked page the item opens the manager.
        TestSupport.clickMenu(activity, R.id.action_bookmark);
        BookmarkManagerDialogFragment manager = TestSupport.fragment(activity.getSupportFragmentManager(), MANAGER);
        ListView list = manager.getView().findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("https://a.example/", ((TextView) row.findViewById(R.id.url)).getText().toString());

        // A long press edits: a changed URL moves the entry.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        BookmarkEditorDialogFragment editor = TestSupport.fragment(manager.getChildFragmentManager(), "tag_bookmark_editor");
        ((TextView) editor.getView().findViewById(R.id.url)).setText("https://b.example/");
        ((TextView) editor.getView().findViewById(R.id.title)).setText("B");
        editor.getView().findViewById(R.id.ok).performClick();
        TestSupport.idle();
        Map<String, Pair<String, String>> bookmarks = AppPreferences.getBookmarks(activity);
        assertEquals(1, bookmarks.size());
        assertEquals("B", bookmarks.get("https://b.example/").second);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("https://b.example/", ((TextView) row.findViewById(R.id.url)).getText().toString());
        assertEquals(R.drawable.bookmark_border,
                shadowOf(TestSupport.toolbarItem(activity, R.id.action_bookmark).getIcon()).getCreatedFromResId());

        // A tap opens it in the current tab and closes the manager.
        list.performItemClick(row, 0, 0);
        assertEquals("https://b.example/", shadowOf(webView).getLastLoadedUrl());
        assertNull(TestSupport.fragment(activity.getSupportFragmentManager(), MANAGER));

        // The delete button removes it; with none, the empty view shows.
        TestSupport.clickMenu(activity, R.id.action_bookmarks);
        manager = TestSupport.fragment(activity.getSupportFragmentManager(), MANAGER);
        list = manager.getView().findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_btn).performClick();
        assertFalse(AppPreferences.isBookmarkAdded(activity, "https://b.example/"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, manager.getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void editingOnlyTheTitleKeepsTheEntryAndAddingAnExistingUrlReplacesItsTitle() {
        android.content.Context context = TestSupport.context();
        AppPreferences.addBookmark(context, "https://a.example/", "A");
        AppPreferences.addBookmark(context, "https://a.example/", "A2");
        assertEquals("A2", AppPreferences.getBookmarks(context).get("https://a.example/").second);
        AppPreferences.updateBookmark(context, "https://a.example/", "https://a.example/", "A3");
        Map<String, Pair<String, String>> bookmarks = AppPreferences.getBookmarks(context);
        assertEquals(1, bookmarks.size());
        assertNotNull(bookmarks.get("https://a.example/"));
        assertEquals("A3", bookmarks.get("https://a.example/").second);
    }
}
