/*
 * Builds image and video thumbnails off the calling thread and keeps them in two in-memory caches
 * keyed by source path: an LruCache of bitmaps and a synchronized map of saved thumbnail file
 * paths. getThumbnail answers at once only when both caches hold the path. Otherwise it returns
 * null and queues a job on a one-thread pool that decodes the thumbnail, rotates images when
 * needed and saves a PNG. The job then posts the result to a Handler, so the listener runs on the
 * thread that made the call. The one shared instance comes from getInstance.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.ralrano.persistence.Constants;

import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缩略图工具类，提供异步生成缩略图，并缓存在内存的功能
 *
 */
public class GKThumbUtils {
	public static enum ThumbType{Image, Video};
	/**
	 * Pairs a thumbnail bitmap with the file path it was saved under; as a non-static inner class
	 * it needs a GKThumbUtils instance to be created, which getThumbnail supplies.
	 */
	public class ThumbEntity{
		public ThumbEntity(Bitmap bitmap, String path){
			this.bitmap = bitmap;
			this.path = path;
		}
		private Bitmap bitmap;
		private String path;
		public Bitmap getBitmap() {
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
	}
	
	private static GKThumbUtils mInstance = null;
    private LruCache<String, Bitmap> mMemoryCache; 
    private Map<String, String> mDiskCache;
    // create thread pool
 	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
    
    private GKThumbUtils(){
    	 	// 获取应用程序最大可用内存
    	    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    	    // A quarter of the heap limit, in KB: a 256 MB limit gives 262144 KB and a 65536 KB
    	    // cache.
    	    int cacheSize = maxMemory / 4;  
    	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {  
    	    
    	        @Override  
    	        protected int sizeOf(String key, Bitmap bitmap) {  
    	            // Reports each bitmap's size in KB to match the limit above; a 200x200
    	            // ARGB_8888 bitmap has 800 row bytes, so 800 * 200 / 1024 = 156 KB.
    	            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;  
    	        }  
    	    };  
    	    // Held only in memory, so it is empty again each time the process starts; it is
    	    // wrapped in synchronizedMap because the worker thread writes it while getThumbnail
    	    // reads it on the caller's thread.
    	    mDiskCache = Collections.synchronizedMap(new HashMap<String, String>());
    }
    
    /**
     * @category return the object of GKThumbUtils instance
     * @return GKThumbUtils
     * */
    public static GKThumbUtils getInstance(){
    	if(mInstance == null){
    		synchronized (GKThumbUtils.class) {
			    if(mInstance == null){
			    	mInstance = new GKThumbUtils();
			    }
			}
    	}
    	return mInstance;
    }
    
    /**
     * @category return the image thumbnail of specified path 
     * @param ThumbType type:图片或视频 
     * @param int width:  期望宽
     * @param int height:期望高
     * @param OnThumbLoadListener listener:加载的回调方法
     * 
     * */
    public ThumbEntity getThumbnail(final ThumbType type, final String path, final int width, final int height, final OnThumbLoadListener listener){
    	Bitmap thumbBitmap = getBitmapFromMemCache(path);
    	String thumbPath = getThumbPathFromDiskCache(path);
    	ThumbEntity entity = null;
    	// A cached bitmap with no recorded file path does not count as a hit, so the thumbnail is
    	// built again and a returned entity always carries a path.
    	if(thumbPath == null || "".equals(thumbPath)){
    		thumbBitmap = null;
    	}
    	
    	if(thumbBitmap != null){
    		entity = new ThumbEntity(thumbBitmap, thumbPath);
    	}
    	// The no-argument Handler binds to the calling thread's Looper, so getThumbnail must be
    	// called from a thread that has one, such as the main thread, and onThumbLoad then runs
    	// there.
    	final Handler mHander = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			listener.onThumbLoad((ThumbEntity)msg.obj, path);
    		}
    	};
    	// generate and cache the file
    	if(thumbBitmap == null){
    		// With one pool thread, queued thumbnails are built one at a time in request order;
    		// repeated requests for a path not yet cached each queue their own job.
    		mImageThreadPool.execute(new Runnable() {
    			@Override
    			public void run() {
    				try{
    					Bitmap thumbBitmap = null;
    					if(type == ThumbType.Image){
    						thumbBitmap = GKImageUtils.getImageThumbnail(path, width, height);
    						// 获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转
    						int degree = GKImageUtils.getImageRoateDegree(path);
    						if (degree != 0) {
    							// 旋转图片
    							thumbBitmap = GKImageUtils.rotateImage(degree, thumbBitmap);
    						}
    					}
    					else if(type == ThumbType.Video){
    						thumbBitmap = GKImageUtils.getVideoThumbnail(path, width, height);
    					}
    					String saveName = EncryptUtil.getCustomMD5String(path) + ".png";
    					// 检查快照的路径是否存在
    					File imgDir = new File(Constants.GIKOO_PRIVATE_DIR + "thumb/");
    					if(!imgDir.exists()){
    						imgDir.mkdirs();
    					}
    					
    					File thumbFile = new File(imgDir.getAbsolutePath() + "/" + saveName);
    					String thumbPath = "";
    					// An existing file is reused by path without saving the newly decoded
    					// bitmap, so a request with a different width or height does not replace
    					// the file.
    					if(thumbFile.exists()){
    						thumbPath = imgDir.getAbsolutePath() + "/" + saveName;
    					}else{
    						thumbPath = GKImageUtils.saveBitmap(thumbBitmap, Constants.GIKOO_PRIVATE_DIR + "thumb/", saveName);
    					}
    					// generate the image thumb obj and addded into the cache
    					ThumbEntity entity = new ThumbEntity(thumbBitmap, thumbPath);
    					// The listener is notified before the caches are filled. If any exception
    					// is thrown, it is called with a null entity.
    					Message msg = mHander.obtainMessage();
    					msg.obj = entity;
    					mHander.sendMessage(msg);
    					// Both add methods keep the first value stored for a path and skip nulls.
    					addBitmapToMemoryCache(path, thumbBitmap);
    					addThumbPathToDiskCache(path, thumbPath);
    				}catch (Exception e) {
    					e.printStackTrace();
    					mHander.sendEmptyMessage(0);
    				}
    			}
    		});
    	}
    	// Null whenever a job was queued; the caller must then wait for the listener.
    	return entity;
    }
    
    
    // 从内存缓存中获取一个Bitmap  
	private Bitmap getBitmapFromMemCache(String key) {  
	    return mMemoryCache.get(key);  
	} 
	  
	// 往内存缓存中添加一个Bitmap  
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {  
	    // LruCache rejects null values, hence the null check; an existing entry is kept, not
	    // replaced.
	    if (getBitmapFromMemCache(key) == null && bitmap != null) {  
	        mMemoryCache.put(key, bitmap);  
	    }  
	}
	  
	// 从磁盘缓存中获取缩略图路径  
	private String getThumbPathFromDiskCache(String key) {  
	    return mDiskCache.get(key);  
	}
	  
	// 往磁盘缓存中添加缩略图路径  
	private void addThumbPathToDiskCache(String key, String thumbPath) {  
	    if (!mDiskCache.containsKey(key) && thumbPath != null) { 
	    	mDiskCache.put(key, thumbPath);  
	    }  
	} 

   //缩略图加载的监听器,加载完成之后回调
   public interface OnThumbLoadListener{
	   /**
	    * Receives the entity, or null if building failed, along with the requested source path, so
	    * one listener can tell several requests apart.
	    */
	   void onThumbLoad(ThumbEntity entity, String path);
   }
}
