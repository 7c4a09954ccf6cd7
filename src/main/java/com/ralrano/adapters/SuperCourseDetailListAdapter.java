/*
 * Binds a list of JSON objects to reused item rows, showing each object's "title" text and a
 * thumbnail chosen from its "media_type" value. Each row is inflated once, and its child views are
 * cached in a holder stored as the view's tag, so recycled rows skip the lookups.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SuperCourseDetailListAdapter extends ArrayAdapter<JSONObject> {

	private Context mContext;

	public SuperCourseDetailListAdapter(Context context, List<JSONObject> list) {
		super(context, 0, list);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View
					.inflate(
							mContext,
							R.layout.v4_super_create_add_matrial_item,
							null);
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.matrial_thumb);
			holder.check = (ImageView) convertView
					.findViewById(R.id.matrial_check);
			holder.title = (TextView) convertView
					.findViewById(R.id.matrial_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The check mark is hidden on every bind, new or recycled, so this list never shows
		// selection state.
		holder.check.setVisibility(View.GONE);
		if (jsonObj != null) {
			// optInt returns 0 when "media_type" is missing or not numeric, and 0 falls through to
			// the image-loader branch below.
			int mType = jsonObj.optInt("media_type");
			Log.v("tbp", "mtype====" + mType);
			holder.title.setText(jsonObj.optString("title"));
			// Media types 1, 100 and 6 each map to a fixed drawable. Any other value loads a
			// remote image from the object's "url" with a fixed query suffix appended.
			if (mType == 1) {
				holder.thumb
						.setImageResource(R.drawable.ic_v4_super_pdf);
			} else if (mType == 100) {
				holder.thumb
						.setImageResource(R.drawable.ic_v4_super_plantask);
			} else if (mType == 6) {
				holder.thumb
						.setImageResource(R.drawable.ic_v4_super_lightapp);
			} else {
				MPSImageLoader
						.showHttpImageNotAnim(
								jsonObj.optString("url")
										+ "?vframe/jpg/offset/1/w/120/h/80",
								holder.thumb);
			}
		}
		return convertView;

	}

	final class ViewHolder {
		ImageView thumb;
		ImageView check;
		TextView title;
	}
}
