/*
 * Shows one mobile task from the task group passed as results; the first content entry is taken as
 * the item. Its detail fills the name and description at once. A GET by the detail's id and the
 * item's id then replaces them with the server's copy and lists the learner's handed-in work. When
 * editing is allowed, the do button opens MobileTaskEditPager for that pair of ids. A RESULT_OK
 * from it reports the item as 100 percent done through TaskProgress and then reloads, so the new
 * work appears.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.task.TaskItemPager;
import com.ralrano.model.task.TaskProgress;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.RequestErrorListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mobile task (results: the task group; its first item is the mobile task): the requirement
 * and the learner's handed-in work from GET mobiletask/{id}/?usertask=. With mCanEdit the learner
 * hands in work through MobileTaskEditPager, which completes the item.
 */
public class MPSMobileTaskDetailPager extends TaskItemPager {

    public static final String TAG = MPSMobileTaskDetailPager.class.getSimpleName();
    /**
     * Request code that ties the editor's result back to onActivityResult.
     */
    private static final int REQUEST_EDIT = 1;

    private Button mDoBtn;

    private boolean mCanEdit;
    /**
     * These two extras are used only when the item is reported complete, where they are passed on
     * to TaskProgress.submit.
     */
    private String mRatioTaskId;
    private boolean mIsFireTask;
    private LearnRecordEntity.Content mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpPager(R.layout.v4_mobiletask_detail_pager, TAG, R.string.mobiletask);
        mCanEdit = getIntent().getBooleanExtra("mCanEdit", false);
        mRatioTaskId = getIntent().getStringExtra("ratio_task_id");
        mIsFireTask = getIntent().getBooleanExtra("is_fire_task", false);
        LearnRecordEntity.Results results = (LearnRecordEntity.Results) getIntent().getSerializableExtra("results");

        mDoBtn = (Button) findViewById(R.id.mobiletask_do_btn);
        mDoBtn.setOnClickListener(this);
        // With no results or an empty content list the page stays blank. mItem stays null, the
        // button keeps its layout visibility, and clicks on it fall through to the base pager.
        if (results == null || results.getContent() == null || results.getContent().isEmpty()) {
            return;
        }
        // The name shown comes from this item's detail when there is one, else from the group's
        // title.
        mItem = results.getContent().get(0);
        LearnRecordEntity.ContentDetail detail = mItem.getContent();
        ((TextView) findViewById(R.id.mobiletask_name)).setText(detail == null ? results.getTitle() : detail.getName());
        if (!GeneralTools.isEmpty(results.getExpired_time())) {
            ((TextView) findViewById(R.id.mobiletask_deadline)).setText(getString(R.string.task_group_deadline, results.getExpired_time()));
        }
        // Loading needs the detail's id, so without a detail only the name and deadline are shown
        // and no request is made.
        if (detail != null) {
            ((TextView) findViewById(R.id.mobiletask_description)).setText(detail.getDescription());
            loadData();
        }
        mDoBtn.setVisibility(mCanEdit ? View.VISIBLE : View.GONE);
    }

    private void loadData() {
        mDialog.show();
        // Example: a detail id of 7 and an item id of 42 give host + "mobiletask/7/?usertask=42".
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "mobiletask/" + mItem.getContent().getId() + "/?usertask=" + mItem.getId(),
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        // A null response only closes the wait dialog. Failures go to
                        // RequestErrorListener, which is given the same dialog.
                        if (response != null) {
                            showData(response);
                        }
                    }
                }, new RequestErrorListener(this, mDialog, R.string.common_get_data_failed));
    }

    private void showData(JSONObject data) {
        ((TextView) findViewById(R.id.mobiletask_name)).setText(data.optString("name"));
        ((TextView) findViewById(R.id.mobiletask_description)).setText(data.optString("description"));
        JSONObject work = data.optJSONObject("my_work");
        LinearLayout attachments = (LinearLayout) findViewById(R.id.mobiletask_work_attachments);
        // Cleared before each fill so a reload after handing in again does not stack old views
        // under new ones.
        attachments.removeAllViews();
        // No my_work means nothing has been handed in yet, so the labels and the button's first
        // text stay as they are.
        if (work == null) {
            return;
        }
        ((TextView) findViewById(R.id.mobiletask_work_label)).setText(getString(R.string.mobiletask_my_work, work.optString("create_time")));
        ((TextView) findViewById(R.id.mobiletask_work_content)).setText(work.optString("content"));
        // Once work exists, the button offers to hand in again.
        mDoBtn.setText(R.string.mobiletask_do_again);
        JSONArray files = work.optJSONArray("attachments");
        for (int i = 0; files != null && i < files.length(); i++) {
            final JSONObject file = files.optJSONObject(i);
            // Attachment type 1 is shown as a tappable label that opens the player; any other type
            // is shown as an image 160 dp high.
            if (file.optInt("type") == 1) {
                TextView video = new TextView(this);
                video.setText(R.string.mobiletask_video);
                video.setPadding(0, 12, 0, 12);
                video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plays the attachment from the network with update_ratio_able set to
                        // false.
                        Intent intent = new Intent(MPSMobileTaskDetailPager.this, ActivityVideoPlayer.class);
                        intent.putExtra("video_url", file.optString("url"));
                        intent.putExtra("play_type", "network");
                        intent.putExtra("update_ratio_able", false);
                        startActivity(intent);
                    }
                });
                attachments.addView(video);
            } else {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setPadding(0, 8, 0, 8);
                attachments.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        GeneralTools.dip2px(this, 160)));
                MPSImageLoader.showHttpImage(file.optString("url"), image, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the editor only once an item with a detail is known; every other click goes to the
        // base pager.
        if (v == mDoBtn && mItem != null && mItem.getContent() != null) {
            Intent intent = new Intent(this, MobileTaskEditPager.class);
            intent.putExtra("mobiletask_id", mItem.getContent().getId());
            intent.putExtra("usertask_id", mItem.getId());
            startActivityForResult(intent, REQUEST_EDIT);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful hand-in counts. Leaving the editor any other way leaves the progress
        // as it was.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            mDialog.show();
            // Reports 100 for the item, with loadData passed as the callback, so the work list is
            // read again from that callback.
            TaskProgress.submit(mRequestHelper, mItem.getId(), 100, mRatioTaskId, mIsFireTask, new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }
}
