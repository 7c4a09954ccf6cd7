/*
 * Draws one bar per page, side by side and centred, each mLineWidth wide; the current page's bar
 * is white and the others are half-transparent white.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A row of short lines (one per page, setLineWidth px each) under the news pager; the current one is lit. */
public class NewsLinePageIndicator extends BasePageIndicator {

    private float mLineWidth;

    public NewsLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 4);
        // The default is 12 dp in pixels; setLineWidth replaces it with a pixel value.
        mLineWidth = 12 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        attach(viewPager);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float gap = 2 * getResources().getDisplayMetrics().density;
        float startX = (getWidth() - mLineWidth * count) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? Color.WHITE : Color.parseColor("#80ffffff"));
            float left = startX + mLineWidth * i;
            // Each bar gives up gap / 2 on both sides, leaving a gap between neighbours. Example:
            // density 2, width 24 px, 3 pages in 200 px: startX is 64 and the first bar spans 66
            // to 86.
            canvas.drawRect(left + gap / 2, 0, left + mLineWidth - gap / 2, getHeight(), mPaint);
        }
    }
}
