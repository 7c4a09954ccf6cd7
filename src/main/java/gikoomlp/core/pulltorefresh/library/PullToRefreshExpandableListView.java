package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.view.ViewGroup;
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
            @Override
            public void setEmptyView(View emptyView) {
                if (emptyView != null && emptyView.getParent() == null) {
                    PullToRefreshExpandableListView.this.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                super.setEmptyView(emptyView);
            }
        };
        list.setId(android.R.id.list);
        return list;
    }
}
