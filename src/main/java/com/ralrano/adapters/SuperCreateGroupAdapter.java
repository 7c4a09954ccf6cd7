/*
 * Lists groups from JSON objects with a check icon per row and keeps the selected group ids as
 * strings. The constructor seeds the selection from members whose type is 1. clickPosition toggles
 * an id and refreshes, and getView compares each row's "id" with the selection to pick the checked
 * or unchecked drawable. isSelectedAtPosition checks membership by id, not by position.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SuperMemberEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateGroupAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;
	/**
	 * Holds the selected group ids, which are compared with each row's "id" string using
	 * List.contains, a linear scan.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();

	public SuperCreateGroupAdapter(Context context, List<JSONObject> list,
			List<SuperMemberEntity> selectedList) {
		super(context, 0, list);
		mContext = context;

		if (selectedList != null) {
			for (int i = 0; i < selectedList.size(); i++) {
				SuperMemberEntity entity = selectedList.get(i);
				// Only members of type 1 are preselected; every other member type is ignored.
				if (1 == entity.getMemberType()) {
					mSelectedItems.add(entity.getMemberId());
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.v4_super_create_add_group_item, null);
			holder.groupCb = (ImageView) convertView
					.findViewById(R.id.ic_group_check);
			holder.groupName = (TextView) convertView
					.findViewById(R.id.group_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			String groupame = jsonObj.optString("name");
			holder.groupName.setText(groupame);
		}
		String groupId = "";
		groupId = jsonObj.optString("id");
		// The check drawable is set on every bind because a recycled row still holds the previous
		// row's image.
		if (mSelectedItems.contains(groupId))
			holder.groupCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
		else
			holder.groupCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
		return convertView;
	}

	/**
	 * Removes the id if it is already selected and adds it otherwise, then redraws. For example,
	 * toggling "7" twice leaves the selection as it started.
	 */
	public void clickPosition(String groupId) {
		try {
			if (mSelectedItems.contains(groupId)) {
				mSelectedItems.remove(groupId);
			} else {
				mSelectedItems.add(groupId);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSelectedAtPosition(String groupId) {
		return mSelectedItems.contains(groupId);
	}

	private class ViewHolder {
		TextView groupName;
		ImageView groupCb;
	}
}
