/*
 * Shows a grid of local videos with thumbnails and a check mark, allowing at most one selected
 * item. A parallel list of flags, one per item at construction, holds the selection. Tapping a
 * thumbnail clears the previous pick, toggles the tapped one, refreshes and reports the new state
 * to the listener. Thumbnails come from a loader that may answer at once or later through a
 * callback.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateAddVideoPager;
import com.ralrano.utils.ThumbnailTools;

import java.util.ArrayList;
import java.util.List;

public class SuperCreateVideoAdapter extends ArrayAdapter<SuperCreateAddVideoPager.VideoInfo> {
    private Context mContext;
    private OnSelectedListener mSelectedListener;
    /**
     * Indexed by position; it must hold one entry per item and is sized in the constructor.
     */
    private List<Boolean> mSelectedStatu= new ArrayList<Boolean>();

    /**
     * Last tapped position, or -1 before any tap.
     */
    private int mLastPosition = -1;

    public SuperCreateVideoAdapter(Context context, List<SuperCreateAddVideoPager.VideoInfo> objects, OnSelectedListener mSelectedListener) {
        super(context, 0, objects);
        this.mContext = context;
        this.mSelectedListener = mSelectedListener;

        for (int i = 0; i < objects.size(); i++) {
            mSelectedStatu.add(false);
        }
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SuperCreateAddVideoPager.VideoInfo bean = getItem(position);
        final ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_super_create_add_video_item, null);
            viewHolder.videoThumb = (ImageView) convertView.findViewById(R.id.ic_video_thumb);
            viewHolder.videoCb = (ImageView) convertView.findViewById(R.id.ic_video_check);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        if(mSelectedStatu.get(position)){
            viewHolder.videoCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
        }else{
            viewHolder.videoCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
        }
        

        viewHolder.videoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With item 2 selected, tapping 5 sets 2 false and 5 true; tapping 5 again toggles
                // it off while mLastPosition stays 5.
                if(mLastPosition != -1 && mLastPosition != position){
                    mSelectedStatu.set(mLastPosition, false);
                }
                
                mSelectedStatu.set(position, !mSelectedStatu.get(position));
                mLastPosition = position;
                notifyDataSetChanged();
                
                if(mSelectedListener != null){
                    mSelectedListener.onSelected(position, mSelectedStatu.get(position));
                }
            }

        });
        final String videoPath = bean.getVideoPath();
        // The tag records which path this view now expects, and the image is cleared so a recycled
        // view does not show the old video in the meantime.
        viewHolder.videoThumb.setTag(videoPath);
        viewHolder.videoThumb.setImageDrawable(null);
        Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(
                ThumbnailTools.ThumbnailType.Video, videoPath,
                120, 120, new ThumbnailTools.LoadThumbnailCallBack() {
                    @Override
                    public void onLoad(Bitmap bitmap, String path) {
                        // Applies a late thumbnail only if the view still carries this exact path
                        // string, so a recycled view is not given another row's image.
                        if (bitmap != null && viewHolder.videoThumb.getTag() == videoPath) {
                            viewHolder.videoThumb.setImageBitmap(bitmap);
                        }
                    }
                });
        // A thumbnail returned directly is shown at once.
        if (bitmap != null) {
            viewHolder.videoThumb.setImageBitmap(bitmap);
        }
        return convertView;
    }

    static class ViewHolder {
        private ImageView videoThumb;
        private ImageView videoCb;
    }
    
    /**
     * Receives the tapped position and whether it is now selected.
     */
    public interface OnSelectedListener{
        public void onSelected(int position, boolean isSelected);
    }
}
