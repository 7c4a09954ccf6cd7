/*
 * Searches records by name. search builds the first-page URL from the trimmed keyword, load
 * fetches a page and replaces or extends the list, and scrolling to the end loads mNextUrl.
 * mLoadSeq ties each response to the search that sent it, so replies to an older search are
 * dropped. A tapped row goes to openRecord, which picks the detail screen by child_type.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.MPSSuperRecordAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Searches the published records by name; a result opens the detail screen of its type. */
public class SuperRecordSearchPager extends BaseActivity implements View.OnClickListener {

	private static final String TAG = SuperRecordSearchPager.class.getSimpleName();

	private VolleyRequestHelper mRequestHelper;
	private EditText mSearchEdit;
	private View mBackView;
	private View mSearchBtn;
	private ListView mListView;
	private TextView mEmptyView;
	/**
	 * The same list the adapter shows; load edits it and then notifies the adapter.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private MPSSuperRecordAdapter mAdapter;
	/**
	 * Null when the last response had a JSON null "next", which stops paging.
	 */
	private String mNextUrl;
	/**
	 * Set at the start of every load and cleared only by a current response. Scroll paging waits
	 * for it, but a new search does not.
	 */
	private boolean mIsLoading;
	/**
	 * Goes up by one for each new search; page loads reuse the current value.
	 */
	private int mLoadSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_record_search);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mBackView = findViewById(R.id.titlebar_left_btn);
		mSearchEdit = (EditText) findViewById(R.id.super_record_search_edit);
		mSearchBtn = findViewById(R.id.super_record_search_btn);
		mListView = (ListView) findViewById(R.id.super_record_search_list);
		mEmptyView = (TextView) findViewById(R.id.super_record_search_empty);
		mAdapter = new MPSSuperRecordAdapter(this, mListDatas);
		mListView.setAdapter(mAdapter);
		mBackView.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action runs the search and consumes the event.
				search();
				return true;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// openRecord ignores a null item.
				openRecord((JSONObject) parent.getItemAtPosition(position));
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Pages only at the end of the list, with a next URL and no load pending.
				if (total > 0 && first + visible >= total && !TextUtils.isEmpty(mNextUrl) && !mIsLoading) {
					load(mNextUrl, true);
				}
			}
		});
	}

	private void search() {
		String keyword = mSearchEdit.getText().toString().trim();
		// An empty or all-space keyword does nothing and the list keeps its rows.
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		// Plan records newest first by start_time, with the keyword URL-encoded.
		load(AppConfig.getHostV3() + "notification/task/new/?content_type=plan&order=-start_time&search="
				+ Uri.encode(keyword), false);
	}

	private void load(String url, final boolean more) {
		mIsLoading = true;
		// For example, two quick searches send seq 1 and 2. If the answer to 1 comes last, 1 != 2
		// and it is dropped. A page load keeps seq 2, so it is still accepted.
		final int seq = more ? mLoadSeq : ++mLoadSeq;
		mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A stale reply returns without touching mIsLoading, because the newer request
				// owns that flag.
				if (seq != mLoadSeq) {
					return;
				}
				mIsLoading = false;
				if (response == null) {
					return;
				}
				if (!more) {
					mListDatas.clear();
				}
				JSONArray results = response.optJSONArray("results");
				for (int i = 0; results != null && i < results.length(); i++) {
					JSONObject item = results.optJSONObject(i);
					JSONObject childInfo = item.optJSONObject("child_info");
					String childType = childInfo == null ? "" : childInfo.optString("child_type");
					// Drops rows whose child_type is applysystem or livecourse; rows without
					// child_info have an empty type and are kept.
					if (!"applysystem".equals(childType) && !"livecourse".equals(childType)) {
						mListDatas.add(item);
					}
				}
				mNextUrl = response.isNull("next") ? null : response.optString("next");
				// The empty text is set only after a reply, so nothing reads "no results" before
				// the first search.
				mEmptyView.setText(R.string.admin_search_empty);
				mListView.setEmptyView(mEmptyView);
				mAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (seq != mLoadSeq) {
					return;
				}
				mIsLoading = false;
				// On a current error the empty view shows the network message, and rows already
				// listed stay.
				mEmptyView.setText(ralrano.core.R.string.task_network_error);
				mListView.setEmptyView(mEmptyView);
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSearchPager.this);
				}
			}
		});
	}

	/** As the record list does: a record still transcoding, scheduled or failed shows its tip instead. */
	private void openRecord(JSONObject item) {
		if (item == null) {
			return;
		}
		int status = item.optInt("status");
		if (status == 0 || status == 1 || status == 257) {
			GeneralTools.showToast(this, status == 0 ? ralrano.core.R.string.admin_record_tip_transcoding
					: status == 1 ? ralrano.core.R.string.admin_record_tip_waiting
							: ralrano.core.R.string.admin_record_tip_failed);
			return;
		}
		JSONObject childInfo = item.optJSONObject("child_info");
		// A missing child_info counts as an empty type, which opens the mixed screen.
		if (childInfo == null) {
			childInfo = new JSONObject();
		}
		String childType = childInfo.optString("child_type");
		Intent intent;
		if ("course".equals(childType)) {
			intent = new Intent(this, SuperRecordCoursePager.class);
		} else if ("mobiletask".equals(childType)) {
			intent = new Intent(this, SuperRecordMobileTaskPager.class);
		} else if ("notice".equals(childType)) {
			intent = new Intent(this, SuperRecordNoticePager.class);
		} else if ("survey".equals(childType)) {
			intent = new Intent(this, SuperRecordSurveyPager.class);
			// Survey screens also get the content and task ids that their answers request reads.
			intent.putExtra(HistoryUtils.SURVEY_ID, childInfo.optString("child_content_id"));
			intent.putExtra(HistoryUtils.SURVEY_TASKID, childInfo.optString("child_task_id"));
		} else if ("newexam".equals(childType)) {
			intent = new Intent(this, SuperRecordExamPager.class);
			intent.putExtra(HistoryUtils.EXAM_ID, childInfo.optString("child_content_id"));
		} else if ("lightapp".equals(childType)) {
			intent = new Intent(this, SuperRecordHtmlPager.class);
		} else if (TextUtils.isEmpty(childType) || "null".equals(childType)) {
			intent = new Intent(this, SuperRecordMixedPager.class);
		} else {
			// Any other type opens nothing.
			return;
		}
		intent.putExtra(HistoryUtils.DETAIL_ID, item.optString("id"));
		intent.putExtra(HistoryUtils.DETAIL_STATUS, status);
		startActivity(intent);
		overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackView) {
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mSearchBtn) {
			search();
		}
	}
}
