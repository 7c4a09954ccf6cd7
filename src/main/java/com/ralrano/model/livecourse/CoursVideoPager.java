package com.ralrano.model.livecourse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import ralrano.core.component.MPSWaitDialog;

/**
 * A live course item: shows the course from GET livecourse/{id}/ and plays its video. The player
 * reports progress on task_id unless live_course_ratio_false (records, push) is set.
 */
public class CoursVideoPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = CoursVideoPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private Button mPlayBtn;
    private String mVideoUrl;
    private String mCover;

    private String mTaskId;
    private String mTaskRootId;
    private String mLiveCourseId;
    private boolean mIsFireTask;
    private boolean mRatioFalse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_cours_video_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mTaskId = extras.getString("task_id");
        mTaskRootId = extras.getString("task_root_id");
        mLiveCourseId = extras.getString("live_course_id");
        mIsFireTask = extras.getBoolean("task_is_fire", false);
        mRatioFalse = extras.getBoolean("live_course_ratio_false", false);

        findViewById(R.id.task_bar_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.task_bar_title)).setText(R.string.course_video_bar_tilte);
        mPlayBtn = (Button) findViewById(R.id.live_play_btn);
        mPlayBtn.setOnClickListener(this);

        mDialog.show();
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "livecourse/" + mLiveCourseId + "/", AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        if (response == null) {
                            GeneralTools.showToast(CoursVideoPager.this, R.string.common_get_data_failed);
                            return;
                        }
                        ((TextView) findViewById(R.id.live_name)).setText(response.optString("name"));
                        ((TextView) findViewById(R.id.live_time)).setText(getString(R.string.live_time, response.optString("start_time")));
                        ((TextView) findViewById(R.id.live_description)).setText(response.optString("description"));
                        mCover = response.optString("cover");
                        MPSImageLoader.showHttpImage(mCover, (ImageView) findViewById(R.id.live_cover), true);
                        mVideoUrl = response.optString("video_url");
                        mPlayBtn.setEnabled(!GeneralTools.isEmpty(mVideoUrl));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        if (error != null && error.networkResponse != null
                                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(CoursVideoPager.this);
                        } else {
                            GeneralTools.showToast(CoursVideoPager.this, R.string.common_get_data_failed);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_bar_back) {
            finish();
        } else if (v == mPlayBtn) {
            Intent intent = new Intent(this, ActivityVideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putString("video_url", mVideoUrl);
            bundle.putString("play_type", "network");
            bundle.putString("big_cover", mCover);
            bundle.putString("user_task_id", mTaskId);
            bundle.putString("task_id", mTaskRootId);
            bundle.putBoolean("task_is_fire", mIsFireTask);
            bundle.putBoolean("update_ratio_able", !mRatioFalse);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
