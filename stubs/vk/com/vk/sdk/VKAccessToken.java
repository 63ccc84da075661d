// Stand-in for the VK SDK's VKAccessToken: just the token string.
package com.vk.sdk;

public class VKAccessToken {
	public String accessToken;

	public VKAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
