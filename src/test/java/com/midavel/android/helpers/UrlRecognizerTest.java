/*
 * Checks how UrlRecognizer resolves links against the server stored in Pref and how it classifies
 * them. Before each test the server is a portal address with a /company/ path, and init reads it
 * from the preferences; a later server change takes effect only after init runs again.
 * Root-relative paths resolve against the host and relative ones against the server's directory.
 * The bxlocal scheme maps into the server's offline folder, other schemes pass through, and spaces
 * are percent-encoded. Classification separates pages of the app host, service files on that host,
 * outside hosts and unknown protocols.
 */
package com.midavel.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midavel.android.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

/** How links of pages, lists and the server are resolved and told apart (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class UrlRecognizerTest {
    /**
     * Kept so the first test can switch the server and call init again.
     */
    private Pref pref;

    @Before public void server() throws Exception {
        pref = new Pref(RuntimeEnvironment.getApplication());
        // The trailing slash makes /company/ a directory, so "tasks.php" resolves inside it
        // instead of replacing it.
        pref.setServer(new URL("https://portal.example/company/"));
        UrlRecognizer.init(pref);
    }

    @Test public void urlsAreResolvedAgainstTheServer() throws Exception {
        // A leading slash resolves from the host root, dropping /company/.
        assertEquals("https://portal.example/mobile/index.php", UrlRecognizer.getFinalURL("/mobile/index.php"));
        assertEquals("https://portal.example/company/tasks.php?id=1", UrlRecognizer.getFinalURL("tasks.php?id=1"));
        assertEquals("https://portal.example/company/__bxoffline__/pages/index.html", UrlRecognizer.getFinalURL("bxlocal:///pages/index.html"));
        assertEquals("file:///android_asset/www/offline.html", UrlRecognizer.getFinalURL("file:///android_asset/www/offline.html"));
        assertEquals("mailto:ivanov@portal.example", UrlRecognizer.getFinalURL("mailto:ivanov@portal.example"));
        // The space is encoded as %20 even on a host other than the server.
        assertEquals("https://other.example/a%20b.php", UrlRecognizer.getFinalURL("https://other.example/a b.php"));
        // an encoded '&' or '=' stays inside its value
        assertEquals("https://portal.example/company/search.php?q=R%26D&f=a%3Db%20c", UrlRecognizer.getFinalURL("search.php?q=R%26D&f=a%3Db c"));
        // without a server a relative URL stays as it is
        assertEquals("/mobile/index.php", UrlRecognizer.getFinalURL("/mobile/index.php", null));

        // a new server forgets what was recognized for the old one
        pref.setServer(new URL("http://other.example:8080"));
        // Without this second init, results would still use the old server; here the port 8080
        // carries through into the resolved URL.
        UrlRecognizer.init(pref);
        assertEquals("http://other.example:8080/mobile/index.php", UrlRecognizer.getFinalURL("/mobile/index.php"));
    }

    @Test public void pagesOfTheAppHostAreToldFromFilesAndOutsideLinks() {
        UrlRecognizer page = UrlRecognizer.get("/mobile/index.php");
        // A page of the app host is valid, uses a known protocol, is not a service URL, and counts
        // as a click to handle.
        assertTrue(page.isValid() && page.hasKnownProtocol && page.isAppHost() && !page.isServiceUrl() && page.isClick());
        // Scheme and host compare without regard to case.
        assertTrue(UrlRecognizer.get("HTTPS://PORTAL.EXAMPLE/mobile/").isClick());

        // files of the app host go to the system
        for (String file : new String[]{"/mobile/files/report.pdf", "/mobile/download.php?filename=report.pdf", "/upload/photo.PNG"}) {
            UrlRecognizer service = UrlRecognizer.get(file);
            assertTrue(file, service.isAppHost() && service.isServiceUrl() && !service.isClick());
        }

        // other hosts and protocols are valid but outside
        UrlRecognizer outside = UrlRecognizer.get("https://other.example/mobile/index.php");
        assertTrue(outside.isValid() && !outside.isAppHost() && !outside.isServiceUrl() && !outside.isClick());
        UrlRecognizer phone = UrlRecognizer.get("tel:+100200300");
        // tel: is valid but has no known protocol and no app host.
        assertTrue(phone.isValid() && !phone.hasKnownProtocol && !phone.isAppHost());

        // no host, no URL
        assertFalse(UrlRecognizer.get("http://").isValid());
        // Both a scheme with no host and an empty string are invalid.
        assertFalse(UrlRecognizer.get("").isValid());
    }
}
