package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.renrinia.fullscreenbrowser2.tab.Tab;
import com.renrinia.fullscreenbrowser2.tab.TabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private static void typeAndGo(MainActivity activity, String text) {
        EditText editText = activity.mUrlBar.getEditText();
        editText.setText(text);
        editText.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void typedWordsLoadAddressOrSearchAndPageEventsDriveTheViews() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        WebView webView = activity.getCurrentWebView();

        typeAndGo(activity, "example.com");
        assertEquals("https://example.com", shadowOf(webView).getLastLoadedUrl());
        typeAndGo(activity, "cats and dogs");
        assertEquals("https://www.google.com/search?q=cats+and+dogs", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.com/", null);
        assertEquals("https://example.com/", activity.mUrlBar.getEditText().getText().toString());
        assertEquals(View.GONE, activity.mTitleView.getVisibility());
        assertEquals(View.VISIBLE, activity.mLoadingBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, activity.mLoadingBar.getProgress());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        assertEquals(View.GONE, activity.mLoadingBar.getVisibility());
        assertEquals(View.VISIBLE, activity.mTitleView.getVisibility());
        assertEquals(webView.getTitle(), activity.mTitleView.getText().toString());
        assertEquals(View.GONE, activity.welcomeScreen.getVisibility());
        Tab tab = TabManager.getInstance(activity).getCurrentTab();
        assertEquals("https://example.com/", tab.url);
        assertEquals(webView.getTitle(), tab.title);
        assertEquals("1", ((Button) activity.findViewById(R.id.tab_button)).getText().toString());
    }

    @Test
    public void addressWithSchemeLoadsAsTyped() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        typeAndGo(activity, "http://example.org/a?b=c");
        assertEquals("http://example.org/a?b=c", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }
}
