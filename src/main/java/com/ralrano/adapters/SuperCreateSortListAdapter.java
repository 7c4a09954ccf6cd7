/*
 * Backs an editable list of course chapters: each row shows a type-based thumbnail, delete and
 * sort handles in edit mode, and a title field capped by a weighted length of 32. Typing in a
 * title writes the text back into the shared chapter list at the row that last changed focus, then
 * trims excess characters and refreshes the remaining-count tip. Every data refresh, including the
 * one in the constructor, reports through the status callback whether the list is empty or filled.
 * Deleting the last chapter also turns edit mode off.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

public class SuperCreateSortListAdapter extends ArrayAdapter<SuperChapterEntity> {
    /**
     * The same list the ArrayAdapter shows; deletes and title edits change it in place.
     */
    private List<SuperChapterEntity> mListDatas;
    /**
     * Limit on the weighted title length from calculateLength, also used as a plain character cap
     * when binding.
     */
    private static final int MAX_COUNT = 32;

    /**
     * Position whose title field last changed focus, or -1; the text watcher only writes to the
     * model when this is set.
     */
    private int mHasSelectedIndex = -1;

    private Context mContext;
    private OnListStatusCallback mStatuCallback;
    private boolean mEditable;

    public SuperCreateSortListAdapter(Context context, List<SuperChapterEntity> objects, OnListStatusCallback statuCallback) {
        super(context, 0, objects);
        this.mContext = context;
        this.mListDatas = objects;
        this.mStatuCallback = statuCallback;
        judgeEmptyCallback();
    }

    /**
     * Each refresh re-reports the empty or filled state, so deletes and edit-mode toggles keep the
     * callback in step.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        judgeEmptyCallback();
    }

    /**
     * Calls onEmptyCallback for a null or empty list and onFillCallback otherwise; does nothing
     * when no callback was given.
     */
    private void judgeEmptyCallback() {
        if (mStatuCallback != null) {
            if (mListDatas == null || mListDatas.size() == 0) {
                mStatuCallback.onEmptyCallback();
            } else {
                mStatuCallback.onFillCallback();
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Cleared before setText below fires the recycled view's old watcher, so binding a row
        // does not write this row's title into the chapter that last had focus.
        mHasSelectedIndex = -1;
        SuperChapterEntity superChapterEntity = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_create_sort_list_item, null);
            holder = new ViewHolder();
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.item_delete_icon);
            holder.sortIcon = (ImageView) convertView.findViewById(R.id.item_sort_icon);
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.item_thumb_image);
            holder.thumbOverlay = (ImageView) convertView.findViewById(R.id.item_thumb_overlay);
            holder.titleText = (EditText) convertView.findViewById(R.id.item_title_input);
            holder.titleCountTip = (TextView) convertView.findViewById(R.id.title_count_tip);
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
        if (superChapterEntity != null) {
            // Video chapters (type 0) show the overlay and load a remote image from the chapter
            // URL plus a fixed size query; types 1 to 3 use bundled icons; any other type leaves
            // the recycled row's old thumbnail and overlay as they were.
            if (superChapterEntity.getChapterType() == 0) { // 视频
                holder.thumbOverlay.setVisibility(View.VISIBLE);
                MPSImageLoader.showHttpImage(superChapterEntity.getChapterUrl() + "?vframe/jpg/offset/1/w/120/h/80", holder.thumbImage);
            } else if (2 == superChapterEntity.getChapterType()) {
                holder.thumbOverlay.setVisibility(View.GONE);
                holder.thumbImage.setImageResource(R.drawable.ic_v4_super_plantask);
            } else if (1 == superChapterEntity.getChapterType()) {
                holder.thumbOverlay.setVisibility(View.GONE);
                holder.thumbImage.setImageResource(R.drawable.ic_v4_super_pdf);
            } else if (3 == superChapterEntity.getChapterType()) {
                holder.thumbOverlay.setVisibility(View.GONE);
                holder.thumbImage.setImageResource(R.drawable.ic_v4_super_lightapp);
            }

            String title = superChapterEntity.getChapterTitle();
            // Cuts by characters, not by weighted length: a 40-character title keeps its first 32
            // characters.
            if(title != null && title.length() > MAX_COUNT){
                title = title.substring(0, MAX_COUNT);
            }
            holder.titleText.setText(title);
            // Puts the cursor at the end, so trimming in the watcher removes characters from the
            // end.
            holder.titleText.setSelection(holder.titleText.length());
            long count = calculateLength(holder.titleText.getText().toString());
            // The tip shows the weighted room left: 10 ASCII letters weigh 5, so it shows 27.
            holder.titleCountTip.setText(String.format(mContext.getString(ralrano.core.R.string.mps_qa_send_input), MAX_COUNT - count));
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes by the position captured when this row was bound; the overridden
                    // notifyDataSetChanged then reports the empty or filled state, and an emptied
                    // list also leaves edit mode.
                    mListDatas.remove(position);
                    notifyDataSetChanged();
                    if (mListDatas == null || mListDatas.size() == 0) {
                        setEditable(false);
                    }
                }
            });

            holder.titleText.setLongClickable(false);
            holder.titleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs on both gaining and losing focus, recording this row as the target for
                    // the watcher's writes.
                    mHasSelectedIndex = position;
                }
            });
            // Recycled views keep their watcher in the holder; swapping it keeps a single watcher
            // on each field.
            if (holder.titleWatcher != null) {
                holder.titleText.removeTextChangedListener(holder.titleWatcher);
            }
            holder.titleWatcher = new TextChangedListener(holder.titleText,
                    holder.titleCountTip);
            holder.titleText.addTextChangedListener(holder.titleWatcher);

        }

        return convertView;
    }

    /**
     * Mirrors typed text into the chapter list and enforces the weighted limit for one title field
     * and its count tip.
     */
    class TextChangedListener implements TextWatcher {
        private EditText edit;
        private TextView countTip;

        public TextChangedListener(EditText edit, TextView countTip) {
            this.edit = edit;
            this.countTip = countTip;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {

        }

        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            try {

                // Skips edits made while a row is being rebound, when the index has been reset to
                // -1.
                if (mHasSelectedIndex != -1 ) {
                    if (s == null) {
                        mListDatas.get(mHasSelectedIndex).setChapterTitle(null);
                    } else {
                        mListDatas.get(mHasSelectedIndex).setChapterTitle(s.toString());
                    }
                    judgeEmptyCallback();
                    editStart = edit.getSelectionStart();
                    editEnd = edit.getSelectionEnd();
                    // The watcher is detached during trimming so its own deletions do not re-enter
                    // this method. Each pass deletes the character just before the cursor until
                    // the weighted length fits: 33 CJK characters with the cursor at the end lose
                    // the last one.
                    edit.removeTextChangedListener(this);
                    while (calculateLength(s.toString()) > MAX_COUNT) {
                        s.delete(editStart - 1, editEnd);
                        editStart--;
                        editEnd--;
                    }
                    edit.addTextChangedListener(this);

                    // Recomputed from the field after trimming, so the tip does not count the
                    // removed characters.
                    long count = calculateLength(edit.getText().toString());
                    countTip.setText(String.format(mContext.getString(ralrano.core.R.string.mps_qa_send_input), MAX_COUNT - count));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Weights characters with codes 1 to 126 as half and all others as one, then floors: "abc"
     * gives 1, and "ab" plus one CJK character gives 2, so a limit of 32 allows up to 65 ASCII
     * characters.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;

        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }

        return (long)Math.floor(len);
    }

    /**
     * Cached row views plus the watcher currently attached to titleText.
     */
    static class ViewHolder {
        ImageView deleteIcon;
        ImageView sortIcon;
        ImageView thumbImage;
        ImageView thumbOverlay;
        EditText titleText;
        TextView titleCountTip;
        TextChangedListener titleWatcher;
    }

    public interface OnListStatusCallback {
        void onFillCallback();

        void onEmptyCallback();
    }

    /**
     * Toggles the delete and sort handles and refreshes, which also re-reports the empty or filled
     * state.
     */
    public void setEditable(boolean editable){
        mEditable = editable;
        notifyDataSetChanged();
    }

    public boolean getEditable(){
        return mEditable;
    }
}
