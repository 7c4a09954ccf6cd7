/*
 * Template for question rows. getView inflates the subclass's layout for views that are not
 * recycled, binds the title, discuss_count and the date read under the subclass's time key, then
 * calls bindRow for the rest. The layout must contain the three shared text views.
 */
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

/** Question rows of the Q&A lists: title, number of answers and the time in timeKey; bindRow fills the rest. */
abstract class ZhiliaoListAdapter extends ArrayAdapter<JSONObject> {

	protected Context mContext;
	private final int mLayoutId;
	private final String mTimeKey;

	ZhiliaoListAdapter(Context context, List<JSONObject> list, int layoutId, String timeKey) {
		// Resource id 0 is passed because getView inflates mLayoutId itself.
		super(context, 0, list);
		mContext = context;
		mLayoutId = layoutId;
		mTimeKey = timeKey;
	}

	protected abstract void bindRow(View convertView, JSONObject jsonObj);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, mLayoutId, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.zhiliao_item_title);
		TextView count = (TextView) convertView.findViewById(R.id.zhiliao_item_count);
		TextView time = (TextView) convertView.findViewById(R.id.zhiliao_item_time);
		title.setText(jsonObj.optString("title"));
		count.setText(mContext.getString(R.string.zhiliao_answer_count, jsonObj.optInt("discuss_count")));
		// The key depends on the subclass; for example, Find passes create_time. A missing key
		// hands the formatter an empty string.
		time.setText(GKUtils.getFormatDate(mContext, jsonObj.optString(mTimeKey)));
		// bindRow runs last, so a subclass can overwrite anything bound above.
		bindRow(convertView, jsonObj);
		return convertView;
	}
}
