/*
 * Switches among four material list pages inside one child container, driven by a RadioGroup. Each
 * page is added on its first selection and after that only shown or hidden, with mAdded recording
 * which pages have been added. onActivityCreated installs the listener and then checks the first
 * tab, which adds and shows the PDF page.
 */
package com.ralrano.model.admin.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateMatrialFragment1;
import com.ralrano.model.admin.create.SuperCreateMatrialFragment2;
import com.ralrano.model.admin.create.SuperCreateMatrialFragment3;
import com.ralrano.model.admin.create.SuperCreateMatrialFragment4;

/**
 * The material tab of the admin host: the four material lists (PDF, video, plan task, light app),
 * browse only, since the host picks nothing.
 */
public class SuperTabMatrialFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Tab ids and pages pair up by position, so checking tab i always shows mPages[i].
	 */
	private final int[] mTabIds = { R.id.super_matrial_tab_pdf, R.id.super_matrial_tab_video,
			R.id.super_matrial_tab_plan, R.id.super_matrial_tab_html };
	private final Fragment[] mPages = { new SuperCreateMatrialFragment1(), new SuperCreateMatrialFragment2(),
			new SuperCreateMatrialFragment3(), new SuperCreateMatrialFragment4() };
	/** Set when a page's add is committed (RadioGroup.check reports a change twice, before it runs). */
	private final boolean[] mAdded = new boolean[4];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_tab_matrial_frame, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RadioGroup tabs = (RadioGroup) getView().findViewById(R.id.super_matrial_tabs);
		tabs.setOnCheckedChangeListener(this);
		// Checking the first tab fires onCheckedChanged, which adds and shows the first page.
		tabs.check(mTabIds[0]);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One transaction per change: the checked page is added if new and then shown, every other
		// page already added is hidden, and pages never added are left untouched.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < mTabIds.length; i++) {
			if (mTabIds[i] == checkedId) {
				if (!mAdded[i]) {
					mAdded[i] = true;
					ft.add(R.id.super_matrial_content, mPages[i]);
				}
				ft.show(mPages[i]);
			} else if (mAdded[i]) {
				ft.hide(mPages[i]);
			}
		}
		ft.commit();
	}
}
