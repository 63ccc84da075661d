/*
 * Signs the user in to a configured server and keeps the result. A request first checks the
 * server's HTTPS certificates and shows a trust dialog on the main thread if they are not trusted;
 * then it sends the stored credentials over one of two transports and turns the JSON reply into a
 * Response. The callback entry points run their network work on one shared single-thread executor,
 * while renew does the same work as an RxJava stream on the io scheduler. Captcha and
 * one-time-password state read from CaptchaOtpHelper shapes the request, and CaptchaDownloader
 * refills that state. The remaining helpers store a successful reply in the app's Pref, clear it,
 * and read fields from it.
 */
package com.midavel.android.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.val;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import static com.midavel.android.AppActivity.instance;
import static com.midavel.android.Utils.appendUrlPath;
import static com.midavel.android.Utils.getCheckoutUrlPath;
import static rx.Observable.create;
import static rx.Observable.fromCallable;
import static rx.Observable.just;

/**
 * Holds only static members and nested types; shared state lives in the executor, the renew stream
 * and the app's preferences.
 */
@SuppressWarnings("deprecation")
public class Authorization {
	// region Declarations
	private static final ExecutorService asyncRequestExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Reads the stored account on an io thread; a null account is filtered out, so the stream then
	 * completes without emitting. Otherwise it checks the certificates, sends a Cookie.USE request
	 * if they are trusted, and emits StatusFail if the user declines. Because of share(),
	 * subscribers that arrive while a run is in flight get that run's result instead of starting
	 * another; a subscriber that arrives after completion starts a fresh run.
	 */
	public static final Observable<Response> renew = fromCallable(AccountStorage::fromPreferences)
			.filter(account -> account != null)
			.flatMap(account -> trustCertificates(instance, account.serverUrl)
					// an answer to the certificate dialog comes on the main thread
					.observeOn(Schedulers.io())
					.flatMap(trusted -> trusted ?
							request(account.getAuthorizationUrl(), account.login, account.password, Cookie.USE) :
							just(new Response(RequestState.StatusFail)))
			)
			.subscribeOn(Schedulers.io())
			.serialize()
			.share();

	/**
	 * Defines how an existing cookie should be used.
	 */
	public enum Cookie {
		/**
		 * Use an existing cookie.
		 * Effectively means to pass an existing cookie to the server.
		 */
		USE,
		/**
		 * Ignore an existing cookie.
		 * Effectively means to use login and password during the request without passing an existing cookie to server.
		 */
		IGNORE
	}

	public enum AuthType {
		MANUAL,
		SOCIAL
	}

	// endregion

	// region Authorization request
	public static void asyncRequest(final URL checkoutUrl,
									final String login,
									final String password,
									final Cookie cookieUsage,
									final Fn.VoidUnary<Response> callback) {
		// cookieUsage is not checked; a null value fails the IGNORE test later and takes the same
		// HttpURLConnection path as USE.
		Utils.assertNotNull(checkoutUrl, "checkoutUrl");
		Utils.assertNotNull(login, "login");
		Utils.assertNotNull(password, "password");
		Utils.assertNotNull(callback, "callback");
		// checkCertificates returns as soon as it has posted a dialog, so the single worker is
		// free while the user decides. The click callback arrives on the main thread, and
		// resubmitting the request to the worker keeps network work off that thread.
		Authorization.asyncRequestExecutor.submit(() ->
			checkCertificates(instance, checkoutUrl, succeeded ->
				Authorization.asyncRequestExecutor.submit(() -> {
					if (succeeded) {
						try {
							// requestCoreImpl reports its own outcomes through the callback; only
							// exceptions it throws reach the catches below, so the callback is
							// called once either way.
							requestCoreImpl(checkoutUrl, login, password, cookieUsage, callback);
						} catch (URISyntaxException e) {
							callback.apply(new Response(RequestState.StatusFail));
						} catch (IOException e) {
							// On the Cookie.USE path this covers connection failures and HTTP
							// error statuses, because HttpURLConnection.getInputStream throws
							// IOException for codes of 400 and above, e.g. a 401.
							callback.apply(new Response(RequestState.NotExecutedRequest));
						} catch (JSONException e) {
							callback.apply(new Response(RequestState.StatusFail));
						} catch (IllegalStateException e) {
							callback.apply(new Response(RequestState.UriFormatNotSupported));
						}
					} else {
						callback.apply(new Response(RequestState.StatusFail));
					}
				})
			)
		);
	}

	/**
	 * Rebuilds the checkout URL from the stored server URL plus the app's checkout path and reuses
	 * the stored login and password, always reusing the existing cookie.
	 */
	public static void requestUsingPreferences(final Fn.VoidUnary<Response> callback) {
		UserAccount lastUsedAccount = AccountStorage.fromPreferences();
		URL checkoutUrl = appendUrlPath(lastUsedAccount.serverUrl, getCheckoutUrlPath());
		asyncRequest(checkoutUrl, lastUsedAccount.login, lastUsedAccount.password, Cookie.USE, callback);
	}

	/**
	 * Unlike asyncRequest, the certificate check runs on the caller's thread, and the callback is
	 * called exactly once with a single final Response collected in a box.
	 */
	public static void request(final URL checkoutUrl,
							   final String login,
							   final String password,
							   final Cookie cookieUsage,
							   final Fn.VoidUnary<Response> callback) {
		// The request runs on the request worker thread, never on the main thread that delivers
		// a certificate dialog's click.
		checkCertificates(instance, checkoutUrl, succeeded -> Authorization.asyncRequestExecutor.submit(() -> {
			// The box starts as StatusFail, so a declined certificate, which skips the request,
			// still reports StatusFail.
			val response = new Fn.Box<>(new Response(RequestState.StatusFail));
			if (succeeded) {
				try {
					// Each outcome requestCoreImpl reports is stored in the box; a later catch
					// overwrites it with the mapped failure state.
					requestCoreImpl(checkoutUrl, login, password, cookieUsage, response::put);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					response.put(new Response(RequestState.StatusFail));
				} catch (JSONException e) {
					e.printStackTrace();
					response.put(new Response(RequestState.StatusFail));
				} catch (IOException e) {
					e.printStackTrace();
					response.put(new Response(RequestState.NotExecutedRequest));
				} catch (IllegalStateException e) {
					e.printStackTrace();
					response.put(new Response(RequestState.UriFormatNotSupported));
				}
			}
			callback.apply(response.get());
		}));
	}

	/**
	 * Every outcome goes through responseHandler, which wraps the callback. The returned Response
	 * is what that handler gives back, and the callers shown here ignore it.
	 */
	private static Response requestCoreImpl(final URL checkoutUrl,
											final String login,
											final String password,
											final Cookie cookieUsage,
											final Fn.VoidUnary<Response> callback)
			throws URISyntaxException, IOException, JSONException {
		val responseHandler = new Fn.ProcessingProxy<>(callback);
		final int responseCode;
		final InputStream responseBody;
		// When offline, reports NoConnection without any network call.
		if (!instance.isNetworkAvailable()) {
			return responseHandler.apply(new Response(RequestState.NoConnection));
		}
		// prepare first
		NetUtils.setPlatformInformationCookies(checkoutUrl);
		// IGNORE sends a POST through the Apache client, with captcha and OTP additions and a
		// server version check; any other value opens a plain HttpURLConnection, which skips the
		// version check.
		if (cookieUsage == Cookie.IGNORE) {
			val request = new HttpPost(checkoutUrl.toString());
			final HttpParams params = request.getParams();
			// With redirects off, a 301 from the server reaches the NotPortal check below instead
			// of being followed.
			params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
			request.setParams(params);
			if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
				// basic authentication with the account's credentials
				final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(login, password);
				// Adds an "Authorization: Basic ..." header built from login:password in UTF-8;
				// false marks it as a server header, not a proxy header.
				request.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
			}
			// Sends the captcha as a form body, e.g. id abc and word x7 become
			// "captcha_sid=abc&captcha_word=x7".
			if (CaptchaOtpHelper.isNeedCaptcha()) {
				request.addHeader("Content-Type", "application/x-www-form-urlencoded");
				final String postParams = "captcha_sid=" + CaptchaOtpHelper.getCaptchaId() + "&captcha_word=" + CaptchaOtpHelper.getCaptchaValue();
				final StringEntity entity = new StringEntity(postParams);
				request.setEntity(entity);
			}
			// OTP sign-in identifies the device by its model name and its ANDROID_ID.
			if (CaptchaOtpHelper.isNeedOtp()) {
				request.addHeader("BX-APP-PASS", "mobile");
				request.addHeader("BX-DEVICE-NAME", android.os.Build.MODEL);
				request.addHeader("BX-APP-UUID", android.provider.Settings.Secure.getString(instance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			}
			// For example, an https URL with no port connects to 443, and one with :8443 keeps
			// 8443.
			int port;
			if (checkoutUrl.getPort() != -1) { // getPort() returns -1 if the port is omitted
				port = checkoutUrl.getPort();
			} else {
				port = checkoutUrl.getDefaultPort(); // fall back to the protocol's default port
			}
			final HttpHost target = new HttpHost(checkoutUrl.getHost(), port, checkoutUrl.getProtocol());
			try {
				//do request
				final HttpResponse response = NetUtils.createHttpClient(NetUtils.sslScketFactory).execute(target, request);
				//check version
				val bxVerHeaders = response.getHeaders("BX-Cordova-Version");
				// A missing header leaves versionIsOk false, and so does an unparsable one,
				// because the catch swallows the error; both end in WrongCordovaVersion.
				boolean versionIsOk = false;
				if (bxVerHeaders.length > 0) {
					try {
						// Both versions are compared as digit strings with the dots removed: a
						// server "4.0.0" gives 400, which is at least 363, so the check passes.
						int serverVersion = parseCordovaVersion(bxVerHeaders[0].getValue());
						int clientVersion = parseCordovaVersion("3.6.3");
						versionIsOk = clientVersion <= serverVersion;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!versionIsOk) {
					return responseHandler.apply(new Response(RequestState.WrongCordovaVersion));
				}
				responseCode = response.getStatusLine().getStatusCode();
				responseBody = response.getEntity().getContent();
			} catch (java.lang.IllegalStateException e) {
				return responseHandler.apply(new Response(RequestState.UriFormatNotSupported));
			} catch (Exception e) {
				e.printStackTrace();
				return responseHandler.apply(new Response(RequestState.NotAuthData));
			}
		} else {
			// Exceptions from connect, getResponseCode or getInputStream are not caught here; they
			// propagate to the caller, which maps them.
			final HttpURLConnection connection = NetUtils.setupUrlConnection(checkoutUrl);
			if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
				// basic authentication with the account's credentials
				final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(login, password);
				// Encodes "login:password" by hand with the platform default charset, e.g. "a:b"
				// gives "YTpi"; NO_WRAP keeps a line break out of the header value.
				final String credentialsString = android.util.Base64.encodeToString(String.format("%s:%s", credentials.getUserName(), credentials.getPassword()).getBytes(), android.util.Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", "Basic " + credentialsString);
			}
			connection.connect();
			responseCode = connection.getResponseCode();
			responseBody = connection.getInputStream();
		}
		// Only exactly 301 means "not a portal" here; other statuses go on to body parsing.
		if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
			return responseHandler.apply(new Response(RequestState.NotPortal));
		}

		// The three branches below hand on the same response and differ only in what they log.
		final Response response = parseResponse(StringStreamIO.INSTANCE.read(responseBody));
		if (response.responseStatus == RequestState.StatusFail) {
			Log.e("AuthRequest", "Status Fail");
			return responseHandler.apply(response);
		} else if (response.responseStatus == RequestState.Success) {
			Log.d("AuthRequest", "Status Success");
			return responseHandler.apply(response);
		}
		return responseHandler.apply(response);
	}

	/**
	 * Observable form of requestCoreImpl: it runs the same steps on each subscription and emits
	 * one Response, then completes. Unlike the callback paths, every exception becomes StatusFail,
	 * including IOExceptions on the Cookie.USE path. It sets no scheduler of its own; renew
	 * subscribes it on io.
	 */
	private static Observable<Response> request(final URL checkoutUrl,
												final String login,
												final String password,
												final Cookie cookieUsage) {
		return create(new Observable.OnSubscribe<Response>() {
			@Override public void call(Subscriber<? super Response> s) {
				try {
					doRequest(s);
				} catch (Exception e) {
					// Each path inside doRequest ends by calling respond once, so this catch only
					// fires for errors raised before a response has been emitted.
					respond(s, new Response(RequestState.StatusFail));
				}
			}

			private void doRequest(Subscriber<? super Response> s) throws IOException, InterruptedException {
				final int responseCode;
				final InputStream responseBody;
				if (!instance.isNetworkAvailable()) {
					respond(s, new Response(RequestState.NoConnection));
					return;
				}
				// prepare first
				NetUtils.setPlatformInformationCookies(checkoutUrl);
				if (cookieUsage == Cookie.IGNORE) {
					val request = new HttpPost(checkoutUrl.toString());
					final HttpParams params = request.getParams();
					params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
					request.setParams(params);
					if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
						// basic authentication with the account's credentials
						final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(login, password);
						request.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
					}
					if (CaptchaOtpHelper.isNeedCaptcha()) {
						request.addHeader("Content-Type", "application/x-www-form-urlencoded");
						final String postParams = "captcha_sid=" + CaptchaOtpHelper.getCaptchaId() + "&captcha_word=" + CaptchaOtpHelper.getCaptchaValue();
						final StringEntity entity = new StringEntity(postParams);
						request.setEntity(entity);
					}
					if (CaptchaOtpHelper.isNeedOtp()) {
						request.addHeader("BX-APP-PASS", "mobile");
						request.addHeader("BX-DEVICE-NAME", android.os.Build.MODEL);
						request.addHeader("BX-APP-UUID", android.provider.Settings.Secure.getString(instance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
					}
					int port;
					// For example, an https URL with no port connects to 443, and one with :8443
					// keeps 8443.
					if (checkoutUrl.getPort() != -1) { // getPort() returns -1 if the port is omitted
						port = checkoutUrl.getPort();
					} else {
						port = checkoutUrl.getDefaultPort(); // fall back to the protocol's default port
					}
					final HttpHost target = new HttpHost(checkoutUrl.getHost(), port, checkoutUrl.getProtocol());
					try {
						//do request
						final HttpResponse response = NetUtils.createHttpClient(NetUtils.sslScketFactory).execute(target, request);
						//check version
						val bxVerHeaders = response.getHeaders("BX-Cordova-Version");
						boolean versionIsOk = false;
						if (bxVerHeaders.length > 0) {
							try {
								// Both versions are compared as digit strings with the dots
								// removed: a server "4.0.0" gives 400, which is at least 363, so
								// the check passes.
								int serverVersion = parseCordovaVersion(bxVerHeaders[0].getValue());
								int clientVersion = parseCordovaVersion("3.6.3");
								versionIsOk = clientVersion <= serverVersion;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (!versionIsOk) {
							respond(s, new Response(RequestState.WrongCordovaVersion));
							return;
						}
						responseCode = response.getStatusLine().getStatusCode();
						responseBody = response.getEntity().getContent();
					} catch (java.lang.IllegalStateException e) {
						respond(s, new Response(RequestState.UriFormatNotSupported));
						return;
					} catch (Exception e) {
						// On this path network errors from execute also become NotAuthData, and
						// unlike requestCoreImpl nothing is logged.
						respond(s, new Response(RequestState.NotAuthData));
						return;
					}
				} else {
					final HttpURLConnection connection = NetUtils.setupUrlConnection(checkoutUrl);
					if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
						// basic authentication with the account's credentials
						final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(login, password);
						final String credentialsString = android.util.Base64.encodeToString(String.format("%s:%s", credentials.getUserName(), credentials.getPassword()).getBytes(), android.util.Base64.NO_WRAP);
						connection.setRequestProperty("Authorization", "Basic " + credentialsString);
					}
					connection.connect();
					responseCode = connection.getResponseCode();
					responseBody = connection.getInputStream();
				}
				// Only exactly 301 means "not a portal" here; other statuses go on to body
				// parsing.
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					respond(s, new Response(RequestState.NotPortal));
					return;
				}

				final Response response = parseResponse(StringStreamIO.INSTANCE.read(responseBody));
				respond(s, response);
			}

			// Emits exactly one item and then completes, which is what renew's flatMap expects
			// from each inner request.
			private void respond(Subscriber<? super Response> s, Response response) {
				s.onNext(response);
				s.onCompleted();
			}
		});
	}

	/**
	 * Removes every dot and parses the rest as one integer, e.g. "3.6.3" gives 363. Input that is
	 * not numeric throws NumberFormatException, which the callers catch.
	 */
	private static int parseCordovaVersion(String version) {
		return Integer.parseInt(version.replaceAll("\\.", ""));
	}

	/**
	 * Calls back true at once, on the caller's thread, for plain http, when validation is
	 * disabled, when no certificates are returned, or when they are already trusted. Otherwise it
	 * only posts a dialog and returns; the answer comes later on the main thread.
	 */
	private static void checkCertificates(final Context context,
										  final URL location,
										  final Fn.VoidUnary<Boolean> callback) {
		// Marks that the dialog now owns the callback, so the immediate true below is skipped and
		// the result is reported only from the dialog.
		boolean asked = false;
		if (location.getProtocol().equals("https") && NetUtils.serverCertificatesValidationEnabled()) {
			// check the certificates for trustworthiness before doing the request
			val certificates = NetUtils.getServerCertificates(location);
			// An empty certificate array counts as nothing to ask about, so the request goes
			// ahead.
			if (certificates.length > 0 && !NetUtils.areCertificatesTrusted(certificates)) {
				asked = true;
				DialogInterface.OnClickListener clickListener = (dialog, which) -> {
					val addPermanently = (which == AlertDialog.BUTTON_POSITIVE);
					// Only the positive button stores the certificates, so later checks find them
					// trusted; the negative button reports false without storing anything.
					if (addPermanently) {
						NetUtils.addCertificatesPermanently(certificates);
					}
					callback.apply(addPermanently);
				};
				// ask the user whether the certificate is good
				final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(R.string.trustCertificateDialog_title);
				dialog.setMessage(context.getString(R.string.trustCertificateDialog_message, location.getHost()));
				dialog.setPositiveButton(R.string.yes, clickListener);
				dialog.setNegativeButton(R.string.nope, clickListener);
				// Dismissing with back or a touch outside the dialog counts as a refusal.
				dialog.setOnCancelListener(d -> callback.apply(false));
				// show the dialog on the main thread
				Utils.UI_HANDLER.post(() -> dialog.create().show());
			}
		}
		if (!asked) {
			callback.apply(true);
		}
	}

	/**
	 * Observable form of checkCertificates that emits one Boolean. Values chosen in the dialog are
	 * emitted on the main thread, which is why renew moves back to io after it.
	 */
	private static Observable<Boolean> trustCertificates(final Context context, final URL location) {
		return create(new Observable.OnSubscribe<Boolean>() {
			@Override public void call(Subscriber<? super Boolean> s) {
				boolean asked = false;
				if (location.getProtocol().equals("https") && NetUtils.serverCertificatesValidationEnabled()) {
					// check the certificates for trustworthiness before doing the request
					val certificates = NetUtils.getServerCertificates(location);
					if (certificates.length > 0 && !NetUtils.areCertificatesTrusted(certificates)) {
						asked = true;
						DialogInterface.OnClickListener clickListener = (dialog, which) -> {
							val addPermanently = (which == AlertDialog.BUTTON_POSITIVE);
							if (addPermanently) {
								NetUtils.addCertificatesPermanently(certificates);
							}
							respond(s, addPermanently);
						};
						// ask the user whether the certificate is good
						final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setTitle(R.string.trustCertificateDialog_title);
						dialog.setMessage(context.getString(R.string.trustCertificateDialog_message, location.getHost()));
						dialog.setPositiveButton(R.string.yes, clickListener);
						dialog.setNegativeButton(R.string.nope, clickListener);
						dialog.setOnCancelListener(d -> respond(s, false));
						// show the dialog on the main thread
						Utils.UI_HANDLER.post(() -> dialog.create().show());
					}
				}
				if (!asked) {
					respond(s, true);
				}
			}

			private void respond(Subscriber<? super Boolean> s, boolean result) {
				s.onNext(result);
				s.onCompleted();
			}
		});
	}

	// endregion

	// region Saving data
	public static void saveData(final UserAccount account,
								final String checkoutUrlPath,
								final Response authResponse) {
		Utils.assertNotNull(account, "account");
		Utils.assertNotNull(checkoutUrlPath, "checkoutUrlPath");
		Utils.assertNotNull(authResponse, "authResponse");
		// Writes into the app instance's shared Pref; the stored account is what
		// AccountStorage.fromPreferences later reads for renew and requestUsingPreferences.
		final Pref pref = instance.mPref;
		pref.setServer(account.serverUrl);
		pref.setAccount(account);
		pref.setPushNotificationId(account.pushNotificationId);
		pref.setLastMenuPageUrl(account.lastMenuPageUrl);
		pref.setLastContentPageUrl(account.lastContentPageUrl);
		pref.setCheckUrl(checkoutUrlPath);
		pref.setLastResponse(authResponse.responseJson.toString());
		// optBoolean gives false when the reply has no useModernStyle field.
		pref.setModernStyleFlag(authResponse.responseJson.optBoolean("useModernStyle"));
	}

	/**
	 * Resets the server to null and the credentials, check URL and last reply to empty strings.
	 * The account, push id, page URLs and style flag written by saveData stay as they are.
	 */
	public static void clearData() {
		final Pref pref = instance.mPref;
		pref.setServer(null);
		pref.setUserName("");
		pref.setPassword("");
		pref.setCheckUrl("");
		pref.setLastResponse("");
	}
	// endregion

	// region Utils
	public static URL getAvatarUrl(final URL serverUrl, final Response authResponse) {
		// optString gives "" when the reply has no photoUrl.
		final String photoUrl = authResponse.responseJson.optString("photoUrl");
		URL url = Utils.makeValidUrl(serverUrl, photoUrl);
		// If makeValidUrl cannot build a URL, photoUrl is resolved against the server URL, e.g. a
		// server path "/mobile/" with "img/a.png" gives "/mobile/img/a.png". If that also fails,
		// the method returns null.
		if (url == null) {
			try {
				url = new URL(serverUrl, photoUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static String getPushNotificationID(final Response authResponse) {
		// Gives null, not "", when the reply has no target field.
		return authResponse.responseJson.optString("target", null);

	}

	/**
	 * A body that is blank after trimming gives None, and non-JSON gives NotAuthData. Otherwise
	 * the status field is compared ignoring case: "failed" gives StatusFail, "success" gives
	 * Success, and any other value, or no status field, gives NotPortal, e.g. {"status":"SUCCESS"}
	 * gives Success.
	 */
	public static Response parseResponse(String body) {
		Response authorizationResponse = new Response(RequestState.StatusFail);
		authorizationResponse.responseBody = body;
		if (authorizationResponse.responseBody.trim().isEmpty()) {
			authorizationResponse.responseStatus = RequestState.None;
		} else {
			try {
				authorizationResponse.responseJson = new JSONObject(authorizationResponse.responseBody);
				String status = authorizationResponse.responseJson.optString("status");
				authorizationResponse.responseStatus = status.equalsIgnoreCase("failed") ? RequestState.StatusFail : status.equalsIgnoreCase("success") ? RequestState.Success : RequestState.NotPortal;
			} catch (JSONException e) {
				authorizationResponse.responseStatus = RequestState.NotAuthData;
			}
		}
		return authorizationResponse;
	}

	// endregion

	// region Response
	public static class Response {
		/**
		 * Public and mutable; parseResponse overwrites it after construction.
		 */
		public RequestState responseStatus;
		/**
		 * These defaults let saveData, getAvatarUrl and getPushNotificationID read a Response
		 * built from a bare status without null checks.
		 */
		public String responseBody = "";
		public JSONObject responseJson = new JSONObject();

		public Response(RequestState status) {
			responseStatus = status;
		}
	}
	// endregion

	// region Captcha and OTP handling
	public static class CaptchaDownloader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap bmp = null;
			try {
				// Only the first parameter, the captcha image URL, is used.
				URL url = new URL(params[0]);
				URLConnection conn = NetUtils.setupUrlConnection(url);
				InputStream is = conn.getInputStream();
				Bitmap img = BitmapFactory.decodeStream(is);
				// Crops a one-pixel border from every side, e.g. a 100x40 image becomes 98x38
				// starting at (1,1). A body that is no image gives no captcha.
				if (img != null) {
					bmp = Bitmap.createBitmap(img, 1, 1, img.getWidth() - 2, img.getHeight() - 2);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null when the download failed with an IOException or was no image.
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			// Runs on the main thread after the download and hands over the cropped image, which
			// may be null.
			CaptchaOtpHelper.setCaptcha(bitmap);
			return;
		}
	}

	/**
	 * Builds a Success reply without any network call. org.json accepts the single quotes and the
	 * unquoted key, so responseJson holds status "success", and parseResponse on the same body
	 * would also give Success.
	 */
	public static Response newFakeSuccessAuthorizationResponse() throws JSONException {
		Response authorizationResponse = new Response(RequestState.Success);
		authorizationResponse.responseBody = "{ status: 'success' }";
		authorizationResponse.responseJson = new JSONObject(authorizationResponse.responseBody);
		return authorizationResponse;
	}
	// endregion
}
