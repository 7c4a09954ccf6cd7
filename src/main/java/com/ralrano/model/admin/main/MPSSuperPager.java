/*
 * Hosts the admin area's five tab pages under one radio group and leaves page switching to
 * TabhostFragmentAdapter. The third entry is a blank Fragment because the create tab has no page
 * of its own. When that tab is checked, the adapter calls onExtraTabChecked, which restores the
 * current tab and opens a dialog of create screens. The static mContext exposes the live instance
 * for pushes; onCreate sets it, and onDestroy clears it only if it still points here.
 */
package com.ralrano.model.admin.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.TabhostFragmentAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateCoursePager;
import com.ralrano.model.admin.create.SuperCreateMobileTaskPager;
import com.ralrano.model.admin.create.SuperCreateNoticePager;
import com.ralrano.model.admin.history.MPSSuperHistoryFragment;
import com.ralrano.model.admin.home.SuperTabHomeFragment;
import com.ralrano.model.admin.member.MPSSuperTabUserFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The admin host: home charts, records, create, members and materials as tabs. Tab 2 (create) has no
 * page of its own; it offers the create screens. Extra "push_material" opens the material tab.
 */
public class MPSSuperPager extends BaseActivity implements TabhostFragmentAdapter.OnExtraTabCheckedListener {

	/** The running admin host, for pushes that switch its tab. */
	public static Context mContext;

	private TabhostFragmentAdapter mTabAdapter;
	private MPSSuperTabUserFragment mUserFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_pager);
		mContext = this;
		mUserFragment = new MPSSuperTabUserFragment();
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new SuperTabHomeFragment());
		fragments.add(new MPSSuperHistoryFragment());
		// Placeholder at index 2 so that list positions line up with the five tabs; choosing the
		// create tab is handled in onExtraTabChecked instead of by this page.
		fragments.add(new Fragment());
		fragments.add(mUserFragment);
		fragments.add(new SuperTabMatrialFragment());
		mTabAdapter = new TabhostFragmentAdapter(this, fragments, R.id.super_content_frame,
				(RadioGroup) findViewById(R.id.super_tab_group));
		mTabAdapter.setExtraTabCheckedListener(this);
		if (getIntent().getBooleanExtra("push_material", false)) {
			// Index 4 is the material tab, the fifth fragment added above.
			switchToFragmentIndex(4);
		}
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced mContext, so it is cleared only while it
		// still refers to this one.
		if (mContext == this) {
			mContext = null;
		}
		super.onDestroy();
	}

	public void switchToFragmentIndex(int index) {
		mTabAdapter.setSelectFragmentIndex(index);
	}

	public MPSSuperTabUserFragment getUserFragment() {
		return mUserFragment;
	}

	@Override
	public void onExtraTabChecked(RadioGroup radioGroup, int checkedId, int checkedFragemtIndex) {
		// The create tab keeps the current page: check its tab again and offer the create screens.
		mTabAdapter.setSelectFragmentIndex(mTabAdapter.getCurrentTab());
		// The three classes match the three dialog labels by position, so the click's which
		// indexes straight into targets; for example, picking the second label starts
		// SuperCreateNoticePager.
		final Class<?>[] targets = { SuperCreateCoursePager.class, SuperCreateNoticePager.class,
				SuperCreateMobileTaskPager.class };
		String[] items = { getString(R.string.admin_create_course), getString(R.string.admin_create_notice),
				getString(R.string.admin_create_mobiletask) };
		new AlertDialog.Builder(this).setTitle(R.string.admin_tab_create)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MPSSuperPager.this, targets[which]));
						overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
					}
				}).setNegativeButton(ralrano.core.R.string.dialog_btn_cancel, null).show();
	}
}
