/*
 * Fills the asker part of a question row on top of the base adapter's title, answer count and
 * create_time binding. The asker's name is real_name, falling back to account_name when real_name
 * is empty or the text "null". A missing user_info gives an empty name and no icon.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

import ralrano.core.component.RoundedImageView;

/**
 * Rows of "Find" and of the question search: asker, title, number of answers, time
 * ({id, title, discuss_count, create_time, user_info}).
 */
public class ZhiliaoFindListAdapter extends ZhiliaoListAdapter {

	public ZhiliaoFindListAdapter(Context context, List<JSONObject> list) {
		super(context, list, R.layout.v4_zhiliao_find_item, "create_time");
	}

	@Override
	protected void bindRow(View convertView, JSONObject jsonObj) {
		TextView owner = (TextView) convertView.findViewById(R.id.zhiliao_item_owner_name);
		RoundedImageView photo = (RoundedImageView) convertView.findViewById(R.id.zhiliao_item_owner_img);
		TextView headDefault = (TextView) convertView.findViewById(R.id.zhiliao_item_owner_img_default);
		JSONObject user = jsonObj.optJSONObject("user_info");
		String name = user == null ? "" : user.optString("real_name");
		// The literal "null" is checked because Android's optString returns that text for a JSON
		// null.
		if (GeneralTools.isEmpty(name) || "null".equals(name)) {
			name = user == null ? "" : user.optString("account_name");
		}
		owner.setText(name);
		String icon = user == null ? null : user.optString("icon");
		// Without an icon URL, the photo is hidden and a text badge built from the name takes its
		// place. The two views are always set opposite to each other, so a recycled row never
		// shows both.
		if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
			photo.setVisibility(View.GONE);
			headDefault.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(headDefault, name, true);
		} else {
			photo.setVisibility(View.VISIBLE);
			headDefault.setVisibility(View.GONE);
			MPSImageLoader.showHttpImageNotAnim(icon, photo);
		}
	}
}
