package ralrano.core.component.dragsortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. While a row is dragged, a float view made
 * by the FloatViewManager follows the finger and the row's own place stays blank; on drop the
 * DropListener gets the row's old and new positions (adapter positions, headers not counted).
 * The touch listener set on the list (a DragSortController) decides when a drag starts.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private FloatViewManager mFloatViewManager;
    private DropListener mDropListener;
    private OnTouchListener mTouchListener;
    private boolean mDragEnabled = true;
    private View mFloatView;
    private View mSrcRow;
    private int mSrcPos;
    private int mDropPos;
    private int mFloatTop;
    private int mTouchOffset;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public boolean isDragging() {
        return mFloatView != null;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    /** Starts dragging the row at the list position; touchY is where the finger is. */
    public boolean startDrag(int position, int touchY) {
        if (!mDragEnabled || mFloatViewManager == null || mFloatView != null
                || position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View floatView = row == null ? null : mFloatViewManager.onCreateFloatView(position);
        if (floatView == null) {
            return false;
        }
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        mFloatView = floatView;
        mSrcRow = row;
        mSrcPos = mDropPos = position;
        mTouchOffset = touchY - row.getTop();
        mFloatTop = row.getTop();
        row.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    /** Moves the float view with the finger; the row under its middle is where it would drop. */
    public void dragTo(int touchY) {
        if (mFloatView == null) {
            return;
        }
        mFloatTop = touchY - mTouchOffset;
        int middle = mFloatTop + mFloatView.getHeight() / 2;
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        int position = pointToPosition(getWidth() / 2, middle);
        if (position == INVALID_POSITION) {
            position = middle < 0 || (getChildCount() > 0 && middle < getChildAt(0).getTop()) ? first
                    : middle >= mSrcRow.getTop() && middle < mSrcRow.getBottom() ? mSrcPos
                    : getChildCount() > 0 && middle < getChildAt(getChildCount() - 1).getBottom() ? mDropPos : last;
        }
        mDropPos = Math.max(first, Math.min(last, position));
        invalidate();
    }

    /** Ends the drag; when drop is true the DropListener moves the row. */
    public void stopDrag(boolean drop) {
        if (mFloatView == null) {
            return;
        }
        mSrcRow.setVisibility(View.VISIBLE);
        mFloatViewManager.onDestroyFloatView(mFloatView);
        mFloatView = null;
        mSrcRow = null;
        invalidate();
        if (drop && mDropListener != null) {
            mDropListener.drop(mSrcPos - getHeaderViewsCount(), mDropPos - getHeaderViewsCount());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The touch listener also sees touches that land on a row's clickable views.
        if (mTouchListener != null && mTouchListener.onTouch(this, ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(0, mFloatTop);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
