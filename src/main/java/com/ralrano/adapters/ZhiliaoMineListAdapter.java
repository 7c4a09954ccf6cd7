package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of "Mine": the questions the user asked or answered ({plane, title, discuss_count,
 * unread, last_update_time}); new answers since the last visit show as a count.
 */
public class ZhiliaoMineListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public ZhiliaoMineListAdapter(Context context, List<JSONObject> list) {
		super(context, 0, list);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.v4_zhiliao_mine_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.zhiliao_item_title);
		TextView count = (TextView) convertView.findViewById(R.id.zhiliao_item_count);
		TextView time = (TextView) convertView.findViewById(R.id.zhiliao_item_time);
		TextView unread = (TextView) convertView.findViewById(R.id.zhiliao_item_unread);
		title.setText(jsonObj.optString("title"));
		count.setText(mContext.getString(R.string.zhiliao_answer_count, jsonObj.optInt("discuss_count")));
		time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("last_update_time")));
		int unreadCount = jsonObj.optInt("unread");
		unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
		unread.setText(String.valueOf(unreadCount));
		return convertView;
	}
}
