/*
 * Passes a parameter's text through unchanged; a parameter that no source sets gets the empty
 * string.
 */
package com.midavel.android.app_config;

class StringParameterIoAdapter implements ParameterIoAdapter<String, String> {
	@Override
	public String read(Parameter parameter) {
		return parameter.value;
	}

	@Override
	public String defaultValue() {
		return "";
	}
}
