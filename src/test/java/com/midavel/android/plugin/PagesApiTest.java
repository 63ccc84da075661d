/*
 * Exercises the page API through AppRunner.exec on a launched MainActivity and checks the
 * navigator and the scripts each WebView receives. The tests cover opening and closing pages with
 * their params, visibility status, links outside the portal, reloading, the modal layer and the
 * start page that clears the stack. They also cover the getVar exchange between two pages through
 * a generated code, custom events sent to every page, pull-to-refresh and keyboard events. Page
 * pushes are asynchronous, so tests wait with runUntil before reading the new current page, while
 * callbacks are read from the last script of the page that should receive them.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorvario.app.AppRunner.json;
import static ru.lorvario.app.AppRunner.lastScript;
import static ru.lorvario.app.AppRunner.launchMain;
import static ru.lorvario.app.AppRunner.web;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import com.midavel.android.classes.JSInterface;
import com.midavel.android.controllers.PassVarConroller;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;
import ru.lorvario.app.ScriptRecordingWebView;

/** Groups 1 and F of the page API: pages, navigation, page parameters, variables, events, pull-to-refresh and keyboard. */
@RunWith(RobolectricTestRunner.class)
public class PagesApiTest {

    private Portal portal;
    private MainActivity activity;
    private Navigator navigator;
    /**
     * The page current at launch; later assertions compare pages with it by equality to see which
     * page is on top.
     */
    private Page main;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = launchMain();
        navigator = activity.getNavigator();
        main = navigator.getCurrentPage();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void pagesOpenWithTheirParamsAndClose() throws Exception {
        // The data param is itself a JSON string; it comes back parsed as an object from
        // getPageParams below.
        AppRunner.exec(web(main), "BitrixMobile", "loadPageBlank", "c1", new JSONObject()
                .put("url", "/mobile/index.php?p=2").put("title", "Second").put("data", "{\"k\":1}").toString());
        // The page is pushed asynchronously, so the test polls for up to 3000 until the stack
        // holds two pages.
        assertTrue(AppRunner.runUntil(() -> navigator.getPageCount() == 2, 3000));
        Page second = navigator.getCurrentPage();
        assertEquals("Second", second.getTitle());
        // The relative url is resolved against the portal address.
        assertEquals(portal.url() + "/mobile/index.php?p=2", AppRunner.pageUrl(web(second)));

        AppRunner.exec(web(second), "BitrixMobile", "getPageParams", "c2", json("{'callback':'p1'}"));
        assertEquals("window.app.CallBackExecute('p1',{\"k\":1});", lastScript(web(second)));
        // changeCurPageParams returns the new params in its callback, and the next getPageParams
        // returns the same {"k":2}, so the change stays with the page.
        AppRunner.exec(web(second), "BitrixMobile", "changeCurPageParams", "c3", json("{'callback':'p2','data':'{\\'k\\':2}'}"));
        assertEquals("window.app.CallBackExecute('p2',{\"k\":2});", lastScript(web(second)));
        AppRunner.exec(web(second), "BitrixMobile", "getPageParams", "c4", json("{'callback':'p3'}"));
        assertEquals("window.app.CallBackExecute('p3',{\"k\":2});", lastScript(web(second)));
        // main lies under second, so it reports notvisible while the top page reports visible.
        AppRunner.exec(web(main), "BitrixMobile", "checkOpenStatus", "c5", json("{'callback':'s1'}"));
        assertEquals("window.app.CallBackExecute('s1',{\"status\":\"notvisible\"});", lastScript(web(main)));
        AppRunner.exec(web(second), "BitrixMobile", "checkOpenStatus", "c6", json("{'callback':'s2'}"));
        assertEquals("window.app.CallBackExecute('s2',{\"status\":\"visible\"});", lastScript(web(second)));

        // the deprecated form with a plain URL
        AppRunner.exec(web(second), "BitrixMobile", "openNewPage", "c7", portal.url() + "/mobile/index.php?p=3");
        assertTrue(AppRunner.runUntil(() -> navigator.getPageCount() == 3, 3000));
        Page third = navigator.getCurrentPage();

        // a link outside the portal goes to the system
        AppRunner.exec(web(third), "BitrixMobile", "loadPageBlank", "c8", json("{'url':'https://example.org/a.html'}"));
        // The external link becomes an ACTION_VIEW intent for the full URL, and the page stack
        // stays at three.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a.html", view.getDataString());
        assertEquals(3, navigator.getPageCount());

        // closing with drop removes the page, without drop only goes back
        AppRunner.exec(web(third), "BitrixMobile", "closeController", "c9", json("{'drop':'YES'}"));
        // With drop the third page leaves the stack, so the count falls from 3 to 2 and second is
        // current again.
        assertTrue(AppRunner.runUntil(() -> navigator.getPageCount() == 2, 3000));
        assertEquals(second, navigator.getCurrentPage());
        // Without drop, main becomes current but the count stays 2, so second is still held in the
        // stack.
        AppRunner.exec(web(second), "BitrixMobile", "closeController", "c10", "{}");
        assertEquals(main, navigator.getCurrentPage());
        assertEquals(2, navigator.getPageCount());

        // reload loads the relative url into main itself; its URL is checked straight after the
        // exec.
        AppRunner.exec(web(main), "BitrixMobile", "reload", "c11", json("{'url':'/mobile/index.php?r=1'}"));
        assertEquals(portal.url() + "/mobile/index.php?r=1", AppRunner.pageUrl(web(main)));
    }

    @Test public void modalDialogsOpenAboveAndStartPageClearsTheStack() throws Exception {
        DrawerLayout drawers = activity.getDrawerLayout();

        AppRunner.exec(web(main), "BitrixMobile", "showModalDialog", "c1", json("{'url':'/mobile/index.php?m=1'}"));
        // A modal page lives off the primary layer, so the wait ends once the navigator leaves it.
        assertTrue(AppRunner.runUntil(() -> !navigator.isOnPrimaryLayer(), 3000));
        Page modal = navigator.getCurrentPage();
        assertTrue(modal.isModal());
        assertEquals(portal.url() + "/mobile/index.php?m=1", AppRunner.pageUrl(web(modal)));
        // While the modal is shown, the start drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(GravityCompat.START));

        // Closing the modal returns synchronously to main on the primary layer and unlocks the
        // start drawer.
        AppRunner.exec(web(modal), "BitrixMobile", "closeModalDialog", "c2");
        assertTrue(navigator.isOnPrimaryLayer());
        assertEquals(main, navigator.getCurrentPage());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(GravityCompat.START));

        AppRunner.exec(web(main), "BitrixMobile", "loadPageBlank", "c3", json("{'url':'/mobile/index.php?p=2'}"));
        AppRunner.exec(web(navigator.getCurrentPage()), "BitrixMobile", "loadPageStart", "c4", json("{'url':'/mobile/index.php?s=1'}"));
        // loadPageStart replaces the whole stack, main included, leaving one page that is not
        // main.
        assertTrue(AppRunner.runUntil(() -> navigator.getPageCount() == 1 && navigator.getCurrentPage() != main, 3000));
        assertEquals(portal.url() + "/mobile/index.php?s=1", AppRunner.pageUrl(web(navigator.getCurrentPage())));
    }

    @Test public void getVarAsksTheOtherPageAndCustomEventsReachEveryPage() throws Exception {
        WebView left = activity.drawerController.getLeft().getWeb();
        // Map of the variable requests that are still waiting for an answer; its size shows
        // whether getVar asked anyone.
        Map<String, PassVarConroller.VarMap> asked = activity.mPassVarConroller.getPassVarMap();
        // Matches the whole script sent to the asked page: the variable name plus a six-character
        // alphanumeric code.
        Pattern passVar = Pattern.compile("app\\.passVar\\(\"userName\", '([A-Za-z0-9]{6})'\\)");

        // the asked page's app.passVar hands window.userName back with the code (the page engine's part)
        AppRunner.exec(web(main), "BitrixMobile", "getVar", "c1", json("{'var':'userName','callback':'v1','from':'left'}"));
        // With from set to left, the request goes to the left drawer's WebView rather than main.
        Matcher sent = passVar.matcher(lastScript(left));
        assertTrue(sent.matches());
        JSInterface leftPage = (JSInterface) shadowOf(left).getJavascriptInterface("Bitrix24Android");
        // Answering with the code through the page's JavaScript interface delivers the value to
        // main's callback v1.
        leftPage.passVar(sent.group(1), json("{'name':'Ann'}"));
        AppRunner.run(100);
        assertEquals(json("window.app.CallBackExecute('v1',{'name':'Ann'});"), lastScript(web(main)));
        int scripts = AppRunner.scripts(web(main)).size();
        // A second answer with the same code adds no script to main, so a code answers only once.
        leftPage.passVar(sent.group(1), "\"again\"");
        AppRunner.run(100);
        assertEquals(scripts, AppRunner.scripts(web(main)).size());

        // With from set to current, main asks itself; an answer of null reaches the callback as
        // null.
        AppRunner.exec(web(main), "BitrixMobile", "getVar", "c2", json("{'var':'userName','callback':'v2','from':'current'}"));
        sent = passVar.matcher(lastScript(web(main)));
        assertTrue(sent.matches());
        ((JSInterface) shadowOf(web(main)).getJavascriptInterface("Bitrix24Android")).passVar(sent.group(1), "null");
        AppRunner.run(100);
        assertEquals(json("window.app.CallBackExecute('v2',null);"), lastScript(web(main)));

        // without "from" nobody is asked
        int pending = asked.size();
        // Without from, the pending map keeps its size.
        AppRunner.exec(web(main), "BitrixMobile", "getVar", "c3", json("{'var':'userName','callback':'v3'}"));
        assertEquals(pending, asked.size());

        // The params string holds single-quoted JSON; every page gets it as a JSON object inside a
        // one-element array.
        AppRunner.exec(web(main), "BitrixMobile", "onCustomEvent", "c4", json("{'eventName':'taskAdded','params':'{\\'id\\':5}'}"));
        // The right drawer page is the first fragment of the RIGHT type held by the drawer
        // controller.
        WebView right = ((WebViewFragment) activity.drawerController.getFragments()
                .getForType(com.midavel.android.fragments.Fragments.ItemType.RIGHT).get(0)).getWeb();
        for (WebView page : new WebView[] {web(main), left, right}) {
            assertTrue(lastScript(page), lastScript(page).contains("BX.onCustomEvent('taskAdded', [{\"id\":5}]);"));
        }
    }

    @Test public void pullToRefreshCallsThePageBackOrReloadsItAndKeyboardEventsReachThePage() {
        WebView page = web(main);
        SwipeRefreshLayout pull = ((WebViewFragment) main.getFragment()).getPull();
        String texts = "'enable':'YES','pulltext':'Pull','downtext':'Release','loadtext':'Loading'";
        // Enabling pull-down with a callback makes the layout enabled; a finished pull then calls
        // back r1 with an empty object.
        AppRunner.exec(page, "BitrixMobile", "pullDown", "c1", json("{" + texts + ",'callback':'r1'}"));
        assertTrue(pull.isEnabled());
        // the user's pull (the layout calls its listener when the gesture ends)
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(AppRunner.runUntil(() -> "window.app.CallBackExecute('r1',{});".equals(lastScript(page)), 3000));

        // With action RELOAD instead of a callback, a pull reloads the page once and then stops
        // the refreshing indicator.
        AppRunner.exec(page, "BitrixMobile", "pullDown", "c2", json("{" + texts + ",'action':'RELOAD'}"));
        ScriptRecordingWebView recorder = Shadow.extract(page);
        int loads = recorder.pageLoads;
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(AppRunner.runUntil(() -> recorder.pageLoads == loads + 1 && !pull.isRefreshing(), 3000));

        // The loading start and stop calls turn the indicator on and off; both are awaited, as
        // they take effect asynchronously.
        AppRunner.exec(page, "BitrixMobile", "pullDownLoadingStart", "c3", "{}");
        assertTrue(AppRunner.runUntil(pull::isRefreshing, 1000));
        AppRunner.exec(page, "BitrixMobile", "pullDownLoadingStop", "c4", "{}");
        assertTrue(AppRunner.runUntil(() -> !pull.isRefreshing(), 3000));

        // the keyboard opening shrinks the window, its closing gives the height back
        AppRunner.exec(page, "BitrixMobile", "enableCaptureKeyboard", "c5", "{}");
        // Only scripts sent after this index are scanned for keyboard events.
        int from = AppRunner.scripts(page).size();
        View root = activity.rootView;
        int width = root.getWidth(), height = root.getHeight();
        // Shrinking the root to a quarter of its height and dispatching a global layout counts as
        // the keyboard opening; restoring the height and dispatching again counts as its closing.
        root.layout(0, 0, width, height / 4);
        page.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, width, height);
        page.getViewTreeObserver().dispatchOnGlobalLayout();
        AppRunner.run(300);
        StringBuilder events = new StringBuilder();
        // Each script adds at most its first onKeyboard event name; scripts without one add
        // nothing, so the result lists the events in the order sent.
        for (String script : AppRunner.scripts(page, from)) {
            Matcher event = Pattern.compile("BX\\.onCustomEvent\\('(onKeyboard\\w+)'").matcher(script);
            events.append(event.find() ? event.group(1) + " " : "");
        }
        assertEquals("onKeyboardWillShow onKeyboardDidShow onKeyboardWillHide onKeyboardDidHide ", events.toString());
    }
}
