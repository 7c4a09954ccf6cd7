/*
 * Shows one survey answer passed in as the JSON string extra "data": its answer text plus at most
 * one video, one audio recording and a list of images taken from its "medias" array. onCreate
 * binds the views, then init parses the JSON into mVideoUrl, mRecordUrl and mImgeList and hides
 * each media slot that stayed empty, hiding the whole media row when none is filled. Taps on a
 * thumbnail or the recording row open the video player, the image pager or the audio player with
 * the stored URLs.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSurveyAnswerDetailPager extends BaseActivity implements View.OnClickListener {

	private TextView mContent;
	private RelativeLayout mMediaLayout;
	private RelativeLayout mImageLayout;
	private RelativeLayout mRecordLayout;
	private FrameLayout mVideoLayout;
	private RoundedImageView mVideoPhoto;
	private RoundedImageView mImgPhoto;
	private TextView mImgeNum;
	private TextView mRecordTime;
	private ImageView mBackImv;
	
	/**
	 * Image URLs from media items of category 3, in JSON order; the first one becomes the
	 * thumbnail and the list size is shown as the count.
	 */
	private ArrayList<String> mImgeList = new ArrayList<String>();
	/**
	 * Set only from a category 2 item whose URL ends in ".mp3"; if several qualify, the last one
	 * wins.
	 */
	private String mRecordUrl;
	/**
	 * Set only from a category 1 item whose URL ends in ".mp4"; if several qualify, the last one
	 * wins.
	 */
	private String mVideoUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_activity_survey_answer_detail);
		// initViews must run first, because init writes into the views it looks up.
		initViews();
		init();
	}

	private void initViews() {
		mMediaLayout = (RelativeLayout) findViewById(R.id.add_pic_ll);
		mImageLayout = (RelativeLayout) findViewById(R.id.img_rl);
		mRecordLayout = (RelativeLayout) findViewById(R.id.record_rl);
		mVideoLayout = (FrameLayout) findViewById(R.id.video_fl);
		mBackImv = (ImageView) findViewById(R.id.titlebar_left_btn);
		mContent = (TextView) findViewById(R.id.tv_content);
		mImgeNum = (TextView) findViewById(R.id.uploaded_img_num);
		mRecordTime = (TextView) findViewById(R.id.record_duration);
		mImgPhoto = (RoundedImageView) findViewById(R.id.image_show);
		mVideoPhoto = (RoundedImageView) findViewById(R.id.video_short);
		mImgPhoto.setOnClickListener(this);
		mVideoPhoto.setOnClickListener(this);
		mRecordLayout.setOnClickListener(this);
		mBackImv.setOnClickListener(this);
	}

	private void init() {
		
		String data = getIntent().getStringExtra("data");
		GeneralTools.dazhi("传递过来的data--->" + data);
		
		if(!TextUtils.isEmpty(data)) {
			
			try {
				
				JSONObject json = new JSONObject(data);
				mContent.setText(json.optString("answer"));
				JSONArray jsonArray = json.optJSONArray("medias");
				if(jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						// Category 1 feeds the video slot, 2 the recording and 3 the images; items
						// with any other category are skipped.
						if(item.optInt("category") == 1) {
							String urlString = item.optString("url");
							if(!TextUtils.isEmpty(urlString) && urlString.endsWith(".mp4")) {
								mVideoUrl = urlString;
							}
						} else if (item.optInt("category") == 2) {
							String urlString = item.optString("url");
							if(!TextUtils.isEmpty(urlString) && urlString.endsWith(".mp3")) {
								mRecordUrl = urlString;
							}
							int recordTime = item.optInt("duration");
							// The duration is shown whenever the URL is non-empty and the duration
							// is nonzero, even if the URL is not an mp3; for example a duration of
							// 12 shows as "12 ''".
							if(!TextUtils.isEmpty(urlString) && recordTime != 0) {
								mRecordTime.setText(recordTime + " ''");
							} else {
								mRecordTime.setText("");
							}
						} else if (item.optInt("category") == 3) {
							String urlString = item.optString("url");
							if(!TextUtils.isEmpty(urlString)) {
								mImgeList.add(urlString);
							}
						}
					}
					
				}
				
				
			} catch (Exception e) {
				// Items parsed before a failure are kept, so the visibility logic below still
				// works from whatever was read.
				e.printStackTrace();
			}
			
		}

		// Becomes true if any of the three slots has content; if it stays false the whole media
		// row is removed.
		boolean ishasMedia = false;
		
		if(!TextUtils.isEmpty(mVideoUrl)){
			ishasMedia = true;
			// The thumbnail is loaded from the video URL with a fixed query suffix appended.
			MPSImageLoader.showHttpImage(mVideoUrl + "?vframe/jpg/offset/1/w/75/h/75", mVideoPhoto);
		} else {
			// INVISIBLE keeps the slot's space so the other slots stay in place; only the whole
			// row uses GONE.
			mVideoLayout.setVisibility(View.INVISIBLE);
		}
		
		if(TextUtils.isEmpty(mRecordUrl)){
			mRecordLayout.setVisibility(View.INVISIBLE);
		} else {
			ishasMedia = true;
		}
		
		if(mImgeList.size() > 0) {
			ishasMedia = true;
			// The image count is shown as plain text, for example "3" for three images.
			mImgeNum.setText(mImgeList.size()+"");
			MPSImageLoader.showHttpImage(mImgeList.get(0), mImgPhoto);
		} else {
			mImageLayout.setVisibility(View.INVISIBLE);
		}
		
		if(!ishasMedia) {
			mMediaLayout.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v == mBackImv) {
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
		} else if(v == mVideoPhoto) {
			if(!TextUtils.isEmpty(mVideoUrl)) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("video_url", mVideoUrl);
				bundle.putString("play_type", "network");
				bundle.putBoolean("update_ratio_able", false);
				intent.putExtras(bundle);
				intent.setClass(this, ActivityVideoPlayer.class);
				startActivity(intent);
			}
			
			
		} else if(v == mImgPhoto) {
				if(mImgeList.size() > 0) {
					Intent intent = new Intent(this, MPSImagesShowPager.class);
					intent.putStringArrayListExtra("imgList", mImgeList);
					intent.putExtra("isPreview", true);
					startActivity(intent);
				}
		} else if(v == mRecordLayout) {
				// The recording URL is passed under the key "video_url" with "only_mp3" set, so
				// the audio player reads it through the same key a video would use.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("video_url", mRecordUrl);
				bundle.putBoolean("update_ratio_able", false);
				bundle.putBoolean("save_history_play", false);
				bundle.putBoolean("only_mp3", true);
				intent.putExtras(bundle);
				intent.setClass(this, ActivityAudioPlayer.class);
				this.startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Uses the same exit animation as the title bar's back button.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
	}

}
