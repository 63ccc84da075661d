/*
 * Backs a ViewPager of photos: each page is a full-size ImageView created on demand and filled by
 * Picasso from the resolved photo URL, and its load is cancelled when the page is destroyed.
 */
package com.midavel.android.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midavel.android.AppActivity;
import com.midavel.android.helpers.UrlRecognizer;

/**
 * Pages of a full-screen photo gallery: one image per photo, loaded by the app's Picasso (its
 * certificates and cookies), relative URLs against the portal.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    /**
     * One photo of the JS openPhotos arguments; flexjson fills it, so it stays a plain bean.
     */
    public static class Photo {
        public String url;
    }

    private final Photo[] photos;

    public GalleryPagerAdapter(Photo[] photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        // photos must not be null; its length is the page count.
        return photos.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(imageView);

        String url = photos[position].url;
        // A photo without a URL gets an empty ImageView, which keeps pages aligned with the array.
        if (url != null && !url.isEmpty()) {
            AppActivity.instance.getPicasso().load(UrlRecognizer.getFinalURL(url)).into(imageView);
        }
        // The view itself is the page key, and isViewFromObject compares by identity.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        // Cancelling first stops a late load from filling a view the pager has already removed.
        AppActivity.instance.getPicasso().cancelRequest(imageView);
        container.removeView(imageView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
