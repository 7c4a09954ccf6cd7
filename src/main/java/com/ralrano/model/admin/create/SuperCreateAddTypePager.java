/*
 * Loads the plan categories from the server, shows them in a list, and returns the tapped one to
 * the caller as a JSON string in "json_obj". The right title button toggles edit mode. In edit
 * mode a footer row appears that opens a dialog for a new category name. That name is POSTed, and
 * the server's reply is inserted at the top of the list. The id passed in as "selected_id" goes to
 * the adapter so it can mark the current choice. Pending requests are cancelled in onPause and
 * when the wait dialog is cancelled.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCreateTypeAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @de 超级创建：添加分类
 */
public class SuperCreateAddTypePager extends BaseActivity implements View.OnClickListener {

    /**
     * Also used as the request helper's tag, so cancelRequest reaches only this screen's requests.
     */
    public final static String TAG = SuperCreateAddTypePager.class.getSimpleName();

    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private ListView mTypeList;
    /**
     * Inflated once with no parent and reused; it is added to the list as a footer and removed
     * again as edit mode changes.
     */
    private View mAddTypeBtn; // 新建分类
    private SuperCreateTypeAdapter mTypeAdapter;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Taken from the "selected_id" extra; null if the caller did not supply one.
     */
    private String mHasSelectedId;
    /**
     * Shared with the adapter, so any change here needs notifyDataSetChanged to show.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_add_type);
        mHasSelectedId = getIntent().getStringExtra("selected_id");
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mAddTypeBtn = getLayoutInflater().inflate(R.layout.v4_super_create_type_footer, null);
        mAddTypeBtn.setOnClickListener(this);
        mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mTypeList = (ListView) findViewById(R.id.type_list);
        mTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is added as not selectable, so only category rows reach this
                // listener, and each row's item is a JSONObject.
                JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("json_obj", jsonObj.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        getAllTypes();
    }

    @Override
    public void onClick(View v) {
        if (v == mTitleLeftBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mTitleRightBtn) {
            // mTypeAdapter is created only after a non-empty category list loads; any exception in
            // the toggle is printed and the toggle is skipped.
            try {
                if (mTypeAdapter.getEditMode()) {
                    mTitleRightBtn.setText(ralrano.core.R.string.super_create_edit);
                    mTypeAdapter.setEditMode(false);
                    mTypeAdapter.notifyDataSetChanged(mHasSelectedId);
                    // Checking the footer count keeps the footer from being removed twice or added
                    // twice.
                    if (mTypeList.getFooterViewsCount() != 0) {
                        mTypeList.removeFooterView(mAddTypeBtn);
                    }
                } else {
                    mTitleRightBtn.setText(ralrano.core.R.string.super_user_complete);
                    mTypeAdapter.setEditMode(true);
                    mTypeAdapter.notifyDataSetChanged(mHasSelectedId);
                    if (mTypeList.getFooterViewsCount() == 0) {
                        // The footer is not selectable, so it only responds to its own click
                        // listener. Scrolling to the last category brings the footer row below it
                        // into view.
                        mTypeList.addFooterView(mAddTypeBtn, null, false);
                        mTypeAdapter.notifyDataSetChanged();
                        mTypeList.setSelection(mTypeAdapter.getCount() - 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v == mAddTypeBtn) {
            showAddNewTypeDialog();
        }
    }

    /**
     * @de 显示新建分类对话框
     */
    private void showAddNewTypeDialog() {
        View view = getLayoutInflater().inflate(R.layout.v4_super_new_type_dialog, null);
        final EditText typeEdit = (EditText) view.findViewById(R.id.new_type_name_input);
        MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.add_new_type);
        builder.setCustomView(view);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                // Input is trimmed, so a name of only spaces counts as empty; the toast shows and
                // the dialog stays open.
                String typeValue = typeEdit.getText().toString().trim();
                if (GeneralTools.isEmpty(typeValue)) {
                    GeneralTools.showToast(SuperCreateAddTypePager.this, ralrano.core.R.string.add_new_type_tip);
                } else {
                    dialog.dismiss();
                    doAddTypeRequest(typeValue); // 添加新建分类请求
                }
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * POSTs a JSON body with content_type "plan" and the given name; the wait dialog stays up
     * until either listener runs.
     */
    private void doAddTypeRequest(String categroyName) {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("content_type", "plan");
        params.put("name", categroyName);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // optInt returns 0 when "code" is missing, so a reply without a code takes the
                    // success branch. 4003 means the name already exists, and any other code is
                    // reported as a failure.
                    int code = response.optInt("code");
                    if (code == 0) {
                        // The whole reply object is stored as the new row at index 0, and it is
                        // also what a tap on that row sends back as "json_obj".
                        mListDatas.add(0, response);
                        mTypeAdapter.notifyDataSetChanged();
                        GeneralTools.showToast(SuperCreateAddTypePager.this,
                                ralrano.core.R.string.add_new_type_success);
                    } else if (code == 4003) {
                        GeneralTools.showToast(SuperCreateAddTypePager.this,
                                ralrano.core.R.string.add_new_type_duplicate);
                    } else {
                        GeneralTools.showToast(SuperCreateAddTypePager.this,
                                ralrano.core.R.string.add_new_type_failed);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only 401 and 403 get a response, the token-expired alert; other errors just
                // close the wait dialog.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddTypePager.this);
                    }
                }
            }
        };

        String addTypeUrl = AppConfig.getHost() + "course/category/";
        mRequestHelper.getJSONObject4PostWithJsonParam(addTypeUrl, params, AppConfig.DEFAULT_HTTP_TIMEOUT,
                true, success, error);
    }

    /**
     * @de 获取所有类型
     */
    private void getAllTypes() {
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // A missing or empty "results" array leaves the adapter null and the title
                    // button not enabled by this code.
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mListDatas.add(jsonArr.optJSONObject(i));
                        }
                        // 处理适配器
                        mTitleRightBtn.setEnabled(true);
                        // Adding the footer before setAdapter makes the list wrap the adapter so
                        // footers can be added later in edit mode. Removing it right after keeps
                        // it hidden until edit mode starts.
                        mTypeList.addFooterView(mAddTypeBtn, null, false);
                        mTypeAdapter = new SuperCreateTypeAdapter(SuperCreateAddTypePager.this, mListDatas,
                                mHasSelectedId, mRequestHelper);
                        mTypeList.setAdapter(mTypeAdapter);
                        mTypeList.removeFooterView(mAddTypeBtn);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddTypePager.this);
                    }
                }
            }
        };

        // Asks for up to 1000 plan categories in one request; no further pages are fetched.
        String getTypeUrl = AppConfig.getHost() + "course/category/?content_type=plan&count=1000";
        mRequestHelper.getJSONObject4Get(getTypeUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending category requests are dropped whenever the screen leaves the foreground, so
        // their listeners do not run.
        mRequestHelper.cancelRequest(); // 取消请求
    }

    @Override
    public void onBackPressed() {
        // No result is set on these paths, so the caller receives the default canceled result.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
