/*
 * Turns a parameter's text into a Float after trimming spaces, so " 1.5 " reads as 1.5 and "abc"
 * as 0.0; unset parameters get "0.0".
 */
package com.midavel.android.app_config;

class FloatParameterIoAdapter implements ParameterIoAdapter<String, Float> {
	private static final float DEFAULT_VALUE = 0.0F;

	/**
	 * An unparsable value reads as DEFAULT_VALUE (0.0), like an unparsable color.
	 */
	@Override
	public Float read(Parameter parameter) {
		try {
			return Float.valueOf(parameter.value.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_VALUE;
		}
	}

	@Override
	public String defaultValue() {
		return String.valueOf(DEFAULT_VALUE);
	}
}
