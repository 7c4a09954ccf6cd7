/*
 * Pages one at a time through a plan task read from net_conf. Each page shows an image, or a play
 * button for a video, together with its text. It tracks the furthest page reached. On leaving,
 * that becomes a percentage of total_page. When reporting is on and the percentage beats
 * current_ratio, it is sent through TaskProgress and the page closes from the callback; otherwise
 * the page closes at once.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.task.TaskProgress;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import ralrano.core.component.MPSWaitDialog;

/**
 * Pages through a plan task (net_conf: {title, result:[{type 0 image | 1 video, url, text}]}).
 * With update_ratio_able, leaving reports the share of pages seen on usertask_id when it is more
 * than current_ratio.
 */
public class MPSMobileTaskPreviewPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPSMobileTaskPreviewPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    /**
     * Starts empty, so a missing or unparsable net_conf still gives a page reading 0 of 0 with
     * both paging buttons disabled.
     */
    private JSONArray mPages = new JSONArray();
    private int mPosition;
    /**
     * Highest page index shown so far; paging back never lowers it.
     */
    private int mMaxSeen;
    private boolean mUpdateRatio;
    private String mUserTaskId;
    private int mCurrentRatio;
    private int mTotalPage;

    private ImageView mImage;
    private TextView mText;
    private TextView mPageText;
    private Button mPlayBtn;
    private Button mPrevBtn;
    private Button mNextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_mobiletask_preview_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        int titleRes = extras.getInt("title_res_id", 0);
        mUpdateRatio = extras.getBoolean("update_ratio_able", false);
        mUserTaskId = extras.getString("usertask_id");
        mCurrentRatio = extras.getInt("current_ratio", 0);
        try {
            // A parse failure is only logged below and leaves the empty array in place.
            JSONArray pages = new JSONObject(extras.getString("net_conf", "{}")).optJSONArray("result");
            if (pages != null) {
                mPages = pages;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // total_page, when given and positive, is the base for the ratio; a missing, zero or
        // negative value falls back to the number of pages.
        mTotalPage = extras.getInt("total_page", mPages.length());
        if (mTotalPage <= 0) {
            mTotalPage = mPages.length();
        }

        findViewById(R.id.task_bar_back).setOnClickListener(this);
        if (titleRes != 0) {
            ((TextView) findViewById(R.id.task_bar_title)).setText(titleRes);
        }
        mImage = (ImageView) findViewById(R.id.preview_image);
        mText = (TextView) findViewById(R.id.preview_text);
        mPageText = (TextView) findViewById(R.id.preview_page);
        mPlayBtn = (Button) findViewById(R.id.preview_play_btn);
        mPrevBtn = (Button) findViewById(R.id.preview_prev_btn);
        mNextBtn = (Button) findViewById(R.id.preview_next_btn);
        mPlayBtn.setOnClickListener(this);
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        showPage(0);
    }

    private void showPage(int position) {
        mPosition = position;
        // Kept before any bounds check; the prev and next buttons are what keep position inside
        // the array.
        mMaxSeen = Math.max(mMaxSeen, position);
        JSONObject page = mPages.optJSONObject(position);
        if (page != null) {
            boolean video = page.optInt("type") == 1;
            mImage.setVisibility(video ? View.GONE : View.VISIBLE);
            mPlayBtn.setVisibility(video ? View.VISIBLE : View.GONE);
            if (!video) {
                MPSImageLoader.showHttpImage(page.optString("url"), mImage, true);
            }
            mText.setText(page.optString("text"));
        }
        // Shows position + 1 of the count, for example 3 of 5 at index 2, and 0 of 0 when there
        // are no pages.
        mPageText.setText(getString(R.string.preview_page, mPages.length() == 0 ? 0 : position + 1, mPages.length()));
        // Prev is enabled only after the first page and next only before the last, so paging stays
        // within the pages.
        mPrevBtn.setEnabled(position > 0);
        mNextBtn.setEnabled(position < mPages.length() - 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_bar_back) {
            onBackPressed();
        } else if (v == mPrevBtn) {
            showPage(mPosition - 1);
        } else if (v == mNextBtn) {
            showPage(mPosition + 1);
        } else if (v == mPlayBtn) {
            Intent intent = new Intent(this, ActivityVideoPlayer.class);
            intent.putExtra("video_url", mPages.optJSONObject(mPosition).optString("url"));
            intent.putExtra("play_type", "network");
            intent.putExtra("update_ratio_able", false);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Percentage of pages reached, capped at 100. With mMaxSeen 2 and a total of 5 it is 3 *
        // 100 / 5 = 60. Integer division rounds down, so 1 page of 3 gives 33.
        int ratio = mTotalPage <= 0 ? 0 : Math.min(100, (mMaxSeen + 1) * 100 / mTotalPage);
        // Reports only when reporting is on, a user task id is known and the ratio gains over the
        // one already held, so reading again never lowers or resends it.
        if (mUpdateRatio && mUserTaskId != null && ratio > mCurrentRatio) {
            final MPSWaitDialog dialog = new MPSWaitDialog(this, R.string.aq_wait_msg, false, null);
            dialog.show();
            // The page finishes from the submit callback rather than at once, so the wait dialog
            // stays up until that callback runs.
            TaskProgress.submit(mRequestHelper, mUserTaskId, ratio, null, false, new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
