/*
 * Supplies a ListView as the refreshable child of PullToRefreshAdapterViewBase, built from the
 * same context and attributes, and lets callers set its adapter through the outer view.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.view.View;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A pull-to-refresh ListView. */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // An empty view set on the list itself is placed in this frame, as setEmptyView here does.
        ListView list = new ListView(context, attrs) {
            // Each empty view goes to placeEmptyView before the list's own setEmptyView.
            @Override
            public void setEmptyView(View emptyView) {
                PullToRefreshListView.this.placeEmptyView(emptyView);
                super.setEmptyView(emptyView);
            }
        };
        list.setId(android.R.id.list);
        return list;
    }

    /**
     * Sets the adapter on mRefreshableView, a field this class inherits rather than declares.
     */
    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }
}
