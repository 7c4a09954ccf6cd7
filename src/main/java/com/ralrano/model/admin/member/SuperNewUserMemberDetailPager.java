/*
 * Shows a member first from the row JSON passed in, then refreshes it from the user/userex
 * endpoint and redraws with the server's copy. The invite and delete buttons both go through post,
 * which sends one key to a v3 path while the wait dialog is up. post then reads the reply's code:
 * zero is success, where a delete ends the screen with RESULT_OK and an invite hands the reply's
 * detail to GeneralTools.dealNetData. Errors with status 401 or 403 raise the expired-login alert
 * through the base class.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's detail (extra "data": the member row JSON): name, phone, organisation, role and
 * attributes, with "invite again" and "delete". A delete returns RESULT_OK so the list reloads.
 */
public class SuperNewUserMemberDetailPager extends SuperMemberBasePager implements View.OnClickListener {

    public static final String TAG = SuperNewUserMemberDetailPager.class.getSimpleName();

    /**
     * Starts as an empty object so showMember and the requests still have one if the passed data
     * cannot be parsed.
     */
    private JSONObject mMember = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_user_member_detail);
        initHttpRequestHelper(TAG);
        try {
            // If the extra is missing or is not JSON, the exception is logged and the empty member
            // stays.
            mMember = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.member_detail_back_btn).setOnClickListener(this);
        findViewById(R.id.member_detail_invite_btn).setOnClickListener(this);
        findViewById(R.id.member_detail_delete_btn).setOnClickListener(this);
        // Draws the passed copy at once, so the screen is filled while loadDetail's request is in
        // flight.
        showMember(mMember);
        loadDetail();
    }

    private void showMember(JSONObject member) {
        ((TextView) findViewById(R.id.member_detail_name_tv)).setText(GeneralTools.getMemberName(member));
        ((TextView) findViewById(R.id.member_detail_phone_tv))
                .setText(GeneralTools.formatReturnValue(member.optString("phone")));
        ((TextView) findViewById(R.id.member_detail_org_tv))
                .setText(GeneralTools.formatReturnValue(member.optString("organization")));
        ((TextView) findViewById(R.id.member_detail_role_tv))
                .setText(GeneralTools.formatReturnValue(member.optString("role_name")));
        LinearLayout attrLayout = (LinearLayout) findViewById(R.id.member_detail_attr_layout);
        // Cleared first because showMember runs twice, once for the passed row and again for the
        // server reply, and would otherwise repeat the attribute rows.
        attrLayout.removeAllViews();
        JSONArray attributes = member.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject attr = attributes.optJSONObject(i);
            Object content = attr.opt("content");
            // Multi-value attributes arrive as arrays and are joined with commas; for example,
            // content ["Red","Blue"] shows as "Red,Blue". Any other value goes through
            // String.valueOf.
            if (content instanceof JSONArray) {
                JSONArray values = (JSONArray) content;
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < values.length(); j++) {
                    sb.append(j > 0 ? "," : "").append(values.optString(j));
                }
                content = sb.toString();
            }
            TextView tv = (TextView) View.inflate(this, R.layout.v4_super_user_member_detail_attr, null);
            // Each line reads "attribute: value", with the value passed through formatReturnValue.
            tv.setText(attr.optString("attribute") + ": " + GeneralTools.formatReturnValue(String.valueOf(content)));
            attrLayout.addView(tv);
        }
    }

    private void loadDetail() {
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "user/userex/" + mMember.optString("id") + "/",
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // The server copy replaces mMember, so later invite and delete calls
                            // read its id, name and phone.
                            mMember = response;
                            showMember(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the expired-login case is reported; on other errors the passed copy
                        // stays on screen.
                        tokenExpired(error);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_detail_back_btn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (id == R.id.member_detail_invite_btn) {
            // Invite sends the id as a number under the key "user".
            post("user/invite/", "user", mMember.optInt("id"));
        } else if (id == R.id.member_detail_delete_btn) {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.delete_this_member);
            builder.setOnPositiveClickListener(ralrano.core.R.string.confirm,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            // Delete sends the id as a string under "userex"; post relies on that
                            // key to tell a delete reply from an invite reply.
                            post("user/bulkdeleteusers/", "userex", mMember.optString("id"));
                        }
                    });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
        }
    }

    /** Invite again (key "user") or delete (key "userex"), as the quick member list sends them. */
    private void post(final String path, final String key, Object value) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(key, value);
        mDialog.show();
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + path, params,
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        // A null reply counts as code -1, so it takes the failure toast like any
                        // nonzero code.
                        int code = response == null ? -1 : response.optInt("code");
                        if (code != 0) {
                            Toast.makeText(SuperNewUserMemberDetailPager.this, ralrano.core.R.string.get_data_fail,
                                    Toast.LENGTH_SHORT).show();
                        } else if ("userex".equals(key)) {
                            Toast.makeText(SuperNewUserMemberDetailPager.this, ralrano.core.R.string.delete_ok,
                                    Toast.LENGTH_SHORT).show();
                            // RESULT_OK tells the opener to reload its member list.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            try {
                                JSONObject detail = response.optJSONObject("detail");
                                // The domain is written into the detail under "code" before
                                // dealNetData uses it together with the member's real name and
                                // phone.
                                detail.put("code", AppConfig.getDomain());
                                GeneralTools.dealNetData(detail, new String[] {mMember.optString("real_name"),
                                        mMember.optString("phone")}, SuperNewUserMemberDetailPager.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        // tokenExpired shows its own alert for 401 or 403 and returns true, so the
                        // failure toast appears only for other errors.
                        if (!tokenExpired(error)) {
                            Toast.makeText(SuperNewUserMemberDetailPager.this, ralrano.core.R.string.get_data_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
