// Stand-in for the VK SDK's VKSdk. There is no VK here: authorize() answers at once with access
// denied (cancelled), unless a test has handed in a token with deliverToken(token); then the
// listener receives that token.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public class VKSdk {
	private static VKSdkListener listener;
	private static String pendingToken;

	/**
	 * Ignores appId, which the real SDK uses to log in to that app.
	 */
	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
	}

	/**
	 * Test hand-in: the next authorize() succeeds with this token.
	 */
	public static synchronized void deliverToken(String token) {
		pendingToken = token;
	}

	private static synchronized String takePendingToken() {
		String t = pendingToken;
		pendingToken = null;
		return t;
	}

	/**
	 * Ignores scope, the permissions the real SDK asks the user for.
	 */
	public static void authorize(String... scope) {
		String token = takePendingToken();
		if (listener == null) {
			return;
		}
		if (token != null) {
			listener.onReceiveNewToken(new VKAccessToken(token));
		} else {
			listener.onAccessDenied(new VKError());
		}
	}

	public static void logout() {
		synchronized (VKSdk.class) {
			pendingToken = null;
		}
	}
}
