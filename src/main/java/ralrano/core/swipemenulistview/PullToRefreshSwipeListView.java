/*
 * Wraps a SwipeMenuListView in the pull-to-refresh base, which calls createRefreshableView to
 * build the inner list from the same attributes.
 */
package ralrano.core.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;

import gikoomlp.core.pulltorefresh.library.PullToRefreshAdapterViewBase;

/** A pull-to-refresh SwipeMenuListView. */
public class PullToRefreshSwipeListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

    public PullToRefreshSwipeListView(Context context) {
        super(context);
    }

    public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        SwipeMenuListView list = new SwipeMenuListView(context, attrs);
        // Gives the inner list the platform list id, so lookups by android.R.id.list reach it.
        list.setId(android.R.id.list);
        return list;
    }
}
