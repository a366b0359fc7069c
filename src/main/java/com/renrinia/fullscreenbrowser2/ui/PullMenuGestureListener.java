/*
 * Turns flings that start near the left or right screen edge into onFlingFromLeft or
 * onFlingFromRight calls, provided the edge gesture setting is on. onDown records where the
 * gesture started and onFling reads those flags, so the two rely on being called in that order for
 * the same gesture.
 */
package com.renrinia.fullscreenbrowser2.ui;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.R;

public class PullMenuGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final static String TAG = "PullMenuGestureListener";
    private final Context context;
    private final EdgeFlingGestureListener edgeFlingGestureListener;
    private boolean fromLeft;
    private boolean fromTop;
    private boolean fromEdge;

    public PullMenuGestureListener(Context context, EdgeFlingGestureListener edgeFlingGestureListener) {
        this.context = context;
        this.edgeFlingGestureListener = edgeFlingGestureListener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        float width = ScreenInfo.getInstance().getScreenWidth();
        float height = ScreenInfo.getInstance().getScreenHeight();
        // The side comes from the screen half and the edge from the margin. With a 1080 px width
        // and a 40 px margin, x = 20 counts as a left edge start and x = 1060 as a right one,
        // while x = 500 is no edge.
        fromLeft = x < (width / 2);
        fromTop = y < (height / 2);

        int margin = context.getResources().getDimensionPixelSize(R.dimen.webview_margin);
        fromEdge = (x < margin) || (x > (width - margin));

        return fromEdge;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!AppPreferences.getEdgeGestureEnabled(context)) {
            Log.v(TAG, "Edge gesture disabled - onFling ignored.");
            return false;
        }

        if (!fromEdge) {
            Log.v(TAG, "Not fling from edge - onFling ignored.");
            return false;
        }

        Log.v(TAG, "onFling: velocityX=" + velocityX);
        if (fromLeft) {
            edgeFlingGestureListener.onFlingFromLeft();
        } else {
            edgeFlingGestureListener.onFlingFromRight();
        }
        return true;
    }

    public interface EdgeFlingGestureListener {
        void onFlingFromLeft();

        void onFlingFromRight();
    }
}
