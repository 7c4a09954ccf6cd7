/*
 * Draws up to mVisibleItems+3 rows of adapter text centred on mCurrentItem, over a tinted band
 * that marks the middle row. Rows shift by the offset of the drag in progress. Each full item
 * height dragged turns the wheel one item and is removed from mOffset. On release, a leftover of
 * more than half an item turns one more, then the offset resets. Indexes wrap modulo the item
 * count when cyclic and clamp otherwise. Setting an adapter resets the current item to 0, and
 * owners read getCurrentItem since no listener exists.
 */
package com.ralrano.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical picker wheel: shows the visible items around the current one (in the middle, with the label beside
 * it); dragging turns it one item per item height, wrapping round when cyclic.
 */
public class WheelView extends View {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBandPaint = new Paint();
    /**
     * Row height, 36dp in pixels. It sets both the spacing between drawn rows and how far a drag
     * must move to turn one item.
     */
    private final int mItemHeight;
    private WheelAdapter mAdapter;
    private boolean mCyclic;
    private int mVisibleItems = 5;
    private String mLabel;
    private int mCurrentItem;
    /**
     * Pixels dragged since the last turn. While moving it stays under one item height in size, and
     * it resets to 0 on release.
     */
    private float mOffset;
    private float mLastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mItemHeight = (int) (36 * density);
        mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mBandPaint.setColor(Color.parseColor("#201e88e5"));
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        mOffset = 0;
        invalidate();
    }

    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    /** Out-of-range indexes wrap round when cyclic and are ignored otherwise. */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            // Double modulo keeps negative values in range. With 10 items, -1 becomes ((-1 % 10) +
            // 10) % 10 = 9, and 12 becomes 2.
            index = ((index % count) + count) % count;
        }
        mCurrentItem = index;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    private int itemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = (int) (80 * getResources().getDisplayMetrics().density);
        // Asks for 80dp of width and one item height per visible row, for example 5 rows of 36dp =
        // 180dp, subject to the parent's measure spec.
        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec),
                resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemsCount();
        float centerY = getHeight() / 2f;
        // The band is drawn before the empty check, so it shows even with no adapter or no items.
        canvas.drawRect(0, centerY - mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mBandPaint);
        if (count == 0) {
            return;
        }
        // drawText places text by its baseline, so this shift puts the middle of the glyphs on the
        // row's centre line.
        float textDy = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
        // One extra row beyond each half of the visible count is drawn, so a row sliding in under
        // mOffset appears at the edge. With 5 visible, i runs from -3 to 3.
        int half = mVisibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                // A non-cyclic wheel leaves blank rows before the first item and after the last.
                continue;
            }
            String text = mAdapter.getItem(index);
            if (text == null) {
                continue;
            }
            mTextPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // Row i sits i item heights above or below the middle, shifted by the drag offset.
            canvas.drawText(text, getWidth() / 2f, centerY + i * mItemHeight + mOffset + textDy, mTextPaint);
        }
        if (mLabel != null) {
            mTextPaint.setColor(Color.BLACK);
            float textWidth = mTextPaint.measureText(mAdapter.getItem(mCurrentItem) == null ? "" : mAdapter.getItem(mCurrentItem));
            // Puts the label about 8px right of the current item's text. Its centre is half the
            // item text width plus half its own width past the middle.
            canvas.drawText(mLabel, getWidth() / 2f + textWidth / 2 + mTextPaint.measureText(mLabel) / 2 + 8,
                    centerY + textDy, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not consumed, so the gesture can reach other views.
        if (itemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the vertical drag, so later moves
                    // keep reaching this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Truncating division counts whole items dragged. For example, with 72px rows, a
                // 150px downward offset gives 2 steps, turns the wheel back 2 items and leaves
                // 6px.
                int steps = (int) (mOffset / mItemHeight);
                if (steps != 0) {
                    // Steps are negated: dragging down (positive offset) moves to earlier items,
                    // and dragging up moves to later ones.
                    turn(-steps);
                    mOffset -= steps * mItemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the nearer item. A leftover of more than half a row turns one more item
                // in the drag's direction; anything less is dropped.
                if (Math.abs(mOffset) > mItemHeight / 2f) {
                    turn(mOffset > 0 ? -1 : 1);
                }
                mOffset = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** Moves the current item by steps (dragging up shows later items). */
    private void turn(int steps) {
        int count = itemsCount();
        int index = mCurrentItem + steps;
        if (mCyclic) {
            index = ((index % count) + count) % count;
        } else {
            // A non-cyclic wheel stops at its first and last items instead of wrapping.
            index = Math.max(0, Math.min(count - 1, index));
        }
        mCurrentItem = index;
    }
}
