/*
 * Base for indicators that draw one mark per page of a ViewPager. attach registers the indicator
 * as the pager's page listener. onPageSelected stores the page in mCurrentPage and redraws, and
 * each page event is forwarded to the listener given to setOnPageChangeListener. Subclasses draw
 * from getPageCount and mCurrentPage.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** Shared part of the page indicators: a fixed height (dp); follows a ViewPager, tracks its page, passes its page events on. */
abstract class BasePageIndicator extends View implements ViewPager.OnPageChangeListener {

    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    int mCurrentPage;
    private final int mHeightDp;

    BasePageIndicator(Context context, AttributeSet attrs, int heightDp) {
        super(context, attrs);
        mHeightDp = heightDp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 12 dp at density 2 gives 24 px, which resolveSize keeps unless the parent's
        // spec limits it.
        int h = (int) (mHeightDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    void attach(ViewPager viewPager) {
        // Unhooks from the previous pager so only one pager drives the indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
    }

    int getPageCount() {
        // Zero when there is no pager or adapter, which the subclasses take as nothing to draw.
        return (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
