// Stand-in for Google Play services' GCM listener service (com.google.android.gms.gcm.GcmListenerService).
// No GCM connection exists here: a push reaches the app when this service is started with the
// message data as the intent's extras; the sender goes in the extra "from".
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	/** Intent extra naming the sender of a message; it is not part of the data handed on. */
	public static final String EXTRA_FROM = "from";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString(EXTRA_FROM);
			data.remove(EXTRA_FROM);
			// Called on the main thread for any start intent. The real service calls it on a
			// worker thread.
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	public void onSendError(String msgId, String error) {
	}
}
