/*
 * Hosts a two-page ViewPager of SBCourseFragment instances, the first built with "mIsNews" true
 * and the second with it false, under a title bar with a count badge and a left button that opens
 * the host's sliding menu. Tab clicks switch pages or start the search and collection screens. The
 * fragment assumes its activity is MPSMainPager: it reads the starting total count from it and
 * changes its sliding-menu touch mode as pages change. It adds itself to the static listeners
 * proxy in onActivityCreated, so later counts arrive through onCountChanged.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.PlanTaskManagerPagerAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SBUniversityFragment extends Fragment implements View.OnClickListener, OnCountChangeListener {

	public static final String TAG = SBUniversityFragment.class.getSimpleName();
	/**
	 * Static, so it outlives any single fragment instance; initComponents adds this fragment to
	 * it, and onDestroy calls removeAllListeners on it rather than removing only this instance.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class);

	private ImageView mTitleLeftBtn;
	private TextView mTitleLeftCount;
	private ViewPager mViewPager;
	
	private TextView mTv_search,mTv_love,mTv_news,mTv_like,mTitleText;
	private ImageView mImag_line;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing null as the parent means the view is not attached here and gets no layout params
		// from the container.
		return inflater.inflate(R.layout.v4_sb_fragment, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup runs here rather than in onCreateView because initComponents needs both getView()
		// and getActivity() to be non-null.
		initComponents();
	}

	private void initComponents() {
		listeners.addListener(this);
		mViewPager= (ViewPager) getView().findViewById(R.id.vp_sb);
		mTitleLeftBtn = (ImageView)getView().findViewById(R.id.titlebar_left_btn);
		mImag_line = (ImageView)getView().findViewById(R.id.img_line);
		mTitleLeftCount = (TextView) getView().findViewById(R.id.titlebar_left_count);
		mTv_search = (TextView)getView().findViewById(R.id.tv_search);
		mTv_love = (TextView)getView().findViewById(R.id.tv_love);
		mTv_news = (TextView)getView().findViewById(R.id.tv_new);
		mTv_like = (TextView)getView().findViewById(R.id.tv_like);
		mTitleText = (TextView)getView().findViewById(R.id.titlebar_right_btn);
		// Only the two known packages change the right title text; for any other package the
		// layout's own text stays.
		if(AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)){
			mTitleText.setText("考试");
		}else if(AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE)){
			mTitleText.setText("公开课");
		}
		mTitleLeftBtn.setOnClickListener(this);
		mTv_search.setOnClickListener(this);
		mTv_love.setOnClickListener(this);
		mTv_news.setOnClickListener(this);
		mTv_like.setOnClickListener(this);
		// The cast throws ClassCastException if the host is not MPSMainPager; with a count of 0
		// the badge is hidden.
		int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
		setCountLabel(totalCount);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// 第一页允许全屏滑出菜单，其余页面仅边缘滑出
				switch(position){
				case 0:
					 ((MPSMainPager)SBUniversityFragment.this.getActivity()).getSlidingMenu().setTouchModeAbove(1);
					break;
				default:
					 ((MPSMainPager)SBUniversityFragment.this.getActivity()).getSlidingMenu().setTouchModeAbove(0);
					break;
				}
				
				// Only positions 0 and 1 occur, because the adapter gets exactly two fragments.
				if(position == 0){
					mImag_line.setImageResource(R.drawable.v4_sb_line_left);
				}else if(position == 1){
					mImag_line.setImageResource(R.drawable.v4_sb_line_right);
				}
				
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// List order fixes page indices: index 0 is the "mIsNews" true fragment and index 1 the
		// false one, which matches onClick sending mTv_news to 0 and mTv_like to 1.
		List<Fragment> views = new ArrayList<Fragment>();
		SBCourseFragment zuijin = new SBCourseFragment();
		Bundle b = new Bundle();
		b.putBoolean("mIsNews",true);
		zuijin.setArguments(b);
		
		SBCourseFragment shoucang = new SBCourseFragment();
		Bundle b2 = new Bundle();
		b2.putBoolean("mIsNews",false);
		shoucang.setArguments(b2);
		
		views.add(zuijin);
        views.add(shoucang);
        // The adapter is built on the activity's support FragmentManager, not on this fragment's
        // child manager.
        FragmentPagerAdapter mAdapter = new PlanTaskManagerPagerAdapter(
                SBUniversityFragment.this.getActivity().getSupportFragmentManager(), views);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);
	}

	@Override
	public void onDestroy() {
		listeners.removeAllListeners();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity, so a click on any view not listed here does nothing.
		if (v == mTitleLeftBtn) { 
			if (getActivity() != null) {
				MPSMainPager mainPager = (MPSMainPager) getActivity();
				mainPager.showMenu();
			}
		}else if(v == mTv_news){
			mViewPager.setCurrentItem(0);
		}else if(v == mTv_like){
			mViewPager.setCurrentItem(1);
		}else if(v == mTv_search){
			Intent intent = new Intent(SBUniversityFragment.this.getActivity(),SBSearchMainPager.class);
			SBUniversityFragment.this.startActivity(intent);
			// The transition override is called right after startActivity so that it applies to
			// that launch.
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			        
		}else if(v == mTv_love){
			Intent intent = new Intent(SBUniversityFragment.this.getActivity(),SBCollectionPager.class);
			SBUniversityFragment.this.startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			 
		}
		
	}

	@Override
	public void onCountChanged(int count) {
		setCountLabel(count);
	}

	private void setCountLabel(int totalCount) {
		// Zero or a negative count hides the badge; for example 3 shows the text "3" and makes it
		// visible.
		if (totalCount <= 0) {
			mTitleLeftCount.setVisibility(View.GONE);
		} else {
			mTitleLeftCount.setText(totalCount + "");
			mTitleLeftCount.setVisibility(View.VISIBLE);
		}
	 
	}
 

}
