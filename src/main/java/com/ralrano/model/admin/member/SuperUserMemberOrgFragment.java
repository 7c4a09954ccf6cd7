/*
 * Loads one level of the organization tree from the server and shows it in a list. onCreate reads
 * the parent id and virtual flag from the arguments and finds the shared root filter fragment
 * through whichever host activity is present. onActivityCreated builds the views and starts the
 * first request. A successful response refills mListDatas and records each organization's id,
 * name, virtual flag and status in the root fragment, which the adapter callbacks then read for
 * drilling down and checking. mLoading and mReloadOnResume let a load that is cut off by onPause
 * run again in onResume.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperUserMemberFilterListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperUserMemberOrgFragment extends Fragment {
	
	public static final String TAG = SuperUserMemberOrgFragment.class.getSimpleName();

	// views
	private ListView mOrgaList;
	private MPSWaitDialog mDialog;
	
	// objects
	private VolleyRequestHelper mRequestHelper;
	/**
	 * The adapter is built over this same list instance, and dealWithHttpResponse clears and
	 * refills it in place, so each notifyDataSetChanged call shows the new rows.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private SuperUserMemberFilterListAdapter mListAdapter;
	/**
	 * SuperUserMerberFilterPager父Fragment，在添加成员中有一个，在人员中也有一个
	 */
	private SuperUserMemberFilterFragment2 mRootFragment; 
	
	// variables
	
	/**
	 * 获取详情时的父节点id(即当前Id)，外面传来的,获取详情
	 */
	private String mParentId;
	/**
	 * The value -1, together with a null mParentId, marks the top level: it selects the unfiltered
	 * URL and the top-level branch of dealWithHttpResponse.
	 */
	private int mVirtual = -1;
	/** True while an organization request is pending. */
	private boolean mLoading;
	/** Set when a pending request was cancelled on pause and must run again on resume. */
	private boolean mReloadOnResume;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments both fields keep their defaults, so the fragment loads the top level.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mParentId = bundle.getString("parentId");
			mVirtual = bundle.getInt("virtual", -1);
		}
		
		// 获取父Fragment
		if(getActivity()!=null){
			if(getActivity() instanceof MPSSuperPager){
				MPSSuperTabUserFragment frg = ((MPSSuperPager)getActivity()).getUserFragment();
				if(frg != null){
					mRootFragment = frg.getOrgParentFragment();
				}
			} else if(getActivity() instanceof SuperCreateAddMemberPager){
				mRootFragment = ((SuperCreateAddMemberPager)getActivity()).getOrgParentFragment();
			} else if (getActivity() instanceof SuperUserAddMemberOrgPager) {
				mRootFragment = ((SuperUserAddMemberOrgPager)getActivity()).getOrgParentFragment();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v4_super_user_member_org_frg, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews has to run first because getOrganizationDatas uses the dialog and request
		// helper that it creates.
		initViews();
		getOrganizationDatas(true); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 页面出现时通知数据更新
		mListAdapter.notifyDataSetChanged();
		if (mReloadOnResume) {
			mReloadOnResume = false;
			getOrganizationDatas(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels this fragment's pending requests so a response does not arrive after the page
		// has left the screen; an interrupted load runs again on resume.
		if (mLoading) {
			mLoading = false;
			mReloadOnResume = true;
			mDialog.dismiss();
		}
		mRequestHelper.cancelRequest();
	}
	
	/** 初始化页面布局 */
	private void initViews() {
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, 
				new MPSWaitDialog.OnDialogCancelListener() {
			
					@Override
					public void onCancel() {
						// A cancel from the dialog clears mLoading without setting
						// mReloadOnResume, so that load is not retried on resume.
						mLoading = false;
						mRequestHelper.cancelRequest();
					}
				});
		
		mOrgaList = (ListView) this.getView().findViewById(R.id.filter_member_orga_list);
		
		// set adapter
		mListAdapter = new SuperUserMemberFilterListAdapter(getActivity(), mListDatas, mRootFragment, new SuperUserMemberFilterListAdapter.OnOrgaLayoutClickListener() {
			
			@Override
			public void onOrgaTextClick(JSONObject jsonObj) {
				//操作子节点
				if (mRootFragment != null) {
					// For example, tapping a row {id:"12", virtual:1, name:"Sales"} asks the root
					// fragment to open level (12, 1) and to add a tab labelled "Sales" for id 12.
					String parentId = jsonObj.optString("id");
					int virtual = jsonObj.optInt("virtual");
					String orgName = jsonObj.optString("name");
					mRootFragment.addMoreOrgLevel(parentId,virtual);
					
					mRootFragment.addLevelTabLabel(orgName, parentId);
				}
			}
			
			@Override
			public void onOrgaCheckboxClick(JSONObject jsonObj) {
				String orgaId = jsonObj.optString("id");
				
				// The status is read after clickPosition, so it reflects whatever that call
				// changed. A status of 2 makes this id the single checked id, and any other status
				// clears it.
				mListAdapter.clickPosition(orgaId);
				
				if (null != mRootFragment) {
					if (mRootFragment.getLevelIdStatus(orgaId) == 2) {
						mRootFragment.setCheckedIdInSingleChoiceMode(orgaId);
					} else {
						mRootFragment.setCheckedIdInSingleChoiceMode(null);
					}
				}
			}
		});
		
		mOrgaList.setAdapter(mListAdapter);
	}
	
	private void getOrganizationDatas(boolean showDialog) {
		
		// The dialog is dismissed before it may be shown again. With showDialog false, as reset
		// passes, any dialog that is showing is closed and the reload runs without one.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				
				mLoading = false;
				mDialog.dismiss();
				
				if (response != null) {
					dealWithHttpResponse(response);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				mLoading = false;
				mDialog.dismiss();
				
        		if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// Only 401 and 403 trigger the expired-token alert. Other failures just close
					// the dialog and leave the previous rows in place.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
        		}
			}
		};

		String httpUrl;
		
		// 获取当前部门下一级部门数据
		if(mParentId == null && mVirtual == -1){
			
			httpUrl = AppConfig.getHost() + "company/organization/simple/";
		}else{
			
			httpUrl = AppConfig.getHost() + "company/organization/simple/" + 
					"?parent=" + mParentId + "&virtual=" + mVirtual;
		}
		
		// mLoading is set just before the request is sent; onPause checks it to decide whether to
		// reload on resume.
		mLoading = true;
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}
	
	private void dealWithHttpResponse(JSONObject response) {
		
		try {
			int code = response.optInt("code");
			// Any nonzero code leaves the list and the adapter untouched, because the clear only
			// happens on success.
			if (code == 0) {
				
				mListDatas.clear();
				
				// 最高节点的数据添加
				if(mParentId == null && mVirtual == -1){
					
					JSONArray newJsonArr = new JSONArray();
					
					// 非单选状态下,添加 “全部公司”节点
					if (null != mRootFragment && !mRootFragment.isSingleChoiceMode()) {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("id", -100);
						jsonObj.put("virtual", 0);
						jsonObj.put("children", 0);
						jsonObj.put("name", this.getString(ralrano.core.R.string.super_all_organization));
						newJsonArr.put(jsonObj);
					}
					
					JSONArray jsonArr = response.optJSONArray("detail");
					
					if(jsonArr != null){
						
						for(int i = 0; i < jsonArr.length(); i++){
							
							JSONObject json = jsonArr.optJSONObject(i);
							int id = json.optInt("id");
							
							if (mRootFragment != null) {
								mRootFragment.addAllOrgIds(id);
								// Each top-level id is registered as a child of "-100" even in
								// single-choice mode, where that row is not listed.
								mRootFragment.addLevelChildIds("-100", id + "");
							}
							newJsonArr.put(json);
						}
					}
					
					for (int i = 0; i<newJsonArr.length(); i++) {
						
						JSONObject json = newJsonArr.optJSONObject(i);
						
						mListDatas.add(json);
						
						String id = json.optString("id");
						String name = json.optString("name");
						int virtual = json.optInt("virtual");
						
						if(mRootFragment != null){
							// Every listed top-level row, including -100, is reset to status 0
							// here. The ids already checked in the root fragment are then applied
							// again below.
							mRootFragment.changeLevelIdStatus(id, 0);
							mRootFragment.changeLevelIdVirtualStatus(id, virtual);
							mRootFragment.changeLevelIdName(id, name);
						}
					}
					
					if(mRootFragment != null){
						ArrayList<String> hasCheckedLevelIds = mRootFragment.getHasCheckedLevelId();
						if (hasCheckedLevelIds != null) {
							// For example, checked ids ["3","8","15"] give 3 and 8 status 1 and
							// give 15, the last one, status 2.
							for (int i = 0; i < hasCheckedLevelIds.size(); i++) {
								
								String levelId = hasCheckedLevelIds.get(i);
								if (i == hasCheckedLevelIds.size() - 1) {
									mRootFragment.changeLevelIdStatus(levelId, 2);
								} else {
									mRootFragment.changeLevelIdStatus(levelId, 1);
								}
							}
						}
					}
				}else {
					
					JSONArray jsonArr = response.optJSONArray("detail");
					
					if(jsonArr != null){
						
						for(int i = 0; i < jsonArr.length(); i++){
							
							JSONObject json = jsonArr.optJSONObject(i);
							
							mListDatas.add(json);
							
							String id = json.optString("id");
							String name = json.optString("name");
							int virtual = json.optInt("virtual");
							
							if(mRootFragment != null){
								mRootFragment.addLevelChildIds(mParentId, id);
								mRootFragment.changeLevelIdVirtualStatus(id, virtual);
								mRootFragment.changeLevelIdName(id, name);
								// The parent's status is read for each child. A child copies it
								// only when it is 0 or 2, and any other parent status leaves the
								// child's stored status as it was.
								int status = mRootFragment.getLevelIdStatus(mParentId);
								if (status == 0) {
									mRootFragment.changeLevelIdStatus(id, 0);
								} else if (status == 2) {
									mRootFragment.changeLevelIdStatus(id, 2);
								}
							}
						}
					}
				}

				// The adapter is notified only on code 0, after both branches have finished
				// filling the list.
				mListAdapter.notifyDataSetChanged();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新加载部门数据，不显示等待框
	 */
	public void reset() {
		// The reload uses the same mParentId and mVirtual, so it fetches the same level again.
		getOrganizationDatas(false);
	}
}
