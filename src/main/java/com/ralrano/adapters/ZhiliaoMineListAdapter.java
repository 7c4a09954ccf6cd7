package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Rows of "Mine": the questions the user asked or answered ({plane, title, discuss_count,
 * unread, last_update_time}); new answers since the last visit show as a count.
 */
public class ZhiliaoMineListAdapter extends ZhiliaoListAdapter {

	public ZhiliaoMineListAdapter(Context context, List<JSONObject> list) {
		super(context, list, R.layout.v4_zhiliao_mine_item, "last_update_time");
	}

	@Override
	protected void bindRow(View convertView, JSONObject jsonObj) {
		TextView unread = (TextView) convertView.findViewById(R.id.zhiliao_item_unread);
		int unreadCount = jsonObj.optInt("unread");
		unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
		unread.setText(String.valueOf(unreadCount));
	}
}
