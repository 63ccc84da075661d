/*
 * Reads screen size, density, status bar height and size class from the activity's current display
 * and resources. Nothing is cached, so each getter reflects the configuration at the time of the
 * call.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen metrics of an activity's display, read at each call so they follow rotation.
 */
public class DisplayInfo {
	private final Activity activity;

	public DisplayInfo(Activity activity) {
		this.activity = activity;
	}

	private DisplayMetrics getMetrics() {
		// Each call makes a new DisplayMetrics, which getMetrics fills in place.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public int getWidth() {
		return getMetrics().widthPixels;
	}

	public int getHeight() {
		return getMetrics().heightPixels;
	}

	/**
	 * Pixels per density-independent pixel.
	 */
	public float getScaleFactor() {
		return getMetrics().density;
	}

	/**
	 * 0 when the system does not report the height.
	 */
	public int getStatusBarHeight() {
		// getIdentifier returns 0 when the system has no such dimension resource.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * One of the Configuration.SCREENLAYOUT_SIZE_* values.
	 */
	public int getScreenSizeConfiguration() {
		// screenLayout packs several fields, and the mask keeps only the size bits.
		return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Large and extra large screens (tablets).
	 */
	public boolean isLarge() {
		// The size constants rise with screen size, so >= LARGE covers both LARGE and XLARGE.
		return getScreenSizeConfiguration() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isOrientationLandscape() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
