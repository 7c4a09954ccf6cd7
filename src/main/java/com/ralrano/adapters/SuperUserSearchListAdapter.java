/*
 * Adapts a list of JSONObject rows into search results that show either members or groups,
 * depending on mSearchType, with an optional checkbox on each row. Selection is held in
 * mSelectedItems (ids) and mSelectedJsons (the matching objects); the second constructor can seed
 * both, and clickPosition toggles them. Every toggle and every update ends in
 * notifyDataSetChanged, which counts how many listed ids are selected and reports that to the
 * UpdateSelecteStatus listener before the list redraws. getView reads the same mSelectedItems to
 * pick the checkbox image, so replacing the lists through the setters changes what the rows show.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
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

/*
 * 查询成员、班级的adapter
 */
public class SuperUserSearchListAdapter<T> extends ArrayAdapter<T> {
	
	public enum SearchType {
		MEMBER, GROUP
	}
	
	private Context mContext;
	/**
	 * Same list reference handed to the superclass; update clears and appends to it in place.
	 */
	private List<T> mAdapterData;
	
	/**
	 * Decides which fields getView binds; it is read on every bind, so rows already on screen only
	 * change after notifyDataSetChanged.
	 */
	private SearchType mSearchType = SearchType.MEMBER;
	// 已经选中的成员Id列表
	private ArrayList<String> mSelectedItems = new ArrayList<String>();
	// 已经选中的成员Id列表的json List
	private List<JSONObject> mSelectedJsons = new ArrayList<JSONObject>();
	// 查询列表选中项
	private ArrayList<String> mSearchDispSelectedItems = new ArrayList<String>();
	

	
	/**
	 * When false, getView hides the checkbox, though clickPosition still records toggles.
	 */
	private boolean isSelectedMode = false;
	
	private UpdateSelecteStatus mUpdateSelecteStatus;
	
	public SuperUserSearchListAdapter(Context context, List<T> objects, boolean isSelectedMode) {
		// The null check comes after super because Java requires the superclass constructor call
		// first; a null list is rejected with IllegalArgumentException.
		super(context, 0, objects);
		if(objects == null) {
			throw new IllegalArgumentException();
		}
		mAdapterData = objects;
		mContext = context;
		this.isSelectedMode = isSelectedMode;
	}
	
	public SuperUserSearchListAdapter(Context context, List<T> objects, boolean isSelectedMode, 
			ArrayList<String> mHaseSelectedIdList, ArrayList<JSONObject> mHasSelectedJsonList) {
		super(context, 0, objects);
		if(objects == null) {
			throw new IllegalArgumentException();
		}
		mAdapterData = objects;
		mContext = context;
		this.isSelectedMode = isSelectedMode;
		// Ids are copied one by one into this adapter's own list, so later changes to the caller's
		// list do not alter the selection.
		if (mHaseSelectedIdList != null) {
			for (String item : mHaseSelectedIdList) {
				mSelectedItems.add(item);
			}
		}
		if(mHasSelectedJsonList != null) {
			// The JSON objects are copied in as well, replacing whatever the list held.
			mSelectedJsons.clear();
			mSelectedJsons.addAll(mHasSelectedJsonList);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Items are cast to JSONObject, so T must hold JSONObject instances at runtime or this
		// throws ClassCastException.
		final JSONObject jsonObj = (JSONObject) getItem(position);
		
		ViewHolder holder = null;
		// Rows are recycled, and the holder kept in the view's tag saves the findViewById lookups
		// on later binds.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_user_search_list_item, null);
			holder.mNameTv = (TextView) convertView.findViewById(R.id.super_user_member_name_tv);
			holder.mJobTv = (TextView) convertView.findViewById(R.id.super_user_member_job_tv);
			holder.mDepartmentTv = (TextView) convertView.findViewById(R.id.super_user_member_department_tv);
			holder.mGroupCreatorTv = (TextView) convertView.findViewById(R.id.super_user_group_creator_tv);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.member_check_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		

		// 多选状态 则更新selected 状态
		if (isSelectedMode) {
			// Visibility and image are set in both branches because a recycled row may still show
			// the previous item's checkbox state.
			holder.checkImg.setVisibility(View.VISIBLE);
			// check paging selected status
			String userId = jsonObj.optString("id");
			// Example: with mSelectedItems ["7"], an item whose id is "7" shows the selected image
			// and any other id shows the normal one.
			if (mSelectedItems.contains(userId)) {
				holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
			} else {
				holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}
		} else {
			holder.checkImg.setVisibility(View.GONE);
		}
		// 加载数据
		switch (mSearchType) {
		case MEMBER:
			holder.mGroupCreatorTv.setVisibility(View.INVISIBLE);
			holder.mNameTv.setText(GeneralTools.getMemberName(jsonObj));
			holder.mDepartmentTv.setText(GeneralTools.formatReturnValue(jsonObj.optString("organization")));
			// 职位为学员的时候，不显示
			String jobName = GeneralTools.formatReturnValue(jsonObj.optString("role_name"));
			// Rows whose formatted role_name equals 学员 hide the job text; the other branch makes
			// it visible again because a recycled row may have hidden it.
			if (jobName.equals("学员")) {
				holder.mJobTv.setVisibility(View.INVISIBLE);
			} else {
				holder.mJobTv.setVisibility(View.VISIBLE);
				holder.mJobTv.setText(jobName);
			}
			break;
		case GROUP:
			holder.mGroupCreatorTv.setVisibility(View.VISIBLE);
			holder.mNameTv.setText(GeneralTools.formatReturnValue(jsonObj.optString("name")));
			// The count line is user_count (0 when absent, per optInt) followed by a string
			// resource, e.g. 12 and then the members label.
			holder.mDepartmentTv.setText(new StringBuilder().append(jsonObj.optInt("user_count")).append(mContext.getString(ralrano.core.R.string.memebers_people)).toString() );
			String creator = GeneralTools.formatReturnValue(jsonObj.optString("creator"));
			// An empty formatted creator hides the creator line; otherwise it shows the creator
			// label followed by the name.
			if (creator.equals("")) {
				holder.mGroupCreatorTv.setVisibility(View.INVISIBLE);
			} else {
				holder.mGroupCreatorTv.setVisibility(View.VISIBLE);
				holder.mGroupCreatorTv.setText(new StringBuilder().append(mContext.getString(ralrano.core.R.string.super_user_creator)).append(creator).toString());
			}
			holder.mJobTv.setVisibility(View.INVISIBLE);
			break;
			
		default:
			break;
		}
		
		return convertView;
	}
	

	static class ViewHolder {
		private TextView mNameTv;
		private TextView mJobTv;
		private TextView mDepartmentTv;
		private TextView mGroupCreatorTv;
		private ImageView checkImg;
	}

	
	public SearchType getmSearchType() {
		return mSearchType;
	}


	public void setmSearchType(SearchType mSearchType) {
		this.mSearchType = mSearchType;
	}

	
	/**
	 * isReset true replaces the rows and false appends them; nothing happens when mAdapterData is
	 * null, and notifyDataSetChanged then recounts the selection.
	 */
	public void update(List<T> objects, boolean isReset) {
		if (mAdapterData != null) {
			if (isReset) {
				mAdapterData.clear();
			}
			mAdapterData.addAll(objects);
			notifyDataSetChanged();
		}
		
		
	}

	@Override
	public void notifyDataSetChanged() {
		
		// Counts listed rows whose id is in mSelectedItems, e.g. rows a, b, c with selection [b,
		// x] give 1 because x is not listed; the count reaches the listener before the list
		// redraws.
		int count = 0;
		for (T item : mAdapterData) {
			JSONObject jsonObj = (JSONObject) item;
			String userId = jsonObj.optString("id");
			if (mSelectedItems.contains(userId)) {
				count++;
			}
		}
		if (mUpdateSelecteStatus != null) mUpdateSelecteStatus.updateSelecteSize(count);
		super.notifyDataSetChanged();
	}

	// 选中列表项
	public  void clickPosition(String userId, JSONObject jsonObject) {
		// 设置选中与非选中状态
		try {
			// A selected id is removed from the id list, along with the first stored JSON whose id
			// field matches; an unselected id is added to both lists.
			if (mSelectedItems.contains(userId)) {
				mSelectedItems.remove(userId);
				JSONObject removeJson = null;
				for (JSONObject json : mSelectedJsons) {
					if (json.optString("id").equals(userId)) {
						removeJson = json;
						break;
					}
				}
				mSelectedJsons.remove(removeJson);
			} else {
				mSelectedItems.add(userId);
				mSelectedJsons.add(jsonObject);

			}

			// This list is toggled separately, so it holds the ids clicked an odd number of times
			// here, including seeded ids that were clicked off.
			if (mSearchDispSelectedItems.contains(userId)) {
				mSearchDispSelectedItems.remove(userId);
			} else {
				mSearchDispSelectedItems.add(userId);
			}

			notifyDataSetChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}
	
	/**
	 * 获取已选中列表项的个数
	 * */
	public int getSelectCount(){
		// Counts mSearchDispSelectedItems, not mSelectedItems, so seeded ids that were never
		// clicked are not included.
		return mSearchDispSelectedItems.size();
	}
	
	/**
	 * 获取已选中列表项
	 * */
	public ArrayList<String> getmSelectedItems() {
		// Returns the live list, so callers see and can change the adapter's selection directly.
		return mSelectedItems;
	}


	public void setmSelectedItems(ArrayList<String> mSelectedItems) {
		// Replaces the list that getView and notifyDataSetChanged read; rows reflect it only after
		// the next notifyDataSetChanged.
		this.mSelectedItems = mSelectedItems;
	}
	
	public UpdateSelecteStatus getmUpdateSelecteStatus() {
		return mUpdateSelecteStatus;
	}

	public void setmUpdateSelecteStatus(UpdateSelecteStatus mUpdateSelecteStatus) {
		this.mUpdateSelecteStatus = mUpdateSelecteStatus;
	}

	/**
	 * Receives the number of selected rows among the listed data each time notifyDataSetChanged
	 * runs.
	 */
	public static interface UpdateSelecteStatus {
		public void updateSelecteSize(int size);
	}

	/**
	 * 已选中列表项
     */
	public List<JSONObject> getmSelectedJsons() {
		// Returns the live list that clickPosition keeps in step with mSelectedItems.
		return mSelectedJsons;
	}

	public void setmSelectedJsons(List<JSONObject> mSelectedJsons) {
		this.mSelectedJsons = mSelectedJsons;
	}
}
