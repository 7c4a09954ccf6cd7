/*
 * Lays out a horizontal, vertically centred row whose first child is a 24dp icon, hidden until
 * setIconVisibility(true), and draws a 1px line along its bottom edge after the children unless
 * setGapLineVisibility(false).
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of the login form: an optional icon before the row's own children (its EditText, declared inside it in
 * the layout) and a thin gap line under the row.
 */
public class LoginItemEditor extends LinearLayout {

    private final ImageView mIcon;
    private final Paint mLinePaint = new Paint();
    private boolean mShowGapLine = true;

    public LoginItemEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);
        mLinePaint.setColor(Color.parseColor("#dddddd"));
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        mIcon = new ImageView(context);
        LayoutParams lp = new LayoutParams(size, size);
        lp.rightMargin = size / 2;
        // Adding at index 0 in the constructor puts the icon ahead of the children the layout
        // inflates into this row afterwards; its right margin is half its size, 12dp.
        addView(mIcon, 0, lp);
        mIcon.setVisibility(View.GONE);
    }

    public void setIconVisibility(boolean visible) {
        mIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIconRes(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setGapLineVisibility(boolean visible) {
        mShowGapLine = visible;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShowGapLine) {
            // Drawn after super.dispatchDraw, so the line lies over the children; at a height of
            // 48 it covers y 47 to 48.
            canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), mLinePaint);
        }
    }
}
