/*
 * Loads bitmaps by URL into ImageViews, first checking a cache-only storage on the caller's thread
 * and otherwise fetching through a downloading storage on one background thread. The constructor
 * picks memory-plus-disk or disk-only variants of both storages from CacheManager. Background
 * results are applied on the UI thread through AppActivity.instance.runOnUiThread. The silent
 * variants can compare the URL stored in the view's R.id.imageUpdaterUrlTag tag, so a view tagged
 * with a different URL keeps its image; update instead toggles a progress bar and optional error
 * text.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.android.functional.Fn;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUpdater {
    /**
     * One worker thread per ImageUpdater, so downloads run one at a time in submission order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final AbstractStorage cacheOnlyStorage;
    private final AbstractStorage downloadingStorage;

    /**
     * Wraps the bitmap in a BitmapDrawable using the context's resources, with no further
     * processing.
     */
    private static final DrawableFactory DEFAULT_DRAWABLE_FACTORY = new DrawableFactory() {
        @Override
        public Drawable createDrawable(Context context, Bitmap bitmap) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    };

    public ImageUpdater() {
        this(false);
    }

    /**
     * The flag selects both storages together, so cache lookups and downloads always share one
     * memory-cache setting.
     */
    public ImageUpdater(boolean isHaveMemoryCache) {
        cacheOnlyStorage = isHaveMemoryCache ? CacheManager.getMemDiskStorage() : CacheManager.getDiskStorage();
        downloadingStorage = isHaveMemoryCache ? CacheManager.getMemDiskHttpStorage() : CacheManager.getDiskHttpStorage();
    }

    public void updateSilently(String url, ImageView imageView, TagChecking tagChecking) {
        updateSilently(url, imageView, tagChecking, DEFAULT_DRAWABLE_FACTORY);
    }

    public void updateSilently(final String url, final ImageView imageView,
                               final TagChecking tagChecking, final DrawableFactory drawableFactory) {
        // Evaluated at call time; after a download it runs on the worker thread and reflects the
        // view's tag at that moment, not at request time.
        final Fn.Procedure<Boolean> imageViewMatchesUrl = new Fn.Procedure<Boolean>() {
            @Override
            public Boolean call() {
                return tagChecking == TagChecking.DISABLE ||
                        avatarImageViewUrl(imageView).equals(url);
            }
        };

        // A cache hit is applied immediately on the calling thread, without the fade.
        Bitmap cachedBmp = cacheOnlyStorage.get(url, Bitmap.class);

        if (cachedBmp == null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = downloadingStorage.get(url, Bitmap.class);
                    // A failed download is ignored: the view keeps whatever drawable it already
                    // had.
                    if (bmp != null && imageViewMatchesUrl.call()) {
                        // For a RoundedImageView the bitmap is first cropped to an oval via
                        // RoundedDrawable before the factory sees it; the cache-hit path passes
                        // the bitmap unchanged.
                        fadeIn(imageView, drawableFactory
                                .createDrawable(AppActivity.instance, imageView instanceof RoundedImageView ? RoundedDrawable.fromBitmap(bmp).setOval(true).toBitmap() : bmp));
                    }
                }
            });
        } else if (tagChecking == TagChecking.DISABLE || imageViewMatchesUrl.call()) {
            // Reached on a cache hit only when checking is disabled or the tag matches the
            // requested URL.
            imageView.setImageDrawable(drawableFactory.createDrawable(AppActivity.instance, cachedBmp));
        }
    }

    private void fadeIn(final ImageView imageView, final Drawable nextDrawable) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cross-fades from the current drawable, or from solid black when the view has
                // none, to the new one.
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                    imageView.getDrawable() != null ? imageView.getDrawable() : new ColorDrawable(Color.BLACK),
                    nextDrawable});

                transitionDrawable.setCrossFadeEnabled(true);
                imageView.setImageDrawable(transitionDrawable);

                // The fade length in milliseconds comes from an integer resource.
                int duration = Utils.getResourceInteger(R.integer.avatarFadeInOnUploadMilliseconds);
                transitionDrawable.startTransition(duration);
            }
        });
    }

    private static final String avatarImageViewUrl(ImageView imageView) {
        String imageViewUrl = (String)imageView.getTag(R.id.imageUpdaterUrlTag);
        // A missing tag becomes an empty string, so an untagged view matches only an empty URL.
        return imageViewUrl == null ? "" : imageViewUrl;
    }

    public void update(final String url, final ImageView imageView,
                       final ProgressBar progressBar, final TextView errorText) {
        // A cache hit is fully handled by updateFromCache; otherwise the image is hidden and the
        // progress bar shown until the background fetch finishes.
        if (!updateFromCache(url, imageView, progressBar)) {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = downloadingStorage.get(url, Bitmap.class);

                    AppActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the image view stays GONE; the error text is optional,
                            // and the progress bar is hidden in both cases.
                            if (bmp != null) {
                                imageView.setImageBitmap(bmp);
                                imageView.setVisibility(View.VISIBLE);
                            } else if (errorText != null) {
                                errorText.setText(R.string.error_load_image);
                                errorText.setVisibility(View.VISIBLE);
                            }

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    public void updateFromCacheSilently(final String url, final ImageView imageView) {
        Bitmap bmp = cacheOnlyStorage.get(url, Bitmap.class);

        // Unlike updateSilently, the tag is always compared and no download is started.
        if (bmp != null && avatarImageViewUrl(imageView).equals(url)) {
            imageView.setImageBitmap(bmp);
        }
    }

    /**
     * Returns whether the cache held the bitmap; on a miss none of the views are touched.
     */
    public boolean updateFromCache(String url, ImageView imageView, ProgressBar progressBar) {
        Bitmap bmp = cacheOnlyStorage.get(url, Bitmap.class);

        if (bmp != null) {
            imageView.setImageBitmap(bmp);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        return bmp != null;
    }

    /**
     * DISABLE skips the URL tag comparison in updateSilently.
     */
    public enum TagChecking {
        ENABLE, DISABLE
    };

    public interface DrawableFactory {
        Drawable createDrawable(Context context, Bitmap bitmap);
    }
}
