/*
 * Reads a Parameter's string as a Boolean through Utils.yesOrTrue, and uses the string false as
 * its default.
 */
package com.midavel.android.app_config;

class BooleanParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public Boolean read(Parameter parameter) {
		return com.midavel.android.Utils.yesOrTrue(parameter.value);
	}

	@Override
	public String defaultValue() {
		return String.valueOf(false);
	}
}
