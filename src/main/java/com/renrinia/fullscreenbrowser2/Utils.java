/*
 * Static helpers that check the platform version and whether features gated behind the Plus
 * purchase are available.
 */
package com.renrinia.fullscreenbrowser2;

import android.content.Context;
import android.os.Build;

import com.renrinia.fullscreenbrowser2.billing.BillingManager;

/**
 * Helper methods.
 */
public class Utils {
    public static boolean isBelowL() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tabs and image download are both gated on the same BillingManager Plus activation check, so
     * they turn on and off together.
     */
    public static boolean isTabFeatureSupported(Context context) {
        return BillingManager.getInstance(context).isPlusActivated();
    }

    public static boolean isDownloadImageFeatureSupported(Context context) {
        return BillingManager.getInstance(context).isPlusActivated();
    }
}
