/*
 * Chosen users and groups are kept in one list, mMembers, seeded from the "selected_members" extra
 * and shared with the group adapter and, through getMembers, with the member fragments. The member
 * list, filter page and org tree share one frame and are swapped by switchToFragment, while the
 * users and groups tabs toggle that frame against the group list. Groups are fetched from the
 * server unless "edit_group_flag" is set. If a pause cancels that fetch before any group arrives,
 * it is retried on the next resume. The group tab's complete button clicks the member list's own
 * complete button, so only one path builds the result.
 */
package com.ralrano.model.admin.create;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCreateGroupAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.member.SuperUserMemberFilterFragment;
import com.ralrano.model.admin.member.SuperUserMemberFilterFragment2;
import com.ralrano.model.admin.member.SuperUserMemberFragment;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The member picker: users (the member list in pick mode, with search, filter and select-all) and
 * groups. The chosen entries are kept here; the member list's "complete" returns them.
 */
public class SuperCreateAddMemberPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperCreateAddMemberPager.class.getSimpleName();

    /**
     * Entries are keyed by member type plus id; group entries made here have type 1.
     */
    private ArrayList<SuperMemberEntity> mMembers;
    private SuperUserMemberFragment mMemberFragment;
    private SuperUserMemberFilterFragment mFilterFragment;
    /**
     * resetOrgSelectPager replaces this instance, so callers should go through
     * getOrgParentFragment instead of holding on to it.
     */
    private SuperUserMemberFilterFragment2 mOrgFragment;

    private View mTabLayout;
    private TextView mUsersTab;
    private TextView mGroupsTab;
    private View mFrame;
    private View mGroupLayout;
    private TextView mGroupCountTv;
    /**
     * The adapter is given this same list object, so it is cleared and refilled in place instead
     * of being reassigned.
     */
    private List<JSONObject> mGroups = new ArrayList<JSONObject>();
    private SuperCreateGroupAdapter mGroupAdapter;
    private VolleyRequestHelper mRequestHelper;
    /** Choosing the members of a group: no groups to choose. */
    private boolean mEditGroup;
    /** The group request was cancelled by a pause before the groups came. */
    private boolean mReloadGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_add_member_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mMembers = getIntent().getParcelableArrayListExtra("selected_members");
        // The extra may be absent, and an empty list stands in so later loops need no null check.
        if (mMembers == null) {
            mMembers = new ArrayList<SuperMemberEntity>();
        }
        mEditGroup = getIntent().getBooleanExtra("edit_group_flag", false);

        mTabLayout = findViewById(R.id.member_pick_tab_layout);
        mUsersTab = (TextView) findViewById(R.id.member_pick_users_tab);
        mGroupsTab = (TextView) findViewById(R.id.member_pick_groups_tab);
        mFrame = findViewById(R.id.member_pick_frame);
        mGroupLayout = findViewById(R.id.member_pick_group_layout);
        mGroupCountTv = (TextView) findViewById(R.id.member_pick_group_count_tv);
        ListView groupList = (ListView) findViewById(R.id.member_pick_group_list);
        groupList.setEmptyView(findViewById(R.id.member_pick_group_empty_tv));
        mGroupAdapter = new SuperCreateGroupAdapter(this, mGroups, mMembers);
        groupList.setAdapter(mGroupAdapter);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up directly in mGroups, so the adapter's rows must follow
                // that list's order.
                clickGroup(mGroups.get(position));
            }
        });
        findViewById(R.id.member_pick_back_btn).setOnClickListener(this);
        findViewById(R.id.member_pick_group_complete_btn).setOnClickListener(this);
        mUsersTab.setOnClickListener(this);
        mGroupsTab.setOnClickListener(this);

        Bundle args = new Bundle();
        args.putBoolean("user_select_flag", true);
        // The caller's select-all mode is passed through to the member list, defaulting to off.
        args.putBoolean("is_select_all_mode", getIntent().getBooleanExtra("is_select_all_mode", false));
        // The list reads this key as "show the group count".
        args.putBoolean("edit_group_flag", !mEditGroup);
        mMemberFragment = new SuperUserMemberFragment();
        mMemberFragment.setArguments(args);
        mFilterFragment = new SuperUserMemberFilterFragment();
        mOrgFragment = new SuperUserMemberFilterFragment2();
        // All three fragments must exist before this call, because switchToFragment reads every
        // one of them via isAdded.
        switchToFragment(0);
        showUsers(true);
        // In group-edit mode no groups are fetched, and switchToFragment keeps the tab row hidden.
        if (!mEditGroup) {
            loadGroups();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
        // Only an empty group list triggers a retry, and an empty server answer also leaves it
        // empty, so that retries on every resume as well.
        mReloadGroups = !mEditGroup && mGroups.isEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReloadGroups) {
            // The flag is cleared first, so a resume without a pause in between does not fetch
            // again.
            mReloadGroups = false;
            loadGroups();
        }
    }

    private void loadGroups() {
        // A single request is made and no further pages are fetched.
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "user/group/?count=1000",
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response leaves the groups already shown untouched.
                        if (response != null) {
                            mGroups.clear();
                            mGroups.addAll(GeneralTools.getResponseList(response, null));
                            mGroupAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a 401 or 403 status brings up the expired-login alert; every other
                        // failure, including one with no network response, is ignored.
                        if (error != null && error.networkResponse != null
                                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateAddMemberPager.this);
                        }
                    }
                });
    }

    private void clickGroup(JSONObject group) {
        String groupId = group.optString("id");
        // The adapter toggles the group first and then reports its state, so the list edit below
        // mirrors that toggle: clicking an unchosen group adds a type-1 entry carrying its JSON,
        // and clicking it again removes that entry.
        mGroupAdapter.clickPosition(groupId);
        if (mGroupAdapter.isSelectedAtPosition(groupId)) {
            SuperMemberEntity entity = new SuperMemberEntity();
            entity.setMemberType(1);
            entity.setMemberId(groupId);
            entity.setMemberJson(group.toString());
            addMember(entity);
        } else {
            removeMember(1, groupId);
        }
        showGroupCount();
    }

    private void showGroupCount() {
        // Counts the type-1 entries, which are the groups chosen here.
        int groups = 0;
        for (SuperMemberEntity member : mMembers) {
            if (member.getMemberType() == 1) {
                groups++;
            }
        }
        // The member list receives the group count, and the label shows the list's own
        // selected-member count next to it.
        mMemberFragment.setSelectGroupCount(groups);
        mGroupCountTv.setText(getString(ralrano.core.R.string.super_user_select_double_count,
                mMemberFragment.getSelectedMemberCount(), groups));
    }

    private void showUsers(boolean users) {
        mUsersTab.setSelected(users);
        mGroupsTab.setSelected(!users);
        mFrame.setVisibility(users ? View.VISIBLE : View.GONE);
        mGroupLayout.setVisibility(users ? View.GONE : View.VISIBLE);
        // The label is rebuilt on each visit to the groups tab, so it picks up choices made on the
        // users tab in the meantime.
        if (!users) {
            showGroupCount();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_pick_back_btn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (id == R.id.member_pick_users_tab) {
            showUsers(true);
        } else if (id == R.id.member_pick_groups_tab) {
            showUsers(false);
        } else if (id == R.id.member_pick_group_complete_btn) {
            // The member list's "complete" builds the result.
            mMemberFragment.getView().findViewById(R.id.member_select_complete_btn).performClick();
        }
    }

    /** The live list of chosen entries. */
    public List<SuperMemberEntity> getMembers() {
        return mMembers;
    }

    public void addMember(SuperMemberEntity entity) {
        // Removing first turns add into a replace keyed by type and id, so picking the same group
        // twice leaves one entry.
        removeMember(entity.getMemberType(), entity.getMemberId());
        mMembers.add(entity);
    }

    public void removeMember(int type, String id) {
        for (Iterator<SuperMemberEntity> it = mMembers.iterator(); it.hasNext();) {
            SuperMemberEntity member = it.next();
            // An entry with a null id never matches here; only removeAllMembers can drop it.
            if (member.getMemberType() == type && member.getMemberId() != null && member.getMemberId().equals(id)) {
                it.remove();
            }
        }
    }

    public void removeAllMembers(int type) {
        for (Iterator<SuperMemberEntity> it = mMembers.iterator(); it.hasNext();) {
            // Drops every entry of the given type, for example all chosen groups with type 1.
            if (it.next().getMemberType() == type) {
                it.remove();
            }
        }
    }

    public SuperUserMemberFragment getMemberFragment() {
        return mMemberFragment;
    }

    /** 0 the member list, 1 the filter page, 2 the org tree of the filter. */
    public void switchToFragment(int index) {
        // The array is rebuilt on each call so it includes the current mOrgFragment after a reset.
        Fragment[] fragments = {mMemberFragment, mFilterFragment, mOrgFragment};
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                if (fragments[i].isAdded()) {
                    ft.show(fragments[i]);
                } else {
                    ft.add(R.id.member_pick_frame, fragments[i]);
                }
            } else if (fragments[i].isAdded()) {
                ft.hide(fragments[i]);
            }
        }
        // commit() only schedules the transaction, so the switch takes effect once the current
        // message has been handled.
        ft.commit();
        // The users/groups tab row appears only on the member list, and never in group-edit mode.
        mTabLayout.setVisibility(index == 0 && !mEditGroup ? View.VISIBLE : View.GONE);
    }

    public SuperUserMemberFilterFragment2 getOrgParentFragment() {
        return mOrgFragment;
    }

    /** Drops the org tree and its choices; a fresh tree is made for the next visit. */
    public void resetOrgSelectPager() {
        // Only a tree that was added has child fragments to recycle and a transaction to remove.
        if (mOrgFragment.isAdded()) {
            mOrgFragment.recycleAllFragments();
            getSupportFragmentManager().beginTransaction().remove(mOrgFragment).commit();
        }
        // A new instance is created every time, so the next switchToFragment(2) adds a fresh tree.
        mOrgFragment = new SuperUserMemberFilterFragment2();
    }

    /** Back from the org tree to the filter page, showing what was chosen (null: nothing). */
    public void backToFilterPager(String filterText) {
        // The filter page is shown first and then given the text, which may be null.
        switchToFragment(1);
        mFilterFragment.setOrgFilterText(filterText);
    }
}
