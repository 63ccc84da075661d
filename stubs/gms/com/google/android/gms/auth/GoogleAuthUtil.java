// Stand-in for Google Play services' GoogleAuthUtil. No Google server exists here: the OAuth token
// of a device account is the one the GoogleApiClient stand-in stored with the account when a test
// handed it in (GoogleApiClient.deliverToken); an account without one can't get a token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		// The scope is ignored, so every scope gets the account's one stored token.
		String token = AccountManager.get(context).peekAuthToken(account, GOOGLE_ACCOUNT_TYPE);
		if (token == null) {
			throw new GoogleAuthException("no token for " + account.name);
		}
		return token;
	}
}
