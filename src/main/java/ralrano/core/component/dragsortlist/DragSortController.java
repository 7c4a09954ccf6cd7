package ralrano.core.component.dragsortlist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Starts, moves and ends the drags of a DragSortListView: a drag starts from a row's drag handle
 * (at the touch, or once the finger moves, by the drag init mode), and the float view is a
 * picture of the row on the set background colour.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    /** Drag init mode: the drag starts at the touch on the handle. */
    private static final int ON_DOWN = 0;

    private final DragSortListView mList;
    private final int mTouchSlop;
    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mBackgroundColor;
    private int mDragInitMode = ON_DOWN;
    private int mHitPos = AdapterView.INVALID_POSITION;
    private float mDownX, mDownY;

    public DragSortController(DragSortListView list) {
        mList = list;
        mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    /** The list takes no remove gestures (it has no remove listener); the flag is only kept. */
    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    /** The list position whose drag handle is under (x, y), or INVALID_POSITION. */
    private int handlePosition(int x, int y) {
        int position = mList.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        View handle = mDragHandleId == 0 ? row : row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        mList.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    private boolean startDrag(MotionEvent ev) {
        if (!mSortEnabled || !mList.isDragEnabled() || !mList.startDrag(mHitPos, (int) mDownY)) {
            return false;
        }
        // The list drops its own handling (press, scroll) of this touch.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        mList.onTouchEvent(cancel);
        cancel.recycle();
        mList.dragTo((int) ev.getY());
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (mList.isDragging()) {
                return true;
            }
            mDownX = ev.getX();
            mDownY = ev.getY();
            mHitPos = handlePosition((int) mDownX, (int) mDownY);
            return mHitPos != AdapterView.INVALID_POSITION && mDragInitMode == ON_DOWN && startDrag(ev);
        case MotionEvent.ACTION_MOVE:
            if (mList.isDragging()) {
                mList.dragTo((int) ev.getY());
                return true;
            }
            if (mHitPos != AdapterView.INVALID_POSITION && (Math.abs(ev.getY() - mDownY) > mTouchSlop
                    || Math.abs(ev.getX() - mDownX) > mTouchSlop)) {
                boolean started = startDrag(ev);
                mHitPos = AdapterView.INVALID_POSITION;
                return started;
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mHitPos = AdapterView.INVALID_POSITION;
            if (mList.isDragging()) {
                mList.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            }
            return false;
        default:
            return mList.isDragging();
        }
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView floatView = new ImageView(mList.getContext());
        floatView.setBackgroundColor(mBackgroundColor);
        floatView.setImageBitmap(bitmap);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
