/*
 * Turns a list of course JSON objects into list rows and reuses each inflated row through a
 * ViewHolder kept in the view's tag. getView reads the name, description, click count and cover
 * URL with the opt getters, so a missing key shows an empty string or zero instead of failing.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.MPSImageLoader;

import org.json.JSONObject;

import java.util.List;

/**
 * Rows of college courses: cover, name, description and click count of each course JSON.
 */
public class SBCourseListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<JSONObject> mDatas;

    public SBCourseListAdapter(Context context, List<JSONObject> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the course's "id" field. A course without that field gives 0, so ids are not
        // guaranteed to be unique.
        return mDatas.get(position).optLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_sb_course_list_item, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.sb_course_cover);
            holder.name = (TextView) convertView.findViewById(R.id.sb_course_name);
            holder.desc = (TextView) convertView.findViewById(R.id.sb_course_desc);
            holder.clicks = (TextView) convertView.findViewById(R.id.sb_course_clicks);
            // The holder is kept in the tag so that a recycled row skips the four findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject course = getItem(position);
        holder.name.setText(course.optString("name"));
        holder.desc.setText(course.optString("description"));
        holder.clicks.setText(mContext.getString(R.string.sb_course_click_num, course.optInt("click_num")));
        // The default image is set on every bind. A recycled row then never keeps the previous
        // course's cover, either while the new one loads or when this course has no cover.
        holder.cover.setImageResource(R.drawable.image_default);
        String cover = course.optString("big_cover");
        // optString gives an empty string for a missing big_cover, so only a non-empty URL is
        // loaded.
        if (cover.length() > 0) {
            MPSImageLoader.showHttpImage(cover, holder.cover);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView cover;
        TextView name;
        TextView desc;
        TextView clicks;
    }
}
