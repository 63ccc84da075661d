/*
 * Exercises how the app's web pages react to links, resource requests, a lost network and an
 * expired session. The platform's callbacks are called directly on the web view client and the
 * page-content interface, and the results are read back from the navigator and from the page URL
 * the shadow recorded. Each test starts a portal and launches MainActivity, whose first page's web
 * view becomes main, and stops the portal afterwards. Navigation work is posted to the main
 * looper, so every step that changes pages is followed by AppRunner.run or runUntil before
 * anything is asserted.
 */
package com.midavel.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorvario.app.AppRunner.web;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;

import com.midavel.android.accounts.UserAccount;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.navigation.Navigator;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;
import ru.lorvario.app.ScriptRecordingWebView;

/**
 * Web pages (issue 12.5). Robolectric's web view runs no script and fetches nothing, so a test
 * calls what the platform would: the web view client's callbacks, and BitrixPageContent.parse
 * with the page the portal gives.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Markup fragment the tests look for in a fetched page to tell that the request carried a
     * signed-in session.
     */
    private static final String SIGNED_IN = "\"user\">Ivan Ivanov<";
    private Portal portal;
    private MainActivity activity;
    private Navigator navigator;
    /**
     * Web view of the first page, taken at launch; links are clicked from it, and later pages open
     * on top of it.
     */
    private WebView main;

    /**
     * The portal must be running before the activity, so the first page has a server to load from;
     * launchMain returns once the navigator shows a page.
     */
    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = AppRunner.launchMain();
        navigator = activity.getNavigator();
        main = web(navigator.getCurrentPage());
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void linksToPortalPagesStayInTheAppAndOthersGoToOutsideApps() {
        // A portal link is taken over (true) and opens as a new navigator page rather than loading
        // in place, so the page count goes from 1 to 2.
        assertTrue(client(main).shouldOverrideUrlLoading(main, portal.url() + "/mobile/right.php"));
        AppRunner.run(300);
        assertEquals(2, navigator.getPageCount());
        assertEquals(portal.url() + "/mobile/right.php", AppRunner.pageUrl(web(navigator.getCurrentPage())));

        // a file of the portal and a page elsewhere open in outside apps
        for (String url : new String[]{portal.url() + "/mobile/files/report.pdf", "https://news.example/today.html"}) {
            // Each URL is still overridden, but the app starts an ACTION_VIEW intent for it
            // instead of adding a page; getNextStartedActivity takes one started intent per call,
            // so each pass of the loop checks its own intent.
            assertTrue(client(main).shouldOverrideUrlLoading(main, url));
            Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
        AppRunner.run(300);
        // The count is still 2 after the looper ran, so neither outside URL added a page.
        assertEquals(2, navigator.getPageCount());

        // a sign-up page (openRegister) follows its links to other hosts in place
        AppRunner.exec(main, "BitrixMobile", "openRegister", "1", "{\"url\":\"https://signup.example/form\"}");
        // openRegister pushed a third page, and its web view rather than main receives the next
        // link.
        WebView signup = web(navigator.getCurrentPage());
        assertEquals("https://signup.example/form", AppRunner.pageUrl(signup));
        // The return value is ignored; what counts is that the same web view's URL changes and the
        // count stays 3, which means the other host loaded in place.
        client(signup).shouldOverrideUrlLoading(signup, "https://signup.example/step2");
        AppRunner.run(300);
        assertEquals("https://signup.example/step2", AppRunner.pageUrl(signup));
        assertEquals(3, navigator.getPageCount());
    }

    @Test public void portalPagesLoadTheBridgeScriptFromTheApp() throws Exception {
        String url = portal.url() + "/mobile/index.php";
        int scripts = 0;
        // Only scripts with a src attribute are checked; absUrl resolves a relative src against
        // the page URL, and the appended query shows that interception matches the path with a
        // query attached.
        for (Element script : Jsoup.parse(fetch(url), url).select("script[src]")) {
            WebResourceResponse response = client(main).shouldInterceptRequest(main, script.absUrl("src") + "?v=2");
            assertNotNull(script.absUrl("src"), response);
            assertEquals("application/x-javascript", response.getMimeType());
            assertTrue(IOUtils.toString(response.getData(), StandardCharsets.UTF_8).contains("cordovaBridge.exec("));
            scripts++;
        }
        // Exactly one bridge script is expected; a count of zero would mean the loop asserted
        // nothing.
        assertEquals(1, scripts);
        // other requests go to the network, and so does a script the app doesn't carry
        assertNull(client(main).shouldInterceptRequest(main, portal.url() + "/mobile/images/ivanov.png"));
        // A script path the app has no copy of returns null, so the request goes to the network
        // rather than receiving an empty response.
        assertNull(client(main).shouldInterceptRequest(main, portal.url() + "/mobile/__deviceload__/missing.js"));
    }

    @Test public void offlineAndUnreachablePagesTakeThePlaceOfThePage() throws Exception {
        // The extra query string keeps this URL apart from the right.php link, so only this one is
        // in the app cache.
        String cached = portal.url() + "/mobile/index.php?cached";
        putInAppCache(cached);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network info can be put back before the load-error half of the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // without a network a link opens the offline page, unless the app cache has the page
        client(main).shouldOverrideUrlLoading(main, portal.url() + "/mobile/right.php");
        AppRunner.run(300);
        WebView page = web(navigator.getCurrentPage());
        // With no network, the new page records the offline page constant instead of the link's
        // URL.
        assertEquals(WebView.PAGE_OFFLINE, AppRunner.pageUrl(page));
        client(main).shouldOverrideUrlLoading(main, cached);
        AppRunner.run(300);
        // The cached URL loads as itself, even though the network is still off.
        assertEquals(cached, AppRunner.pageUrl(web(navigator.getCurrentPage())));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // a load error ends in the unreachable page, which then loads as any page
        String url = portal.url() + "/mobile/right.php";
        // Replays the platform's order for a failed load: started, then the error, then finished.
        // The error noted in between is what makes onPageFinished switch the page to the
        // unreachable page.
        page.loadUrl(url);
        client(page).onPageStarted(page, url, null);
        client(page).onReceivedError(page, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
        client(page).onPageFinished(page, url);
        assertEquals(WebView.PAGE_UNREACHABLE, AppRunner.pageUrl(page));
        // Loading the unreachable page itself must not switch again, and it receives the same
        // parse script as any other page.
        client(page).onPageStarted(page, WebView.PAGE_UNREACHABLE, null);
        client(page).onPageFinished(page, WebView.PAGE_UNREACHABLE);
        assertEquals(WebView.PAGE_UNREACHABLE, AppRunner.pageUrl(page));
        assertTrue(AppRunner.scripts(page).contains("BitrixPageContent.parse(document.documentElement.outerHTML);"));
    }

    @Test public void anExpiredSessionIsRenewedWithTheStoredAccountAndThePageReloaded() throws Exception {
        // signed in: the stored account, and the session a page's BasicAuth call opened
        activity.mPref.setAccount(new UserAccount(activity.mPref.getServer(), "ivanov", "ivanov-pass"));
        // BasicAuth with a success callback id makes the app sign in; runUntil polls the portal
        // with the app's cookies until the signed-in marker appears, for up to 10 s of looper
        // time.
        AppRunner.exec(main, "BitrixMobile", "BasicAuth", "1", "{\"success\":\"5\"}");
        assertTrue(AppRunner.runUntil(() -> fetchQuietly(portal.url() + "/mobile/index.php").contains(SIGNED_IN), 10000));

        // the session expires while a page is opened
        portal.expireSessions();
        // The session is already expired when the link opens, so the new page's content is the
        // failure answer.
        client(main).shouldOverrideUrlLoading(main, portal.url() + "/mobile/index.php?feed");
        AppRunner.run(300);
        WebView page = web(navigator.getCurrentPage());
        String url = AppRunner.pageUrl(page);
        // The page is cached first so the test can see the app remove it during the renewal.
        putInAppCache(url);
        String expired = fetch(url);
        // With an expired session the portal answers with this JSON body instead of HTML.
        assertEquals("{\"status\":\"failed\"}", expired);

        // the app drops the page from the app cache, signs in again and reloads the page
        ScriptRecordingWebView loads = Shadow.extract(page);
        // The shadow counts page loads; the count taken before parsing lets the wait below tell a
        // reload apart from the first load.
        int loadsBefore = loads.pageLoads;
        // Hands the failure body to the page-content interface, as the page's own parse script
        // would after loading it.
        pageContent(page).parse(expired);
        assertTrue(AppRunner.runUntil(() -> loads.pageLoads > loadsBefore && url.equals(AppRunner.pageUrl(page)), 5000));
        assertFalse(Html5_ApplicationCache.isPageCached(url, activity));
        // The last request to /mobile/ must be the renewal: a GET that carries both the old
        // session cookie and Basic credentials equal to the stored user name and password joined
        // by a colon.
        Portal.Request renewal = portal.lastRequest("/mobile/");
        assertEquals("GET", renewal.method);
        assertTrue(renewal.headers.getFirst("Cookie").contains(Portal.SESSION_COOKIE + "="));
        assertEquals("ivanov:ivanov-pass", new String(Base64.getDecoder().decode(
                renewal.headers.getFirst("Authorization").substring("Basic ".length())), StandardCharsets.UTF_8));
        // After the renewal, the app's cookies bring back a signed-in page.
        assertTrue(fetch(url).contains(SIGNED_IN));

        // the same page failing again after the renewal shows the unreachable page
        pageContent(page).parse(expired);
        // A second failure right after a renewal is not renewed again; the page ends on the
        // unreachable page.
        assertTrue(AppRunner.runUntil(() -> WebView.PAGE_UNREACHABLE.equals(AppRunner.pageUrl(page)), 5000));
    }

    private static WebViewClient client(WebView web) {
        // The shadow stores the client as the platform type, so it is cast to reach the app's own
        // client methods.
        return (WebViewClient) shadowOf(web).getWebViewClient();
    }

    private static JSPageContent pageContent(WebView web) {
        // BitrixPageContent is the name under which the app registers the interface that pages
        // call with their HTML.
        return (JSPageContent) shadowOf(web).getJavascriptInterface("BitrixPageContent");
    }

    /** The page as the web view gets it: with the cookies of the app's cookie store. */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs even when reading throws, so no connection stays open between polls.
            connection.disconnect();
        }
    }

    private static String fetchQuietly(String url) {
        try {
            return fetch(url);
        } catch (IOException e) {
            // An error reads as an empty page, which never contains the signed-in marker, so a
            // polling condition simply keeps waiting.
            return "";
        }
    }

    /** Puts the page into the web view's HTML5 application cache (its tables, and the trigger that drops a cache's entries with it). */
    private void putInAppCache(String url) {
        // The file name and tables match what isPageCached is asserted to find at the end of the
        // method.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(activity.getCacheDir(), "ApplicationCache.db"), null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS CacheGroups (id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Caches (id INTEGER PRIMARY KEY, cacheGroup INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS CacheEntries (cache INTEGER, resource INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS CacheResources (id INTEGER PRIMARY KEY, url TEXT)");
            // Without the trigger, deleting a Caches row would leave its CacheEntries behind, and
            // the page would still read as cached.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS CacheDeleted AFTER DELETE ON Caches FOR EACH ROW BEGIN DELETE FROM CacheEntries WHERE cache = OLD.id; END");
            db.execSQL("INSERT INTO CacheGroups (id) VALUES (NULL)");
            // Every call adds a new group and a new cache; max(id) picks the rows just inserted,
            // so repeated calls create separate caches rather than sharing one.
            db.execSQL("INSERT INTO Caches (cacheGroup) SELECT max(id) FROM CacheGroups");
            db.execSQL("INSERT INTO CacheResources (url) VALUES (?)", new Object[]{url});
            // Links the newest cache to the newest resource; after a first call on an empty
            // database that is cache 1 and resource 1.
            db.execSQL("INSERT INTO CacheEntries (cache, resource) SELECT (SELECT max(id) FROM Caches), max(id) FROM CacheResources");
        }
        // Fails straight away if the app does not recognise the seeded rows, so later cache
        // assertions mean something.
        assertTrue(Html5_ApplicationCache.isPageCached(url, activity));
    }
}
