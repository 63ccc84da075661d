/*
 * Robolectric tests of the app's offline start: launching with no active network, downloading a
 * portal's offline files into a temp directory, and moving them into production on the next start.
 * OfflineManager is a process-wide singleton, so each test clears its uniqueInstance static field
 * before a launch to act as a new process. The temp and production directories sit side by side
 * under one parent. Expected contents are read from stubs/portal/data, relative to the working
 * directory.
 */
package ru.lorvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.midavel.android.offline.OfflineManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Portal portal;

    /**
     * Only the second and third tests start a portal; the others leave the field null.
     */
    @After public void stopPortal() {
        if (portal != null) {
            portal.stop();
        }
    }

    /** Starts MainActivity from its launcher intent with no network (and no portal to reach). */
    private static MainActivity startWithoutNetwork() {
        // every start is a new app process: the offline manager of an earlier activity goes
        ReflectionHelpers.setStaticField(OfflineManager.class, "uniqueInstance", null);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app must see itself offline; the assertFalse below makes
        // sure it did, so a test cannot pass while online.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = AppRunner.launch(MainActivity.class, 0);
        assertFalse(activity.isNetworkAvailable());
        return activity;
    }

    @Test public void firstStartWithoutNetworkOpensTheOfflinePagesOfTheBundledMap() throws Exception {
        MainActivity activity = startWithoutNetwork();

        WebView main = AppRunner.awaitPage(activity);
        String server = activity.mPref.getServer().toString();
        // The offline pages keep the server's own address under /__bxoffline__/, so they load only
        // because the web view client answers their requests, as the second test checks.
        assertEquals(server + "/__bxoffline__/index.html", AppRunner.pageUrl(main));
        assertEquals(server + "/__bxoffline__/left.html", AppRunner.pageUrl(activity.drawerController.getLeft().getWeb()));
        // the map came from the bundled resource
        JSONObject stored = new JSONObject(OfflineManager.getInstance(activity).getAppmap(activity.mPref.getServer()));
        assertEquals("/mobile/index.php", stored.getString("main"));
        // The stored map is keyed by server. The bundled one has a main page and no settings
        // entry, which tells it apart from a map a portal sent.
        assertFalse(stored.has("settings"));
    }

    @Test public void aStartAppliesThePortalSettingsAndItsOfflineFilesServeTheNextStartWithoutNetwork() throws Exception {
        portal = Portal.start();
        ReflectionHelpers.setStaticField(OfflineManager.class, "uniqueInstance", null);
        MainActivity online = AppRunner.launchMain();
        // the change mark and the file list come only from the portal's settings.json
        assertTrue(AppRunner.runUntil(() -> "portal-2024-1".equals(online.getAppConfig().offline.changeMark), 10000));
        File production = OfflineManager.getProductionDir();
        File temp = new File(production.getParentFile(), "temp");
        String page = new String(Files.readAllBytes(Paths.get("stubs/portal/data/offline/index.html")), StandardCharsets.UTF_8);
        // The poll waits until index.html in temp matches the portal's copy and the other two
        // files are non-empty. readOrEmpty keeps it polling while the file is still missing.
        assertTrue(AppRunner.runUntil(() -> readOrEmpty(new File(temp, "index.html")).equals(page)
                && new File(temp, "left.html").length() > 0 && new File(temp, "right.html").length() > 0, 10000));
        assertEquals("portal-2024-1", OfflineManager.getInstance(online).getChangeMark(online.mPref.getServer()));
        portal.stop();
        // Clearing the field stops @After from stopping the portal a second time; the next start
        // then has no portal to reach.
        portal = null;

        // the next start moves them to production and, without network, shows them
        MainActivity offline = startWithoutNetwork();
        WebView main = AppRunner.awaitPage(offline);
        // An empty temp directory shows the files were moved, not copied.
        assertEquals(0, temp.list().length);
        String url = AppRunner.pageUrl(main);
        assertEquals(offline.mPref.getServer() + "/__bxoffline__/index.html", url);
        // Robolectric's WebView loads nothing, so the test calls the client's
        // shouldInterceptRequest itself with the page URL to see what the page would be given.
        WebResourceResponse response = shadowOf(main).getWebViewClient().shouldInterceptRequest(main, url);
        assertEquals("text/html", response.getMimeType());
        assertEquals(page, IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
    }

    @Test public void aFileThatFailsToDownloadKeepsTheWholeSetOutOfTheNextStart() throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get("stubs/portal/data/settings.json")), StandardCharsets.UTF_8);
        // Adds a missing.html entry at the start of file_list, pointing to a path the portal has
        // no file for.
        portal = AppRunner.startPortal(folder.getRoot(), "settings.json",
                settings.replace("\"file_list\": {", "\"file_list\": {\n      \"missing.html\": \"#SERVER#/mobile/offline/missing.html\","));
        ReflectionHelpers.setStaticField(OfflineManager.class, "uniqueInstance", null);
        MainActivity online = AppRunner.launchMain();
        assertTrue(AppRunner.runUntil(() -> "portal-2024-1".equals(online.getAppConfig().offline.changeMark), 10000));
        File production = OfflineManager.getProductionDir();
        File temp = new File(production.getParentFile(), "temp");
        // the portal has no missing.html: the portal's mark is dropped, the others still download
        assertTrue(AppRunner.runUntil(() -> "default_bitrix".equals(OfflineManager.getInstance(online).getChangeMark(online.mPref.getServer()))
                && new File(temp, "index.html").length() > 0 && new File(temp, "left.html").length() > 0
                && new File(temp, "right.html").length() > 0, 10000));
        // The extra 500 ms gives a late write of missing.html time to show up before the next
        // check.
        AppRunner.run(500);
        assertFalse(new File(temp, "missing.html").exists());
        portal.stop();
        portal = null;

        // the next start moves none of them to production
        startWithoutNetwork();
        AppRunner.run(1000);
        assertEquals(0, temp.list().length);
        // Both directories are empty: the incomplete set was neither promoted nor left in temp.
        assertEquals(0, production.list().length);
    }

    @Test public void aPortalThatCantBeReachedShowsTheConnectionError() {
        // No portal is started and the network is left as it is, so the server cannot be reached.
        MainActivity activity = AppRunner.launch(MainActivity.class, 0);

        assertTrue(AppRunner.runUntil(() -> AppRunner.shownDialog() != null, 5000));
        assertEquals(activity.getString(R.string.close_app), shadowOf((AlertDialog) AppRunner.shownDialog()).getMessage());
    }

    /**
     * Returns an empty string on any IOException, including a file that does not exist yet.
     */
    private static String readOrEmpty(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
