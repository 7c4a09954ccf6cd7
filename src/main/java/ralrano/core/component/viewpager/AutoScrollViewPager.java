/*
 * Turns pages on its own. mScrollTask runs on a main-thread Handler, steps to the next page and
 * reposts itself every mInterval ms until stopAutoScroll removes it. dispatchTouchEvent pauses a
 * running scroll on ACTION_DOWN. Through mStoppedByTouch, it restarts the scroll on UP or CANCEL
 * only when the touch was what stopped it.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that moves to the next page (wrapping to the first) every interval while auto scroll runs. A touch
 * pauses it. With slide border mode 2 (to parent) a swipe past the first or last page goes to the parent view.
 */
public class AutoScrollViewPager extends ViewPager {

    private static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between page turns; a new value applies from the next post.
     */
    private long mInterval = 1500;
    private int mSlideBorderMode;
    private boolean mAutoScroll;
    private boolean mStoppedByTouch;
    private float mDownX;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // Example: with 4 pages and page 3 shown, (3 + 1) % 4 gives 0, back to the first
                // page.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // The task reposts even with fewer than two pages, so it starts turning pages once
            // more pages arrive.
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setSlideBorderMode(int mode) {
        mSlideBorderMode = mode;
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        // Removing first keeps a repeated start from queuing two tasks.
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, mInterval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mHandler.removeCallbacks(mScrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                if (mAutoScroll) {
                    mStoppedByTouch = true;
                    stopAutoScroll();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSlideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && getAdapter() != null && getParent() != null) {
                    float dx = ev.getX() - mDownX;
                    int last = getAdapter().getCount() - 1;
                    // The parent may intercept only on a rightward swipe at the first page or a
                    // leftward one at the last. Everywhere else it is barred, so the pager keeps
                    // the swipe.
                    boolean atBorder = (getCurrentItem() == 0 && dx > 0) || (getCurrentItem() == last && dx < 0);
                    getParent().requestDisallowInterceptTouchEvent(!atBorder);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mStoppedByTouch) {
                    mStoppedByTouch = false;
                    startAutoScroll();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending task so the handler stops turning pages on a detached pager.
        mHandler.removeCallbacks(mScrollTask);
        super.onDetachedFromWindow();
    }
}
