/*
 * Runs once per start intent on the IntentService worker thread, where the blocking token request
 * can wait on the network; the sender id comes from the gcm_sender_id string resource.
 */
package com.midavel.push;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the push token from InstanceID and keeps it in the default shared preferences under
 * "token", where the JS action getToken reads it; the page registers it with the portal.
 * Started at app start and on every token refresh.
 */
public class BXGCMIntentService extends IntentService {
	public static final String PREF_TOKEN = "token";
	private static final String TAG = "BXGCMIntentService";

	public BXGCMIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			final String token = InstanceID.getInstance(this)
					.getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			// apply() writes to disk in the background, but a read of these preferences in this
			// process sees the new token at once.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_TOKEN, token).apply();
		} catch (IOException e) {
			// On failure, any token stored earlier stays in place.
			Log.e(TAG, "Failed to get the push token", e);
		}
	}
}
