/*
 * change2Local copies the stream into a newly named file in the cache directory, then hands that
 * path to QiNiuUploadTools, whose listener reports back. Only onCompleted reaches the handler. A
 * failed copy or a failed upload shows a toast and sends nothing, so a caller waiting for
 * IMAGE_URL may never get it.
 */
package com.ralrano.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qiniu.qbox.net.QiNiuUploadTools;
import com.qiniu.qbox.net.UploadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Saves a picture stream to a local file and uploads it; the handler then gets message 5 with the picture's URL
 * under "image_url".
 */
public class UploadImageUtil {

	public static final int IMAGE_URL = 5;

	private final Context mContext;
	private final Handler mHandler;

	public UploadImageUtil(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void change2Local(InputStream in) {
		// The millisecond timestamp keeps the files of separate calls apart unless two calls land
		// in the same millisecond.
		File file = new File(mContext.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// The caller's stream is read to its end and closed in the finally below, so the
			// caller cannot reuse it afterwards.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, ralrano.core.R.string.super_get_upload_failed, Toast.LENGTH_SHORT).show();
			return;
		} finally {
			try {
				in.close();
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The upload starts only after the copy is complete and both streams are closed; the early
		// return above skips it when the copy fails.
		new QiNiuUploadTools(file.getAbsolutePath(), new UploadListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
			}

			@Override
			public void onError(int code) {
				Toast.makeText(mContext, ralrano.core.R.string.super_get_upload_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCompleted(String result, String refUrl) {
				Message msg = mHandler.obtainMessage(IMAGE_URL);
				Bundle bundle = new Bundle();
				// The handler receives refUrl; result is not passed on.
				bundle.putString("image_url", refUrl);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}).upload();
	}
}
