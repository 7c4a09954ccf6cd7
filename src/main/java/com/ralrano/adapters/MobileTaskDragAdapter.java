/*
 * Backs a draggable grid of media thumbnails whose items are maps holding one value under
 * IMAGE_KEY. The grid reads which trailing items are disabled, calls reorderItems while dragging,
 * setHideItem to blank the dragged cell and removeItem to delete. Disabled cells expect an Integer
 * drawable resource under IMAGE_KEY, and every other cell expects an SDCardChildBean describing an
 * image or video file.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.draggridview.DragGridBaseAdapter;
import ralrano.core.component.draggridview.DragGridView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class  MobileTaskDragAdapter extends BaseAdapter implements DragGridBaseAdapter {
	
	/**
	 * -1 means no cell is hidden.
	 */
	private int mHidePosition = -1;
	public final static String IMAGE_KEY = "item_image";
	private List<HashMap<String, Object>> mList;
	private LayoutInflater mInflater;
	/**
	 * Starts at 0, so the first cell is highlighted until another position is set.
	 */
	private int mCurrentSelectedPosition;
	private boolean mShowDeleteIcon;
	private DragGridView mDragGridView;
	
	public MobileTaskDragAdapter(Context context, List<HashMap<String, Object>> list, DragGridView view){
		mList = list;
		mDragGridView = view;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setShowDeleteIcon(boolean showDeleteIcon){
		mShowDeleteIcon = showDeleteIcon;
	}
	
	public boolean getShowDelelteIcon(){
		return mShowDeleteIcon;
	}
	
	public void setCurrentSelectedPosition(int position){
		mCurrentSelectedPosition = position;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call with no reuse, so each cell starts from layout
		// defaults; that is why the hidden state below only ever sets INVISIBLE.
		View view = mInflater.inflate(R.layout.plantask_edit_item, null);
		final ImageView dragImage = (ImageView) view.findViewById(R.id.plan_edit_item_image);
		ImageView deleteIcon = (ImageView) view.findViewById(R.id.plan_edit_item_delete);
		boolean needDisableItem = false;
		// Last disables only the final cell and LastTwo the final two; any other setting disables
		// none. Disabled cells show their drawable on white with no delete icon.
		if(mDragGridView.getDisableItems() == DragGridView.DisableItems.Last){
			if(position == mList.size() - 1){
				needDisableItem = true;
			} else {
				needDisableItem = false;
			}
		} else if(mDragGridView.getDisableItems() == DragGridView.DisableItems.LastTwo){
			if(position == mList.size() - 1 || position == mList.size() - 2){
				needDisableItem = true;
			} else {
				needDisableItem = false;
			}
		}
		if(needDisableItem){
			dragImage.setImageResource(((Integer)mList.get(position).get(IMAGE_KEY)));
			deleteIcon.setVisibility(View.GONE);
			dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			if(mShowDeleteIcon){
				deleteIcon.setVisibility(View.VISIBLE);
			} else {
				deleteIcon.setVisibility(View.GONE);
			}
			SDCardChildBean bean = (SDCardChildBean) (mList.get(position).get(IMAGE_KEY));
			ThumbnailTools.ThumbnailType type = null;
			// Type 0 is loaded as an image thumbnail, anything else as a video thumbnail.
			if(bean.getType() == 0){
				type = ThumbnailTools.ThumbnailType.Image;
			} else {
				type = ThumbnailTools.ThumbnailType.Video;
			}
			// Requests a 150 by 150 thumbnail. A bitmap returned at once is shown directly, and
			// the callback sets one that arrives later on this cell's image view.
			Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(type, bean.getRealPath(), 150,
					150, new ThumbnailTools.LoadThumbnailCallBack() {
						@Override
						public void onLoad(Bitmap bitmap, String path) {
							if(bitmap != null){
								dragImage.setImageBitmap(bitmap);
							}
						}
					});
			if(bitmap != null){
				dragImage.setImageBitmap(bitmap);
			}
			// The selected cell gets a grey background, all others white.
			if(position == mCurrentSelectedPosition){
				dragImage.setBackgroundColor(Color.parseColor("#d9d9d9"));
			} else {
				dragImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			
		}
		if(position == mHidePosition){
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	/**
	 * Moves the item at oldPosition to newPosition by swapping neighbours, shifting the items
	 * between them by one. For [A,B,C,D], moving 0 to 2 gives [B,A,C,D] and then [B,C,A,D]; the
	 * final set writes A where it already sits. This method does not notify the grid itself.
	 */
	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		HashMap<String, Object> temp = mList.get(oldPosition);
		if(oldPosition < newPosition){
			for(int i = oldPosition; i < newPosition; i++){
				Collections.swap(mList, i, i + 1);
			}
		} else if(oldPosition > newPosition){
			for(int i = oldPosition; i > newPosition; i--){
				Collections.swap(mList, i, i-1);
			}
		}
		mList.set(newPosition,  temp);
	}

	@Override
	public void setHideItem(int hidePosition) {
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(int removePosition) {
		mList.remove(removePosition);
		notifyDataSetChanged();	
	}

	@Override
	public int getItemsCount() {
		return mList.size();
	}

}
