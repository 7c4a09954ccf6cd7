/*
 * Drives a tab bar made of a RadioGroup, showing for each checked button the Fragment at the same
 * index inside a container view. The constructor checks the first button, adds the first fragment
 * and then registers itself as the group's listener. onCheckedChanged maps the checked button to
 * its index and applies permission flags read from Preferences; it then either switches fragments
 * or checks the previous button again and shows a toast. mCurrentTabIndex is the shared state:
 * transactions read it to pick the slide direction, and showTabFragment updates it after each
 * switch. Button index i and fragment index i must refer to the same tab.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

import ralrano.core.R;

import java.util.List;

public class TabhostFragmentAdapter implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
	/**
	 * fragments表示每个页面上的Fragment<br/>
	 * fragmentContentId Fragment的容器ID号<br/>
	 * mRadioGroup标签栏<br/>
	 */
	
	
	private List<Fragment> mFragments;
	private FragmentActivity mFragmentAct;
	private int mFragmentContentId;
	private RadioGroup mRadioGroup;
	/**
	 * Starts at 0, matching the first fragment the constructor adds; only showTabFragment changes
	 * it.
	 */
	private int mCurrentTabIndex;
	
	
	private final boolean mIsVersion4_3 = false;
	
	
	
	private OnTabCheckChangedListener mTabCheckChangedListener;
	
	private OnExtraTabCheckedListener mExtraTabCheckedListener;

	public interface OnExtraTabCheckedListener{
		public void onExtraTabChecked(RadioGroup radioGroup, int checkedId, int checkedFragemtIndex);
	}
	
	/**
	 * 切换标签栏中的tab时的回调事件接口
	 * */
	public interface OnTabCheckChangedListener {
		/**
		 * 标签栏中的tab切换时调用的方法
		 * @param radioGroup 标签栏中的tab
		 * @param checkedId 选中的tabId
		 * */
		public void onTabCheckChanged(RadioGroup radioGroup, int checkedId, int checkedFragemtIndex);
	}

	/**
	 * @param fragmentActivity
	 *            默认Fragment的父Activity
	 * @param fragments
	 *            tab分别对应的Fragment列表
	 * @param fragmentContentId
	 *            Fragment容器Id
	 * @param radioGroup
	 *            标签栏
	 * */
	public TabhostFragmentAdapter(FragmentActivity fragmentActivity,
			List<Fragment> fragments, int fragmentContentId,
			RadioGroup radioGroup) {
		mFragments = fragments;
		mRadioGroup = radioGroup;
		mFragmentAct = fragmentActivity;
		mFragmentContentId = fragmentContentId;
		// 默认显示第一页
		((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
		// Adds the first fragment without a custom animation, because no switch is happening yet.
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();

		// Registered last, so checking the first button above does not run onCheckedChanged.
		mRadioGroup.setOnCheckedChangeListener(this);
	}
	
	public void setTabCheckChangedListener(OnTabCheckChangedListener tabCheckChangedListener) {
		mTabCheckChangedListener = tabCheckChangedListener;
	}
	
	public void setExtraTabCheckedListener(OnExtraTabCheckedListener mExtraTabCheckedListener) {
		this.mExtraTabCheckedListener = mExtraTabCheckedListener;
	}

	/**
	 * Checking a button runs onCheckedChanged, so the same permission checks apply and a refused
	 * tab snaps back to the current one.
	 */
	public void setSelectFragmentIndex(int index) {

		((RadioButton) mRadioGroup.getChildAt(index)).setChecked(true);
	}


	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		
		// The child at index 2 is tested on every pass, so when it is the checked button it is
		// handled on the first pass; it never switches fragments and only notifies the listeners
		// with index 2 when creat_permisson is true.
		for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
			if (mRadioGroup.getChildAt(2).getId() == checkedId) {
				if (Preferences.getBoolean("creat_permisson", false)) {
					if (mTabCheckChangedListener != null) {
						mTabCheckChangedListener.onTabCheckChanged(radioGroup, checkedId, 2);
					}
					if (mExtraTabCheckedListener != null) {
						mExtraTabCheckedListener.onExtraTabChecked(radioGroup, checkedId, 2);
					}
				} else {
					
					
					// Without the permission the current button is checked again, which moves the
					// group back, and a toast explains the refusal.
					RadioButton currentCheckedTab = (RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex);
					currentCheckedTab.setChecked(true);
					Toast.makeText(mFragmentAct, R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
				}
				break;
			} else if (mRadioGroup.getChildAt(i).getId() == checkedId) {
				// Tab 1 needs check_repord_permisson; a refusal unchecks it, checks the current
				// tab again and ends the loop.
				if(i == 1){
					if(!Preferences.getBoolean("check_repord_permisson", false)){
						RadioButton checkedRadioButton = (RadioButton) mRadioGroup.getChildAt(i);
						checkedRadioButton.setChecked(false);
						
						RadioButton currentCheckedTab = (RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex);
						currentCheckedTab.setChecked(true);
						Toast.makeText(mFragmentAct, R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
						break;
					}
				}
				// 成员权限和班级权限都没有时才禁止切换
				if (i == 3 && !Preferences.getBoolean("check_member_permisson", false) 
						&& !Preferences.getBoolean("check_group_permisson", false)) {
					// Tab 3 is refused only when both the member and group flags are false.
					RadioButton checkedRadioButton = (RadioButton) mRadioGroup.getChildAt(i);
					checkedRadioButton.setChecked(false);
					
					RadioButton currentCheckedTab = (RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex);
					currentCheckedTab.setChecked(true);
					Toast.makeText(mFragmentAct, R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
					break;
				}  else if (i == 4 && !Preferences.getBoolean("check_material_permisson", false)) {
					RadioButton checkedRadioButton = (RadioButton) mRadioGroup.getChildAt(i);
					checkedRadioButton.setChecked(false);
					
					RadioButton currentCheckedTab = (RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex);
					currentCheckedTab.setChecked(true);
					Toast.makeText(mFragmentAct, R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Checking the current tab again reaches this point with i equal to
				// mCurrentTabIndex, so no transaction is made and only the listener below runs.
				if (i != mCurrentTabIndex) {
					Fragment fragment = mFragments.get(i);
					// Obtained before showTabFragment updates mCurrentTabIndex, so the direction
					// compares the target with the old tab; e.g. going from tab 0 to tab 3 slides
					// right-in and left-out.
					FragmentTransaction ft = obtainFragmentTransaction(i);

					// The old fragment's onPause and the target's onResume are called directly; a
					// target that is not yet added is added to the container instead.
					getCurrentFragment().onPause(); // 暂停当前tab
					if (fragment.isAdded()) {
						fragment.onResume(); // 启动目标tab的onResume()
					} else {
						ft.add(mFragmentContentId, fragment);
					}
					showTabFragment(i);
					ft.commit();
				}

				// 如果设置了切换tab额外功能功能接口
				if (mTabCheckChangedListener != null) {
					mTabCheckChangedListener.onTabCheckChanged(radioGroup, checkedId, i);
				}
				
				
				break;
			}

		}
	}
	
	
	/**
	 * 切换tab
	 * 
	 * @param idx
	 */
	private void showTabFragment(int idx) {
		// Each fragment gets its own committed transaction that shows the target and hides the
		// rest, and each animates by comparing idx with the still-old mCurrentTabIndex.
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);

			FragmentTransaction ft = obtainFragmentTransaction(idx);

			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}
		// !!!记录当前选项卡索引
		mCurrentTabIndex = idx;
	}

	/**
	 * 获取一个带动画的FragmentTransaction
	 * 
	 * @param index
	 * @return
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		// A higher index than the current tab slides in from the right, and an equal or lower one
		// from the left; e.g. current 3 and target 1 use left-in and right-out.
		FragmentTransaction ft = mFragmentAct.getSupportFragmentManager()
				.beginTransaction();
		// 设置切换动画
		if (index > mCurrentTabIndex) {
			ft.setCustomAnimations(com.gikoomlp.phone.fornet.R.anim.v4_anim_right_in_3s,
					com.gikoomlp.phone.fornet.R.anim.v4_anim_left_out_3s);
		} else {
			ft.setCustomAnimations(com.gikoomlp.phone.fornet.R.anim.v4_anim_left_in_3s,
					com.gikoomlp.phone.fornet.R.anim.v4_anim_right_out_3s);
		}
		return ft;
	}

	/**
	 * 获取当前选中的索引
	 */
	public int getCurrentTab() {
		return mCurrentTabIndex;
	}

	/**
	 * 获取当前选中的Fragment
	 */
	public Fragment getCurrentFragment() {
		// Indexes the fragment list with the tab index, which is why button order and fragment
		// order must match.
		return mFragments.get(mCurrentTabIndex);
	}


	@Override
	public void onClick(View view) {
		// Only logs, and only when the view is the button at index 1.
		if (mRadioGroup.getChildAt(1) == view) {
			GeneralTools.dazhi("onClick事件");
		}
	}
}
