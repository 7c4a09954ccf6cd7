/*
 * Wraps the global image loader. init must run once before any showHttpImage call, because every
 * method goes through ImageLoader.getInstance() and the singleton is configured only here. Each
 * show call builds fresh display options through options, which always turns memory and disk
 * caching on and picks a fade-in or an instant displayer. defaults fills in the app's three
 * placeholder drawables.
 */
package com.ralrano.utils;

import android.content.Context;
import android.widget.ImageView;

import com.gikoomlp.phone.fornet.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/** Shows images from the web in image views (over Universal Image Loader), with placeholders while loading. */
public class MPSImageLoader {

	public static void init(Context context) {
		// The application context is stored so that the loader's configuration does not keep an
		// activity alive.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
	}

	/**
	 * With anim true the bitmap fades in over 300 ms; with false it is set at once.
	 */
	private static DisplayImageOptions.Builder options(int loading, int empty, int fail, boolean anim) {
		return new DisplayImageOptions.Builder().showImageOnLoading(loading).showImageForEmptyUri(empty)
				.showImageOnFail(fail).cacheInMemory(true).cacheOnDisk(true)
				.displayer(anim ? new FadeInBitmapDisplayer(300) : new SimpleBitmapDisplayer());
	}

	private static DisplayImageOptions defaults(boolean anim) {
		return options(R.drawable.display_image_onloading_small, R.drawable.image_default,
				R.drawable.display_image_onerror, anim).build();
	}

	public static void showHttpImage(String url, ImageView view) {
		ImageLoader.getInstance().displayImage(url, view, defaults(true));
	}

	/** With keepScale the view keeps its own scale type; otherwise the image fills the view. */
	public static void showHttpImage(String url, ImageView view, boolean keepScale) {
		if (!keepScale) {
			// The scale type is set before the load starts, so the placeholders and the final
			// bitmap are drawn with it. With keepScale true, the view's current type is left
			// untouched.
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoader.getInstance().displayImage(url, view, defaults(true));
	}

	/** Loads the image at the given size. */
	public static void showHttpImage(String url, ImageView view, int width, int height) {
		// Wrapping the view lets an explicit target size be passed, so the bitmap is decoded for
		// width x height instead of the view's measured size. No listeners are attached.
		ImageLoader.getInstance().displayImage(url, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(view),
				defaults(true), new ImageSize(width, height), null, null);
	}

	public static void showHttpImage(String url, ImageView view, int loadingRes, int emptyRes, int failRes) {
		// The caller's placeholder drawables replace the defaults, and fade-in stays on.
		ImageLoader.getInstance().displayImage(url, view, options(loadingRes, emptyRes, failRes, true).build());
	}

	public static void showHttpImageNotAnim(String url, ImageView view) {
		ImageLoader.getInstance().displayImage(url, view, defaults(false));
	}
}
