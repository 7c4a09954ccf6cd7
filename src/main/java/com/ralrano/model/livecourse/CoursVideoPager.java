/*
 * Shows a live course's name, start time, description and cover, fetched by the live_course_id
 * extra, and starts the network video player for it. Intent extras are read once in onCreate; the
 * play button is enabled only when the response has a non-empty video_url. A play click passes the
 * player the video URL, the cover and both task ids, with progress updates turned off when
 * live_course_ratio_false is set; every other click goes to TaskItemPager.
 */
package com.ralrano.model.livecourse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.task.TaskItemPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.RequestErrorListener;

import org.json.JSONObject;

/**
 * A live course item: shows the course from GET livecourse/{id}/ and plays its video. The player
 * reports progress on task_id unless live_course_ratio_false (records, push) is set.
 */
public class CoursVideoPager extends TaskItemPager {

    public static final String TAG = CoursVideoPager.class.getSimpleName();

    private Button mPlayBtn;
    private String mVideoUrl;
    private String mCover;

    /**
     * The intent's task_id reaches the player as user_task_id, while task_root_id is passed on as
     * the player's task_id.
     */
    private String mTaskId;
    private String mTaskRootId;
    private String mLiveCourseId;
    private boolean mIsFireTask;
    private boolean mRatioFalse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpPager(R.layout.v4_cours_video_pager, TAG, R.string.course_video_bar_tilte);
        // Missing extras become an empty bundle, so each id reads as null and both flags as false.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mTaskId = extras.getString("task_id");
        mTaskRootId = extras.getString("task_root_id");
        mLiveCourseId = extras.getString("live_course_id");
        mIsFireTask = extras.getBoolean("task_is_fire", false);
        mRatioFalse = extras.getBoolean("live_course_ratio_false", false);

        mPlayBtn = (Button) findViewById(R.id.live_play_btn);
        mPlayBtn.setOnClickListener(this);

        mDialog.show();
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "livecourse/" + mLiveCourseId + "/", AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        // A null body shows the failure toast and leaves the texts, cover and play
                        // button untouched.
                        if (response == null) {
                            GeneralTools.showToast(CoursVideoPager.this, R.string.common_get_data_failed);
                            return;
                        }
                        ((TextView) findViewById(R.id.live_name)).setText(response.optString("name"));
                        ((TextView) findViewById(R.id.live_time)).setText(getString(R.string.live_time, response.optString("start_time")));
                        ((TextView) findViewById(R.id.live_description)).setText(response.optString("description"));
                        // Kept so the player gets the same cover as big_cover.
                        mCover = response.optString("cover");
                        MPSImageLoader.showHttpImage(mCover, (ImageView) findViewById(R.id.live_cover), true);
                        mVideoUrl = response.optString("video_url");
                        // Play is enabled only for a non-empty video URL.
                        mPlayBtn.setEnabled(!GeneralTools.isEmpty(mVideoUrl));
                    }
                }, new RequestErrorListener(this, mDialog, R.string.common_get_data_failed));
    }

    @Override
    public void onClick(View v) {
        if (v == mPlayBtn) {
            Intent intent = new Intent(this, ActivityVideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("video_url", mVideoUrl);
            bundle.putString("play_type", "network");
            bundle.putString("big_cover", mCover);
            bundle.putString("user_task_id", mTaskId);
            bundle.putString("task_id", mTaskRootId);
            bundle.putBoolean("task_is_fire", mIsFireTask);
            // Inverted flag: live_course_ratio_false set to true means the player is told not to
            // update progress.
            bundle.putBoolean("update_ratio_able", !mRatioFalse);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            // Views other than the play button are handled by TaskItemPager.
            super.onClick(v);
        }
    }
}
