// Stand-in for Google Play services' InstanceID. There is no push server here: a token is made
// locally (random), kept in the app's preferences per sender and scope, and returned again until
// deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String PREFS_NAME = "com.google.android.gms.iid";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		// The extras argument is ignored here.
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
