/*
 * Shows one sign-up event, lets the learner sign up for it, then records the task as complete.
 * onCreate reads the ids from the extras and calls loadData, which fetches the event and hands it
 * to showData to fill the text views and set the button's state. The button calls apply. A zero
 * code submits progress 100 through TaskProgress and then shows the event object returned in the
 * reply. Other codes either reload the event or show a toast.
 */
package com.ralrano.model.applysystem;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.task.TaskItemPager;
import com.ralrano.model.task.TaskProgress;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.RequestErrorListener;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A sign-up (apply system) item: shows the event from GET applysystem/{id}/; the learner signs up
 * with POST applysystem/{id}/apply/, which completes the item. From the records
 * (apply_from_history) it is read only.
 */
public class TaskAttendPager extends TaskItemPager {

    public static final String TAG = TaskAttendPager.class.getSimpleName();

    private Button mApplyBtn;

    /**
     * mTaskId and mTaskRootId are only passed on to TaskProgress.submit; mApplySystemId builds
     * both request URLs.
     */
    private String mTaskId;
    private String mTaskRootId;
    private String mApplySystemId;
    private boolean mIsFireTask;
    private boolean mFromHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpPager(R.layout.v4_task_attend_pager, TAG, R.string.task_attend_bar_title);
        // Missing extras become an empty Bundle, so the getters below return null or false instead
        // of throwing.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mTaskId = extras.getString("task_id");
        mTaskRootId = extras.getString("task_root_id");
        mApplySystemId = extras.getString("apply_system_id");
        mIsFireTask = extras.getBoolean("task_is_fire", false);
        mFromHistory = extras.getBoolean("apply_from_history", false);

        mApplyBtn = (Button) findViewById(R.id.attend_apply_btn);
        mApplyBtn.setOnClickListener(this);
        // Loads at once; showData sets the button's visibility, enabled state and label when the
        // event arrives.
        loadData();
    }

    private void loadData() {
        mDialog.show();
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "applysystem/" + mApplySystemId + "/", AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null body counts as failure; network errors go to
                        // RequestErrorListener, which is also given the dialog.
                        mDialog.dismiss();
                        if (response != null) {
                            showData(response);
                        } else {
                            GeneralTools.showToast(TaskAttendPager.this, R.string.common_get_data_failed);
                        }
                    }
                }, new RequestErrorListener(this, mDialog, R.string.common_get_data_failed));
    }

    private void showData(JSONObject data) {
        ((TextView) findViewById(R.id.attend_name)).setText(data.optString("name"));
        ((TextView) findViewById(R.id.attend_time)).setText(getString(R.string.attend_time, data.optString("start_time"), data.optString("end_time")));
        ((TextView) findViewById(R.id.attend_address)).setText(getString(R.string.attend_address, data.optString("address")));
        ((TextView) findViewById(R.id.attend_quota)).setText(getString(R.string.attend_quota, data.optInt("applied_count"), data.optInt("quota")));
        ((TextView) findViewById(R.id.attend_description)).setText(data.optString("description"));
        boolean applied = data.optBoolean("is_applied");
        // From the records the button is hidden unless the learner already signed up; it is
        // enabled only for a live item not yet signed up. E.g. history and applied gives visible,
        // disabled, "applied"; live and not applied gives visible, enabled, "apply".
        mApplyBtn.setVisibility(mFromHistory && !applied ? View.GONE : View.VISIBLE);
        mApplyBtn.setEnabled(!applied && !mFromHistory);
        mApplyBtn.setText(applied ? R.string.attend_applied : R.string.attend_apply);
    }

    @Override
    public void onClick(View v) {
        if (v == mApplyBtn) {
            apply();
        } else {
            super.onClick(v);
        }
    }

    private void apply() {
        mDialog.show();
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "applysystem/" + mApplySystemId + "/apply/",
                new HashMap<String, Object>(), AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // A null reply or one without "code" becomes -1, which falls through to
                        // the generic failure toast.
                        int code = response == null ? -1 : response.optInt("code", -1);
                        if (code != 0) {
                            mDialog.dismiss();
                            // 40802: already signed up; 40801: no places left.
                            if (code == 40802) {
                                // Reloading lets showData redraw the button from the event's
                                // current is_applied.
                                loadData();
                            } else {
                                GeneralTools.showToast(TaskAttendPager.this, code == 40801 ? R.string.attend_full : R.string.attend_failed);
                            }
                            return;
                        }
                        // Progress 100 is submitted only after the sign-up succeeded; the dialog
                        // stays up until the Runnable given to TaskProgress.submit dismisses it.
                        TaskProgress.submit(mRequestHelper, mTaskId, 100, mTaskRootId, mIsFireTask, new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                GeneralTools.showToast(TaskAttendPager.this, R.string.attend_success);
                                // response is final so the Runnable can read the reply's "detail";
                                // without it the screen keeps the event data it already shows.
                                JSONObject detail = response.optJSONObject("detail");
                                if (detail != null) {
                                    showData(detail);
                                }
                            }
                        });
                    }
                }, new RequestErrorListener(this, mDialog, R.string.attend_failed));
    }
}
