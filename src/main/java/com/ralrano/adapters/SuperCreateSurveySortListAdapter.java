/*
 * Shows an ordered list of survey items, with each row labelled by its one-based position and the
 * item's content; delete and sort handles are visible only in edit mode. Deleting removes the item
 * from the shared list and refreshes, which renumbers the remaining rows.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SuperCreateEntity;

import java.util.List;

public class SuperCreateSurveySortListAdapter extends ArrayAdapter<SuperCreateEntity> {
    /**
     * The list given to the ArrayAdapter, changed in place by deletes.
     */
    private List<SuperCreateEntity> mListDatas;
    private Context mContext;
    private boolean mEditable;


    public SuperCreateSurveySortListAdapter(Context context, List<SuperCreateEntity> objects) {
        super(context, 0, objects);
        this.mContext = context;
        this.mListDatas = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SuperCreateEntity superCreateEntity = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_create_survey_sort_list_item, null);
            holder = new ViewHolder();
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.item_delete_icon);
            holder.sortIcon = (ImageView) convertView.findViewById(R.id.item_sort_icon);
            holder.itemIndex = (TextView) convertView.findViewById(R.id.item_index);
            holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(mEditable){
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.sortIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.sortIcon.setVisibility(View.GONE);
        }
        if (superCreateEntity != null) {

            // The label is formatted from a string resource with position + 1, so the first row is
            // numbered 1.
            holder.itemIndex.setText(getContext().getString(ralrano.core.R.string.survey_chapter_text,
                    position + 1));
            holder.itemTitle.setText(superCreateEntity.getContent());

            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes by the position captured at bind time; refreshing rebinds all rows,
                    // so labels and captured positions follow the new order.
                    mListDatas.remove(position);
                    notifyDataSetChanged();
                }
            });

        }

        return convertView;
    }

    class ViewHolder {
        ImageView deleteIcon;
        ImageView sortIcon;
        TextView itemIndex;
        TextView itemTitle;
    }

    public interface OnListStatusCallback {
        void onFillCallback();

        void onEmptyCallback();
    }
    
    /**
     * Stores the edit flag and refreshes, so each visible row shows or hides its handles.
     */
    public void setEditale(boolean editable){
        mEditable = editable;
        notifyDataSetChanged();
    }
    
    public boolean getEditable(){
        return mEditable;
    }
    
}
