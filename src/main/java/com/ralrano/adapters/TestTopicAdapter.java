/*
 * Shows a QuestionImage list as fixed-size grid cells, like the option picture grid, but loads
 * category 3 pictures through the shared ImageLoader with the options built here. Those options
 * show the exam_pic drawable while loading, for an empty URI and on failure, keep nothing in
 * memory or on disk, and decode as RGB_565. Categories 1, 2 and 4 show fixed drawables, and any
 * other category hides the cell's image.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.QuestionEntity.QuestionImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

public class TestTopicAdapter extends ArrayAdapter<QuestionImage>{
	
	private LayoutInflater mInflater;
	private int width,height;
	private DisplayImageOptions options;

	public TestTopicAdapter(Context context, List<QuestionImage> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The float dimensions are truncated to whole pixels once, at construction.
		width = (int) context.getResources().getDimension(R.dimen.airplane_gridview_item_width);
		height = (int) context.getResources().getDimension(R.dimen.airplane_gridview_item_height);
		options = new DisplayImageOptions.Builder() 
		.showImageOnLoading(R.drawable.exam_pic) // 加载图片时显示的图片
		.showImageForEmptyUri(R.drawable.exam_pic) // uri为空时显示的图片
		.showImageOnFail(R.drawable.exam_pic) // 加载失败时显示的图片
		.cacheInMemory(false) // 是否保存图片到内存
		.cacheOnDisc(false) //是否保存到硬盘
		.considerExifParams(false)   //是否考虑JPEG图像EXIF参数
		.bitmapConfig(Bitmap.Config.RGB_565)   //色彩格式
		.build();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final QuestionImage entity = getItem(position);
		GridHolder holder = null;
		if(convertView==null){
			holder = new GridHolder();
			convertView = mInflater.inflate(R.layout.airplane_pics_item, null);
			holder.picImg = (RoundedImageView) convertView.findViewById(R.id.pic_item);
			convertView.setTag(holder);
		}else{
			holder = (GridHolder) convertView.getTag();
		}
		// Applied again on every bind, so recycled cells keep the fixed size and FIT_XY
		// stretching.
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(width, height);   
		holder.picImg.setLayoutParams(p);
		holder.picImg.setScaleType(ImageView.ScaleType.FIT_XY);//设置ImageView对象布局
		loadImage(entity, holder.picImg);
		
		return convertView;
	}
	
	private void loadImage(QuestionImage entity, ImageView picImg) {
		//设置默认图片
		String url = entity.getImageUrl();
		int category = entity.getImageCategory();
		// Visibility is set in every branch so that a cell hidden for an earlier entry shows
		// again.
		if(1 == category){
			picImg.setVisibility(View.VISIBLE);
			picImg.setImageResource(R.drawable.exam_video);
		}else if (2 == category) {
			picImg.setVisibility(View.VISIBLE);
			picImg.setImageResource(R.drawable.exam_audio);
		}else if (4 == category) {
			picImg.setVisibility(View.VISIBLE);
			picImg.setImageResource(R.drawable.exam_pdf);
		}else if (3 == category) {
			picImg.setVisibility(View.VISIBLE);
			// Caching is turned off in options, so the picture is kept neither in memory nor on
			// disk between binds.
			ImageLoader.getInstance().displayImage(url, picImg ,options);
		}else{
			picImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the image view found once for each inflated cell.
	 */
	private class GridHolder {
		private RoundedImageView picImg;

	}  
}
