/*
 * A fragment that lets the user pick organizations from a tree. It stacks one
 * SuperUserMemberOrgFragment page per level, with a row of breadcrumb tabs, and holds the
 * selection state shared by all pages in maps keyed by organization id: status, children, names
 * and virtual flags. The public change/add methods record that state and open deeper levels.
 * getOrgFilterConditions turns the state into a list of non-virtual ids. The title bar's right
 * button hands the result to whichever of three host activity types contains this fragment, and
 * its left button asks before leaving without a choice.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class SuperUserMemberFilterFragment2 extends Fragment implements
        View.OnClickListener {
    public static final String TAG = SuperUserMemberFilterFragment2.class
            .getSimpleName();
    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private LinearLayout mFilterTabLayout;
    /**
     * Read from the "is_single_choice_mode" argument and false when it is absent.
     */
    private boolean mSingleChoiceMode = false;
    /**
     * Comes from the "org_select_ids" argument. Its last element becomes mSavedLevelId. The list
     * is handed back unchanged when a single-choice confirm keeps the same organization.
     */
    private ArrayList<String> mHasSelectLevelIds;
    private String mSavedLevelId; // 用于确定重新选中的组织id，以便改变已选组织id的状态

    /**
     * The page stack. Index 0 is the root page added in onActivityCreated, and addMoreOrgLevel
     * appends later pages. Pages are never removed from this list, so the indices stored in
     * mSaveFragments stay valid.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Updated only by showFragment. It decides which page gets paused and which way the slide
     * animation runs.
     */
    private int mCurrentStepIndex; // Fragment 栈的index
    /**
     * Maps a parent id to that level's index in mFragments, so reopening a level reuses its page
     * instead of creating a new one.
     */
    private Map<String, Integer> mSaveFragments = new HashMap<String, Integer>();

    /**
     * Holds IdStatus values per id. An id with no entry reads as NORMAL through getLevelIdStatus.
     * The "-100" entry is read as the whole-selection flag.
     */
    private Map<String, Integer> mIdsStatus = new HashMap<String, Integer>();
    /**
     * Maps a parent to its child ids. The tree is walked downward by calculateAllIdVirtual and
     * upward by getParentIdByChildId.
     */
    private Map<String, List<String>> mChildIds = new HashMap<String, List<String>>();
    private Map<String, String> mIdsName = new HashMap<String, String>();
    /**
     * A value of 0 marks a non-virtual organization. Any other value makes the filter expand the
     * id into its non-virtual descendants.
     */
    private Map<String, Integer> mVirtualStatus = new HashMap<String, Integer>();
    /**
     * Top-level ids pushed by addAllOrgIds. recycleAllFragments sets it to null, and addAllOrgIds
     * recreates it on the next push.
     */
    private JSONArray mAllOrgs = new JSONArray();

    private String mIdInSingleChoiceMode; // 单选模式下，是否选中过某个组织id
    private String mOrgNodeName; // 单选模式下选中的组织名称

    /**
     * Only SELECT counts toward the filter result. NORMAL is the default for unknown ids.
     */
    public interface IdStatus {
        int NORMAL = 0;
        int MIDDLE = 1;
        int SELECT = 2;

    }

    /**
     * Removes every page from the fragment manager, each in its own transaction, then drops the
     * shared selection state. Exceptions are caught, so a failure partway leaves the rest of the
     * state as it was. mFragments and mCurrentStepIndex are left untouched.
     */
    public void recycleAllFragments() {
        try {
            for (int i = 0; i < mFragments.size(); i++) {
                Fragment mfragment = mFragments.get(i);
                FragmentTransaction ft = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                ft.remove(mfragment);
                ft.commit();
            }
            mAllOrgs = null;
            mSaveFragments.clear();
            mChildIds.clear();
            mIdsStatus.clear();
            mIdsName.clear();
            mVirtualStatus.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A depth-first walk that appends each non-virtual child of levelId and recurses into each
     * virtual child. For example, virtual 5 with children 6 (virtual 0) and 7 (virtual 1), where 7
     * has child 8 (virtual 0), appends 6 and then 8.
     */
    private void calculateAllIdVirtual(JSONArray allOrgs, String levelId) {
        try {
            List<String> childIdList = getChildIdsByParentId(levelId);
            // An id with no recorded children contributes nothing.
            if (childIdList == null || childIdList.size() <= 0) {
                return;
            }
            for (String childId : childIdList) {
                int virtual = getLevelIdVirtualStatus(childId);
                if (virtual == 0) {
                    allOrgs.put(Integer.parseInt(childId));
                } else {
                    calculateAllIdVirtual(allOrgs, childId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getOrgFilterConditions() {
        JSONArray result = new JSONArray();
        try {
            if (mIdsStatus != null) {
                // A SELECT value here means everything is chosen, so the result is every top-level
                // id, with virtual ones replaced by their non-virtual descendants.
                int rootIsAll = mIdsStatus.get("-100");
                if (rootIsAll == IdStatus.SELECT) {
                    if (mAllOrgs != null && mAllOrgs.length() > 0) {
                        for (int i = 0; i < mAllOrgs.length(); i++) {
                            int orgId = mAllOrgs.optInt(i);
                            int virtual = getLevelIdVirtualStatus("" + orgId);
                            if (virtual == 0) {
                                result.put(orgId); // 只提交非虚拟组织
                            } else {
                                calculateAllIdVirtual(result, "" + orgId);// 提交该虚拟组织所辖非虚拟的组织
                            }
                        }
                    }
                    // Returns early so the per-parent scan below does not add ids a second time.
                    return result;
                }

                // The set drops duplicates, for example a child that is also a selected parent.
                // The result's order follows HashSet iteration, not tree order.
                Set<Integer> mOrgSets = new HashSet<Integer>();
                for (Map.Entry<String, ?> mChild : mChildIds.entrySet()) {
                    String parentId = mChild.getKey();
                    List<String> childIds = (List<String>) mChild.getValue();
                    int parentStatus = -1;
                    if (mIdsStatus.containsKey(parentId)) {
                        parentStatus = mIdsStatus.get(parentId);
                    }
                    int virtual = getLevelIdVirtualStatus(parentId);
                    // A selected non-virtual parent contributes only itself from this entry, and
                    // its children are not examined. For example, parent 10 (SELECT, virtual 0)
                    // with children 11 and 12 adds only 10.
                    if (parentStatus == IdStatus.SELECT && virtual == 0) {
                        mOrgSets.add(Integer.parseInt(parentId));
                    } else {
                        for (String childId : childIds) {
                            int mStatus = -1;
                            if (mIdsStatus.containsKey(childId)) {
                                mStatus = mIdsStatus.get(childId);
                            }
                            virtual = getLevelIdVirtualStatus(childId);
                            if (mStatus == IdStatus.SELECT && virtual == 0) {
                                mOrgSets.add(Integer.parseInt(childId));
                            }
                        }
                    }
                }
                Iterator<Integer> iter = mOrgSets.iterator();
                int id;
                while (iter.hasNext()) {
                    id = iter.next();
                    result.put(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last id in "org_select_ids" is treated as the previously chosen organization. It
        // seeds mIdInSingleChoiceMode, so confirming without a change returns the saved values.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mSingleChoiceMode = bundle.getBoolean("is_single_choice_mode",
                    false);
            mHasSelectLevelIds = bundle.getStringArrayList("org_select_ids");
            mOrgNodeName = bundle.getString("org_node_name", null);
            if (mHasSelectLevelIds != null && mHasSelectLevelIds.size() > 0) {
                mSavedLevelId = mHasSelectLevelIds.get(mHasSelectLevelIds
                        .size() - 1);
                mIdInSingleChoiceMode = mSavedLevelId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so any layout params on the layout's root element are not
        // applied here.
        return inflater.inflate(R.layout.v4_super_user_member_filter_frg2,
                null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() exists by this point, which initViews needs. The root page is created without
        // arguments and becomes index 0.
        super.onActivityCreated(savedInstanceState);
        initViews();
        mFragments.add(new SuperUserMemberOrgFragment());
        mCurrentStepIndex = 0;
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.create_orga_content_frame, mFragments.get(0));
        ft.commit();
    }

    public boolean isSingleChoiceMode() {
        return mSingleChoiceMode;
    }

    public ArrayList<String> getHasCheckedLevelId() {
        return mHasSelectLevelIds;
    }

    public void setCheckedIdInSingleChoiceMode(String id) {
        mIdInSingleChoiceMode = id;
    }

    /**
     * Finds the title buttons and tab row, then adds the root tab. That tab has a null parentId,
     * so clicking it falls through to page 0 unless addMoreOrgLevel was ever called with a null
     * parentId.
     */
    protected void initViews() {
        mTitleLeftBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
        mFilterTabLayout = (LinearLayout) getView().findViewById(
                R.id.user_filter_tab_layout);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        addLevelTabLabel(
                getActivity().getString(ralrano.core.R.string.super_user_organization), null);
    }

    /**
     * The last tab, which is the current level, gets the white-on-highlight style. Every earlier
     * tab gets the red style.
     */
    private void changeTabLableStatus() {
        for (int i = 0; i < mFilterTabLayout.getChildCount(); i++) {
            TextView child = (TextView) mFilterTabLayout.getChildAt(i);
            if (i == mFilterTabLayout.getChildCount() - 1) {
                child.setTextColor(Color.parseColor("#ffffff"));
                child.setBackgroundResource(R.drawable.ic_v4_super_filter_tab_cur_bg);
            } else {
                child.setTextColor(Color.parseColor("#e70834"));
                child.setBackgroundResource(R.drawable.ic_v4_super_filter_tab_bg);
            }
        }
    }

    /**
     * Appends a breadcrumb tab whose tag is its position. Clicking an earlier tab drops all tabs
     * after it and shows the page registered for its parentId. For example, with tabs 0, 1 and 2,
     * clicking tag 1 gives count 2, removes index 2, and tab 1 becomes the highlighted last tab.
     */
    public void addLevelTabLabel(String levelName, final String parentId) {
        final TextView tv = (TextView) LayoutInflater.from(this.getActivity())
                .inflate(R.layout.v4_super_user_member_filter_tab, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        tv.setText(levelName);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int tag = (Integer) tv.getTag();
                    int count = mFilterTabLayout.getChildCount() - 1;
                    // Clicking the tab that is already last does nothing.
                    if (tag != count) {
                        // Removes from the end so the indices of the tabs still to be removed do
                        // not shift.
                        for (int i = count; i > tag; i--) {
                            mFilterTabLayout.removeViewAt(i);
                        }
                        changeTabLableStatus();
                        boolean isContain = mSaveFragments.containsKey(parentId);
                        if (isContain) {
                            int index = mSaveFragments.get(parentId);
                            switchToFragment(index);
                        } else {
                            switchToFragment(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        mFilterTabLayout.addView(tv, lp);
        // The tag is set after addView so that it equals the tab's index in the row.
        tv.setTag(mFilterTabLayout.getChildCount() - 1);
        changeTabLableStatus();
    }

    /**
     * Opens the page for parentId, reusing a stored page or creating one with "parentId" and
     * "virtual" arguments. For example, the first call with "7" while only the root exists creates
     * index 1 and records 7 → 1. This method adds no tab, so that is done separately with
     * addLevelTabLabel.
     */
    public void addMoreOrgLevel(String parentId, int virtual) {
        boolean isContain = mSaveFragments.containsKey(parentId);
        if (isContain) {
            int index = mSaveFragments.get(parentId);
            switchToFragment(index);
        } else {
            SuperUserMemberOrgFragment childFragment = new SuperUserMemberOrgFragment();
            Bundle bundle = new Bundle();
            bundle.putString("parentId", parentId);
            bundle.putInt("virtual", virtual);
            childFragment.setArguments(bundle);
            mFragments.add(childFragment);
            int count = mFragments.size();
            int index = count - 1;
            mSaveFragments.put(parentId, index);
            switchToFragment(index);
        }
    }

    public void addAllOrgIds(int orgId) {
        if (mAllOrgs == null) {
            mAllOrgs = new JSONArray();
        }
        mAllOrgs.put(orgId);
    }

    public void changeLevelIdStatus(String levelId, int status) {
        // A null id is ignored, so no null key enters the status map.
        if (levelId != null) {
            mIdsStatus.put(levelId, status);
        }
    }

    public Map<String, Integer> getAllLevelIdStatus() {
        return mIdsStatus;
    }

    /**
     * Only ids that already have an entry are updated. Replacing a value during entrySet iteration
     * is not a structural change, so the loop does not throw ConcurrentModificationException.
     */
    public void changeAllLevelIdStatus(int status) {
        for (Map.Entry<String, ?> entry : mIdsStatus.entrySet()) {
            String key = entry.getKey();
            mIdsStatus.put(key, status);
        }
    }

    /**
     * 考核级联计算"-100"的状态是否为有选中改变
     */
    public void changeDefineLevelIdStatus() {
        boolean isAll = true;
        // When top-level ids are known, the root flag becomes SELECT only if every one of them is
        // SELECT. For example, with [3, 4] where 3 is SELECT and 4 is MIDDLE, the flag becomes
        // NORMAL.
        if (mAllOrgs != null && mAllOrgs.length() > 0) {
            for (int i = 0; i < mAllOrgs.length(); i++) {
                String levelId = "" + mAllOrgs.optInt(i);
                int status = getLevelIdStatus(levelId);
                if (status != IdStatus.SELECT) {
                    isAll = false;
                    break;
                }
            }
        } else {
            // With no top-level ids recorded, this toggles the flag. NORMAL, or a missing entry,
            // becomes SELECT, and MIDDLE or SELECT becomes NORMAL.
            int status = getLevelIdStatus("-100");
            if (status == IdStatus.NORMAL) {
                isAll = true;
            } else {
                isAll = false;
            }
        }
        if (isAll) {
            changeLevelIdStatus("-100", IdStatus.SELECT);
        } else {
            changeLevelIdStatus("-100", IdStatus.NORMAL);
        }
    }

    public void changeLevelIdVirtualStatus(String levelId, int virtual) {
        mVirtualStatus.put(levelId, virtual);
    }

    public void changeLevelIdName(String levelId, String levelName) {
        mIdsName.put(levelId, levelName);
    }

    public String getLevelIdName(String levelId) {
        return levelId != null && mIdsName.containsKey(levelId) ? mIdsName
                .get(levelId) : null;
    }

    /**
     * A null or unknown id reads as NORMAL.
     */
    public int getLevelIdStatus(String levelId) {
        return levelId != null && mIdsStatus.containsKey(levelId) ? mIdsStatus
                .get(levelId) : IdStatus.NORMAL;
    }

    /**
     * The id must first be recorded with changeLevelIdVirtualStatus. For an id without an entry,
     * unboxing the null value throws.
     */
    public int getLevelIdVirtualStatus(String levelId) {
        return mVirtualStatus.get(levelId);
    }

    /**
     * Keeps each parent's child list free of duplicates and in insertion order.
     */
    public void addLevelChildIds(String parentId, String childId) {
        boolean isExist = mChildIds.containsKey(parentId);
        if (isExist) {
            List<String> mChilds = mChildIds.get(parentId);
            if (!mChilds.contains(childId)) {
                mChilds.add(childId);
            }
        } else {
            List<String> mChilds = new ArrayList<String>();
            mChilds.add(childId);
            mChildIds.put(parentId, mChilds);
        }
    }

    /**
     * Scans every parent's list in HashMap order and returns the first parent containing childId,
     * or null for a top-level or unknown id.
     */
    public String getParentIdByChildId(String childId) {
        String result = null;
        try {
            for (Map.Entry<String, ?> mChild : mChildIds.entrySet()) {
                String parentId = mChild.getKey();
                List<String> childIds = (List<String>) mChild.getValue();
                if (childIds.contains(childId)) {
                    result = parentId;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null rather than an empty list for a parent with no recorded children.
     */
    public List<String> getChildIdsByParentId(String parentId) {
        return mChildIds.containsKey(parentId) ? mChildIds.get(parentId)
                : null;
    }

    /**
     * Calls onPause directly on the current page. It then either calls onResume on a page that is
     * already added or adds it in this transaction. showFragment commits its own show and hide
     * transactions before this one commits.
     */
    public void switchToFragment(int index) {
        Fragment fragment = mFragments.get(index);
        FragmentTransaction ft = getFragmentTransaction(index);
        mFragments.get(mCurrentStepIndex).onPause();
        if (fragment.isAdded()) {
            fragment.onResume();
        } else {
            ft.add(R.id.create_orga_content_frame, fragment);
        }
        this.showFragment(index);
        ft.commit();
    }

    /**
     * Uses one transaction per page, showing the target and hiding the rest. mCurrentStepIndex is
     * updated only after the loop, so every transaction's animation compares against the old
     * index.
     */
    private void showFragment(int index) {
        FragmentTransaction ft;
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            ft = getFragmentTransaction(index);
            if (index == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commit();
        }
        mCurrentStepIndex = index;
    }

    private FragmentTransaction getFragmentTransaction(int index) {

        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        // Moving deeper slides the new page in from the right. For example, going from index 1 to
        // index 3 uses right-in/left-out. Moving to the same or a shallower index uses the
        // reverse.
        if (index > mCurrentStepIndex) {
            ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
        } else {
            ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
        }
        return ft;
    }

    @Override
    public void onClick(View v) {
        // The left button asks for confirmation first. On confirm, it resets and returns through
        // the user tab or the add-member pager, or finishes the organization pager, depending on
        // the host activity.
        if (v == mTitleLeftBtn) {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
                    getActivity());
            builder.setTitle(ralrano.core.R.string.title);
            builder.setMessage(ralrano.core.R.string.super_user_team_faild);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                if (getActivity() instanceof MPSSuperPager) {
                                    MPSSuperTabUserFragment userFrg = ((MPSSuperPager) getActivity())
                                            .getUserFragment();
                                    if (userFrg != null) {
                                        userFrg.resetOrgSelectPager();
                                        userFrg.backToFilterPager(null);
                                    }
                                } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                                    ((SuperCreateAddMemberPager) getActivity())
                                            .resetOrgSelectPager();
                                    ((SuperCreateAddMemberPager) getActivity())
                                            .backToFilterPager(null);
                                } else if (getActivity() instanceof SuperUserAddMemberOrgPager) {
                                    ((SuperUserAddMemberOrgPager) getActivity())
                                            .finish();
                                }
                            }
                        }
                    });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
                    new MPSAlertInterface.NegativeClickListener() {

                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if (v == mTitleRightBtn) {
            if (getActivity() != null) {
                String filterText = null;
                // With no "-100" entry, no choice has been made, so a toast is shown and the user
                // stays on this screen.
                if (!mIdsStatus.containsKey("-100")) {
                    Toast.makeText(
                            getActivity(),
                            ralrano.core.R.string.setting_user_org_diy_not_chose,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // When everything is selected, the label is "全部" or "All", depending on
                // GeneralTools.isZh.
                if (mIdsStatus.get("-100") == IdStatus.SELECT) {
                    if (GeneralTools.isZh(getActivity())) {
                        filterText = "全部";
                    } else {
                        filterText = "All";
                    }
                } else {
                    // Otherwise the label is the count of filtered ids, for example "3个" or "3
                    // items". If the count is zero, filterText stays null.
                    JSONArray mIds = getOrgFilterConditions();
                    if (mIds != null && mIds.length() > 0) {
                        if (GeneralTools.isZh(getActivity())) {
                            filterText = mIds.length() + "个";
                        } else {
                            filterText = mIds.length() + " items";
                        }
                    }
                }

                if (getActivity() != null) {
                    if (getActivity() instanceof MPSSuperPager) {
                        MPSSuperTabUserFragment userFrg = ((MPSSuperPager) getActivity())
                                .getUserFragment();
                        if (userFrg != null) {
                            userFrg.backToFilterPager(filterText);
                        }
                    } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                        ((SuperCreateAddMemberPager) getActivity())
                                .backToFilterPager(filterText);
                    } else if (getActivity() instanceof SuperUserAddMemberOrgPager) {
		                // In the single-choice host, choosing nothing reports three nulls.
		                if (mIdInSingleChoiceMode == null) {
		                    ((SuperUserAddMemberOrgPager) getActivity())
		                            .setOrgIdCallback(null, null, null);
		                } else {
		                    
                            // When the choice differs from the saved one, this builds the path
                            // from the root down to the chosen id. For example, chosen 9 with
                            // parent 4, whose parent is 1, gives [9, 4, 1], which is reversed to
                            // [1, 4, 9]. The names of those ids are then joined with commas.
                            if (!mIdInSingleChoiceMode.equals(mSavedLevelId)) {
                                ArrayList<String> allCheckedLevelIds = new ArrayList<String>();
                                StringBuilder idNameOrgBuilder = new StringBuilder();
                                allCheckedLevelIds.add(mIdInSingleChoiceMode);
                                String parentId = getParentIdByChildId(mIdInSingleChoiceMode);
                                while (parentId != null) {
                                    allCheckedLevelIds.add(parentId);
                                    parentId = getParentIdByChildId(parentId);
                                }
                                // Reversed so the list runs from the top level down to the chosen
                                // organization.
                                Collections.reverse(allCheckedLevelIds);
                                for (String levelId : allCheckedLevelIds) {
                                    String levelName = getLevelIdName(levelId);
                                    // Ids without a recorded or non-empty name are left out of the
                                    // joined text, but they stay in the id list.
                                    if (!GeneralTools.isEmpty(levelName)) {
                                        idNameOrgBuilder.append(levelName
                                                + ",");
                                    }
                                }
                                if (idNameOrgBuilder.length() > 0) {
                                    // 删除最后一个','
                                    idNameOrgBuilder
                                            .deleteCharAt(idNameOrgBuilder
                                                    .length() - 1);
                                }

                                ((SuperUserAddMemberOrgPager) getActivity())
                                        .setOrgIdCallback(mIdInSingleChoiceMode,
                                                idNameOrgBuilder.toString(),
                                                allCheckedLevelIds);
                            }else{
                              // 确定点击所选中的之前组织id
                              ((SuperUserAddMemberOrgPager) getActivity()).setOrgIdCallback(
                                    mSavedLevelId, mOrgNodeName,
                                    mHasSelectLevelIds);
                            }
		                }
                    }
                }
            }
        }
    }
}
