/*
 * Shows material items from JSON objects in one of five layouts, chosen by the type passed at
 * construction, with optional selection check marks and a thumbnail tap that opens the item. The
 * selection is a list of material id strings, seeded by the second constructor and toggled by
 * clickPosition. In choose mode, getView compares each row's "id" against that list. A thumbnail
 * tap dispatches on the item's own "type" field to a configuration GET, a PDF viewer, an HTML
 * viewer, or a video player. The wait dialog shown during the GET cancels the pending request
 * through the shared request helper.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuperCreateMatrialListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	/**
	 * Layout selector from 0 to 4. Both constructors overwrite the -1 default, and a value outside
	 * 0–4 sets none of the row's thumbnail or text views.
	 */
	private int mType = -1;
	private List<String> mSelectedItems = new ArrayList<String>();
	private VolleyRequestHelper mRequestHelper;
	private boolean mIsChoose;
	/**
	 * The dialog's cancel callback calls cancelRequest on the same helper that openPlanTask uses
	 * to send its GET.
	 */
	private MPSWaitDialog mDialog;

	/**
	 * This constructor starts with an empty selection.
	 */
	public SuperCreateMatrialListAdapter(Context context,
			List<JSONObject> list, int type, VolleyRequestHelper requestHelper,
			boolean isChoose) {
		super(context, 0, list);
		mContext = context;
		mType = type;
		mRequestHelper = requestHelper;
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mIsChoose = isChoose;
	}

	/**
	 * Seeds the selection with every entity's material id, whatever its type.
	 */
	public SuperCreateMatrialListAdapter(Context context,
			List<JSONObject> list, int type,
			List<SuperMatrialEntity> selectedList,
			VolleyRequestHelper requestHelper, boolean isChoose) {
		super(context, 0, list);
		mContext = context;
		mType = type;
		mRequestHelper = requestHelper;
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		if (selectedList != null) {
			for (int i = 0; i < selectedList.size(); i++) {
				SuperMatrialEntity entity = selectedList.get(i);
				mSelectedItems.add(entity.getMatrialId());
			}
		}
		mIsChoose = isChoose;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					com.gikoomlp.phone.fornet.R.layout.v4_super_create_add_matrial_item, null);
			holder.thumb = (ImageView) convertView
					.findViewById(com.gikoomlp.phone.fornet.R.id.matrial_thumb);
			// The original background and padding are saved once at inflation so that type 3 rows
			// can restore them. The plan-task thumbnail replaces both, and without the saved
			// values that change would stay on the recycled view.
			holder.thumbBackground = holder.thumb.getBackground();
			holder.thumbPadding = new int[] { holder.thumb.getPaddingLeft(),
					holder.thumb.getPaddingTop(), holder.thumb.getPaddingRight(),
					holder.thumb.getPaddingBottom() };
			holder.check = (ImageView) convertView
					.findViewById(com.gikoomlp.phone.fornet.R.id.matrial_check);
			holder.title = (TextView) convertView
					.findViewById(com.gikoomlp.phone.fornet.R.id.matrial_title);
			holder.size = (TextView) convertView
					.findViewById(com.gikoomlp.phone.fornet.R.id.matrial_size);
			holder.time = (TextView) convertView
					.findViewById(com.gikoomlp.phone.fornet.R.id.matrial_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (jsonObj != null) {
			// Types 0 and 1 differ only in the thumbnail: a fixed PDF drawable versus a remote
			// image from "url" plus a fixed query suffix. Both show the formatted "size" and
			// "last_update_time".
			if (mType == 0) {
				holder.thumb.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_pdf);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(GeneralTools.getFormatFileSize(jsonObj
						.optLong("size")));
				holder.time.setText(GKUtils.getFormatDate(mContext,
						jsonObj.optString("last_update_time")));
			} else if (mType == 1) {
				MPSImageLoader.showHttpImageNotAnim(
						jsonObj.optString("url") + "?vframe/jpg/offset/1/w/120/h/80",
						holder.thumb);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(GeneralTools.getFormatFileSize(jsonObj
						.optLong("size")));
				holder.time.setText(GKUtils.getFormatDate(mContext,
						jsonObj.optString("last_update_time")));
			} else if (mType == 2) {
				// Type 2 draws an overlay selector over a background drawable, inset by 8 dp
				// converted to pixels, and the size line shows "owner_name". mType has no setter,
				// so every row in one adapter takes this same branch.
				holder.thumb.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_plantask);
				holder.thumb.setImageResource(com.gikoomlp.phone.fornet.R.drawable.v4_super_mobiletask_overlay_selector);
				int padding = GeneralTools.dip2px(mContext, 8);
				holder.thumb.setPadding(padding, padding, padding, padding);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(jsonObj.optString("owner_name"));
				holder.time.setText(GKUtils.getFormatDate(mContext,
						jsonObj.optString("last_update_time")));
			} else if (mType == 3) {
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(GeneralTools.getFormatFileSize(jsonObj
						.optLong("size")));
				holder.time.setText(GKUtils.getFormatDate(mContext,
						jsonObj.optString("last_update_time")));
				// Type 3 mixes items, so each row's own "type" picks its thumbnail, and the saved
				// background and padding are restored first. For example, a row reused from a type
				// 500 row, which had the overlay and 8 dp padding, returns to its original padding
				// before a type 1 row's PDF icon is set.
				int type = jsonObj.optInt("type");
				holder.thumb.setBackgroundDrawable(holder.thumbBackground);
				holder.thumb.setPadding(holder.thumbPadding[0], holder.thumbPadding[1],
						holder.thumbPadding[2], holder.thumbPadding[3]);
				if (type == 500) {
					holder.thumb
							.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_plantask);
					holder.thumb
							.setImageResource(com.gikoomlp.phone.fornet.R.drawable.v4_super_mobiletask_overlay_selector);
					int padding = GeneralTools.dip2px(mContext, 8);
					holder.thumb
							.setPadding(padding, padding, padding, padding);
				} else if (type == 1) {
					holder.thumb.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_pdf);
				} else if (type == 17) {
					holder.thumb
							.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_lightapp);
				} else {
					MPSImageLoader.showHttpImageNotAnim(
							jsonObj.optString("url") + "?vframe/jpg/offset/1/w/120/h/80",
							holder.thumb);
				}
			} else if (mType == 4) {
				holder.thumb.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_lightapp);
				holder.title.setText(jsonObj.optString("title"));
				holder.size.setText(jsonObj.optString("owner_name"));
				holder.time.setText(GKUtils.getFormatDate(mContext,
						jsonObj.optString("last_update_time")));
			}
			// In choose mode the check shows as selected or normal depending on whether the row's
			// "id" is in the selection. Otherwise the check is hidden.
			if (mIsChoose) {
				holder.check.setVisibility(View.VISIBLE);
				String userId = "";
				userId = jsonObj.optString("id");
				if (mSelectedItems.contains(userId))
					holder.check
							.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_cb_selected);
				else
					holder.check
							.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_cb_normal);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// The listener captures this row's JSON object and is replaced on each bind, so a tap
			// on a recycled view opens the item it currently shows. It dispatches on the item's
			// "type" field for every adapter type, not on mType.
			holder.thumb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// optInt returns 0 when "type" is missing, and 0 falls through to the video
					// player.
					int type = jsonObj.optInt("type");
					if (type == 500) {
						openPlanTask(jsonObj.optString("url"));
					} else if (type == 1) {
						Intent intent = new Intent(mContext,
								MPSPDFPager.class);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(jsonObj.optString("url")));
						mContext.startActivity(intent);
					} else if (type == 17) {
						Intent htmlIntent = new Intent(mContext,
								SuperCreateHtmlSeePager.class);
						htmlIntent.putExtra("html_title", jsonObj.optString("title"));
						htmlIntent.putExtra("html_url", jsonObj.optString("url"));
						htmlIntent.putExtra("html_shareable", false);
						mContext.startActivity(htmlIntent);
					} else {
						openVideo(jsonObj.optString("url"));
					}
				}
			});
		}
		return convertView;

	}

	/**
	 * Clears the selection without redrawing, so visible check marks keep their old state until
	 * the list is next refreshed.
	 */
	public void removeAllCheck() {
		if(mSelectedItems != null){
			mSelectedItems.clear();
		}
	}

	/**
	 * Removes the id if it is selected and adds it otherwise, then redraws so that choose-mode
	 * check marks follow the change.
	 */
	public void clickPosition(String matrialId) {
		try {
			if (mSelectedItems.contains(matrialId)) {
				mSelectedItems.remove(matrialId);
			} else {
				mSelectedItems.add(matrialId);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}

	final class ViewHolder {
		ImageView thumb;
		Drawable thumbBackground;
		int[] thumbPadding;
		ImageView check;
		TextView title;
		TextView size;
		TextView time;

	}

	/**
	 * Shows the wait dialog, then sends a GET for the text at confUrl using the default timeout.
	 * Both listeners dismiss the dialog first. A non-null body opens the preview screen with the
	 * body as "net_conf", and a null body shows the invalid-configuration toast.
	 */
	private void openPlanTask(String confUrl) {
		mDialog.show();
		Response.Listener<String> successListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String strObj) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				if (strObj != null) {
					Intent previewIntent = new Intent(mContext,
							MPSMobileTaskPreviewPager.class);
					previewIntent.putExtra("title_res_id", R.string.plantask_see_title);
					previewIntent.putExtra("net_conf", strObj);
					mContext.startActivity(previewIntent);
				} else {
					GeneralTools.showToast(mContext,
							R.string.plantask_comment_conf_invalid);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				boolean showToast = true;
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 status shows the expired-token alert instead of the toast. Any
					// other status, or an error with no network response, shows the toast.
					if (statusCode == 401 || statusCode == 403) {
						showToast = false;
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								mContext);
					}
				}
				if (showToast) {
					GeneralTools.showToast(mContext,
							R.string.plantask_comment_conf_invalid);
				}
			}
		};
		mRequestHelper.getStringObject4Get(confUrl,
				AppConfig.DEFAULT_HTTP_TIMEOUT, false, successListener,
				errorListener);
	}

	/**
	 * Passes the URL in a bundle with fixed flags: play type "network", and task_is_fire and
	 * update_ratio_able both false.
	 */
	private void openVideo(String videoUrl) {
		Intent videoIntent = new Intent();
		Bundle videoBundle = new Bundle();
		videoBundle.putString("video_url", videoUrl);
		videoBundle.putString("play_type", "network");
		videoBundle.putBoolean("task_is_fire", false);
		videoBundle.putBoolean("update_ratio_able", false);
		videoIntent.putExtras(videoBundle);
		videoIntent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(videoIntent);
	}
}
