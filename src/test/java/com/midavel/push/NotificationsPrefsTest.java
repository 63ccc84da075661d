/*
 * Checks that a push's notificationsToCancel list cancels every notification id recorded under
 * each listed tag and then forgets those ids. Ids 17 and 18 are recorded under chat and 19 under
 * an empty tag, so cancelling chat and an unknown tag leaves only 19. Posting 17 again and
 * repeating the list leaves two notifications active, which shows the chat ids were removed from
 * the stored record.
 */
package com.midavel.push;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPrefsTest {

    @Test public void cancelListRemovesEveryNotificationOfATagOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[] {17, 18, 19}) {
            manager.notify(id, new Notification());
        }
        NotificationsPrefs.appendNotificationId(context, "chat", "17");
        NotificationsPrefs.appendNotificationId(context, "chat", "18");
        NotificationsPrefs.appendNotificationId(context, "", "19");

        // A tag with no recorded ids is passed over without error.
        JSONObject push = new JSONObject("{\"notificationsToCancel\":[\"chat\",\"unknown\"]}");
        NotificationsPrefs.checkRemovedNotifications(context, push);
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(19, manager.getActiveNotifications()[0].getId());

        // the tag's ids are gone: a repeated cancel list changes nothing
        manager.notify(17, new Notification());
        NotificationsPrefs.checkRemovedNotifications(context, push);
        assertEquals(2, manager.getActiveNotifications().length);
    }
}
