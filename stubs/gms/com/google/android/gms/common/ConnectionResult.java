// Stand-in for Google Play services' ConnectionResult: a status code and no resolution (this
// stand-in never offers one).
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int CANCELED = 13;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return statusCode;
	}

	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}
