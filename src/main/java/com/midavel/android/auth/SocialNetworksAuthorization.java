/*
 * Starts the network's SDK sign-in and turns the resulting token into a checkout URL. It posts
 * that URL on one background thread and routes the answer: a single profile opens at once, several
 * are offered in a list, a captcha or OTP challenge on a credentials login opens CaptchaOtpHelper
 * (whose OK repeats the request), and anything else shows an error. Facebook and VKontakte tokens
 * come back through AuthActivity callbacks, and Google's through GoogleToken once the API client
 * connects. The UI goes through AppActivity.instance. Challenge answers are read from
 * CaptchaOtpHelper's static fields when a request is built.
 */
package com.midavel.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.http.RequestParams;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKSdk;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sign-in through a social network (Facebook, VKontakte, Google) or through the typed network
 * login: the network's token (or the login and password) is exchanged at the portal service for
 * the user's portal profiles, and the chosen profile becomes a SOCIAL account that is then signed
 * in like any other.
 *
 * The profile request is a POST to the checkout URL of the server in R.string.url with the query
 * network=<Facebook|VKontakte|GoogleOAuth|BitrixNetwork> and, for a social network, token=<token>.
 * For BitrixNetwork the typed login and password go in a Basic Authorization header (with the
 * one-time password appended while one is needed) and a pending captcha in the form body
 * (captcha_sid, captcha_word). The answer is JSON: {"status":"success","profiles":[{"url":...,
 * "login":...,"password":...}, ...]}, or {"status":"failed"} with optional "captchaCode",
 * "captchaURL" and "needOtp" as for a portal login.
 */
public class SocialNetworksAuthorization {
	/**
	 * One thread runs the profile requests in submission order, so a request repeated after a
	 * captcha can't overtake the one before it.
	 */
	private static final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
	private static final String[] FACEBOOK_PERMISSIONS = {"public_profile", "email"};
	private static final String[] VK_SCOPE = {"email"};
	private static final String GOOGLE_SCOPE = "oauth2:profile email";

	/**
	 * Any other network name does nothing here: no progress and no error. The typed-login network
	 * goes straight to requestProfilesFromNetwork. AppActivity.instance must be set.
	 */
	public static void startSocialAuth(String network) {
		final AppActivity activity = AppActivity.instance;
		if (network.equals("Facebook")) {
			activity.setProgressVisibility(View.VISIBLE);
			// A new CallbackManager is made on each attempt and registered before the login call,
			// so the callback is in place when the result comes back.
			AuthActivity.fbCallbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(AuthActivity.fbCallbackManager, AuthActivity.fbCallback);
			// the answer comes to AuthActivity.fbCallback
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(FACEBOOK_PERMISSIONS));
		} else if (network.equals("VKontakte")) {
			activity.setProgressVisibility(View.VISIBLE);
			VKSdk.initialize(AuthActivity.vkCallback, activity.getString(R.string.social_vk_app_id));
			// the answer comes to AuthActivity.vkCallback
			VKSdk.authorize(VK_SCOPE);
		} else if (network.equals("GoogleOAuth")) {
			AuthActivity.googleClicked = true;
			// The client is built once and reused, so later attempts keep its connection.
			if (AuthActivity.googleApiClient == null) {
				AuthActivity.googleApiClient = new GoogleApiClient.Builder(activity)
						.addConnectionCallbacks(AuthActivity.googleCallback)
						.addOnConnectionFailedListener(AuthActivity.googleFailedCallback)
						.build();
			}
			// a connection ends in AuthActivity.googleCallback, which starts GoogleToken
			if (AuthActivity.googleApiClient.isConnected()) {
				// An already connected client won't report a connection again, so the token is
				// fetched right away.
				new GoogleToken().execute();
			} else if (!AuthActivity.googleApiClient.isConnecting()) {
				AuthActivity.googleApiClient.connect();
			}
		}
	}

	/**
	 * For example ("Facebook", "abc") gives "http://portal/<checkout path>?network=Facebook&token=abc";
	 * a null token is left out.
	 */
	public static String makeUrlForNetwork(String network, String accessToken) {
		final URL checkoutUrl = Utils.appendUrlPath(getNetworkServer(), Utils.getCheckoutUrlPath());
		final StringBuilder url = new StringBuilder(checkoutUrl.toString());
		// The separator depends on whether the checkout URL already has a query. For example,
		// "…/checkout?lang=en" becomes "…/checkout?lang=en&network=Facebook".
		url.append(checkoutUrl.getQuery() == null ? '?' : '&').append("network=").append(encode(network));
		if (accessToken != null) {
			// The token is URL-encoded, so characters such as '+', '/' and '=' in it survive the
			// query string.
			url.append("&token=").append(encode(accessToken));
		}
		return url.toString();
	}

	/**
	 * Runs the profile request in the background. networkCode ("bitrix", "facebook", "vkontakte",
	 * "google") names the network in error messages; "bitrix" sends the login and password typed in
	 * the auth form.
	 */
	public static void requestProfilesFromNetwork(final String url, final String networkCode) {
		final AppActivity activity = AppActivity.instance;
		activity.setProgressVisibility(View.VISIBLE);
		// Only "bitrix" sends credentials; social requests post an empty form. The login and
		// password are read on the calling thread before submit, so later edits to the form don't
		// change this request.
		final boolean withCredentials = networkCode.equals("bitrix");
		final String login = withCredentials ? NativeAuthForm.getLogin() : null;
		final String password = withCredentials ? NativeAuthForm.getPassword() : null;

		requestExecutor.submit(() -> {
			Authorization.Response response;
			// With no network the request is not attempted; the answer is a NoConnection response.
			if (!activity.isNetworkAvailable()) {
				response = new Authorization.Response(RequestState.NoConnection);
			} else {
				try {
					response = Authorization.parseResponse(postProfilesRequest(url, login, password));
				} catch (IOException e) {
					e.printStackTrace();
					// Any I/O failure, including an unreachable server, becomes NotAuthData, which
					// ends in the generic social error naming the network.
					response = new Authorization.Response(RequestState.NotAuthData);
				}
			}
			// This runs on the executor thread; handleProfilesResponse moves the dialog work to
			// the UI thread itself.
			handleProfilesResponse(response, networkCode, withCredentials);
		});
	}

	/**
	 * Signs in to a portal profile got from the network: the SOCIAL account that prepareForRequest
	 * made is logged in as an application (the one-time-password request headers, as for SOCIAL
	 * accounts in the account list) and stored on success.
	 */
	public static void createPortal(URL url, String login, String password) {
		CaptchaOtpHelper.setNeedOtp(true);
		ManualAuthorization.performRequest(url.toString());
	}

	public static class GoogleToken extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// the OAuth token of the Google account on the device that the client signed in
			final Account[] accounts = AccountManager.get(AppActivity.instance).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
			try {
				// The first Google account found is used. With no account the token is null, and
				// onPostExecute reports a Google sign-in error.
				return accounts.length > 0 ? GoogleAuthUtil.getToken(AppActivity.instance, accounts[0], GOOGLE_SCOPE) : null;
			} catch (IOException | GoogleAuthException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String token) {
			// A null token covers both no account and a failed token request, and both show the
			// same error.
			if (token != null) {
				requestProfilesFromNetwork(makeUrlForNetwork("GoogleOAuth", token), "google");
			} else {
				showError("google", null);
			}
		}
	}

	private static URL getNetworkServer() {
		// The server is rebuilt from the resource on each call. It is used both for the checkout
		// URL and as the prefix of a captcha path.
		return Utils.makeValidUrl(Utils.getResourceString(R.string.url));
	}

	private static String postProfilesRequest(String url, String login, String password) throws IOException {
		final HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(url));
		connection.setRequestMethod("POST");
		// The request is always a POST with a body, even an empty one; setDoOutput is needed
		// before getOutputStream can write it.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		final RequestParams form = new RequestParams();
		if (login != null) {
			// The one-time password is appended to the password without a separator: "secret" and
			// "123456" give "secret123456". The header is then "Basic " plus the Base64 of
			// "login:secret123456", and NO_WRAP keeps it on one line.
			final String fullPassword = CaptchaOtpHelper.isNeedOtp() ? password + CaptchaOtpHelper.getOtpValue() : password;
			final String credentials = Base64.encodeToString((login + ":" + fullPassword).getBytes("UTF-8"), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", "Basic " + credentials);
			// Captcha fields go only with credentials; social token requests never carry them.
			if (CaptchaOtpHelper.isNeedCaptcha()) {
				form.put("captcha_sid", CaptchaOtpHelper.getCaptchaId());
				form.put("captcha_word", CaptchaOtpHelper.getCaptchaValue());
			}
		}
		final OutputStream out = connection.getOutputStream();
		out.write(form.toFormEncodedString().getBytes("UTF-8"));
		// The body is written and closed before getResponseCode, which sends the request.
		out.close();

		try {
			// Status 400 and above is read from the error stream, so a JSON failure body still
			// reaches parseResponse. A null stream gives "".
			final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			return in != null ? IOUtils.toString(in, "UTF-8") : "";
		} finally {
			// The connection is released even when reading the body throws.
			connection.disconnect();
		}
	}

	private static void handleProfilesResponse(Authorization.Response response, String networkCode, boolean withCredentials) {
		final AppActivity activity = AppActivity.instance;
		final JSONObject json = response.responseJson;
		if (response.responseStatus == RequestState.Success) {
			final JSONArray profiles = json.optJSONArray("profiles");
			// A success with a missing or empty "profiles" array is treated as a failure with the
			// generic error.
			if (profiles == null || profiles.length() == 0) {
				showError(networkCode, null);
				return;
			}
			// The challenge is cleared so that the next login starts without stale captcha or OTP
			// values.
			CaptchaOtpHelper.resetCaptchaOtpVariables();
			activity.setProgressVisibility(View.GONE);
			// The profile list or dialog has to be built on the UI thread, and this method runs on
			// the executor thread.
			activity.runOnUiThread(() -> {
				if (profiles.length() == 1) {
					openProfile(profiles.optJSONObject(0));
				} else {
					chooseProfile(profiles);
				}
			});
		} else if (withCredentials && response.responseStatus == RequestState.StatusFail
				&& (json.has("captchaCode") || json.has("needOtp"))) {
			activity.setProgressVisibility(View.GONE);
			CaptchaOtpHelper.readChallenge(json, getNetworkServer().toString());

			final CaptchaOtpHelper captchaOtpHelper = new CaptchaOtpHelper();
			final Bundle args = new Bundle();
			// AuthActivity.onDialogPositiveClick repeats the network request for this source
			args.putString("bundle.Request.CaptchaOtp", "bundle.Request.From.BitrixNetwork");
			// The tag "CaptchaOtp" names the fragment in the activity's fragment manager.
			captchaOtpHelper.setArguments(args);
			activity.runOnUiThread(() -> captchaOtpHelper.show(activity.getFragmentManager(), "CaptchaOtp"));
		} else {
			// Only NoConnection gets its own message; every other failure shows the generic error
			// with networkCode, such as "google".
			showError(networkCode, response.responseStatus == RequestState.NoConnection ? response : null);
		}
	}

	private static void chooseProfile(final JSONArray profiles) {
		// Labels keep the order of the profiles, so the chosen index "which" picks the matching
		// JSON object directly.
		final String[] portals = new String[profiles.length()];
		for (int i = 0; i < profiles.length(); i++) {
			// profiles of one portal differ in their login
			portals[i] = profiles.optJSONObject(i).optString("login") + " — " + profiles.optJSONObject(i).optString("url");
		}
		new AlertDialog.Builder(AppActivity.instance)
				.setTitle(R.string.social_choose_portal)
				.setItems(portals, (dialog, which) -> openProfile(profiles.optJSONObject(which)))
				.show();
	}

	private static void openProfile(JSONObject profile) {
		// optString turns missing keys into "", so a profile without "password" is prepared with
		// an empty password.
		ManualAuthorization.prepareForRequest(Authorization.AuthType.SOCIAL,
				profile.optString("url"), profile.optString("login"), profile.optString("password"));
	}

	/**
	 * A connection failure shows its own message; anything else the social sign-in error with the
	 * network's name.
	 */
	private static void showError(String networkCode, Authorization.Response connectionFailure) {
		// This can run on the executor thread (failed request) or on the UI thread (GoogleToken),
		// and hides the progress first in both cases.
		AppActivity.instance.setProgressVisibility(View.GONE);
		final String message = connectionFailure != null
				? Utils.getAuthorizationResponseMessage(connectionFailure)
				: Utils.getResourceString(R.string.auth_error_into_social, networkCode);
		NativeAuthForm.showMessageBox(message);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch isn't expected
			// to run.
			throw new IllegalStateException(e);
		}
	}
}
