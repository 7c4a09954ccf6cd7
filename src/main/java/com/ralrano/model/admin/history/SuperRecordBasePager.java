/*
 * Shows one record's detail. onCreate builds a radio tab, an adapter and a member list for each
 * status that getFeatures returns. getRecordDetail then fetches the record, fills the header and
 * sets mExpired, and only after that loads the first page of every tab. Each first page passes its
 * count to HistoryUtils.setModelCountCallback with this screen as the HistoryStatusIf, and the
 * per-status callbacks relabel the matching tab through setTabCount. mTabs, mNextUrls, mLoading,
 * mAdapters and mTabDatas are all indexed by tab position, in getFeatures order, and scrolling to
 * the bottom pages in more members for the tab on show.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The record detail screens: the record's header, one tab per member status with its count (from
 * HistoryUtils' URLs), the members of the chosen tab, and the export of the report. Subclasses give
 * the model, the statuses and what "check details" opens.
 */
public abstract class SuperRecordBasePager extends SuperHistoryBaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, SuperHistoryHeadView.OnCheckDetailDelegate {

	private static final String TAG = SuperRecordBasePager.class.getSimpleName();

	protected String mDetailId;
	/**
	 * Comes from the opening intent and is 3 when the intent does not carry it.
	 */
	protected int mDetailStatus;
	/**
	 * Stays null until the record response arrives; check details and paging both test it.
	 */
	protected JSONObject mRecord;
	/**
	 * False until the record arrives. isExpired returns it, so it must be set before the tab URLs
	 * are built.
	 */
	private boolean mExpired;

	private int[] mFeatures;
	private RadioButton[] mTabs;
	/**
	 * Each inner list is the same list that tab's adapter was given, so clearing or appending to
	 * it and then calling notifyDataSetChanged redraws that tab.
	 */
	private List<List<JSONObject>> mTabDatas = new ArrayList<List<JSONObject>>();
	/**
	 * The next-page URL of each tab, or null when the server sent a JSON null "next", which stops
	 * paging.
	 */
	private String[] mNextUrls;
	/**
	 * True while a request for that tab is pending, so repeated scroll events and other loads do
	 * not send a second one.
	 */
	private boolean[] mLoading;
	private SuperHistoryTabAdapter[] mAdapters;
	/**
	 * Set by onCheckedChanged; the scroll listener pages this tab only.
	 */
	private int mCurrentTab;

	private SuperHistoryHeadView mHeadView;
	private ListView mListView;
	private TextView mEmptyView;
	private View mBackView;
	private View mExportView;

	/** One of HistoryUtils.Model. */
	protected abstract int getModel();

	/** The HistoryUtils.Feature of each tab, in order. */
	protected abstract int[] getFeatures();

	/**
	 * The header layout that setHeadViewConfig receives together with the record's name, dates and
	 * creator.
	 */
	protected abstract SuperHistoryHeadView.TypeConfig getHeadType();

	/** Whether the header offers "check details" (doCheckDetail) for this type. */
	protected boolean hasCheckDetail() {
		// With the default false the check button is hidden, so the empty doCheckDetail is never
		// reached from the header.
		return false;
	}

	@Override
	public void doCheckDetail() {
	}

	/** "Check details" of a course or notice: the published sections, with "send again". */
	protected void showSectionsDetail() {
		// Does nothing before the record loads; a record without "content" sends a null extra.
		if (mRecord != null) {
			JSONObject content = mRecord.optJSONObject("content");
			Intent intent = new Intent(this, SuperActivityCourseNoticeDetail.class);
			intent.putExtra("course_detail_json", content == null ? null : content.toString());
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_record_pager);
		mDetailId = getIntent().getStringExtra(HistoryUtils.DETAIL_ID);
		mDetailStatus = getIntent().getIntExtra(HistoryUtils.DETAIL_STATUS, 3);
		// Must run before anything below uses mRequestHelper or mDialog, and getRecordDetail at
		// the end needs both.
		initHttpRequestHelper();

		mBackView = findViewById(R.id.titlebar_left_btn);
		mExportView = findViewById(R.id.super_record_export);
		mHeadView = (SuperHistoryHeadView) findViewById(R.id.super_record_head);
		mListView = (ListView) findViewById(R.id.super_record_list);
		mEmptyView = (TextView) findViewById(R.id.super_record_empty);
		mListView.setEmptyView(mEmptyView);
		mBackView.setOnClickListener(this);
		mExportView.setOnClickListener(this);
		mHeadView.setOnCheckDetailDelegate(this);
		mHeadView.setCheckBtnVisibility(hasCheckDetail() ? View.VISIBLE : View.GONE);

		mFeatures = getFeatures();
		// Every per-tab array is sized n. getFeatures must return at least one feature, because
		// mTabs[0] is checked below.
		int n = mFeatures.length;
		mTabs = new RadioButton[n];
		mNextUrls = new String[n];
		mLoading = new boolean[n];
		mAdapters = new SuperHistoryTabAdapter[n];
		RadioGroup tabGroup = (RadioGroup) findViewById(R.id.super_record_tabs);
		for (int i = 0; i < n; i++) {
			mTabDatas.add(new ArrayList<JSONObject>());
			mAdapters[i] = new SuperHistoryTabAdapter(this, mTabDatas.get(i), getModel(), mFeatures[i]);
			mTabs[i] = (RadioButton) getLayoutInflater().inflate(R.layout.v4_super_record_tab, tabGroup, false);
			// Inflated tabs have no id of their own; a unique id lets onCheckedChanged map
			// checkedId back to a tab index.
			mTabs[i].setId(View.generateViewId());
			// Each tab reads "Title(0)" until its first page reports a count.
			setTabCount(mFeatures[i], 0);
			tabGroup.addView(mTabs[i]);
		}
		tabGroup.setOnCheckedChangeListener(this);
		// The listener is registered first so this check runs onCheckedChanged, which gives tab 0
		// its adapter and empty text.
		tabGroup.check(mTabs[0].getId());

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Fires once the last item is visible. For example, first 10, visible 10 and total
				// 20 give 20 >= 20. loadTab then drops the call if there is no next page or a load
				// is already pending.
				if (total > 0 && first + visible >= total) {
					loadTab(mCurrentTab, true);
				}
			}
		});
		// Runs last, after the views and tabs it fills exist.
		getRecordDetail();
	}

	@Override
	public void initHttpRequestHelper() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels this helper's pending requests.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
	}

	@Override
	public String getDetailId() {
		return mDetailId;
	}

	@Override
	public boolean isExpired() {
		return mExpired;
	}

	/** The record itself: header texts and expiry, then the members of every tab. */
	private void getRecordDetail() {
		mDialog.show();
		// Only the mixed model asks for multi=1.
		String multi = getModel() == HistoryUtils.Model.MIXED ? "1" : "0";
		String url = AppConfig.getHostV3() + "notification/task/new/" + mDetailId + "/?multi=" + multi + "&is_plan=1";
		mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A null response dismisses the dialog but leaves the header blank and no tab
				// loaded.
				if (response == null) {
					return;
				}
				mRecord = response;
				mExpired = response.optBoolean("expired");
				mHeadView.setHeadViewConfig(getHeadType(), response.optString("name"),
						GKUtils.getFormatDate(SuperRecordBasePager.this, response.optString("start_time")),
						response.optString("creater"),
						GKUtils.getFormatDate(SuperRecordBasePager.this, response.optString("end_time")));
				// Loads every tab, not just the visible one, so every tab label gets its count.
				for (int i = 0; i < mFeatures.length; i++) {
					loadTab(i, false);
				}
			}
		}, new ErrorListener());
	}

	/** The first page of a tab (with its count), or its next page when more is true. */
	private void loadTab(final int index, final boolean more) {
		// Paging uses the URL saved from the last response; a first page asks HistoryUtils, which
		// reads getDetailId and isExpired from this screen.
		final String url = more ? mNextUrls[index]
				: HistoryUtils.getInstance().getHttpUrl(getModel(), mFeatures[index], this);
		// Stops when there is no next page (null or the text "null"), when this tab already has a
		// request pending, or when paging before the record exists.
		if (url == null || "null".equals(url) || mLoading[index] || (more && mRecord == null)) {
			return;
		}
		mLoading[index] = true;
		mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Cleared on both success and failure so the tab can load again.
				mLoading[index] = false;
				if (response == null) {
					return;
				}
				List<JSONObject> datas = mTabDatas.get(index);
				// A first page replaces the list and reports its count; a next page only appends.
				if (!more) {
					datas.clear();
					HistoryUtils.getInstance().setModelCountCallback(response.optInt("count"), getModel(),
							mFeatures[index], SuperRecordBasePager.this);
				}
				JSONArray results = response.optJSONArray("results");
				for (int i = 0; results != null && i < results.length(); i++) {
					datas.add(results.optJSONObject(i));
				}
				mNextUrls[index] = response.isNull("next") ? null : response.optString("next");
				mAdapters[index].notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mLoading[index] = false;
			}
		});
	}

	/**
	 * Relabels every tab whose feature matches and ignores features this screen lacks. For
	 * example, FINISH with 12 gives "<finish title>(12)".
	 */
	private void setTabCount(int feature, int count) {
		for (int i = 0; i < mFeatures.length; i++) {
			if (mFeatures[i] == feature) {
				mTabs[i].setText(getString(featureTitle(feature)) + "(" + count + ")");
			}
		}
	}

	/**
	 * UNPASS and any feature not listed fall to the default and get the unpass title.
	 */
	private static int featureTitle(int feature) {
		switch (feature) {
			case HistoryUtils.Feature.FINISH: return R.string.admin_status_finish;
			case HistoryUtils.Feature.EXPIRE: return R.string.admin_status_expire;
			case HistoryUtils.Feature.UNFINISH: return R.string.admin_status_unfinish;
			case HistoryUtils.Feature.UNFETCH: return R.string.admin_status_unfetch;
			case HistoryUtils.Feature.ONGOING: return R.string.admin_status_ongoing;
			case HistoryUtils.Feature.UNSTART: return R.string.admin_status_unstart;
			case HistoryUtils.Feature.HASREAD: return R.string.admin_status_hasread;
			case HistoryUtils.Feature.UNREAD: return R.string.admin_status_unread;
			case HistoryUtils.Feature.SUBMIT: return R.string.admin_status_submit;
			case HistoryUtils.Feature.UNSUBMIT: return R.string.admin_status_unsubmit;
			case HistoryUtils.Feature.PASSED: return R.string.admin_status_passed;
			default: return R.string.admin_status_unpass;
		}
	}

	/**
	 * Finds the checked tab, shows its empty text and swaps in its adapter. The list keeps the
	 * rows that tab has loaded so far.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < mTabs.length; i++) {
			if (mTabs[i].getId() == checkedId) {
				mCurrentTab = i;
				HistoryUtils.getInstance().setEmptyViewText(mEmptyView, getModel(), mFeatures[i]);
				mListView.setAdapter(mAdapters[i]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back closes with the reverse of the opening animation; export hands the record id to
		// exportReport.
		if (v == mBackView) {
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mExportView) {
			exportReport(mDetailId);
		}
	}

	/** 401/403 bring the expired-login alert; other failures leave the screen as it is. */
	protected class ErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Dismisses the shared wait dialog, so any request that showed it can use this
			// listener, including the survey answers request.
			mDialog.dismiss();
			if (error != null && error.networkResponse != null) {
				int statusCode = error.networkResponse.statusCode;
				if (statusCode == 401 || statusCode == 403) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordBasePager.this);
				}
			}
		}
	}

	/**
	 * Each count callback forwards to setTabCount with its own feature; for a feature this screen
	 * has no tab for, nothing changes.
	 */
	@Override
	public void finishCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.FINISH, count);
	}

	@Override
	public void unFinishCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.UNFINISH, count);
	}

	@Override
	public void unFetchCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.UNFETCH, count);
	}

	@Override
	public void expireCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.EXPIRE, count);
	}

	@Override
	public void onGoingCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.ONGOING, count);
	}

	@Override
	public void unStartCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.UNSTART, count);
	}

	@Override
	public void hasReadCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.HASREAD, count);
	}

	@Override
	public void unReadCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.UNREAD, count);
	}

	@Override
	public void submitCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.SUBMIT, count);
	}

	@Override
	public void unSubmitCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.UNSUBMIT, count);
	}

	@Override
	public void passedCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.PASSED, count);
	}

	@Override
	public void unPassCountCallback(int count) {
		setTabCount(HistoryUtils.Feature.UNPASS, count);
	}
}
