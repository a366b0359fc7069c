/*
 * Tests of the homepage. It can be set in a dialog, either by its OK button or by the keyboard's
 * done action, and the Home menu item then loads it. A homepage from the app's managed
 * restrictions is applied at start and again on each ACTION_APPLICATION_RESTRICTIONS_CHANGED
 * broadcast, but only while the activity is started. restrictionsChanged hands that broadcast
 * directly to the receivers the application has registered and counts them.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private static final String DIALOG = "tag_homepage_dialog";

    private static EditText openDialog(MainActivity activity) {
        TestSupport.clickMenu(activity, R.id.action_set_homepage);
        // fragment() idles first, so the dialog shown by the menu click is committed before it is
        // looked up by tag.
        HomePageDialogFragment dialog = TestSupport.fragment(activity.getSupportFragmentManager(), DIALOG);
        return dialog.getView().findViewById(R.id.homepage_url);
    }

    @Test
    public void setHomepageWithOkOrDoneThenHomeLoadsIt() throws Exception {
        AppPreferences.setHomePage(TestSupport.context(), "https://old.example/");
        MainActivity activity = TestSupport.launch().get();
        EditText url = openDialog(activity);
        assertEquals("https://old.example/", url.getText().toString());
        url.setText("https://new.example/");
        ((android.view.View) url.getParent()).findViewById(R.id.ok).performClick();
        assertEquals("https://new.example/", AppPreferences.getHomePage(activity));

        url = openDialog(activity);
        url.setText("https://done.example/");
        // The done action saves the address just as the OK button does.
        url.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://done.example/", AppPreferences.getHomePage(activity));

        TestSupport.clickMenu(activity, R.id.action_home);
        // The Home item loads the stored homepage into the current web view.
        assertEquals("https://done.example/", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    private static void setRestrictions(Bundle restrictions) {
        Context context = TestSupport.context();
        // Robolectric's UserManager shadow returns this bundle as the package's restrictions when
        // the app reads them.
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(context.getPackageName(), restrictions);
    }

    /** Delivers the broadcast as the system does, to the registered receivers, with the registering context. */
    private static int restrictionsChanged(MainActivity activity) {
        Intent intent = new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        int delivered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // Only receivers whose filter lists the restrictions action get the intent. The count
            // shows whether a listener is still registered.
            if (wrapper.intentFilter.hasAction(intent.getAction())) {
                wrapper.broadcastReceiver.onReceive(activity, intent);
                delivered++;
            }
        }
        // Idling runs any work the receiver posted before the test asserts.
        TestSupport.idle();
        return delivered;
    }

    @Test
    public void managedHomePageIsSetAndLoadedWhileStarted() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("home_page", "https://managed.example/");
        setRestrictions(restrictions);
        // The restrictions task runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The restrictions are set before launch, so the managed homepage is read during startup.
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        WebView webView = activity.getCurrentWebView();
        assertEquals("https://managed.example/", AppPreferences.getHomePage(activity));
        assertEquals("https://managed.example/", shadowOf(webView).getLastLoadedUrl());

        // A change is read again on the broadcast.
        restrictions.putString("home_page", "https://changed.example/");
        setRestrictions(restrictions);
        // Exactly one receiver handles the action while the activity is started.
        assertEquals(1, restrictionsChanged(activity));
        assertEquals("https://changed.example/", shadowOf(webView).getLastLoadedUrl());

        // An empty one keeps and reloads the current homepage.
        webView.loadUrl("https://elsewhere.example/");
        // The empty value is the case checked below. The stored homepage stays, and the web view
        // goes from the elsewhere page back to it.
        restrictions.putString("home_page", "");
        setRestrictions(restrictions);
        restrictionsChanged(activity);
        assertEquals("https://changed.example/", AppPreferences.getHomePage(activity));
        assertEquals("https://changed.example/", shadowOf(webView).getLastLoadedUrl());

        // Stopped, it no longer listens.
        controller.pause().stop();
        // After pause and stop, no receiver matches the action, so the activity unregistered it by
        // then.
        assertEquals(0, restrictionsChanged(activity));
    }
}
