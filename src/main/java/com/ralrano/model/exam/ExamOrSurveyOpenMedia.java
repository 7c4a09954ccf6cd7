/*
 * Turns a media category and URL into an Intent for the matching in-app player or viewer and
 * starts it from the stored Context. Each getInstance call builds a new object that holds only the
 * context.
 */
package com.ralrano.model.exam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.model.media.MPSPDFPager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;

import ralrano.core.component.MPSWaitDialog;

/** Opens a media file attached to a question or an option: 1 video, 2 audio, 3 picture, 4 PDF. */
public class ExamOrSurveyOpenMedia {

	private final Context mContext;

	private ExamOrSurveyOpenMedia(Context context) {
		mContext = context;
	}

	/** The dialog and request helper are the caller's; the players fetch the files themselves. */
	public static ExamOrSurveyOpenMedia getInstance(Context context, MPSWaitDialog dialog,
			VolleyRequestHelper requestHelper) {
		return new ExamOrSurveyOpenMedia(context);
	}

	public void openMedia(int category, String imageID, String url) {
		// An empty or null URL shows the invalid-URL toast and starts nothing.
		if (TextUtils.isEmpty(url)) {
			GeneralTools.showToast(mContext, ralrano.core.R.string.invalid_url);
			return;
		}
		Intent intent;
		switch (category) {
		case 1:
			intent = new Intent(mContext, ActivityVideoPlayer.class);
			intent.putExtra("video_url", url);
			// Marked as a network source, with ratio updates off.
			intent.putExtra("play_type", "network");
			intent.putExtra("update_ratio_able", false);
			break;
		case 2:
			intent = new Intent(mContext, ActivityAudioPlayer.class);
			intent.putExtra("video_url", url);
			intent.putExtra("update_ratio_able", false);
			intent.putExtra("save_history_play", false);
			intent.putExtra("only_mp3", true);
			break;
		case 3:
			ArrayList<String> images = new ArrayList<String>();
			// A one-picture list, opened in preview mode.
			images.add(url);
			intent = new Intent(mContext, MPSImagesShowPager.class);
			intent.putStringArrayListExtra("imgList", images);
			intent.putExtra("isPreview", true);
			break;
		case 4:
			// The PDF URL travels as the intent's data Uri, and setClass routes it to the in-app
			// PDF screen.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setClass(mContext, MPSPDFPager.class);
			break;
		default:
			// Any other category returns without a message.
			return;
		}
		mContext.startActivity(intent);
	}
}
