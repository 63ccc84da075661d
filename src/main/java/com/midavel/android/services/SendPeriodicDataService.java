/*
 * Each start sends one asynchronous POST and calls stopSelf with its own start id on success or
 * failure, so the service ends only after its most recent start has finished.
 */
package com.midavel.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.midavel.android.http.AsyncHttpClient;
import com.midavel.android.http.AsyncHttpResponseHandler;
import com.midavel.android.http.RequestParams;

/**
 * Started by the repeating alarm of the JS action startSendService: POSTs the intent's "data"
 * (k=v&k2=v2) form-encoded to its "url", then stops.
 */
public class SendPeriodicDataService extends Service {
	private static final String TAG = "SendPeriodicDataService";

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A start with no intent or an empty url ends at once without a request.
		final String url = intent != null ? intent.getStringExtra("url") : null;
		if (url == null || url.isEmpty()) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		new AsyncHttpClient().post(url, parseData(intent.getStringExtra("data")), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess() {
				stopSelf(startId);
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e(TAG, "Sending data to " + url + " failed: " + error);
				stopSelf(startId);
			}
		});
		// Not sticky: the system does not recreate the service after its process is killed, and a
		// lost post is not retried.
		return START_NOT_STICKY;
	}

	/**
	 * For example "a=1&b=2" gives the fields a=1 and b=2; a pair without "=" gets an empty value.
	 */
	private static RequestParams parseData(String data) {
		final RequestParams params = new RequestParams();
		if (data != null && !data.isEmpty()) {
			for (String pair : data.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				// The limit of 2 splits only at the first "=", so "t=a=b" gives key t with value
				// "a=b". The pieces are not URL-decoded here.
				final String[] keyValue = pair.split("=", 2);
				params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		return params;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
