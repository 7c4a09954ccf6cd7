/*
 * Collects a name and phone, which may be prefilled from intent extras, plus an optional
 * organisation and the attribute values the adapter gathers, then posts them as one JSON request.
 * The organisation comes from SuperUserAddMemberOrgPager through startActivityForResult, and its
 * id, name and path are kept so a reopened picker can show the last choice. Confirm stays disabled
 * until checkInputParams passes. The adapter and the text watchers both call checkInputParams, so
 * every field edit refreshes the button.
 */
package com.ralrano.model.admin.member;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperUserNewAddMemberAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.InviteTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds a member by hand (or from a contact: extras "phone" and "name"): name, phone,
 * organisation and the company's member attributes. The server answers as for an SMS invite
 * (InviteTools); on success the invite SMS is prepared and the screen returns RESULT_OK.
 */
public class SuperUserNewAddMemberPager extends SuperMemberBasePager implements View.OnClickListener, TextWatcher,
        SuperUserNewAddMemberAdapter.CheckInputParams {

    public static final String TAG = SuperUserNewAddMemberPager.class.getSimpleName();
    /**
     * Request code for the organisation picker; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int ORG_REQUEST = 1;

    private EditText mNameEdt;
    private EditText mPhoneEdt;
    private TextView mOrgTv;
    private TextView mConfirmTv;
    private SuperUserNewAddMemberAdapter mAdapter;
    /**
     * The same list object is handed to the adapter and to loadAttributeFields, so the adapter
     * shows whatever that call puts into it.
     */
    private List<JSONObject> mFields = new ArrayList<JSONObject>();

    private String mOrgId;
    private String mOrgName;
    /**
     * Ids returned by the picker as org_select_ids and sent back on the next pick. The filter
     * fragment reads its last entry as the previously chosen org. It is null until a pick
     * succeeds.
     */
    private ArrayList<String> mOrgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_user_new_add_member_pager);
        initHttpRequestHelper(TAG);
        mNameEdt = (EditText) findViewById(R.id.member_add_name_edt);
        mPhoneEdt = (EditText) findViewById(R.id.member_add_phone_edt);
        mOrgTv = (TextView) findViewById(R.id.member_add_org_tv);
        mConfirmTv = (TextView) findViewById(R.id.member_add_confirm_tv);
        ExpandableListView list = (ExpandableListView) findViewById(R.id.member_add_attr_list);
        mAdapter = new SuperUserNewAddMemberAdapter(this, mFields);
        mAdapter.setmCheckInputParams(this);
        list.setAdapter(mAdapter);

        mNameEdt.setText(getIntent().getStringExtra("name"));
        mPhoneEdt.setText(getIntent().getStringExtra("phone"));
        // The listeners are attached after the prefilled text is set, so setText does not trigger
        // them; the explicit checkInputParams call below covers the prefilled values.
        mNameEdt.addTextChangedListener(this);
        mPhoneEdt.addTextChangedListener(this);
        findViewById(R.id.member_add_cancel_tv).setOnClickListener(this);
        findViewById(R.id.member_add_org_layout).setOnClickListener(this);
        mConfirmTv.setOnClickListener(this);
        checkInputParams();
        loadFields();
    }

    private void loadFields() {
        SuperUserMemberFilterFragment.loadAttributeFields(mRequestHelper, mFields, mAdapter,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tokenExpired(error);
                    }
                });
    }

    /** Confirm is on once a name and a phone are typed. */
    @Override
    public boolean checkInputParams() {
        // Both values are trimmed first, so a field holding only spaces, such as "   ", counts as
        // empty and keeps confirm disabled.
        boolean enable = mNameEdt != null && !GeneralTools.isEmpty(mNameEdt.getText().toString().trim())
                && !GeneralTools.isEmpty(mPhoneEdt.getText().toString().trim());
        if (mConfirmTv != null) {
            mConfirmTv.setEnabled(enable);
            mConfirmTv.setTextColor(Color.parseColor(enable ? "#e70834" : "#808080"));
        }
        return enable;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_add_cancel_tv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (id == R.id.member_add_org_layout) {
            Intent intent = new Intent(this, SuperUserAddMemberOrgPager.class);
            intent.putStringArrayListExtra("org_select_ids", mOrgPath);
            intent.putExtra("org_node_name", mOrgName);
            startActivityForResult(intent, ORG_REQUEST);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (id == R.id.member_add_confirm_tv) {
            // The inputs are checked again at click time, so postAddMember runs only while both
            // fields are non-empty.
            if (checkInputParams()) {
                postAddMember();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ORG_REQUEST && resultCode == RESULT_OK && data != null) {
            mOrgId = data.getStringExtra("org_id");
            mOrgName = data.getStringExtra("org_name");
            mOrgPath = data.getStringArrayListExtra("org_select_ids");
            // A result without org_id clears the label, even when a name came back with it.
            mOrgTv.setText(mOrgId == null ? "" : mOrgName);
            mAdapter.setOrgNameLable(mOrgName);
        }
    }

    private void postAddMember() {
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
            return;
        }
        final String name = mNameEdt.getText().toString().trim();
        // Spaces, plus signs and hyphens are stripped, so "+86 138-0000-0000" becomes
        // "8613800000000". That value is sent both as account and as phone.
        final String phone = mPhoneEdt.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+", "")
                .replaceAll("-", "");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", phone);
        params.put("phone", phone);
        params.put("real_name", name);
        try {
            // Without a chosen org the organization key is left out. If parseInt throws, the catch
            // also skips the attributes put, because both puts share this try.
            if (mOrgId != null) {
                params.put("organization", Integer.parseInt(mOrgId));
            }
            params.put("attributes", SuperUserMemberFilterFragment.attributeValues(mAdapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every path through the two callbacks dismisses this dialog.
        mDialog.show();
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/account/quickstart/", params,
                AppConfig.LARGE_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        // The invite response is handled before the code check, so it runs for
                        // every response, successful or not.
                        InviteTools.dealInviteResponse(response, SuperUserNewAddMemberPager.this, name, phone,
                                AppConfig.getDomain());
                        // A null response maps to -1, so the screen stays open.
                        int code = response == null ? -1 : response.optInt("code");
                        // Code 0 and CODE_40211 both count as success and close the screen with
                        // RESULT_OK. Any other code leaves it open.
                        if (code == 0 || code == InviteTools.CODE_40211) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        // The failure alert appears only when tokenExpired returns false.
                        if (!tokenExpired(error)) {
                            InviteTools.showAlertDialog(ralrano.core.R.string.invite_contact_failed,
                                    SuperUserNewAddMemberPager.this);
                        }
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each edit of either field, so the confirm button tracks both values.
        checkInputParams();
    }
}
