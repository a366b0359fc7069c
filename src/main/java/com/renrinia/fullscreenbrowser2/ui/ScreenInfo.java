package com.renrinia.fullscreenbrowser2.ui;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.renrinia.fullscreenbrowser2.LogUtils;

import java.lang.reflect.Method;

/**
 * Singleton providing the dimensions of the screen (updated at runtime).
 */
public final class ScreenInfo {

    /**
     * Width and height stay 0 until updateScreenDimension is first called. Until then, callers
     * that compare against them see a zero-sized screen.
     */
    private static ScreenInfo sScreenInfo = null;

    private float mHeight;
    private float mWidth;

    private static final String TAG = LogUtils.getTag("ScreenInfo");

    private ScreenInfo() {
    }

    public static ScreenInfo getInstance() {
        if (sScreenInfo == null) {
            sScreenInfo = new ScreenInfo();
        }
        return sScreenInfo;
    }

    /**
     * Get the width of the screen currently facing the user
     *
     * @return The width in pixels
     */
    public float getScreenWidth() {
        return mWidth;
    }

    /**
     * Get the height of the screen currently facing the user
     *
     * @return The height in pixels
     */
    public float getScreenHeight() {
        return mHeight;
    }

    /**
     * Update the dimension of the screen. If the device doesn't support the needed API,
     * reflection will be used if possible to be as compatible as possible.
     *
     * @param display The Display object that is linked to the Window we are showing
     */
    @SuppressWarnings("deprecation")
    public void updateScreenDimension(Display display) {
        // retrieve screen dimension
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, giving the full physical size instead of the
        // area left to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);

            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Retrieve the real dimension thanks to reflection if the method exists.
            try {
                // These methods are looked up by name through reflection. Any failure to find or
                // invoke them falls back to the app area below.
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");

                mWidth = (Integer) getRawWidth.invoke(display);
                mHeight = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                // getWidth and getHeight exclude system decorations, so these values can be
                // smaller than the physical screen.
                mWidth = display.getWidth();
                mHeight = display.getHeight();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            mWidth = display.getWidth();
            mHeight = display.getHeight();
        }
    }
}
