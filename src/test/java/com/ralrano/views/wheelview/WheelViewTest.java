/*
 * Builds a cyclic WheelView of hours 00 to 23 in a bare activity. It checks that setCurrentItem
 * holds the chosen item, then feeds it a synthetic down, move and up drag. The measured height
 * divided by the three visible items gives one item's height in pixels. The drag is expressed in
 * item heights, so the expected wrap from 23 to 01 does not depend on screen density.
 */
package com.ralrano.views.wheelview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    @Test
    public void keepsTheChosenItemAndDragTurnsRound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity, null);
        wheel.setCyclic(true);
        wheel.setVisibleItems(3);
        wheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        wheel.setCurrentItem(23);
        assertEquals(23, wheel.getCurrentItem());

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        wheel.measure(spec, spec);
        // Three items are visible, so a third of the measured height is one item.
        float item = wheel.getMeasuredHeight() / 3f;
        // dragging up 1.6 items turns two items on, past the last one back round to 01
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 3 * item, 0));
        // From 3 items to 1.4 items is a drag of 1.6 items upward, which turns the wheel two items
        // on. 23 + 2 = 25, and on a 24-item cyclic wheel 25 wraps to 1.
        wheel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 1.4f * item, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 1.4f * item, 0));
        assertEquals(1, wheel.getCurrentItem());
    }
}
