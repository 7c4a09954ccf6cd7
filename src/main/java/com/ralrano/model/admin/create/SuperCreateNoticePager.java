/*
 * Hosts the two steps of notice creation. Each picked image is resolved to a file path,
 * thumbnailed to half the screen width and inserted into the body step, while member picker
 * results are forwarded to the send step. As the SendContentProvider, it builds the "content" JSON
 * that SuperCreateSendFragment publishes. realPath is also used by the mobile task pager to
 * resolve its picked file.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.ThumbnailTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a notice: the body with its images (SuperCreateNoticeFragment1), then title, recipients
 * and sending (SuperCreateSendFragment). The picked images arrive here and go into the body.
 */
public class SuperCreateNoticePager extends SuperCreateBasePager implements SuperCreateSendFragment.SendContentProvider {

    private SuperCreateNoticeFragment1 mBodyFragment = new SuperCreateNoticeFragment1();
    private SuperCreateSendFragment mSendFragment = new SuperCreateSendFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notices always open on the body step.
        initSteps(0, mBodyFragment, mSendFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Request code 0 carries a picked image for the body. An unresolvable Uri yields an empty
        // path and is ignored.
        if (requestCode == 0) {
            final String path = realPath(this, data.getData());
            if (GeneralTools.isEmpty(path)) {
                return;
            }
            // The thumbnail is square with half the screen width on each side, for example 540 by
            // 540 on a screen 1080 pixels wide.
            int width = getResources().getDisplayMetrics().widthPixels / 2;
            Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Image,
                    path, width, width, new ThumbnailTools.LoadThumbnailCallBack() {
                        @Override
                        public void onLoad(Bitmap bitmap, String path) {
                            insertImage(bitmap, path);
                        }
                    });
            // The immediate bitmap is inserted here. Any bitmap the callback delivers goes through
            // the same insertImage method.
            if (bitmap != null) {
                insertImage(bitmap, path);
            }
        } else if (requestCode == SuperCreateSendFragment.REQUEST_MEMBERS) {
            mSendFragment.setSendToMembers(data);
        }
    }

    private void insertImage(Bitmap bitmap, String path) {
        // A null bitmap is skipped, so nothing is recorded or inserted for a thumbnail that failed
        // to load.
        if (bitmap != null) {
            mBodyFragment.addNewSelectedImage(path, 0);
            mBodyFragment.insertIntoEditText(bitmap, path);
        }
    }

    /** The file path of a picked item: a file Uri's path, or the media store's data column. */
    static String realPath(android.content.Context context, Uri uri) {
        // Returns null for a null Uri. Callers check for an empty path before using it.
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Reads only the DATA column of the first row. A null or empty cursor, or an exception
            // from the query, makes the method return null.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is also released after the early return
            // inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The notice as it is published: the body with its uploaded images. */
    @Override
    public JSONObject getSendContent() throws JSONException {
        // Produces an object of the form {"type":"notice","description":…}, which buildParams
        // sends under "content".
        return new JSONObject().put("type", "notice").put("description", mBodyFragment.getNoticeContent());
    }
}
