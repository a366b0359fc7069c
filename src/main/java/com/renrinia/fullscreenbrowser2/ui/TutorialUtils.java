package com.renrinia.fullscreenbrowser2.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.R;

/**
 * Wrappers around TapTargetView with shared styling. The description text is always empty.
 */
public class TutorialUtils {
    /**
     * Not cancelable: a tap outside does not dismiss it, so the user has to tap the target.
     */
    public static void showForView(Activity activity, View targetView, String title, TapTargetView.Listener listener) {
        TapTargetView.showFor(activity, TapTarget.forView(targetView, title, "")
                        .outerCircleColor(android.R.color.white)
                        .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                        .targetCircleColor(android.R.color.holo_blue_dark)   // Specify a color for the target circle
                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                        .titleTextColor(android.R.color.primary_text_light)              // Specify the color of the title text
                        .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                        .descriptionTextColor(android.R.color.secondary_text_light)        // Specify the color of the description text
                        .dimColor(android.R.color.black)              // If set, will dim behind the view with 30% opacity of the given color
                        .drawShadow(true)                   // Whether to draw a drop shadow or not
                        .cancelable(false)                   // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(true)                   // Whether to tint the target view's color
                        .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                        .targetRadius(60)                  // Specify the target radius (in dp)

                , listener);
    }

    /**
     * Unlike showForView, this one is cancelable and uses a lighter outer circle (alpha 0.80).
     */
    public static void showForBounds(Activity activity, Rect target, String title, TapTargetView.Listener listener) {
        TapTargetView.showFor(activity,
                TapTarget.forBounds(target, title, "")
                        .outerCircleColor(android.R.color.white)
                        .outerCircleAlpha(0.80f)            // Specify the alpha amount for the outer circle
                        .targetCircleColor(android.R.color.holo_blue_dark)   // Specify a color for the target circle
                        .titleTextSize(20)                  // Specify the size (in sp) of the title text
                        .titleTextColor(android.R.color.primary_text_light)              // Specify the color of the title text
                        .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                        .descriptionTextColor(android.R.color.secondary_text_light)        // Specify the color of the description text
                        .dimColor(android.R.color.black)              // If set, will dim behind the view with 30% opacity of the given color
                        .drawShadow(true)                   // Whether to draw a drop shadow or not
                        .cancelable(true)                   // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(true)                   // Whether to tint the target view's color
                        .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                        .targetRadius(60)                  // Specify the target radius (in dp)

                , listener);
    }

    /**
     * First step of the two-part edge-gesture tutorial. The target is a zero-size point on the
     * left edge at half the screen height. Example: height 1920 gives y = 960.
     */
    public static void showFlingFromLeftTutorial(final Activity activity) {
        int centerY = (int) (ScreenInfo.getInstance().getScreenHeight() / 2);
        Rect target = new Rect(0, centerY, 0, centerY);

        showForBounds(activity, target, activity.getString(R.string.tutorial_title_edge_gesture_from_left), new TapTargetView.Listener() {
            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                showFlingFromRightTutorial(activity);
            }
        });
    }

    public static void showFlingFromRightTutorial(final Activity activity) {
        int screenWidth = (int) ScreenInfo.getInstance().getScreenWidth();
        int centerY = (int) (ScreenInfo.getInstance().getScreenHeight() / 2);
        // Point on the right edge at mid-height. Example: 1080 × 1920 gives (1080, 960).
        Rect target = new Rect(screenWidth, centerY, screenWidth, centerY);

        showForBounds(activity, target, activity.getString(R.string.tutorial_title_edge_gesture_from_right), null);

        // Recorded when the second step is shown, not when it is dismissed.
        AppPreferences.setEdgeGestureTutorialShown(activity, true);
    }
}
