/*
 * Robolectric tests of the account list: each test builds stored accounts or saved portal
 * addresses, starts MainActivity through launch(), and checks the list rows, the stored
 * preferences and what a tap or a back press does next. Robolectric runs all tests in one JVM, so
 * the static state the app keeps across activities is reset before each test and in launch(), as a
 * fresh process would have it. Switching to another stored account ends in a process kill and
 * System.exit. exitsWithin() catches the exit with a security manager, so the test can go on to
 * check what was sent and saved.
 */
package com.midavel.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.fragments.TopmostFragments;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Holds the files startPortal serves for the portal-address test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by every test before it launches; stop() stops it unconditionally.
     */
    private Portal portal;
    /**
     * Null until launch(), so stop() only ends an activity that was built.
     */
    private ActivityController<MainActivity> app;

    /** Each test is a new process: no list of an earlier test's activity is kept or listens to the storage. */
    @Before public void newProcess() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(TopmostFragments.class, "instances")).clear();
        AccountStorage.setDataSetObserver(null);
    }

    /** The app ends as Android ends it, so nothing of this test's screens outlives it. */
    @After public void stop() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        portal.stop();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible, with
        // the launcher intent a home-screen start would send.
        app = Robolectric.buildActivity(MainActivity.class, AppRunner.launcherIntent(MainActivity.class)).setup();
        // a new process: these keep the activity of their first use, in this JVM maybe an earlier test's
        ReflectionHelpers.setStaticField(AccountJoystick.class, "activity", app.get());
        ReflectionHelpers.setStaticField(BitrixMobileAuthForm.class, "activity", app.get());
        return app.get();
    }

    /** Stored accounts ivanov (the current one, signed in before) and smirnov, then the app started. */
    private MainActivity startWithTwoAccounts() throws Exception {
        portal = Portal.start();
        URL server = new URL(portal.url());
        // The storage is initialised before accounts are added to it.
        AccountStorage.init(RuntimeEnvironment.getApplication());
        AccountStorage.addOrUpdate(new UserAccount(server, "ivanov", "app-ivanov-5f2c"));
        AccountStorage.addOrUpdate(new UserAccount(server, "smirnov", "smirnov-pass"));
        // Pref holds the signed-in credentials; matching those of the first stored account makes
        // that account current.
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setUserName("ivanov");
        pref.setPassword("app-ivanov-5f2c");

        MainActivity activity = launch();
        AppRunner.awaitPage(activity);
        return activity;
    }

    private static boolean showsMainPageOf(MainActivity activity, Portal portal) {
        // True only when a page is open and its web view shows the given portal's
        // /mobile/index.php.
        return activity.getNavigator().getCurrentPage() != null
                && (portal.url() + "/mobile/index.php").equals(AppRunner.pageUrl(AppRunner.web(activity.getNavigator().getCurrentPage())));
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, so it reflects the adapter's data at the time
        // of the call.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int checkmark(View row) {
        // The drawable resource id the check-mark image was created from, so rows can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.checkmarkImage)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the looper; true when the app called System.exit (the last step of Utils.restartTheApp). */
    private static boolean exitsWithin(long millis) {
        // Every permission is allowed except exit, which throws instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}

            @Override public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            AppRunner.run(millis);
            return false;
        } catch (SecurityException e) {
            // Any other SecurityException raised while the looper runs counts as no exit.
            return "exit".equals(e.getMessage());
        } finally {
            // Cleared in every case, so the security manager never outlives this call.
            System.setSecurityManager(null);
        }
    }

    @Test public void accountListMarksTheCurrentAccountAndTappingAnotherSignsInAndRestartsTheApp() throws Exception {
        MainActivity activity = startWithTwoAccounts();
        // ivanov on a portal at another name of the same address is another account
        AccountStorage.addOrUpdate(new UserAccount(new URL("http://127.0.0.1:8791"), "ivanov", "ivanov-pass"));
        // showAuthForm opens the account list over the current page.
        AppRunner.exec(AppRunner.web(activity.getNavigator().getCurrentPage()), "BitrixMobile", "showAuthForm", null, "{}");

        ListView list = activity.findViewById(R.id.accountList);
        // Rows keep the order in which the accounts were stored.
        assertEquals(3, list.getCount());
        assertEquals("ivanov", text(row(list, 0), R.id.login));
        // The server column shows host and port without the scheme, and the portal's URL names
        // localhost.
        assertEquals("localhost:8791", text(row(list, 0), R.id.server));
        assertEquals("127.0.0.1:8791", text(row(list, 2), R.id.server));
        // Only the current account carries the gray check mark.
        assertEquals(R.drawable.menu_icon_check_gray, checkmark(row(list, 0)));
        assertEquals(R.drawable.menu_icon_check_empty, checkmark(row(list, 1)));
        assertEquals(R.drawable.menu_icon_check_empty, checkmark(row(list, 2)));

        list.performItemClick(row(list, 1), 1, 1);
        // Waits up to 10 s of looper time for the sign-in and restart to reach System.exit.
        assertTrue(exitsWithin(10000));
        // The sign-in is a POST to /mobile/ with the tapped account's credentials in Basic auth.
        Portal.Request login = portal.lastRequest("/mobile/");
        assertEquals("POST", login.method);
        assertEquals("Basic c21pcm5vdjpzbWlybm92LXBhc3M=", login.headers.getFirst("Authorization")); // smirnov:smirnov-pass
        assertEquals("smirnov", activity.mPref.getUserName());
        // The restart kills the process and schedules an alarm whose intent opens MainActivity
        // again.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test public void removingAccountsInEditModeClearsTheSessionOfTheCurrentOneAndTheLastLetsBackLeave() throws Exception {
        MainActivity activity = startWithTwoAccounts();
        // logOut leaves the account list on screen.
        AppRunner.exec(AppRunner.web(activity.getNavigator().getCurrentPage()), "BitrixMobile", "logOut", null, "{}");
        ListView list = activity.findViewById(R.id.accountList);
        // Edit mode swaps each row's check mark for a remove button.
        activity.<android.widget.ToggleButton>findViewById(R.id.editAccountsButton).setChecked(true);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.removeButton).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.checkmarkImage).getVisibility());

        // the current account: the session goes and back no longer returns to the app
        row(list, 0).findViewById(R.id.removeButton).performClick();
        // Lets the removal and the list refresh run.
        AppRunner.run(200);
        assertEquals(1, list.getCount());
        assertEquals("smirnov", text(row(list, 0), R.id.login));
        // Removing the current account clears the server and user name stored in Pref.
        assertNull(activity.mPref.getServer());
        assertEquals("", activity.mPref.getUserName());
        assertTrue(AccountStorage.currentAccountWasDeleted());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back is taken, but the account list keeps showing and the app stays in front.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(TopmostFragments.isShowing(Bitrix24AccountsFragment.class));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // the last one: the placeholder shows, the empty list is saved, and back leaves the app
        row(list, 0).findViewById(R.id.removeButton).performClick();
        AppRunner.run(200);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accountsDummy).getVisibility());
        // Reading the storage again from the context shows that the removal reached saved data.
        AccountStorage.init(activity);
        assertTrue(AccountStorage.isEmpty());
        // Now back moves the task to the background.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void portalAddressModeLoadsATypedPortalAndSwitchesToAnotherSavedOne() throws Exception {
        // the app's own address has no mobile app; two portals elsewhere, one saved in an earlier session
        portal = AppRunner.startPortal(folder.getRoot(), "appmap.json", "{\"status\": \"mobile_not_found\"}");
        Portal typed = Portal.start(0), saved = Portal.start(0);
        // Saved before launch, so the list holds it as an earlier session left it.
        BitrixMobileAccounts.saveAccount(RuntimeEnvironment.getApplication(), saved.url());
        try {
            MainActivity activity = launch();
            // Waits until the address form is on screen.
            assertTrue(AppRunner.runUntil(() -> activity.findViewById(R.id.server) != null, 10000));
            EditText server = activity.findViewById(R.id.server);
            // The form starts with the app's own portal address.
            assertEquals(portal.url(), server.getText().toString());

            server.setText(typed.url());
            activity.findViewById(R.id.buttonSave).performClick();
            assertTrue(AppRunner.runUntil(() -> showsMainPageOf(activity, typed), 10000));
            // The typed portal is added after the saved one.
            assertEquals(Arrays.asList(saved.url(), typed.url()), BitrixMobileAccounts.getArrayAccounts(activity));
            assertTrue(activity.findViewById(R.id.joystick).isShown());

            activity.findViewById(R.id.openAccountList).performClick();
            AppRunner.run(500);
            ListView list = activity.findViewById(R.id.accountList);
            assertEquals(2, list.getCount());
            assertEquals(saved.url().substring("http://".length()), text(row(list, 0), R.id.server));
            assertEquals(R.drawable.menu_icon_check_empty, checkmark(row(list, 0)));
            assertEquals(R.drawable.menu_icon_check_gray, checkmark(row(list, 1)));

            // Tapping the saved portal loads its main page and records it as the last successful
            // address.
            list.performItemClick(row(list, 0), 0, 0);
            assertTrue(AppRunner.runUntil(() -> showsMainPageOf(activity, saved), 10000));
            assertEquals(saved.url(), activity.mPref.getLastSuccessUrl());

            // update: the app map of the last portal is fetched again and the app rebuilt from it
            Portal.Request before = saved.lastRequest("/mobile/"), typedBefore = typed.lastRequest("/mobile/");
            // The current page is kept so the wait below can tell a rebuilt page from the old one.
            Object page = activity.getNavigator().getCurrentPage();
            activity.findViewById(R.id.updateAccount).performClick();
            assertTrue(AppRunner.runUntil(() -> showsMainPageOf(activity, saved) && activity.getNavigator().getCurrentPage() != page, 10000));
            // A new request reached the saved portal, while the typed one got none.
            assertTrue(saved.lastRequest("/mobile/") != before);
            assertEquals(typedBefore, typed.lastRequest("/mobile/"));
        } finally {
            typed.stop();
            saved.stop();
        }
    }
}
