/*
 * An ArrayAdapter for the news list rows. Each row's views are found once and kept in a ViewHolder
 * stored in the row's tag, so recycled rows are bound again without new lookups. Every call resets
 * the content's visibility, so a recycled row never keeps the state of its last item.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * Rows of the news list: cover, title, abstract, category, date, comment and praise counts. The
 * blank entity (id 0) is drawn as an empty row.
 */
public class NewsListAdapter extends ArrayAdapter<NewsEntity> {

	private Context mContext;

	public NewsListAdapter(Context context, List<NewsEntity> list) {
		super(context, 0, list);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsEntity entity = getItem(position);
		ViewHolder holder;
		// The holder is built only when a row is inflated; reused rows take it back from their
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_news_list_item, null);
			holder.content = convertView.findViewById(R.id.news_item_content);
			holder.cover = (ImageView) convertView.findViewById(R.id.news_item_cover);
			holder.title = (TextView) convertView.findViewById(R.id.news_item_title);
			holder.summary = (TextView) convertView.findViewById(R.id.news_item_abstract);
			holder.label = (TextView) convertView.findViewById(R.id.news_item_label);
			holder.time = (TextView) convertView.findViewById(R.id.news_item_time);
			holder.counts = convertView.findViewById(R.id.news_item_counts);
			holder.commentCount = (TextView) convertView.findViewById(R.id.news_item_comment_count);
			holder.praiseCount = (TextView) convertView.findViewById(R.id.news_item_praise_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An entity with id 0 is made INVISIBLE rather than GONE, so the row keeps its height. It
		// returns before any text is bound.
		if (entity.getId() == 0) {
			holder.content.setVisibility(View.INVISIBLE);
			return convertView;
		}
		// Restores visibility on rows that were reused from an id 0 entity.
		holder.content.setVisibility(View.VISIBLE);
		holder.title.setText(entity.getName());
		holder.summary.setText(entity.getNewsAbstract());
		holder.label.setText(entity.getCategoryName());
		holder.time.setText(GKUtils.getFormatDate(mContext, entity.getCreateTime()));
		holder.commentCount.setText(String.valueOf(entity.getCommentCount()));
		holder.praiseCount.setText(String.valueOf(entity.getPraiseCount()));
		// The counts are shown only when commenting is enabled on the item.
		holder.counts.setVisibility(entity.isComment() ? View.VISIBLE : View.GONE);
		// An empty cover url shows the placeholder drawable instead of a network load.
		if (GeneralTools.isEmpty(entity.getBigCover())) {
			holder.cover.setImageResource(R.drawable.display_image_onloading_small);
		} else {
			MPSImageLoader.showHttpImage(entity.getBigCover(), holder.cover, true);
		}
		return convertView;
	}

	private static class ViewHolder {
		View content;
		ImageView cover;
		TextView title;
		TextView summary;
		TextView label;
		TextView time;
		View counts;
		TextView commentCount;
		TextView praiseCount;
	}
}
