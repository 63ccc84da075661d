/*
 * Static helpers shared by the app: URL normalizing and percent-encoding, blocking and background
 * HTTP requests with optional Basic credentials, bitmap, drawable and color conversion, resource
 * lookups, JavaScript calls into a Cordova web view, and small formatting and assertion routines.
 * Many helpers read AppActivity.instance (resources, preferences, HTTP client, display info), so
 * they depend on that activity being set before they run. URL text passes through encodeURL, which
 * stores each result in a static map; makeValidUrl and equalsIgnoreCaseUrls build on it. The class
 * holds mutable static state: the encoding cache, a shared cookie store, a main-thread handler and
 * a counter for generated names.
 */
package com.midavel.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.http.AsyncHttpClient;
import com.midavel.android.http.AsyncHttpResponseHandler;
import com.midavel.android.http.RequestParams;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.tasks.RetreiveHttpGetJson;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

import flexjson.JSONSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Utils {
	/**
	 * Bound to the main looper, so Runnables posted to it run on the UI thread whichever thread
	 * posts them.
	 */
	public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * validateEmail uses find(), but the ^ and $ anchors still force the whole string to match.
	 * CASE_INSENSITIVE lets the [A-Z] classes accept lower case, and the last label must be 2 to 6
	 * letters.
	 */
	protected static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	/**
	 * One static cookie store for the whole process; every user of this field sees the same
	 * cookies.
	 */
	public static final CookieStore COOKIE_STORE = new BasicCookieStore();

	public static boolean validateEmail(String emailStr) {
		Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
		return matcher.find();
	}

	/**
	 * Binary search for the largest text size at which text measures narrower than textWidth;
	 * textWidth also serves as the upper bound for the size. A textWidth of zero or less returns 0
	 * before anything is measured.
	 */
	public static float getSizeFitText(String text, int textWidth) {
		Paint mTestPaint = new Paint();
		if (textWidth <= 0) {
			return 0;
		}
		float hi = textWidth;
		// The lower bound is 2 scaled by the display's scale factor, so with a factor of 2 the
		// search starts from 4.
		float lo = 2 * AppActivity.instance.displayInfo.getScaleFactor();
		final float threshold = 5f;

		// Each pass halves the interval: a size that measures at least textWidth becomes hi, any
		// other size becomes lo. lo therefore always holds a size known to fit, or the starting
		// floor. The loop ends once hi and lo are within 5 of each other.
		while ((hi - lo) > threshold) {
			float size = (hi + lo) / 2;
			mTestPaint.setTextSize(size);
			if (mTestPaint.measureText(text) >= textWidth)
				hi = size;
			else
				lo = size;
		}
		// The result is 10 below the last fitting size; for example, a search that ends with lo =
		// 38 returns 28.
		return lo - 10;
	}

	/**
	 * Synchronous fetch of url through the app's shared DefaultHttpClient, returning the parsed
	 * JSON object. Failures are not thrown but recorded as a "_status" entry holding a
	 * RequestState; json.put itself can still throw JSONException. The call blocks until the whole
	 * body has been read.
	 */
	public static JSONObject getJSONFromUrl(RetreiveHttpGetJson.RequestType rt, String url) throws JSONException {

		InputStream is = null;
		String result = "";
		JSONObject json = new JSONObject();

		// http request
		try {
			HttpUriRequest request = null;

			DefaultHttpClient httpclient = AppActivity.instance.mApp.getHttpClient();
			// Only the Post and Get request types build a request object.
			if(rt == RetreiveHttpGetJson.RequestType.Post){
				request = new HttpPost(url);
			}
			else if(rt == RetreiveHttpGetJson.RequestType.Get){
				request =  new HttpGet(url);
			}
			// When the usingAppAccounts flag is on and an account is stored, the account's login
			// and password are sent as a Basic Authorization header, UTF-8 encoded. The false
			// argument makes it a server header rather than a proxy header.
			if(AppActivity.instance.getResources().getBoolean(R.bool.usingAppAccounts)){
				UserAccount acc = AccountStorage.fromPreferences();
				if(acc != null){
					request.addHeader(BasicScheme.authenticate(
							new UsernamePasswordCredentials( acc.login, acc.password),
							"UTF-8", false));
				}
			}

			// The timeouts are written into the shared client's params, so they hold for every
			// later request on that client, not only this one: 30 s to connect and 30 s of socket
			// inactivity.
			HttpParams httpParameters = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);


			// A missing network only records NoConnection; the request below is still attempted.
			if(!AppActivity.instance.isNetworkAvailable()){
				json.put("_status",RequestState.NoConnection);
			}

			HttpResponse response = httpclient.execute(request);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
			// Any exception while building or sending the request is logged and recorded as
			// NoConnection; is stays null in that case.
			Log.e("log_tag", "Error in http connection " + e.toString());
			json.put("_status",RequestState.NoConnection);
		}

		// convert response to string
		try {
			// The body is decoded as Cp1251 and read line by line, with every line ending turned
			// into "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "Cp1251"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			result = sb.toString();
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
			// A failure while reading records UriFormatNotSupported, which replaces an earlier
			// NoConnection stored under the same key.
			json.put("_status",RequestState.UriFormatNotSupported);

		}

		// try parse the string to a JSON object
		try {
			// A successful parse replaces json with a fresh object, so any "_status" recorded
			// above is dropped. A failed parse keeps the earlier object and sets
			// UriFormatNotSupported on it.
			json = new JSONObject(result);
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
			json.put("_status",RequestState.UriFormatNotSupported);
		}

		return json;
	}

	/**
	 * Public wrapper around encodeURL_internal: an UnsupportedEncodingException is printed, and
	 * the input is returned unchanged.
	 */
	public static String encodeURL(String url) {
		try {
			url = encodeURL_internal(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * encodeURL_internal encodes URLs according to their rules (but without scheme ("http://")) depending on
	 * field of application (PATH, QUERY or HASH (in URL there is a magic symbol hash ("#")))
	 */
	private static final Pattern excessiveSlashURLPattern = Pattern.compile("([^:])/{2,}");
	/**
	 * Maps each exact input string, before slashes are collapsed, to its encoded result. It is
	 * static and gains one entry per distinct URL; nothing in this class removes entries.
	 */
	private static final HashMap<String, String> encodedURLCache = new HashMap<String, String>();
	// base URL used when no server URL is given
	private static URL dummyUrl = null;

	static {
		// Runs once when the class loads; if the URL cannot be built, dummyUrl stays null.
		try {
			dummyUrl = new URL("http://");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private static String encodeURL_internal(String url) throws UnsupportedEncodingException {
		String cachedResult = encodedURLCache.get(url);
		if (cachedResult == null) {
			encodeURL_log("-------------------------------------");
			encodeURL_log(String.format("encoding '%s' ...", url));

			String originalURL = url;

			// strip duplicate slashes in path part of URL, since it doesn't influence URL validity
			Matcher excessivePathSlashesMatcher = excessiveSlashURLPattern.matcher(url);
			// Collapses any run of slashes not directly after ':' ("host//a///b" becomes
			// "host/a/b"), leaving the "://" after the scheme intact. Each part is decoded only
			// after the split, so an encoded '&' or '=' stays inside its value.
			url = excessivePathSlashesMatcher.replaceAll("$1/");

			// formally splitting an URL
			StringBuilder resultingUrlBuilder = new StringBuilder();
			// scheme part
			{
				// Everything before the first ':' is copied as the scheme together with its ':'.
				// The remainder, which starts with "//" for a usual URL, is handled below as path
				// and query.
				int colonPos = url.indexOf(':');
				String scheme = colonPos >= 0 ? url.substring(0, colonPos) : "";
				resultingUrlBuilder.append(scheme + ":");
				url = url.substring(colonPos + 1);
			}
			String path;
			String questionPart;
			{
				// path and query parts
				int questionPos = url.indexOf('?');
				// Only the first '?' divides path from query; any later '?' stays in the query
				// text.
				if (questionPos >= 0) {
					path = url.substring(0, questionPos);
					questionPart = url.substring(questionPos + 1);
				}
				else {
					path = url;
					questionPart = null;
				}
			}
			String query = null;
			String fragment = null;

			// With the scheme cut off, the path text begins with "//", so the split yields two
			// empty components first. These go through the encoding branch and stay empty, and the
			// first non-empty component is taken as the host.
			boolean processingFirstItemOfPath = true;
			// iterate each part of split URL path and process/encode it
			String[] pathComponents = path.split("/", -1);
				// first argument is a regex pattern, second is a limit, -1 keeps trailing empty components
			encodeURL_log(String.format("pathComponents = [%s]", StringUtils.join(pathComponents, ",")));
			// Trace for "//host/a b": the components "", "", "host", "a b" become "", "", "host",
			// "a%20b", and joining them with '/' restores "//host/a%20b".
			for (int componentIndex = 0; componentIndex < pathComponents.length; componentIndex++) {
				String component = pathComponents[componentIndex];
				if (!component.isEmpty() && processingFirstItemOfPath) {
					processingFirstItemOfPath = false;
					// first non-empty item in path is the server hostname, optionally followed by ":port"
					int domainPortSeparatorPos = component.indexOf(':');
					// With no ':' the whole component is the host. Otherwise only the text before
					// ':' is converted, and port text such as ":8080" is appended unchanged.
					if (domainPortSeparatorPos < 0)
						domainPortSeparatorPos = component.length();
					// IDN converts international domain names to punycode and leaves ASCII names as they are
					component = IDN.toASCII(component.substring(0, domainPortSeparatorPos)) +
							component.substring(domainPortSeparatorPos);
				}
				else {
					String[] componentParts = splitByHashTemplates(component);
						// hash templates ("#...#") are kept as they are, other parts get encoded
					for (int i = 0; i < componentParts.length; i++) {
						String part = componentParts[i];
						if (!isHashTemplate(part)) {
							// the first '#' outside of templates starts the fragment
							int hashPos = part.indexOf('#');
							// Only the first such '#' in the whole URL starts the fragment. Once
							// fragment is set, a later '#' stays in its piece and is encoded as
							// %23.
							if (hashPos >= 0 && fragment == null) {
								fragment = part.substring(hashPos + 1);
								part = part.substring(0, hashPos);
							}
							// For example, the piece "a b%20c" is decoded to "a b c" and then
							// encoded to "a%20b%20c".
							componentParts[i] = encodeUrlPart(part);
						}
					}
					component = StringUtils.join(componentParts);
					// parts joined back into the component
					encodeURL_log(String.format("component parts = [%s]", StringUtils.join(componentParts, ",")));
				}
				pathComponents[componentIndex] = component;
				encodeURL_log(String.format("pathComponents[%d] = %s", componentIndex, pathComponents[componentIndex]));
			}
			// <path>
			path = StringUtils.join(pathComponents, '/');
			resultingUrlBuilder.append(path);
			encodeURL_log(String.format("path = %s", path));
			// </path>

			// <query>
			if (questionPart != null && fragment == null) {
				// The query is rebuilt only when the path produced no fragment. split drops
				// trailing empty strings, so "a=1&" gives one parameter and the trailing '&' is
				// lost in the join.
				String[] parameters = questionPart.split("&");
					// all parameters are split
				encodeURL_log(String.format("questionPart = %s", questionPart));
				encodeURL_log(String.format("parameters = [%s]", StringUtils.join(parameters, ",")));
				// Example: "q=x y&flag" gives "q=x%20y" and "flag". "flag" has no '=', so it is
				// encoded as one piece. The two are joined back as "q=x%20y&flag".
				for (int paramIndex = 0; paramIndex < parameters.length; paramIndex++) {
					String param = parameters[paramIndex];
					String[] paramParts = splitByHashTemplates(param);
						// hash templates ("#...#") are kept as they are, other parts get encoded
					boolean hasEncodedParamKeyValue = false;
						// set once the first '=' of the param has been found
					for (int i = 0; i < paramParts.length; i++) {
						String paramPart = paramParts[i];
						if (!isHashTemplate(paramPart)) {
							int hashPos = paramPart.indexOf('#');
							if (hashPos >= 0 && fragment == null) {
								fragment = paramPart.substring(hashPos + 1);
								paramPart = paramPart.substring(0, hashPos);
							}
							boolean encodeNeeded = true;
							// key and value of key=value are encoded separately, keeping the '='
							if (!hasEncodedParamKeyValue) {
								int equalSignPos = paramPart.indexOf('=');
								// Only the first '=' found splits key from value; any further '='
								// falls into the value and is encoded, so "a=b=c" becomes
								// "a=b%3Dc". Pieces that come before it without an '=' are encoded
								// whole.
								hasEncodedParamKeyValue = equalSignPos >= 0;
								if (hasEncodedParamKeyValue) {
									paramPart = encodeUrlPart(paramPart.substring(0, equalSignPos)) +
											"=" +
											encodeUrlPart(paramPart.substring(equalSignPos + 1));
									encodeNeeded = false;
								}
							}
							if (encodeNeeded) {
								paramPart = encodeUrlPart(paramPart);
							}
						}
						paramParts[i] = paramPart;
					}
					param = StringUtils.join(paramParts);
					parameters[paramIndex] = param;
					// parts joined back into the param
					encodeURL_log(String.format("param parts = [%s]", StringUtils.join(paramParts, ",")));
					encodeURL_log(String.format("parameters[%d] = %s", paramIndex, parameters[paramIndex]));
				}
				query = StringUtils.join(parameters, "&");
				encodeURL_log(String.format("query = %s", query));
			}
			// </query>

			// assembling it all back together
			if (query != null)
				resultingUrlBuilder.append('?' + query);
			// The fragment is encoded like any other part before it is appended after '#'.
			if (fragment != null)
				resultingUrlBuilder.append("#" + encodeUrlPart(fragment));

			String resultingURL = resultingUrlBuilder.toString();

			// The result is stored under the untouched input, so a later call with the same text
			// skips all of the work above.
			encodedURLCache.put(originalURL, resultingURL);

			cachedResult = resultingURL;
		}
		return cachedResult;
	}

	/**
	 * Example: "a%20b c" decodes to "a b c" and comes out as "a%20b%20c". A literal '+' decodes to
	 * a space first, so it also ends up as %20. A '%' that is not followed by two hex digits makes
	 * URLDecoder throw IllegalArgumentException, and nothing here catches it.
	 */
	private static String encodeUrlPart(String urlPart) throws UnsupportedEncodingException {
		// The part is decoded first, so one that is already encoded is not encoded twice.
		// URLEncoder encodes spaces as '+'
		return URLEncoder.encode(URLDecoder.decode(urlPart, "UTF-8"), "UTF-8").replaceAll("\\+", "%20");
	}
	/**
	 * Any text that both starts and ends with '#' counts, including a bare "#".
	 */
	private static boolean isHashTemplate(String urlPart) {
		return urlPart.startsWith("#") && urlPart.endsWith("#");
	}
	/**
	 * Splits text into alternating plain pieces and "#...#" pieces, pairing '#' characters from
	 * left to right. "a#id#b" gives "a", "#id#", "b"; "a#b" has no pair and comes back whole;
	 * "#x#" gives "", "#x#", "". An unpaired trailing '#' stays in the last plain piece.
	 */
	private static String[] splitByHashTemplates(String urlPart) {
		String[] splittedParts = new String[0];
		int startPos = 0;
		boolean foundOnce = false;
		while (true) {
			int pos = urlPart.indexOf('#', startPos);
			if (pos < 0)
				break;
			int pos2 = urlPart.indexOf('#', pos + 1);
			if (pos2 < 0)
				break;
			splittedParts = ArrayUtils.add(splittedParts, urlPart.substring(startPos, pos));
			splittedParts = ArrayUtils.add(splittedParts, urlPart.substring(pos, pos2 + 1));
			startPos = pos2 + 1;
			foundOnce = true;
		}
		if (!foundOnce) {
			splittedParts = ArrayUtils.add(splittedParts, urlPart);
		}
		else {
			splittedParts = ArrayUtils.add(splittedParts, urlPart.substring(startPos));
		}
		return splittedParts;
	}

	// logging of URL encoding is disabled
	private static void encodeURL_log(String message) {}

	private final static Pattern schemePattern = Pattern.compile("^(\\w+)://");
	private final static Pattern whiteSpacePattern = Pattern.compile("\\s");

	/**
	 * Lookup table for the language-code conversion below. It holds only these four codes, and any
	 * other code makes that conversion throw.
	 */
	private final static Map<String, String> BITRIX_MOBILE_LANGUAGE_CODE_BY_ANDROID_CODE = new HashMap<String, String>() {{
		put("uk", "ua");
		put("es", "la");
		put("de", "de");
		put("ru", "ru");
	}};


	/**
	 * Rejoins comma-separated text with ", " after dropping empty entries, so "a,,b," becomes "a,
	 * b". Entries are not trimmed, so "a, b" becomes "a,  b" with two spaces.
	 */
	public static String parseTags(String tags){
		String[] tags_arr = tags.split(",");
		String tag_formatted = "";
		for(String tag: tags_arr){
			if(tag.length() > 0){
				if (tag_formatted.length() == 0)
					tag_formatted = tag;
				else
					tag_formatted += ", "+tag;
			}
		}
		return tag_formatted;
	}
	private static <L,R> ImmutablePair<L, R> cons(L left, R right) {
		return new ImmutablePair<L, R>(left, right);
	}
	/**
	 * Arrays.asList returns a fixed-size list backed by the varargs array; add and remove on it
	 * throw UnsupportedOperationException.
	 */
	private static <T> List<T> list(T... args) {
		return Arrays.asList(args);
	}

	/**
	 * Maps a menu icon code to a drawable id. The map is rebuilt on every call, and an unknown or
	 * null code falls back to default_menu_icon.
	 */
	public static int getIconResource( String codeIcon ){
		final HashMap<String, Integer> iconsRes = new HashMap<String, Integer>() {{
			put("settings", R.drawable.settings_menu_icon);
			put("edit", R.drawable.menu_icon_edit);
			put("delete", R.drawable.menu_icon_delete);
			put("filter", R.drawable.menu_icon_filter);
			put("photo", R.drawable.menu_icon_photo);
			put("file", R.drawable.menu_icon_file);
			put("add", R.drawable.menu_icon_add);
			put("user", R.drawable.menu_icon_user);
			put("play", R.drawable.menu_icon_play);
			put("pause", R.drawable.menu_icon_pause);
			put("cancel", R.drawable.menu_icon_cancel);
			put("finish", R.drawable.menu_icon_finish);
			put("check", R.drawable.menu_icon_check);
			put("checkbox", R.drawable.menu_icon_checkbox);
			put("reload", R.drawable.menu_icon_reload);
		}};
		Integer result = iconsRes.get(codeIcon);
		return result != null ? result : R.drawable.default_menu_icon;
	}

	/**
	 * Both strings are passed through encodeURL and then compared with URL.equals. A malformed
	 * URL, or any other exception, is printed and gives false.
	 */
	public static boolean equalsIgnoreCaseUrls(String url1, String url2){
		try {
			URL nUrl1 = new URL(Utils.encodeURL(url1));
			URL nUrl2 = new URL(Utils.encodeURL(url2));
			if (nUrl1.equals(nUrl2))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts device, app and server details to the statisticsUrl resource without waiting. The
	 * empty AsyncHttpResponseHandler ignores the reply.
	 */
	public static void asyncSendStatistic(){

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		PackageInfo pInfo = null;
		try {
			pInfo = AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// If the package info could not be read there is no version to send, and the method stops
		// with a NullPointerException whose message is "pInfo".
		if(pInfo == null)
			throw new NullPointerException("pInfo");
		int screenSizeConfiguration = AppActivity.instance.displayInfo.getScreenSizeConfiguration();
		String screenSizeCookieValue = getCookieValueForScreenSizeConfiguration(screenSizeConfiguration);
		params.put("MOBILE_DEVICE", String.format("Android/%s/%s", android.os.Build.MODEL, screenSizeCookieValue));
		params.put("MOBILE_APP_NAME", AppActivity.instance.getString(R.string.app_name));
		params.put("MOBILE_SYSTEM_VERSION", String.valueOf(android.os.Build.VERSION.RELEASE));
		// The same fixed API version "14" is also written into the checkout path by
		// getCheckoutUrlPath.
		params.put("MOBILE_API_VERSION", "14");
		params.put("DEVICE_ID", Settings.Secure.getString(AppActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("MOBILE_APP_VERSION", pInfo.versionName);
		URL server = AppActivity.instance.mPref.getServer();
		// When no server is set, DOMAIN is sent as an empty string.
		params.put( "DOMAIN", (server != null ? server.toString() : "") );
		client.post(AppActivity.instance.getString(R.string.statisticsUrl), params, new AsyncHttpResponseHandler());
	}

	/**
	 * SMALL, LARGE and XLARGE map to their own names; any other value, including NORMAL and
	 * UNDEFINED, gives "NORMAL".
	 */
	public static String getCookieValueForScreenSizeConfiguration( int screenSizeConfiguration ){
		String screenSizeCookieValue;
		if (screenSizeConfiguration == Configuration.SCREENLAYOUT_SIZE_SMALL)
			screenSizeCookieValue = "SMALL";
		else if (screenSizeConfiguration == Configuration.SCREENLAYOUT_SIZE_LARGE)
			screenSizeCookieValue = "LARGE";
		else if (screenSizeConfiguration == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			screenSizeCookieValue = "XLARGE";
		else
			screenSizeCookieValue = "NORMAL";
		return screenSizeCookieValue;
	}

	/**
	 * Opens strUrl and returns its response stream, which the caller must close. When app accounts
	 * are enabled and an account is stored, a Basic Authorization header built from
	 * "login:password" is added. An IOException is printed, and null is returned.
	 */
	public static InputStream getFileStream(String strUrl){
		URL address = null;
		URLConnection connection = null;
		try {
			address = new URL(strUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			connection = address.openConnection();
			if(AppActivity.instance.getResources().getBoolean(R.bool.usingAppAccounts)){
				UserAccount account = AccountStorage.fromPreferences();
				if(account != null){
					String credentials = account.login + ":" + account.password;
					// NO_WRAP keeps the base64 text on one line, as a header value requires.
					// getBytes() uses the platform default charset.
					String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", "Basic " + encoding);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		InputStream is = null;
		try {
			is = connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap rather than a copy, so changes to that bitmap
	 * show in the drawable. Any other drawable is drawn into a new ARGB_8888 bitmap. A null
	 * drawable returns null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if(drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				return bitmapDrawable.getBitmap();
			}
			// Drawables without an intrinsic size, such as a plain color, report -1. Each side is
			// therefore raised to at least 2 pixels, so createBitmap never gets a zero or negative
			// size.
			int width = Math.max(drawable.getIntrinsicWidth(), 2);
			int height = Math.max(drawable.getIntrinsicHeight(), 2);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Wraps bitmapToDrawable(resources, bitmap) as a Callable1 so it can be handed to mapping
	 * calls, for example over an Option<Bitmap>.
	 */
	public static Callable1<Bitmap, Drawable> bitmapToDrawable(final Resources resources){
		return new Callable1<Bitmap, Drawable>() {
			@Override
			public Drawable call(Bitmap bitmap) throws Exception {
				return bitmapToDrawable(resources, bitmap);
			}
		};
	}
	/**
	 * Passing resources lets the drawable use the density of those resources when it reports its
	 * size.
	 */
	public static Drawable bitmapToDrawable(Resources resources, Bitmap bitmap){
		return new BitmapDrawable(resources, bitmap);
	}

	/**
	 * The height argument comes before the width. The bitmap is scaled to exactly newWidth by
	 * newHeight with filtering, so a 100x50 bitmap resized to 200 by 200 uses factors 2 and 4 and
	 * changes its aspect ratio. A null bitmap returns null.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		Bitmap retBitmap = null;
		if(bm != null){
			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			retBitmap = Bitmap.createBitmap(
					bm, 0, 0, width, height, matrix, true);
		}
		return retBitmap;
	}


	/**
	 * Returns the fully qualified runtime class name, or null for a null object.
	 */
	public static String className(Object obj) {
		return obj != null ? obj.getClass().getName() : null;
	}

	/**
	 * Copies a JSONArray into a new array whose element type is tClass. The cast to T is
	 * unchecked, so an element of another runtime class fails when stored, with
	 * ArrayStoreException. A null arr throws on arr.length().
	 */
	public static <T> T[] jsonArrayToNative(Class<T> tClass, JSONArray arr) throws JSONException {
		//noinspection unchecked
		T[] ret = (T[]) Array.newInstance(tClass, arr.length());
		for (int i = 0; i < ret.length; i++) {
			//noinspection unchecked
			ret[i] = (T) arr.get(i);
		}
		return ret;
	}

	/**
	 * Megabytes used by this app's process: the sum of Dalvik PSS, shared dirty and private dirty,
	 * which are reported in kB, divided by 1024. The Filter keeps processes whose name equals the
	 * package name, and the first one kept is measured. Returns -1 when no process name matches.
	 */
	public static float memoryMegabytesUsed() {
		ActivityManager am = (ActivityManager) AppActivity.instance.getApplication().getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
		List<ActivityManager.RunningAppProcessInfo> ourInfo = Fn.filter(processInfoList, new Fn.Filter<ActivityManager.RunningAppProcessInfo>() {
			@Override
			public Boolean apply(ActivityManager.RunningAppProcessInfo runningAppProcessInfo) {
				return runningAppProcessInfo.processName.equals(AppActivity.instance.getPackageName());
			}
		});
		float memoryUsed = -1;
		if (!ourInfo.isEmpty()) {
			Debug.MemoryInfo memoryInfo = am.getProcessMemoryInfo(new int[] { ourInfo.get(0).pid })[0];
			memoryUsed = (memoryInfo.dalvikPss + memoryInfo.dalvikSharedDirty + memoryInfo.dalvikPrivateDirty) / 1024f;
		}
		return memoryUsed;
	}

	/**
	 * Receives the outcome of timedCall: success is false and result is null when the wait was
	 * interrupted, the task threw, or the timeout passed.
	 */
	public interface TimedCallCallback<T> {
		public void onResult(boolean success, T result);
	}
	/**
	 * Starts a new thread on each call; that thread submits task to executorService and waits up
	 * to timeout for the result. callback runs on this waiting thread, not on the caller's thread
	 * or the UI thread. A timeout ends only the wait: nothing here cancels the FutureTask, so the
	 * task may go on running on the executor.
	 */
	public static <T> void timedCall(final ExecutorService executorService, final long timeout, final TimeUnit timeUnit,
									 final Callable<T> task, final TimedCallCallback<T> callback) {
		new Thread() {
			@Override
			public void run() {
				FutureTask<T> futureTask = new FutureTask<T>(task);
				executorService.execute(futureTask);
				Exception exception = null;
				T result = null;
				try {
					result = futureTask.get(timeout, timeUnit);
				} catch (InterruptedException e) {
					exception = e;
				} catch (ExecutionException e) {
					exception = e;
				} catch (TimeoutException e) {
					exception = e;
				}
				if (exception != null)
					exception.printStackTrace();
				if (callback != null)
					callback.onResult(exception == null, result);
			}
		}.start();
	}

	/**
	 * return true if "scheme://" is found at the beginning of url
	 */
	public static boolean urlHasScheme(String url) {
		return schemePattern.matcher(url).find();
	}

	/**
	 * These overloads fill in the defaultUrlProtocol resource as the protocol and dummyUrl as the
	 * server, and each ends in the four-argument form.
	 */
	public static URL makeValidUrl(String url) {
		return makeValidUrl(url, getResourceString(R.string.defaultUrlProtocol));
	}
	public static URL makeValidUrl(String url, String defaultProtocol) {
		return makeValidUrl(dummyUrl, url, defaultProtocol);
	}
	public static URL makeValidUrl(URL serverUrl, String url) {
		return makeValidUrl(serverUrl, url, getResourceString(R.string.defaultUrlProtocol));
	}
	public static URL makeValidUrl(URL serverUrl, String url, String defaultProtocol) {
		if (!urlHasScheme(url)) {
			String copyUrl = url;
			url = defaultProtocol + "://";
			if (copyUrl.startsWith("/"))
				url += serverUrl.getAuthority();
			url += copyUrl;
		}
		URL validUrl = null;
		try {
			validUrl = new URL(encodeURL(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return validUrl;
	}

	/**
	 * creates a url with the given protocol and the host, port and path of the given url
	 */
	public static URL setUrlProtocol(URL url, String protocol) {
		URL modifiedUrl = null;
		try {
			// Only host, port and path are kept, so any query or fragment of url is not carried
			// over.
			modifiedUrl = new URL(protocol, url.getHost(), url.getPort(), url.getPath());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return modifiedUrl;
	}

	/**
	 * creates url without any path part, with just protocol, host and port
	 */
	public static URL removeUrlPath(URL u) {
		try {
			// A port of -1 (none given) stays absent. A MalformedURLException, for example from an
			// unknown protocol, is rethrown unchecked, keeping only its text.
			return new URL(u.getProtocol(), u.getHost(), u.getPort(), "");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * If a BitrixMobile site checkout is located at a some ServerPath path of a domain, it is reachable at
	 * <server><ServerPath><CheckoutBasePath>.
	 *
	 * The function creates an url pointing at some BitrixMobile site checkout path from an url pointing
	 * at a specified ServerPath of that site checkout
	 */
	public static URL appendUrlPath(URL serverUrl, String checkoutUrlPath) {
		URL apiUrl = null;
		try {
			String url = serverUrl.toString();
			if (Character.toString(url.charAt(url.length() - 1)).equals("/"))
				serverUrl = new URL(url = url.substring(0, url.length() - 1));
			apiUrl = new URL(serverUrl, serverUrl.getPath() + checkoutUrlPath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return apiUrl;
	}

	/**
	 * the function is intended to convert URL objects into strings to use for debugging and logging;
	 * only protocol, host, non-default port and path are kept
	 */
	public static String getPrettyUrl(URL u) {
		return String.format("%s://%s%s%s", u.getProtocol(), u.getHost(),
				formatPortIfNotDefault(u, ":%s"), u.getPath());
	}

	public static boolean containsWhitespace(String s) {
		// \s matches a space, tab, newline, carriage return, form feed or vertical tab anywhere in
		// s.
		return whiteSpacePattern.matcher(s).find();
	}

	/**
	 * These resource helpers all read through AppActivity.instance, and an unknown id throws
	 * Resources.NotFoundException.
	 */
	public static String getResourceString(int resourceId) {
		return AppActivity.instance.getResources().getString(resourceId);
	}
	public static String getResourceString(int resourceId, Object... formatArgs) {
		return AppActivity.instance.getResources().getString(resourceId, formatArgs);
	}
	public static int getResourceInteger(int resourceId) {
		return AppActivity.instance.getResources().getInteger(resourceId);
	}
	public static boolean getResourceBoolean(int resourceId) {
		return AppActivity.instance.getResources().getBoolean(resourceId);
	}

	public static String formatPortIfNotDefault(URL url, String formatString) {
		int port = url.getPort();
		// A port of -1 means the URL text had no port. An explicit port equal to the protocol's
		// default, such as 80 for http, is also left out. formatString gets the port as its only
		// argument, so ":%s" gives ":8080".
		return port != -1 && port != url.getDefaultPort() ? String.format(formatString, port) : "";
	}

	public static boolean isInMainThread() {
		// A background thread without a looper gets null from myLooper(), so it reports false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Fills the two placeholders of the checkoutUrlPath resource with the language from
	 * preferences and the fixed version "14". replace changes every occurrence of each
	 * placeholder.
	 */
	public static String getCheckoutUrlPath() {
		return getResourceString(R.string.checkoutUrlPath)
				.replace(getResourceString(R.string.checkoutUrlPlaceholder_language), AppActivity.instance.mPref.getBitrixMobileLanguage())
				.replace(getResourceString(R.string.checkoutUrlPlaceholder_bitrixMobileApiVersion), "14");
	}

	/**
	 * languageCode is of ISO_639-1 format. language codes from Android (from locale)
	 * does not necessarily match those used by BitrixMobile
	 */
	public static String languageCodeFromAndroidToBitrixMobile(String systemLanguage) {
		// Examples: "uk" gives "ua", "es" gives "la" and "de" stays "de", while "en" throws
		// IllegalArgumentException.
		if (!BITRIX_MOBILE_LANGUAGE_CODE_BY_ANDROID_CODE.containsKey(systemLanguage))
			throw new IllegalArgumentException(String.format("don't know what BitrixMobile language code corresponds to" +
					" Androids '%s' (ISO_639-1)", systemLanguage));
		return BITRIX_MOBILE_LANGUAGE_CODE_BY_ANDROID_CODE.get(systemLanguage);
	}

	/**
	 * Accepts dotted identifiers such as "app.ui.show"; parentheses, spaces and quotes are
	 * rejected, so only a name can come before the generated argument list.
	 */
	private final static Pattern jsFunctionNamePattern = Pattern.compile("\\w+(\\.\\w+)*");

	// arguments are serialized to JSON; JSONObject and JSONArray arguments are used as they are

	public static void executeJsFunction(CordovaWebView view, String jsFunctionName, Object... args) {
		if (!jsFunctionNamePattern.matcher(jsFunctionName).matches())
			throw new RuntimeException(String.format("invalid JavaScript function name '%s'", jsFunctionName));
		String[] encodedArgs = Fn.map(args, new Fn.Unary<String, Object>() {
			@Override
			public String apply(Object arg) {
				// JSONObject and JSONArray are inserted as their JSON text, and anything else goes
				// through flexjson, without "class" properties. Calling with 1 and "x" produces "name(1,"x");".
				return arg instanceof JSONObject || arg instanceof JSONArray ? arg.toString() : new JSONSerializer().exclude("*.class").deepSerialize(arg);
			}
		});
		// The call text is handed to the web view by sendJavascript, and no return value comes
		// back from the script.
		String jsCode = String.format("%s(%s);", jsFunctionName, StringUtils.join(encodedArgs, ","));
		view.sendJavascript(jsCode);
	}

	public static void restartTheApp(AppActivity appActivity) {
		// schedule the activity to be started again in a second, then kill the process
		Intent appActivityIntent = appActivity.getIntent();
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent with the
		// same identity. A copy of the current intent starts the same activity again. RTC alarms
		// do not wake a sleeping device.
		PendingIntent pendingIntent = PendingIntent.getActivity(appActivity, 0, new Intent(appActivityIntent), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		// The process ends here; System.exit runs only if killProcess has not yet taken effect.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static void showOperationProgress() {
		showOperationProgress("");
	}
	/**
	 * The message reaches the fragment through its arguments under the "message" key; the overload
	 * without arguments passes an empty string.
	 */
	public static void showOperationProgress(String message) {
		Bundle args = new Bundle();
		args.putString("message", message);
		TopmostFragments.show(OperationProgressFragment.class, args);
	}
	public static void hideOperationProgress() {
		// Removes the progress fragment that showOperationProgress displayed.
		TopmostFragments.hide(OperationProgressFragment.class);
	}

	public static String getAuthorizationResponseMessage(Authorization.Response authResponse) {
		String message;
		// NoConnection, UriFormatNotSupported, NotAuthData and WrongCordovaVersion each have their
		// own text; every other status gets the generic authorization failure text.
		switch (authResponse.responseStatus) {
			case NoConnection:
				message = getResourceString(R.string.noInternetConnection);
				break;
			case UriFormatNotSupported:
				message = getResourceString(R.string.errorInvalidUrlFormat);
				break;
			case NotAuthData:
				message = getResourceString(R.string.serverConnectionError);
				break;
			case WrongCordovaVersion:
				message = getResourceString(R.string.wrongCordovaVersion);
				break;
			default:
				message = getResourceString(R.string.oops_authorization_is_failed);
				break;
		}
		return message;
	}

	public static void assertNotNull(Object ref, String message) {
		// Throws NullPointerException with the given message, while assertArgumentNotNull throws
		// IllegalArgumentException with a message such as "url must not be null".
		if (ref == null)
			throw new NullPointerException(message);
	}

	public static void assertArgumentNotNull(Object arg, String argName) {
		if (arg == null)
			throw new IllegalArgumentException(String.format("%s must not be null", argName));
	}

	//noinspection RedundantIfStatement
	public static boolean yesOrTrue(String s) {
		// The check ignores case, so "YES" and "True" give true while "1" and "on" give false. A
		// null string throws NullPointerException.
		if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true"))
			return true;
		return false;
	}

	public static String humanReadableFileSize(long fileSize) {
		String readableFileSize;
		// Sizes of zero or less, negative ones included, are all shown as "0 B".
		if (fileSize <= 0) {
			readableFileSize = "0 B";
		}
		else {
			String[] units = new String[] {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
			// digitGroups is the floor of the base-1024 logarithm. 1536 gives 1 and is shown as
			// "1.5 KiB", 1048576 gives "1 MiB", and 1000 gives 0 and is shown as "1,000 B". The
			// pattern keeps at most one decimal and groups thousands.
			int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
			readableFileSize = new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		return readableFileSize;
	}

	/**
	 * Static counter shared by every createUniqueName call; it goes up by one for each name and is
	 * never reset here.
	 */
	private static int uniqueNameCounter = 0;

	public static String createUniqueName() {
		return createUniqueName("unique_name_");
	}

	public static String createUniqueName(String baseName) {
		// Example: baseName "item" gives "item_0", then "item_1". The default base already ends in
		// '_', so the first default name is "unique_name__0".
		return String.format("%s_%s", baseName, uniqueNameCounter++);
	}

	public static ViewGroup getAppTopMostViewGroup() {
		// The cast throws ClassCastException if rootView is not a ViewGroup.
		return (ViewGroup) AppActivity.instance.rootView;
	}

	public static String getStackTrace() {
		// The frames are joined with newlines, and the trace also contains the frames that capture
		// the stack, not only the callers.
		return StringUtils.join(Fn.map(Thread.currentThread().getStackTrace(), Fn.ToString), "\n");
	}

	public static Option<Integer> parseColor(String colorString) {
		Option<Integer> color;
		try {
			// "#abc" is expanded first and the result passed to Color.parseColor, which also
			// accepts names it knows, such as "red". Null or unparseable text gives Option.none()
			// instead of an exception.
			color = Option.some(Color.parseColor(resolveColor(colorString)));
		} catch (Exception e) {
			color = Option.none();
		}
		return color;
	}

	public static Option<Drawable> parseColorDrawable(String colorString) {
		Option<Drawable> colorDrawable;
		try {
			// Parses the same way as parseColor, and wraps the color in a ColorDrawable.
			colorDrawable = Option.some((Drawable) new ColorDrawable(Color.parseColor(resolveColor(colorString))));
		} catch (Exception e) {
			colorDrawable = Option.none();
		}
		return colorDrawable;
	}

	private static String resolveColor(String colorString) {
		// expand short '#RGB' into '#RRGGBB' (android colors are '#RRGGBB' or '#AARRGGBB')
		if (colorString.startsWith("#") && colorString.length() == 4) {
			char r = colorString.charAt(1);
			char g = colorString.charAt(2);
			char b = colorString.charAt(3);
			colorString = "#" + r + r + g + g + b + b;
		}
		return colorString;
	}

	public static String colorToString(int color) {
		int alpha = Color.alpha(color);
		// Opaque colors print as six digits, and others as eight digits including alpha.
		// 0xFF112233 gives "#112233" and 0x80112233 gives "#80112233"; the 0xFFFFFF mask removes
		// the alpha byte so that %06X prints exactly RGB.
		return String.format(alpha == 0xFF ? "#%06X" : "#%08X", alpha == 0xFF ? 0xFFFFFF & color : color);
	}

	/**
	 * Parses the stream into a DOM and returns its root element. Any parse or I/O exception is
	 * printed and yields Option.none(). The stream is not closed here.
	 */
	public static Option<Element> readXmlDocument(InputStream inputStream) {
		Option<Element> documentElement;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			try {
				// External general and parameter entities are switched off where the factory
				// supports it, so entity content from outside the document is not loaded. If
				// either setting is rejected, parsing still goes ahead with the factory's
				// defaults.
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser doesn't support these features
			}
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(inputStream);
			documentElement = Option.some(doc.getDocumentElement());
		} catch (Exception e) {
			e.printStackTrace();
			documentElement = Option.none();
		}
		return documentElement;
	}
}
