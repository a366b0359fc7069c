/*
 * Places and animates the browser's floating toggle button. A stored corner preference is turned
 * into screen coordinates, trimmed by display-cutout insets, and applied to the view. Snapping
 * after a drag picks the nearest corner from the button's current position, saves it, then reuses
 * that same placement path. Toggling flips the URL tab's visibility, plays a shrink-and-spin or
 * restore animation on the button, sets the system bars' immersive flags to match, and may show
 * one of two one-time tutorials half a second later; preference flags record which tutorials have
 * been shown.
 */
package com.renrinia.fullscreenbrowser2.ui;

import static com.renrinia.fullscreenbrowser2.AppPreferences.ToggleButtonPosition.TOGGLE_BUTTON_POSITION_BOTTOM_LEFT;
import static com.renrinia.fullscreenbrowser2.AppPreferences.ToggleButtonPosition.TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT;
import static com.renrinia.fullscreenbrowser2.AppPreferences.ToggleButtonPosition.TOGGLE_BUTTON_POSITION_TOP_LEFT;
import static com.renrinia.fullscreenbrowser2.AppPreferences.ToggleButtonPosition.TOGGLE_BUTTON_POSITION_TOP_RIGHT;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.renrinia.fullscreenbrowser2.AppPreferences;
import com.renrinia.fullscreenbrowser2.AppPreferences.ToggleButtonPosition;
import com.renrinia.fullscreenbrowser2.LogUtils;
import com.renrinia.fullscreenbrowser2.R;

/**
 * Holds only static methods; the private constructor below blocks instances.
 */
public final class ToggleButtonUtils {
    private static final String TAG = LogUtils.getTag(ToggleButtonUtils.class.getSimpleName());

    private ToggleButtonUtils() {

    }

    /**
     * Width and height come from the laid-out view. Before layout they read as zero, so for a
     * right or bottom corner the button's left or top edge is placed exactly on the screen's right
     * or bottom edge.
     */
    public static void updateToggleButtonPosition(Context context, View toggleButton, boolean animate) {
        ScreenInfo screenInfo = ScreenInfo.getInstance();
        AppPreferences.ToggleButtonPosition position = AppPreferences.getToggleButtonPosition(context);
        // Both start at 0, so TOP_LEFT, which has no case of its own, stays at the origin.
        float x = 0;
        float y = 0;
        switch (position) {
            case TOGGLE_BUTTON_POSITION_TOP_RIGHT:
                // Example: a 1080-wide screen and a 120-wide button give x = 960.
                x = screenInfo.getScreenWidth() - toggleButton.getWidth();
                break;
            case TOGGLE_BUTTON_POSITION_BOTTOM_LEFT:
                y = screenInfo.getScreenHeight() - toggleButton.getHeight();
                break;
            case TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT:
                x = screenInfo.getScreenWidth() - toggleButton.getWidth();
                y = screenInfo.getScreenHeight() - toggleButton.getHeight();
                break;
        }

        // Cutout insets exist only from API 28, and getRootWindowInsets is null while the view is
        // detached; in either case the untrimmed coordinates are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && toggleButton.getRootWindowInsets() != null) {
            DisplayCutout displayCutout = toggleButton.getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                // Only a coordinate away from the origin is trimmed, and it is trimmed by the sum
                // of both opposite insets. With an 80 px right inset, the 960 above becomes 880; a
                // 0 for a left or top edge is left alone.
                if (x != 0) {
                    x -= (displayCutout.getSafeInsetLeft() + displayCutout.getSafeInsetRight());
                }
                if (y != 0) {
                    y -= (displayCutout.getSafeInsetTop() + displayCutout.getSafeInsetBottom());
                }
            }
        }

        // The view's property animator starts by itself on the next frame, so no start call is
        // needed.
        if (animate) {
            toggleButton.animate().x(x);
            toggleButton.animate().y(y);
        } else {
            toggleButton.setX(x);
            toggleButton.setY(y);
        }
    }

    /**
     * Example: on a 1080x1920 screen, a button whose top-left is at (700, 300) is not left of 540
     * but is above 960, so TOP_RIGHT is chosen. The test uses the button's top-left corner, not
     * its center.
     */
    public static void snapToCorner(Context context, View toggleButton) {
        float screenWidth = ScreenInfo.getInstance().getScreenWidth();
        float screenHeight = ScreenInfo.getInstance().getScreenHeight();
        float buttonX = toggleButton.getX();
        float buttonY = toggleButton.getY();
        boolean isLeft = buttonX < screenWidth / 2;
        boolean isTop = buttonY < screenHeight / 2;

        ToggleButtonPosition position;
        if (isTop) {
            if (isLeft) {
                position = TOGGLE_BUTTON_POSITION_TOP_LEFT;
            } else {
                position = TOGGLE_BUTTON_POSITION_TOP_RIGHT;
            }
        } else {
            if (isLeft) {
                position = TOGGLE_BUTTON_POSITION_BOTTOM_LEFT;
            } else {
                position = TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT;
            }
        }

        // Saving first matters because updateToggleButtonPosition reads the position back from
        // preferences.
        AppPreferences.setToggleButtonPosition(context, position);

        updateToggleButtonPosition(context, toggleButton, true);
    }

    /**
     * The branch depends only on the URL tab's current visibility, so each call flips it.
     */
    public static void toggle(final Activity activity, final View urlTab, final View toggleButton) {
        if (urlTab.getVisibility() == View.VISIBLE) {
            // With edge gestures on, the button is hidden together with the tab and shown again
            // with it in the other branch.
            if (AppPreferences.getEdgeGestureEnabled(activity)) {
                toggleButton.setVisibility(View.GONE);
            }

            urlTab.setVisibility(View.GONE);

            // Make button big, small, then rotate
            AnimatorSet animation = new AnimatorSet();
            // Timeline: scale to 1.25 over 50 ms, then down to 0.65 over 450 ms. In parallel,
            // rotation goes to 180 degrees over 500 ms and then snaps back to 0 in 0 ms. The whole
            // set lasts 500 ms and leaves the button small and unrotated.
            AnimatorSet animation1 = new AnimatorSet();
            ObjectAnimator js1 = ObjectAnimator.ofFloat(toggleButton, "scaleX", 1.25f).setDuration(50);
            ObjectAnimator js2 = ObjectAnimator.ofFloat(toggleButton, "scaleY", 1.25f).setDuration(50);
            animation1.play(js1).with(js2);

            AnimatorSet animation2 = new AnimatorSet();
            ObjectAnimator js3 = ObjectAnimator.ofFloat(toggleButton, "scaleX", .65f).setDuration(450);
            ObjectAnimator js4 = ObjectAnimator.ofFloat(toggleButton, "scaleY", .65f).setDuration(450);
            animation2.play(js3).with(js4);

            AnimatorSet animation3 = new AnimatorSet();
            animation3.play(animation1).before(animation2);

            AnimatorSet animation4 = new AnimatorSet();
            ObjectAnimator js5 = ObjectAnimator.ofFloat(toggleButton, "rotation", 180f).setDuration(500);
            ObjectAnimator js6 = ObjectAnimator.ofFloat(toggleButton, "rotation", 0f).setDuration(0);
            animation4.play(js5).before(js6);

            animation.play(animation3).with(animation4);

            animation.start();
        } else {
            if (AppPreferences.getEdgeGestureEnabled(activity)) {
                toggleButton.setVisibility(View.VISIBLE);
            }

            urlTab.setVisibility(View.VISIBLE);

            // Restore the button's size and rotation
            AnimatorSet animation = new AnimatorSet();
            // Scale returns to 1 over 500 ms. Rotation is set to 0 at once, which also clears any
            // angle left by an interrupted hide animation.
            ObjectAnimator js3 = ObjectAnimator.ofFloat(toggleButton, "scaleX", 1f).setDuration(500);
            ObjectAnimator js4 = ObjectAnimator.ofFloat(toggleButton, "scaleY", 1f).setDuration(500);
            ObjectAnimator js6 = ObjectAnimator.ofFloat(toggleButton, "rotation", 0f).setDuration(0);
            animation.play(js3).with(js4).with(js6);
            animation.start();
        }

        // Bars are hidden exactly when the tab is now hidden, so this call must follow the
        // visibility change above.
        setHideyBar(activity.getWindow().getDecorView(), urlTab.getVisibility() != View.VISIBLE);

        // This is read after the flip: true means the tab was just shown, which selects the
        // enter-fullscreen tutorial.
        final boolean isUrlTabShown = urlTab.getVisibility() == View.VISIBLE;
        if ((isUrlTabShown && !AppPreferences.getEnterFullscreenTutorialShown(activity)) ||
                (!isUrlTabShown && !AppPreferences.getExitFullscreenTutorialShown(activity))) {
            // The 500 ms delay equals the length of the button animations above. A Handler built
            // without arguments binds to the calling thread's looper, so toggle must run on a
            // thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFeatureDiscovery(activity, toggleButton, isUrlTabShown);
                }
            }, 500);
        }
    }

    public static void setHideyBar(View rootView, boolean hideyBar) {

        // Starting from the current flags keeps any other system UI bits the view already has;
        // only the three below are set or cleared.
        int uiOptions = rootView.getSystemUiVisibility();

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (hideyBar) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }

        // Status bar hiding: Backwards compatible to Jelly Bean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (hideyBar) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }

        // Immersive mode: Backward compatible to KitKat.
        // Note that this flag doesn't do anything by itself, it only augments the behavior
        // of HIDE_NAVIGATION and FLAG_FULLSCREEN. All three flags are toggled together.
        // Sticky immersive mode makes the navigation and status bars semi-transparent,
        // and the UI flag does not get cleared when the user interacts with the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hideyBar) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        rootView.setSystemUiVisibility(uiOptions);
    }

    /**
     * When edge gestures are enabled, this returns before setting either flag, so the tutorial
     * stays pending for a later toggle.
     */
    public static void showFeatureDiscovery(final Activity activity, final View toggleButton, final boolean isUrlTabShown) {
        if (AppPreferences.getEdgeGestureEnabled(activity)) {
            return;
        }

        TutorialUtils.showForView(activity, toggleButton,
                activity.getString(isUrlTabShown ? R.string.tutorial_title_enter_fullscreen : R.string.tutorial_title_exit_fullscreen),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        // Tapping the highlighted target performs the button's own click, so the
                        // tutorial also carries out the real toggle.
                        toggleButton.callOnClick();
                    }
                });

        // The flag is saved as soon as the tutorial is shown, not when it is dismissed, so it is
        // not shown again even if the user never taps it.
        if (isUrlTabShown) {
            AppPreferences.setEnterFullscreenTutorialShown(activity, true);
        } else {
            AppPreferences.setExitFullscreenTutorialShown(activity, true);
        }
    }
}
