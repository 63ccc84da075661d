// Stand-in for the VK SDK's VKError: an error code.
package com.vk.sdk.api;

public class VKError {
	public static final int VK_CANCELED = -102;

	public final int errorCode;

	public VKError(int errorCode) {
		this.errorCode = errorCode;
	}
}
