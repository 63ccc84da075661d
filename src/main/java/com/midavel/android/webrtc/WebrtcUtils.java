/*
 * Gives the WebRTC classes the app's Logger under this package's name; it only forwards the tag.
 */
package com.midavel.android.webrtc;

/**
 * Helpers of the WebRTC call code.
 */
public class WebrtcUtils {
	/**
	 * The app's logger under the given tag.
	 */
	public static class Logger extends com.midavel.android.log.Logger {
		public Logger(String logTag) {
			super(logTag);
		}
	}
}
