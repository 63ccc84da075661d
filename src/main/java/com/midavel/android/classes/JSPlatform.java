/*
 * Answers JavaScript calls from web pages about the host: a fixed platform name, background flag
 * and API version, plus the last push notification data serialized as JSON text.
 */
package com.midavel.android.classes;

import android.webkit.JavascriptInterface;

import com.midavel.android.PushNotifications;

import org.json.JSONObject;

public class JSPlatform
{
    @JavascriptInterface
    public String getPlatform()
	{
		return "android";
	}

	@JavascriptInterface
	public boolean isBackground()
	{
        return false;
	}

	@JavascriptInterface
	public int getApiVersion()
	{
		return Integer.parseInt("14");
	}

	@JavascriptInterface
	public String getLastNotification()
	{
		JSONObject lastPushData = PushNotifications.getLastNotificationData();
		// With no stored notification data, scripts receive an empty JSON object rather than null.
		return lastPushData != null ? lastPushData.toString() : "{}";
	}
}
