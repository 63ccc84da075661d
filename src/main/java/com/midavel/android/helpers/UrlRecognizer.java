/*
 * Normalizes a URL in one pass (offline prefix, resolution against the server, encoding), then
 * classifies the result once, in the constructor, into immutable flags. Instances are reached only
 * through get(), which memoizes them per input string under a lock on the cache map and uses the
 * server from the Pref given to init().
 */
package com.midavel.android.helpers;

import android.net.Uri;

import com.midavel.android.Pref;
import com.midavel.android.Utils;
import com.midavel.android.offline.OfflineManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves URLs given by pages, lists and the server against the current server and tells what
 * kind of link they are. Rules:
 * - a URL without a scheme is resolved against the server URL (its path taken as a directory),
 *   so "/mobile/" gives "<protocol>://<server host>/mobile/" and "__bxoffline__/a.php" gives
 *   "<server>/__bxoffline__/a.php"; without a server it is left as it is;
 * - "bxlocal://<path>" becomes "__bxoffline__/<path>" on the server, which WebViewClient serves
 *   from the offline files;
 * - http(s) URLs with characters a URI can't hold as they are (spaces, non-ASCII) go through
 *   Utils.encodeURL; URLs of other schemes (file:, about:, mailto:, tel:...) stay as they are;
 * - app host: an http(s) URL on the host of the server;
 * - service URL: an app-host URL that is not a page but a file to hand to the system: it has a
 *   "filename" query parameter (as download links have, see BitrixMobile.openDocument), or its
 *   name has the extension of a known file type that is not a page extension (".pdf", ".png",
 *   ".zip"..., but not ".php", ".html"...);
 * - click: a link to an app-host page, which opens as a new page.
 * Recognitions are cached by the given string until clearCache() (the server changed).
 */
public class UrlRecognizer {
	/**
	 * A scheme is a letter followed by letters, digits, '+', '.' or '-' and then ':' at the very
	 * start; "mailto:x" has one, "/a:b" does not.
	 */
	private static final Pattern SCHEME_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*):");
	private static final String[] KNOWN_PROTOCOLS = {"http", "https"};
	private static final String[] PAGE_EXTENSIONS = {"php", "html", "htm", "xhtml", "shtml", "asp", "aspx", "jsp"};
	private static final String FILENAME_QUERY_PARAMETER = "filename";

	private static final Map<String, UrlRecognizer> cache = new HashMap<>();
	/**
	 * Until init() there is no server, so relative URLs stay relative and nothing counts as app
	 * host.
	 */
	private static Pref pref = null;

	public final boolean hasKnownProtocol;
	private final String finalUrl;
	private final Uri objUri;
	private final URL objUrl;
	private final boolean valid;
	private final boolean appHost;
	private final boolean serviceUrl;

	public static void init(Pref pref) {
		UrlRecognizer.pref = pref;
		clearCache();
	}

	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public static UrlRecognizer get(String url) {
		synchronized (cache) {
			UrlRecognizer recognizer = cache.get(url);
			if (recognizer == null) {
				// The server is read when the entry is first made, so later server changes need
				// clearCache() to take effect.
				recognizer = new UrlRecognizer(url, pref != null ? pref.getServer() : null);
				cache.put(url, recognizer);
			}
			return recognizer;
		}
	}

	/**
	 * No URL gives "": Attachment parses the result as a Uri also for a file without an icon URL.
	 */
	public static String getFinalURL(String url) {
		return url == null ? "" : get(url).getFinalUrl();
	}

	/**
	 * Null and "" are returned as they are.
	 */
	public static String getFinalURL(String url, URL server) {
		if (url == null || url.isEmpty()) {
			return url;
		}

		String result = url;
		if (StringUtils.startsWithIgnoreCase(result, OfflineManager.OFFLINE_PROTOCOL)) {
			// Slashes after the offline prefix are dropped, so the remaining path joins the
			// virtual folder with exactly one '/'.
			result = OfflineManager.OFFLINE_VIRTUAL_FOLDER + "/" +
					StringUtils.stripStart(result.substring(OfflineManager.OFFLINE_PROTOCOL.length()), "/");
		}

		if (scheme(result) == null) {
			if (server == null) {
				return url;
			}
			try {
				String base = server.toString();
				// A trailing slash makes the server path act as a directory; without it, resolving
				// "a.php" against a base ending in "/sub" would replace "sub" instead of appending
				// to it.
				result = new URL(new URL(base.endsWith("/") ? base : base + "/"), result).toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return url;
			}
		}

		// Encoding is tried only for http(s) URLs that contain characters outside printable ASCII
		// or fail URI parsing, such as one with a space in its path. URLs that already parse are
		// left untouched, so they are not encoded twice.
		if (isKnownProtocol(scheme(result)) && !(StringUtils.isAsciiPrintable(result) && isValidUri(result))) {
			try {
				result = Utils.encodeURL(result);
			} catch (IllegalArgumentException e) {
				// a stray '%' that URLDecoder cannot read: the URL is kept unencoded
				e.printStackTrace();
			}
		}
		return result;
	}

	private UrlRecognizer(String url, URL server) {
		finalUrl = getFinalURL(url, server);
		// finalUrl is null only for a null input.
		String scheme = finalUrl != null ? scheme(finalUrl) : null;
		hasKnownProtocol = isKnownProtocol(scheme);
		objUri = finalUrl != null ? Uri.parse(finalUrl) : null;
		objUrl = toUrl(finalUrl);

		// A URL with a scheme other than http(s) is valid by having a scheme alone; http(s) needs
		// a URL that parses with a non-empty host.
		valid = scheme != null && (!hasKnownProtocol || (objUrl != null && !objUrl.getHost().isEmpty()));
		// valid and hasKnownProtocol guarantee objUrl is non-null here; hosts are compared
		// ignoring case.
		appHost = valid && hasKnownProtocol && server != null && objUrl.getHost().equalsIgnoreCase(server.getHost());
		// Short-circuiting limits both file checks to app-host http(s) URLs, where objUri is
		// hierarchical and objUrl is non-null.
		serviceUrl = appHost && (hasFilenameParameter(objUri) || isFileName(objUrl.getPath()));
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isAppHost() {
		return appHost;
	}

	public boolean isServiceUrl() {
		return serviceUrl;
	}

	public boolean isClick() {
		return appHost && !serviceUrl;
	}

	public Uri getObjUri() {
		return objUri;
	}

	/**
	 * Null when the final URL is not one java.net.URL can open.
	 */
	public URL getObjUrl() {
		return objUrl;
	}

	private static String scheme(String url) {
		Matcher matcher = SCHEME_PATTERN.matcher(url);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static boolean isKnownProtocol(String scheme) {
		for (String protocol : KNOWN_PROTOCOLS) {
			if (protocol.equalsIgnoreCase(scheme)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isValidUri(String url) {
		try {
			new URI(url);
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private static URL toUrl(String url) {
		if (url == null) {
			return null;
		}
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private static boolean hasFilenameParameter(Uri uri) {
		// Query parameter names are matched ignoring case, so FileName= counts too.
		for (String name : uri.getQueryParameterNames()) {
			if (name.equalsIgnoreCase(FILENAME_QUERY_PARAMETER)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the last path segment names a file of a known content type that is not a page.
	 */
	private static boolean isFileName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		// Without a '.', lastIndexOf gives -1 and the whole name becomes the extension, so
		// "folder" passes the page check but fails the contains test.
		String extension = name.substring(name.lastIndexOf('.') + 1);
		for (String pageExtension : PAGE_EXTENSIONS) {
			// Page extensions are rejected before the content-type guess, so "index.php" stays a
			// page even if the guess knows the type.
			if (pageExtension.equals(extension)) {
				return false;
			}
		}
		return name.contains(".") && URLConnection.guessContentTypeFromName(name) != null;
	}
}
