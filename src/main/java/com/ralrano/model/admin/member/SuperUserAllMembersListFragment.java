/*
 * Shows an administrator's list of all organization members, split into four tabs (all, not
 * activated, general and active) with a count badge on each tab. getNetData follows the paged
 * "next" links until every member is gathered, DealNetDataAsynTask turns the merged results into
 * objects, and adjustNetData sorts them by the pinyin initial of real_name and refills the four
 * bucket lists. The adapter shares the adapterData list, which is refilled in place from the
 * bucket that matches filterMode. Swipe menu actions change a member's role, resend an invite or
 * delete the member through separate POST requests, and each reuses one wait dialog and one
 * request helper.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperUserAllMembersAdapter;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.AlphabetScrollBar;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.swipemenulistview.PullToRefreshSwipeListView;
import ralrano.core.swipemenulistview.SwipeMenuListView;
import ralrano.core.utils.PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the swipe menu listener for the adapter rows and as the click listener for the four tab
 * icons in the list header.
 */
public class SuperUserAllMembersListFragment extends Fragment implements
		SwipeListeners.OnSwipeMenuClickListener, View.OnClickListener {
	/**
	 * Also used as the tag for the request helper, so onDestroy and the dialog's cancel action can
	 * cancel this fragment's pending requests.
	 */
	public static final String TAG = SuperUserAllMembersListFragment.class
			.getSimpleName();
	/**
	 * Activated members whose activity_score is strictly above this value go to the active bucket.
	 * A score of 8 counts as active, while a score of 7 counts as general.
	 */
	public static final int ACTIVE_THRESHOLD = 7;
	
	/**
	 * Request code for the detail screen; a RESULT_OK coming back under this code reloads the
	 * list.
	 */
	private static final int DELETE_MEMBER_OK=1;
	
	/**
	 * The selected tab. It is kept in a field so a refresh shows the same bucket the user picked.
	 */
	private enum FILETER_MODE {
		ALL, UNACTIVE, GENERAL, ACTIVE 
	}

	/**
	 * Holds the adapterData list that was created in init, so all later changes to that list are
	 * made in place with clear and addAll.
	 */
	private SuperUserAllMembersAdapter<JSONObject> adapter;
	private ArrayList<JSONObject> adapterData;

	private PullToRefreshSwipeListView pullToRefreshSwipeListView;
	private SwipeMenuListView listView;
	private LinearLayout headView;

	private AlphabetScrollBar alphabetScrollBar;
	private TextView alphabetScrollBarIndexTv;

	private TextView allSizeTv;
	private TextView activeSizeTv;
	private TextView generalSizeTv;
	private TextView unactiveSizeTv;

	private ImageView allTypeImv;
	private ImageView activeTypeImv;
	private ImageView generalTypeImv;
	private ImageView unactiveTypeImv;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	private int currentClickItemIndex = -1;
	/**
	 * Four slots, filled in adjustNetData from the bucket sizes.
	 */
	private int[] typePostionAtList;
	
	private FILETER_MODE filterMode=FILETER_MODE.ALL;

	/**
	 * Set once the current user's own row has been found, so the role lookup in adjustNetData runs
	 * only until the first match for this fragment instance.
	 */
	private boolean hasGetAdmin = false;
	/**
	 * Both role IDs stay at -1 until getRoleID finds the matching role names, and once found they
	 * are kept for later requests.
	 */
	private int adminRoleID = -1;
	private int memberRoleID = -1;
	
	/**
	 * Full sorted list plus the three status buckets. All four hold the same JSONObject instances,
	 * so one deleted member can be removed from each by reference.
	 */
	public ArrayList<JSONObject> allDataList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> unActiveDataList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> generalDataList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> activeDataList = new ArrayList<JSONObject>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent, so the layout's root parameters are not applied
		// against the container.
		return inflater.inflate(R.layout.v4_user_all_members_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: initView finds the views, init creates the adapter over adapterData,
		// and bindView needs both to attach listeners and the adapter.
		initView();
		init();
		bindView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the fragment resumes, with the wait dialog shown, so returning from
		// another screen always fetches fresh data.
		getNetData(true);
	}

	@Override
	public void onDestroy() {
		if (mRequestHelper != null) {
			mRequestHelper.cancelRequest();
		}
		super.onDestroy();
	}

	private void initView() {
		alphabetScrollBar = (AlphabetScrollBar) getView().findViewById(
				R.id.scrollbar);
		alphabetScrollBarIndexTv = (TextView) getView().findViewById(
				R.id.members_letter);
		// The scroll bar shows the touched letter in this text view.
		alphabetScrollBar.setTextView(alphabetScrollBarIndexTv);

		headView = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.v4_super_members_list_header, null);

		allSizeTv = (TextView) headView.findViewById(R.id.all_size_tv);
		activeSizeTv = (TextView) headView.findViewById(R.id.active_size_tv);
		generalSizeTv = (TextView) headView.findViewById(R.id.general_size_tv);
		unactiveSizeTv = (TextView) headView
				.findViewById(R.id.unactive_size_tv);

		allTypeImv = (ImageView) headView.findViewById(R.id.all_icon);
		activeTypeImv = (ImageView) headView.findViewById(R.id.active_icon);
		generalTypeImv = (ImageView) headView.findViewById(R.id.general_icon);
		unactiveTypeImv = (ImageView) headView.findViewById(R.id.unactive_icon);

		// The all tab starts out selected, matching the initial value of filterMode.
		allSizeTv.setSelected(true);
		allTypeImv.setSelected(true);

		pullToRefreshSwipeListView = (PullToRefreshSwipeListView) getView()
				.findViewById(R.id.pull_refresh_listview);
		listView = pullToRefreshSwipeListView.getRefreshableView();
		// The header is added as not selectable, so list positions must subtract
		// getHeaderViewsCount to index adapterData.
		listView.addHeaderView(headView, null, false);
	}

	private void init() {
		typePostionAtList = new int[4];
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels whatever request the helper has in flight.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		// Must run before the adapter is built, because the adapter is given this list instance.
		getLocalData();
		adapter = new SuperUserAllMembersAdapter<JSONObject>(getActivity(),
				adapterData);
	}

	private void bindView() {
		allTypeImv.setOnClickListener(this);
		activeTypeImv.setOnClickListener(this);
		generalTypeImv.setOnClickListener(this);
		unactiveTypeImv.setOnClickListener(this);

		listView.setAdapter(adapter);
		adapter.setmOnSwipeMenuClickListener(this);

		pullToRefreshSwipeListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<SwipeMenuListView> refreshView) {
						// A pull to refresh reloads without the wait dialog, because the pull
						// indicator already shows progress.
						getNetData(false);
					}
				});

		alphabetScrollBar.setOnTouchBarListener(new AlphabetScrollBar.OnTouchBarListener() {

			@Override
			public void onTouch(String letter) {
				int idx = indexSearch(letter);
				if (idx != -1) {
					// indexSearch returns an index into adapterData, so the header count is added
					// to get a list position. A letter with no matching member leaves the scroll
					// position unchanged.
					listView.setSelection(idx + listView.getHeaderViewsCount());
				}
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent to = new Intent(getActivity(),
						SuperUserMemberDetailPager.class);
				// The member is passed to the detail screen as JSON text. Clicking the first row
				// after one header gives position 1, which maps to adapterData index 0.
				to.putExtra(
						"data",
						adapterData.get(
								position - listView.getHeaderViewsCount())
								.toString());
				startActivityForResult(to, DELETE_MEMBER_OK);
				getActivity().overridePendingTransition(
						R.anim.v4_anim_right_in_3s,
						R.anim.v4_anim_zoomout_95p_3s);
			}
		});
	}

	/**
	 * Returns the first adapterData index whose name starts with the given pinyin letter, ignoring
	 * case, or -1. This relies on the ComparatorName sort grouping names by initial. Items with
	 * an empty real_name are skipped.
	 */
	protected int indexSearch(String letter) {
		int index = -1;
		for (int i = 0; i < adapterData.size(); i++) {
			JSONObject item = adapterData.get(i);
			String realName = item.optString("real_name");
			if (realName.length() == 0) {
				continue;
			}
			String pinYin = PinYin.getPinYin(realName.substring(0, 1))
					.toUpperCase();
			if (pinYin.substring(0, 1).compareToIgnoreCase(letter) == 0) {
				index=i;
				break;
			}
		}
		return index;
	}

	private void getLocalData() {
		adapterData = new ArrayList<JSONObject>();
	}

	/**
	 * showDialog is true for lifecycle and action reloads and false for pull to refresh.
	 */
	private void getNetData(boolean showDialog) {
		if ((GeneralTools.isNetworkConnected())) {
			
			// Dismissing first keeps a single dialog when a reload starts while another request
			// still shows it.
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			if (showDialog) {
				mDialog.show();
			}

			final Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshSwipeListView.onRefreshComplete();
					// A 401 or 403 shows the token expired alert, but the list still falls through
					// to the failed empty view and is redrawn.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(
									getActivity());
						}
					}
					setFailedEmptyView();
					adapter.notifyDataSetChanged();
				}
			};

			// A new listener is built for each load, so the members array starts empty on every
			// refresh and never mixes pages from two loads.
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				// Pages of 50 are gathered here until "next" runs out, so the list and the header
				// counts hold every member.
				private final JSONArray members = new JSONArray();

				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "userallmembers:" + response);
					pullToRefreshSwipeListView.onRefreshComplete();

					if (response != null) {
						JSONArray page = response.optJSONArray("results");
						for (int i = 0; page != null && i < page.length(); i++) {
							// Each page's results are appended in the order the server returned
							// them.
							members.put(page.opt(i));
						}
						String next = response.optString("next");
						// The server may send the text "null" for the last page, so that value
						// ends paging just like an empty link does.
						if (!GeneralTools.isEmpty(next) && !"null".equals(next)) {
							// The same listener is passed again, so the next page is added to the
							// same members array. Three pages of 50, 50 and 20 end with 120
							// entries.
							mRequestHelper.getJSONObject4Get(next, AppConfig.DEFAULT_HTTP_TIMEOUT, true, this, error);
							return;
						}
						try {
							// The last page's response object is reused, and its results are
							// replaced with every gathered member before parsing.
							response.put("results", members);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						dealNetData(response);
					} else {
						setFailedEmptyView();
						adapter.notifyDataSetChanged();
						mDialog.dismiss();
					}
				}
			};

			// The first page of 50; later pages follow the "next" links above.
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3()
					+ "user/account/quickstart/?count=50",
					AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
		} else {
			// Offline, the pull indicator is stopped and a toast is shown, but the current list
			// stays as it is.
			pullToRefreshSwipeListView.onRefreshComplete();
			GeneralTools.showToast(getActivity(),ralrano.core.R.string.common_network_disable);
		}
	}

	protected void dealNetData(JSONObject response) {
		// Parsing runs off the UI thread; onPostExecute sorts, buckets and updates the views.
		new DealNetDataAsynTask().execute(response);
	}

	/**
	 * Has no body here, so failures only redraw the current adapterData.
	 */
	protected void setFailedEmptyView() {
	}

	@Override
	public void onClick(View v, int position) {
		// Remembered for postDeleteMember, which removes the row at this index after the server
		// confirms.
		currentClickItemIndex = position;
		switch (v.getId()) {
		case R.id.set_admin_tv:
			// The row stores a Boolean tag, and the request sends its opposite: a tag of true
			// sends setAdmin false, and a tag of false sends setAdmin true.
			boolean setAdmin = (Boolean) v.getTag();
			// Role IDs are looked up before any change, and getRoleID then calls postChageAdmin
			// when the lookup succeeds.
			getRoleID(getActivity(), position,
					!setAdmin);
			break;
		case R.id.invite_again_tv:
			postInviteAgainMember(getActivity(), position);
			break;
		case R.id.delete_lay:
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage(ralrano.core.R.string.delete_this_member);
			// Deletion is sent only after the user confirms; the cancel button just closes the
			// dialog.
			builder.setOnPositiveClickListener(ralrano.core.R.string.confirm, new MPSAlertInterface.PositiveClickListener(){
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
					postDeleteMember(getActivity(),
							position);
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
			builder.create().show();
			break;
		}

	}

	/**
	 * Moves one member to the admin role or back to the member role, using the IDs that getRoleID
	 * resolved.
	 */
	private void postChageAdmin(final Context context, final int position,
			final boolean setAdmin) {
		if ((GeneralTools.isNetworkConnected())) {
			
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			mDialog.show();

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "members_set_or_cancel_admin:" + response);
					if (response != null) {
						int code = response.optInt("code");
						if (code == 0) {
							if (setAdmin) {
								Toast.makeText(context,
										getString(ralrano.core.R.string.set_admin_ok),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										getString(ralrano.core.R.string.cancel_admin_ok),
										Toast.LENGTH_SHORT).show();
							}
							// After a successful change the whole list is reloaded, because the
							// role shows up in each member's row data.
							getNetData(true);
						} else {
							if (setAdmin) {
								Toast.makeText(context,
										getString(ralrano.core.R.string.set_admin_failed),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										context,
										getString(ralrano.core.R.string.cancel_admin_failed),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(context,
								getString(ralrano.core.R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					}
					mDialog.dismiss();
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(
									getActivity());
							return;
						}
					}

					if (setAdmin) {
						Toast.makeText(context,
								getString(ralrano.core.R.string.set_admin_failed),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context,
								getString(ralrano.core.R.string.cancel_admin_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			};

			// The member's organization and user IDs are each wrapped in a one-element array, the
			// form the request body uses.
			JSONObject item = adapterData.get(position);
			JSONArray orgArray = new JSONArray();
			orgArray.put(item.optInt("organization"));
			// If the role lookup found no matching name, the ID here is still -1 and is sent as it
			// is.
			int roleID = setAdmin ? adminRoleID : memberRoleID;
			JSONArray roleArray = new JSONArray();
			roleArray.put(roleID);
			JSONArray userArray = new JSONArray();
			userArray.put(item.optInt("user"));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("org_ids", orgArray);
			params.put("role_id", roleID);
			params.put("user_ids", userArray);

			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
					+ "user/role/change/", params,
					AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity) context,
					ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		}
	}

	/**
	 * Loads the account roles and fills in adminRoleID and memberRoleID; only a non-empty result
	 * goes on to postChageAdmin.
	 */
	private void getRoleID(final Context context, final int position,
			final boolean setAdmin) {
		if ((GeneralTools.isNetworkConnected())) {
			
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			mDialog.show();

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "members_set_or_cancel_admin:" + response);
					if (response != null) {
						JSONArray jsonArray = response.optJSONArray("results");
						if (jsonArray != null && jsonArray.length() > 0) {
							// resolve the member and top admin role ids by their names
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.optJSONObject(i);
								String name = object.optString("name");
								// Roles are matched by their exact names, and only the first match
								// is kept for each ID, because an ID is set only while it is still
								// -1.
								if (memberRoleID == -1 && name.equals("学员")) {
									memberRoleID = object.optInt("id");
								}
								if (adminRoleID == -1
										&& name.equals("顶级管理员")) {
									adminRoleID = object.optInt("id");
								}
							}
							postChageAdmin(context, position, setAdmin);
						} else {
							if (setAdmin) {
								Toast.makeText(context,
										getString(ralrano.core.R.string.set_admin_failed),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										context,
										getString(ralrano.core.R.string.cancel_admin_failed),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(context,
								getString(ralrano.core.R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					}
					mDialog.dismiss();
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// Stops the pull indicator as well, in case a refresh is in progress when this
					// lookup fails.
					pullToRefreshSwipeListView.onRefreshComplete();
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(
									getActivity());
							return;
						}
					}
					Toast.makeText(context,
							getString(ralrano.core.R.string.get_data_fail),
							Toast.LENGTH_SHORT).show();
				}
			};

			mRequestHelper.getJSONObject4Get(AppConfig.getHost()
					+ "user/account-role/?count=100000&order=create_time",
					AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity) context,
					ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		}
	}

	/**
	 * Sends the invite again for the member at position, then passes the server's detail and the
	 * member's name and phone to GeneralTools.dealNetData.
	 */
	private void postInviteAgainMember(final Context context,
			final int position) {
		if ((GeneralTools.isNetworkConnected())) {
			
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			mDialog.show();

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "invite_members:" + response);
					if (response != null) {
						int code = response.optInt("code");
						JSONObject detail = response.optJSONObject("detail");
						try {
							if (detail != null) {
								// The app domain is written into the detail under "code" before
								// the detail is passed on.
								detail.put("code", AppConfig.getDomain());
							}

							if (code == 0 && detail != null) {
								// Two entries: the real name first, then the phone number.
								String[] contact = { "", "" };
								contact[0] = adapterData.get(position).optString("real_name");
								contact[1] = adapterData.get(position).optString("phone");
								GeneralTools.dealNetData(detail, contact, getActivity());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context,getString(ralrano.core.R.string.get_contact_failed),Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context,
								getString(ralrano.core.R.string.add_member_failed),
								Toast.LENGTH_SHORT).show();
					}
					mDialog.dismiss();
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(
									getActivity());
							return;
						}
					}
					Toast.makeText(context,
							getString(ralrano.core.R.string.add_member_failed),
							Toast.LENGTH_SHORT).show();
				}
			};
			// The request identifies the member by the row's "id" value.
			int id = adapterData.get(position).optInt("id");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("user", id);

			mRequestHelper.getJSONObject4PostWithJsonParam(
					AppConfig.getHostV3() + "user/invite/", params,
					AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity) context,
					ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		}
	}

	/**
	 * Deletes the member at position on the server, then takes it out of the local lists without a
	 * reload.
	 */
	private void postDeleteMember(final Context context, final int position) {
		if ((GeneralTools.isNetworkConnected())) {
			
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			mDialog.show();

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "delete_members:" + response);
					if (response != null) {
						int code = response.optInt("code");
						response.optString("detail");
						if (code == 0) {
							// The member leaves every bucket, and the counts follow.
							JSONObject removed = adapterData.remove(currentClickItemIndex);
							allDataList.remove(removed);
							unActiveDataList.remove(removed);
							generalDataList.remove(removed);
							activeDataList.remove(removed);
							// The header counts are recomputed from the bucket sizes after the
							// removal.
							updateHeadNumber(allDataList.size(), unActiveDataList.size(), generalDataList.size(), activeDataList.size());
						}

						Toast.makeText(context,
								getString(code == 0 ? ralrano.core.R.string.delete_ok : ralrano.core.R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context,
								getString(ralrano.core.R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					}
					// The adapter is redrawn whatever the result, because on success adapterData
					// has lost one row.
					adapter.notifyDataSetChanged();
					mDialog.dismiss();
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(
									getActivity());
							return;
						}
					}
					Toast.makeText(context,
							getString(ralrano.core.R.string.get_data_fail),
							Toast.LENGTH_SHORT).show();
				}
			};
			// The ID is sent as a string under "userex".
			String id = adapterData.get(position).optString("id");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userex", id);

			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3()
					+ "user/bulkdeleteusers/", params,
					AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity) context,
					ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the detail screen triggers a reload; other results leave the list
		// as it is.
		switch (requestCode) {
		case DELETE_MEMBER_OK:
			if(resultCode==Activity.RESULT_OK){
				getNetData(true);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Returns the list the adapter uses, so a caller's changes to it appear at the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<JSONObject> getAdapterData() {
		return adapterData;
	}

	public void setAdapterData(ArrayList<JSONObject> adapterData) {
		this.adapterData = adapterData;
	}

	/**
	 * Turns the merged results array into a list off the UI thread and applies it on the UI
	 * thread.
	 */
	class DealNetDataAsynTask extends
			AsyncTask<JSONObject, List<JSONObject>, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(JSONObject... responses) {
			ArrayList<JSONObject> temp = new ArrayList<JSONObject>();
			// A missing results array gives an empty list, which ends with every bucket empty and
			// every count at zero.
			JSONArray jsonArr = responses[0].optJSONArray("results");
			if (jsonArr != null) {
				for (int i = 0; i < jsonArr.length(); i++) {
					temp.add(jsonArr.optJSONObject(i));
				}
			}

			return temp;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			// The bucket fields are filled by adjustNetData here on the UI thread, so their sizes
			// are current below.
			result = adjustNetData((ArrayList<JSONObject>) result);
			updateHeadNumber(allDataList.size(), unActiveDataList.size(), generalDataList.size(), activeDataList.size());
			// adapterData is refilled in place rather than replaced, because the adapter holds
			// this same list instance.
			adapterData.clear();
			adapterData.addAll(result);
			adapter.notifyDataSetChanged();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Sorts the members, refills all four bucket fields, and returns the list for the current
	 * filterMode.
	 */
	private ArrayList<JSONObject> adjustNetData(ArrayList<JSONObject> temp) {
		Collections.sort(temp, new ComparatorName());
		ArrayList<JSONObject> adjustTemp = new ArrayList<JSONObject>();
		ArrayList<JSONObject> unActiveTemp = new ArrayList<JSONObject>();
		ArrayList<JSONObject> generalTmp = new ArrayList<JSONObject>();
		ArrayList<JSONObject> activeTmp = new ArrayList<JSONObject>();
		for (int i = 0; i < temp.size(); i++) {
			JSONObject jsonObject = temp.get(i);
			// The stored u_id is compared with each member's "user" value, and the first match
			// saves that member's role_id in Preferences.
			if (!hasGetAdmin) {
				String uid = Preferences.getString("u_id", "");
				String userid = jsonObject.optString("user", "");
				if (uid.equals(userid)) {
					String adminID = jsonObject.optString("role_id", "");
					Preferences.putString("role_id", adminID);
					hasGetAdmin = true;
				}
			}
			boolean activateStatus = jsonObject.optBoolean("activate_status");
			int activityScore = jsonObject.optInt("activity_score");
			// Not activated members go to the unactive bucket whatever their score. An activated
			// member goes to active or general depending on ACTIVE_THRESHOLD.
			if (activateStatus) {
				if (activityScore > ACTIVE_THRESHOLD) {
					activeTmp.add(jsonObject);
				} else {
					generalTmp.add(jsonObject);
				}
			} else {
				unActiveTemp.add(jsonObject);
			}
		}
		// Every member, in sorted order, goes into the list for the all tab.
		adjustTemp.addAll(temp);

		typePostionAtList[3] = 0;
		typePostionAtList[0] = 0;
		// With 3 unactive, 5 general and 2 active members, the slots hold 0, 8, 3 and 0. Slot 1
		// holds 0 when the active bucket is empty.
		typePostionAtList[2] = unActiveTemp.size();
		if (activeTmp.size() == 0) {
			typePostionAtList[1] = 0;
		} else {
			typePostionAtList[1] = unActiveTemp.size() + generalTmp.size();
		}

		allDataList.clear();
		unActiveDataList.clear();
		activeDataList.clear();
		generalDataList.clear();
		unActiveDataList.addAll(unActiveTemp);
		allDataList.addAll(adjustTemp);
		activeDataList.addAll(activeTmp);
		generalDataList.addAll(generalTmp);

		// Clearing these temporary lists does not change the buckets, because addAll copied their
		// elements.
		unActiveTemp.clear();
		generalTmp.clear();
		activeTmp.clear();

		switch (filterMode) {
		case ALL:
			
			break;
		case UNACTIVE:
			// The bucket field itself is returned here. This is fine because the caller copies its
			// elements into adapterData.
			adjustTemp = unActiveDataList;
			break;
			
		case GENERAL:
			adjustTemp = generalDataList;
			break;
			
		case ACTIVE:
			adjustTemp = activeDataList;
			break;
		
		default:
			break;
		}
		return adjustTemp;
	}

	/**
	 * Updates each badge's background and text from its count.
	 */
	private void updateHeadNumber(int total, int unactive, int general,
			int active) {
		// Counts of 10 or more use the wider oval background. A count of 9 keeps the circle, while
		// 12 gets the oval.
		if (total > 9) {
			allSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		} else {
			allSizeTv
					.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if (unactive > 9) {
			unactiveSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		} else {
			unactiveSizeTv
					.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if (general > 9) {
			generalSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		} else {
			generalSizeTv
					.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if (active > 9) {
			activeSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		} else {
			activeSizeTv
					.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		// Counts above 999 are shown as "..." so the badge stays small. For example 1000 shows
		// "...", while 999 shows "999".
		if (total > 999) {
			allSizeTv.setText("...");
		} else {
			allSizeTv.setText(String.valueOf(total));
		}
		if (unactive > 999) {
			unactiveSizeTv.setText("...");
		} else {
			unactiveSizeTv.setText(String.valueOf(unactive));
		}
		if (general > 999) {
			generalSizeTv.setText("...");
		} else {
			generalSizeTv.setText(String.valueOf(general));
		}
		if (active > 999) {
			activeSizeTv.setText("...");
		} else {
			activeSizeTv.setText(String.valueOf(active));
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab marks only its own text and icon as selected, stores the filter so refreshes
		// keep it, and copies its bucket into adapterData.
		if (v == allTypeImv) {
			allSizeTv.setSelected(true);
			unactiveSizeTv.setSelected(false);
			generalSizeTv.setSelected(false);
			activeSizeTv.setSelected(false);
			allTypeImv.setSelected(true);
			unactiveTypeImv.setSelected(false);
			generalTypeImv.setSelected(false);
			activeTypeImv.setSelected(false);
			filterMode=FILETER_MODE.ALL;
			adapterData.clear();
			adapterData.addAll(allDataList);
			adapter.notifyDataSetChanged();
		} else if (v == activeTypeImv) {
			allSizeTv.setSelected(false);
			unactiveSizeTv.setSelected(false);
			generalSizeTv.setSelected(false);
			activeSizeTv.setSelected(true);
			allTypeImv.setSelected(false);
			unactiveTypeImv.setSelected(false);
			generalTypeImv.setSelected(false);
			activeTypeImv.setSelected(true);
			filterMode=FILETER_MODE.ACTIVE;
			adapterData.clear();
			adapterData.addAll(activeDataList);
			adapter.notifyDataSetChanged();
		} else if (v == unactiveTypeImv) {
			allSizeTv.setSelected(false);
			unactiveSizeTv.setSelected(true);
			generalSizeTv.setSelected(false);
			activeSizeTv.setSelected(false);
			allTypeImv.setSelected(false);
			unactiveTypeImv.setSelected(true);
			generalTypeImv.setSelected(false);
			activeTypeImv.setSelected(false);
			filterMode=FILETER_MODE.UNACTIVE;
			adapterData.clear();
			adapterData.addAll(unActiveDataList);
			adapter.notifyDataSetChanged();
		} else if (v == generalTypeImv) {
			allSizeTv.setSelected(false);
			unactiveSizeTv.setSelected(false);
			generalSizeTv.setSelected(true);
			activeSizeTv.setSelected(false);
			allTypeImv.setSelected(false);
			unactiveTypeImv.setSelected(false);
			generalTypeImv.setSelected(true);
			activeTypeImv.setSelected(false);
			filterMode=FILETER_MODE.GENERAL;
			adapterData.clear();
			adapterData.addAll(generalDataList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts members by the pinyin of the first character of real_name. A failure while comparing
	 * leaves 0, so that pair is treated as equal.
	 */
	private class ComparatorName implements Comparator<JSONObject> {
		/**
		 * Only the pinyin of the first character is compared. Collections.sort is stable, so names
		 * with the same initial keep the server's order. An empty real_name sorts before all
		 * others.
		 */
		public int compare(JSONObject lhs, JSONObject rhs) {
			int i = 0;
			try {
				String name1 = lhs.optString("real_name");
				String name2 = rhs.optString("real_name");
				String str1 = name1.length() == 0 ? "" : PinYin.getPinYin(name1
						.substring(0, 1));
				String str2 = name2.length() == 0 ? "" : PinYin.getPinYin(name2
						.substring(0, 1));
				i = str1.compareToIgnoreCase(str2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}

}
