// Stand-in for Google Play services' ConnectionResult: a failed connection with no resolution (this
// stand-in never offers one).
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}
