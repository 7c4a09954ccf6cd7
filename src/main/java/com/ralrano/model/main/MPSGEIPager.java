/*
 * Shows the user's GEI score summary and two rank lists. onCreate first fills the header from the
 * "gei_json" intent extra and the stored profile, then sends a GET for the rank data. The success
 * callback inflates one row per entry into the "around me" layout and the top layout. A wait
 * dialog stays up during the request, and cancelling it cancels the request through the shared
 * request helper. The back key and the back icon close the screen with an exit animation, and
 * tapping the user area opens settings.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.settings.MPSUserSettingPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSGEIPager extends BaseActivity implements View.OnClickListener{
	
	private ImageView mBack;
	private LinearLayout mUserLayout;
	private TextView mIcon;
	private TextView  mName;
	private TextView  mGEIScore;
	private TextView  mUserCount;
	private RoundedImageView mHeadIcon;
	private LayoutInflater mInflater;
	private MPSWaitDialog mDialog;

	private LinearLayout myRankLayout,topRankLayout;

	/**
	 * This helper is shared by the rank request and the wait dialog's cancel listener, so a cancel
	 * reaches the request in flight.
	 */
	private VolleyRequestHelper mRequestHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v5_gei_pager);
		 
		// This must run first, because it creates mDialog, mRequestHelper and the layouts that the
		// request callback fills.
		initDatas();

		getGeiRankDatas();
	}

	/*
	 * 初始化数据
	 * */
	private void initDatas(){
		mInflater = LayoutInflater.from(this);
		mRequestHelper = AppConfig.getRequestHelper("MPSGEIPager");
		mDialog = new MPSWaitDialog(MPSGEIPager.this, ralrano.core.R.string.aq_wait_msg,
				true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		String json = getIntent().getStringExtra("gei_json");
		myRankLayout = (LinearLayout) findViewById(R.id.gei_mine_layout);
		topRankLayout = (LinearLayout) findViewById(R.id.gei_top_layout);
		mHeadIcon = (RoundedImageView) findViewById(R.id.tab_mine_icon_headIcon);
		mIcon = (TextView) findViewById(R.id.tab_mine_icon_tv);
		mName = (TextView) findViewById(R.id.tab_mine_username);
		mGEIScore = (TextView) findViewById(R.id.tab_mine_gei_score);
		mUserCount = (TextView) findViewById(R.id.all_user_count);

		// If "score" or "rank" is missing or the extra can't be parsed, the exception is printed
		// and the score and count texts stay unset.
		try{
			JSONObject response = new JSONObject(json);
			double score = response.getDouble("score");
			String rank = response.getString("rank");
			// The pattern gives two decimals, e.g. a score of 87.456 is shown as "87.46".
			DecimalFormat df = new DecimalFormat("0.00");
			mGEIScore.setText(getString(R.string.mine_gei_score,
					df.format(score),rank));
			// optInt gives 0 when total_count is absent, so the count text then ends in 0.
			mUserCount.setText(getString(R.string.goldfish_mine_gei_count)+response.optInt("total_count"));
		}catch (Exception e){
			e.printStackTrace();
		}
		mName.setText(AppConfig.getShowName());
		String headUrl = Preferences.getString("icon", "");
		// With a stored icon URL the image view shows it, using the default drawable as its
		// placeholders; otherwise the text view shows a header built from the display name.
		if (!GeneralTools.isEmpty(headUrl)) {
			mHeadIcon.setVisibility(View.VISIBLE);
			mIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(headUrl,
					mHeadIcon, R.drawable.user_default_icon,
					R.drawable.user_default_icon,
					R.drawable.user_default_icon);
		} else {
			mHeadIcon.setVisibility(View.GONE);
			mIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mIcon, AppConfig.getShowName(), true);
		}
		mBack = (ImageView) findViewById(R.id.gei_back);
		mBack.setOnClickListener(this);
		mUserLayout = (LinearLayout) findViewById(R.id.tab_mine_user_layout);
		mUserLayout.setOnClickListener(this);
	}

	/*
	 * 获取gei龙虎榜数据
	 * */
	private void getGeiRankDatas(){
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					try {
						// optJSONArray gives null for a missing key or a non-array value, and the
						// length checks below then skip that list.
						JSONArray mRankArray = response.optJSONArray("around_me");
						JSONArray mRank30 = response.optJSONArray("rank_detail");
						if(mRankArray != null && mRankArray.length() > 0){
							for(int i=0;i<mRankArray.length();i++){
								// A non-object entry leaves item null, and the exception from the
								// next calls is swallowed by the empty catch, so no further rows
								// are added.
								JSONObject item = mRankArray.optJSONObject(i);
								View view = mInflater.inflate(R.layout.v5_gei_rank_item, null);
								TextView name = (TextView)view.findViewById(R.id.tv_name);
								TextView rankNum = (TextView)view.findViewById(R.id.tv_num);
								TextView tv_score = (TextView)view.findViewById(R.id.tv_score);
								// Rows near the user show the server's rank, while the top list
								// below numbers rows by position.
								rankNum.setText(item.optString("rank"));
								name.setText(item.optString("user_name"));
								double scores = item.optDouble("score");
								DecimalFormat df = new DecimalFormat("0.00");
								// optDouble gives NaN for a missing or non-numeric score, which
								// leaves the text blank; a score of 12.5 shows as "12.50" followed
								// by the score suffix string.
								tv_score.setText(Double.isNaN(scores) ? "" : df.format(scores)+getString(ralrano.core.R.string.gei_user_rank_score));
								myRankLayout.addView(view);
							}
						}
						if(mRank30 != null && mRank30.length() > 0){
							for(int i=0;i<mRank30.length();i++){
								JSONObject item = mRank30.optJSONObject(i);
								View view = mInflater.inflate(R.layout.v5_gei_rank_item, null);
								TextView name = (TextView)view.findViewById(R.id.tv_name);
								TextView rankNum = (TextView)view.findViewById(R.id.tv_num);
								TextView tv_score = (TextView)view.findViewById(R.id.tv_score);
								// Numbering is position-based, so the first entry shows "1"
								// whatever its score.
								rankNum.setText(""+(i+1));
								name.setText(item.optString("user_name"));
								double scores = item.optDouble("score");
								DecimalFormat df = new DecimalFormat("0.00");
								tv_score.setText(Double.isNaN(scores) ? "" : df.format(scores)+getString(ralrano.core.R.string.gei_user_rank_score));
								topRankLayout.addView(view);
							}
						}
					}catch (Exception e){

					}

				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// networkResponse is null when no HTTP reply arrived, and then only the dialog is
				// dismissed.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 status is treated as an expired token, and the user is alerted.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSGEIPager.this);
					}
				}
			}
		};

		String url = AppConfig.getHost()+"statistic/points/list/";
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}
	
	@Override
	public boolean isUseGestureView() {
		return true;
	}
	
	@Override
    public void onBackPressed() {
		finishActivity();
    }

    /**
     * Shared by the back key and the back icon, so both close with the same animation.
     */
    public void finishActivity() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
				R.anim.v4_anim_right_out_3s);
    }

	@Override
	public void onClick(View view) {
		if(view == mBack){
			finishActivity();
		}else if(view == mUserLayout){
			// Opens user settings with an enter animation; this screen stays on the back stack.
			Intent intent = new Intent(this, MPSUserSettingPager.class);
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_right_in_3s,
					R.anim.v4_anim_zoomout_95p_3s);
		}
	}

}
