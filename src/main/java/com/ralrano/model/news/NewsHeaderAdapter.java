/*
 * A ViewPager adapter that builds an image page for each headline cover in the shared list. A tap
 * on a page starts the news detail with the item's id and comment count.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * Pages of the headline pager: one cover per headline; a tap opens the news detail as a list row
 * does.
 */
public class NewsHeaderAdapter extends PagerAdapter {

	private Context mContext;
	private List<NewsEntity> mDatas;

	public NewsHeaderAdapter(Context context, List<NewsEntity> datas) {
		mContext = context;
		mDatas = datas;
	}

	@Override
	public int getCount() {
		// The count follows the list passed in, which the caller may change and then notify.
		return mDatas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// pages are rebuilt on every refresh of the headlines
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new ImageView is built for every page, and the page uses the placeholder when the
		// cover is empty.
		final NewsEntity entity = mDatas.get(position);
		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (GeneralTools.isEmpty(entity.getBigCover())) {
			image.setImageResource(R.drawable.display_image_onloading_small);
		} else {
			MPSImageLoader.showHttpImage(entity.getBigCover(), image, true);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MPSNewsDetailPager.class);
				// The cached comment count is passed along with the id.
				intent.putExtra("news_id", entity.getId());
				intent.putExtra("news_comment_count", entity.getCommentCount());
				mContext.startActivity(intent);
			}
		});
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem returned as the page object.
		container.removeView((View) object);
	}
}
