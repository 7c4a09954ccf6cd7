/*
 * Supplies an ExpandableListView as the refreshable child of PullToRefreshAdapterViewBase, built
 * from the same context and attributes, with an empty-view hook that reports back to this outer
 * view.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.view.View;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/** A pull-to-refresh ExpandableListView. */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        // An empty view set on the list itself is placed in this frame, as setEmptyView here does.
        ExpandableListView list = new ExpandableListView(context, attrs) {
            // placeEmptyView on the outer view runs first, then the list's own setEmptyView gets
            // the same view.
            @Override
            public void setEmptyView(View emptyView) {
                PullToRefreshExpandableListView.this.placeEmptyView(emptyView);
                super.setEmptyView(emptyView);
            }
        };
        // A fixed id, so lookups by android.R.id.list find this list.
        list.setId(android.R.id.list);
        return list;
    }
}
