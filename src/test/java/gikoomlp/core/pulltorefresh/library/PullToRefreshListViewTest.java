/*
 * Robolectric tests that drive a PullToRefreshListView inside a started activity with synthetic
 * touch gestures and count how often its refresh and last-item listeners fire. setUp builds a
 * 40-row list of 100px rows, registers the two counters and shows the view. drag sends one down,
 * ten moves and one up, then advances the main looper, so work the view posts has run before the
 * assertions.
 */
package gikoomlp.core.pulltorefresh.library;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    private PullToRefreshListView view;
    /**
     * Counters bumped by the listeners set in setUp; JUnit builds a new test instance for each
     * test, so each test starts at zero.
     */
    private int refreshes;
    private int lastItemCalls;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullToRefreshListView(activity, null);
        view.setAdapter(new BaseAdapter() {
            // Forty rows of 100px give 4000px of rows, far more than fit on screen, so the list
            // has room to scroll and its last row starts out of view.
            public int getCount() { return 40; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return row;
            }
        });
        view.setOnRefreshListener(refreshView -> refreshes++);
        view.setOnLastItemVisibleListener(() -> lastItemCalls++);
        activity.setContentView(view);
        idle();
    }

    private void idle() {
        // idleFor runs the main-looper tasks due within the next two seconds, so delayed posts
        // also run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 30ms apart split the distance evenly; for example, from 100 to 600 each
            // step adds 50px.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, 50,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    @Test
    public void pullDownAtTopRefreshesOnlyWhenPulledFarEnough() {
        // A 30px pull is expected to fall short of the refresh threshold, so no refresh starts.
        drag(100, 130);
        assertEquals(0, refreshes);

        drag(100, 600);
        assertEquals(1, refreshes);
        assertTrue(view.isRefreshing());
        // A second full pull while a refresh is running must not call the listener again.
        drag(100, 600);
        assertEquals("no second refresh while refreshing", 1, refreshes);

        view.onRefreshComplete();
        assertFalse(view.isRefreshing());
        // The list's one built-in header is the loading header.
        assertEquals(1, view.getRefreshableView().getHeaderViewsCount());
    }

    @Test
    public void scrollStoppingOnLastRowCallsOnLastItemVisible() {
        // At the top, a 50px upward drag scrolls a little but does not bring the last row into
        // view.
        drag(300, 250);
        assertEquals(0, lastItemCalls);

        // setSelection(39) jumps to the last row, so the drag that follows ends with the last row
        // visible.
        view.getRefreshableView().setSelection(39);
        idle();
        drag(300, 200);
        assertEquals(1, lastItemCalls);
        assertEquals(0, refreshes);
    }
}
