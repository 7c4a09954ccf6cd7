package com.ralrano.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows small versions of pictures on the device in list cells, decoded off the main thread and kept in memory. */
public class LocalImageLoader {

	private static final int THUMB_SIZE = 200;

	private static LocalImageLoader mInstance;

	private final Context mContext;
	private final LruCache<String, Bitmap> mCache;
	private final ExecutorService mPool = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private LocalImageLoader(Context context) {
		mContext = context.getApplicationContext();
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized LocalImageLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LocalImageLoader(context);
		}
		return mInstance;
	}

	/**
	 * Shows the picture at path in view (defRes until it is ready). id is its media store id (0 when unknown), whose
	 * stored thumbnail is used when there is one. With cacheOnly, only a picture already in memory is shown.
	 */
	public void displayImage(final ImageView view, final String path, int defRes, final long id, boolean cacheOnly) {
		view.setTag(path);
		Bitmap cached = path == null ? null : mCache.get(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(defRes);
		if (cacheOnly || path == null) {
			return;
		}
		mPool.execute(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (id > 0) {
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id,
								MediaStore.Images.Thumbnails.MINI_KIND, null);
					}
					if (bitmap == null) {
						bitmap = GKImageUtils.getImageThumbnail(path, THUMB_SIZE, THUMB_SIZE);
					}
					bitmap = GKImageUtils.rotateImage(GKImageUtils.getImageRoateDegree(path), bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap == null) {
					return;
				}
				mCache.put(path, bitmap);
				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(view.getTag())) {
							view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}
}
