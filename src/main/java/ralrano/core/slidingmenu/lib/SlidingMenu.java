package ralrano.core.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind the content: showing the menu slides the content aside (leaving the behind offset
 * of it in view); showing the content slides it back. Horizontal drags open and close the menu.
 */
public class SlidingMenu extends ViewGroup {

    /** The menu sits at the left of the content. */
    public static final int LEFT = 0;
    /** Above-view touch modes: drags open the menu only from the left edge, or from anywhere. */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int ANIMATION_MS = 250;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final int mTouchSlop;
    private final int mMarginWidth;
    private int mMode = LEFT;
    private int mBehindOffset;
    private float mBehindScrollScale;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    // Drag state.
    private boolean mDragging;
    private boolean mTracking;
    private float mDownX, mDownY, mStartOffset;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind);
        addView(mAbove);
    }

    /** Sets the content (above) view. */
    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view, matchParent(view));
    }

    /** Sets the menu (behind) view. */
    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, matchParent(view));
    }

    private static ViewGroup.LayoutParams matchParent(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.height);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /** The width of the content that stays in view while the menu shows. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    /** How far the menu moves along with the content: 0 stays put, 1 slides in with it. */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
        applyOffset(mAbove.getTranslationX());
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Only a LEFT menu is held, so there is never a secondary (right) menu showing. */
    public boolean isSecondaryMenuShowing() {
        return false;
    }

    public void showMenu() {
        mMenuShowing = true;
        animateTo(menuWidth());
    }

    public void showContent() {
        mMenuShowing = false;
        animateTo(0);
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void animateTo(float offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mAbove.getTranslationX(), offset);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(animation -> applyOffset((Float) animation.getAnimatedValue()));
        mAnimator.start();
    }

    /** Moves the content to offset (0 = closed) and the menu along with it by the scroll scale. */
    private void applyOffset(float offset) {
        mAbove.setTranslationX(offset);
        mBehind.setTranslationX((offset - menuWidth()) * mBehindScrollScale);
        mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
        mAbove.layout(0, 0, r - l, b - t);
        if (mAnimator == null || !mAnimator.isRunning()) {
            applyOffset(mMenuShowing ? menuWidth() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouch(ev, false) || mTracking;
    }

    private boolean handleTouch(MotionEvent ev, boolean intercepting) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = ev.getY();
            mStartOffset = mAbove.getTranslationX();
            mDragging = false;
            // Closed: drags start anywhere in fullscreen mode, else only at the left edge.
            // Open: a touch on the content in view closes or drags the menu.
            mTracking = mMenuShowing ? x >= mStartOffset
                    : (mTouchModeAbove == TOUCHMODE_FULLSCREEN || x <= mMarginWidth);
            return mMenuShowing && mTracking;
        case MotionEvent.ACTION_MOVE:
            if (!mTracking) {
                return false;
            }
            float dx = x - mDownX;
            if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                    && (mMenuShowing ? dx < 0 : dx > 0)) {
                mDragging = true;
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (mDragging && !intercepting) {
                applyOffset(Math.max(0, Math.min(menuWidth(), mStartOffset + dx)));
            }
            return mDragging;
        case MotionEvent.ACTION_UP:
            if (!mTracking) {
                return false;
            }
            mTracking = false;
            if (mDragging) {
                mDragging = false;
                if (mAbove.getTranslationX() > menuWidth() / 2f) {
                    showMenu();
                } else {
                    showContent();
                }
                return true;
            }
            if (mMenuShowing) {
                // A tap on the content in view closes the menu.
                showContent();
                return true;
            }
            return false;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            return mDragging;
        default:
            boolean was = mDragging;
            mTracking = false;
            mDragging = false;
            if (was) {
                applyOffset(mMenuShowing ? menuWidth() : 0);
            }
            return was;
        }
    }
}
