/*
 * Lists course categories held as JSON objects with an id and a name, and marks the one whose id
 * matches the selected id. In edit mode the user can delete categories on the server. A delete
 * shows a cancellable wait dialog and sends an HTTP DELETE for the category through the shared
 * request helper; only on success does it remove the row locally and refresh with the same
 * selection. Cancelling the dialog cancels the request, and a 401 or 403 failure shows the
 * expired-login alert.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.util.List;

import org.json.JSONObject;

public class SuperCreateTypeAdapter extends ArrayAdapter<JSONObject> {
    private Context mContext;
    private List<JSONObject> mListDatas;
    private boolean mEditMode;
    /**
     * Category id drawn as checked; null means no row matches.
     */
    private String mHasSelectedId;
    /**
     * Built once in the constructor; its cancel callback cancels the pending request on
     * mRequestHelper.
     */
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    public SuperCreateTypeAdapter(Context context, List<JSONObject> objects,
            VolleyRequestHelper requestHelper) {
        this(context, objects, null, requestHelper);
    }

    /**
     * 
     * @param context
     * @param objects
     * @param hasSelectedId
     *            已选中的id
     */
    public SuperCreateTypeAdapter(Context context, List<JSONObject> objects, String hasSelectedId,
            VolleyRequestHelper requestHelper) {
        super(context, 0, objects);
        this.mContext = context;
        this.mListDatas = objects;
        this.mHasSelectedId = hasSelectedId;
        this.mRequestHelper = requestHelper;
        this.mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        SuperCreateTypeAdapter.this.mRequestHelper.cancelRequest();
                    }
                });

    }

    /**
     * Updates the selected id before refreshing, so rows are rebound against the new value.
     */
    public void notifyDataSetChanged(String hasSelectedId) {
        this.mHasSelectedId = hasSelectedId;
        super.notifyDataSetChanged();
    }

    /**
     * Only stores the flag; rows change on the next refresh.
     */
    public void setEditMode(boolean b) {
        mEditMode = b;
    }

    public boolean getEditMode() {
        return mEditMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final JSONObject jsonObj = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_super_create_add_type_item, null);
            holder.deleteIcon = (ImageView) convertView
                    .findViewById(com.gikoomlp.phone.fornet.R.id.item_delete_icon);
            holder.typeCb = (ImageView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.ic_type_check);
            holder.typeName = (TextView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.type_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {

            // optString yields an empty string for a missing key, so such a row is checked only if
            // the selected id is empty too.
            final String categoryId = jsonObj.optString("id");

            final String typename = jsonObj.optString("name");
            holder.typeName.setText(typename);

            if (jsonObj.optString("id").equals(mHasSelectedId)) {
                holder.typeCb.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_add_type);
            } else {
                // Resource 0 clears the check, so a recycled row does not keep another row's mark.
                holder.typeCb.setImageResource(0);
            }

            if (mEditMode) {

                // The category with this reserved name keeps its space but hides its delete icon;
                // outside edit mode the icon is removed from the layout.
                if ("其他".equals(typename.trim())) {
                    holder.deleteIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                }

            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }

            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Guards the reserved category again, answering with a toast instead of a
                    // request.
                    if ("其他".equals(typename.trim())) {
                        GeneralTools.showToast(mContext, R.string.type_delete_other);
                    } else {
                        deleteItem(categoryId, position);
                    }

                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView deleteIcon;
        ImageView typeCb;
        TextView typeName;
    }

    /**
     * Deletes on the server first; the local list is changed only in the success callback, using
     * the position captured when the row was bound.
     */
    private void deleteItem(String categoryId, final int position) {

        mDialog.show();
        Response.Listener<String> onSuccess = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                mDialog.dismiss();

                mListDatas.remove(position);
                // Refreshes while keeping the current selection.
                notifyDataSetChanged(mHasSelectedId);

            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // 401是用户登录异常的
                // 403是您无权限操作此功能的
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                    }
                }

            }
        };

        // For category id 12, the path after the configured host is course/category/12/.
        String url = AppConfig.getHost() + "course/category/" + categoryId + "/";

        mRequestHelper.getJSONObject4Delete(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, onSuccess,
                onError);

    }

}
