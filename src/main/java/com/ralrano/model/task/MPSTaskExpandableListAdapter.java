package com.ralrano.model.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSWaitDialog;

/**
 * The task list: one group per plan (converted ongoing-plan rows), its items as children. An
 * item click goes to TaskItemClickListener; course chapters (flattened "course" items) are opened
 * here, since that listener does not handle them. Mobile-task and light-app groups are opened by
 * MPSTaskFragment itself and never expand.
 */
public class MPSTaskExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final List<JSONObject> mDatas;
    private final VolleyRequestHelper mRequestHelper;
    private final MPSWaitDialog mDialog;
    /** The group shown as just finished (the fire effect) until the next invalidateList(). */
    private int mFinishedPosition = -1;

    public MPSTaskExpandableListAdapter(Context context, List<JSONObject> datas, VolleyRequestHelper requestHelper) {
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

    public void invalidateList() {
        mFinishedPosition = -1;
        notifyDataSetChanged();
    }

    /** Marks the group at position as finished (it is removed a moment later by the fragment). */
    public void invalidateList(int position) {
        mFinishedPosition = position;
        notifyDataSetChanged();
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
        JSONObject group = mDatas.get(groupPosition);
        TaskListViews.bindGroup(mContext, convertView, group);
        TextView ratio = (TextView) convertView.findViewById(R.id.task_group_ratio);
        if (groupPosition == mFinishedPosition) {
            ratio.setText(R.string.task_group_done);
        }
        convertView.findViewById(R.id.task_group_fire).setVisibility(group.optInt("plan_type") == 10 ? View.VISIBLE : View.GONE);
        return convertView;
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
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
                    if (!isBlockedByOrder(group, childPosition)) {
                        TaskListViews.openChapter(mContext, mRequestHelper, mDialog, group, item, true);
                    }
                }
            });
        } else {
            convertView.setOnClickListener(new TaskItemClickListener(mContext, group.optString("id"),
                    group.optInt("plan_type") == 10, group, childPosition, mRequestHelper));
        }
        return convertView;
    }





    /** The order-control rule of TaskItemClickListener, for course chapters. */
    private boolean isBlockedByOrder(JSONObject group, int childPos) {
        if (!group.optBoolean("order_control") || childPos == 0) {
            return false;
        }
        JSONObject pre = group.optJSONArray("content").optJSONObject(childPos - 1);
        if (pre.optInt("status") == 3) {
            return false;
        }
        String message = mContext.getString(ralrano.core.R.string.task_control_ture_worn);
        String title = TaskListViews.itemTitle(pre);
        if (!GeneralTools.isEmpty(title)) {
            message += ",《" + title + "》.";
        }
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(message);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        builder.create().show();
        return true;
    }


}
