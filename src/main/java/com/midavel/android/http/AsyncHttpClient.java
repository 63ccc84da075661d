/*
 * Runs each POST on a static cached thread pool that all clients share, so concurrent requests do
 * not queue behind each other. The worker writes the form body and reads the status. It hands the
 * outcome to the response handler by posting to a Handler bound to the main looper, so the
 * callbacks run on the main thread and not on the worker. A failed connection and an error status
 * both end in onFailure; for an error status the IOException names the status code.
 */
package com.midavel.android.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests on a background thread and reports the result to the handler on the main thread.
 */
public class AsyncHttpClient {
	private static final String TAG = "AsyncHttpClient";
	private static final int TIMEOUT_MILLIS = 30000;
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * POSTs the params form-encoded. A status of 400 or more counts as a failure.
	 */
	public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		executor.execute(() -> {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Null params send an empty body; the bytes are UTF-8 to match the charset in the
				// Content-Type header.
				final byte[] body = (params != null ? params.toFormEncodedString() : "").getBytes("UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();

				// getResponseCode blocks until the response headers arrive; e.g. 201 counts as
				// success and 404 as failure.
				final int statusCode = connection.getResponseCode();
				if (statusCode < 400) {
					mainHandler.post(responseHandler::onSuccess);
				} else {
					final IOException error = new IOException("HTTP " + statusCode);
					mainHandler.post(() -> responseHandler.onFailure(error));
				}
			} catch (final IOException e) {
				Log.e(TAG, "POST " + url + " failed: " + e);
				mainHandler.post(() -> responseHandler.onFailure(e));
			} finally {
				// connection is still null when new URL or openConnection throws, and then there
				// is nothing to disconnect.
				if (connection != null) {
					connection.disconnect();
				}
			}
		});
	}
}
