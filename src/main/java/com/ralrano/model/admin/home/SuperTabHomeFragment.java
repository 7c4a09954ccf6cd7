/*
 * Shows an admin dashboard of three charts in a swipeable pager (task progress as a donut, member
 * activity as a liveness chart, and an area chart) and lets the user share the dashboard. Setup
 * runs in onActivityCreated: views and the request helper are built first, then the share model,
 * then one dashboard request whose response fills all three pages. Pressing share sends a second
 * request with share=1, builds a share link from the returned key, and opens a share dialog. A 401
 * or 403 on either request shows the token-expired alert instead of any other feedback.
 */
package com.ralrano.model.admin.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.graph.GraphAreaChart;
import com.ralrano.graph.GraphDountChart;
import com.ralrano.graph.GraphLivenessChart;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.math.BigDecimal;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SuperTabHomeFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperTabHomeFragment.class.getSimpleName();

	/**
	 * Title and info icon above the pager; the page-change listener keeps them in step with the
	 * page shown.
	 */
	private TextView mGraphName;
	private ImageView mGraphIcon;
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;

	private ImageView mBack;
	private ImageButton mShareIbt;
	/**
	 * Obtained with TAG, so the wait dialog's cancel can call cancelRequest on this same helper.
	 */
	private VolleyRequestHelper mRequestHelper;
	
	private GraphPagerAdapter mGraphAdapter;
	/**
	 * The three chart pages are inflated once and kept, so the response handlers can fill them
	 * later by findViewById.
	 */
	private View mDountView;
	private View mLivenessView;
	private View mGeiView;

	/**
	 * Shown only while a share request runs; every path of both share callbacks dismisses it
	 * first.
	 */
	private MPSWaitDialog mDialog;
	
	private ReportParams reportParams;
	/**
	 * Holds the share title and description from initShare; doChartShare adds the link and app id
	 * before opening the dialog.
	 */
	private ShareModel mModel;
	private SharedDialog shareDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_tab_home_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initViews must come before getChartDatas, because the response handlers write into views
		// that initViews inflates and the request is sent through the helper that initViews
		// creates.
		initViews();
		initShare();
		getChartDatas();
	}

	private void initShare() {
		mModel = new ShareModel();
		mModel.setTitle(getString(ralrano.core.R.string.share_platform_running));
		mModel.setDescription(getString(ralrano.core.R.string.share_platform_running_des));
	}
	
	protected void initViews() {

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending request, so the share callbacks then do
		// not run.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mBack = (ImageView) getView().findViewById(R.id.title_back);
		mShareIbt = (ImageButton) getView().findViewById(R.id.share_ibt);

		mGraphName = (TextView) getView().findViewById(R.id.graph_name);
		mGraphIcon = (ImageView) getView().findViewById(R.id.graph_icon);

		mBack.setOnClickListener(this);
		mShareIbt.setOnClickListener(this);
		mGraphIcon.setOnClickListener(this);

		mViewPager = (ViewPager) getView().findViewById(ralrano.core.R.id.view_pager);
		// A limit of 3 covers all three pages, so the pager keeps every chart view attached once
		// it has been filled.
		mViewPager.setOffscreenPageLimit(3);

		mDountView = getActivity().getLayoutInflater().inflate(R.layout.v4_graph_chart_dount, null);
		mLivenessView = getActivity().getLayoutInflater().inflate(R.layout.v4_graph_chart_liveness, null);
		mGeiView = getActivity().getLayoutInflater().inflate(R.layout.v4_graph_chart_area, null);

		// Array order fixes the page index: 0 is the donut, 1 is liveness, 2 is the area chart;
		// the page-change switch and getCount depend on this order.
		View views[] = { mDountView, mLivenessView, mGeiView};
		mGraphAdapter = new GraphPagerAdapter(views);
		mViewPager.setAdapter(mGraphAdapter);

		mIndicator = (CirclePageIndicator) getView().findViewById(R.id.pager_indicator);
		mIndicator.setViewPager(mViewPager, 0);

		mGraphName.setText(ralrano.core.R.string.home_task_completed_rate);
		mGraphIcon.setVisibility(View.GONE);
		
		// Registered through the indicator after setViewPager, which lets it receive the pager's
		// page-change events.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg) {
				// Indexes 1 and 2 both change the title; only page 2 shows the info icon that
				// opens the explanation dialog.
				if (arg == 0) {
					mGraphName.setText(ralrano.core.R.string.home_task_completed_rate);
					mGraphIcon.setVisibility(View.GONE);
				} else if (arg == 1) {
					mGraphName.setText(ralrano.core.R.string.home_member_active_rate);
					mGraphIcon.setVisibility(View.GONE);
				} else if (arg == 2) {
					mGraphName.setText(ralrano.core.R.string.home_member_gei);
					mGraphIcon.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the three fields that initViews attached this
		// listener to.
		if (v == mBack) {
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			
		} else if (v == mShareIbt) {
			doChartShare();
			
		} else if (v == mGraphIcon) {
			showWhatGei();
			
		}
	}

	/**
	 * Builds the explanation dialog: two string sections, each coloured from its start up to and
	 * including its first '?'.
	 */
	private void showWhatGei() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.what_tei_dialog, null);
		TextView content = (TextView) view.findViewById(R.id.content);
		SpannableStringBuilder style = new SpannableStringBuilder();
		String geiSection1 = getString(ralrano.core.R.string.super_gei_content1);
		String geiSection2 = getString(ralrano.core.R.string.super_gei_content2);
		int start = 0;
		// If a section has no '?', indexOf gives -1 and end equals start, so that section's
		// coloured span is empty.
		int end = geiSection1.indexOf("?") + 1;
		style.append(geiSection1);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The second span's offsets are shifted by the first section's length, because both
		// sections share one builder.
		start = geiSection1.length();
		end = geiSection1.length() + geiSection2.indexOf("?") + 1;
		style.append(geiSection2);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setText(style);

		MPSCustom1BDialog.Builder b = new MPSCustom1BDialog.Builder(
				getActivity());
		b.setTitle(ralrano.core.R.string.gei_dialog_title);
		b.setCustomView(view);
		b.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_know,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		b.create().show();
	}

	/**
	 * Share requires the server to return a key; an empty key closes the wait dialog and nothing
	 * else happens.
	 */
	private void doChartShare() {
		
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject obj) {
				mDialog.dismiss();
				if (obj != null) {
					String key = obj.optJSONObject("detail").optString("key");
					if(!GeneralTools.isEmpty(key)){
						
						String name = Preferences.getString("company_name", "");
						String host = AppConfig.getHost();
						// Keeps everything before "api/v1" in the configured host, then appends
						// the share page path and the query string.
						host = host.substring(0, host.indexOf("api/v1"));
						host = host +"wechat/share/user-share.html?";
						// The company name is URL-encoded because it can contain spaces or
						// non-ASCII text; the key is appended as received.
						host = host + "name="+Uri.encode(name);
						host = host + "&key="+key;
						
						mModel.setShareLink(host);
						mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));
						
						shareDialog = new SharedDialog(getActivity(), mModel,reportParams,"platform_running",null);
						// Report sharing is switched off on this dialog instance before it is
						// shown.
						shareDialog.SHARE_REPORT_ENABLE = false;
						shareDialog.show();
					}
				} else {
					GeneralTools.showToast(getActivity(), ralrano.core.R.string.get_data_fail);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 means the session is no longer valid, so the token-expired alert
				// replaces the generic failure toast; every other error, including one with no
				// network response, shows the toast.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == HttpStatus.SC_UNAUTHORIZED
							|| statusCode == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
						return;
					}
				}
				GeneralTools.showToast(getActivity(), ralrano.core.R.string.get_data_fail);
			}
		};
		String url = AppConfig.getHostV3() +"statistic/dashboard/?share=1";
		mRequestHelper.getJSONObject4Get(url,
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Loads the data for all three charts in one request; unlike share, failures other than
	 * 401/403 give no message, and no wait dialog is shown.
	 */
	private void getChartDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					// Each chart method catches its own exceptions, so a malformed section stops
					// only that chart and the later ones still run.
					showDountChart(obj);
					showLivenessChart(obj);
					showGeiChart(obj);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == HttpStatus.SC_UNAUTHORIZED
							|| statusCode == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
			}
		};
		
		String url = AppConfig.getHostV3()+"statistic/dashboard/";
		mRequestHelper.getJSONObject4Get(url,AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	@SuppressLint("WrongViewCast")
	private void showDountChart(JSONObject obj) {
		
		try {
			JSONObject json = obj.optJSONObject("detail").optJSONObject("progress");
			if(json != null){
				
				// optDouble gives NaN for a missing key, so one missing count makes the total and
				// every share NaN.
				double finished = json.optDouble("finished");
				double underway = json.optDouble("underway");
				double initial = json.optDouble("initial");
				double expired = json.optDouble("expired");
				
				double total = finished+underway+initial+expired;
				// A zero total divides by 1 so that every share is 0 and the empty tips below show.
				double divisor = total == 0 ? 1 : total;
				// Each share is a percentage rounded half-up to one decimal. Example: finished 3,
				// underway 1, initial 1, expired 1 gives total 6, so f1=50.0, f2=16.7, f3=16.7,
				// and f4 = 100 - 83.4 = 16.6.
				BigDecimal bigD1 = new BigDecimal((finished/divisor)*100);
				float f1 = bigD1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				BigDecimal bigD2 = new BigDecimal((underway/divisor)*100);
				float f2 = bigD2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				BigDecimal bigD3 = new BigDecimal((initial/divisor)*100);
				float f3 = bigD3.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				
				// the expired share takes the remainder so the four parts add up to 100
				BigDecimal bigD4 = new BigDecimal(total == 0 ? 0 : 100 - (f1+f2+f3));
				float f4 = bigD4.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				
				GraphDountChart dountChartView = (GraphDountChart)mDountView.findViewById(R.id.dount_chart_view);
				dountChartView.setScales(f1, f2, f3, f4);
				
				TextView dountChartValue = (TextView)mDountView.findViewById(R.id.dount_chart_value);
				// The centre label shows only the completed share.
				dountChartValue.setText(f1+"");
				
				TextView dountTextCompleted = (TextView) mDountView.findViewById(R.id.dount_completed_text);
				dountTextCompleted.setText(getString(ralrano.core.R.string.home_task_completed)+":  "+f1+"%");
				
				TextView dountTextProgress = (TextView) mDountView.findViewById(R.id.dount_inprogress_text);
				dountTextProgress.setText(getString(ralrano.core.R.string.home_task_doing)+":  "+f2+"%");
				
				TextView dountTextNotStart = (TextView) mDountView.findViewById(R.id.dount_notstart_text);
				dountTextNotStart.setText(getString(ralrano.core.R.string.home_task_unstart)+":  "+f3+"%");
				
				TextView dountTextExpired = (TextView) mDountView.findViewById(R.id.dount_expired_text);
				dountTextExpired.setText(getString(ralrano.core.R.string.home_task_expried)+":  "+f4+"%");

				TextView emptyTips = (TextView) mDountView.findViewById(R.id.dount_chart_empty_tips);
				RelativeLayout dountDesLayout = (RelativeLayout) mDountView.findViewById(R.id.dount_chart_des_layout);
				// When the total is zero, the legend is hidden and the empty tip shown instead.
				if (total == 0) {
					emptyTips.setVisibility(View.VISIBLE);
					dountDesLayout.setVisibility(View.GONE);
				} else {
					
					emptyTips.setVisibility(View.GONE);
					dountDesLayout.setVisibility(View.VISIBLE);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same scheme as the donut with three parts: inactive and active are rounded directly and
	 * engaged takes the remainder. Example: inactive 2, active 1, engaged 1 gives 50.0, 25.0,
	 * 25.0.
	 */
	private void showLivenessChart(JSONObject obj) {

		try {
			JSONObject json = obj.optJSONObject("detail").optJSONObject("engagement");
			if(json != null){
				
				double inactive = json.optDouble("inactive");
				double active = json.optDouble("active");
				double engaged = json.optDouble("engaged");
				
				double total = inactive+active+engaged;
				BigDecimal bigD1 = new BigDecimal((inactive/total)*100);
				float f1 = bigD1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				BigDecimal bigD2 = new BigDecimal((active/total)*100);
				float f2 = bigD2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				BigDecimal bigD3 = new BigDecimal(100 - (f1+f2));
				float f3 = bigD3.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				
				GraphLivenessChart livenessChartView = (GraphLivenessChart)mLivenessView.findViewById(R.id.liveness_chart_view);
				// The chart takes the engaged, active and inactive shares in that order; the int
				// casts drop the decimal, so 16.7 becomes 16.
				livenessChartView.setUserLivenessValue((int)f3, (int)f2, (int)f1);
				
				TextView dountTextCompleted = (TextView) mLivenessView.findViewById(R.id.high_liveness_text);
				dountTextCompleted.setText(getString(ralrano.core.R.string.home_active)+": "+f3+"%");
				
				TextView dountTextProgress = (TextView) mLivenessView.findViewById(R.id.middle_liveness_text);
				dountTextProgress.setText(getString(ralrano.core.R.string.home_general)+": "+f2+"%");
				
				TextView dountTextNotStart = (TextView) mLivenessView.findViewById(R.id.low_liveness_text);
				dountTextNotStart.setText(getString(ralrano.core.R.string.home_unactive)+": "+f1+"%");
				
				RelativeLayout middleDesLayout = (RelativeLayout) mLivenessView.findViewById(R.id.des_middle_liveness);
				RelativeLayout lowDesLayout = (RelativeLayout) mLivenessView.findViewById(R.id.des_low_liveness);
				
				TextView emptyTips = (TextView) mLivenessView.findViewById(R.id.liveness_empty_tips);
				// The empty tip and the hidden middle and low legend rows are chosen only when the
				// three counts sum to exactly 1.
				if (total == 1) {
					emptyTips.setVisibility(View.VISIBLE);
					middleDesLayout.setVisibility(View.GONE);
					lowDesLayout.setVisibility(View.GONE);
				} else {
					
					emptyTips.setVisibility(View.GONE);
					middleDesLayout.setVisibility(View.VISIBLE);
					lowDesLayout.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The area series comes from the "gei" array; the engagement counts are read only to set the
	 * boolean flag passed with it.
	 */
	private void showGeiChart(JSONObject obj) {
		try {
			JSONObject jsonEngage = obj.optJSONObject("detail").optJSONObject("engagement");
			JSONArray jsonGei = obj.optJSONObject("detail").optJSONArray("gei");
			double inactive = jsonEngage.optDouble("inactive");
			double active = jsonEngage.optDouble("active");
			double engaged = jsonEngage.optDouble("engaged");
			
			double total = inactive+active+engaged;
			
			GraphAreaChart areaChartView = (GraphAreaChart)mGeiView.findViewById(R.id.area_chart_view);
			// The flag is true exactly when the engagement counts sum to 1, the same test the
			// liveness chart uses for its empty state.
			if (total == 1) {
				areaChartView.setSeriesData(jsonGei,true);
			} else {
				areaChartView.setSeriesData(jsonGei,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves the fixed array of pre-inflated views; pages are added to and removed from the
	 * container but never re-inflated.
	 */
	class GraphPagerAdapter extends PagerAdapter {

		private View[] views = null;

		public GraphPagerAdapter(View[] views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			// Fixed at three to match the array built in initViews.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views[position];
			// The view is added at full width and height of the pager.
			container.addView(view, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Only detaches the view; the same instance is added again by instantiateItem when the
			// page returns.
			container.removeView((View) view);
		}

	}

}
