/*
 * Holds at most one pending push notification in static state and forwards it to the JavaScript
 * side as an "onOpenPush" event. put replaces both the data and its postponed flag.
 * processImmediate handles only non-postponed data and processPostponed only postponed data, so
 * each notification is acted on by just one of the two. Processing does not clear the data, so
 * calling the matching process method again posts the event again until clearLastPushData runs.
 */
package com.midavel.android;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.plugin.BitrixMobile;

import org.json.JSONObject;

public class PushNotifications {

    private static JSONObject lastNotificationData = null;
    private static boolean lastNotificationIsPostponed = false;

    public static void put(
            final JSONObject notificationData,
            final boolean postpone)
    {
        if (notificationData == null) {
            throw new NullPointerException("notification");
        }

        // reset previous and set new
        lastNotificationData = notificationData;
        lastNotificationIsPostponed = postpone;
    }

    public static JSONObject getLastNotificationData() {
        return lastNotificationData;
    }

    public static void clearLastPushData() {
        // Only the data is reset; the postponed flag keeps its old value, which is harmless
        // because both process methods first require non-null data.
        lastNotificationData = null;
    }

    public static void processImmediate() {
        if (
                lastNotificationData != null
                        && !lastNotificationIsPostponed)
        {
            processLastNotificationData();
        }
    }

    public static void processPostponed() {
        if (
                lastNotificationData != null
                        && lastNotificationIsPostponed)
        {
            processLastNotificationData();
        }
    }

    private static void processLastNotificationData() {
        // sanity check
        if (lastNotificationData == null) {
            throw new NullPointerException("lastNotificationData");
        }

        // some notifications we should accept some we shouldn't
        boolean isAcceptable;
        // With app accounts enabled, a notification is delivered only if its target equals the
        // stored current account's push id; with them disabled, every notification is delivered.
        if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
            // optString yields a non-null string, so the equals call below cannot throw even when
            // the notification has no "target".
            final String lastNotificationTarget = lastNotificationData.optString("target");
            final UserAccount currentAccount = AccountStorage.fromPreferences();
            if (
                    currentAccount != null
                            && currentAccount.pushNotificationId != null
                            && lastNotificationTarget.equals(currentAccount.pushNotificationId)
                    ) {
                isAcceptable = true;
            } else {
                isAcceptable = false;
            }
        } else {
            isAcceptable = true;
        }

        // process
        if (isAcceptable) {
            notifyJs(lastNotificationData);
        }
    }

    private static void notifyJs(final JSONObject notificationData) {
        BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onOpenPush", notificationData.toString()));
    }
}
