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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Portal portal;

    @Before public void startPortal() throws Exception {
        portal = Portal.start();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void launchLoadsTheAppMapAndShowsTheMainPageWithBothMenus() {
        MainActivity activity = AppRunner.launch(MainActivity.class, 0);
        assertTrue(AppRunner.runUntil(() -> activity.getNavigator() != null && activity.getNavigator().getCurrentPage() != null, 10000));

        WebView main = ((WebViewFragment) activity.getNavigator().getCurrentPage().getFragment()).getWeb();
        assertEquals(portal.url() + "/mobile/index.php", AppRunner.pageUrl(main));
        WebViewFragment left = activity.drawerController.getLeft();
        assertEquals(portal.url() + "/mobile/left.php", AppRunner.pageUrl(left.getWeb()));
        WebViewFragment right = (WebViewFragment) activity.drawerController.getFragments().getForType(Fragments.ItemType.RIGHT).get(0);
        assertEquals(portal.url() + "/mobile/right.php", AppRunner.pageUrl(right.getWeb()));

        // the map is kept for an offline start and the statistics went out
        assertNotNull(activity.mPref.getSiteMap(activity.mPref.getServer()));
        assertTrue(AppRunner.runUntil(() -> !portal.statistics().isEmpty(), 5000));
        java.util.Map<String, String> statistics = portal.statistics().get(0);
        assertEquals(portal.url(), statistics.get("DOMAIN"));
        assertEquals("Android/" + android.os.Build.MODEL + "/NORMAL", statistics.get("MOBILE_DEVICE"));
        assertEquals("1.0", statistics.get("MOBILE_APP_VERSION"));
    }

    @Test public void aMapThePortalRejectsShowsTheInvalidDataMessageAndTheServerForm() throws Exception {
        // the portal answers the checkout with "mobile_not_found" (a copy of its data with that status)
        Path data = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(Paths.get("stubs/portal/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(Paths.get("stubs/portal/data").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Files.write(data.resolve("appmap.json"), "{\"status\": \"mobile_not_found\"}".getBytes("UTF-8"));
        portal.stop();
        System.setProperty("portal.data", data.toString());
        try {
            portal = Portal.start();
        } finally {
            System.clearProperty("portal.data");
        }

        MainActivity activity = AppRunner.launch(MainActivity.class, 0);
        assertTrue(AppRunner.runUntil(() -> ShadowDialog.getShownDialogs().size() >= 2, 10000));

        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.close_app)));
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.errorInvalidDataFromServer)));
        EditText server = activity.rootView.findViewById(R.id.server);
        assertTrue(server.isShown());
        assertEquals(portal.url(), server.getText().toString());
        assertTrue(activity.getNavigator().isEmpty());
        assertNull(activity.mPref.getSiteMap(activity.mPref.getServer()));
    }
}
