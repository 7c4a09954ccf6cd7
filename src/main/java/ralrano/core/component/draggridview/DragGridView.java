/*
 * Lets a grid's items be reordered by long-press dragging and removed by tapping their delete
 * icon. dispatchTouchEvent sees every touch before the grid does. ACTION_DOWN records the point
 * and the item, then either marks a delete tap or posts mLongPress, which runs startDrag once the
 * long-press timeout passes. While mDragBitmap is set, moves go to dragTo, which reorders and
 * hides items through the adapter, and dispatchDraw paints the picture under the finger until UP
 * or CANCEL calls stopDrag. Without a DragGridBaseAdapter there are no drags and no delete taps.
 */
package ralrano.core.component.draggridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import ralrano.core.R;

/**
 * A GridView whose items are reordered by dragging: a long press picks an item up, a picture of
 * it follows the finger, and passing over another item moves it there through the adapter (a
 * DragGridBaseAdapter). The trailing disabled items (DisableItems) neither move nor take others'
 * places. A tap on an item's shown delete icon (plan_edit_item_delete) removes the item.
 */
public class DragGridView extends GridView {

    /** How many items at the end are fixed. */
    public enum DisableItems {
        /**
         * None fixes no items, Last fixes the final one and LastTwo the final two; isMovable turns
         * this into a count.
         */
        None, Last, LastTwo
    }

    private DisableItems mDisableItems = DisableItems.None;
    private final int mTouchSlop;
    private int mDownX, mDownY;
    /**
     * Adapter position under ACTION_DOWN, or INVALID_POSITION when the touch missed every item.
     */
    private int mDownPos = INVALID_POSITION;
    private boolean mDeleteTap;
    /**
     * Where the dragged item sits now; it follows each reorder.
     */
    private int mDragPos = INVALID_POSITION;
    /**
     * Being non-null is what marks a drag as running.
     */
    private Bitmap mDragBitmap;
    /**
     * The offset is the grab point measured from the item's top-left, so the picture keeps that
     * grip; the float point is the last finger position.
     */
    private int mOffsetX, mOffsetY, mFloatX, mFloatY;

    /**
     * Runs only if the finger stays within the slop for the whole timeout, because UP, CANCEL and
     * a move past the slop all remove it.
     */
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DisableItems getDisableItems() {
        return mDisableItems;
    }

    public void setDisableItems(DisableItems disableItems) {
        mDisableItems = disableItems;
    }

    private DragGridBaseAdapter dragAdapter() {
        return getAdapter() instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) getAdapter() : null;
    }

    /**
     * Example: with LastTwo and 10 items, fixed is 2, so positions 0 to 7 move and 8 and 9 don't.
     */
    private boolean isMovable(int position) {
        DragGridBaseAdapter adapter = dragAdapter();
        if (adapter == null || position == INVALID_POSITION) {
            return false;
        }
        int fixed = mDisableItems == DisableItems.LastTwo ? 2 : mDisableItems == DisableItems.Last ? 1 : 0;
        return position < adapter.getItemsCount() - fixed;
    }

    private boolean isOnDeleteIcon(int position, int x, int y) {
        // Children are indexed from the first visible item, so the position is shifted; an
        // off-screen item has no child.
        View item = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        View delete = item == null ? null : item.findViewById(R.id.plan_edit_item_delete);
        if (delete == null || !delete.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        delete.getDrawingRect(rect);
        // The drawing rect is in the icon's own coordinates; moving it into the grid's coordinates
        // lets it be tested against the touch point.
        offsetDescendantRectToMyCoords(delete, rect);
        return rect.contains(x, y);
    }

    private void startDrag() {
        View item = getChildAt(mDownPos - getFirstVisiblePosition());
        // A zero-sized bitmap can't be created, so an item with no size, or one scrolled away,
        // starts no drag.
        if (item == null || item.getWidth() == 0 || item.getHeight() == 0) {
            return;
        }
        mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(mDragBitmap));
        mOffsetX = mDownX - item.getLeft();
        mOffsetY = mDownY - item.getTop();
        mFloatX = mDownX;
        mFloatY = mDownY;
        mDragPos = mDownPos;
        // The grid drops its own handling (press) of this touch.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
        // Sent to super, not this method: with mDragBitmap already set, a CANCEL here would reach
        // stopDrag and end the drag at once.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        dragAdapter().setHideItem(mDragPos);
        invalidate();
    }

    private void dragTo(int x, int y) {
        mFloatX = x;
        mFloatY = y;
        // Between items this is INVALID_POSITION, which isMovable rejects.
        int position = pointToPosition(x, y);
        if (position != mDragPos && isMovable(position)) {
            DragGridBaseAdapter adapter = dragAdapter();
            // Example: dragging the item at 2 over 5 calls reorderItems(2, 5), then hides 5, where
            // the item now sits.
            adapter.reorderItems(mDragPos, position);
            adapter.setHideItem(position);
            mDragPos = position;
        }
        invalidate();
    }

    private void stopDrag() {
        mDragBitmap = null;
        mDragPos = INVALID_POSITION;
        dragAdapter().setHideItem(-1);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            mDownPos = pointToPosition(x, y);
            mDeleteTap = dragAdapter() != null && isOnDeleteIcon(mDownPos, x, y);
            if (!mDeleteTap && isMovable(mDownPos)) {
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDragBitmap != null) {
                dragTo(x, y);
                // The move is kept from the grid, so it neither scrolls nor presses items.
                return true;
            }
            if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                // Past the slop the touch is a scroll, so neither the long press nor the delete
                // tap may fire.
                removeCallbacks(mLongPress);
                mDeleteTap = false;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(mLongPress);
            if (mDragBitmap != null) {
                stopDrag();
                return true;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDeleteTap) {
                mDeleteTap = false;
                // The grid gets a CANCEL instead of the UP, so it doesn't also treat the tap as an
                // item click.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                dragAdapter().removeItem(mDownPos);
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the children so it lies on top.
            canvas.drawBitmap(mDragBitmap, mFloatX - mOffsetX, mFloatY - mOffsetY, null);
        }
    }
}
