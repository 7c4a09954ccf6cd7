/*
 * Builds a timestamped .mp4 path in the private video directory and asks the system camera to
 * record into it. onActivityResult then checks the file, saves a 200x200 thumbnail beside it and
 * reads its duration. The path survives recreation through onSaveInstanceState, since the result
 * may reach a new instance.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ralrano.app.BaseActivity;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GKImageUtils;

import java.io.File;

/**
 * Records a video with the device's camera and returns it: "video-path", "video-thumb" (a saved frame) and
 * "video-duration" (ms). A cancelled recording returns RESULT_CANCELED.
 */
public class MPSVideoCapturePager extends BaseActivity {

    private static final int REQUEST_CAPTURE = 1;
    /** Seconds a recording may last. */
    private static final int MAX_DURATION = 120;

    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance only restores the path; the capture request is already out and its
        // result arrives in onActivityResult.
        if (savedInstanceState != null) {
            mVideoPath = savedInstanceState.getString("video_path");
            return;
        }
        File dir = new File(Constants.GIKOO_PRIVATE_DIR + "video/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mVideoPath = new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mVideoPath)));
        // The limit is in seconds, and quality 1 is MediaStore's high-quality setting.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, ralrano.core.R.string.record_failed, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", mVideoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // RESULT_OK alone is not enough; the file must exist at the requested path, or the result
        // is a cancel.
        if (resultCode == Activity.RESULT_OK && new File(mVideoPath).exists()) {
            File video = new File(mVideoPath);
            // The thumbnail is saved as <name>.mp4.jpg in the video's folder, and whatever
            // saveBitmap returns goes back as video-thumb.
            String thumb = GKImageUtils.saveBitmap(GKImageUtils.getVideoThumbnail(mVideoPath, 200, 200),
                    video.getParent(), video.getName() + ".jpg");
            long duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mVideoPath);
                // The duration metadata is in ms; if it is missing or unreadable, 0 is returned.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // release has its own guard, so a failure there cannot skip setting the
                    // result.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent result = new Intent();
            result.putExtra("video-path", mVideoPath);
            result.putExtra("video-thumb", thumb);
            result.putExtra("video-duration", duration);
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
