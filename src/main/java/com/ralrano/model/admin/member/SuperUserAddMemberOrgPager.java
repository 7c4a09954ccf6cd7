package com.ralrano.model.admin.member;

import android.content.Intent;
import android.os.Bundle;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;

import java.util.ArrayList;

/**
 * Picks the one organisation of a member (the org tree in single-choice mode). In: the path of
 * the current org ("org_select_ids") and its name ("org_node_name"). Out (RESULT_OK): "org_id",
 * "org_name" (names along the path, "A,B,C") and "org_select_ids" (the path).
 */
public class SuperUserAddMemberOrgPager extends BaseActivity {

    private SuperUserMemberFilterFragment2 mOrgFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_user_add_member_org_pager);
        Bundle args = new Bundle();
        args.putBoolean("is_single_choice_mode", true);
        args.putStringArrayList("org_select_ids", getIntent().getStringArrayListExtra("org_select_ids"));
        args.putString("org_node_name", getIntent().getStringExtra("org_node_name"));
        mOrgFragment = (SuperUserMemberFilterFragment2) getSupportFragmentManager().findFragmentById(R.id.member_org_frame);
        if (mOrgFragment == null) {
            mOrgFragment = new SuperUserMemberFilterFragment2();
            mOrgFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.member_org_frame, mOrgFragment).commit();
        }
    }

    public SuperUserMemberFilterFragment2 getOrgParentFragment() {
        return mOrgFragment;
    }

    public void setOrgIdCallback(String orgId, String orgNames, ArrayList<String> pathIds) {
        Intent data = new Intent();
        data.putExtra("org_id", orgId);
        data.putExtra("org_name", orgNames);
        data.putStringArrayListExtra("org_select_ids", pathIds);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
