/*
 * Draws one dot per page, centred in the view, with the current page's dot blue and the rest grey.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A row of dots under a ViewPager, the current page filled; it passes the pager's page events on. */
public class CirclePageIndicator extends BasePageIndicator {

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 12);
    }

    public void setViewPager(ViewPager viewPager, int initialPosition) {
        attach(viewPager);
        mViewPager.setCurrentItem(initialPosition);
        mCurrentPage = initialPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float radius = 3 * getResources().getDisplayMetrics().density;
        float gap = radius * 4;
        // Example: at density 2 the radius is 6 px and the gap 24 px; with 3 pages in 200 px,
        // startX is (200 - 48) / 2 = 76, so the dots sit at 76, 100 and 124.
        float startX = (getWidth() - gap * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? Color.parseColor("#1e88e5") : Color.parseColor("#cccccc"));
            canvas.drawCircle(startX + gap * i, cy, radius, mPaint);
        }
    }
}
