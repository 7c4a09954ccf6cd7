/*
 * Fills a grid with one fixed-size image cell per ImageUrl entry. Each bind sizes the cell from
 * two dimension resources and picks the picture by the entry's category: categories 1, 2 and 4
 * show fixed drawables, category 3 loads the entry's URL through MPSImageLoader, and any other
 * category hides the image.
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
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.OptionEntity.ImageUrl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import ralrano.core.component.RoundedImageView;

import java.util.List;

public class TestOptionPicsAdapter extends ArrayAdapter<ImageUrl> {
	
	private LayoutInflater mInflater;
	private int width,height;
	private DisplayImageOptions options;

	public TestOptionPicsAdapter(Context context, List<ImageUrl> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getDimension returns pixels as a float, and the cast truncates them, e.g. 100.7 becomes
		// 100.
		width = (int) context.getResources().getDimension(R.dimen.airplane_gridview_item_width);
		height = (int) context.getResources().getDimension(R.dimen.airplane_gridview_item_height);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.exam_pic) // 加载图片时显示的图片
		.showImageForEmptyUri(R.drawable.exam_pic) // uri为空时显示的图片
		.showImageOnFail(R.drawable.exam_pic) // 加载失败时显示的图片
		.cacheInMemory(false) // 是否保存图片到内存
		.cacheOnDisc(true) //是否保存到硬盘
		.considerExifParams(true)   //是否考虑JPEG图像EXIF参数
		.bitmapConfig(Bitmap.Config.RGB_565)   //色彩格式
		.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageUrl entity = getItem(position);
		GridHolder holder = null;
		
		if(convertView==null){
			holder = new GridHolder();
			convertView = mInflater.inflate(R.layout.airplane_pics_item, null);
			holder.picImg = (RoundedImageView) convertView.findViewById(R.id.pic_item);
			convertView.setTag(holder);
		}else{
			holder = (GridHolder) convertView.getTag();
		}
		// Size and scale type are applied again on each bind, so new and recycled cells alike get
		// the same fixed dimensions with the image stretched to fill them.
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(width, height);   
		holder.picImg.setLayoutParams(p);
		holder.picImg.setScaleType(ImageView.ScaleType.FIT_XY);//设置ImageView对象布局
		loadImage(entity, holder.picImg);
		
		return convertView;
	}
	
	private void loadImage(ImageUrl entity, ImageView picImg) {
		//设置默认图片
		String url = entity.getImageUrl();
		int category = entity.getImageCategory();
		// Every branch sets visibility because a recycled cell may have been hidden by an earlier
		// entry.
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
			MPSImageLoader.showHttpImageNotAnim(url, picImg);
		}else{
			picImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the image view in the cell's tag so recycled cells skip findViewById.
	 */
	private class GridHolder {
		private RoundedImageView picImg;
	}  
	
}
