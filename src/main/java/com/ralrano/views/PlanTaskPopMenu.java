/*
 * A popup window, half the screen wide, that lists strings, marks one row as selected and loads
 * more rows page by page. The constructor builds the window first and then the list, because
 * initViews looks up the list in the content view set by initWindow. When scrolling stops with the
 * bottom row visible, more data exists and no load is running, it sets the loading flag and calls
 * OnLoadMoreListener. That flag stays set until setLoadingFlag(false), so no further load fires
 * before then. A row tap reports the position and text, then dismisses the popup.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;

import java.util.List;

/**
 * 任务下拉菜单
 */
@SuppressLint("ViewConstructor")
public class PlanTaskPopMenu extends PopupWindow {
    private Activity mContext;
    /**
     * Passed straight to the ArrayAdapter, which works on this same list, so rows the caller adds
     * to it show after notifyDataSetChanged.
     */
    private List<String> mListItems;
    private ListView mPopList;
    private View mFootView;
    private PopListAdapter mListAdapter;
    /**
     * Starts at 0, so the first row is drawn pressed until notifyDataSetChanged passes another
     * index.
     */
    private int mCurrentSelectedIdx;// 当前选中项的位置
    private OnSelectedListener mOnCheckedListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Set to true when a load is requested and cleared only through setLoadingFlag.
     */
    private boolean mIsLoading;
    /**
     * Starts false, so no load is ever requested until setHasMore(true) is called.
     */
    private boolean mHasMore;

    public void setOnSelectedListener(OnSelectedListener l) {
        mOnCheckedListener = l;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener l) {
        mOnLoadMoreListener = l;
    }

    public void setLoadingFlag(boolean loading) {
        mIsLoading = loading;
    }

    public void setHasMore(boolean more) {
        this.mHasMore = more;
        if (!more) {
            // The footer is only ever removed here; a later setHasMore(true) resets the flag but
            // does not add the footer back.
            mPopList.removeFooterView(mFootView);
        }
    }

    public void notifyDataSetChanged(int currentSelectedIdx) {
        this.mCurrentSelectedIdx = currentSelectedIdx;
        this.mListAdapter.notifyDataSetChanged();
        // Recomputes the height cap, since the list may have grown past six rows.
        caculateListViewHeight(mPopList);
    }

    @SuppressWarnings("deprecation")
    public PlanTaskPopMenu(Activity context, List<String> listItems) {
        super(context);
        mContext = context;
        mListItems = listItems;
        initWindow();
        initViews();
    }

    private void initWindow() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.plantask_popmenu, null);
        setContentView(contentView);
        int w = mContext.getWindowManager().getDefaultDisplay().getWidth();
        // For example, a display 1080px wide gives a popup 540px wide.
        setWidth(w / 2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Color 0 is fully transparent, so the window shows only what the layout draws.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    private void initViews() {
        mFootView = LayoutInflater.from(mContext).inflate(R.layout.plantask_popmenu_footer, null);
        mPopList = (ListView) getContentView().findViewById(R.id.pop_list);
        // Added as not selectable, so taps on it give no item click. It still counts in the list's
        // getCount.
        mPopList.addFooterView(mFootView, null, false);
        mListAdapter = new PopListAdapter(mContext, mListItems);
        mPopList.setAdapter(mListAdapter);
        caculateListViewHeight(mPopList);

        mPopList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // While the footer is attached, position count - 1 is the footer; once it is
                    // removed, that position is the last item. Either way, loading starts when
                    // that bottom row is on screen as scrolling stops.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (mHasMore && !mIsLoading && mOnLoadMoreListener != null) {
                            // Set before the callback so another idle event cannot start a second
                            // load meanwhile.
                            mIsLoading = true;
                            mOnLoadMoreListener.onLoadMore();
                        }
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no header views, position is the same as the index into the list.
                String item = (String) parent.getItemAtPosition(position);
                if (mOnCheckedListener != null) {
                    mOnCheckedListener.onSelected(position, item);
                }
                // Dismisses after every tap, whether or not a listener is set.
                dismiss();
            }
        });
    }

    /**
     * The resource id given to super is 0 because getView inflates each row itself from
     * plantask_popmenu_item.
     */
    class PopListAdapter extends ArrayAdapter<String> {
        public PopListAdapter(Context context, List<String> listData) {
            super(context, 0, listData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String itemName = getItem(position);
            ViewHolder holdler;
            // Only new rows are inflated and get a cached TextView; recycled rows take the holder
            // back from their tag.
            if (convertView == null) {
            	holdler = new ViewHolder();
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.plantask_popmenu_item, null);
            	holdler.itemName = (TextView) convertView.findViewById(R.id.item_text);
            	convertView.setTag(holdler);
            } else {
            	holdler = (ViewHolder) convertView.getTag();
            	
            }
            holdler.itemName.setText(itemName);
            // The pressed state marks the selected row. It is reset on all other rows because
            // recycled views keep whatever state they had.
            if (position == mCurrentSelectedIdx) {
            	holdler.itemName.setPressed(true);
            } else {
            	holdler.itemName.setPressed(false);
            }
            return convertView;
        }

        class ViewHolder {
        	TextView itemName;
        }
    }

    /**
     * With 6 rows or fewer, the height is left as it is. Otherwise it is capped near 6 rows. For
     * example, rows of 100px, a 2px divider and a count of 10 give 600 + 2*5 = 610.
     */
    private void caculateListViewHeight(ListView listView) {
    	try {
    		ListAdapter listAdapter = listView.getAdapter();
        	// 超过6项时，按前6项的高度限制列表高度
        	if (listAdapter != null && listAdapter.getCount() > 6) {
        		int totalHeigth = 0;
        		int len = 6;
        		for (int i = 0; i < len; i++) {
        			// Each of the first six rows is built fresh and measured with both specs 0
        			// (unspecified), which gives its natural height.
        			View listItem = listAdapter.getView(i, null, listView);
        			listItem.measure(0, 0);
        			totalHeigth += listItem.getMeasuredHeight();
        		}

        		ViewGroup.LayoutParams params = listView.getLayoutParams();
        		params.height = totalHeigth + (listView.getDividerHeight() * (len - 1));
        		// Only applied above six rows. If the count later drops to six or fewer, the
        		// earlier height stays.
        		listView.setLayoutParams(params);
        	}
		} catch (Exception e) {
			// On any failure the list keeps the height it had.
			e.printStackTrace();
		}
    	
    }

    public interface OnSelectedListener {
        void onSelected(int position, String item);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
