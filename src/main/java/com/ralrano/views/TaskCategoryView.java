/*
 * Builds in code a two-pane drop-down of ListViews over the owner's list of category JSON objects.
 * Tapping a parent that has a non-empty children array fills mChildren, shows the right pane and
 * shades that parent. Tapping a parent without children, or tapping any child, goes through
 * select. select hides the whole view and reports the item's id and name. The view starts hidden
 * and getViewShowOrMiss toggles it. After changing the shared list, the owner calls
 * notifyDataSetChanged.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The category drop-down of the task, news and record pages: top-level categories on the left,
 * the children of the chosen one on the right. It shows the list its owner fills (items
 * {id, name, children[]}); picking a category without children reports it and closes the drop-down.
 */
public class TaskCategoryView extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(String id, String name);
    }

    /**
     * This is the owner's own list object, not a copy. After filling or changing it, the owner
     * must call notifyDataSetChanged so the adapters and the chosen-parent state catch up.
     */
    private final List<JSONObject> mItems;
    /**
     * Backs the right pane. It is refilled on each parent tap and cleared on refresh, so it holds
     * only the children of the parent at mParentPosition.
     */
    private final List<JSONObject> mChildren = new ArrayList<JSONObject>();
    private final OnItemSelectedListener mListener;
    private final CategoryAdapter mParentAdapter;
    private final CategoryAdapter mChildAdapter;
    private final ListView mChildList;
    /**
     * Index of the parent whose children are shown, or -1 for none. getView uses it to shade that
     * row the same grey as the child pane.
     */
    private int mParentPosition = -1;
    /** Where the owner loads the categories from. */
    private final String mUrl;
    private final VolleyRequestHelper mRequestHelper;

    public TaskCategoryView(Context context, String url, List<JSONObject> items, VolleyRequestHelper requestHelper,
                            OnItemSelectedListener listener) {
        super(context);
        mUrl = url;
        mItems = items;
        mRequestHelper = requestHelper;
        mListener = listener;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ListView parentList = new ListView(context);
        mParentAdapter = new CategoryAdapter(mItems);
        parentList.setAdapter(mParentAdapter);
        // Zero width with weight 1 gives each pane half the width. While the child pane is GONE,
        // the parent pane gets the full width.
        addView(parentList, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mChildList = new ListView(context);
        mChildAdapter = new CategoryAdapter(mChildren);
        mChildList.setAdapter(mChildAdapter);
        mChildList.setBackgroundColor(Color.parseColor("#F2F2F2"));
        mChildList.setVisibility(GONE);
        addView(mChildList, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        parentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = mItems.get(position);
                JSONArray children = item.optJSONArray("children");
                // Cleared before the branch so a tap on a parent without children leaves no
                // earlier parent's children behind.
                mChildren.clear();
                if (children != null && children.length() > 0) {
                    mParentPosition = position;
                    for (int i = 0; i < children.length(); i++) {
                        mChildren.add(children.optJSONObject(i));
                    }
                    mChildList.setVisibility(VISIBLE);
                    mChildAdapter.notifyDataSetChanged();
                    // The parent adapter is refreshed too, so the shading moves to the newly
                    // chosen row.
                    mParentAdapter.notifyDataSetChanged();
                } else {
                    // -1 means no chosen parent. An item without children is selected directly,
                    // with no second pane.
                    mParentPosition = -1;
                    mChildList.setVisibility(GONE);
                    select(item);
                }
            }
        });
        mChildList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(mChildren.get(position));
            }
        });
        setVisibility(GONE);
    }

    private void select(JSONObject item) {
        // The view is hidden before the callback runs. optString gives an empty string for a
        // missing id or name key.
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onItemSelected(item.optString("id"), item.optString("name"));
        }
    }

    /** Redraws after the owner changed the list. */
    public void notifyDataSetChanged() {
        // Forgets the chosen parent and its children, because those positions may no longer match
        // the changed list.
        mParentPosition = -1;
        mChildren.clear();
        mChildList.setVisibility(GONE);
        mParentAdapter.notifyDataSetChanged();
        mChildAdapter.notifyDataSetChanged();
    }

    /** Opens the drop-down when it is closed, closes it when it is open. */
    public void getViewShowOrMiss() {
        if (getVisibility() == VISIBLE) {
            setListviewGone();
        } else {
            setListViewShow();
        }
    }

    public void setListviewGone() {
        setVisibility(GONE);
    }

    public void setListViewShow() {
        setVisibility(VISIBLE);
    }

    private class CategoryAdapter extends BaseAdapter {
        private final List<JSONObject> mList;

        CategoryAdapter(List<JSONObject> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are TextViews created below, so a recycled convertView can be cast and reused.
            // Padding and text color are set only when a row is created.
            TextView tv = (TextView) convertView;
            if (tv == null) {
                tv = new TextView(getContext());
                // Converts 12dp to pixels; for example, density 2 gives 24px of padding on each
                // side.
                int pad = (int) (12 * getResources().getDisplayMetrics().density);
                tv.setPadding(pad, pad, pad, pad);
                tv.setTextColor(Color.parseColor("#333333"));
            }
            tv.setText(mList.get(position).optString("name"));
            // mList == mItems tells the parent adapter from the child adapter, since both are
            // instances of this class. Only the parent row at mParentPosition gets the grey shade.
            tv.setBackgroundColor(mList == mItems && position == mParentPosition ? Color.parseColor("#F2F2F2") : Color.TRANSPARENT);
            return tv;
        }
    }
}
