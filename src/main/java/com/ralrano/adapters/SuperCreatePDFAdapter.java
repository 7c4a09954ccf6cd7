/*
 * Shows PDF entries with a check icon and allows at most one to be selected at a time. The state
 * is a list of Booleans, one per position, created false in the constructor for each initial item.
 * mLastPosition remembers the last tapped row, so a tap on a different row clears that row first.
 * After each tap the list redraws, and the listener, if one is set, receives the position and its
 * new state.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateAddPDFPager;

import java.util.ArrayList;
import java.util.List;

public class SuperCreatePDFAdapter extends ArrayAdapter<SuperCreateAddPDFPager.PDFInfo> {

	private Context mContext;
	/**
	 * -1 means no row has been tapped yet. After a row is toggled off, this still points at it,
	 * and clearing it again just sets false once more.
	 */
	private int mLastPosition = -1;
	/**
	 * This list is indexed by position and sized to the item list at construction. getView and the
	 * click handler read it by position, so it needs an entry for every item shown.
	 */
	private List<Boolean> mSelectedStatu = new ArrayList<Boolean>();
	private OnSelectedListener mSelectedListener;

	public interface OnSelectedListener {
		public void onSelected(int position, boolean state);
	}

	public SuperCreatePDFAdapter(Context context, List<SuperCreateAddPDFPager.PDFInfo> mVideos,
			OnSelectedListener onSelectedListener) {
		super(context, 0, mVideos);
		mContext = context;
		mSelectedListener = onSelectedListener;
		for (int i = 0; i < mVideos.size(); i++)
			mSelectedStatu.add(false);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SuperCreateAddPDFPager.PDFInfo info = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_create_add_pdf_item, null);
			viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.root_layout);
			viewHolder.pdfCb = (ImageView) convertView.findViewById(R.id.ic_pdf_check);
			viewHolder.pdfTitle = (TextView) convertView.findViewById(R.id.tv_pdf_title);
			viewHolder.pdfSize = (TextView) convertView.findViewById(R.id.tv_pdf_size);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (mSelectedStatu.get(position))
			viewHolder.pdfCb.setImageResource(R.drawable.ic_v4_super_cb_selected);
		else 
			viewHolder.pdfCb.setImageResource(R.drawable.ic_v4_super_cb_normal);
		// The listener is rebuilt on each bind so that it captures this row's position.
		viewHolder.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Single selection: clear the previously selected item
				if (mLastPosition != -1 && mLastPosition != position) {
					mSelectedStatu.set(mLastPosition, false);
				}
				// For example, with row 2 selected, tapping row 5 sets row 2 false and row 5 true.
				// Tapping row 5 again sets it false and leaves nothing selected.
				mSelectedStatu.set(position, !mSelectedStatu.get(position));
				mLastPosition = position;
				notifyDataSetChanged();
				if (mSelectedListener != null)
					mSelectedListener.onSelected(position,
							mSelectedStatu.get(position));
			}
		});
		// The check state is bound before this null check, so a null item still gets a check icon,
		// but its title and size text keep whatever the recycled view showed.
		if (info != null) {
			viewHolder.pdfTitle.setText(info.getPdfName());
			String size = info.getPdfSize();
			viewHolder.pdfSize.setText(size);
		}
		return convertView;
	}

	static class ViewHolder {
		private RelativeLayout rootView;
		private TextView pdfTitle;
		private TextView pdfSize;
		private ImageView pdfCb;
	}
}
