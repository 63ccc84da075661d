/*
 * Turns a parameter's text into an Integer after trimming spaces; only whole numbers parse, so
 * "12.0" reads as 0, and unset parameters get "0".
 */
package com.midavel.android.app_config;

class IntegerParameterIoAdapter implements ParameterIoAdapter<String, Integer> {
	private static final int DEFAULT_VALUE = 0;

	/**
	 * An unparsable value reads as DEFAULT_VALUE (0), like an unparsable color.
	 */
	@Override
	public Integer read(Parameter parameter) {
		try {
			return Integer.valueOf(parameter.value.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_VALUE;
		}
	}

	@Override
	public String defaultValue() {
		return String.valueOf(DEFAULT_VALUE);
	}
}
