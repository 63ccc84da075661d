/*
 * Holds pending getVar requests, mapping each code to the asking web view and its JS callback;
 * JSInterface.passVar removes the entry when the answer arrives.
 */
package com.midavel.android.controllers;

import com.midavel.android.web.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Pending "pass a variable between pages" requests (JS getVar): the code sent with app.passVar
 * maps to the web view and JS callback that asked for the value.
 */
public class PassVarConroller {
	public static class VarMap {
		public final WebView webView;
		public final String callback;

		public VarMap(WebView webView, String callback) {
			this.webView = webView;
			this.callback = callback;
		}
	}

	/**
	 * Synchronized because passVar removes entries from the JavaScript bridge thread.
	 */
	private final Map<String, VarMap> passVarMap = Collections.synchronizedMap(new HashMap<String, VarMap>());

	public Map<String, VarMap> getPassVarMap() {
		return passVarMap;
	}
}
