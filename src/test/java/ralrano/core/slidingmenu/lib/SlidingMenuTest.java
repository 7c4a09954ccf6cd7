/*
 * A Robolectric test that drives a SlidingMenu, hosted by a SlidingFragmentActivity, with touch
 * drags and with the activity's toggle and showContent calls. It checks whether the menu is
 * showing, whether the menu view is visible and how far the content is shifted. drag sends a
 * horizontal gesture at y 200 and then runs the main looper for one second, so scrolling can
 * finish before each check.
 */
package ralrano.core.slidingmenu.lib;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ralrano.core.slidingmenu.lib.app.SlidingFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    @Test
    public void dragsAndCallsShowAndHideTheMenu() {
        SlidingFragmentActivity activity = Robolectric.buildActivity(SlidingFragmentActivity.class).setup().get();
        View content = new View(activity);
        content.setClickable(true);
        TextView menuView = new TextView(activity);
        activity.setContentView(content);
        activity.setBehindContentView(menuView);
        SlidingMenu menu = activity.getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        // A behind offset of 60 leaves a 60px strip of content in view when the menu is open; the
        // translation check and the closing tap below rely on this.
        menu.setBehindOffset(60);
        menu.setBehindScrollScale(1.0f);
        idle();
        assertFalse(menuView.isShown());

        // Edge-only mode: a drag from the middle does not open the menu.
        drag(menu, 150, 300);
        assertFalse(menu.isMenuShowing());

        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        drag(menu, 150, 300);
        assertTrue(menu.isMenuShowing());
        assertTrue(menuView.isShown());
        // When fully open, the content is shifted by the width minus the 60px offset; for example,
        // 420px for a 480px-wide menu.
        assertEquals(menu.getWidth() - 60, ((View) content.getParent()).getTranslationX(), 0.5f);

        // A tap on the content still in view closes the menu.
        drag(menu, menu.getWidth() - 30, menu.getWidth() - 30);
        // Down and up at the same x, 30px from the right edge, land inside the 60px strip of
        // content still in view.
        assertFalse(menu.isMenuShowing());
        assertFalse(menuView.isShown());
        assertEquals(0, ((View) content.getParent()).getTranslationX(), 0.5f);

        activity.toggle();
        // No idle comes before this check, so isMenuShowing must report the new state as soon as
        // toggle returns.
        assertTrue(menu.isMenuShowing());
        activity.showContent();
        // Idling lets the close run before the menu view's visibility is checked.
        idle();
        assertFalse(menu.isMenuShowing());
        assertFalse(menuView.isShown());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }
}
