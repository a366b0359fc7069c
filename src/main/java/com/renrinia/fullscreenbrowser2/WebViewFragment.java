/*
 * Hosts one WebView for a single tab and connects it to the tab, menu and context-menu machinery.
 * It is built from a Tab passed in the arguments. When the view is created, it restores the tab's
 * saved history bytes into the WebView, or loads the tab's URL if nothing is restored, and then
 * configures the WebView. The options menu drives navigation, bookmarking and sharing. A long
 * press opens a ContextMenuDialogFragment, whose callbacks this class implements to open links in
 * a new tab, share them, or share and save images fetched with Glide. The WebView state is pushed
 * to TabManager on pause and on instance-state save.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrinia.fullscreenbrowser2.tab.Tab;
import com.renrinia.fullscreenbrowser2.tab.TabManager;
import com.renrinia.fullscreenbrowser2.web.MyWebChromeClient;
import com.renrinia.fullscreenbrowser2.web.MyWebClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Contains a WebView.
 *
 * Supports saving/restoring whole WebView state, whereas {@link
 * WebView#getUrl()} captures only a current page.
 *
 * Saving is triggered in {@link #onPause()} and {@link #onSaveInstanceState(Bundle)}.
 * Restoring is done from the tab passed to {@link #newInstance(Tab)}.
 */
public class WebViewFragment extends Fragment implements
        ContextMenuDialogFragment.OnWebContextMenuClickedListener {
    public static final String TAG = LogUtils.getTag("WebViewFragment");
    private static final String KEY_TAB = "tab";
    private static final String TAG_WEB_CONTEXT_MENU_DIALOG = "web_context_menu";
    /**
     * Set in onCreateView and null before then; only getWebView guards against that, and the
     * lifecycle and menu methods dereference it directly.
     */
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MyWebChromeClient myWebChromeClient;
    /**
     * Holds only one listener, so each call to addListener replaces the previous one.
     */
    private WebViewFragmentListener listener;

    public interface WebViewFragmentListener {
        void onWebViewFragmentStarted();
    }

    public void addListener(WebViewFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        // The WebView state goes to TabManager, not into outState; outState is left entirely to
        // the superclass.
        saveWebState();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "Saving state onPause");
        // State is captured before webView.onPause so the saved history reflects the page as it
        // was while active.
        saveWebState();
        webView.onPause();
        super.onPause();
    }

    public void saveWebState() {
        // No Tab from this fragment's arguments is passed, so TabManager alone decides which tab
        // receives the state.
        TabManager.getInstance(getContext()).updateCurrentTabWebState(webView);
    }

    /**
     * @param tab Cannot be null.
     */
    public static WebViewFragment newInstance(Tab tab) {
        Bundle args = new Bundle();
        // onCreateView reads tab.historyByteArray and tab.url without null checks, so a null tab
        // fails there.
        args.putParcelable(KEY_TAB, tab);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        if (listener != null) {
            // Fires on every onStart, not just the first one, and only if a listener was added
            // beforehand.
            listener.onWebViewFragmentStarted();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be invoked.
        setHasOptionsMenu(true);
        Tab tab = getArguments().getParcelable(KEY_TAB);
        View root = inflater.inflate(R.layout.refreshable_web_view, container, false);
        webView = root.findViewById(R.id.web_view);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        // The pull-to-refresh preference is read only here, so a change takes effect the next time
        // the view is created.
        swipeRefreshLayout.setEnabled(
                AppPreferences.getPullToRefreshEnabled(root.getContext()));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FirebaseAnalytics.getInstance(root.getContext())
                        .logEvent("pull_to_refresh", null);
                // The spinner is cleared at once rather than when loading finishes, so the refresh
                // shows no progress indicator of its own.
                swipeRefreshLayout.setRefreshing(false);
                webView.reload();
            }
        });
        // Restoring runs before initWebView, so the clients and settings are applied to the
        // WebView after its history has been restored.
        WebBackForwardList webBackForwardList =
                restoreWebBackForwardList(tab.historyByteArray);
        initWebView();
        // Null covers two cases, no saved bytes and a failed restore, and both fall back to
        // loading the tab's URL fresh.
        if (webBackForwardList == null) {
            Log.v(TAG, "Loading URL because web state is not restored.");
            webView.loadUrl(tab.url);
        } else {
            Log.v(TAG, "Skipped loading URL after restore");
        }
        return root;
    }

    /**
     * Restores web state to webView.
     *
     * @param historyByteArray The saved web state of the tab.
     * @return WebBackForwardList if restored, otherwise null.
     */
    private WebBackForwardList restoreWebBackForwardList(byte[] historyByteArray) {
        if (historyByteArray == null) {
            Log.v(TAG, "No WebBackForwardList to restore.");
            return null;
        }

        Log.v(TAG, "Restoring WebBackForwardList");
        Bundle bundle = new Bundle();
        // The raw bytes are wrapped under the key that restoreState reads, turning the tab's
        // stored history back into a Bundle.
        bundle.putByteArray(Constants.KEY_WEBVIEW_CHROMIUM_STATE, historyByteArray);
        // Clears any existing history first so the restored list is not mixed with earlier
        // entries.
        webView.clearHistory();
        WebBackForwardList backForwardList = webView.restoreState(bundle);
        if (backForwardList != null) {
            Log.d(TAG,
                    "Restored WebBackForwardList for tab #" +
                    TabManager.getInstance(webView.getContext())
                            .getCurrentTabIndex() +
                    ": " + backForwardList.getSize());
            FirebaseAnalytics.getInstance(webView.getContext())
                    .logEvent("restored_webview_state", null);
        } else {
            Log.w(TAG, "Not restored WebBackForwardList: " + backForwardList);
        }
        return backForwardList;
    }

    public WebView getWebView() {
        if (webView == null) {
            Log.w(TAG, "WebView is not ready.");
            // Callers get a new, unattached WebView instead of null, so calls made on it do not
            // touch the displayed page.
            return new WebView(getContext());
        }
        return webView;
    }

    private void initWebView() {
        // Both clients take the host activity through getMainActivity, so this fragment must be
        // hosted by a MainActivity or the cast fails.
        webView.setWebViewClient(new MyWebClient(getMainActivity()));

        myWebChromeClient = new MyWebChromeClient(getMainActivity());
        webView.setWebChromeClient(myWebChromeClient);

        //Enable javascript and DOM storage
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // To use pinch and zoom
        webView.getSettings().setBuiltInZoomControls(true);
        // Hide zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);

        // Together with overview mode, the page is laid out at its viewport width and then zoomed
        // out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(false);

        // Long presses on the WebView now reach onCreateContextMenu below.
        registerForContextMenu(webView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Log.v(TAG, "onCreateContextMenu");

        // A link opens the link menu. An image or image link opens the image menu.
        // getExtra() supplies the link or image URL. Other hit types open no menu.
        WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            String url = result.getExtra();
            Log.v(TAG, "Long clicked: " + url);
            FirebaseAnalytics.getInstance(v.getContext())
                    .logEvent("long_clicked_link", null);
            // The framework menu is left empty and a dialog is shown instead. showNow adds it
            // synchronously, and link and image dialogs share one tag.
            ContextMenuDialogFragment.newInstance(url, ContextMenuDialogFragment.LINK_TYPE_SRC_ANCHOR)
                    .showNow(getChildFragmentManager(), TAG_WEB_CONTEXT_MENU_DIALOG);
        } else if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                   result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            String imageUrl = result.getExtra();
            Log.v(TAG, "Long clicked image");
            FirebaseAnalytics.getInstance(v.getContext())
                    .logEvent("long_clicked_image", null);
            ContextMenuDialogFragment.newInstance(imageUrl, ContextMenuDialogFragment.LINK_TYPE_IMAGE)
                    .showNow(getChildFragmentManager(), TAG_WEB_CONTEXT_MENU_DIALOG);
        } else {
            Log.v(TAG, "Unidentified type: " + result.getType());
            Log.v(TAG, "extra: " + result.getExtra());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem backItem = menu.findItem(R.id.action_back);
        backItem.setEnabled(webView.canGoBack());
        // The icon's alpha goes from 255, fully opaque, to 60, dimmed, so the disabled state is
        // visible as well as enforced.
        backItem.getIcon().setAlpha(webView.canGoBack() ? 255 : 60);

        MenuItem forwardItem = menu.findItem(R.id.action_forward);
        forwardItem.setEnabled(webView.canGoForward());
        forwardItem.getIcon().setAlpha(
                (webView.canGoForward() ? 255 : 60));

        MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
        // Checking both the current and the original URL shows the filled icon when either is
        // bookmarked, for example after a redirect.
        if (AppPreferences.isBookmarkAdded(getContext(), webView.getUrl()) ||
            AppPreferences.isBookmarkAdded(getContext(), webView.getOriginalUrl())) {
            bookmarkItem.setIcon(R.drawable.bookmark);
        } else {
            bookmarkItem.setIcon(R.drawable.bookmark_border);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_home) {
            // The home page comes from preferences each time, so a changed setting applies on the
            // next tap.
            webView.loadUrl(AppPreferences.getHomePage(getContext()));
            return true;
        }
        if (id == R.id.action_back) {
            // The item is consumed even when there is no history to go back to, so the click never
            // falls through to the activity.
            if (webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        }
        if (id == R.id.action_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        }
        if (id == R.id.action_refresh) {
            webView.reload();
            return true;
        }
        if (id == R.id.action_bookmark) {
            bookmark();
            return true;
        }
        if (id == R.id.action_share) {
            shareWebsite();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only getUrl is checked here, whereas the menu icon also checks getOriginalUrl. A known URL
     * opens the bookmark manager; a new one is added and the menu is invalidated so
     * onPrepareOptionsMenu redraws the icon.
     */
    private void bookmark() {
        String url = webView.getUrl();
        String title = webView.getTitle();

        if (AppPreferences.isBookmarkAdded(getContext(), url)) {
            getMainActivity().startBookmarkManager();
        } else {
            AppPreferences.addBookmark(getContext(), url, title);
            FirebaseAnalytics.getInstance(getContext()).logEvent("add_bookmark", null);
            getMainActivity().invalidateOptionsMenu();
        }
    }

    private void shareWebsite() {
        String url = webView.getUrl();
        String title = webView.getTitle();

        // The shared text is the title, a space and the URL; a null title becomes the text "null"
        // through Java string concatenation.
        String shareText = title + " " + url;
        shareWebsite(shareText);
    }

    private void shareWebsite(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
        FirebaseAnalytics.getInstance(getContext()).logEvent("share_page", null);
    }

    /**
     * The cast throws if the fragment is hosted by another activity type, and getActivity is null
     * once the fragment is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onOpenInNewTab(final String url) {
        // Without Plus, the link is not opened and a snackbar offers the feature instead.
        if (Utils.isTabFeatureSupported(getContext())) {
            getMainActivity().newTab(getContext(), url);
        } else {
            getMainActivity().showPlusFeatureSnackbar();
        }
    }

    @Override
    public void onShare(final String url) {
        // Reuses the text-sharing path, so the raw URL is sent as plain text with no title.
        shareWebsite(url);
    }

    @Override
    public void onShareImage(final String url) {
        // Loading is tied to this fragment's lifecycle, so a load that ends after the fragment is
        // gone is cleared rather than delivered.
        Glide.with(WebViewFragment.this)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                          @Override
                          public void onResourceReady(Bitmap resource,
                                                      Transition<? super Bitmap> transition) {
                              Log.v(TAG, "Sharing image");

                              // A null result means writing the cache file failed, which leads to
                              // the failure snackbar below.
                              Uri uri = getLocalBitmapUri(resource);
                              if (uri != null) {
                                  Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                  shareIntent.setType("image/*");
                                  shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                  // Unlike page sharing, the image share goes through a chooser
                                  // titled "Share Image".
                                  startActivity(Intent.createChooser(
                                          shareIntent, "Share Image"));
                                  FirebaseAnalytics.getInstance(getContext())
                                          .logEvent("share_image_success", null);
                              } else {
                                  getMainActivity().showSnackbar("Failed to share image.");
                                  FirebaseAnalytics.getInstance(getContext())
                                          .logEvent("share_image_fail", null);
                              }
                          }
                      }
                );
    }

    @Override
    public void onDownloadImage(final String url) {
        Glide.with(WebViewFragment.this)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                          @Override
                          public void onResourceReady(Bitmap resource,
                                                      Transition<? super Bitmap> transition) {
                              Log.v(TAG, "Saving bitmap");

                              // insertImage returns the new image's content URI as a string, or
                              // null if it could not be stored, which decides the snackbar shown.
                              String savedUrl =
                                      MediaStore.Images.Media.insertImage(
                                              getContext().getContentResolver(),
                                              resource,
                                              "saved_image",
                                              "Saved from Fullscreen Browser Plus");
                              Log.v(TAG, "Saved: " + savedUrl);

                              if (savedUrl != null) {
                                  getMainActivity().showSnackbar("Image downloaded.");
                                  FirebaseAnalytics.getInstance(getContext())
                                          .logEvent("download_image_success", null);
                              } else {
                                  Log.e(TAG, "Failed to download image.");
                                  getMainActivity().showSnackbar("Failed to download image.");
                                  FirebaseAnalytics.getInstance(getContext())
                                          .logEvent("download_image_fail", null);
                              }
                          }
                      }
                );
    }

    private Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;

        // Every share writes to the same cache path, so each shared image overwrites the previous
        // file.
        File file =  new File(getContext().getCacheDir(), "images");

        try {
            // mkdirs returns false when the directory already exists, and that result is not
            // checked.
            file.mkdirs();
            file = new File(file, "shared_image.png");

            FileOutputStream out = new FileOutputStream(file);

            // PNG is lossless, so Bitmap.compress ignores the quality value of 90 here.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

            out.flush();
            out.close();

            // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
            // matches a provider whose configured paths cover the cache "images" directory.
            bmpUri = FileProvider.getUriForFile(
                    getContext(),
                    "com.renrinia.fullscreenbrowser2.fileprovider",
                    file);
        } catch (IOException e) {
            Log.e(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }

        Log.v(TAG, "Got uri: " + bmpUri);
        return bmpUri;
    }

    /**
     * Null until onCreateView has run initWebView.
     */
    public MyWebChromeClient getWebChromeClient() {
        return myWebChromeClient;
    }

}
