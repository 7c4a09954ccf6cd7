package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gikoomlp.phone.fornet.R;

/**
 * The members tab of the admin host (MPSSuperPager): the member list (0), the filter page (1)
 * and the organisation tree of the filter (2), one shown at a time.
 */
public class MPSSuperTabUserFragment extends Fragment {

    public static final String TAG = MPSSuperTabUserFragment.class.getSimpleName();

    private SuperUserMemberFragment mMemberFragment;
    private SuperUserMemberFilterFragment mFilterFragment;
    private SuperUserMemberFilterFragment2 mOrgFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_tab_user_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMemberFragment = new SuperUserMemberFragment();
        mFilterFragment = new SuperUserMemberFilterFragment();
        mOrgFragment = new SuperUserMemberFilterFragment2();
        switchToFragment(0);
    }

    public void switchToFragment(int index) {
        Fragment[] fragments = {mMemberFragment, mFilterFragment, mOrgFragment};
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                if (fragments[i].isAdded()) {
                    ft.show(fragments[i]);
                } else {
                    ft.add(R.id.super_tab_user_frame, fragments[i]);
                }
            } else if (fragments[i].isAdded()) {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }

    public SuperUserMemberFragment getMemberFragment() {
        return mMemberFragment;
    }

    public SuperUserMemberFilterFragment2 getOrgParentFragment() {
        return mOrgFragment;
    }

    /** Drops the org tree and its choices; a fresh tree is made for the next visit. */
    public void resetOrgSelectPager() {
        if (mOrgFragment.isAdded()) {
            mOrgFragment.recycleAllFragments();
            getChildFragmentManager().beginTransaction().remove(mOrgFragment).commit();
        }
        mOrgFragment = new SuperUserMemberFilterFragment2();
    }

    /** Back from the org tree to the filter page, showing what was chosen (null: nothing). */
    public void backToFilterPager(String filterText) {
        switchToFragment(1);
        mFilterFragment.setOrgFilterText(filterText);
    }
}
