/*
 * Collects string form fields in a LinkedHashMap and joins them, URL-encoded as UTF-8, into the
 * text that AsyncHttpClient sends as a POST body.
 */
package com.midavel.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a request, sent as application/x-www-form-urlencoded in insertion order.
 */
public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<>();

	/**
	 * A null value is left out.
	 */
	public void put(String key, String value) {
		// A null key is dropped too; putting an existing key again replaces its value but keeps
		// the key's first position.
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/**
	 * For example {a: "1", b: "x y"} gives "a=1&b=x+y".
	 */
	public String toFormEncodedString() {
		StringBuilder result = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes before every field but the first, so an empty map gives an
				// empty string.
				if (result.length() > 0) {
					result.append('&');
				}
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires every runtime to support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return result.toString();
	}
}
