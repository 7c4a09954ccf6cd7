package com.ralrano.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of local pictures and videos. A thumbnail made before comes back at once; otherwise
 * it is made on a worker thread and handed to the callback on the main thread.
 */
public class ThumbnailTools {

    public enum ThumbnailType {
        Image, Video
    }

    public interface LoadThumbnailCallBack {
        void onLoad(Bitmap bitmap, String path);
    }

    private static ThumbnailTools sInstance;

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized ThumbnailTools getInstance() {
        if (sInstance == null) {
            sInstance = new ThumbnailTools();
        }
        return sInstance;
    }

    /** The cached thumbnail, or null while it is being made (the callback then gets it). */
    public Bitmap loadImageThumbnail(final ThumbnailType type, final String path, final int width, final int height,
            final LoadThumbnailCallBack callBack) {
        if (path == null) {
            return null;
        }
        final String key = type + path + "_" + width + "x" + height;
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            return cached;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = type == ThumbnailType.Video ? GKImageUtils.getVideoThumbnail(path, width, height)
                        : GKImageUtils.getImageThumbnail(path, width, height);
                if (bitmap != null) {
                    mCache.put(key, bitmap);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onLoad(bitmap, path);
                        }
                    }
                });
            }
        });
        return null;
    }

    /** Deletes a thumbnail file made for an upload. */
    public void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
