/*
 * Turns a Parameter's string value into a Bitmap. With SERVER priority it fetches the value as a
 * URL through the disk HTTP cache; otherwise it decodes the drawable resource that has that name.
 * Results are kept in an in-memory map keyed by the value string and shared by both paths, so each
 * string is decoded once per adapter. When nothing loads, the appConfigDefaultDrawable resource is
 * returned instead.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.android.R;
import com.midavel.android.cache.CacheManager;

import java.util.HashMap;

class BitmapParameterIoAdapter implements ParameterIoAdapter {
	private final Context context;
	private final BitmapCache bitmapCache;

	public BitmapParameterIoAdapter(Context context) {
		this.context = context;
		this.bitmapCache = new BitmapCache();
	}

	@Override
	public Bitmap read(Parameter parameter) {
		// The cache key is the value alone, not the priority, so a string first read as a resource
		// is returned from the cache even for a later SERVER parameter with that same value.
		Bitmap bitmap = bitmapCache.get(parameter.value);
		if (bitmap == null) {
			if (parameter.priority == Parameter.Priority.SERVER) {
				bitmap = readRemote(parameter);
			} else {
				bitmap = readFromResource(parameter);
			}
			bitmapCache.put(parameter.value, bitmap);
		}
		return bitmap;
	}

	@Override
	public String defaultValue() {
		// The default is a drawable resource name, which readFromResource resolves through
		// getIdentifier.
		return "appConfigDefaultDrawable";
	}

	private Bitmap readFromResource(Parameter parameter) {
		String value = parameter.value;

		Bitmap bitmap;
		if (bitmapCache.containsKey(value)) {
			bitmap = bitmapCache.get(value);
		} else {
			int drawableResId = getDrawableResourceId(value);
			// getIdentifier returns 0 when no drawable has the name, for example a misspelt value;
			// the default drawable is then decoded and cached under that misspelt name.
			if (drawableResId == 0) {
				drawableResId = R.drawable.appConfigDefaultDrawable;
			}

			bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
			bitmapCache.put(value, bitmap);
		}
		return bitmap;
	}

	private int getDrawableResourceId(String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private Bitmap readRemote(Parameter parameter) {
		String sourceUrl = parameter.value;

		Bitmap localBitmap;
		if (bitmapCache.containsKey(sourceUrl)) {
			localBitmap = Bitmap.createBitmap(bitmapCache.get(sourceUrl));
		} else {
			// When the appConfigCacheDownloadedDrawables flag is false, any copy held in disk
			// storage under this URL is removed before the read.
			if (!this.context.getResources().getBoolean(com.midavel.android.R.bool.appConfigCacheDownloadedDrawables)) {
				CacheManager.getDiskStorage().remove(sourceUrl);
			}

			localBitmap = CacheManager.getDiskHttpStorage().get(sourceUrl, Bitmap.class);
			if (localBitmap != null) {
				// Setting the density to the screen's densityDpi means the bitmap is drawn one
				// pixel per screen pixel, with no density scaling.
				localBitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
			} else {
				localBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.appConfigDefaultDrawable);
			}

			bitmapCache.put(sourceUrl, localBitmap);
		}
		return localBitmap;
	}

	private static class BitmapCache extends HashMap<String, Bitmap> {

	}
}
