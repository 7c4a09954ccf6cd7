/*
 * Hosts one news fragment: a variant fragment when the app package equals the ZIZHU package, and
 * the standard one otherwise. On a fresh start it can jump straight to a news detail screen chosen
 * by intent extras. While the variant fragment's mIsShow flag is set, back returns it to its list;
 * otherwise back closes the activity with an exit animation.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.news.MPSNewsZizhuFragment;
import com.ralrano.oem.controller.AppConfig;

import java.util.List;

public class MPSNewsPager extends BaseActivity{
	
	/**
	 * These are the intent extra keys that onCreate reads to decide whether to open a detail
	 * screen, and which one.
	 */
	public static final String OPEN_DETAIL = "open_detail";
	public static final String OPEN_NEWS_ID = "open_news_id";
	public static final String OPEN_NEWS_COMMENT_COUNT = "open_news_comment_count";

	private MPSNewsFragment mNewsFragment = null;
	private MPSNewsZizhuFragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_pager);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Fragments restored after recreation are removed first, so the container holds only the
		// newly added fragment.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null && fragments.size() > 0) {
			for (Fragment fragment : fragments) {
				ft.remove(fragment);
			}
		}
		if(AppConfig.getPackage().equals(AppConfig.ZIZHU_PACKAGE)){
			mFragment = (MPSNewsZizhuFragment) Fragment.instantiate(this,
					MPSNewsZizhuFragment.class.getCanonicalName());
			ft.add(R.id.tab_task_content_container, mFragment);
		}else{
			mNewsFragment = (MPSNewsFragment) Fragment.instantiate(this,
					MPSNewsFragment.class.getCanonicalName());
			ft.add(R.id.tab_task_content_container, mNewsFragment);
		}
		// Commits even if state was already saved, accepting that the change may be lost.
		ft.commitAllowingStateLoss();
		boolean shouldOpenDetail = getIntent().getBooleanExtra(OPEN_DETAIL, false);
		// The null check opens the detail only on first creation, not again when the activity is
		// recreated, e.g. on rotation.
		if (shouldOpenDetail && savedInstanceState == null) {
			// Both values default to 0 when the extras are absent.
			int newsId = getIntent().getIntExtra(OPEN_NEWS_ID, 0);
			int newsCommentCount = getIntent().getIntExtra(OPEN_NEWS_COMMENT_COUNT, 0);
			Intent intent = new Intent(this, MPSNewsDetailPager.class);

			Bundle bundle = new Bundle();
			bundle.putInt("news_id", newsId);
			bundle.putInt("news_comment_count", newsCommentCount);
			intent.putExtras(bundle);

			startActivity(intent);
		}
	}

	@Override
	public boolean isUseGestureView() {
		return false;
	}
	
	@Override
    public void onBackPressed() {
		if(AppConfig.getPackage().equals(AppConfig.ZIZHU_PACKAGE)){
			// mFragment is set only in the ZIZHU branch of onCreate, and this branch uses the same
			// package check.
			if(mFragment.mIsShow){
				mFragment.backTolist();
			}else{
				finishActivity();
			}
		}else{
			finishActivity();
		}
    }

    public void finishActivity() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
				R.anim.v4_anim_right_out_3s);
    }

}
