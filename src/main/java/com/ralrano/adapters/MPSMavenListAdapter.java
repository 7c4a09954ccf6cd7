/*
 * Shows a multi-select list of experts with a check icon per row. Selected ids live in
 * mSelectedItems; clickPosition toggles an id and redraws, and getView reads the list to pick the
 * checked or unchecked icon.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MPSMavenListAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Check state lives here, not in row views, so recycled rows show the right icon.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	private Context mContext;

	public MPSMavenListAdapter(Context context, List<JSONObject> list) {
		super(context, 0, list);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_send_question_maven_item, null);
			holder.check = (ImageView) convertView.findViewById(R.id.maven_check);
			holder.name = (TextView) convertView.findViewById(R.id.maven_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			String name = jsonObj.optString("name");
			// The literal text "null" is blanked like an empty name.
			if (!GeneralTools.isEmpty(name) && !"null".equals(name))
				holder.name.setText(name);
			else
				holder.name.setText("");

			final String userId = jsonObj.optString("id");
			if (mSelectedItems.contains(userId))
				holder.check.setImageResource(R.drawable.ic_v4_super_cb_selected);
			else
				holder.check.setImageResource(R.drawable.ic_v4_super_cb_normal);
		}

		return convertView;
	}

	/**
	 * A second click on the same id removes it; notifyDataSetChanged redraws the check icons.
	 */
	public void clickPosition(String mavenId) {
		try {
			if (mSelectedItems.contains(mavenId))
				mSelectedItems.remove(mavenId);
			else
				mSelectedItems.add(mavenId);
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}

	final class ViewHolder {
		ImageView check;
		TextView name;
	}

}
