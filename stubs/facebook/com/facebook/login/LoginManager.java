// Stand-in for the Facebook SDK's LoginManager. There is no Facebook here: a login answers at once
// with onCancel, unless a test has handed in a token with deliverToken(token); then the login
// succeeds with that token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private static String pendingToken;

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Test hand-in: the next login succeeds with this token.
	 */
	public static synchronized void deliverToken(String token) {
		pendingToken = token;
	}

	private static synchronized String takePendingToken() {
		String t = pendingToken;
		pendingToken = null;
		return t;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		// The callback manager is ignored. The SDK registers the callback with it and answers
		// through its onActivityResult.
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		String token = takePendingToken();
		if (callback == null) {
			return;
		}
		if (token != null) {
			callback.onSuccess(new LoginResult(new AccessToken(token)));
		} else {
			callback.onCancel();
		}
	}

	public void logOut() {
		synchronized (LoginManager.class) {
			// The SDK's logOut clears the current access token instead.
			pendingToken = null;
		}
	}
}
