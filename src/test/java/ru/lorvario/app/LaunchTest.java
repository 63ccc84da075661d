/*
 * Robolectric tests of MainActivity's start-up against a local Portal server: a normal launch, a
 * launch whose app map the portal rejects, and an activity torn down right after setup. A test
 * that needs a portal stores it in the portal field, so the @After method stops it even when an
 * assertion fails. A test that needs a particular answer starts the portal through
 * AppRunner.startPortal, naming one data file and the content the portal should serve for it.
 */
package ru.lorvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Holds the data files passed to AppRunner.startPortal; JUnit creates it before each test and
     * deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Portal portal;

    @After public void stopPortal() {
        // The null check is needed because anAppLeftBeforeItsStartUpRanEndsCleanly never starts a
        // portal.
        if (portal != null) {
            portal.stop();
        }
    }

    @Test public void launchLoadsTheAppMapAndShowsTheMainPageWithBothMenus() throws Exception {
        portal = Portal.start();
        MainActivity activity = AppRunner.launchMain();
        WebView main = AppRunner.web(activity.getNavigator().getCurrentPage());
        assertEquals(portal.url() + "/mobile/index.php", AppRunner.pageUrl(main));
        WebViewFragment left = activity.drawerController.getLeft();
        assertEquals(portal.url() + "/mobile/left.php", AppRunner.pageUrl(left.getWeb()));
        // The right drawer has no getter, so the test takes the first RIGHT fragment; the cast
        // assumes that fragment is a WebViewFragment.
        WebViewFragment right = (WebViewFragment) activity.drawerController.getFragments().getForType(Fragments.ItemType.RIGHT).get(0);
        assertEquals(portal.url() + "/mobile/right.php", AppRunner.pageUrl(right.getWeb()));

        // the map is kept for an offline start and the statistics went out
        assertNotNull(activity.mPref.getSiteMap(activity.mPref.getServer()));
        // The statistics arrive asynchronously, so the test polls for up to 5000 ms and then
        // checks only the first report.
        assertTrue(AppRunner.runUntil(() -> !portal.statistics().isEmpty(), 5000));
        java.util.Map<String, String> statistics = portal.statistics().get(0);
        assertEquals(portal.url(), statistics.get("DOMAIN"));
        // The expected value is built from Build.MODEL as Robolectric reports it, in the form
        // Android/<model>/NORMAL.
        assertEquals("Android/" + android.os.Build.MODEL + "/NORMAL", statistics.get("MOBILE_DEVICE"));
        assertEquals("1.0", statistics.get("MOBILE_APP_VERSION"));
    }

    @Test public void aMapThePortalRejectsShowsTheInvalidDataMessageAndTheServerForm() throws Exception {
        // the portal answers the checkout with "mobile_not_found" (a copy of its data with that status)
        portal = AppRunner.startPortal(folder.getRoot(), "appmap.json", "{\"status\": \"mobile_not_found\"}");

        MainActivity activity = AppRunner.launch(MainActivity.class, 0);
        // Both expected messages must be shown, so the test waits for at least two dialogs for up
        // to 10000 ms.
        assertTrue(AppRunner.runUntil(() -> ShadowDialog.getShownDialogs().size() >= 2, 10000));

        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The cast assumes every shown dialog is an AlertDialog; String.valueOf turns a
            // missing message into "null".
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.close_app)));
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.errorInvalidDataFromServer)));
        EditText server = activity.rootView.findViewById(R.id.server);
        assertTrue(server.isShown());
        assertEquals(portal.url(), server.getText().toString());
        // Nothing was navigated to, and the rejected map was not stored for an offline start.
        assertTrue(activity.getNavigator().isEmpty());
        assertNull(activity.mPref.getSiteMap(activity.mPref.getServer()));
    }

    @Test public void anAppLeftBeforeItsStartUpRanEndsCleanly() {
        // setup drives the activity through create, start and resume; it is then torn down at
        // once, with no waiting and no portal running.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, AppRunner.launcherIntent(MainActivity.class)).setup();
        app.pause().stop().destroy();
        assertTrue(app.get().isDestroyed());
    }
}
