/*
 * Shows a pull-to-refresh list of plan-type notification task records that the user can filter,
 * page through, open or delete. onActivityCreated runs initViews to wire the views and listeners,
 * then getRecordDatas loads the first page. A pull-down refresh, a successful delete or a pending
 * refresh flag replaces the list by calling getRecordDatas again, while reaching the last row
 * follows mNextUrl through loadMoreDatas and appends to the same list. The filter fields are sent
 * to a filter screen, read back in onActivityResult and turned into query parameters. Tapping a
 * row opens a detail screen chosen by child_type, but rows that are still transcoding or scheduled
 * are queried again first.
 */
package com.ralrano.model.admin.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.MPSSuperRecordAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSSuperHistoryFragment extends Fragment implements View.OnClickListener, OnTaskRefreshListener
{
	public static final String TAG = MPSSuperHistoryFragment.class.getSimpleName();

	/**
	 * Static proxy shared by every instance; initViews registers this fragment and onDestroy calls
	 * removeAllListeners on it, so onTaskRefresh only reaches fragments registered at that time.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);
	/**
	 * Derived only by checkRecordStatus from the integer "status" of a record or of a status
	 * response.
	 */
	private enum RecordStatus{
		Published, Finished,Transcoding,Untime,Error,//状态
	}
	private PullToRefreshListView mPullToRefreshList;
	private ListView mListView;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private View mMoreView;
	private View mEmptyRootView;
	private TextView  mEmptyViewDes;  
	/**
	 * The same list instance is given to mAdapter, so it is cleared and refilled in place rather
	 * than replaced, and the adapter sees each change.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private MPSSuperRecordAdapter mAdapter;
	/**
	 * Stops a second load-more from starting while one is in flight; set in the last-item listener
	 * and cleared by both loadMoreDatas callbacks and by onResume.
	 */
	private boolean mIsLoading;
	/**
	 * Holds the "next" value of the latest response; empty or the literal text "null" means there
	 * is no further page.
	 */
	private String mNextUrl;
	private TextView mChoseView;
	private ImageView mSearchIcon;
	/**
	 * 0 or 100 sends no last_days parameter, so the default of 100 applies no day limit.
	 */
	private int mLastDays = 100;
	/**
	 * Values below 2 are sent as expired; 2, the default, sends nothing.
	 */
	private int mExpired = 2;
	/**
	 * Values below 2 are sent as only_mine; 2, the default, sends nothing.
	 */
	private int mMine = 2;
	/**
	 * Each entry becomes its own child_content_type parameter in the list query.
	 */
	private JSONArray mContentArray = new JSONArray();
	/**
	 * Request code that onActivityResult matches to recognise the filter screen's result.
	 */
	public static final int RECORD_FILTER = 12;
	/**
	 * Set by onTaskRefresh and consumed in onResume, so a reload waits until the fragment is
	 * visible again.
	 */
	private boolean mShouldRefresh = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.v4_super_history_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// initViews must run here, after onCreateView, because it looks up children through
		// getView().
		initViews();
		// The first load shows the wait dialog and is not a filter result, so an empty answer
		// shows the normal empty message.
		getRecordDatas(true, false);
	}

	@Override
	public void onDestroy()
	{
		listeners.removeAllListeners();
		// Cancels outstanding requests made through this fragment's helper before the fragment is
		// destroyed.
		if (mRequestHelper != null)
		{
			mRequestHelper.cancelRequest();
		}
		super.onDestroy();
	}


	@SuppressWarnings("unchecked")
	protected void initViews()
	{
		listeners.addListener(this);
		// The helper is keyed by TAG; the dialog's cancel handler and onDestroy both cancel its
		// requests.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelable wait dialog; cancelling it also cancels the pending request, so its callbacks
		// do not run.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener()
		{

			@Override
			public void onCancel()
			{
				mRequestHelper.cancelRequest();
			}
		});
		// The empty view is inflated separately and becomes the list's empty view; the
		// set*EmptyView methods change only its text.
		mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_record_empty_view, null);
		mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
		mSearchIcon = (ImageView) getView().findViewById(R.id.search_icon);
		mChoseView = (TextView) getView().findViewById(R.id.chose);
		
		mSearchIcon.setOnClickListener(this);
		mChoseView.setOnClickListener(this);
		
		mPullToRefreshList = (PullToRefreshListView) getView().findViewById(R.id.super_has_publish_listview);
		mListView = mPullToRefreshList.getRefreshableView();
		// A cache color hint of 0 (transparent) keeps the list background from flashing a solid
		// color while scrolling.
		mListView.setCacheColorHint(0);
		mListView.setEmptyView(mEmptyRootView);
		mPullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                mPullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                
                // A pull-down reloads the first page without the dialog and not as a filter
                // result.
                getRecordDatas(false, false);
			}
		});

		mPullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{

			@Override
			public void onLastItemVisible()
			{
				boolean isNeedLoadMore = false;
				// A next-page link exists only when mNextUrl is non-empty and not the text "null".
				if (!TextUtils.isEmpty(mNextUrl) && !"null".equals(mNextUrl))
				{
					isNeedLoadMore = true;
				}
				// The footer shows only while a page is loading; with no next page and nothing
				// loading it is hidden.
				if (isNeedLoadMore && !mIsLoading)
				{
					mIsLoading = true;
					mMoreView.setVisibility(View.VISIBLE);
					loadMoreDatas();
				}
				else if (!mIsLoading)
				{
					mMoreView.setVisibility(View.GONE);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The item comes from the parent, so the position is resolved by the list's own
				// adapter, which includes the footer.
				final JSONObject itemObj = (JSONObject) parent.getItemAtPosition(position);
				String tmpNotifyId ;
				int tmpStatus ;
				
				if(itemObj != null)
				{
					tmpNotifyId = itemObj.optString("id");
					tmpStatus = itemObj.optInt("status");
					
					try
					{		
						final int recordID = itemObj.optInt("id");	
						// If child_info is absent, optJSONObject returns null and the exception is
						// caught at the end of this block, so the tap does nothing.
						final String childType = itemObj.optJSONObject("child_info").optString("child_type");
						final String detailId = tmpNotifyId;
						final int detailStatus = tmpStatus;
						// Error rows offer deletion, transcoding and scheduled rows are checked
						// again, and any other status opens the detail screen at once.
						RecordStatus recordStatus = checkRecordStatus(itemObj.optInt("status"));
						if (recordStatus == RecordStatus.Error) 
						{	
							showTaskErrorAlert(recordID);
						} 
						else if (recordStatus == RecordStatus.Transcoding || recordStatus == RecordStatus.Untime) 
						{ // 转码中或定时发布，重新查询状态
							// Stored status may be stale, so the current status is fetched before
							// deciding.
							mDialog.show();
							Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
				            {
								@Override
								public void onResponse(JSONObject response)
								{
									mDialog.dismiss();
									if(response != null)
									{
										// The detail screen opens only if the fresh status is no
										// longer Transcoding, Untime or Error, and it receives the
										// id and status taken from the list row, not from this
										// response.
										RecordStatus recordStatus = checkRecordStatus(response.optInt("status"));
										GeneralTools.dazhi("status--->"+response.optInt("status"));
										if (recordStatus == RecordStatus.Transcoding)
										{
											showTaskTranscodingAlert();
										} else if (recordStatus == RecordStatus.Untime) 
										{
											showTaskUntimeAlert();
										}else if (recordStatus == RecordStatus.Error){//有浮层不跳详情
											showTaskErrorAlert(recordID);
										}
										else 
										{
											gotoRecordDetailPager(itemObj, detailId, detailStatus, childType);
										}
									}
								}
							};
							Response.ErrorListener error = new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error)
								{
									mDialog.dismiss();
									if (error != null && error.networkResponse != null)
									{
										int statusCode = error.networkResponse.statusCode;
										// A 401 or 403 answer is treated as an expired token and
										// shows the shared alert; other failures only close the
										// dialog.
										if (statusCode == 401 || statusCode == 403)
										{
											LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
										}
									}									
								}
							};
									
							// multi=0 is sent for rows with a child type and multi=1 for rows
							// whose type is empty or "null"; the latter open the mixed detail
							// screen.
							if(!TextUtils.isEmpty(childType) && !"null".equals(childType))
							{							
								String url = AppConfig.getHostV3() + "notification/task/new/" + recordID + "/" + "?multi=0&is_plan=1";
								mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
							}
							else
							{	
								String url = AppConfig.getHostV3() + "notification/task/new/" + recordID + "/" + "?multi=1&is_plan=1";
								mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);								
							}
						}
						else
						{							
							gotoRecordDetailPager(itemObj, tmpNotifyId, tmpStatus, childType);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}					
				}					
			}			
		});
				
		mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);
		mListView.addFooterView(mMoreView, null, false);
		mAdapter = new MPSSuperRecordAdapter(getActivity(), mListDatas);
	}
	
	/**
	 * Maps 0 to Transcoding, 1 to Untime, 0x101 (257) to Error, 2 to Published, and 3 or any other
	 * value to Finished, so a status of 5 opens the detail screen directly.
	 */
	private RecordStatus checkRecordStatus(int nStatus){
		return  nStatus == 0 ? RecordStatus.Transcoding: //转码中
				nStatus == 1 ? RecordStatus.Untime:// 定时发布
				nStatus == 0x101 ? RecordStatus.Error ://Failed
				nStatus == 2 ? RecordStatus.Published :
				nStatus == 3 ? RecordStatus.Finished :
					RecordStatus.Finished;
	}
	
	/**
	 * One-button notice used when a re-checked record is still transcoding.
	 */
	private void showTaskTranscodingAlert()
	{
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.alert_title);
		builder.setMessage(ralrano.core.R.string.courseware_transcode_ongoing);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}

	/**
	 * One-button notice used when a re-checked record is still waiting for its scheduled publish.
	 */
	private void showTaskUntimeAlert()
	{
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.alert_title);
		builder.setMessage(ralrano.core.R.string.courseware_wait_publish);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
	
	/**
	 * 显示删除任务提示
	 */
	private void showTaskErrorAlert(int recordID)
	{
		// Copied to a final local so the anonymous click listener can use it.
		final int recordDeleteID = recordID;
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.alert_title);
		builder.setMessage(ralrano.core.R.string.courseware_transcode_failed);
		// The positive button deletes the record; the negative button only closes the alert.
		builder.setOnPositiveClickListener(ralrano.core.R.string.courseware_delete_btn, new MPSAlertInterface.PositiveClickListener(){
			@Override
			public void onPositiveClick(Dialog arg0) {
				deleteOneRecord(recordDeleteID);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.courseware_retain_btn, null);
		builder.create().show();
	}
	
	/*
	 * deleteOneRecord(删除记录) */
	private void deleteOneRecord(int recordID){
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				mDialog.dismiss();
				getRecordDatas(false, false);
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				mDialog.dismiss();
				if (error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}	
			}
		};
		
		String url = AppConfig.getHost() + "notification/task/delete/";
		JSONArray tmpArray = new JSONArray();
		tmpArray.put(recordID);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tasks", tmpArray);

		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success,
				error);
	}
	/**
	 * 跳转到具体的任务
	 * 
	 * @param obj
	 * @param notifyId
	 * @param status
	 * @param childType
	 */
	private void gotoRecordDetailPager(JSONObject obj, String notifyId, int status, String childType)
	{
		Intent intent = null;
		if ("course".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordCoursePager.class);
		}
		else if ("mobiletask".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordMobileTaskPager.class);
		}
		else if ("notice".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordNoticePager.class);
		}
		else if ("survey".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordSurveyPager.class);
			String surveyId = obj.optJSONObject("child_info").optString("child_content_id");
			String surveyTaskId = obj.optJSONObject("child_info").optString("child_task_id");
			intent.putExtra("survey_id", surveyId);
			intent.putExtra("survey_task_id", surveyTaskId);
		}
		else if ("newexam".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordExamPager.class);
			String examId = obj.optJSONObject("child_info").optString("child_content_id");
			intent.putExtra("exam_id", examId);
		}
		else if("lightapp".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordHtmlPager.class);
		}
		else if (TextUtils.isEmpty(childType) || "null".equals(childType))
		{
			intent = new Intent(getActivity(), SuperRecordMixedPager.class);
		}
		
		if (intent == null)
		{
			return;
		}
		intent.putExtra("detail_id", notifyId);
		intent.putExtra("detail_status", status);
		
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);		
	}

	/*
	 * getRecordDatas(获取记录) */
	private void getRecordDatas(boolean isShowDialog, final boolean isFilter)
	{
		if (mDialog.isShowing())
		{
			mDialog.dismiss();
		}
		if(isShowDialog)
		{
			mDialog.show();
		}		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// Stops the pull-to-refresh animation whether or not the response carries data.
				mPullToRefreshList.onRefreshComplete();
				if(response != null)
				{
					try
					{
						// The list is replaced, not appended. Rows of type applysystem or
						// livecourse are dropped, so three results with one livecourse row show
						// two rows.
						mListDatas.clear();
						JSONArray jsonArray = response.optJSONArray("results");
						mNextUrl = response.optString("next");
						int jsonArrayLength = jsonArray.length();

						if (jsonArrayLength != 0)
						{
							for (int i = 0; i < jsonArrayLength; i++)
							{
								JSONObject jsonObj = jsonArray.optJSONObject(i);
								String tmpChildType = jsonObj.optJSONObject("child_info").optString("child_type");
								if(!"applysystem".equals(tmpChildType) && !"livecourse".equals(tmpChildType))//不显示applysystem和livecourse类型
								{
									mListDatas.add(jsonObj);
								}
							}
							// Setting the adapter again redraws the list from the refilled data
							// and returns to the top.
							mListView.setAdapter(mAdapter);
						}
						else
						{
							mListView.setAdapter(mAdapter);
							// The empty message differs when the request came from a filter
							// result.
							if(isFilter)
							{
								setFilterSuccessEmptyView();	
							}else
							{
								setSuccessEmptyView();								
							}
						}
					} catch (Exception e)
					{

					}
				}else
				{
					// A null response shows the network error text in the empty view.
					setFailedEmptyView();
				}
					
				// Reached after the try block, so the dialog also closes when parsing throws.
				mDialog.dismiss();
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				mDialog.dismiss();
				mPullToRefreshList.onRefreshComplete();
				setFailedEmptyView();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		
		// Example with mLastDays 30, mExpired 0, mMine 2 and types ["course","notice"]: the query
		// gains &last_days=30&expired=0&child_content_type=course&child_content_type=notice.
		String urlString = "notification/task/new/?content_type=plan&order=-start_time";
		
		if(mLastDays != 0 && mLastDays != 100)
		{
			urlString = urlString + "&last_days="+mLastDays;
		}
		if(mExpired < 2)
		{
			urlString = urlString + "&expired="+mExpired;
		}
		if(mMine < 2)
		{
			urlString = urlString + "&only_mine="+mMine;
		}
		
		try 
		{
			for(int i = 0; i < mContentArray.length(); i++)
			{						
				urlString = urlString + "&child_content_type="+mContentArray.getString(i);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + urlString, AppConfig.DEFAULT_HTTP_TIMEOUT, true,
				success, error);
	}
	
	/*
	 * setSuccessEmptyView(空页面提示语) */
	private void setSuccessEmptyView()
	{
		mEmptyViewDes.setText(Html.fromHtml(getString(ralrano.core.R.string.super_record_not_data)));
	}
	
	/*
	 * setFilterSuccessEmptyView(筛选空页面提示语) */
	private void setFilterSuccessEmptyView()
	{
		mEmptyViewDes.setText(ralrano.core.R.string.super_fiter_record_faild);
	}
	
	/*
	 * setFailedEmptyView(提示获取数据失败) */
	private void setFailedEmptyView()
	{		
		mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}
	
	/*
	 * loadMoreDatas(加载更多) */
	private void loadMoreDatas()
	{
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				JSONArray jsonArray = response.optJSONArray("results");
				mNextUrl = response.optString("next");
				
				if(jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObj = jsonArray.optJSONObject(i);
						String tmpChildType = jsonObj.optJSONObject("child_info").optString("child_type");
						if(!"applysystem".equals(tmpChildType) && !"livecourse".equals(tmpChildType))
						{
							mListDatas.add(jsonObj);
						}
					}
					// The adapter is notified only when the page contained results.
					mAdapter.notifyDataSetChanged();
				}
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}				
			}
		};

		mRequestHelper.getJSONObject4Get(mNextUrl, 10000, true, success, error);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		// Resets refresh and footer state, then reloads the first page without the dialog.
		if(mShouldRefresh){
			mShouldRefresh = false;
			mPullToRefreshList.onRefreshComplete();
			mIsLoading = false;
			mMoreView.setVisibility(View.GONE);
			getRecordDatas(false, false);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		if(Activity.RESULT_OK == resultCode && RECORD_FILTER == requestCode)
		{
			// Missing extras fall back to 0 for last_days and expired and to 1 for only_mine; a
			// last_days of 0 then sends no day limit.
			mLastDays = data.getIntExtra("last_days", 0);
			mExpired = data.getIntExtra("expired", 0);
			mMine = data.getIntExtra("only_mine", 1);
			String jsString = data.getStringExtra("child_content_type");
			
			// Cleared before parsing, so clearing every type in the filter removes them, and a
			// string that fails to parse leaves no type filter.
			mContentArray = new JSONArray();
			if(!TextUtils.isEmpty(jsString))
			{
				mContentArray = new JSONArray();
				try
				{
					mContentArray = new JSONArray(jsString);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			// Shows the dialog and marks the load as a filter result, so an empty answer shows the
			// filter message.
			getRecordDatas(true, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		if(v == mSearchIcon)
		{
			// The search screen is started without a result, so it does not change this list's
			// filter.
			Intent intent = new Intent(getActivity(), SuperRecordSearchPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
		else if(v == mChoseView)
		{
			Intent intent = new Intent(getActivity(), SuperRecordFilterPager.class);
			intent.putExtra("last_days", mLastDays);
			intent.putExtra("expired", mExpired);
			intent.putExtra("only_mine", mMine);
			// Content types are sent only when some are selected; the filter screen sees none
			// otherwise.
			if(mContentArray.length() > 0)
			{
				intent.putExtra("child_content_type", mContentArray.toString());
			}
			startActivityForResult(intent, RECORD_FILTER);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}
	
	@Override
	public void onTaskRefresh()
	{
		mShouldRefresh = true;
	}
}
