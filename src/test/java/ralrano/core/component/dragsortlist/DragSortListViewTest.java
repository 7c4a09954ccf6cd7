/*
 * Robolectric tests that reorder a four-item list by dragging a row's handle in a
 * DragSortListView. sortList shows a list of 100px rows, each with a 50px-wide handle at its left
 * edge. It sets a DragSortController as both the float-view manager and the touch listener, and
 * its drop listener applies each drop to the backing list through the adapter. drag sends a
 * vertical gesture at a fixed x and then runs the main looper, and the assertions read the items
 * list that the adapter changes in place.
 */
package ralrano.core.component.dragsortlist;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

    @Test
    public void dropFromHandleReordersThroughDropListener() {
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        DragSortListView list = sortList(items, 0);

        // x = 200 lies outside the 50px handle, so no drag should start.
        drag(list, 200, 50, 250);
        assertEquals("a drag away from the handle moves nothing", Arrays.asList("a", "b", "c", "d"), items);

        // Starts mid-row on "a" at y 50 and ends at y 250 inside the third row (200-300), so "a"
        // lands at index 2.
        drag(list, 20, 50, 250);
        assertEquals(Arrays.asList("b", "c", "a", "d"), items);
    }

    @Test
    public void dropOnTheGapBetweenTwoRowsPutsTheRowThere() {
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        DragSortListView list = sortList(items, 20);

        // Rows at 0-100, 120-220 and 240-340: the drag ends with the row's middle on the gap after "b".
        drag(list, 20, 50, 230);
        // The row is dropped at index 1, between "b" and "c".
        assertEquals(Arrays.asList("b", "a", "c", "d"), items);
    }

    /** A shown list over items whose rows are 100px high, with their drag handle at the left 50px. */
    private static DragSortListView sortList(List<String> items, int dividerHeight) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resource id 0 is never inflated because getView is overridden; ArrayAdapter keeps the
        // given list, so remove and insert change items itself.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                View handle = new View(parent.getContext());
                // The handle carries android.R.id.icon, the id the controller is told to look for
                // below.
                handle.setId(android.R.id.icon);
                row.addView(handle, 50, 100);
                return row;
            }
        };
        DragSortListView list = new DragSortListView(activity, null);
        DragSortController controller = new DragSortController(list);
        controller.setDragHandleId(android.R.id.icon);
        controller.setDragInitMode(1);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        // Moves the item from its old index to its new one; for example, (0, 2) on [a, b, c, d]
        // removes "a" and inserts it at 2, giving [b, c, a, d].
        list.setDropListener((from, to) -> {
            String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        });
        list.setDividerHeight(dividerHeight);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Runs the pending layout so the rows have positions before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 50ms apart cover the distance in equal fifths; for example, 50 to 250
            // goes in 40px steps.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
