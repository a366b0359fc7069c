/*
 * Watches Android managed app restrictions on Lollipop and above, reads them off the main thread
 * and hands the Bundle to a context that implements ManagedConfigChangedListener. The calls come
 * in this order: startObserve registers a receiver, each restrictions-changed broadcast starts
 * getAppRestrictionsAsync, and stopObserve unregisters the receiver and cancels any pending load.
 * The singleton holds the one receiver and the one pending task shared by these calls.
 * handleManagedConfig then applies the home_page entry to the stored home page and the current
 * WebView.
 */
package com.renrinia.fullscreenbrowser2.managedconfig;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.LogUtils;
import com.renrinia.fullscreenbrowser2.MainActivity;
import com.renrinia.fullscreenbrowser2.Utils;

public final class ManagedConfigHelper {
    private static final String TAG = LogUtils.getTag("ManagedConfigHelper");

    public interface ManagedConfigChangedListener {
        void onAppRestrictionsRetrieved(Bundle appRestrictions);
    }

    private static ManagedConfigHelper instance;

    /**
     * Holds the receiver registered by the latest startObserve; null before observing and after
     * stopObserve.
     */
    private BroadcastReceiver restrictionsReceiver;

    /**
     * The pending restrictions load, if any; cleared only by stopObserve.
     */
    private AsyncTask getAppRestrictionsAsyncTask;

    public static ManagedConfigHelper getInstance() {
        if (instance == null) {
            instance = new ManagedConfigHelper();
        }
        return instance;
    }

    private ManagedConfigHelper() {
    }

    @SuppressLint("NewApi")
    public void startObserve(final Context context) {
        if (Utils.isBelowL()) {
            return;
        }
        if (!(context instanceof ManagedConfigChangedListener)) {
            return;
        }
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the receiver's own onReceive context, not the outer one; if that context
                // is not a listener, the load is silently skipped.
                getAppRestrictionsAsync(context);
            }
        };
        context.registerReceiver(restrictionsReceiver, restrictionsFilter);
    }

    @SuppressLint("NewApi")
    public void stopObserve(Context context) {
        if (Utils.isBelowL()) {
            return;
        }
        if (restrictionsReceiver != null) {
            context.unregisterReceiver(restrictionsReceiver);
        }
        restrictionsReceiver = null;
        if (getAppRestrictionsAsyncTask != null) {
            getAppRestrictionsAsyncTask.cancel(true);
        }
        getAppRestrictionsAsyncTask = null;
    }

    @SuppressLint("NewApi")
    public void getAppRestrictionsAsync(final Context context) {
        if (!(context instanceof ManagedConfigChangedListener)) {
            return;
        }
        // Only the most recent task is stored, so an earlier one is cancelled before it is replaced.
        if (getAppRestrictionsAsyncTask != null) {
            getAppRestrictionsAsyncTask.cancel(true);
        }
        getAppRestrictionsAsyncTask = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... voids) {
                // Runs on a worker thread, so the restrictions lookup stays off the main thread.
                return getAppRestrictions(context);
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                // A task cancelled by stopObserve or replaced by a newer call must not deliver its
                // stale bundle.
                if(this.isCancelled()) {
                    return;
                }
                ((ManagedConfigChangedListener) context).onAppRestrictionsRetrieved(bundle);
            }
        }.execute();
    }

    private static final String KEY_HOME_PAGE = "home_page";

    @SuppressLint("NewApi")
    private Bundle getAppRestrictions(Context context) {
        if (Utils.isBelowL()) {
            return null;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return null;
        }
        return userManager.getApplicationRestrictions(context.getPackageName());
    }

    @SuppressLint("NewApi")
    public static void handleManagedConfig(MainActivity activity, Bundle appRestrictions) {
        Log.v(TAG, "Handling appRestrictions: "+appRestrictions);
        if (appRestrictions != null) {
            if (appRestrictions.containsKey(KEY_HOME_PAGE)) {
                String currentHomePage = AppPreferences.getHomePage(activity);
                String newHomePage = appRestrictions.getString(KEY_HOME_PAGE);
                if (TextUtils.isEmpty(newHomePage)) {
                    Log.v(TAG, "Restriction removed.");
                    AppPreferences.setHomePage(activity, currentHomePage);
                    if (activity.getCurrentWebView() != null) {
                        activity.getCurrentWebView().loadUrl(currentHomePage);
                    }
                } else if (!newHomePage.equals(currentHomePage)) {
                    Log.v(TAG, "Restriction updated.");
                    FirebaseAnalytics.getInstance(activity).logEvent("managedconfig_homepage_updated", null);
                    AppPreferences.setHomePage(activity, newHomePage);
                    if (activity.getCurrentWebView() != null) {
                        activity.getCurrentWebView().loadUrl(newHomePage);
                    }
                }
            }
        }
    }
}
