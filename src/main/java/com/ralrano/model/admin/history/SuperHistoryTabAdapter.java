/*
 * Turns a list of JSON records into rows that show each person's name and organisation, plus an
 * extra area chosen by the model and feature codes given at construction. With model 0 and feature
 * 0, rows show a cover image and a rating from "extra", and only then are rows clickable. With
 * model 4 and feature 16, rows show a score; in any other case neither area is shown. Row views
 * are recycled through a ViewHolder stored in each view's tag.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SuperHistoryTabAdapter extends ArrayAdapter<JSONObject>{
	private Context mContext;

	/**
	 * mModel and mFeature are fixed for the adapter's lifetime and decide the layout and
	 * clickability of every row.
	 */
	private int mModel;
	private int mFeature;

	public SuperHistoryTabAdapter(Context context, List<JSONObject> list, int model, int feature) {
		
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view creation.
		super(context, 0, list);
		this.mContext = context;
		this.mModel = model;
		this.mFeature = feature;
		
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Gives the same answer for every position; for example model 0 with feature 16 disables
		// all rows.
		return mModel == 0 && mFeature == 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		final JSONObject jsonObj = getItem(position);
		final ViewHolder viewHolder;
		
		// A new holder is built only for a fresh view; a recycled view reuses the children already
		// found, through its tag.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_history_tab_list_item, null);
			viewHolder.mThumbLayout = (LinearLayout) convertView.findViewById(R.id.super_history_thumb_layout);
			viewHolder.mScoreLayout = (RelativeLayout) convertView.findViewById(R.id.super_history_score_layout);
			viewHolder.mExamScore = (TextView) convertView.findViewById(R.id.super_history_score);
			viewHolder.mExamScoreUnit = (TextView) convertView.findViewById(R.id.super_history_score_unit);
			viewHolder.mCoverThumb = (ImageView) convertView.findViewById(R.id.super_history_thumb);
			viewHolder.mRatingbar = (RatingBar) convertView.findViewById(R.id.super_history_ratingbar);
			viewHolder.mUserName = (TextView) convertView.findViewById(R.id.super_history_user);
			viewHolder.mOrgName = (TextView) convertView.findViewById(R.id.super_history_org);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A null item leaves the row as it was inflated or recycled.
		if(jsonObj != null) {
			
			
			String accountName = jsonObj.optString("account_name");
			String realName = jsonObj.optString("real_name");
			String orgName =  jsonObj.optString("org_name");
			// Falls back to account_name when real_name is empty or is the literal text "null".
			if(GeneralTools.isEmpty(realName) || "null".equals(realName)) {
				viewHolder.mUserName.setText(accountName);
			} else {
				viewHolder.mUserName.setText(realName);
			}
			viewHolder.mOrgName.setText(orgName);
			
			// Each branch sets the visibility of both areas, because a recycled row may still
			// carry the previous row's state.
			if(mModel == 0 && mFeature == 0) {
				
				viewHolder.mThumbLayout.setVisibility(View.VISIBLE);
				viewHolder.mScoreLayout.setVisibility(View.GONE);
				JSONObject extraObj = jsonObj.optJSONObject("extra");
				String bigCover = extraObj.optString("big_cover");
				// A missing "scored" gives a rating of 0; for example "scored" 4 fills four stars.
				int score = extraObj.optInt("scored", 0);
				MPSImageLoader.showHttpImage(bigCover, viewHolder.mCoverThumb);
				viewHolder.mRatingbar.setRating(score);
				
			} else if(mModel == 4 && mFeature == 16) {
				
				viewHolder.mThumbLayout.setVisibility(View.GONE);
				viewHolder.mScoreLayout.setVisibility(View.VISIBLE);
				JSONObject extraObj = jsonObj.optJSONObject("extra");
				// The score is shown as text exactly as stored, for example "85".
				String score = extraObj.optString("score");
				viewHolder.mExamScore.setText(score);
				// The unit label is hidden whenever GeneralTools.isZh reports false for this
				// context.
				if(!GeneralTools.isZh(mContext)) {
					viewHolder.mExamScoreUnit.setVisibility(View.GONE);
				}
				
			} else {
				
				viewHolder.mThumbLayout.setVisibility(View.GONE);
				viewHolder.mScoreLayout.setVisibility(View.GONE);
				
			}
			
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		
		LinearLayout mThumbLayout;
		RelativeLayout mScoreLayout;
		TextView mExamScore;
		TextView mExamScoreUnit;
		ImageView mCoverThumb;
		RatingBar mRatingbar;
		
		TextView mUserName;
		TextView mOrgName;
		
	}

}
