package com.ralrano.model.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.task.TaskListViews;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.DBManager;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import ralrano.core.component.MPSWaitDialog;

/**
 * The learning records: one group per finished plan with a favourite star, its items as
 * children. An item click goes to HistoryItemClickListener; course chapters open without
 * reporting progress. The star adds or removes the record in the local favourites and tells
 * MPSHistoryFragment the new count.
 */
public class MPSHistoryExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final List<JSONObject> mDatas;
    private final VolleyRequestHelper mRequestHelper;
    private final MPSWaitDialog mDialog;

    public MPSHistoryExpandableListAdapter(Context context, List<JSONObject> datas, VolleyRequestHelper requestHelper) {
        mContext = context;
        mDatas = datas;
        mRequestHelper = requestHelper;
        mDialog = new MPSWaitDialog(context, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    @Override
    public int getGroupCount() {
        return mDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray content = mDatas.get(groupPosition).optJSONArray("content");
        return content == null ? 0 : content.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDatas.get(groupPosition).optJSONArray("content").optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_task_group_item, null);
        }
        final JSONObject group = mDatas.get(groupPosition);
        TaskListViews.bindGroup(mContext, convertView, group);
        final ImageView favorite = (ImageView) convertView.findViewById(R.id.task_group_favorite);
        favorite.setVisibility(View.VISIBLE);
        // The star is a button inside the row: it must not take the row's focus.
        favorite.setFocusable(false);
        final String id = group.optString("id");
        favorite.setImageResource(AppConfig.getDBManager().isFavorite(id) ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBManager db = AppConfig.getDBManager();
                if (db.isFavorite(id)) {
                    db.deleteFavorite(id);
                    favorite.setImageResource(R.drawable.ic_v4_favorite_normal);
                } else {
                    db.addFavorite(group);
                    favorite.setImageResource(R.drawable.ic_v4_favorite_active);
                }
                OnFavoriteCountChangeListener listener = (OnFavoriteCountChangeListener) MPSHistoryFragment.listeners.getListener();
                if (listener != null) {
                    listener.onFavoriteCountChanged(db.getAllJsonObjFromFavorite().size());
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_task_child_item, null);
        }
        final JSONObject group = mDatas.get(groupPosition);
        final JSONObject item = group.optJSONArray("content").optJSONObject(childPosition);
        TaskListViews.bindChild(mContext, convertView, item);
        if ("course".equals(item.optString("type"))) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskListViews.openChapter(mContext, mRequestHelper, mDialog, group, item, false);
                }
            });
        } else {
            convertView.setOnClickListener(new HistoryItemClickListener(mContext, group, childPosition, mRequestHelper));
        }
        return convertView;
    }
}
