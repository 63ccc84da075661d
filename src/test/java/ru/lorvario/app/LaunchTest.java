package ru.lorvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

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
        assertEquals(portal.url(), portal.statistics().get(0).get("DOMAIN"));
    }
}
