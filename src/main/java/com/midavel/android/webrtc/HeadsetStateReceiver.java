/*
 * Listens for headset plug broadcasts once register() has attached it to the activity, and on each
 * real change flips the speakerphone of the audio service; it keeps no state between broadcasts
 * besides its logger.
 */
package com.midavel.android.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.midavel.android.AppActivity;

/**
 * Switches call audio between the speaker and a wired headset when the headset is plugged in or
 * out: plugged in, the headset plays the call; unplugged, the speaker does.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {
	private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());
	private final AppActivity activity;

	public HeadsetStateReceiver(AppActivity activity) {
		this.activity = activity;
	}

	public void register() {
		activity.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast is sticky: the copy delivered at registration reports the old state, not a
		// change.
		if (isInitialStickyBroadcast()) {
			return;
		}

		// A missing state extra reads as 0, which counts as unplugged, so the speaker is turned
		// on.
		final boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
		logger.log("onReceive(): headset plugged in: %s", pluggedIn);

		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(!pluggedIn);
	}
}
