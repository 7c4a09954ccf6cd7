/*
 * Shows a still of the video at the point where the player was left, and shares it. The frame
 * address is built once in onCreate. It serves both as the preview image and as the share picture,
 * so the two always match. The player's whole extras bundle is kept and handed back to
 * ActivityVideoPlayer when the page is left, whether by the back button or the system back key.
 */
package com.ralrano.model.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.views.SharedDialog;

import ralrano.core.share.ShareModel;

import java.util.Locale;

/**
 * Shares the video at the moment the player was left: shows the frame at share_video_curpos
 * (seconds) and opens the share dialog with it. Leaving returns to the player with its bundle.
 */
public class VideoSharePager extends BaseActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private Button mShareBtn;
    private Bundle mBundle;
    private ShareModel mShareModel;
    private String mFrameUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_share_page);
        // Falls back to an empty bundle so the reads below get their defaults and onBackPressed
        // still has a bundle to pass on.
        mBundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();

        long curPos = mBundle.getLong("share_video_curpos", 0);
        String videoUrl = mBundle.getString("share_video_url", "");
        // If no share entity is passed in, a bare one pointing at the video URL is made, so the
        // share button always has a model to fill.
        mShareModel = (ShareModel) mBundle.getSerializable("share_entity");
        if (mShareModel == null) {
            mShareModel = new ShareModel();
            mShareModel.setUrl(videoUrl);
        }
        // The frame address is the video URL with a query appended that carries the offset in
        // seconds and a 480 by 320 size.
        mFrameUrl = videoUrl + "?vframe/jpg/offset/" + curPos + "/w/480/h/320";

        mBackBtn = (ImageView) findViewById(R.id.video_share_back);
        mShareBtn = (Button) findViewById(R.id.video_share_do);
        ImageView frame = (ImageView) findViewById(R.id.video_share_frame);
        TextView time = (TextView) findViewById(R.id.video_share_time);
        // Minutes and seconds from curPos: 125 gives 02:05. Minutes are not wrapped into hours, so
        // 3725 gives 62:05.
        time.setText(String.format(Locale.US, "%02d:%02d", curPos / 60, curPos % 60));
        MPSImageLoader.showHttpImage(mFrameUrl, frame);
        mBackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            onBackPressed();
        } else if (v == mShareBtn) {
            // The picture is set just before sharing, replacing any picture the passed-in entity
            // carried.
            mShareModel.setPic(mFrameUrl);
            new SharedDialog(this, mShareModel, null, "video", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Starts the player again with the same bundle rather than only finishing, then closes
        // this page.
        Intent intent = new Intent(this, ActivityVideoPlayer.class);
        intent.putExtras(mBundle);
        startActivity(intent);
        finish();
    }
}
