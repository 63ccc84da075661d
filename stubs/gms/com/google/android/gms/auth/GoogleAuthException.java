// Stand-in for Google Play services' GoogleAuthException: a token request that failed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
