// Stand-in for Google Play services' GoogleApiClient used for Google sign-in. No Google account
// exists here: connect() fails (cancelled, no resolution) unless a test has handed in a token with
// deliverToken(token); then it connects and getToken() gives that token, as the OAuth token of the
// signed-in account would be fetched from Google.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private static String pendingToken;

	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected;
	private String token;

	private GoogleApiClient(Builder builder) {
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
		String t = takePendingToken();
		if (t != null) {
			token = t;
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
		token = null;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return false;
	}

	/**
	 * OAuth token of the signed-in account, null when not connected.
	 */
	public String getToken() {
		return token;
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

		public Builder(Context context) {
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
