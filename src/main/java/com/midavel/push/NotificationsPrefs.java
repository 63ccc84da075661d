/*
 * Keeps, in a private preferences file, a map from a message's tagged id to the comma-separated
 * notification numbers posted for it, so a later message listing that id can cancel them all.
 * Numbers are appended one per notification and the entry is removed whole on cancellation.
 */
package com.midavel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsPrefs {

	private static final String PREFS_FILENAME = "notifications.ids";

	public static void checkRemovedNotifications(Context context, JSONObject data) {
		try {
			// Holds tagged ids; with no array nothing is cancelled, and a JSONException ends the
			// loop early.
			JSONArray toCancel = data.optJSONArray("notificationsToCancel");
			if (toCancel != null) {
				for (int i = 0; i < toCancel.length(); i++) {
					deleteNotifications(context, toCancel.getString(i));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void appendNotificationId(Context context, String id, String notificationId) {
		// Messages with an empty id are not recorded and so cannot be cancelled later.
		if (!id.isEmpty()) {
			String ids = getNotificationsId(context, id);
			if (ids.isEmpty()) {
				ids = notificationId;
			} else {
				// Example: stored "5" plus notification 6 becomes "5,6".
				ids += "," + notificationId;
			}
			saveNotificationsId(context, id, ids);
		}
	}

	private static void deleteNotifications(Context context, String id) {
		// An unknown id reads as "", which splits into one empty string that is skipped below.
		String[] notificationIds = getNotificationsId(context, id).split(",");
		if (notificationIds.length > 0) {
			for (String s : notificationIds) {
				if (!s.isEmpty()) {
					NotificationManagerCompat.from(context).cancel(Integer.parseInt(s));
				}
			}
		}
		// Dropping the key after cancelling makes a repeated request do nothing.
		removeNotificationsFromPrefs(context, id);
	}

	private static String getNotificationsId(Context context, String id) {
		SharedPreferences prefs = getNotificationsPrefs(context);
		return prefs.getString(id, "");
	}

	private static void saveNotificationsId(Context context, String id, String ids) {
		SharedPreferences prefs = getNotificationsPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(id, ids);
		// apply writes to disk asynchronously.
		editor.apply();
	}

	private static void removeNotificationsFromPrefs(Context context, String id) {
		SharedPreferences prefs = getNotificationsPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(id);
		editor.apply();
	}

	private static SharedPreferences getNotificationsPrefs(Context context) {
		return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}
}
