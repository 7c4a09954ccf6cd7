package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pages a fixed list of fragments, in list order.
 */
public class PlanTaskManagerPagerAdapter extends ViewPageManagerAdapter {

    public PlanTaskManagerPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
}
