/*
 * Exercises the native actions a page can call for info, the push token, requests, documents,
 * periodic sending, barcode scanning and sign-out, sending each one through the script bridge as a
 * page would. Every test gets a fresh stub portal and a launched main activity from launch, and
 * stopPortal stops that portal afterwards. Results are checked where they surface: scripts the app
 * evaluates in the web view, services and activities Robolectric records as started, scheduled
 * alarms, and requests the portal received. A test that counts the scripts before a call can then
 * look only at what that call produced.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.push.BXGCMIntentService;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** Group 7 of the page API: info, push token, requests, documents, periodic sending, barcode scanning, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class ServicesApiTest {
    private Portal portal;
    private MainActivity activity;
    private WebView web;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = AppRunner.launchMain();
        // The web view of the page shown at start-up; every action in this class is sent through
        // it and answers arrive in it.
        web = AppRunner.web(activity.getNavigator().getCurrentPage());
    }

    @After public void stopPortal() {
        portal.stop();
    }

    /**
     * Always uses callback id "c". The cast passes params as the variadic array itself, so each
     * string becomes its own argument rather than one array argument.
     */
    private void call(String action, String... params) {
        AppRunner.exec(web, "BitrixMobile", action, "c", (Object[]) params);
    }

    @Test public void getInfoSetsTheLanguageAndLocalizesThePage() {
        // Scripts evaluated during start-up are skipped, so the assertion sees only what getInfo
        // produced, in order.
        int from = AppRunner.scripts(web).size();
        call("getInfo");
        assertEquals(List.of("appLang = 'en';", "var authStatus = 'after_logout'", "Localize();"), AppRunner.scripts(web, from));
    }

    @Test public void getTokenAnswersWithThePushTokenOnceTheTokenServiceStoredIt() {
        // no token yet: no answer
        int from = AppRunner.scripts(web).size();
        // The push token service has not run yet, so no token is stored and getToken evaluates
        // nothing.
        call("getToken", "{\"callback\":\"51\"}");
        assertEquals(List.of(), AppRunner.scripts(web, from));

        // the token service the start-up asked for
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BXGCMIntentService.class.getName(), started.getComponent().getClassName());
        // Running the queued intent by hand makes the service store the token under the "token"
        // key of the default preferences.
        Robolectric.buildIntentService(BXGCMIntentService.class, started).handleIntent();
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null);
        assertNotNull(token);

        call("getToken", "{\"callback\":\"51\"}");
        // The value of from still marks the point before the first call, so this checks both calls
        // together: the first added nothing, the second exactly one callback with the numeric id
        // 51 and the stored token.
        assertEquals(List.of("window.app.CallBackExecute(51,\"" + token + "\");"), AppRunner.scripts(web, from));
    }

    @Test public void asyncRequestSendsAGetToThePortal() {
        call("asyncRequest", "{\"url\":\"/mobile/index.php?visit=42\"}");
        // The request is sent asynchronously, so the test polls for up to 10 seconds until the
        // portal has recorded one with the expected query.
        assertTrue(AppRunner.runUntil(() -> portal.lastRequest("/mobile/index.php") != null
                && "visit=42".equals(portal.lastRequest("/mobile/index.php").uri.getQuery()), 10000));
        assertEquals("GET", portal.lastRequest("/mobile/index.php").method);
    }

    /** The ACTION_VIEW the activity starts next, once a download is done. */
    static Intent nextViewer(Activity activity) {
        // The download runs off the main thread, so the test waits up to 10 s for a started
        // activity, then takes it off the queue so the next call to nextViewer sees the following
        // one.
        assertTrue(AppRunner.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    /** The file as the viewer reads it: through the app's content URI, with the read grant. */
    static byte[] viewedBytes(Activity activity, Intent view) throws IOException {
        // The viewer gets no direct file access, so the grant flag must be set; the bytes are then
        // read through the content resolver, the way another app would read them.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test public void openDocumentDownloadsTheFileAndOpensAViewer() throws Exception {
        call("openDocument", "{\"url\":\"/mobile/files/report.pdf\"}");
        Intent view = nextViewer(activity);
        assertEquals("application/pdf", view.getType());
        assertEquals("report.pdf", view.getData().getLastPathSegment());
        // The downloaded bytes must match the stub portal's file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portal/data/files/report.pdf")),
                viewedBytes(activity, view));

        // the name (and so the type) comes from filename, else a filename query parameter
        call("openDocument", "{\"url\":\"/mobile/files/team.png\",\"filename\":\"photo.png\"}");
        assertEquals("photo.png", nextViewer(activity).getData().getLastPathSegment());
        // The query parameter here is named FileName; the name it carries, not the path's last
        // segment, decides both the URI's last segment and the text/plain type.
        call("openDocument", "{\"url\":\"/mobile/files/welcome.txt?FileName=readme.txt\"}");
        view = nextViewer(activity);
        assertEquals("readme.txt", view.getData().getLastPathSegment());
        assertEquals("text/plain", view.getType());
    }

    @Test public void sendServiceRepeatsAPostOfTheDataUntilStopped() {
        // The data field is JSON text inside the JSON argument, hence the double escaping; period
        // becomes the repeating alarm's interval in milliseconds.
        call("startSendService", "{\"period\":60000,\"url\":\"" + portal.url() + "/mobile/gps.php\",\"data\":\"{\\\"lat\\\":\\\"55.75\\\", \\\"lng\\\":\\\"37.61\\\"}\"}");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);

        // what the alarm starts
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SendPeriodicDataService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not fire the alarm, so the test starts the service from the alarm's
        // saved intent itself, which posts the data once.
        Robolectric.buildService(SendPeriodicDataService.class, service).create().startCommand(0, 1);
        // The post is asynchronous; periodicData collects each received body as a map, in arrival
        // order.
        assertTrue(AppRunner.runUntil(() -> !portal.periodicData().isEmpty(), 10000));
        assertEquals(Map.of("lat", "55.75", "lng", "37.61"), portal.periodicData().get(0));

        // started again with other data: the alarm posts the new data
        call("startSendService", "{\"period\":120000,\"url\":\"" + portal.url() + "/mobile/gps.php\",\"data\":\"{\\\"lat\\\":\\\"59.93\\\"}\"}");
        // A new start replaces the schedule: the next alarm carries the new 120000 ms interval,
        // and its intent posts the new data as the second entry.
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(120000, alarm.interval);
        Robolectric.buildService(SendPeriodicDataService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        assertTrue(AppRunner.runUntil(() -> portal.periodicData().size() == 2, 10000));
        assertEquals(Map.of("lat", "59.93"), portal.periodicData().get(1));

        call("stopSendService", "{}");
        // Stopping cancels the alarm, so none stays scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Runs the scanner the page started, as Android would, and hands its result back. */
    private void scan(Barcode barcode) {
        // Takes the activity the page's call started for a result and checks that it is the
        // barcode capture activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // With null no detection is queued, so the scanner finishes without a code; otherwise the
        // detection is queued before the scanner is built, so it is already there during setup.
        if (barcode != null) {
            BarcodeDetector.deliverDetection(barcode);
        }
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        assertTrue(scanner.isFinishing());
        // Gives the scanner's result code and intent back to the main activity as Android would,
        // then runs the looper for 300 ms so the page callback gets evaluated.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppRunner.run(300);
    }

    @Test public void barCodeScannerReturnsTheScannedCodeToThePage() {
        int from = AppRunner.scripts(web).size();
        // without the camera permission the scan comes back cancelled
        call("openBarCodeScanner", "{\"callback\":\"52\"}");
        scan(null);
        // Only after the camera permission is granted does the second scan return a code.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("openBarCodeScanner", "{\"callback\":\"52\"}");
        scan(new Barcode(Barcode.QR_CODE, "https://example.test/join?id=7"));

        // The cancelled answer has empty format and text with canceled '1'. The other names
        // QR_CODE and has its slashes escaped as \/ by the JSON encoding. Here the callback id is
        // quoted as a string, unlike getToken's bare 51.
        assertEquals(List.of("window.app.CallBackExecute('52',{format: \"\", text: \"\", canceled: '1'});",
                "window.app.CallBackExecute('52',{format: \"QR_CODE\", text: \"https:\\/\\/example.test\\/join?id=7\", canceled: '0'});"),
                AppRunner.scripts(web, from));
    }

    @Test public void logOutShowsTheAccountListOverEverything() {
        DrawerLayout drawers = activity.getDrawerLayout();
        // Before sign-out the start drawer is unlocked; afterwards it is locked closed and the
        // action bar is hidden, so the user can reach only the account list.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(GravityCompat.START));
        call("logOut");
        // Sign-out changes fragments through posted work, so the looper runs for a second before
        // the checks.
        AppRunner.run(1000);
        assertTrue(TopmostFragments.isShowing(Bitrix24AccountsFragment.class));
        View accounts = activity.getSupportFragmentManager().findFragmentById(activity.rootView.getId()).getView();
        // The fragment in the root container is the account list, and its view sits directly
        // inside rootView, above the rest of the layout.
        assertSame(activity.rootView, accounts.getParent());
        assertTrue(AppRunner.describe(accounts).contains("text: Accounts\n"));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(GravityCompat.START));
    }
}
