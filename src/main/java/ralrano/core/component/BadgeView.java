/*
 * Shows a number in a white-on-red rounded label and attaches it over another view. The
 * constructor's FrameLayout parameters, aligned right and top, apply when setTargetView adds the
 * badge without parameters of its own; if the target's parent is not a frame, the target is
 * swapped for a new frame that holds both.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A small count badge pinned to the top-right corner of a target view. */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(dip(5), dip(1), dip(5), dip(1));
        setBackground(9, Color.parseColor("#d3321b"));
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
    }

    /** A rounded background of the given radius (dp) and colour. */
    public void setBackground(int dipRadius, int badgeColor) {
        // RoundRectShape takes an x and a y radius for each of the four corners, hence eight equal
        // values.
        float r = dip(dipRadius);
        ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null));
        bg.getPaint().setColor(badgeColor);
        setBackgroundDrawable(bg);
    }

    /** Puts the badge over the target, wrapping the target in a FrameLayout when its parent is not one. */
    public void setTargetView(View target) {
        // Detaching first means a second call moves the badge instead of failing on a view that
        // already has a parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this);
        } else {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            // The target must leave its parent before the frame can take it; the frame takes the
            // target's old index and layout params, so the surrounding layout keeps its place.
            parent.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            parent.addView(container, index, lp);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
        }
    }

    private int dip(float dp) {
        // Rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5, so 8.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
