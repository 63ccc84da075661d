/*
 * Holds only a nested enum of the two request methods.
 */
package com.midavel.android.tasks;

/**
 * Request kinds of Utils.getJSONFromUrl.
 */
public class RetreiveHttpGetJson {

	public enum RequestType {
		Post,
		Get
	}
}
