/*
 * A ViewPager adapter that creates a fresh ImageView in instantiateItem, lets fillPage choose its
 * content and removes it in destroyItem. The view itself serves as the page key, which is why
 * isViewFromObject compares by identity.
 */
package com.ralrano.model.media;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * One ImageView a page: by default the picture of each url, fitted; a subclass without urls
 * gives its own getCount and fillPage.
 */
class ImagePagesAdapter extends PagerAdapter {

    private final Context mContext;
    /**
     * Held as given, so a caller that changes the list changes getCount; null is workable only
     * when getCount and fillPage are overridden.
     */
    private final List<String> mUrls;

    ImagePagesAdapter(Context context, List<String> urls) {
        mContext = context;
        mUrls = urls;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    protected void fillPage(ImageView page, int position) {
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        MPSImageLoader.showHttpImage(mUrls.get(position), page);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(mContext);
        fillPage(page, position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
