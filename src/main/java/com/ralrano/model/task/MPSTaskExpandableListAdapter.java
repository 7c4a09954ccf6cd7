package com.ralrano.model.task;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.util.List;

import ralrano.core.component.MPSAlert1BDialog;

/**
 * The task list: one group per plan (converted ongoing-plan rows), its items as children. An
 * item click goes to TaskItemClickListener; course chapters (flattened "course" items) are opened
 * here, since that listener does not handle them. Mobile-task and light-app groups are opened by
 * MPSTaskFragment itself and never expand.
 */
public class MPSTaskExpandableListAdapter extends PlanExpandableListAdapter {

    /** The group shown as just finished (the fire effect) until the next invalidateList(). */
    private int mFinishedPosition = -1;

    public MPSTaskExpandableListAdapter(Context context, List<JSONObject> datas, VolleyRequestHelper requestHelper) {
        super(context, datas, requestHelper);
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
    protected void bindGroupExtras(int groupPosition, View view, JSONObject group) {
        TextView ratio = (TextView) view.findViewById(R.id.task_group_ratio);
        if (groupPosition == mFinishedPosition) {
            ratio.setText(R.string.task_group_done);
        }
        view.findViewById(R.id.task_group_fire).setVisibility(group.optInt("plan_type") == 10 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onChapterClick(JSONObject group, int childPosition, JSONObject item) {
        if (!isBlockedByOrder(group, childPosition)) {
            TaskListViews.openChapter(mContext, mRequestHelper, mDialog, group, item, true);
        }
    }

    @Override
    protected View.OnClickListener createItemClickListener(JSONObject group, int childPosition) {
        return new TaskItemClickListener(mContext, group.optString("id"),
                group.optInt("plan_type") == 10, group, childPosition, mRequestHelper);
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
        // A chapter row carries its course's status; an earlier chapter of the same course counts
        // as done by its own ratio.
        JSONObject cur = group.optJSONArray("content").optJSONObject(childPos);
        if ("course".equals(pre.optString("type")) && pre.optString("id").equals(cur.optString("id"))
                && pre.optJSONObject("content").optJSONObject("content").optInt("ratio") >= 100) {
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
