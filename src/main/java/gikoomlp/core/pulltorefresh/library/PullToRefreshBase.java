/*
 * Wraps a subclass-created scrollable view in a FrameLayout, with a zero-height LoadingLayout at
 * the top of that view's content. onInterceptTouchEvent sees touches first. A downward move past
 * the touch slop, more vertical than horizontal, while isReadyForPull holds, lets the frame take
 * the gesture. onTouchEvent then sizes the header to half the finger distance. A release at
 * content size or more starts a refresh, holds the header there and calls the listener; a shorter
 * one collapses it. While refreshing, touches pass through until onRefreshComplete.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame around a scrollable view T. Pulling T down while it shows its top grows the loading
 * header; releasing it far enough starts a refresh and calls the OnRefreshListener, and the header
 * stays until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * The pull height is the finger distance divided by this, so the header grows at half the
     * finger's speed.
     */
    private static final float FRICTION = 2.0f;

    protected final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final int mTouchSlop;
    private OnRefreshListener<T> mOnRefreshListener;
    /**
     * True from startRefresh until onRefreshComplete. While set, both touch handlers ignore
     * events, so a second pull cannot start.
     */
    private boolean mRefreshing;
    /**
     * Set once a pull starts in the current gesture. It is cleared on each down and when the
     * gesture ends.
     */
    private boolean mBeingDragged;
    private float mInitialX, mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Called from this constructor, so a subclass's implementation runs before that subclass's
        // own field initialisers.
        mRefreshableView = createRefreshableView(context, attrs);
        // The frame's own attributes reach T too; only the frame is shown or hidden.
        mRefreshableView.setVisibility(View.VISIBLE);
        addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mHeader = new LoadingLayout(context);
        FrameLayout frame = new FrameLayout(context);
        // The header starts at height 0 inside its own frame. The frame is what subclasses attach,
        // while setHeaderHeight changes the header's own layout params.
        frame.addView(mHeader, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // The refreshable view already exists at this point, and the list implementation adds the
        // frame to it.
        addLoadingHeader(frame);
    }

    /** Creates the view that scrolls and is refreshed. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Places the header frame at the top of the refreshable view's content. */
    protected abstract void addLoadingHeader(View headerFrame);

    /** Whether the refreshable view shows its top, so a downward drag is a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final LoadingLayout getLoadingLayoutProxy() {
        return mHeader;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            // Does nothing when no refresh is running, so a second call has no effect.
            hideHeader();
        }
    }

    private void hideHeader() {
        setHeaderHeight(0);
        mHeader.reset();
    }

    private void setHeaderHeight(int height) {
        // Reuses the params the header got from frame.addView, so only the height changes.
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        lp.height = height;
        mHeader.setLayoutParams(lp);
    }

    private void touchDown(MotionEvent ev) {
        mInitialX = ev.getX();
        mInitialY = ev.getY();
        mBeingDragged = false;
    }

    private boolean checkPullStart(MotionEvent ev) {
        if (!mBeingDragged && isReadyForPull()) {
            float dy = ev.getY() - mInitialY;
            // A pull needs a downward move larger than both the touch slop and the sideways move.
            // For example, slop 16, dy 20 and dx 25 is not a pull.
            if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX)) {
                mBeingDragged = true;
            }
        }
        // Once set, the flag stays true for the rest of the gesture, even if isReadyForPull would
        // now be false.
        return mBeingDragged;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            touchDown(ev);
            return false;
        case MotionEvent.ACTION_MOVE:
            // Returning true takes the rest of the gesture from the child. The child receives a
            // cancel, and later moves arrive in onTouchEvent.
            return checkPullStart(ev);
        default:
            mBeingDragged = false;
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only when no child took the touch (e.g. an empty list behind its empty view).
            touchDown(ev);
            // Reached only when no child took the down. The gesture is claimed only when a pull
            // could start, so later moves come here.
            return isReadyForPull();
        case MotionEvent.ACTION_MOVE:
            if (checkPullStart(ev)) {
                int height = pullHeight(ev);
                setHeaderHeight(height);
                // The label switches to release-to-refresh once the height reaches the content
                // size. For example, a 60dp content size needs a 120dp finger move.
                mHeader.pulled(height >= mHeader.getContentSize());
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
            if (mBeingDragged) {
                mBeingDragged = false;
                // The height is recomputed from the up event itself, so the decision matches where
                // the finger was lifted.
                if (pullHeight(ev) >= mHeader.getContentSize()) {
                    startRefresh();
                } else {
                    hideHeader();
                }
                return true;
            }
            return false;
        default:
            // Cancel and other actions end a pull without refreshing and collapse the header.
            if (mBeingDragged) {
                mBeingDragged = false;
                hideHeader();
            }
            return false;
        }
    }

    private int pullHeight(MotionEvent ev) {
        // Clamped to 0, so moving back above the start point collapses the header instead of
        // giving a negative height.
        return Math.max(0, Math.round((ev.getY() - mInitialY) / FRICTION));
    }

    private void startRefresh() {
        // The flag is set before the listener runs, so a listener that calls onRefreshComplete
        // right away still clears it and collapses the header.
        mRefreshing = true;
        mHeader.refreshing();
        setHeaderHeight(mHeader.getContentSize());
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }
}
