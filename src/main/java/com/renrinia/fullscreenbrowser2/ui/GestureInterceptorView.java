/*
 * Hands every touch event it receives to a GestureDetectorCompat and reports the detector's result
 * as its own, while laying out no children. setGestureDetector has to be called before the first
 * touch, since onTouchEvent uses the detector directly.
 */
package com.renrinia.fullscreenbrowser2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

public class GestureInterceptorView extends ViewGroup {
    private GestureDetectorCompat gestureDetector;

    public GestureInterceptorView(Context context) {
        super(context);
    }

    public GestureInterceptorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureInterceptorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
