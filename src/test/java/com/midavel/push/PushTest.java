/*
 * Sends push messages into the app's push service and checks which notifications appear and what
 * tapping them does to the pages. Setup starts the portal and stores the server, an account and
 * its push id in Pref before anything launches, so messages targeting push-ivanov belong to the
 * current account. The push helper builds the service with one intent per message, tapLatest takes
 * the pending intent of the newest notification, and sentOpenPush scans a page's scripts for the
 * onOpenPush event. The activity controller is kept in a field so teardown can take the activity
 * through pause, stop and destroy.
 */
package com.midavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.classes.JSPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;
import ru.lorvario.app.push.NotificationListener;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Start of the script that hands an opened push to a page; tests append the params and a
     * closing bracket to check the payload.
     */
    private static final String ON_OPEN_PUSH = "BX.onCustomEvent('onOpenPush', [";

    private Portal portal;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The portal runs and ivanov is the current account, with the push id his sign-in brought. */
    @Before public void signedIn() throws Exception {
        portal = Portal.start();
        Pref pref = new Pref(context);
        pref.setServer(new URL(portal.url()));
        pref.setUserName("ivanov");
        pref.setPassword("app-ivanov-5f2c");
        pref.setPushNotificationId("push-ivanov");
    }

    private ActivityController<MainActivity> app;

    /** The app ends as Android ends it, so nothing of this test's screens outlives it. */
    @After public void stop() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        portal.stop();
    }

    /** A GCM message reaching the app's push service. */
    private void push(String text, String messageParams) {
        Intent message = new Intent(context, NotificationListener.class).putExtra("from", "sender")
                .putExtra("contentTitle", "Chat").putExtra("contentText", text).putExtra("messageParams", messageParams);
        // startCommand with flags 0 and start id 1 delivers the intent the way Android does for a
        // started service.
        Robolectric.buildService(NotificationListener.class, message).create().startCommand(0, 1);
    }

    /** The intent that tapping the latest notification sends. */
    private Intent tapLatest() {
        Notification[] shown = shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
        // With no notification shown, the index is -1 and the array access throws.
        return shadowOf(shown[shown.length - 1].contentIntent).getSavedIntent();
    }

    private static boolean sentOpenPush(WebView page) {
        return AppRunner.scripts(page).stream().anyMatch(script -> script.contains(ON_OPEN_PUSH));
    }

    @Test public void pushToTheClosedAppShowsANotificationThatOpensTheAppAndHandsThePushToThePages() throws Exception {
        // a new process: no activity of the app runs (the field outlives earlier tests' activities)
        AppActivity.instance = null;
        // The first message has no cancel list; the second lists its own tag chat-5 and asks for
        // high priority.
        push("hello", "{\"id\": \"chat-5\", \"target\": \"push-ivanov\", \"authorName\": \"Anna\"}");
        String params = "{\"id\":\"chat-5\",\"target\":\"push-ivanov\",\"authorName\":\"Anna\",\"androidHighPriority\":true,\"notificationsToCancel\":[\"chat-5\"]}";
        push("again", params);

        // the second message replaced the first one of its tag
        assertEquals(1, notifications.getActiveNotifications().length);
        // A single active notification means the second message replaced the first.
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Chat", shadowOf(notification).getContentTitle());
        // The content text is the author name and the message joined by a colon.
        assertEquals("Anna: again", shadowOf(notification).getContentText());
        assertEquals("Anna: again", shadowOf(notification).getBigText());
        assertEquals(R.drawable.icon24, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);

        // The activity starts from the notification's intent, as a tap does while no activity
        // runs.
        app = Robolectric.buildActivity(MainActivity.class, tapLatest()).setup();
        MainActivity activity = app.get();
        AppRunner.awaitPage(activity);
        WebView left = activity.drawerController.getLeft().getWeb();
        // Nothing is sent before the left page reports that it finished loading.
        assertFalse(sentOpenPush(left));
        // the push waits for the left menu page to finish loading (the WebView engine reports it)
        shadowOf(left).getWebViewClient().onPageFinished(left, AppRunner.pageUrl(left));
        AppRunner.run(300);
        assertTrue(AppRunner.scripts(left).stream().anyMatch(script -> script.contains(ON_OPEN_PUSH + params + "]")));
        // The left page's context interface keeps the raw params for the page to read later.
        assertEquals(params, ((JSPlatform) shadowOf(left).getJavascriptInterface("BXMobileAppContext")).getLastNotification());
        // (the push token the page reads with getToken: ServicesApiTest)
    }

    @Test public void whileTheAppRunsOnlyAPushWithTextInTheBackgroundShowsAndOnlyTheCurrentAccountsOpens() {
        // Launched normally, so the app is running in front when the first push arrives.
        app = Robolectric.buildActivity(MainActivity.class, AppRunner.launcherIntent(MainActivity.class)).setup();
        WebView main = AppRunner.awaitPage(app.get());

        push("in front", "{\"target\": \"push-ivanov\"}");
        // A push that arrives while the activity is resumed shows no notification.
        assertEquals(0, notifications.getActiveNotifications().length);
        app.pause();
        push("", "{\"target\": \"push-ivanov\"}");
        // After pause, a push with empty text still shows nothing.
        assertEquals(0, notifications.getActiveNotifications().length);

        // another account's push is opened but not handed to the pages
        push("for Anna", "{\"target\": \"push-petrova\"}");
        // The other account's notification is tapped and the activity resumes with its intent, but
        // no onOpenPush reaches the page.
        app.newIntent(tapLatest()).resume();
        AppRunner.run(1000);
        assertFalse(sentOpenPush(main));

        app.pause();
        push("for Ivan", "{\"target\": \"push-ivanov\"}");
        // The current account's push, tapped the same way, does reach the page.
        app.newIntent(tapLatest()).resume();
        AppRunner.run(1000);
        assertTrue(sentOpenPush(main));
    }
}
