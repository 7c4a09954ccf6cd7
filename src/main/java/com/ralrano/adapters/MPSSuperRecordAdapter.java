/*
 * Fills each row of a history list from one JSON record. A status code decides whether a tip
 * banner is shown, the record's child_type picks the icon, the label and which statistic columns
 * appear, and counts under "extra" become whole-number percentages. Rows are reused through a
 * ViewHolder stored as the view tag, so every bind has to set again each visibility it depends on
 * rather than rely on layout defaults.
 */
package com.ralrano.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONObject;

public class MPSSuperRecordAdapter extends ArrayAdapter<JSONObject>{
	
	private Context mContext;
	public MPSSuperRecordAdapter(Context context, List<JSONObject> list) {
		super(context,R.layout.v4_super_history_item, list);
		mContext = context;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		// A fresh row is inflated only when no view is offered for reuse; its child views are
		// looked up once and cached in the holder tag, which the else branch reads back on later
		// binds.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_history_item, null);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
			holder.line1 = (ImageView) convertView.findViewById(R.id.line1);
			holder.line2 = (ImageView) convertView.findViewById(R.id.line2);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.creator = (TextView) convertView.findViewById(R.id.tv_creator);
			holder.peoNum = (TextView) convertView.findViewById(R.id.tv_hasnum);
			holder.percent1 = (TextView) convertView.findViewById(R.id.tv_per1);
			holder.percent2 = (TextView) convertView.findViewById(R.id.tv_per2);
			holder.percent3 = (TextView) convertView.findViewById(R.id.tv_per3);
			holder.already1 = (TextView) convertView.findViewById(R.id.tv_already1);
			holder.tv_xiaoyu = (TextView) convertView.findViewById(R.id.tv_xiaoyu1);
			holder.tv_xiaoyu2 = (TextView) convertView.findViewById(R.id.tv_xiaoyu2);
			holder.tv_error = (TextView) convertView.findViewById(R.id.tv_error);
			holder.per2 = (LinearLayout) convertView.findViewById(R.id.per2);
			holder.per3 = (LinearLayout) convertView.findViewById(R.id.per3);
			holder.error_layout = (LinearLayout) convertView.findViewById(R.id.error_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Status 0, 1 and 257 each show the banner with their own tip text, and any other value
		// hides it. Because rows are reused, the GONE branch is what clears a banner left from an
		// earlier record. optInt reads a missing status as 0.
		int staus = json.optInt("status");
		if(staus == 0){
			holder.error_layout.setVisibility(View.VISIBLE);
			holder.tv_error.setText(ralrano.core.R.string.admin_record_tip_transcoding);
		} else if(staus == 1){
			holder.error_layout.setVisibility(View.VISIBLE);
			holder.tv_error.setText(ralrano.core.R.string.admin_record_tip_waiting);
		} else if(staus == 257){
			holder.error_layout.setVisibility(View.VISIBLE);
			holder.tv_error.setText(ralrano.core.R.string.admin_record_tip_failed);
		} else {
			holder.error_layout.setVisibility(View.GONE);
		}
		holder.title.setText(json.optString("name"));
		holder.time.setText(GKUtils.getFormatDate(mContext, json.optString("start_time")));
		JSONObject extra = json.optJSONObject("extra");
		// Shows the raw finish and total strings, e.g. "12/40", separately from the percentage
		// worked out below.
		holder.peoNum.setText(new StringBuilder().append(extra.optString("finish")).append("/").append(extra.optString("total")));
		JSONObject child_info = json.optJSONObject("child_info");
		String type = child_info.optString("child_type");
		holder.creator.setText(json.optString("creater"));
		// Both "<" markers get their text on every bind; their visibility is decided in each
		// branch below.
		holder.tv_xiaoyu.setText("<");
		holder.tv_xiaoyu2.setText("<");
		// Exam records show the pass-rate and average-score columns with their separators. All
		// other types hide them with INVISIBLE, which keeps their space in the row.
		if("newexam".equals(type)){
			holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_test);
			holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
			holder.percent3.setText(extra.optString("aver_score"));
			holder.per2.setVisibility(View.VISIBLE);
			holder.per3.setVisibility(View.VISIBLE);
			holder.line1.setVisibility(View.VISIBLE);
			holder.line2.setVisibility(View.VISIBLE);
			int finished = extra.optInt("finish");
			int total = extra.optInt("total");
			int pass = extra.optInt("exam_passed");
			int total2 = extra.optInt("exam_total");
			// A zero count shows 0 directly without dividing.
			if(finished == 0){
				holder.percent1.setText("0");
				holder.tv_xiaoyu.setVisibility(View.GONE);
			} else {
				// Percent of the total that finished, e.g. 45 of 60 gives 75.0 and shows "75"; the
				// int cast truncates, so 2 of 3 shows "66". Results over 100 show as 100, and a
				// nonzero count over a total of 0 divides to Infinity and also lands on 100. Below
				// 1, such as 3 of 400 giving 0.75, the "<" marker is shown beside "1", so the row
				// never reads 0 while someone has finished.
				float per = ((float)finished/(float)total)*100;
				if(per >= 1){
					holder.tv_xiaoyu.setVisibility(View.GONE);
					if(per > 100){
						holder.percent1.setText("100");
					}else {
						holder.percent1.setText(new StringBuilder().append((int)per));
					}
				} else {
					holder.tv_xiaoyu.setVisibility(View.VISIBLE);
					holder.percent1.setText("1");
				}
			}
			// Same scheme for the pass rate, using exam_passed over exam_total and the second "<"
			// marker.
			if(pass == 0){
				holder.percent2.setText("0");
				holder.tv_xiaoyu2.setVisibility(View.GONE);
			} else {
				float per = ((float)pass/(float)total2)*100;
				if(per >= 1){
					holder.tv_xiaoyu2.setVisibility(View.GONE);
					if(per > 100){
						holder.percent2.setText("100");
					} else {
						holder.percent2.setText(new StringBuilder().append((int)per));
					}
				} else {
					holder.tv_xiaoyu2.setVisibility(View.VISIBLE);
					holder.percent2.setText("1");
				}
			}
		} else {
			holder.per2.setVisibility(View.INVISIBLE);
			holder.per3.setVisibility(View.INVISIBLE);
			holder.line1.setVisibility(View.INVISIBLE);
			holder.line2.setVisibility(View.INVISIBLE);
			// Non-exam records only compute the finish percentage, with the same rounding,
			// clamping and below-1 rule as the exam branch.
			int finish = extra.optInt("finish");
			if(finish == 0){
				holder.percent1.setText("0");
				holder.tv_xiaoyu.setVisibility(View.GONE);
			} else {
				int total = extra.optInt("total");
				float per = ((float)finish/(float)total)*100;
				if(per >= 1){
					holder.tv_xiaoyu.setVisibility(View.GONE);
					if(per > 100){
						holder.percent1.setText("100");
					}else {
						holder.percent1.setText(new StringBuilder().append((int)per));
					}
				} else {
					holder.tv_xiaoyu.setVisibility(View.VISIBLE);
					holder.percent1.setText("1");
				}
			}
			// Only the label and icon differ between these types; an empty child_type gets the
			// generic icon.
			if("mobiletask".equals(type)){
				holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_mobile);
				holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
			} else if("lightapp".equals(type)){
				holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_read));
				holder.typeIcon.setImageResource(R.drawable.ic_v4_record_light_app);
			} else if("notice".equals(type)){
				holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_notice_pass));
				holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_notice);
			} else if("survey".equals(type)){
				holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
				holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_servey);
			} else if("course".equals(type)){
				holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
				holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_course);
			} else if(TextUtils.isEmpty(type)){
				holder.already1.setText(mContext.getString(ralrano.core.R.string.super_record_finished));
				holder.typeIcon.setImageResource(R.drawable.ic_v4_super_record_all);
			}
		}
		return convertView;
	}
	
	/**
	 * Child views of one row, filled once per inflated row so later binds skip the lookups.
	 */
	private class ViewHolder{
		ImageView typeIcon;
		ImageView line1;
		ImageView line2;
		TextView title;
		TextView time;
		TextView creator;
		TextView percent1;
		TextView percent2;
		TextView percent3;
		TextView already1;
		TextView tv_xiaoyu;
		TextView tv_xiaoyu2;
		LinearLayout per2;
		LinearLayout per3;
		TextView peoNum;
		LinearLayout error_layout;
		TextView tv_error;
	}
	

	
}
