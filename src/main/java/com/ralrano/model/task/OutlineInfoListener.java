/*
 * Handles a click by fetching one course's details and showing its outline in a custom dialog. A
 * wait dialog covers the request and is dismissed first in both callbacks. A good response fills
 * the dialog with the thumbnail given at construction, the course name, description and one row
 * per section. A null response or a failed request shows a generic failure alert, except 401 or
 * 403, which shows the token-expired alert instead. The context must be an Activity, since it is
 * cast to one to size the dialog.
 */
package com.ralrano.model.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点击时请求课程大纲，弹出对话框显示
 */
public final class OutlineInfoListener implements View.OnClickListener{

    private Context mContext;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private String mThumb;
    private String mCourseId;

    public OutlineInfoListener(Context context, MPSWaitDialog dialog, VolleyRequestHelper requestHelper, String thumb, String courseId){
        mContext = context;
        mDialog = dialog;
        mRequestHelper = requestHelper;
        mThumb = thumb;
        mCourseId = courseId;
    }


    @Override
    public void onClick(View v) {
        // Shown before the request is queued, so the user cannot tap again while it runs.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if(response != null) {
                    showOutlineDialog(response);
                } else {
                    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.common_get_data_failed);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                    builder.create().show();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if(null != error && null != error.networkResponse){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                        // Returning here stops the generic failure alert from stacking on top of
                        // the token alert.
                        return;
                    }
                }
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.common_get_data_failed);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                builder.create().show();
            }
        };
        // For course id "7" this is hostV2 + "course/7/", fetched with the larger timeout.
        String url = AppConfig.getHostV2() + "course/" + mCourseId + "/";
        mRequestHelper.getJSONObject4Get(url, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    private void showOutlineDialog(JSONObject response){
        if(response != null){

            View outlineView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_outline_dialog, null);
            ImageView outlineImage = (ImageView) outlineView.findViewById(com.gikoomlp.phone.fornet.R.id.outline_image);
            TextView outlineName = (TextView) outlineView.findViewById(com.gikoomlp.phone.fornet.R.id.outline_name);
            TextView outlineDes = (TextView) outlineView.findViewById(com.gikoomlp.phone.fornet.R.id.outline_description);
            LinearLayout outlineLayout = (LinearLayout) outlineView.findViewById(com.gikoomlp.phone.fornet.R.id.outline_layout);

            // The image comes from the thumb passed to the constructor, not from the response.
            MPSImageLoader.showHttpImage(mThumb, outlineImage, true);
            outlineName.setText(response.optString("name"));
            outlineDes.setText(response.optString("description"));
            JSONArray sectionArr = response.optJSONArray("sections");

            // The null test inside the loop condition means a response without "sections" simply
            // adds no chapter rows.
            for(int i = 0; sectionArr != null && i < sectionArr.length(); i++) {

                JSONObject sectionJsonObj = sectionArr.optJSONObject(i);
                View chapterView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_outline_dialog_chapter, null);
                TextView title = (TextView) chapterView.findViewById(com.gikoomlp.phone.fornet.R.id.outline_item_title);
                TextView description = (TextView) chapterView.findViewById(com.gikoomlp.phone.fornet.R.id.outline_item_description);

                // "order" is zero-based, so a section with order 0 is shown as chapter 1.
                title.setText(mContext.getString(R.string.di) + (sectionJsonObj.optInt("order")+1) + mContext.getString(R.string.chapter) + " : " + sectionJsonObj.optString("title", ""));
                description.setText(mContext.getString(R.string.chapter_about) + "  " + sectionJsonObj.optString("description", ""));
                outlineLayout.addView(chapterView);
            }

            MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
            builder.setCustomView(outlineView);
            builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });

            MPSCustom1BDialog dialog = builder.create();
            dialog.show();

            // The height is set only after show and is the screen height minus 400, so a long
            // outline scrolls inside the dialog's content area.
            dialog.setCustomViewHeight(GeneralTools.getScreenHeight((Activity) mContext) - 400);

        }
    }


}
