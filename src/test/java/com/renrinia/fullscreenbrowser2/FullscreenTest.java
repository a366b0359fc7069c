/*
 * Robolectric tests of fullscreen mode, its tutorials and the gestures that end it. A
 * toggle-button click hides the URL tab and sets the three bar-hiding flags on the decor view, and
 * a second click restores both. The tests also cover dragging the button to a corner,
 * ToggleButtonUtils' quadrant and flag rules, and flings near the screen edges. The edge-gesture
 * preference is written before launch so the activity reads it at start. The helpers read the
 * decor view's flags and find the topmost TapTargetView, whose private title is read by
 * reflection.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.renrinia.fullscreenbrowser2.AppPreferences.ToggleButtonPosition;
import com.renrinia.fullscreenbrowser2.ui.PullMenuGestureListener;
import com.renrinia.fullscreenbrowser2.ui.ScreenInfo;
import com.renrinia.fullscreenbrowser2.ui.ToggleButtonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 10 and 11: fullscreen and the edge gestures that leave it. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    /**
     * Together these three flags hide the status and navigation bars. Comparing a masked value
     * against this constant ignores any other visibility bits.
     */
    private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static void setEdgeGestures(boolean enabled) {
        // commit() writes synchronously, so the activity launched next already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putBoolean("edge_gesture_enabled", enabled).commit();
    }

    private static int barFlags(MainActivity activity) {
        // The mask keeps only the three bar bits: the result is BARS_HIDDEN when hidden, 0 when
        // shown, or a partial mix.
        return activity.getWindow().getDecorView().getSystemUiVisibility() & BARS_HIDDEN;
    }

    private static void idleForTutorial() {
        // Advances the paused main looper by one second, running tasks posted with delays up to
        // that. The tests call it before checking which tutorial is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The shown tutorial (TapTargetView) on top, if any. */
    private static TapTargetView tutorial(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The loop scans from the last child down because later children draw on top, so the
        // topmost tutorial is found first. It returns null when none is attached.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static String tutorialTitle(MainActivity activity) throws Exception {
        // The private field is read by reflection. With no tutorial shown, tutorial() returns null
        // and get() throws NullPointerException for this instance field.
        Field title = TapTargetView.class.getDeclaredField("title");
        title.setAccessible(true);
        return title.get(tutorial(activity)).toString();
    }

    @Test
    public void toggleHidesAndShowsUrlTabAndBarsWithTheTutorials() throws Exception {
        // With edge gestures off, the toggle button stays visible in fullscreen (checked below).
        // In the edge-gesture test it goes GONE.
        setEdgeGestures(false);
        MainActivity activity = TestSupport.launch().get();
        View urlTab = activity.findViewById(R.id.url_tab);
        View toggleButton = activity.findViewById(R.id.toggle_button);

        toggleButton.performClick();
        assertEquals(View.GONE, urlTab.getVisibility());
        assertEquals(BARS_HIDDEN, barFlags(activity));
        assertEquals(View.VISIBLE, toggleButton.getVisibility());
        idleForTutorial();
        assertTrue(AppPreferences.getExitFullscreenTutorialShown(activity));
        assertEquals(activity.getString(R.string.tutorial_title_exit_fullscreen), tutorialTitle(activity));

        // The second click leaves fullscreen: all three bar bits are cleared and the
        // enter-fullscreen tutorial gets recorded.
        toggleButton.performClick();
        assertEquals(View.VISIBLE, urlTab.getVisibility());
        assertEquals(0, barFlags(activity));
        idleForTutorial();
        assertTrue(AppPreferences.getEnterFullscreenTutorialShown(activity));
    }

    @Test
    public void dragMovesTheButtonAndReleaseSnapsItToTheNearestCornerThenStartFullscreened() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        View toggleButton = activity.findViewById(R.id.toggle_button);
        float startX = toggleButton.getX();
        // The points are view-local: DOWN at (5,5), two MOVEs to (-195,305), then UP at the same
        // spot. That drags the button about 200 px left and 300 px down, and the release saves the
        // bottom-left corner.
        TestSupport.swipe(toggleButton, new float[] {5, 5}, new float[] {-45, 105}, new float[] {-195, 305}, new float[] {-195, 305});
        assertEquals(ToggleButtonPosition.TOGGLE_BUTTON_POSITION_BOTTOM_LEFT, AppPreferences.getToggleButtonPosition(activity));
        // startX was read before the drag, so this shows the button began in the right half and
        // the left corner is a real move.
        assertTrue(startX > ScreenInfo.getInstance().getScreenWidth() / 2);

        // Once start_fullscreened is stored, a fresh launch begins with the URL tab already
        // hidden.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("start_fullscreened", true).commit();
        activity = TestSupport.launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.url_tab).getVisibility());
    }

    @Test
    public void snapPicksTheQuadrantOfTheTopLeftPointAndBarFlagsKeepOthers() {
        // No activity is launched here, so ScreenInfo is fed the default display first to give
        // real width and height.
        ScreenInfo.getInstance().updateScreenDimension(
                TestSupport.context().getSystemService(android.view.WindowManager.class).getDefaultDisplay());
        float width = ScreenInfo.getInstance().getScreenWidth();
        float height = ScreenInfo.getInstance().getScreenHeight();
        View view = new View(TestSupport.context());
        // The points sit on the quadrant borders. x = width/2 snaps right while width/2 - 1 snaps
        // left, and y = height/2 snaps bottom. So the view's top-left point is left when x <
        // width/2 and top when y < height/2.
        float[][] points = {{0, 0}, {width / 2, 0}, {width / 2 - 1, height / 2}, {width - 1, height - 1}};
        ToggleButtonPosition[] expected = {ToggleButtonPosition.TOGGLE_BUTTON_POSITION_TOP_LEFT,
                ToggleButtonPosition.TOGGLE_BUTTON_POSITION_TOP_RIGHT,
                ToggleButtonPosition.TOGGLE_BUTTON_POSITION_BOTTOM_LEFT,
                ToggleButtonPosition.TOGGLE_BUTTON_POSITION_BOTTOM_RIGHT};
        for (int i = 0; i < points.length; i++) {
            view.setX(points[i][0]);
            view.setY(points[i][1]);
            ToggleButtonUtils.snapToCorner(TestSupport.context(), view);
            assertEquals(expected[i], AppPreferences.getToggleButtonPosition(TestSupport.context()));
        }

        // Presetting LAYOUT_STABLE shows that setHideyBar adds or clears only the three bar bits
        // and leaves other flags as they were.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        ToggleButtonUtils.setHideyBar(view, true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | BARS_HIDDEN, view.getSystemUiVisibility());
        ToggleButtonUtils.setHideyBar(view, false);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, view.getSystemUiVisibility());
    }

    @Test
    public void flingFromAnEdgeLeavesFullscreenAndTheEdgeTutorialShowsFirst() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        View urlTab = activity.findViewById(R.id.url_tab);
        View toggleButton = activity.findViewById(R.id.toggle_button);
        View interceptor = activity.findViewById(R.id.gesture_interceptor);

        // Edge gestures are on by default here, so entering fullscreen also hides the toggle
        // button. The left-edge tutorial shows first, and the right-edge one follows once the
        // first is dismissed and the looper runs.
        toggleButton.performClick();
        assertEquals(View.GONE, toggleButton.getVisibility());
        assertEquals(activity.getString(R.string.tutorial_title_edge_gesture_from_left), tutorialTitle(activity));
        tutorial(activity).dismiss(true);
        idleForTutorial();
        assertEquals(activity.getString(R.string.tutorial_title_edge_gesture_from_right), tutorialTitle(activity));
        assertTrue(AppPreferences.getEdgeGestureTutorialShown(activity));

        // A touch away from the edges goes on to the web view.
        assertFalse(TestSupport.swipe(interceptor, new float[] {160, 200}, new float[] {180, 200}));
        assertEquals(View.GONE, urlTab.getVisibility());
        // The touch starts 2 px inside the right edge and moves 60 px left every 10 ms. That fast
        // leftward fling leaves fullscreen, and the interceptor takes its DOWN, so swipe returns
        // true.
        float right = interceptor.getWidth() - 2;
        assertTrue(TestSupport.swipe(interceptor, new float[] {right, 200}, new float[] {right - 60, 200}, new float[] {right - 120, 200}));
        assertEquals(View.VISIBLE, urlTab.getVisibility());
        assertEquals(View.VISIBLE, toggleButton.getVisibility());
        assertEquals(0, barFlags(activity));
    }

    @Test
    public void flingsDoNothingWithEdgeGesturesOff() throws Exception {
        setEdgeGestures(false);
        MainActivity activity = TestSupport.launch().get();
        activity.findViewById(R.id.toggle_button).performClick();
        // The listener is built directly so onDown and onFling can be called without any touch
        // dispatch.
        PullMenuGestureListener listener = new PullMenuGestureListener(activity, activity);
        // The DOWN is at x = 2, at the left edge, y = 200. Below, the same event serves as both
        // fling ends with a velocityX of 5000.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 200, 0);
        assertTrue(listener.onDown(down));
        // With the preference off, onDown still accepts the touch, but the fling is refused and
        // fullscreen stays on.
        assertFalse(listener.onFling(down, down, 5000, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.url_tab).getVisibility());
    }
}
