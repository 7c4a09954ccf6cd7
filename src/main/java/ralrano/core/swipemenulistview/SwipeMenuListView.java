package ralrano.core.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import ralrano.core.R;

/**
 * A ListView whose rows slide aside to reveal their menu. A row that has a menu holds a view with
 * id swipe_menu (its buttons, at the row's right) and, over it, a view with id swipe_content; a
 * leftward swipe moves the content left by the menu's width. The adapter handles the clicks on the
 * menu's buttons. One row is open at a time; a touch elsewhere, or a tap in its menu, closes it.
 */
public class SwipeMenuListView extends ListView {

    private final int mTouchSlop;
    private View mOpenRow;
    private View mTouchRow;
    private boolean mSwiping;
    private boolean mSwallow;
    private boolean mTapInMenu;
    private float mDownX, mDownY, mStartOffset;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A recycled row comes back closed.
        setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view == mOpenRow) {
                    mOpenRow = null;
                }
                setRowOffset(view, 0);
            }
        });
    }

    private static int menuWidth(View row) {
        View menu = row == null ? null : row.findViewById(R.id.swipe_menu);
        return menu == null || row.findViewById(R.id.swipe_content) == null ? 0 : menu.getWidth();
    }

    private static void setRowOffset(View row, float offset) {
        View content = row.findViewById(R.id.swipe_content);
        if (content != null) {
            content.setTranslationX(offset);
        }
    }

    private static float rowOffset(View row) {
        View content = row.findViewById(R.id.swipe_content);
        return content == null ? 0 : content.getTranslationX();
    }

    private View rowAt(float y) {
        int position = pointToPosition(getPaddingLeft() + 1, (int) y);
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }

    public void closeOpenRow() {
        if (mOpenRow != null) {
            mOpenRow.findViewById(R.id.swipe_content).animate().translationX(0).setDuration(200).start();
            mOpenRow = null;
        }
    }

    /** Returns true when the event belongs to a row swipe (or a touch that only closes a row). */
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mSwallow = false;
            mTapInMenu = false;
            mTouchRow = rowAt(mDownY);
            if (mOpenRow != null) {
                if (mOpenRow == mTouchRow && mDownX >= mOpenRow.getRight() - menuWidth(mOpenRow)) {
                    mTapInMenu = true;
                } else {
                    // A touch outside the open row's menu only closes it.
                    closeOpenRow();
                    mSwallow = true;
                }
            }
            mStartOffset = mTouchRow == null ? 0 : rowOffset(mTouchRow);
            return mSwallow;
        case MotionEvent.ACTION_MOVE:
            if (mSwallow) {
                return true;
            }
            float dx = ev.getX() - mDownX;
            if (!mSwiping && mTouchRow != null && menuWidth(mTouchRow) > 0
                    && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                mSwiping = true;
                mTapInMenu = false;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mSwiping) {
                int width = menuWidth(mTouchRow);
                setRowOffset(mTouchRow, Math.max(-width, Math.min(0, mStartOffset + dx)));
            }
            return mSwiping;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                mSwiping = false;
                int width = menuWidth(mTouchRow);
                boolean open = rowOffset(mTouchRow) < -width / 2f;
                mTouchRow.findViewById(R.id.swipe_content).animate().translationX(open ? -width : 0)
                        .setDuration(200).start();
                mOpenRow = open ? mTouchRow : null;
                return true;
            }
            return mSwallow;
        default:
            return mSwiping || mSwallow;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean owned = mSwiping || mSwallow;
        if (handleSwipe(ev)) {
            if (!owned && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                // The rows and the list stop their own handling (press, scroll) of this gesture.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mTapInMenu) {
            // The menu button has taken its click; the row closes.
            mTapInMenu = false;
            closeOpenRow();
        }
        return handled;
    }
}
