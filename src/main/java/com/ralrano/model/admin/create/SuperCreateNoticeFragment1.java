/*
 * Runs the first step of creating a notice: the user types text and picks gallery images, and each
 * image is shown in the EditText as an ImageSpan laid over its local path text. On the right title
 * button, images whose path no longer appears in the text are dropped, and any generated
 * thumbnails are deleted. A token is then fetched and the remaining un-uploaded images are sent
 * one after another, each storing its remote URL. The hosting SuperCreateNoticePager switches to
 * fragment 1 after the last upload. The pick result reaches the activity, which must call
 * addNewSelectedImage and insertIntoEditText; getNoticeContent later swaps each path for an img
 * tag.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.LocalImageSelectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.MPSWaitDialog.OnDialogCancelListener;
import ralrano.core.utils.EncryptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 公告创建第一个界面
 */
public class SuperCreateNoticeFragment1 extends Fragment implements
		OnClickListener, TextWatcher {

	public static final String TAG = SuperCreateNoticeFragment1.class
			.getSimpleName();

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView mAddFileBtn;

	private EditText mInputEdit;

	private InputMethodManager mInputManager;

	/**
	 * Each entry's local path is the literal text that stands for the image inside the EditText,
	 * and its remote URL stays null until upload. ImageBean.selectedIndex points into this list,
	 * so it must not be reordered while an upload pass runs.
	 */
	private List<LocalImageSelectEntity> mImageSelectedList = new ArrayList<LocalImageSelectEntity>();

	private VolleyRequestHelper mRequestHelper;
	private MPSProgressDialog mProgressDialog;
	/** 等待对话框 **/
	private MPSWaitDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v4_super_create_notice_frg1,
				null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are looked up here because getView() returns the layout only after
		// onCreateView has finished.
		initViews();
	}

	protected void initViews() {

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mProgressDialog = new MPSProgressDialog(getActivity(), false, null);
		// Cancelling the wait dialog cancels the pending upload-token request through
		// mRequestHelper.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mTitleLeftBtn = (TextView) getView().findViewById(
				R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(
				R.id.titlebar_right_btn);
		mAddFileBtn = (TextView) getView().findViewById(
				R.id.create_add_file_btn);

		mInputEdit = (EditText) getView().findViewById(R.id.create_input_edit);
		mInputEdit.setLongClickable(false); // 禁用长按

		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mAddFileBtn.setOnClickListener(this);

		mInputEdit.addTextChangedListener(this);

		mInputEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				switch (event.getAction()) {

				// A press makes the field unfocusable. A move or release restores focusability and
				// requests focus, and returning false still passes every event to the EditText.
				case MotionEvent.ACTION_DOWN:
					mInputEdit.setFocusable(false);
					mInputEdit.setFocusableInTouchMode(false);
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					mInputEdit.setFocusable(true);
					mInputEdit.setFocusableInTouchMode(true);
					mInputEdit.requestFocus();
					break;
				}

				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		mInputEdit.requestFocus();
		// SHOW_FORCED opens the keyboard each time the fragment resumes, not only on a tap.
		mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onClick(View v) {

		if (v == mTitleLeftBtn) {
			if (getActivity() != null) {
				mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
				((SuperCreateNoticePager) getActivity())
						.showGiveupCreateDialog();
			}
		} else if (v == mTitleRightBtn) {
			if (getActivity() != null) {
				// Calling this also prunes images deleted from the text, and their thumbnails,
				// before the returned list is checked.
				List<ImageBean> list = caculateSelectedList();
				if (list != null && list.size() > 0) {
					mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
					// The fragment switch is deferred to onCompletion of the last upload; if the
					// list is empty, the switch happens at once.
					getUploadNoticeImagesToken(list);
				} else {
					((SuperCreateNoticePager) getActivity())
							.switchToFragment(1);
				}
			}
		} else if (v == mAddFileBtn) {
			
			List<ImageBean> list = caculateSelectedList();
			// The list holds only images without a remote URL. With 5 uploaded images and 3 new
			// ones, the count is 3, so the picker still opens.
			if (list != null && list.size() >= 8) {
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
						getActivity());
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(getString(ralrano.core.R.string.super_course_pictures_max));
				builder.setOnPositiveClickListener(
						ralrano.core.R.string.dialog_btn_confirm, null);
				builder.create().show();
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The request is started on the activity, so the result (request code 0) is
				// delivered there, not to this fragment.
				getActivity().startActivityForResult(intent, 0);
			}

		}
	}

	/**
	 * Turns the editor text into the posted content. String.replace substitutes every occurrence
	 * of a path at once. Example: "hi\n/sdcard/a.jpg\n" becomes "hi\n<img src=\"URL\"
	 * width=\"100%\"/>\n".
	 */
	public String getNoticeContent() {

		String content = mInputEdit.getText().toString();
		if (mImageSelectedList != null && mImageSelectedList.size() > 0) {
			for (int i = 0; i < mImageSelectedList.size(); i++) {
				Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList.get(i)
						.getLocalImageUrl()));
				Matcher matcher = pattern.matcher(content);
				while (matcher.find()) {
					content = content
							.replace(
									mImageSelectedList.get(i).getLocalImageUrl(),
									"<img src=\""
											+ mImageSelectedList.get(i)
													.getRemoteImageUrl()
											+ "\" width=\"100%\"/>");
				}
			}

			return content;
		}

		return content;
	}

	/**
	 * An isThumbnail of 1 means the file is deleted through ThumbnailTools once its image is
	 * removed from the text or uploaded.
	 */
	public void addNewSelectedImage(String realPath, int isThumbnail) {

		LocalImageSelectEntity entity = new LocalImageSelectEntity();
		entity.setLocalImageUrl(realPath);
		entity.setRemoteImageUrl(null);
		entity.setIsThumbnail(isThumbnail);
		mImageSelectedList.add(entity);
	}

	public void insertIntoEditText(Bitmap bitmap, String realPath) {
		// The path is the span's underlying text, so toString() on the editor yields the path;
		// caculateSelectedList and getNoticeContent rely on this to find images.
		SpannableString ss = new SpannableString(realPath);
		Bitmap resizeBmp = bitmap;

		ImageSpan span = new ImageSpan(getActivity(), resizeBmp);
		ss.setSpan(span, 0, realPath.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Editable et = mInputEdit.getText();
		int start = mInputEdit.getSelectionStart();
		CharSequence tip = "\n";

		// The image goes on its own line. With text present, a cursor at 3 and a 12-character
		// path, "\n" goes at 3, the span at 4–16 and "\n" at 16. On empty text, only a trailing
		// newline is added.
		if (et.length() > 0) {
			et.insert(start, tip);
			et.insert(tip.length() + start, ss);
			et.insert(tip.length() + start + ss.length(), tip);
			mInputEdit.setText(et);
			mInputEdit.setSelection(mInputEdit.length());
		} else {
			et.insert(start, ss);
			et.insert(ss.length() + start, tip);
			mInputEdit.setText(et);
			mInputEdit.setSelection(mInputEdit.length());
		}
	}

	/**
	 * 移除已从正文中删除的图片，返回尚未上传的图片
	 */
	private List<ImageBean> caculateSelectedList() {
		// The check reads plain text, so an image is kept while its path string is still present,
		// even if the span was partly edited.
		String content = mInputEdit.getText().toString();
		List<ImageBean> rslt = new ArrayList<ImageBean>();

		try {
			if (mImageSelectedList != null) {
				List<Integer> indexs = new ArrayList<Integer>();
				for (int i = 0; i < mImageSelectedList.size(); i++) {
					Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList.get(i)
							.getLocalImageUrl()));
					Matcher matcher = pattern.matcher(content);
					if (!matcher.find()) {
						indexs.add(i);
						// 清除产生的缩略图
						String path = mImageSelectedList.get(i)
								.getLocalImageUrl();
						if (mImageSelectedList.get(i).getIsThumbnail() == 1) {
							ThumbnailTools.getInstance().deleteFile(path);
						}
					}
				}

				// 从后往前移除，避免下标偏移
				for (int i = indexs.size() - 1; i >= 0; i--) {
					// The cast picks List.remove(int index) rather than remove(Object), which
					// would look for an Integer element.
					mImageSelectedList.remove((int) indexs.get(i));
				}

				for (int i = 0; i < mImageSelectedList.size(); i++) {
					LocalImageSelectEntity entity = mImageSelectedList.get(i);
					if (GeneralTools.isEmpty(entity.getRemoteImageUrl())) {
						// Indexes are taken after the removals, so they match positions in
						// mImageSelectedList that onCompletion later uses.
						ImageBean bean = new ImageBean(i,
								entity.getLocalImageUrl());
						rslt.add(bean);
					}
				}

				return rslt;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	private void getUploadNoticeImagesToken(final List<ImageBean> images) {

		mDialog.show();

		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();

				Log.v("tbp", "upload token:" + response.optJSONObject("detail"));
				if (response != null && response.optJSONObject("detail") != null) {
					String token = response.optJSONObject("detail").optString(
							"token");
					mProgressDialog.show();

					// Each image takes 100 progress units, so 3 images give a maximum of 300.
					mProgressDialog.setMax(images.size() * 100);
					mProgressDialog.setProgress(0);
					mProgressDialog.setProgressTip("0%" + " [1/"
							+ images.size() + "]");

					// The retry count starts fresh for the first image of each pass.
					mReUploadCount = 0;
					uploadNoticeImages(token, images, 0);
				} else {
					GeneralTools.showToast(getActivity(),
							getString(ralrano.core.R.string.super_get_upload_failed));
				}
			}
		};

		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				GeneralTools.showToast(getActivity(),
						getString(ralrano.core.R.string.super_get_upload_failed));
			}
		};

		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/",
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}

	private int mReUploadCount = 0;

	/**
	 * 依次上传图片，失败时最多重试两次
	 */
	private void uploadNoticeImages(final String token,
			final List<ImageBean> images, final int index) {
		final int selectedIndex = images.get(index).getSelectedIndex();
		final String localPath = images.get(index).getLocalPath();
		// The key keeps the file name's extension from the last dot onward, if it has one.
		int dot = localPath.lastIndexOf(".");
		// The key is an MD5 of the app token, path and current time. "/sdcard/DCIM/a.jpg" keeps
		// ".jpg", while "/sdcard/my.dir/file" gets no extension because its last dot comes before
		// the last slash.
		String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + localPath + System.currentTimeMillis())
				+ (dot > localPath.lastIndexOf("/") ? localPath.substring(dot) : "");
		QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
		uploadHelper.upload(localPath, keyName, token,
				new QiNiuUploadHelper.UploadCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onProgress(int percent) {
						// With 3 images, index 1 at 50% gives curIndex 150 of 300, so the tip
						// reads "50% [2/3]".
						int curIndex = percent + index * 100;
						mProgressDialog.setProgress(curIndex);
						int progress = Math
								.round((100f * (float) curIndex)
										/ (float) (images.size() * 100));
						mProgressDialog.setProgressTip(progress
								+ "%"
								+ " [" + (index + 1) + "/" + images.size()
								+ "]");
					}

					@Override
					public void onError() {
						// An image is retried while the counter is below 2. The counter resets
						// when a pass starts and after an image completes, before the next one starts.
						if (mReUploadCount < 2) {
							mReUploadCount++;
							uploadNoticeImages(token, images, index);
						} else {
							// After two retries (three attempts in all), the pass stops. Images
							// already uploaded keep their remote URL, so the next press uploads
							// only the rest.
							GeneralTools.showToast(getActivity(),
									getString(ralrano.core.R.string.super_pic_upload_error));
							mProgressDialog.dismiss();
						}
					}

					@Override
					public void onCompletion(String refUrl) {
						// selectedIndex locates the original entry, since images holds only the
						// un-uploaded subset.
						LocalImageSelectEntity entity = mImageSelectedList
								.get(selectedIndex);
						entity.setRemoteImageUrl(refUrl);
						if (entity.getIsThumbnail() == 1) {
							ThumbnailTools.getInstance().deleteFile(
									entity.getLocalImageUrl());
						}

						// Uploads are chained, and the next one starts only from this callback.
						if (index < (images.size() - 1)) {
							int nextIdx = index + 1;
							mReUploadCount = 0;
							uploadNoticeImages(token, images, nextIdx);
						} else {
							mProgressDialog.dismiss();
							if (getActivity() != null) {
								((SuperCreateNoticePager) getActivity())
										.switchToFragment(1);
							}
						}
					}

					@Override
					public void onCancelled() {
					}
				});

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The next button is enabled only when the text has non-whitespace characters; an inserted
		// image counts, because its path text is non-blank.
		if (s != null && s.toString().trim().length() > 0) {
			mTitleRightBtn.setEnabled(true);
		} else {
			mTitleRightBtn.setEnabled(false);
		}
	}

	/**
	 * Pairs an un-uploaded image's local path with its position in mImageSelectedList so that the
	 * upload result can be written back.
	 */
	class ImageBean {

		private int selectedIndex;
		private String localPath;

		public ImageBean(int selectedIndex, String localPath) {
			this.selectedIndex = selectedIndex;
			this.localPath = localPath;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public String getLocalPath() {
			return localPath;
		}

	}

}
