package ru.lorvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.midavel.android.offline.OfflineManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    private Portal portal;

    @Before public void startPortal() throws Exception {
        portal = Portal.start();
        // every test is a new app process: the offline manager of an earlier test's activity goes
        ReflectionHelpers.setStaticField(OfflineManager.class, "uniqueInstance", null);
    }

    @After public void stopPortal() {
        portal.stop();
    }

    /**
     * Starts MainActivity from its launcher intent with no network; the launch mode is set on the
     * activity's config once the shell has made it, before the delayed start-up block reads it.
     */
    private static MainActivity startWithoutNetwork(String launchMode) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppRunner.launcherIntent(MainActivity.class)).setup().get();
        assertFalse(activity.isNetworkAvailable());
        for (int i = 0; activity.getAppConfig() == null && i < 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.getAppConfig().offline.launchMode = launchMode;
        return activity;
    }

    @Test public void firstStartWithoutNetworkOpensTheOfflinePagesOfTheBundledMap() throws Exception {
        MainActivity activity = startWithoutNetwork("offline_only");

        assertEquals(portal.url() + "/__bxoffline__/index.html", AppRunner.pageUrl(AppRunner.awaitPage(activity)));
        assertEquals(portal.url() + "/__bxoffline__/left.html", AppRunner.pageUrl(activity.drawerController.getLeft().getWeb()));
        // the map came from the bundled resource, not from the portal
        JSONObject stored = new JSONObject(OfflineManager.getInstance(activity).getAppmap(activity.mPref.getServer()));
        assertEquals("/mobile/index.php", stored.getString("main"));
        assertFalse(stored.has("settings"));
        assertNull(portal.lastRequest("/mobile/"));
    }

    @Test public void offlineFilesFetchedOnlineServeTheNextStartWithoutNetwork() throws Exception {
        MainActivity online = AppRunner.launchMain();
        // the portal's app settings bring a new change mark with the offline file list
        online.reloadAppConfig(null);
        File production = OfflineManager.getProductionDir();
        File temp = new File(production.getParentFile(), "temp");
        String page = new String(Files.readAllBytes(Paths.get("stubs/portal/data/offline/index.html")), StandardCharsets.UTF_8);
        assertTrue(AppRunner.runUntil(() -> readOrEmpty(new File(temp, "index.html")).equals(page)
                && new File(temp, "left.html").length() > 0 && new File(temp, "right.html").length() > 0, 10000));
        assertEquals("portal-2024-1", OfflineManager.getInstance(online).getChangeMark(online.mPref.getServer()));

        // the next start moves them to production and, in mixed mode without network, shows them
        MainActivity offline = startWithoutNetwork("mixed");
        WebView main = AppRunner.awaitPage(offline);
        assertEquals(0, temp.list().length);
        String url = AppRunner.pageUrl(main);
        assertEquals(portal.url() + "/__bxoffline__/index.html", url);
        WebResourceResponse response = shadowOf(main).getWebViewClient().shouldInterceptRequest(main, url);
        assertEquals("text/html", response.getMimeType());
        assertEquals(page, IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
    }

    @Test public void onlineOnlyWithoutNetworkShowsTheConnectionError() {
        MainActivity activity = startWithoutNetwork("online_only");

        assertTrue(AppRunner.runUntil(() -> AppRunner.shownDialog() != null, 5000));
        assertEquals(activity.getString(R.string.close_app), shadowOf((AlertDialog) AppRunner.shownDialog()).getMessage());
        assertNull(portal.lastRequest("/mobile/"));
    }

    private static String readOrEmpty(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
