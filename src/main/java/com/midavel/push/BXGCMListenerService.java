/*
 * Turns each incoming cloud message into a system notification unless the app's activity is in
 * front. The message's JSON sits as a string under "messageParams", which getMessageObject parses
 * for the small field getters. Older notifications named by the message are cancelled through
 * NotificationsPrefs first, and each new notification's number is then recorded there under the
 * message's "id".
 */
package com.midavel.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class BXGCMListenerService extends GcmListenerService {

	/**
	 * Activity opened by tapping a notification; it starts as null and must be assigned elsewhere
	 * before messages arrive.
	 */
	public static Class ActivityClass;

	public static final String BUNDLE_KEY_APP_WAS_RUNNING = "app_was_running";
	public static final String BUNDLE_KEY_MESSAGE_PARAMS = "messageParams";
	/**
	 * Shared counter, starting at a random value below Integer.MAX_VALUE, used as both
	 * notification id and PendingIntent request code.
	 */
	protected static int notificationId = (int) (Math.random() * Integer.MAX_VALUE);

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		if (data != null) {
			NotificationsPrefs.checkRemovedNotifications(this, getMessageObject(data));
			data.putBoolean(BUNDLE_KEY_APP_WAS_RUNNING, AppActivity.instance != null);
			// && binds tighter than ||, so with no activity instance a notification is created
			// whatever ActivityClass holds.
			if (AppActivity.instance == null || !AppActivity.instance.isInFront() && ActivityClass != null) {
				createNotification(data, ActivityClass);
			}
		}
	}

	@Override
	public void onSendError(String msgId, String error) {
		super.onSendError(msgId, error);
	}

	protected void createNotification(Bundle data, Class activityClass) {
		Utils.assertNotNull(this, "context");
		Utils.assertNotNull(data, "data");
		Utils.assertNotNull(activityClass, "activityClass");

		String text = getTextWithAuthor(data);
		// An empty body shows nothing and leaves the counter unchanged.
		if (text.isEmpty()) {
			return;
		}

		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.replaceExtras(new Bundle(data));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// A distinct request code per notification keeps each PendingIntent's extras separate;
		// FLAG_UPDATE_CURRENT replaces them if a code repeats.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = data.getString("contentTitle");
		if(title == null || title.isEmpty()) {
			title = "Bitrix";
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon24)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon64))
				.setAutoCancel(true)
				.setTicker(text)
				.setContentText(text)
				.setContentTitle(title)
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL);

		if (isHighPriority(data)) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}

		Notification notification = new NotificationCompat.BigTextStyle(builder).bigText(text).build();
		final NotificationManagerCompat nm = NotificationManagerCompat.from(this);
		nm.notify(notificationId, notification);
		NotificationsPrefs.appendNotificationId(this, getTaggedId(data), String.valueOf(notificationId));
		// Wraps to 0 rather than overflowing past Integer.MAX_VALUE.
		notificationId = (notificationId < Integer.MAX_VALUE) ? notificationId + 1 : 0;
	}

	protected String getTextWithAuthor(Bundle data) {
		String author = getAuthorName(data);
		String text = data.getString("contentText", "");
		// Example: authorName "Admin" and contentText "Hello" give "Admin: Hello"; if either is
		// empty the text is returned unchanged.
		if (!author.isEmpty() && !text.isEmpty()) {
			text = author + ": " + text;
		}
		return text;
	}

	protected String getAuthorName(Bundle data) {
		return getMessageObject(data).optString("authorName", "");
	}

	protected String getEmail(Bundle data) {
		return getMessageObject(data).optString("email", "");
	}

	protected boolean isHighPriority(Bundle data) {
		return getMessageObject(data).optBoolean("androidHighPriority", false);
	}

	protected String getTaggedId(Bundle data) {
		return getMessageObject(data).optString("id", "");
	}

	protected String getTarget(Bundle data) {
		return getMessageObject(data).optString("target", "");
	}

	/**
	 * A missing key parses as "{}" and malformed JSON falls back to an empty object, so every
	 * getter then returns its default.
	 */
	private JSONObject getMessageObject(Bundle data) {
		JSONObject json;
		try {
			json = new JSONObject(data.getString(BUNDLE_KEY_MESSAGE_PARAMS, "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
}
