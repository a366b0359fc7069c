/*
 * Lets the user drag a view around the screen and turns a press that hardly moved into a click.
 * The down event records the view's start position. Each move shifts the view by the finger's step
 * while keeping it inside ScreenInfo's bounds. The up event compares the final position with the
 * start before calling snapToCorner.
 */
package com.renrinia.fullscreenbrowser2.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renrinia.fullscreenbrowser2.LogUtils;

public class ToggleButtonTouchListener implements View.OnTouchListener {
    private static final float CLICK_THRESHOLD = 10f;
    private static final String TAG = LogUtils.getTag(ToggleButtonTouchListener.class.getSimpleName());
    private float mLastMotionX, mLastMotionY;
    private float mLastTouchX, mLastTouchY;
    private float mPrevX, mPrevY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.v(TAG, "ACTION_DOWN: x=" + view.getX() + " y=" + view.getY());
            mLastTouchX = view.getX();
            mLastTouchY = view.getY();
            mPrevX = view.getX();
            mPrevY = view.getY();
            // Event coordinates are relative to the view, which moves with the finger. Each move's
            // dx is therefore the step since the last applied move, and it is added to mPrevX.
            mLastMotionX = event.getX();
            mLastMotionY = event.getY();
            // Returning true on the down event keeps the following move and up events coming to
            // this listener.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = (event.getX() - mLastMotionX);
            float dy = (event.getY() - mLastMotionY);

            float newX = mPrevX + dx;
            float newY = mPrevY + dy;
            if (newX < 0)
                newX = 0;
            if (newY < 0)
                newY = 0;

            // Example: on a 1080 px wide screen, a 100 px wide view asked to go to x = 1000 is
            // held at x = 980.
            if (view.getWidth() + newX >= ScreenInfo.getInstance().getScreenWidth()) {
                newX = ScreenInfo.getInstance().getScreenWidth() - view.getWidth();
            }
            if (view.getHeight() + newY >= ScreenInfo.getInstance().getScreenHeight()) {
                newY = ScreenInfo.getInstance().getScreenHeight() - view.getHeight();
            }
            // Clamped values end exactly at the screen edge, so they pass these tests.
            if (newX < 0 || newY < 0
                    || view.getWidth() + newX > ScreenInfo.getInstance().getScreenWidth()
                    || view.getHeight() + newY > ScreenInfo.getInstance().getScreenHeight()) {
                return true;
            }
            view.setX(newX);
            view.setY(newY);

            view.invalidate();

            mPrevX = newX;
            mPrevY = newY;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.v(TAG, "ACTION_UP: x=" + view.getX() + " y=" + view.getY());
            // Distances are measured between view positions, not touch points: a drag that ends
            // within 10 px of where the view started on both axes counts as a click.
            if (Math.abs(view.getX() - mLastTouchX) < CLICK_THRESHOLD
                    && Math.abs(view.getY() - mLastTouchY) < CLICK_THRESHOLD) {
                Log.v(TAG, "Click detected.");
                view.callOnClick();
            }
            // Runs after every release, whether or not a click was detected.
            ToggleButtonUtils.snapToCorner(view.getContext(), view);
            return true;
        }
        return false;
    }
}
