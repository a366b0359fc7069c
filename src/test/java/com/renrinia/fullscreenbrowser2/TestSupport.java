package com.renrinia.fullscreenbrowser2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingStore;
import com.renrinia.fullscreenbrowser2.billing.BillingManager;
import com.renrinia.fullscreenbrowser2.managedconfig.ManagedConfigHelper;
import com.renrinia.fullscreenbrowser2.tab.TabManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Starts MainActivity as the launcher does, each test from fresh singletons. */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The singletons outlive one test's activity in Robolectric's sandbox. */
    static void resetSingletons() throws Exception {
        for (Object[] singleton : new Object[][] {
                {BillingManager.class, "INSTANCE"}, {TabManager.class, "INSTANCE"},
                {ManagedConfigHelper.class, "instance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        BillingStore.clear();
    }

    static final String SKU_PLUS = "com.renrinia.fullscreenbrowser2.plus_upgrade";

    static ActivityController<MainActivity> launch() throws Exception {
        return launch(null);
    }

    /** With a Purchase.PurchaseState, the store holds a Plus purchase in that state. */
    static ActivityController<MainActivity> launch(Integer plusPurchaseState) throws Exception {
        resetSingletons();
        if (plusPurchaseState != null) {
            BillingStore.addPurchase(SKU_PLUS, plusPurchaseState);
        }
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the web engine: from now on each URL the current web view loads starts and finishes
     * loading and enters its history. Loads url.
     */
    static WebView finishPage(MainActivity activity, String url) {
        WebView webView = activity.getCurrentWebView();
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(url);
        shadowOf(webView).pushEntryToHistory(url);
        idle();
        return webView;
    }

    static void clickMenu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Touches view along the points {x, y}, 10 ms apart; returns whether the view took the first touch. */
    static boolean swipe(View view, float[]... points) {
        long start = SystemClock.uptimeMillis();
        boolean taken = false;
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 10 * i, action, points[i][0], points[i][1], 0);
            boolean handled = view.dispatchTouchEvent(event);
            taken = i == 0 ? handled : taken;
            event.recycle();
        }
        TestSupport.idle();
        return taken;
    }

    /** The item as the action bar shows it. */
    static MenuItem toolbarItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Runs the main looper until the condition holds, while other threads (Glide's) work. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static String snackbarText(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static <T extends Fragment> T fragment(FragmentManager fragmentManager, String tag) {
        idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) fragmentManager.findFragmentByTag(tag);
        return fragment;
    }
}
