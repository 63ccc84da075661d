/*
 * Answers whether Play services can be used and logs the result code when they cannot; it offers
 * the user no way to resolve the problem.
 */
package com.midavel.push;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class BXGoogleServiceUtils {

	/**
	 * True when Google Play services, which deliver the pushes, are available on the device.
	 */
	public static boolean checkPlayServices(Activity activity) {
		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.i("BXGoogleServiceUtils", "Google Play services are not available: " + resultCode);
			return false;
		}
		return true;
	}
}
