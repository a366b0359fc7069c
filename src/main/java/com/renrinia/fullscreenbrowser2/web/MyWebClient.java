/*
 * Keeps the main activity's URL bar, title, loading bar, welcome screen and tab list in step with
 * page loads, and answers HTTP authentication requests. A page start shows the new URL and hides
 * the title. A page finish fills in the title, or for about:blank shows the welcome screen, then
 * saves title, URL and web state to the current tab. Auth requests reuse saved credentials when
 * the handler allows it; otherwise they open a sign-in dialog, which reaches the handler through a
 * field on the activity.
 */
package com.renrinia.fullscreenbrowser2.web;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.LogUtils;
import com.renrinia.fullscreenbrowser2.MainActivity;
import com.renrinia.fullscreenbrowser2.SignInDialogFragment;
import com.renrinia.fullscreenbrowser2.tab.TabManager;

public class MyWebClient extends WebViewClient {
    private static final String TAG = LogUtils.getTag("MyWebClient");
    private MainActivity activity;

    public MyWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The title is cleared and hidden here and is only filled in again by onPageFinished.
        activity.mUrlBar.getEditText().setText(url);

        activity.mTitleView.setVisibility(View.GONE);
        activity.mTitleView.setText("");

        if (!AppPreferences.getProgressBarDisabled(activity)) {
            activity.mLoadingBar.setVisibility(View.VISIBLE);
        }

        // This is called at both start and finish, so the options menu is rebuilt for each load
        // state.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // For about:blank, the URL field is emptied, a hint is shown instead, and the welcome
        // screen replaces the title.
        if ("about:blank".equals(url)) {
            activity.mUrlBar.setHint("Search or type web address");
            activity.mUrlBar.getEditText().setText("");
            activity.mTitleView.setVisibility(View.GONE);
            activity.welcomeScreen.setVisibility(View.VISIBLE);
        } else {
            activity.mUrlBar.getEditText().setText(url);
            activity.mTitleView.setText(view.getTitle());
            activity.mTitleView.setVisibility(View.VISIBLE);
            activity.welcomeScreen.setVisibility(View.GONE);
        }

        // Tab title, URL and web state are stored before the tab button is refreshed, so the
        // button reflects the finished page.
        TabManager.getInstance(view.getContext()).updateCurrentTab(view.getTitle(), url);
        TabManager.getInstance(view.getContext()).updateCurrentTabWebState(view);
        activity.updateTabButton();
        activity.hideKeyboard();
        activity.mLoadingBar.setVisibility(View.GONE);
        activity.invalidateOptionsMenu();
    }


    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // This is stored before any branch runs, so the sign-in dialog can later proceed with or
        // cancel this handler.
        activity.httpAuthHandler = handler;

        Log.v(TAG, "onReceivedHttpAuthRequest host=" + host + " realm=" + realm);
        if(handler.useHttpAuthUsernamePassword()) {
            // Reuse existing credential
            String[] httpAuthUsernamePassword = view.getHttpAuthUsernamePassword(host, realm);
            // Only a two-element result, username then password, is used; anything else falls
            // through to the dialog.
            if(httpAuthUsernamePassword != null && httpAuthUsernamePassword.length == 2) {
                Log.v(TAG, "Proceed with saved credentials: " + httpAuthUsernamePassword[0]);
                handler.proceed(httpAuthUsernamePassword[0], httpAuthUsernamePassword[1]);
                return;
            }
            else {
                Log.w(TAG, "Cannot find credentials. Ask user to login");
            }

        }
        else {
            Log.w(TAG, "Cannot reuse credentials. Ask user to login again");
            // This clears every stored HTTP auth credential, not only this host's, before the
            // dialog asks again.
            WebViewDatabase.getInstance(view.getContext()).clearHttpAuthUsernamePassword();
        }

        activity.getSupportFragmentManager().beginTransaction().add(SignInDialogFragment.newInstance(host, realm), "tag_signin_dialog").commit();
    }
}
