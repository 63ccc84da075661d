/*
 * Opens native lists through the BitrixMobile actions openBXTable, openTable and openUserList,
 * against a local portal that serves list data. The tests check rows, categories, search, mark
 * modes, caching and file opening. The open helper sends the action and waits for a ListFragment
 * with rows to become current, and rows flattens each visible row's texts. Answers to the page are
 * found by counting the WebView's scripts before a click and reading the one that follows. Tests
 * that need other data stop the portal and start a new one whose data file, written into the
 * temporary folder, has edited JSON.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.midavel.android.R;
import com.midavel.android.fragments.ListFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** Group 6 of the page API: native lists and tables loaded from the portal. */
@RunWith(RobolectricTestRunner.class)
public class ListsApiTest {
    /**
     * Holds the replacement portal data for tests that restart the portal; it is removed after
     * each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Portal portal;
    private MainActivity activity;
    private WebView web;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = AppRunner.launchMain();
        web = AppRunner.web(activity.getNavigator().getCurrentPage());
    }

    @After public void stopPortal() {
        portal.stop();
    }

    /**
     * Opens a list through the bridge and waits for its rows. List data stay cached in the process
     * under their URL, so each test asks for its own URL (the query is ignored by the portal).
     */
    private ListFragment open(String action, String settings) {
        // The callback id is always "c"; tests that read answers pass their own callback in the
        // settings.
        AppRunner.exec(web, "BitrixMobile", action, "c", settings);
        // Waits up to 20 seconds for a ListFragment with more than one row; on timeout, assertTrue
        // fails the test.
        assertTrue(AppRunner.runUntil(() -> activity.getNavigator().getCurrentPage().getFragment() instanceof ListFragment
                && ((ListFragment) activity.getNavigator().getCurrentPage().getFragment()).getListView().getCount() > 1, 20000));
        return (ListFragment) activity.getNavigator().getCurrentPage().getFragment();
    }

    /** The visible texts of each row, "|"-separated. */
    private static List<String> rows(ListView list) {
        // A ListView creates its row views only during layout. The 3000-pixel height gives room
        // for every row in these tests, so the child count covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            // describe yields "text: …\n" for each text, so "text: A\ntext: B\n" becomes "A|B|".
            rows[i] = AppRunner.describe(list.getChildAt(i)).replace("text: ", "").replace('\n', '|');
        }
        return List.of(rows);
    }

    @Test public void openBXTableShowsThePortalListWithSectionsCategoriesAndSearch() {
        // With use_sections, the first row of each section starts with the section name. The last
        // row is the footer.
        ListFragment list = open("openBXTable", "{\"url\":\"/mobile/users.php?list=sections\",\"use_sections\":\"YES\",\"name\":\"People\"}");
        assertNotNull(portal.lastRequest("/mobile/users.php"));
        assertEquals("People", activity.getNavigator().getCurrentPage().getTitle());
        assertEquals(List.of("Sales|Ivan Ivanov|Sales manager|", "Development|Anna Petrova|Developer|", "Oleg Smirnov|Developer|",
                "Office|Maria Volkova|Accountant|", "4 employees|"), rows(list.getListView()));
        ViewGroup categories = list.getView().findViewById(R.id.radioGroup);
        assertEquals("text: Employees\ntext: Groups\n", AppRunner.describe(categories));
        // The second category lists groups instead of people.
        categories.getChildAt(1).performClick();
        AppRunner.run(300);
        assertEquals(List.of("All employees|4 members|", "Development|2 members|", "4 employees|"), rows(list.getListView()));
        // Switching back to people before searching.
        categories.getChildAt(0).performClick();
        AppRunner.run(300);

        ((EditText) list.getView().findViewById(R.id.search)).setText("Developer");
        // Gives the search filter time to apply.
        AppRunner.run(500);
        // The search matches the position "Developer", not only names, and keeps the section label
        // on the first match.
        assertEquals(List.of("Development|Anna Petrova|Developer|", "Oleg Smirnov|Developer|"), rows(list.getListView()));
    }

    @Test public void singleMarkModeReturnsTheTappedItemAndClosesTheList() throws Exception {
        ListFragment list = open("openBXTable", "{\"url\":\"/mobile/users.php?list=single\",\"markmode\":\"YES\",\"multiple\":\"NO\",\"callback\":\"41\"}");
        int from = AppRunner.scripts(web).size();
        // Child 1 is Anna Petrova; in single mode the tap alone answers and closes the list.
        list.getListView().getChildAt(1).performClick();
        AppRunner.run(500);

        assertEquals(1, AppRunner.scripts(web).size() - from);
        JSONObject anna = AppRunner.callbackData(AppRunner.scripts(web).get(from), "41").getJSONArray("users").getJSONObject(0);
        assertEquals("2", anna.getString("ID"));
        assertEquals("Anna Petrova", anna.getString("NAME"));
        // The list has closed and the page's WebView is current again.
        assertSame(web, AppRunner.web(activity.getNavigator().getCurrentPage()));
    }

    @Test public void multipleMarkModeReturnsTheSelectionWithTheOkButton() throws Exception {
        ListFragment list = open("openBXTable", "{\"url\":\"/mobile/users.php?list=multiple\",\"markmode\":\"YES\",\"multiple\":\"YES\","
                + "\"okname\":\"Done\",\"callback\":\"42\",\"selected\":{\"users\":[\"2\"]}}");
        list.getListView().getChildAt(0).performClick();
        list.getListView().getChildAt(2).performClick();
        list.getListView().getChildAt(2).performClick();
        // The right button carries the okname label and sends the selection.
        View ok = activity.getNavigator().getCurrentPage().getRightButton().get();
        assertEquals("text: Done\n", AppRunner.describe(ok));

        int from = AppRunner.scripts(web).size();
        ok.performClick();
        AppRunner.run(500);
        assertEquals(1, AppRunner.scripts(web).size() - from);
        JSONObject selected = AppRunner.callbackData(AppRunner.scripts(web).get(from), "'42'");
        // The preselected user comes before the tapped one in the answer.
        assertEquals("2", selected.getJSONArray("users").getJSONObject(0).getString("ID"));
        assertEquals("1", selected.getJSONArray("users").getJSONObject(1).getString("ID"));
        assertEquals(2, selected.getJSONArray("users").length());
        // The groups key is present even when nothing from it was chosen.
        assertEquals(0, selected.getJSONArray("groups").length());
        assertSame(web, AppRunner.web(activity.getNavigator().getCurrentPage()));
    }

    @Test public void listDataIsCachedUntilRemoveTableCacheOrCacheNo() throws Exception {
        open("openBXTable", "{\"url\":\"/mobile/users.php?list=cache\",\"table_id\":\"people\"}");
        Portal.Request first = portal.lastRequest("/mobile/users.php");
        // Same URL through openTable: lastRequest still returns the first request, so the cached
        // data were used.
        open("openTable", "{\"url\":\"/mobile/users.php?list=cache\"}");
        assertSame(first, portal.lastRequest("/mobile/users.php"));

        // the open lists reload
        AppRunner.exec(web, "BitrixMobile", "removeTableCache", "c", "{\"table_id\":\"people\"}");
        assertTrue(AppRunner.runUntil(() -> portal.lastRequest("/mobile/users.php") != first, 10000));

        // closed, the list shows the portal's new data when it opens after removeTableCache
        for (int i = 0; i < 2; i++) {
            // Two back presses close both lists.
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AppRunner.run(300);
        }
        assertSame(web, AppRunner.web(activity.getNavigator().getCurrentPage()));
        portal.stop();
        // A portal serving the same list with one name changed.
        portal = AppRunner.startPortal(folder.getRoot(), "lists/users.json", new String(Files.readAllBytes(
                Paths.get("stubs/portal/data/lists/users.json")), StandardCharsets.UTF_8).replace("Maria Volkova", "Maria Orlova"));
        // The reload above cached the old data again, so the cache is cleared once more before
        // reopening.
        AppRunner.exec(web, "BitrixMobile", "removeTableCache", "c", "{\"table_id\":\"people\"}");
        ListFragment list = open("openBXTable", "{\"url\":\"/mobile/users.php?list=cache\",\"table_id\":\"people\"}");
        // Without use_sections the rows carry no section name, so row 3 starts with the person.
        assertEquals("Maria Orlova|Accountant|", rows(list.getListView()).get(3));
        Portal.Request reloaded = portal.lastRequest("/mobile/users.php");

        // cache "NO" skips the cache and always requests again.
        open("openTable", "{\"url\":\"/mobile/users.php?list=cache\",\"cache\":\"NO\"}");
        assertNotSame(reloaded, portal.lastRequest("/mobile/users.php"));
    }

    @Test public void openUserListReplacesThePagesWithAnAlphabeticList() {
        ListFragment list = open("openUserList", "{\"url\":\"/mobile/users.php?list=alphabet\",\"name\":\"Colleagues\"}");
        // openUserList replaces the page stack, leaving only the list.
        assertEquals(1, activity.getNavigator().getPageCount());
        assertEquals(List.of("A|Anna Petrova|Developer|", "I|Ivan Ivanov|Sales manager|", "M|Maria Volkova|Accountant|",
                "O|Oleg Smirnov|Developer|", "4 employees|"), rows(list.getListView()));
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.sideBar).getVisibility());
        // the side bar's letters: a letter no name starts with has no row
        assertEquals(2, list.mListAdapter.getPositionForSection('M'));
        assertEquals(-1, list.mListAdapter.getPositionForSection('Z'));
    }

    @Test public void aListWhoseDataHasNoCategoriesOpensEmpty() throws Exception {
        portal.stop();
        // The data object holds no categories, only table settings with a footer.
        portal = AppRunner.startPortal(folder.getRoot(), "lists/users.json", "{\"data\": {}, \"TABLE_SETTINGS\": {\"footer\": \"No one\"}}");
        AppRunner.exec(web, "BitrixMobile", "openBXTable", "c", "{\"url\":\"/mobile/users.php?list=empty\"}");
        assertTrue(AppRunner.runUntil(() -> portal.lastRequest("/mobile/users.php") != null, 10000));
        // No rows ever appear to wait for, so a fixed second follows the request.
        AppRunner.run(1000);
        ListFragment list = (ListFragment) activity.getNavigator().getCurrentPage().getFragment();
        // Not even the footer row is shown.
        assertEquals(List.of(), rows(list.getListView()));
    }

    @Test public void aFileListOpensTheTappedFileInAViewer() throws Exception {
        // type "files" makes a tap open the file rather than answer the page.
        ListFragment list = open("openBXTable", "{\"url\":\"/mobile/disk.php?list=files\",\"type\":\"files\"}");
        assertEquals("report.pdf|Quarterly report|", rows(list.getListView()).get(0));
        list.getListView().getChildAt(0).performClick();

        // The tap launches a viewer intent typed by the file's MIME type, carrying bytes equal to
        // the portal's stub file.
        Intent view = ServicesApiTest.nextViewer(activity);
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portal/data/files/report.pdf")),
                ServicesApiTest.viewedBytes(activity, view));
    }
}
