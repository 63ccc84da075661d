/*
 * The whole screen is built in code by the constructor, and after that only visibility, text and
 * sound change as the plugin drives it. setState picks the status text, the visible buttons and
 * the sound for each state. showStreamView and the progress hiders reveal the video as it arrives.
 * startTimer begins a tick once a second that shows the elapsed time and asks for stats, whose
 * result returns through updateNetworkQualityMeter. show and close bracket the call by switching
 * to the in-call audio mode and restoring the earlier one.
 */
package com.midavel.android.webrtc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * The full-screen call screen, shown in its own dialog over the app: the other party's name and
 * avatar, the call state or the conversation time, a network quality meter, the video streams
 * (remote over the whole screen, local in a corner) and the call buttons. Its buttons send the
 * user's choices through the plugin's Commands. Every method runs on the UI thread.
 */
public class ConversationUi {
	private static final long TIMER_INTERVAL_MS = 1000;

	/**
	 * Speeds in bytes per second that fill the network quality meter: about what a 320x240 video
	 * call and an audio-only call take.
	 */
	private static final float VIDEO_CALL_FULL_SPEED = 40000;
	private static final float AUDIO_CALL_FULL_SPEED = 4000;
	/**
	 * updateNetworkQualityMeter scales a speed to 0..100 against the full speed of the call type.
	 */
	private static final int METER_MAX = 100;

	private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());

	private final Activity activity;
	private final MobileWebrtcCordovaPlugin.Commands commands;
	/**
	 * All timer ticks are posted through this one handler, so stopTimer can remove them from it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Picasso picasso;
	private final AudioManager audioManager;

	private final Dialog dialog;
	private final View streamContainer;
	private final StreamView streamView;
	private final ProgressBar localStreamProgress;
	private final ProgressBar remoteStreamProgress;
	private final ImageView avatarView;
	private final TextView nameView;
	private final TextView statusView;
	private final ProgressBar networkQualityMeter;
	private final Button answerButton;
	private final Button declineButton;
	private final Button callbackButton;
	private final Button cameraButton;
	private final Button muteButton;

	private MobileWebrtcCordovaPlugin.UiConfig config = null;
	/**
	 * Set by the incoming_call and outgoing_call states. The other party is the caller of an
	 * incoming call and the recipient of an outgoing one.
	 */
	private boolean isIncomingCall = false;
	/**
	 * The camera and microphone state last sent to the plugin; the button labels follow it.
	 */
	private boolean videoEnabled = true;
	private boolean audioEnabled = true;
	/**
	 * Taken from elapsedRealtime, so changes to the device clock do not affect the shown time.
	 */
	private long timerStart = 0;
	/**
	 * Saved by show and restored by close, so the device goes back to its earlier audio mode after
	 * the call.
	 */
	private int audioModeBeforeCall = AudioManager.MODE_NORMAL;
	/**
	 * At most one of ringtone and ringbackTone is set, since each play method calls stopSound
	 * first.
	 */
	private Ringtone ringtone = null;
	private ToneGenerator ringbackTone = null;

	/**
	 * Shows the conversation time and asks for new transmission stats, which come back through
	 * updateNetworkQualityMeter().
	 */
	private final Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			// A start 125000 ms ago gives 125 s, shown as 02:05.
			statusView.setText(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - timerStart) / 1000));
			commands.updateStats();
			// The tick posts itself again, so ticks go on until stopTimer removes the pending one.
			handler.postDelayed(this, TIMER_INTERVAL_MS);
		}
	};

	public ConversationUi(Activity activity, MobileWebrtcCordovaPlugin.Commands commands) {
		logger.log("-- ConversationUi()");
		this.activity = activity;
		this.commands = commands;
		// AppActivity.instance must already exist here, since its Picasso is taken.
		this.picasso = AppActivity.instance.getPicasso();
		this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		final FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.BLACK);

		// -- streams: hidden until showStreamView(), with a progress indicator on each stream --

		final FrameLayout streams = new FrameLayout(activity);
		streamView = new StreamView(activity, null);
		streams.addView(streamView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		remoteStreamProgress = new ProgressBar(activity);
		streams.addView(remoteStreamProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The local stream is drawn in the top right corner (see StreamView).
		localStreamProgress = new ProgressBar(activity);
		final FrameLayout.LayoutParams localProgressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// Margins of 48 dp from the top and right put the spinner over the local stream's corner.
		localProgressParams.setMargins(0, dp(48), dp(48), 0);
		streams.addView(localStreamProgress, localProgressParams);
		// Hidden at first; showStreamView shows it, and each new call hides it again in setState.
		streams.setVisibility(View.GONE);
		streamContainer = streams;
		root.addView(streams, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// -- the other party and the call state --

		final LinearLayout info = new LinearLayout(activity);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setGravity(Gravity.CENTER_HORIZONTAL);
		info.setPadding(dp(16), dp(32), dp(16), dp(16));
		avatarView = new ImageView(activity);
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatarView.setVisibility(View.GONE);
		info.addView(avatarView, new LinearLayout.LayoutParams(dp(96), dp(96)));
		nameView = createTextView(22);
		info.addView(nameView);
		statusView = createTextView(16);
		info.addView(statusView);
		// The horizontal style turns the ProgressBar into a bar whose setProgress runs from 0 to
		// METER_MAX.
		networkQualityMeter = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		networkQualityMeter.setMax(METER_MAX);
		networkQualityMeter.setVisibility(View.GONE);
		info.addView(networkQualityMeter, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		// -- call buttons; setState() shows those of the state --

		final LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(dp(8), dp(8), dp(8), dp(24));
		// Answer and decline send the state's data back through getData; the other buttons act on
		// the plugin or on local state.
		answerButton = addButton(buttons, R.string.webrtc_answer, v -> commands.onAnswer(getData()));
		declineButton = addButton(buttons, R.string.webrtc_decline, v -> commands.onDecline(getData()));
		callbackButton = addButton(buttons, R.string.webrtc_callback, v -> commands.onCallback());
		cameraButton = addButton(buttons, R.string.webrtc_camera_off, v -> toggleVideo());
		muteButton = addButton(buttons, R.string.webrtc_mute, v -> toggleAudio());
		root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// The call is ended with the buttons only, so Back does not hide the screen of a running
		// call.
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setCancelable(false);
		dialog.setContentView(root);
	}

	public StreamView getStreamView() {
		return streamView;
	}

	public void show() {
		logger.log("-- show()");

		// The guard keeps a second show from overwriting the saved mode with the in-call mode.
		if (!dialog.isShowing()) {
			// Call audio goes to a plugged-in headset, otherwise to the speaker. HeadsetStateReceiver
			// follows later changes.
			audioModeBeforeCall = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());

			dialog.show();
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void close() {
		// The timer and sound are stopped by the plugin's endCall, which follows every close.
		logger.log("-- close()");

		// Only a showing dialog restores the audio, so a close without a show, or a repeated
		// close, leaves the mode untouched.
		if (dialog.isShowing()) {
			dialog.dismiss();

			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(audioModeBeforeCall);
		}
	}

	public void setState(MobileWebrtcCordovaPlugin.UiConfig config) {
		logger.log("-- setState(): %s", config.state);
		this.config = config;

		// Only the two states that start a call reset the screen; conversation and fail_call keep
		// the direction and toggles of the running call.
		if (config.state == MobileWebrtcCordovaPlugin.UiConfig.UiState.incoming_call || config.state == MobileWebrtcCordovaPlugin.UiConfig.UiState.outgoing_call) {
			isIncomingCall = config.state == MobileWebrtcCordovaPlugin.UiConfig.UiState.incoming_call;
			// A new call starts from a fresh screen: camera and microphone on, no streams yet.
			videoEnabled = true;
			audioEnabled = true;
			cameraButton.setText(R.string.webrtc_camera_off);
			muteButton.setText(R.string.webrtc_mute);
			streamContainer.setVisibility(View.GONE);
			localStreamProgress.setVisibility(View.VISIBLE);
			remoteStreamProgress.setVisibility(View.VISIBLE);
			networkQualityMeter.setVisibility(View.GONE);
		}
		// Later states reuse the saved direction, so an incoming call keeps showing the caller.
		showUser(isIncomingCall ? config.caller : config.recipient);

		switch (config.state) {
			case incoming_call:
				statusView.setText(config.video ? R.string.webrtc_incoming_video_call : R.string.webrtc_incoming_call);
				declineButton.setText(R.string.webrtc_decline);
				// Only this state shows the answer button; an incoming call gets camera and mute
				// buttons only in the conversation state.
				showButtons(answerButton, declineButton);
				playRingtone();
				break;
			case outgoing_call:
				statusView.setText(R.string.webrtc_outgoing_call);
				declineButton.setText(R.string.webrtc_hang_up);
				// A null entry means no button; showButtons skips nulls, so an audio call gets no
				// camera button.
				showButtons(declineButton, config.video ? cameraButton : null, muteButton);
				playRingbackTone();
				break;
			case conversation:
				// The timer shows the conversation time once the peers are connected.
				statusView.setText(R.string.webrtc_connecting);
				declineButton.setText(R.string.webrtc_hang_up);
				showButtons(declineButton, config.video ? cameraButton : null, muteButton);
				// Ringing stops as soon as this state arrives, before the peers connect.
				stopSound();
				break;
			case fail_call:
				// A non-empty message from the plugin replaces the default failure text.
				statusView.setText(TextUtils.isEmpty(config.message) ? activity.getString(R.string.webrtc_call_failed) : config.message);
				declineButton.setText(R.string.webrtc_close);
				showButtons(callbackButton, declineButton);
				// The timer stops so that no later tick overwrites the failure text with the
				// elapsed time.
				stopTimer();
				stopSound();
				networkQualityMeter.setVisibility(View.GONE);
				break;
		}
	}

	public void showStreamView() {
		logger.log("-- showStreamView()");
		streamContainer.setVisibility(View.VISIBLE);
	}

	public void hideLocalStreamProgress() {
		localStreamProgress.setVisibility(View.GONE);
	}

	public void hideRemoteStreamProgress() {
		remoteStreamProgress.setVisibility(View.GONE);
	}

	/**
	 * Starts counting the conversation time from now; the stats are asked for at each tick.
	 */
	public void startTimer() {
		logger.log("-- startTimer()");
		timerStart = SystemClock.elapsedRealtime();
		// The meter starts empty and fills from the first stats result.
		networkQualityMeter.setProgress(0);
		networkQualityMeter.setVisibility(View.VISIBLE);
		// Removing first keeps a single chain of ticks when startTimer is called twice.
		handler.removeCallbacks(timerTick);
		// post rather than postDelayed, so 00:00 and the first stats request come at once.
		handler.post(timerTick);
	}

	public void stopTimer() {
		handler.removeCallbacks(timerTick);
	}

	/**
	 * @param bytesPerSec the slower of the sending and receiving speeds
	 */
	public void updateNetworkQualityMeter(float bytesPerSec) {
		// Before any setState, the call counts as audio-only.
		final boolean isVideoCall = config != null && config.video;
		final float fullSpeed = isVideoCall ? VIDEO_CALL_FULL_SPEED : AUDIO_CALL_FULL_SPEED;
		// A video call at 20000 B/s gives 100 * 20000 / 40000 = 50; an audio call at 6000 B/s
		// gives 150, capped at 100.
		networkQualityMeter.setProgress((int) Math.min(METER_MAX, METER_MAX * bytesPerSec / fullSpeed));
	}

	public void stopSound() {
		// Each sound is stopped and its field cleared, so a repeated call does nothing more.
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}

		if (ringbackTone != null) {
			// The generator is released, not only stopped, and a new one is made for each outgoing
			// call.
			ringbackTone.stopTone();
			ringbackTone.release();
			ringbackTone = null;
		}
	}

	private void playRingtone() {
		stopSound();
		ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

		// There is no ringtone when none is set on the device.
		if (ringtone != null) {
			ringtone.play();
		}
	}

	private void playRingbackTone() {
		stopSound();
		// Plays on the voice-call stream at half of ToneGenerator's maximum volume until stopSound
		// stops it.
		ringbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
		ringbackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	private void toggleVideo() {
		videoEnabled = !videoEnabled;
		// The plugin is told first; the label then names the next action, webrtc_camera_off while
		// video is on.
		commands.setVideoEnabled(videoEnabled);
		cameraButton.setText(videoEnabled ? R.string.webrtc_camera_off : R.string.webrtc_camera_on);
	}

	private void toggleAudio() {
		audioEnabled = !audioEnabled;
		commands.setAudioEnabled(audioEnabled);
		muteButton.setText(audioEnabled ? R.string.webrtc_mute : R.string.webrtc_unmute);
	}

	/**
	 * The data given with the state goes back to JS with the answer or decline.
	 */
	private Map getData() {
		// Gives an empty map, never null, when there is no state or no data.
		return config != null && config.data != null ? config.data : new HashMap();
	}

	private void showUser(MobileWebrtcCordovaPlugin.UiConfig.UserInfo user) {
		// A state without this user's info leaves the earlier name and avatar on screen.
		if (user == null) {
			return;
		}

		nameView.setText(user.name);

		if (TextUtils.isEmpty(user.avatar)) {
			avatarView.setVisibility(View.GONE);
		}
		else {
			avatarView.setVisibility(View.VISIBLE);
			picasso.load(user.avatar).into(avatarView);
		}
	}

	private void showButtons(View... visibleButtons) {
		// All are hidden first and then only the listed ones are shown, so each state's set fully
		// replaces the last one.
		for (View button : new View[] {answerButton, declineButton, callbackButton, cameraButton, muteButton}) {
			button.setVisibility(View.GONE);
		}

		for (View button : visibleButtons) {
			if (button != null) {
				button.setVisibility(View.VISIBLE);
			}
		}
	}

	private Button addButton(LinearLayout panel, int textId, View.OnClickListener onClickListener) {
		final Button button = new Button(activity);
		button.setText(textId);
		button.setOnClickListener(onClickListener);
		button.setVisibility(View.GONE);
		// Width 0 with weight 1 shares the row equally among the visible buttons; GONE buttons
		// take no share.
		panel.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private TextView createTextView(int textSizeSp) {
		final TextView textView = new TextView(activity);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setPadding(0, dp(8), 0, 0);
		return textView;
	}

	private int dp(int value) {
		// Truncates: at density 1.5, dp(5) gives 7.5 and so 7.
		return (int) (value * activity.getResources().getDisplayMetrics().density);
	}
}
