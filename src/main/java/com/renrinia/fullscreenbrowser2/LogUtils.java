/*
 * Builds log tags by putting a fixed "Hidey-" prefix before a name.
 */
package com.renrinia.fullscreenbrowser2;

public final class LogUtils {
    private LogUtils() {
        // Not used.
    }
    public static String getTag(String tag) {
        return "Hidey-" + tag;
    }
}
