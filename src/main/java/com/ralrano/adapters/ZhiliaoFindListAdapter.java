package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

import ralrano.core.component.RoundedImageView;

/**
 * Rows of "Find" and of the question search: asker, title, number of answers, time
 * ({id, title, discuss_count, create_time, user_info}).
 */
public class ZhiliaoFindListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public ZhiliaoFindListAdapter(Context context, List<JSONObject> list) {
		super(context, 0, list);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.v4_zhiliao_find_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.zhiliao_item_title);
		TextView count = (TextView) convertView.findViewById(R.id.zhiliao_item_count);
		TextView time = (TextView) convertView.findViewById(R.id.zhiliao_item_time);
		TextView owner = (TextView) convertView.findViewById(R.id.zhiliao_item_owner_name);
		RoundedImageView photo = (RoundedImageView) convertView.findViewById(R.id.zhiliao_item_owner_img);
		TextView headDefault = (TextView) convertView.findViewById(R.id.zhiliao_item_owner_img_default);
		title.setText(jsonObj.optString("title"));
		count.setText(mContext.getString(R.string.zhiliao_answer_count, jsonObj.optInt("discuss_count")));
		time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("create_time")));
		JSONObject user = jsonObj.optJSONObject("user_info");
		String name = user == null ? "" : user.optString("real_name");
		if (GeneralTools.isEmpty(name) || "null".equals(name)) {
			name = user == null ? "" : user.optString("account_name");
		}
		owner.setText(name);
		String icon = user == null ? null : user.optString("icon");
		if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
			photo.setVisibility(View.GONE);
			headDefault.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(headDefault, name, true);
		} else {
			photo.setVisibility(View.VISIBLE);
			headDefault.setVisibility(View.GONE);
			MPSImageLoader.showHttpImageNotAnim(icon, photo);
		}
		return convertView;
	}
}
