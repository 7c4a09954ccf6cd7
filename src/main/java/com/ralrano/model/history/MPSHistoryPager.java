/*
 * Hosts the learning-history screen. It removes any fragments the manager already holds and adds
 * one MPSHistoryFragment whose arguments set "switch_from_task". It also registers itself with a
 * static theme-listener proxy and paints the default background. The stored skin id is read and
 * passed on, but onThemeChanged always applies the default theme.
 */
package com.ralrano.model.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.utils.Preferences;

import java.util.List;

/**
 * 学习历史
 * @desc
 */
public class MPSHistoryPager extends BaseActivity implements OnThemeChangeListener{
	private FrameLayout mRootView;
	/**
	 * Static, so one proxy is shared by every instance of this activity.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(
			OnThemeChangeListener.class);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow()
				.setBackgroundDrawableResource(
						R.drawable.ic_v4_theme_default_main_bg);
		setContentView(R.layout.v4_history_pager);
		listeners.addListener(this);

		mRootView = (FrameLayout) findViewById(R.id.mps_history_content);
		FragmentTransaction tr = getSupportFragmentManager()
				.beginTransaction();
		// Fragments already present, such as ones restored after recreation, are removed so that
		// only the one added below shows. getFragments may return null.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				tr.remove(fragment);
			}
		}

        MPSHistoryFragment fragment = new MPSHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("switch_from_task",true);
        fragment.setArguments(bundle);
		tr.add(R.id.mps_history_content, fragment);
		// Unlike commit, this does not throw if the activity state has already been saved, but the
		// change may then be lost on restore.
		tr.commitAllowingStateLoss();
		// Passed to onThemeChanged, which ignores its argument.
		int skinId = Preferences.getInt("skin_id", 0);
		onThemeChanged(skinId);
	}

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// This clears every listener in the shared proxy, not only this activity.
		listeners.removeAllListeners();
	}

	@Override
	public void onThemeChanged(int theme) {
		// 当前固定使用默认主题，传入的主题值不生效
		int currentTheme = 0;
		if (currentTheme == 0) {
			mRootView
					.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
		} else if (currentTheme == 1) {
			mRootView
					.setBackgroundResource(R.drawable.ic_v4_theme_xuanzang_main_bg);
		} else if (currentTheme == 2) {
			mRootView
					.setBackgroundResource(R.drawable.ic_v4_theme_pure_main_bg);
		}
	}

}
