/*
 * Opens a GET through NetUtils.setupUrlConnection and returns the body stream wrapped in Data. A
 * failure is logged and leaves the stream null instead of throwing, so callers must check
 * inputStream for null.
 */
package com.midavel.android.http;

import android.util.Log;

import com.midavel.android.net.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous GET with the app's connection setup (timeouts, trust manager, cookies).
 */
public class HttpRetriever {

	public static class Data {
		/**
		 * The response body, or null when the request failed.
		 */
		public InputStream inputStream = null;
	}

	/**
	 * Must not run on the main thread. The caller reads and closes the stream.
	 */
	public static Data getData(String url) {
		// Data is created up front so it is returned even when the request fails.
		Data data = new Data();
		try {
			HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(url));
			connection.connect();
			// getInputStream throws for error statuses, which leaves the stream null
			data.inputStream = connection.getInputStream();
		} catch (IOException e) {
			Log.e("HttpRetriever", "GET " + url + " failed: " + e);
		}
		// The connection is not disconnected here, because the caller still reads from its stream.
		return data;
	}
}
