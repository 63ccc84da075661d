/*
 * Callbacks with empty bodies: AsyncHttpClient calls onSuccess or onFailure on them after each
 * request.
 */
package com.midavel.android.http;

/**
 * Receives the outcome of an AsyncHttpClient request on the main thread. This base ignores it;
 * subclasses override what they need.
 */
public class AsyncHttpResponseHandler {

	public void onSuccess() {
	}

	public void onFailure(Throwable error) {
	}
}
