/*
 * Collects photos and videos in a grid whose last two cells are fixed add buttons. Every media
 * cell sits before those two cells, and new media are inserted just ahead of them. On done, the
 * media are uploaded one by one through QiNiuUploadTools in grid order, each upload starting the
 * next from its completion callback. The collected list then goes to a POST that hands in the
 * learner's work. In super_create mode it instead goes into a JSON conf file that is uploaded
 * last. In super_create each media cell owns its own text, kept in an identity map and swapped
 * into the single text box as cells are selected.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.qiniu.qbox.net.QiNiuUploadTools;
import com.qiniu.qbox.net.UploadListener;
import com.ralrano.adapters.MobileTaskDragAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.exam.MPSSelectLocalResourcePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.draggridview.DragGridView;

/**
 * Photos and videos (a draggable grid; the last two cells add a photo or a video) with text.
 * A learner (mobiletask_id, usertask_id) hands them in as work on the mobile task. With
 * super_create a manager builds a plan-task chapter instead: each photo/video is a page with its
 * own text; the pages are uploaded with their conf ({title, result:[{type, url, text}]}) and the
 * result carries "chapter_title", "chapter_url" (the conf) and "chapter_type" 2.
 */
public class MobileTaskEditPager extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = MobileTaskEditPager.class.getSimpleName();
    /**
     * Request codes that tell a gallery pick from a video pick in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_VIDEO = 2;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private boolean mSuperCreate;
    private String mMobileTaskId;
    private String mUserTaskId;

    private EditText mTitleEdit;
    private EditText mContentEdit;
    private DragGridView mGrid;
    private MobileTaskDragAdapter mAdapter;
    private final List<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
    /** super_create: the text of each page. */
    private final Map<SDCardChildBean, String> mPageTexts = new IdentityHashMap<SDCardChildBean, String>();
    /**
     * The cell whose text the text box currently holds. Its text is written back to mPageTexts
     * when another cell is chosen or done runs. Because the map is keyed by identity, two beans
     * for the same file keep separate texts.
     */
    private SDCardChildBean mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_mobiletask_edit_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, false, null);
        mSuperCreate = getIntent().getBooleanExtra("super_create", false);
        mMobileTaskId = getIntent().getStringExtra("mobiletask_id");
        mUserTaskId = getIntent().getStringExtra("usertask_id");

        findViewById(R.id.task_bar_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.task_bar_title)).setText(mSuperCreate ? R.string.super_create_mobiletask_title : R.string.mobiletask);
        TextView done = (TextView) findViewById(R.id.task_bar_right);
        done.setText(R.string.mobiletask_edit_done);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(this);
        mTitleEdit = (EditText) findViewById(R.id.mobiletask_edit_title);
        mTitleEdit.setVisibility(mSuperCreate ? View.VISIBLE : View.GONE);
        mContentEdit = (EditText) findViewById(R.id.mobiletask_edit_content);

        mGrid = (DragGridView) findViewById(R.id.mobiletask_edit_grid);
        // Marks the last two cells, the add buttons, as disabled in the drag grid. The positions
        // used below rely on those two staying at the end.
        mGrid.setDisableItems(DragGridView.DisableItems.LastTwo);
        // The photo cell goes in before the video cell, so in onItemClick size - 2 is the photo
        // button and size - 1 is the video button.
        mItems.add(addCell(R.drawable.ic_v4_mobile_photo));
        mItems.add(addCell(R.drawable.ic_v4_mobile_video));
        mAdapter = new MobileTaskDragAdapter(this, mItems, mGrid);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
    }

    /**
     * A cell holds, under the same key, either a drawable id for an add button or an
     * SDCardChildBean for a media.
     */
    private static HashMap<String, Object> addCell(int drawable) {
        HashMap<String, Object> cell = new HashMap<String, Object>();
        cell.put(MobileTaskDragAdapter.IMAGE_KEY, Integer.valueOf(drawable));
        return cell;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are checked from the end because media are inserted before the add cells. With
        // three media, position 3 picks a photo, 4 picks a video, and 0 to 2 select media.
        if (position == mItems.size() - 2) {
            GeneralTools.getPicFromGallery(this, REQUEST_PHOTO);
        } else if (position == mItems.size() - 1) {
            Intent intent = new Intent(this, MPSSelectLocalResourcePager.class);
            intent.putExtra("isVideo", true);
            startActivityForResult(intent, REQUEST_VIDEO);
        } else {
            select((SDCardChildBean) mItems.get(position).get(MobileTaskDragAdapter.IMAGE_KEY), position);
        }
    }

    /** super_create: keeps the text of the page left and shows the text of the page chosen. */
    private void select(SDCardChildBean bean, int position) {
        // In super_create the outgoing cell's text is saved before the chosen cell's text, or an
        // empty one, is loaded. mSelected changes only afterwards; swapping these steps would
        // store the box under the new cell.
        if (mSuperCreate) {
            if (mSelected != null) {
                mPageTexts.put(mSelected, mContentEdit.getText().toString());
            }
            String text = mPageTexts.get(bean);
            mContentEdit.setText(text == null ? "" : text);
        }
        mSelected = bean;
        mAdapter.setCurrentSelectedPosition(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, adds nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        SDCardChildBean bean = null;
        if (requestCode == REQUEST_PHOTO && data.getData() != null) {
            String path = pathOf(data.getData());
            if (path != null) {
                bean = new SDCardChildBean();
                bean.setRealPath(path);
                // Type 0 marks a photo; uploadFrom treats every other type as 1, a video.
                bean.setType(0);
            }
        } else if (requestCode == REQUEST_VIDEO) {
            bean = data.getParcelableExtra("video");
        }
        if (bean != null) {
            HashMap<String, Object> cell = new HashMap<String, Object>();
            cell.put(MobileTaskDragAdapter.IMAGE_KEY, bean);
            // Inserting at size - 2 puts the media just before the add cells. With one media and
            // the two add cells, the new one goes to index 1 and becomes the selected cell.
            int position = mItems.size() - 2;
            mItems.add(position, cell);
            select(bean, position);
        }
    }

    /** The file of a picked image: the media store's path, else a copy in the cache. */
    private String pathOf(Uri uri) {
        // A file URI already names a path, so no lookup or copy is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            // The media store path is used only if that file exists on disk; otherwise the content
            // is copied below.
            if (c != null && c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).exists()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        InputStream in = null;
        OutputStream os = null;
        try {
            // A millisecond timestamp gives each copy in the app cache its own name.
            File out = new File(getCacheDir(), "mobiletask_" + System.currentTimeMillis() + ".jpg");
            in = getContentResolver().openInputStream(uri);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            // Copies until read returns end of stream.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            // Closed here so a close failure is caught and returns null. Closing again in finally
            // has no effect on streams already closed.
            os.close();
            in.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(os);
            closeQuietly(in);
        }
    }

    /**
     * Closes the stream and only logs a failure, so cleanup in finally never throws over the
     * result being returned.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_bar_back) {
            finish();
        } else if (v.getId() == R.id.task_bar_right) {
            done();
        }
    }

    private List<SDCardChildBean> medias() {
        List<SDCardChildBean> list = new ArrayList<SDCardChildBean>();
        // Every cell before the two add cells is a media bean, and the cast relies on that.
        for (int i = 0; i < mItems.size() - 2; i++) {
            list.add((SDCardChildBean) mItems.get(i).get(MobileTaskDragAdapter.IMAGE_KEY));
        }
        return list;
    }

    private void done() {
        final List<SDCardChildBean> medias = medias();
        if (mSuperCreate) {
            // A plan task chapter needs a non-blank title; hand-in mode has no title field.
            if (mTitleEdit.getText().toString().trim().length() == 0) {
                GeneralTools.showToast(this, R.string.mobiletask_edit_title_empty);
                return;
            }
            // Stores the text box for the selected cell, since select saves it only when another
            // cell is chosen.
            if (mSelected != null) {
                mPageTexts.put(mSelected, mContentEdit.getText().toString());
            }
        }
        // A plan task needs at least one page. A hand-in needs media or non-blank text, so text
        // alone can be handed in.
        if (medias.isEmpty() && (mSuperCreate || mContentEdit.getText().toString().trim().length() == 0)) {
            GeneralTools.showToast(this, R.string.mobiletask_edit_empty);
            return;
        }
        mDialog.show();
        // Starts the upload chain at the first media with an empty result array; the wait dialog
        // stays up until the chain ends or fails.
        uploadFrom(medias, 0, new JSONArray());
    }

    /** Uploads the media one after another, collecting {type, url[, text]}. */
    private void uploadFrom(final List<SDCardChildBean> medias, final int index, final JSONArray uploaded) {
        // After the last upload the array goes to the conf or the hand-in. With no media this
        // happens at once with an empty array.
        if (index >= medias.size()) {
            if (mSuperCreate) {
                uploadConf(uploaded);
            } else {
                handIn(uploaded);
            }
            return;
        }
        final SDCardChildBean bean = medias.get(index);
        upload(bean.getRealPath(), new Done() {
            @Override
            public void done(String url) {
                try {
                    // Each entry holds type 0 for a photo or 1 for anything else, plus the
                    // uploaded reference URL.
                    JSONObject o = new JSONObject().put("type", bean.getType() == 0 ? 0 : 1).put("url", url);
                    if (mSuperCreate) {
                        // The text is looked up by the bean object and is empty when none was
                        // typed.
                        String text = mPageTexts.get(bean);
                        o.put("text", text == null ? "" : text);
                    }
                    uploaded.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Continues from the upload callback, so uploads run strictly one at a time and
                // the array keeps grid order.
                uploadFrom(medias, index + 1, uploaded);
            }
        });
    }

    private interface Done {
        void done(String url);
    }

    private void upload(String path, final Done done) {
        new QiNiuUploadTools(path, new UploadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            // An upload error closes the dialog and shows a message. done is not called, so the
            // chain stops and nothing is handed in or returned.
            @Override
            public void onError(int code) {
                mDialog.dismiss();
                GeneralTools.showToast(MobileTaskEditPager.this, R.string.mobiletask_upload_failed);
            }

            @Override
            public void onCompleted(String result, String refUrl) {
                // The reference URL, not result, is what becomes the media or conf URL.
                done.done(refUrl);
            }
        }).upload();
    }

    private void uploadConf(JSONArray pages) {
        final String title = mTitleEdit.getText().toString().trim();
        OutputStream os = null;
        try {
            File conf = new File(getCacheDir(), "plantask_" + System.currentTimeMillis() + ".json");
            os = new FileOutputStream(conf);
            // Writes the conf as UTF-8 JSON, for example
            // {"title":"T","result":[{"type":0,"url":"…","text":""}]}.
            os.write(new JSONObject().put("title", title).put("result", pages).toString().getBytes("UTF-8"));
            os.close();
            // The caller receives the result only after the conf file itself has been uploaded.
            upload(conf.getAbsolutePath(), new Done() {
                @Override
                public void done(String url) {
                    mDialog.dismiss();
                    Intent data = new Intent();
                    data.putExtra("chapter_title", title);
                    data.putExtra("chapter_url", url);
                    data.putExtra("chapter_type", 2);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        } catch (Exception e) {
            // A failure writing the conf closes the dialog and shows the same upload message as a
            // failed upload.
            e.printStackTrace();
            mDialog.dismiss();
            GeneralTools.showToast(this, R.string.mobiletask_upload_failed);
        } finally {
            closeQuietly(os);
        }
    }

    private void handIn(JSONArray attachments) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobiletask", mMobileTaskId);
        params.put("usertask", mUserTaskId);
        params.put("content", mContentEdit.getText().toString().trim());
        // Attachments are sent as the JSON array of {type, url} objects built by uploadFrom.
        params.put("attachments", attachments);
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "mobiletask/work/", params, AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        // Success needs code 0 in the body. Any other body keeps the page open
                        // with its content, so the learner can try again.
                        if (response != null && response.optInt("code", -1) == 0) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            GeneralTools.showToast(MobileTaskEditPager.this, R.string.mobiletask_submit_failed);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        // A 401 or 403 shows the expired-token alert; any other failure, including
                        // one with no network response, shows the submit-failed message.
                        if (error != null && error.networkResponse != null
                                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MobileTaskEditPager.this);
                        } else {
                            GeneralTools.showToast(MobileTaskEditPager.this, R.string.mobiletask_submit_failed);
                        }
                    }
                });
    }
}
