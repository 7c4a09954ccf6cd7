/*
 * Lets the user pick one local .mp4 from external storage and upload it, handing the resulting
 * reference URL back to the calling screen. On creation, if the SD card is mounted,
 * GetGroupDataThread scans storage in the background into mVideos and then binds
 * SuperCreateVideoAdapter to the grid. Picking a cell records mVideoSelectPos and enables the
 * preview and confirm buttons. Confirming runs two steps: a GET for an upload token, then a
 * QiNiuUploadHelper upload whose completion returns "refUrl" through setResult and closes the
 * screen. Leaving by back or the left title button returns RESULT_OK with an empty "refUrl".
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCreateVideoAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateAddVideoPager extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SuperCreateAddVideoPager.class.getSimpleName();
    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private Button mConfirmBtn;
    private GridView mVideoGrid;
    private SuperCreateVideoAdapter mVideoAdapter;

    private MPSWaitDialog mDialog;
    private MPSProgressDialog mProgressDialog;
    private MPSWaitDialog mUploadDialog;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Filled off the main thread by the scan and then given to the adapter, so the grid shows this
     * same list.
     */
    private List<VideoInfo> mVideos = new ArrayList<SuperCreateAddVideoPager.VideoInfo>();

    /**
     * A value of -1 means nothing has been picked yet. Deselecting a cell only disables the
     * buttons and keeps the last position here.
     */
    private int mVideoSelectPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_add_video);
        initViews();
    }

    protected void initViews() {
        // The first dialog covers the storage scan, the second shows upload percent, and the third
        // covers the token request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.plantask_album_loading, true, null);
        mProgressDialog = new MPSProgressDialog(this, false, null);
        mUploadDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                // This listener reads mRequestHelper when the dialog is cancelled, so it sees the
                // helper assigned a few lines below.
                mRequestHelper.cancelRequest();
            }
        });

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mConfirmBtn = (Button) findViewById(R.id.add_video_confirm_btn);
        mVideoGrid = (GridView) findViewById(R.id.add_video_grid);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Without a mounted card no scan starts, and confirming the alert closes the screen with
        // no result set.
        if (!GKSDCardUtils.isSDCardAvailable()) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.sdcard_unmount);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dlg) {
                    dlg.dismiss();
                    finish();
                }
            });
            builder.create().show();

        } else {
            new GetGroupDataThread().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns an empty "refUrl" with RESULT_OK, the same result as the left title button.
        Intent intent = new Intent();
        intent.putExtra("refUrl", "");
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View view) {
        if (view == mTitleLeftBtn) {
            Intent intent = new Intent();
            intent.putExtra("refUrl", "");
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);

        } else if (view == mTitleRightBtn) {
            // Preview opens the selected file in ActivityVideoPlayer as a local, unencrypted clip.
            // Nothing happens while no cell has been picked.
            if (mVideoSelectPos != -1) {
                Intent intent = new Intent(SuperCreateAddVideoPager.this, ActivityVideoPlayer.class);
                String videoUrl = mVideoAdapter.getItem(mVideoSelectPos).getVideoPath();
                intent.putExtra("video_url", videoUrl);
                intent.putExtra("play_type", "local");
                intent.putExtra("task_is_fire", false);
                intent.putExtra("update_ratio_able", false);
                intent.putExtra("should_encrypt_video", false);
                startActivity(intent);
            }

        } else if (view == mConfirmBtn) {
            if (mVideoSelectPos != -1) {
                uploadVideo();
            }
        }
    }

    /**
     * Shows the wait dialog, then requests a token from the host's "util/uptoken/" endpoint. On
     * success the selected file is uploaded under a generated key, and on a request error a toast
     * is shown and the screen stays open.
     */
    private void uploadVideo() {
        mUploadDialog.show();
        final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                mUploadDialog.dismiss();

                // The selected path is read when the token arrives, so it uses whatever position
                // is current at that moment.
                final String videoPath = mVideoAdapter.getItem(mVideoSelectPos).getVideoPath();
                // The object key is the MD5 of the session token, the path and the time plus the
                // extension from the last dot. For example, "clip.v2.mp4" becomes the hash followed by ".mp4".
                final String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + videoPath + System.currentTimeMillis()) + videoPath.substring(videoPath.lastIndexOf("."));
                // When the response body is null, the wait dialog is closed and nothing else
                // happens.
                if (json != null) {
                    JSONObject detail = json.optJSONObject("detail");
                    if (detail == null) {
                        GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.obtain_update_token_failed);
                        return;
                    }
                    // optString yields an empty string when "token" is absent, and that value is
                    // passed to the upload unchanged.
                    String token = detail.optString("token");

                    QiNiuUploadHelper upload = QiNiuUploadHelper.getInstance();
                    upload.upload(videoPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
                        @Override
                        public void onStart() {
                            Log.v("sstemp", "upload onStart(), videoPath:" + videoPath + " ,keyName:" + keyName);
                            // Progress runs from 0 to a maximum of 100, so onProgress percent
                            // values map directly to the bar.
                            mProgressDialog.show();
                            mProgressDialog.setMax(100);
                            mProgressDialog.setProgress(0);
                            mProgressDialog.setProgressTip("0%");
                        }

                        @Override
                        public void onProgress(int percent) {
                            Log.v("sstemp", "upload onProgress(), percent:" + percent);
                            mProgressDialog.setProgress(percent);
                            mProgressDialog.setProgressTip(percent + "%");
                        }

                        @Override
                        public void onError() {
                            Log.v("sstemp", "upload onError()");
                            mProgressDialog.dismiss();
                            GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.upload_video_failed);
                        }

                        @Override
                        public void onCancelled() {
                            // Only logs; the progress dialog is not dismissed here.
                            Log.v("sstemp", "upload onCancelled()");
                        }

                        @Override
                        public void onCompletion(String refUrl) {
                            Log.v("sstemp", "upload onCompletion(), refUrl:" + refUrl);
                            // Success shows a toast, puts the upload's refUrl into the result and
                            // closes with the same exit animation as the back path.
                            mProgressDialog.dismiss();
                            GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.upload_success);
                            Intent intent = new Intent();
                            intent.putExtra("refUrl", refUrl);
                            setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                        }
                    });
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mUploadDialog.dismiss();
                GeneralTools.showToast(SuperCreateAddVideoPager.this, ralrano.core.R.string.obtain_update_token_failed);
            }
        };
        String getTokenUrl = AppConfig.getHost() + "util/uptoken/";
        // The error listener covers failures of the token request only. Upload failures arrive
        // through onError above.
        mRequestHelper.getJSONObject4Get(getTokenUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, successListener, errorListener);
    }

    /**
     * Recursively collects videos under parent into videos. A file matches when the suffix from
     * the last dot equals ".mp4", ignoring case, so "clip.MP4" and "clip.v2.mp4" match. Every
     * directory is descended into.
     */
    private void getSdCardVideos(final List<VideoInfo> videos, File parent) {
        parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                int lastIndex = name.lastIndexOf('.');
                if (lastIndex != -1 && !file.isDirectory()) {
                    String endName = name.substring(lastIndex);
                    if (endName.equalsIgnoreCase(".mp4")) {
                        VideoInfo vi = new VideoInfo();
                        vi.setVideoPath(file.getAbsolutePath());
                        videos.add(vi);
                        return true;
                    }

                } else {
                    if (file.isDirectory()) {
                        getSdCardVideos(videos, file);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Inner holder for one scanned clip. The scan sets only the path, and the thumbnail path is
     * never set in this file.
     */
    public class VideoInfo {

        private String videoPath;
        private String videoThumbPath;

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getVideoThumbPath() {
            return videoThumbPath;
        }

        public void setVideoThumbPath(String videoThumbPath) {
            this.videoThumbPath = videoThumbPath;
        }
    }

    /**
     * The three steps are show the loading dialog, scan external storage on a worker thread, then
     * dismiss the dialog and bind the grid on the main thread.
     */
    class GetGroupDataThread extends AsyncTask<Void, Void, List<VideoInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.show();
        }

        @Override
        protected List<VideoInfo> doInBackground(Void... args) {
            // Appends to the shared mVideos list. No adapter exists yet while this runs, so the
            // grid cannot read the list mid-scan.
            getSdCardVideos(mVideos, Environment.getExternalStorageDirectory());
            return mVideos;
        }

        @Override
        protected void onPostExecute(List<VideoInfo> result) {
            super.onPostExecute(result);
            mDialog.dismiss();
            // The result is mVideos itself and is never null, so the adapter is always created,
            // even when no .mp4 files were found.
            if (result != null) {
                mVideoAdapter = new SuperCreateVideoAdapter(SuperCreateAddVideoPager.this, mVideos, new SuperCreateVideoAdapter.OnSelectedListener() {
                    @Override
                    public void onSelected(int position, boolean isSelected) {
                        // Selecting enables both buttons and stores the position. Deselecting
                        // disables them, which blocks preview and upload even though the position
                        // stays stored.
                        if (isSelected) {
                            mConfirmBtn.setEnabled(true);
                            mTitleRightBtn.setEnabled(true);
                            mVideoSelectPos = position;
                        } else {
                            mConfirmBtn.setEnabled(false);
                            mTitleRightBtn.setEnabled(false);
                        }
                    }
                });
                mVideoGrid.setAdapter(mVideoAdapter);
            }
        }
    }
}
