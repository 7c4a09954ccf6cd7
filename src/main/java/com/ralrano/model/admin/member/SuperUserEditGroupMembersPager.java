/*
 * An Android activity where an admin names a group, picks its members, and posts the new group to
 * the server. On creation it reads an optional JSON string extra "data" to prefill the name.
 * Tapping the member row opens SuperCreateAddMemberPager for a result. That result either switches
 * to select-all mode, keeping a count and a filter string, or replaces the mMembers list.
 * checkDoneEnable enables the confirm button only when the trimmed name is non-empty and members
 * are chosen; postAddGroup then builds the body from the same shared fields.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperUserEditGroupMembersPager extends BaseActivity implements View.OnClickListener, TextWatcher{

    /**
     * TAG is also the key handed to AppConfig.getRequestHelper in init, so this screen's requests
     * go through a helper obtained under this name.
     */
    public static final String TAG = SuperUserEditGroupMembersPager.class.getSimpleName();
    /**
     * Request code for the member picker; onActivityResult acts only on this code, and only when
     * the result is RESULT_OK.
     */
    public static final int ADD_MEMBER_CODE = 0;

    private TextView mCancelTv;
    private TextView mTitleRightBtn;

    private EditText mGroupEdt;
    /**
     * Parsed from the "data" extra; stays null when the extra is absent or not valid JSON, and
     * only its "name" field is read, to prefill the name box.
     */
    private JSONObject mJSONObject;

    private RelativeLayout mGroupMemberLayout;
    private TextView memberCountTv;


    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    /**
     * When true, the picker chose all members matching a filter: the count is only displayed, and
     * the filter string is sent as "s" instead of a "users" id list.
     */
    private boolean mIsSelectAllMode;
    private int mSelectAllCount;
    private String mSelectAllFilterParams;
    /*所选成员*/
    private List<SuperMemberEntity> mMembers = new ArrayList<>();

    /**
     * The order matters: init parses the extra and initViews finds the views before bindView uses
     * both.
     */
    @Override protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_activity_edit_group);
        init();
        initViews();
        bindView();
    }

    private void init(){
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog aborts the in-flight request through the same helper that
        // sends it.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        final Intent data = getIntent();
        if (data != null) {
            String inComingStr = data.getStringExtra("data");
            if (inComingStr != null) {
                try{
                    // A JSONException is only printed, so mJSONObject stays null and the name box
                    // starts empty.
                    mJSONObject = new JSONObject(inComingStr);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void initViews(){
        mCancelTv = (TextView)findViewById(R.id.cancel_tv);
        mTitleRightBtn = (TextView)findViewById(R.id.confirm_tv);
        mGroupEdt = (EditText) findViewById(R.id.group_name_edit);
        memberCountTv = (TextView)findViewById(R.id.group_member_count_tv);
        mGroupMemberLayout = (RelativeLayout)findViewById(R.id.group_members_layout);
    }

    private void bindView(){
        if (mJSONObject != null) {
            mGroupEdt.setText(mJSONObject.optString("name"));
        }

        mCancelTv.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mGroupMemberLayout.setOnClickListener(this);
        mGroupEdt.addTextChangedListener(this);
        // Runs once at start; no members are chosen yet and select-all is false, so the button
        // starts disabled even when a name was prefilled.
        checkDoneEnable();
    }

    @Override protected void onPause(){
        super.onPause();
        // Pending requests are cancelled whenever the screen is paused, as the dialog's cancel
        // also does.
        mRequestHelper.cancelRequest();
    }

    @Override public void onClick(View v){
        if (v == mCancelTv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
        else if (v == mTitleRightBtn) {
            postAddGroup(this);
        }
        else if (v==mGroupMemberLayout){
            final Intent intent = new Intent(this, SuperCreateAddMemberPager.class);
            intent.putExtra("is_select_all_mode", mIsSelectAllMode);
            // The current selection goes to the picker so it can start from it; the cast holds
            // because mMembers is created as an ArrayList and is only cleared and refilled, never
            // reassigned.
            intent.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>) mMembers);
            intent.putExtra("edit_group_flag",true);
            startActivityForResult(intent, ADD_MEMBER_CODE);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case ADD_MEMBER_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Any exception here, including a null data intent, is caught and printed,
                        // leaving the earlier selection and label as they were.
                        mIsSelectAllMode = data.getBooleanExtra("is_select_all_mode", false);
                        mSelectAllCount = data.getIntExtra("select_all_mode_count", 0);
                        mSelectAllFilterParams = data.getStringExtra("select_all_mode_filter");
                        // In select-all mode the label is the count followed by the member suffix,
                        // e.g. 25 gives "25" plus that string; mMembers is not touched.
                        if (mIsSelectAllMode) {
                            String mSelectedTxt = new StringBuilder().append(mSelectAllCount)
                                    .append(getString(ralrano.core.R.string.super_course_one_member)).toString();
                            memberCountTv.setText(mSelectedTxt);
                        }else {
                            // Otherwise the returned list replaces mMembers and rebuilds the
                            // label.
                            List<SuperMemberEntity> selectedMembers = data.getParcelableArrayListExtra("selected_members");
                            setSendToMembers(selectedMembers);
                        }
                        checkDoneEnable();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The button is enabled only when the trimmed name is non-empty and either select-all mode is
     * on or mMembers has at least one entry; a name of only spaces trims to empty and disables it.
     */
    private void checkDoneEnable() {
        boolean doneEnable = false;
        final String targetName = mGroupEdt.getText().toString().trim();
        if (mIsSelectAllMode && !GeneralTools.isEmpty(targetName)) {
            doneEnable = true;
        } else if (mMembers.size() >= 1 && !GeneralTools.isEmpty(targetName)) {
            doneEnable = true;
        }

        // Enabled state, clickability and text color are switched together, so the button's look
        // follows whether it reacts.
        if (doneEnable) {
            mTitleRightBtn.setEnabled(true);
            mTitleRightBtn.setClickable(true);
            mTitleRightBtn.setTextColor(Color.parseColor("#e70834"));
        } else {
            mTitleRightBtn.setEnabled(false);
            mTitleRightBtn.setClickable(false);
            mTitleRightBtn.setTextColor(Color.parseColor("#808080"));
        }
    }


    /**
     * Copies the given list into mMembers, counts entries of type 0 and type 1, and builds the row
     * label. For example, 3 users and 2 groups give "3"+member suffix+","+"2"+group suffix. A null
     * or empty list shows the hint text. Entries of any other type stay in mMembers without being
     * counted, so the label can show the hint while the button is enabled.
     */
    private void setSendToMembers(final List<SuperMemberEntity> members) {
        this.mMembers.clear();
        if (members != null && members.size() > 0) {
            this.mMembers.addAll(members);
        }
        int memberNum = 0;
        int groupNum = 0;
        // member type 0 is a user, 1 is a group
        for (SuperMemberEntity member : this.mMembers) {
            if (member.getMemberType() == 0) {
                memberNum++;
            }
            if (member.getMemberType() == 1) {
                groupNum++;
            }
        }

        String recipient = "";
        if (memberNum != 0 && groupNum != 0) {
            recipient = new StringBuilder().append(memberNum).append(getString(ralrano.core.R.string.super_course_one_member))
                    .append(",").append(groupNum).append(getString(ralrano.core.R.string.super_course_one_group)).toString();
        } else if (memberNum != 0) {
            recipient = new StringBuilder().append(memberNum).append(getString(ralrano.core.R.string.super_course_one_member))
                    .toString();
        } else if (groupNum != 0) {
            recipient = new StringBuilder().append(groupNum).append(getString(ralrano.core.R.string.super_course_one_group))
                    .toString();
        } else {
            recipient = getString(ralrano.core.R.string.survey_sendto_hint);
        }

        memberCountTv.setText(recipient);
        checkDoneEnable();
    }

    @Override
    public void onBackPressed() {
        // Back leaves with the same exit animation as the cancel button; no result is set, so the
        // caller receives RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){

    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count){

    }

    /**
     * Every edit to the name re-checks whether the confirm button may be enabled.
     */
    @Override public void afterTextChanged(Editable s){
        checkDoneEnable();
    }



    private void postAddGroup(final Context context){

        // When offline, only an alert is shown and nothing is sent; the cast to Activity holds
        // because onClick passes this activity.
        if (GeneralTools.isNetworkConnected()) {
            // An already-showing dialog is dismissed first, so show always starts from a single
            // fresh dialog.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override public void onResponse(final JSONObject response) {
                    mDialog.dismiss();
                    if (response != null) {
                        // optInt returns 0 when "code" is missing, so a response without that
                        // field takes the success branch.
                        final int code = response.optInt("code");

                        if (code == 0) {
                            Toast.makeText(context, getString(ralrano.core.R.string.group_create_ok), Toast.LENGTH_SHORT).show();
                            // The result is set before finish so the caller receives RESULT_OK;
                            // code 40212 shows the group-exists message and keeps the screen open.
                            setResult(RESULT_OK);
                            finish();
                        }else if ( code == 40212) {
                            Toast.makeText(context, getString(ralrano.core.R.string.group_create_exists), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context, getString(ralrano.core.R.string.group_create_failed), Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(context, getString(ralrano.core.R.string.group_create_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();

                    // HTTP 401 or 403 opens the token-expired alert and skips the failure toast;
                    // every other error, including one with no network response, shows the failure
                    // toast.
                    if (error != null && error.networkResponse!=null) {
                        int httpCode = error.networkResponse.statusCode;
                        if ( httpCode ==401 || httpCode == 403){
                            LogicUtils.getInstance().showAlertAfterTokenExpired(context);
                            return;
                        }
                    }
                    Toast.makeText(context, getString(ralrano.core.R.string.group_create_failed), Toast.LENGTH_SHORT).show();
                }
            };

            Map<String,Object> params = new HashMap<>();
            params.put("name",mGroupEdt.getText().toString().trim());
            // The body carries either "users", the ids of every mMembers entry (users and groups
            // alike) in list order, or "s", the picker's filter. An empty filter string sends an
            // empty object, and an unparsable one puts null under "s".
            if (!mIsSelectAllMode) {
                JSONArray jsonArray = new JSONArray();
                for (int i=0;i<mMembers.size();i++){
                    jsonArray.put(mMembers.get(i).getMemberId());
                }
                params.put("users",jsonArray);
            }else {
                if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
                    params.put("s", new JSONObject());
                } else {
                    JSONObject param = null;
                    try {
                        param = new JSONObject(mSelectAllFilterParams);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    params.put("s", param);
                }
            }

            // The request is a POST with a JSON body to the v3 host plus "user/group/", using the
            // default timeout.
            mRequestHelper.getJSONObject4PostWithJsonParam(
                    new StringBuilder().append(AppConfig.getHostV3())
                            .append("user/group/").toString()
                    ,params,AppConfig.DEFAULT_HTTP_TIMEOUT,true,responseListener,errorListener);
        }else {
            MsgHelper.createSimpleMsg(((Activity) context),ralrano.core.R.string.common_network_disable,AppMsg.STYLE_ALERT).show();
        }

    }

}
