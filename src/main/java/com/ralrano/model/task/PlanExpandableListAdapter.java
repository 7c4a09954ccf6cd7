/*
 * Turns a list of plan JSON objects into an expandable list: each group is one object of mDatas,
 * and its children are the objects in that group's "content" array. TaskListViews binds both kinds
 * of row, and subclasses add extras to group rows and decide what a click on an item does. The
 * wait dialog built here is shared with subclasses, and when the user cancels it, the helper's
 * pending requests are cancelled too.
 */
package com.ralrano.model.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import ralrano.core.component.MPSWaitDialog;

/**
 * Plan groups (v4_task_group_item) with their items (v4_task_child_item) as children, shared by
 * the task list and the learning records. A course chapter row goes to onChapterClick, any other
 * item row to the listener of createItemClickListener.
 */
public abstract class PlanExpandableListAdapter extends BaseExpandableListAdapter {

    protected final Context mContext;
    protected final List<JSONObject> mDatas;
    protected final VolleyRequestHelper mRequestHelper;
    /**
     * Protected so subclasses can hand it to chapter opening, which shows it while a PDF or slide
     * set is fetched.
     */
    protected final MPSWaitDialog mDialog;

    protected PlanExpandableListAdapter(Context context, List<JSONObject> datas, VolleyRequestHelper requestHelper) {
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

    /** Fills the extras of a group row after TaskListViews.bindGroup. */
    protected abstract void bindGroupExtras(int groupPosition, View view, JSONObject group);

    /**
     * Called only for a child whose type is "course"; the subclass decides whether the chapter
     * opens at all.
     */
    protected abstract void onChapterClick(JSONObject group, int childPosition, JSONObject item);

    /**
     * Called on each bind of every other child, so a recycled row always gets a listener for the
     * group and position it now shows.
     */
    protected abstract View.OnClickListener createItemClickListener(JSONObject group, int childPosition);

    @Override
    public int getGroupCount() {
        return mDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray content = mDatas.get(groupPosition).optJSONArray("content");
        // A group without a "content" array counts as having no children instead of failing.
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
        // Ids are plain positions, which is why hasStableIds returns false: they shift whenever
        // mDatas is reordered or shrinks.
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
        // Recycled rows are reused as they are, so everything on them is rebound below to keep
        // values of another group from showing.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_task_group_item, null);
        }
        JSONObject group = mDatas.get(groupPosition);
        TaskListViews.bindGroup(mContext, convertView, group);
        // Runs after bindGroup so a subclass may overwrite what it set, for example the ratio
        // text.
        bindGroupExtras(groupPosition, convertView, group);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_task_child_item, null);
        }
        final JSONObject group = mDatas.get(groupPosition);
        // Relies on the group having a "content" array, which holds for any position below the
        // count getChildrenCount returned.
        final JSONObject item = group.optJSONArray("content").optJSONObject(childPosition);
        TaskListViews.bindChild(mContext, convertView, item);
        // A course row carries a chapter, so it goes to onChapterClick instead of a listener from
        // createItemClickListener.
        if ("course".equals(item.optString("type"))) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChapterClick(group, childPosition, item);
                }
            });
        } else {
            convertView.setOnClickListener(createItemClickListener(group, childPosition));
        }
        return convertView;
    }
}
