/*
 * A settings screen for choosing the organization the user works under and applying that choice on
 * the server. initView fetches the list; tapping a row only stores its id, name and skin id in
 * fields and moves the check mark. The right title button sends the stored id. When the reply has
 * code 0, it saves the id and name in Preferences, notifies the slide menu and this view's own
 * listener, saves and applies the skin id, then notifies the other screens' registered listeners.
 * Both requests show the token-expired alert on 401 or 403 and otherwise ignore failures.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.main.MPSSlideMenuFragment;
import com.ralrano.model.news.MPSNewsCommentPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingEncampmentView extends RelativeLayout implements View.OnClickListener {

	private static final String TAG = SettingEncampmentView.class.getSimpleName();
	
	private Context mContext;
	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private ListView mEncampmentList;
	private EncampmentListAdapter mListAdapter;
	/**
	 * The adapter is built on this same list, so clearing and refilling it, then calling
	 * notifyDataSetChanged, redraws the rows.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	// 当前选中项的组织机构ID
	private String mCheckedOrgId;
	/**
	 * Set together with mCheckedOrgId on a row tap, and read only once the server accepts the
	 * change.
	 */
	private String mCheckedOrgName;
	/**
	 * Holds -1 when the tapped row has no skin_id.
	 */
	private int mCheckedSkinId;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	private OnEncampmentComponentClickListener mListener;
	public void setOnEncampmentComponentClickListener(OnEncampmentComponentClickListener l) {
		mListener = l;
	}

	public SettingEncampmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SettingEncampmentView(Context context) {
		this(context, null);
	}

	public SettingEncampmentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initView(Context context) {
		mContext = context;
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog calls cancelRequest on the same helper that sends both
		// requests.
		mDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Layouts and view ids come from com.gikoomlp.phone.fornet.R, while the imported R
		// (ralrano.core.R) supplies the wait message string.
		li.inflate(com.gikoomlp.phone.fornet.R.layout.v4_setting_encampment, this, true);
		mTitleLeftBtn = (ImageView) findViewById(com.gikoomlp.phone.fornet.R.id.setting_encampment_title_leftbtn);
		mTitleRightBtn = (TextView) findViewById(com.gikoomlp.phone.fornet.R.id.setting_encampment_title_rightbtn);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mEncampmentList = (ListView) findViewById(com.gikoomlp.phone.fornet.R.id.setting_encampment_list);
		// The saved organization id decides which row shows the check mark when the list first
		// draws. It is "" when nothing has been saved yet.
		String currentOrgId = Preferences.getString("org_checked_id", "");
		mListAdapter = new EncampmentListAdapter(mListDatas, currentOrgId);
		mEncampmentList.setAdapter(mListAdapter);
		mEncampmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject json = (JSONObject) parent.getItemAtPosition(position);
				// For missing keys, optString returns "" and optInt returns the -1 fallback.
				mCheckedOrgId = json.optString("id");
				mCheckedOrgName = json.optString("name");
				mCheckedSkinId = json.optInt("skin_id", -1);
				// This only moves the check mark; nothing is saved until the right title button's
				// request succeeds.
				mListAdapter.notifyDataSetChanged(mCheckedOrgId);
			}
		});
		getEncampmentListDatas();
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLeftBtn) {
			if (mListener != null) {
				mListener.onBackClick();
			}
		} else if (v == mTitleRightBtn) {
			// mCheckedOrgId is null until a row is tapped, so a button tap before that sends
			// nothing.
			if (!GeneralTools.isEmpty(mCheckedOrgId)) {
				updateEncampmentAndSkin();
			}
		}
	}

	/**
	 * Drops any unsent pick and shows the saved organization again. If the list is empty, for
	 * example after a failed first load, it fetches the list instead. mCheckedSkinId is left as
	 * is, but it is used only after another row tap sets it again.
	 */
	public void refreshEncampmentInfo() {
		mCheckedOrgId = null;
		mCheckedOrgName = null;
		if (mListDatas != null && mListDatas.size() > 0) {
			String currentOrgId = Preferences.getString("org_checked_id", "");
			mListAdapter.notifyDataSetChanged(currentOrgId);
		} else {
			getEncampmentListDatas();
		}
	}

	private void getEncampmentListDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// The list is cleared only when the response is non-null. A response without a
					// "results" array leaves it empty.
					mListDatas.clear();
					JSONArray jsonArr = response.optJSONArray("results");
					if (jsonArr != null && jsonArr.length() > 0) {
						for (int i = 0; i < jsonArr.length(); i++) {
							// optJSONObject yields null for entries that are not objects, and
							// getView leaves such rows unfilled.
							mListDatas.add(jsonArr.optJSONObject(i));
						}
					}

					// The plain notify keeps the adapter's current check-mark id.
					mListAdapter.notifyDataSetChanged();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// Only 401 and 403 get a reaction; every other failure is silent.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		// A single request asking for up to 1000 entries; no later pages are fetched.
		String httpUrl = AppConfig.getCustomHost() + "company/camps/?count=1000";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}

	private void updateEncampmentAndSkin() {
		// Both callbacks dismiss the dialog, so it closes on success and on failure.
		mDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		// The selected id is the only parameter sent.
		params.put("current_org", mCheckedOrgId);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					// optInt yields 0 when "code" is missing, so such a response also counts as
					// success.
					if (code == 0) {
						// Saved before any notification, so any code notified below that reads
						// these keys sees the new organization.
						Preferences.putString("org_checked_id", mCheckedOrgId);
						Preferences.putString("org_checked_name", mCheckedOrgName);
						
						// 通知MPSSlideMenuFragment，组织机构切换
						OnEncampmentChangedListener encampmentListener = (OnEncampmentChangedListener) MPSSlideMenuFragment.listeners
								.getListener();
						// Each static holder can return null when no such screen is registered,
						// hence the null check before every call.
						if (encampmentListener != null) {
							encampmentListener.onEncampmentChanged();
						}

						// 回调接口，通知组织机构已切换
						if (mListener != null) {
							// Reports the new id and name to whoever owns this view.
							mListener.onEncampmentChecked(mCheckedOrgId, mCheckedOrgName);
						}

						// 皮肤ID处理
						Preferences.putInt("skin_id", mCheckedSkinId);
						// If the picked row had no skin_id, -1 is the value saved and passed on
						// here.
						GKUtils.updateAppTheme(mCheckedSkinId);

						// 通知MPSZhiliaoFragment,组织机构改变
						OnEncampmentChangedListener zhiliaoListener = (OnEncampmentChangedListener) MPSZhiliaoFragment.listeners
								.getListener();
						if (zhiliaoListener != null) {
							zhiliaoListener.onEncampmentChanged();
						}

						// 通知MPSZhiLiaoDetailPager,组织机构改变
						OnEncampmentChangedListener zhiLiaoDetailListener = (OnEncampmentChangedListener) MPSZhiLiaoDetailPager.listeners
								.getListener();
						if (zhiLiaoDetailListener != null) {
							zhiLiaoDetailListener.onEncampmentChanged();
						}

						// 通知MPSNewsDetailPager,组织机构改变
						OnEncampmentChangedListener newsDetailListener = (OnEncampmentChangedListener) MPSNewsDetailPager.listeners
								.getListener();
						if (newsDetailListener != null) {
							newsDetailListener.onEncampmentChanged();
						}

						// 通知MPSNewsCommentPager,组织机构改变
						OnEncampmentChangedListener newsCommentListener = (OnEncampmentChangedListener) MPSNewsCommentPager.listeners
								.getListener();
						if (newsCommentListener != null) {
							newsCommentListener.onEncampmentChanged();
						}

						// 通知MPSTaskFragment,组织机构改变
						OnEncampmentChangedListener taskListener = (OnEncampmentChangedListener) MPSTaskFragment.listeners
								.getListener();
						if (taskListener != null) {
							taskListener.onEncampmentChanged();
						}

						// 通知MPSHistoryFragment,组织机构改变
						OnEncampmentChangedListener historyListener = (OnEncampmentChangedListener) MPSHistoryFragment.listeners
								.getListener();
						if (historyListener != null) {
							historyListener.onEncampmentChanged();
						}
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Dismissed first, so the dialog closes whatever the error is.
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		// Same path as the list fetch, sent with the params map.
		String httpUrl = AppConfig.getCustomHost() + "company/camps/";
		mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	public interface OnEncampmentComponentClickListener {
		void onBackClick();
		void onEncampmentChecked(String id, String name);
	}

	/**
	 * Keeps the id to mark apart from the list data. notifyDataSetChanged(String) replaces that id
	 * and redraws, while the plain form keeps it.
	 */
	class EncampmentListAdapter extends ArrayAdapter<JSONObject> {

		private String mCurrentOrgId;

		public EncampmentListAdapter(List<JSONObject> list, String orgId) {
			// Uses the outer mContext, which initView sets before it builds the adapter.
			super(mContext, 0, list);
			mCurrentOrgId = orgId;
		}

		public void notifyDataSetChanged(String currentOrgId) {
			mCurrentOrgId = currentOrgId;
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject jsonObj = getItem(position);
			ViewHolder holder = null;
			// New rows inflate and cache both views; recycled rows take the holder back from their
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_setting_encampment_list_item, null);
				holder.name = (TextView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.encampment_name);
				holder.checkedIcon = (ImageView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.encampment_check_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (jsonObj != null) {
				holder.name.setText(jsonObj.optString("name"));
				String orgId = jsonObj.optString("id");
				// orgId is never null because optString returns "" for missing keys, so a null
				// mCurrentOrgId just matches no row.
				if (orgId.equals(mCurrentOrgId)) {
					holder.checkedIcon.setVisibility(View.VISIBLE);
				} else {
					// Reset on every row that does not match, because recycled views keep the icon
					// state they had.
					holder.checkedIcon.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView name;
			ImageView checkedIcon;
		}
	}
}
