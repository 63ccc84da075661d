/*
 * Each value type gets one implementation; the string adapter returns the text as it is, the
 * number adapters parse it.
 */
package com.midavel.android.app_config;

/**
 * Reads the typed value of a parameter from its string value. S is the type of the stored value
 * and T the type read from it.
 */
interface ParameterIoAdapter<S, T> {
	T read(Parameter parameter);

	/**
	 * The string value a parameter that no source sets gets.
	 */
	String defaultValue();
}
