/*
 * Collects the task description and one picked image or video, shows a thumbnail of it, and
 * uploads the file before the host moves on to the second step. The right title button is
 * re-enabled or disabled after each edit, depending on whether the trimmed description is
 * non-empty. Pressing it uploads a picked file that has no upload URL yet; otherwise it switches
 * straight to step 1. The file picker runs on the host activity, which routes the chosen path back
 * into setAttachment. The upload first fetches a token from the server and then sends the file.
 * Its URL is kept only if the picked path has not changed in the meantime.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import org.json.JSONObject;

/**
 * First step of publishing a mobile task: the description and one image or video. The picked file
 * is uploaded when moving on to the second step.
 */
public class SuperCreateMobileTaskFragment1 extends Fragment implements View.OnClickListener {
    /**
     * Key passed to AppConfig.getRequestHelper for this fragment's requests.
     */
    public static final String TAG = SuperCreateMobileTaskFragment1.class.getSimpleName();

    private TextView mTitleLeftBtn, mTitleRightBtn, mAddFileBtn;
    private EditText mInputEdit;
    private ImageView mAttachmentThumb;
    private MPSWaitDialog mWaitDialog;
    private MPSProgressDialog mProgressDialog;
    private VolleyRequestHelper mRequestHelper;

    /**
     * Path of the picked file; it stays null until setAttachment receives a non-empty path.
     */
    private String mLocalPath;
    /**
     * URL returned by a finished upload of mLocalPath. A null value with a non-null path means the
     * file still has to be uploaded before step two.
     */
    private String mAttachmentUrl;
    /**
     * Chosen from the file extension in setAttachment. It is only exposed through
     * getAttachmentType once mAttachmentUrl is set.
     */
    private ThumbnailTools.ThumbnailType mAttachmentType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_create_mobiletask_frg1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
        mProgressDialog = new MPSProgressDialog(getActivity(), false, null);
        mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
        mAddFileBtn = (TextView) getView().findViewById(R.id.create_add_file_btn);
        mInputEdit = (EditText) getView().findViewById(R.id.create_input_edit);
        mAttachmentThumb = (ImageView) getView().findViewById(R.id.create_attachment_thumb);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mAddFileBtn.setOnClickListener(this);
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only text such as "   " leaves the button disabled.
                mTitleRightBtn.setEnabled(s.toString().trim().length() > 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this listener, so the clicked view is compared by identity.
        if (v == mTitleLeftBtn) {
            ((SuperCreateMobileTaskPager) getActivity()).showGiveupCreateDialog();
        } else if (v == mTitleRightBtn) {
            // Uploads only a picked file that has no URL yet. With no file, or one already
            // uploaded, step two opens at once, so going back and forward again does not upload
            // the same file twice.
            if (mLocalPath != null && mAttachmentUrl == null) {
                upload();
            } else {
                ((SuperCreateMobileTaskPager) getActivity()).switchToFragment(1);
            }
        } else if (v == mAddFileBtn) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
            // Started on the host, which hands the file back through setAttachment.
            getActivity().startActivityForResult(intent, 0);
        }
    }

    /** The picked image or video (a .mp4/.3gp/.mov path is a video); it replaces an earlier one. */
    public void setAttachment(String path) {
        // A null or empty path, such as a Uri the host could not resolve, keeps the earlier
        // attachment and its thumbnail.
        if (GeneralTools.isEmpty(path)) {
            return;
        }
        // Lowercased only for the extension check, so "CLIP.MP4" counts as a video while
        // mLocalPath keeps the original case.
        String lower = path.toLowerCase();
        mLocalPath = path;
        // Cleared so the next press of the right button uploads the new file instead of reusing
        // the old URL.
        mAttachmentUrl = null;
        mAttachmentType = lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov")
                ? ThumbnailTools.ThumbnailType.Video : ThumbnailTools.ThumbnailType.Image;
        mAttachmentThumb.setVisibility(View.VISIBLE);
        // Requests a 160 by 120 thumbnail. The returned bitmap is shown at once below. The
        // callback sets the image again when it delivers one, but only if its path is still the
        // current file, so a slow load of an earlier pick cannot replace a newer thumbnail.
        Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(mAttachmentType, path, 160, 120,
                new ThumbnailTools.LoadThumbnailCallBack() {
                    @Override
                    public void onLoad(Bitmap bitmap, String path) {
                        if (path.equals(mLocalPath)) {
                            mAttachmentThumb.setImageBitmap(bitmap);
                        }
                    }
                });
        // Shows the immediate result, replacing any thumbnail of a previous pick.
        mAttachmentThumb.setImageBitmap(bitmap);
    }

    /** Gets an upload token, uploads the file, then moves on to the second step. */
    private void upload() {
        // The wait dialog covers only the token request. The progress dialog takes over once the
        // upload starts.
        mWaitDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                // A null response, or one without a "detail" object, ends with a toast and no
                // upload.
                JSONObject detail = response == null ? null : response.optJSONObject("detail");
                if (detail == null) {
                    GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_get_upload_failed));
                    return;
                }
                // Captured now so onCompletion can tell whether the user picked another file
                // during the upload.
                final String path = mLocalPath;
                int dot = path.lastIndexOf(".");
                // The key is an MD5 of the app token, the path and the current time, so each
                // attempt gets a new key. The extension is kept only when the last dot comes after
                // the last slash. For "/sdcard/a.jpg" the dot is at 9 and the slash at 7, giving
                // ".jpg". For "/sdcard.d/file" the dot is at 7 and the slash at 9, so no suffix is
                // added.
                String key = EncryptUtil.getMD5String(AppConfig.getToken() + path + System.currentTimeMillis())
                        + (dot > path.lastIndexOf("/") ? path.substring(dot) : "");
                // The upload token is read from the "detail" object of the token response.
                QiNiuUploadHelper.getInstance().upload(path, key, detail.optString("token"),
                        new QiNiuUploadHelper.UploadCallback() {
                            @Override
                            public void onStart() {
                                mProgressDialog.show();
                                // Progress is reported in percent, so the maximum is 100 and the
                                // tip shows, for example, "42%".
                                mProgressDialog.setMax(100);
                                mProgressDialog.setProgress(0);
                                mProgressDialog.setProgressTip("0%");
                            }

                            @Override
                            public void onProgress(int percent) {
                                mProgressDialog.setProgress(percent);
                                mProgressDialog.setProgressTip(percent + "%");
                            }

                            @Override
                            public void onError() {
                                mProgressDialog.dismiss();
                                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_pic_upload_error));
                            }

                            @Override
                            public void onCancelled() {
                                mProgressDialog.dismiss();
                            }

                            @Override
                            public void onCompletion(String refUrl) {
                                mProgressDialog.dismiss();
                                // A result for a path that is no longer current is dropped.
                                // mAttachmentUrl then stays null, and the newer file is uploaded
                                // on the next press.
                                if (path.equals(mLocalPath)) {
                                    mAttachmentUrl = refUrl;
                                    ((SuperCreateMobileTaskPager) getActivity()).switchToFragment(1);
                                }
                            }
                        });
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mWaitDialog.dismiss();
                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_get_upload_failed));
            }
        };
        // A GET to util/uptoken/ on the app host. Its success listener starts the actual upload.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                success, error);
    }

    /**
     * The trimmed description text that the host exposes to step two.
     */
    public String getContent() {
        return mInputEdit.getText().toString().trim();
    }

    public String getAttachmentUrl() {
        return mAttachmentUrl;
    }

    public ThumbnailTools.ThumbnailType getAttachmentType() {
        // Null until an upload has finished, even when a file is already picked, so the type is
        // only reported together with a URL.
        return mAttachmentUrl == null ? null : mAttachmentType;
    }
}
