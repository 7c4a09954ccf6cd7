/*
 * Shows an ordered list of entities as numbered rows, each with its content text, and lets the
 * user delete rows while edit mode is on. The adapter holds the edit flag, and setEditale stores
 * it and refreshes so every visible row shows or hides its delete and sort icons. A delete removes
 * the item from the list given to the constructor, which is the same list the base adapter reads.
 * The refresh that follows renumbers the rows below it.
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

public class SuperCreateExamSortListAdapter extends
        ArrayAdapter<SuperCreateEntity> {

    private Context mContext;
    private boolean mEditable;
    /**
     * This is the same list reference handed to the superclass, so removing from it here changes
     * what getItem and getCount return.
     */
    private List<SuperCreateEntity> mListDatas;

    public SuperCreateExamSortListAdapter(Context context,
            List<SuperCreateEntity> listDatas) {
        super(context, 0, listDatas);
        mContext = context;
        mListDatas = listDatas;
    }

    public interface OnListStatusCallback {
        public void onEmptyCallback();

        public void onFillCallback();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SuperCreateEntity entity = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext,
                    R.layout.v4_create_survey_sort_list_item, null);
            holder = new ViewHolder();
            holder.deleteIcon = (ImageView) convertView
                    .findViewById(R.id.item_delete_icon);
            holder.sortIcon = (ImageView) convertView
                    .findViewById(R.id.item_sort_icon);
            holder.itemIndex = (TextView) convertView
                    .findViewById(R.id.item_index);
            holder.itemTitle = (TextView) convertView
                    .findViewById(R.id.item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Icon visibility is set on every bind rather than only at inflation, because a recycled
        // row may have been drawn in the other mode.
        if (mEditable) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.sortIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.sortIcon.setVisibility(View.GONE);
        }
        if (entity != null) {
            // The format string is filled with position + 1, so the row at position 0 shows 1.
            // After a deletion the rows below shift up and get new numbers on the refresh.
            holder.itemIndex
                    .setText(getContext().getString(
                            ralrano.core.R.string.survey_chapter_text, position + 1));
            holder.itemTitle.setText(entity.getContent());
            // A new listener is attached on every bind so that it captures this row's current
            // position, and a recycled view deletes the item it now shows.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListDatas.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView deleteIcon;
        ImageView sortIcon;
        TextView itemIndex;
        TextView itemTitle;
    }

    /**
     * Refreshing here pushes the icon visibility change to the rows already on screen.
     */
    public void setEditale(boolean editable) {
        this.mEditable = editable;
        notifyDataSetChanged();
    }

    public boolean getEditable() {
        return mEditable;
    }
}
