/*
 * Shows mixed search results (Q&A "plane" entries, notices and courses) in recycled list rows.
 * Course rows get a chapter list that can expand and collapse. A chapter click opens content by
 * media_type: 1 goes to openPDFDocument, 100 to openPlanTask, and any other value to openVideo.
 * openPDFDocument uses a cached or fetched ".manlist" and can fall back to openIMGDocument, which
 * fetches ".gkp" and starts the image pager. One wait dialog and one request helper are shared by
 * all of these network paths.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索列表适配器
 */
public class HomeSearchListAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Also handed to each course row's outline click listener; cancelling the wait dialog calls
	 * cancelRequest on it.
	 */
	private VolleyRequestHelper mRequestHelper;
	private Context mContext;
	/**
	 * Shared by every request path: shown before the manlist and plan-task requests and dismissed
	 * in each success and error callback.
	 */
	private MPSWaitDialog mDialog;
	/**
	 * Relative to the external storage root; a local video path is this prefix plus the last URL
	 * segment, e.g. ".../files/media/" + "a.mp4".
	 */
	private static final String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/media/";
	
	public HomeSearchListAdapter(Context context ,List<JSONObject> list,VolleyRequestHelper requestHelper) {
		// Resource id 0 because getView inflates its own row layout.
		super(context, 0 , list);
		mContext = context;
		mRequestHelper = requestHelper;
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				 mRequestHelper.cancelRequest();
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled convertView keeps its holder in the tag, so findViewById runs only when a row
		// is first inflated.
		final JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_home_search_list_item, null);
			viewHolder.typeIcon = (ImageView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.item_type_icon);
			viewHolder.title = (TextView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.item_title_text);
			viewHolder.courseLayout = (LinearLayout) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.item_course_layout);
			viewHolder.answerLayout = (LinearLayout) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.reply_layout);
			viewHolder.courseIcon = (ImageView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.img_course_icon);
			viewHolder.replayNum = (TextView) convertView.findViewById(com.gikoomlp.phone.fornet.R.id.reply_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each branch sets the visibility of every section because a recycled row may still show
		// another type's layout; a type other than the three leaves the row as it was last bound.
		if (jsonObj != null) {
			try {
				String type = jsonObj.optString("type");
				if ("plane".equals(type)) {
					//答疑
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.answerLayout.setVisibility(View.VISIBLE);
					// Drops chapter rows left from a course this recycled view showed before.
					viewHolder.courseLayout.removeAllViews();
					viewHolder.typeIcon.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.v4_super_record_answer);
					viewHolder.title.setText(jsonObj.optString("title"));
					viewHolder.replayNum.setText(jsonObj.optString("discuss_count"));
				} else if ("notice".equals(type)) {
					//公告
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.answerLayout.setVisibility(View.GONE);
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.typeIcon.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_type_notice);
				} else if ("course".equals(type)) {
					// Cleared before chapters are added, or a recycled row would keep the chapters
					// of an earlier course.
					viewHolder.courseLayout.removeAllViews();
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.courseIcon.setVisibility(View.VISIBLE);
					viewHolder.answerLayout.setVisibility(View.GONE);
					viewHolder.typeIcon.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_super_type_course);
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.courseIcon.setOnClickListener(new OutlineInfoListener(mContext,mDialog,mRequestHelper, jsonObj.optString("image"), jsonObj.optString("id")));
					final String mCourseThumb = jsonObj.optString("image");
					JSONArray courseArray = jsonObj.optJSONArray("content");

					// Holds this binding's chapter rows so the expand/collapse toggle below can
					// show or hide them.
					final List<View> itemViews = new ArrayList<View>();
					if (courseArray != null && courseArray.length() > 0) {
						for (int i = 0; i < courseArray.length(); i++) {
							View itemView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_main_search_course_list_item, null);
							viewHolder.courseLayout.addView(itemView);
							itemViews.add(itemView);
							// 只默认显示前三个章节
							if(i >2){
								itemView.setVisibility(View.GONE);
							}
							// Missing keys give 0 or "" from optInt/optString, so a chapter with
							// no ratio shows the empty-progress icon.
							final int chapterRatio = courseArray.optJSONObject(i).optInt("ratio");
							final int chapterType = courseArray.optJSONObject(i).optInt("media_type");
							final String chapterUrl = courseArray.optJSONObject(i).optString("url");
							final String mUserTaskId = courseArray.optJSONObject(i).optString("usertask_id");
							String mParentUserTaskId = jsonObj.optString("id");
							// Video history key joins the course id and the chapter usertask id,
							// e.g. course "12" and chapter "345" give "12;345".
							final String mVideoHistoryPointId = new StringBuilder(mParentUserTaskId).append(";").append(mUserTaskId).toString();

							ImageView imageView = (ImageView) itemView.findViewById(com.gikoomlp.phone.fornet.R.id.chapter_ratio);
							TextView tView = (TextView) itemView.findViewById(com.gikoomlp.phone.fornet.R.id.chapter_title);
							// Chapters are numbered from 1: index 0 titled "Intro" shows
							// "1.Intro".
							tView.setText(new StringBuilder(String.valueOf(i + 1))
									.append(".")
									.append(courseArray.optJSONObject(i).optString("title"))
									.toString());

							// Progress buckets are <=0, 1–39, 40–59, 60–79, 80–99 and >=100; e.g.
							// ratio 55 shows the 40_60 icon and 100 or more shows the full icon.
							if (chapterRatio <= 0) {
								imageView.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_ratio_0);
							} else if (chapterRatio < 40) {
								imageView.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_ratio_0_40);
							} else if (chapterRatio < 60) {
								imageView.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_ratio_40_60);
							} else if (chapterRatio < 80) {
								imageView.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_ratio_60_80);
							} else  if (chapterRatio < 100) {
								imageView.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_ratio_80_99);
							}else {
								imageView.setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_ratio_100);
							}

							itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (1 == chapterType)
										openPDFDocument(mUserTaskId, chapterUrl, chapterRatio);
									else if (100 == chapterType)
										openPlanTask(mUserTaskId, chapterUrl, chapterRatio);
									else {
										// The last URL segment is looked up under MEDIA_SAVE_PATH;
										// if that file exists it plays as "local", otherwise the
										// URL streams as "network".
										String fileName = getDownloadFileName(chapterUrl);
										if (isMeidaExisted(fileName)) {
											File file = new File(Environment.getExternalStorageDirectory(),
													new StringBuilder(MEDIA_SAVE_PATH).append(fileName).toString());
											String path = file.getAbsolutePath();
											openVideo(mVideoHistoryPointId , path , mCourseThumb , "local" , chapterRatio);
										} else {
											//缓存不存在，走网络
											openVideo(mVideoHistoryPointId , chapterUrl , mCourseThumb , "network" , chapterRatio);
										}
									}
								}
							});
						}

						// The toggle is added only when there are more than three chapters, so
						// itemViews.get(3) in its click handler always exists.
						if (courseArray.length() > 3) {
							final View bottomView = View.inflate(mContext, com.gikoomlp.phone.fornet.R.layout.v4_search_course_list_bottom, null);
							viewHolder.courseLayout.addView(bottomView);
							final ViewHolder holder = viewHolder;
							bottomView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The fourth row's visibility holds the state: GONE means
									// collapsed, so all rows are shown; otherwise only the first
									// three stay visible.
									if (itemViews.get(3).getVisibility() == View.GONE) {
										for (int i = 0; i < itemViews.size(); i++) {
											itemViews.get(i).setVisibility(View.VISIBLE);
										}
										((TextView) bottomView.findViewById(com.gikoomlp.phone.fornet.R.id.tv_title)).setText(R.string.mps_content_collapse);
										((ImageView) bottomView.findViewById(com.gikoomlp.phone.fornet.R.id.img_arrow)).setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_bottom_up);
										holder.courseLayout.postInvalidate();
									} else {
										for (int i = 0; i < itemViews.size(); i++) {
											if (i < 3) {
												itemViews.get(i).setVisibility(View.VISIBLE);
											} else {
												itemViews.get(i).setVisibility(View.GONE);
											}
										}
										((TextView) bottomView.findViewById(com.gikoomlp.phone.fornet.R.id.tv_title)).setText(R.string.mps_content_expand);
										((ImageView) bottomView.findViewById(com.gikoomlp.phone.fornet.R.id.img_arrow)).setImageResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_bottom_down);
										holder.courseLayout.postInvalidate();
									}
								}
							});
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView typeIcon;
		TextView title;
		LinearLayout answerLayout;
		LinearLayout courseLayout;
		TextView replayNum;
		ImageView courseIcon;
	}
	/**
	 * Takes the text after the last "/" (the whole string if there is none, since lastIndexOf
	 * gives -1) and checks for that file under MEDIA_SAVE_PATH.
	 */
	public boolean isMeidaExisted(String mediaUrl) {
		String name = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
		File file = new File(Environment.getExternalStorageDirectory(),
				new StringBuilder(MEDIA_SAVE_PATH).append(name).toString());

		return file.exists();
	}

	/**
	 * 获取下载文件的原始名称
	 */
	private String getDownloadFileName(String url) {
		// A null url makes substring throw; that is caught and null is returned.
		String fileName = null;

		try {
			fileName = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileName;
	}

	/**
	 * Empty id or URL shows a dialog; a cached manlist opens at once with no request; otherwise,
	 * if online, baseUrl + ".manlist" is fetched.
	 */
	private void openPDFDocument(final String pdfId, final String baseUrl, final int currentRatio) {
		if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
			PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
		} else {
			final String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
			if (GeneralTools.isEmpty(savedManlist)) {
				if (!GeneralTools.isNetworkConnected())
					PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
				else {

					mDialog.show();
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							// 没有 manlist 时按图片文档打开
							if (response != null) {
								// Saves the raw response under pdfId so the next open takes the
								// cached branch.
								PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());
								PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
								PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true,false);
								params.setCurrentRatio(currentRatio);
								PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
							} else {
								openIMGDocument(pdfId, baseUrl, currentRatio);
							}
						}
					};

					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							if (error != null && error.networkResponse != null) {
								int statusCode = error.networkResponse.statusCode;
								// 401 or 403 shows the token-expired alert; other HTTP errors, and
								// errors with no response, fall back to the image document.
								if (statusCode == 401 || statusCode == 403)
									LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
								else
									openIMGDocument(pdfId, baseUrl, currentRatio);
							} else
								openIMGDocument(pdfId, baseUrl, currentRatio);
						}
					};

					mRequestHelper.getJSONObject4Get(new StringBuilder(baseUrl).append(".manlist").toString(), AppConfig.DEFAULT_HTTP_TIMEOUT, false, success, error);
				}
			} else {
				PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
				PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true,false);
				params.setCurrentRatio(currentRatio);
				PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
			}
		}
	}

	/**
	 * Fetches baseUrl + ".gkp", e.g. ".../doc" becomes ".../doc.gkp", then opens the image pager
	 * with the parsed result.
	 */
	private void openIMGDocument(final String pdfId, final String baseUrl, final int currentRatio) {
		if (GeneralTools.isEmpty(baseUrl))
			Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
		else {
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();

					Context context = mContext;
					SharedPreferences pdfPref = PreferenceManager.getDefaultSharedPreferences(context);

					if (response != null) {
						// Caches the raw JSON in default shared preferences keyed by pdfId; the
						// null-response branch below reads it back.
						pdfPref.edit().putString(pdfId, response.toString()).commit();

						PDFGkp pdfGkp = new Gson().fromJson(response.toString(), PDFGkp.class);

						Intent intent = new Intent(context, MPSPDFImgPager.class);
						intent.putExtra("pdf_id", pdfId);
						intent.putExtra("pdf_gkp", pdfGkp);
						intent.putExtra("pdf_update_ratio_flag", true);
						intent.putExtra("pdf_current_ratio", currentRatio);
						intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));

						context.startActivity(intent);
					} else {
						// If the response is null, the cached copy is used; with no cache a toast
						// is shown.
						String cache = pdfPref.getString(pdfId, "");
						if (!TextUtils.isEmpty(cache)) {
							PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);

							Intent intent = new Intent(context, MPSPDFImgPager.class);
							intent.putExtra("pdf_id", pdfId);
							intent.putExtra("pdf_gkp", pdfGkp);
							intent.putExtra("pdf_update_ratio_flag", true);
							intent.putExtra("pdf_current_ratio", currentRatio);
							intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));

							context.startActivity(intent);
						} else
							GeneralTools.showToast(context, R.string.invalid_url);
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();

					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// 401/403 shows the token alert, 404 the missing-parameters dialog, and
						// any other failure the invalid-URL dialog.
						if (statusCode == 401 || statusCode == 403)
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						else if (statusCode == 404) {
							PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
						} else
							PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
					} else
						PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
				}
			};

			mRequestHelper.getJSONObject4Get(new StringBuilder(baseUrl).append(".gkp").toString(), AppConfig.DEFAULT_HTTP_TIMEOUT, false, success, error);
		}
	}

	private void openPlanTask(final String userTaskId, final String confUrl, final int currentRatio) {
		// Fetches confUrl as a raw string with a 5000 ms timeout and opens the task preview.
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mDialog.dismiss();

				if (response != null) {
					int totalCount = 0;
					try {
						// Page count is the length of "result"; if parsing fails or the array is
						// missing, the exception is caught and the count stays 0.
						totalCount = new JSONObject(response).optJSONArray("result").length();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
					intent.putExtra("title_res_id", R.string.plantask_see_title);
					// The whole response string goes to the preview screen, not only the parsed
					// page count.
					intent.putExtra("net_conf", response);
					intent.putExtra("update_ratio_able", true);
					intent.putExtra("usertask_id", userTaskId);
					intent.putExtra("current_ratio", currentRatio);
					intent.putExtra("total_page", totalCount);
					mContext.startActivity(intent);
				} else
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403)
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					else
						GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				} else
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
			}
		};

		mRequestHelper.getStringObject4Get(confUrl, 5000, false, success, error);
	}

	/**
	 * location is "local" or "network" from the caller; userTaskId receives the combined
	 * "course;chapter" key, not a bare task id.
	 */
	private void openVideo(String userTaskId,String videoUrl,String bigCover,String location , int currentRatio){


		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);
		bundle.putString("play_type", location);
		bundle.putString("user_task_id",userTaskId);
		bundle.putInt("current_ratio", currentRatio);
		bundle.putString("big_cover", bigCover);
		bundle.putBoolean("update_ratio_able", true);// 更新用户学习进度标志位
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}
}
