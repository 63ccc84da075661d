// Stand-in for Google Play services' GoogleApiClient used for Google sign-in. No Google account
// exists here: connect() fails (cancelled, no resolution) unless a test has handed in a token with
// deliverToken(token); then a Google account signs in on the device (AccountManager) with that
// token, which GoogleAuthUtil.getToken gives, and the client connects.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private static String pendingToken;

	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Context context;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
		failedListeners = new ArrayList<>(builder.failedListeners);
	}

	/**
	 * Test hand-in: the next connect() signs in with this token.
	 */
	public static synchronized void deliverToken(String token) {
		pendingToken = token;
	}

	private static synchronized String takePendingToken() {
		String t = pendingToken;
		pendingToken = null;
		return t;
	}

	public void connect() {
		// Everything happens within this call on the calling thread, callbacks included. The real
		// client connects asynchronously and calls back later on the main thread.
		String t = takePendingToken();
		if (t != null) {
			AccountManager accounts = AccountManager.get(context);
			Account account = new Account("user@google.test", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
			accounts.addAccountExplicitly(account, null, null);
			accounts.setAuthToken(account, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE, t);
			connected = true;
			for (ConnectionCallbacks c : connectionCallbacks) {
				c.onConnected(null);
			}
		} else {
			for (OnConnectionFailedListener l : failedListeners) {
				l.onConnectionFailed(new ConnectionResult());
			}
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		// Always false here, since connect finishes within its own call.
		return false;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
