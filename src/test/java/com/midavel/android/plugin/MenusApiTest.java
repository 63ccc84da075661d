/*
 * Drives the page-side menu API through AppRunner.exec against a freshly launched MainActivity and
 * checks the native result: drawer open state and lock modes, the page context menu popup with its
 * item actions, and action sheets with their callbacks. A Portal is started before each launch and
 * stopped after each test, so relative page URLs resolve against portal.url(). Callbacks are
 * checked by reading the last script evaluated in a WebView, so each assertion has to follow the
 * exec or click whose script it checks, before any other script reaches that page.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.lorvario.app.AppRunner.json;
import static ru.lorvario.app.AppRunner.lastScript;
import static ru.lorvario.app.AppRunner.launchMain;
import static ru.lorvario.app.AppRunner.web;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.widgets.ContextMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** Group 3 of the page API: drawers (DrawerModule), the page context menu and action sheets. */
@RunWith(RobolectricTestRunner.class)
public class MenusApiTest {

    private Portal portal;
    private MainActivity activity;
    /**
     * WebView of the page that is current right after launch; the drawer and action sheet calls
     * all go through it.
     */
    private WebView main;

    @Before public void launch() throws Exception {
        // The portal is started before launchMain so it is already running when the activity comes
        // up.
        portal = Portal.start();
        activity = launchMain();
        main = web(activity.getNavigator().getCurrentPage());
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void drawersOpenCloseAndLockFromThePage() {
        DrawerLayoutController drawers = activity.drawerController;
        DrawerLayout layout = activity.getDrawerLayout();

        // Each open is checked on its own side: openContent closes the open right drawer, and
        // openMenu opens the left one again.
        AppRunner.exec(main, "BitrixMobile", "openLeft", "c1");
        assertTrue(drawers.isOpenLeft());
        AppRunner.exec(main, "BitrixMobile", "closeMenu", "c2");
        assertFalse(drawers.isOpenLeft());
        AppRunner.exec(main, "BitrixMobile", "openRight", "c3");
        assertTrue(drawers.isOpenRight());
        AppRunner.exec(main, "BitrixMobile", "openContent", "c4");
        assertFalse(drawers.isOpenRight());
        AppRunner.exec(main, "BitrixMobile", "openMenu", "c5");
        assertTrue(drawers.isOpenLeft());

        // Disabling the left drawer both locks the start edge closed and leaves it shut, although
        // it was open just before.
        AppRunner.exec(main, "BitrixMobile", "enableLeft", "c6", "NO");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(GravityCompat.START));
        assertFalse(drawers.isOpenLeft());
        // the user's lock holds while the app unlocks the drawers
        drawers.unlockDrawers();
        // Lets posted work run, so an unlock deferred by unlockDrawers would show up in the next
        // assertion.
        AppRunner.run(100);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(GravityCompat.START));
        // With two YES arguments the start drawer stays locked; only the single-argument call that
        // follows unlocks it.
        AppRunner.exec(main, "BitrixMobile", "enableSliderMenu", "c7", "YES", "YES");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(GravityCompat.START));
        AppRunner.exec(main, "BitrixMobile", "enableSliderMenu", "c8", "YES");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(GravityCompat.START));

        // The right drawer lock is set on GravityCompat.END, apart from the start edge checked
        // above.
        AppRunner.exec(main, "BitrixMobile", "enableRight", "c9", "NO");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(GravityCompat.END));
        AppRunner.exec(main, "BitrixMobile", "enableRight", "c10", "YES");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(GravityCompat.END));
    }

    @Test public void contextMenuItemsCallBackOrOpenPages() {
        Navigator navigator = activity.getNavigator();
        WebViewPage page = (WebViewPage) navigator.getCurrentPage();

        // The first item has an action callback m1; the second has a relative url and arrowFlag
        // instead of an action.
        AppRunner.exec(web(page), "BitrixMobile", "menuCreate", "c1", json("{'items':["
                + "{'name':'Edit','icon':'edit','action':'m1'},"
                + "{'name':'Report','url':'/mobile/index.php?report=1','arrowFlag':'YES'}]}"));
        AppRunner.exec(web(page), "BitrixMobile", "menuShow", "c2");
        ContextMenu menu = page.getContextMenu().get();
        assertTrue(menu.isShown());
        // Robolectric's latest popup window is the one menuShow opened; its R.id.list holds one
        // row per item, so two here.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(R.id.list);
        assertEquals(2, items.getAdapter().getCount());

        // getView builds the row afresh and clicks it; after run(200) the action item calls back
        // m1 with an empty object and the menu is dismissed.
        items.getAdapter().getView(0, null, items).performClick();
        AppRunner.run(200);
        assertEquals("window.app.CallBackExecute(m1,{});", lastScript(web(page)));
        assertFalse(menu.isShown());

        AppRunner.exec(web(page), "BitrixMobile", "menuShow", "c3");
        assertTrue(menu.isShown());
        AppRunner.exec(web(page), "BitrixMobile", "menuHide", "c4");
        assertFalse(menu.isShown());

        // new items close the shown menu; a link that no app of the device opens changes nothing
        AppRunner.exec(web(page), "BitrixMobile", "menuShow", "c5");
        assertTrue(popup.isShowing());
        // Replacing the items while the menu is shown dismisses the popup.
        AppRunner.exec(web(page), "BitrixMobile", "menuCreate", "c6", json("{'items':[{'name':'Join','url':'zoommtg://join?id=1'}]}"));
        assertFalse(popup.isShowing());
        AppRunner.exec(web(page), "BitrixMobile", "menuShow", "c7");
        ListView join = (ListView) org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // With activity checking on, Robolectric fails to start an intent that no activity
        // resolves, as with this custom-scheme link; the click then only closes the menu and the
        // page count stays at 1.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        join.getAdapter().getView(0, null, join).performClick();
        AppRunner.run(200);
        assertFalse(menu.isShown());
        assertEquals(1, navigator.getPageCount());

        // Uses the row list of the first popup, whose adapter still holds the Report item; its
        // relative url opens a second page at the portal address.
        items.getAdapter().getView(1, null, items).performClick();
        assertTrue(AppRunner.runUntil(() -> navigator.getPageCount() == 2, 3000));
        assertEquals(portal.url() + "/mobile/index.php?report=1", AppRunner.pageUrl(web(navigator.getCurrentPage())));
    }

    @Test public void actionSheetIsCreatedShownAndCallsBack() throws Exception {
        // Creating the sheet calls its onCreate callback 3 at once with the sheet id.
        AppRunner.exec(main, "BitrixMobile", "createActionSheet", "c1", json("{'id':'s1','title':'File','onCreate':3,"
                + "'buttons':[{'id':'copy','title':'Copy','callback':4},{'title':'Delete','callback':5}]}"));
        assertEquals("window.app.CallBackExecute(3,{\"id\":\"s1\"});", lastScript(main));

        AppRunner.exec(main, "BitrixMobile", "showActionSheet", "c2", json("{'id':'s1'}"));
        // The shown sheet is found in the top-most view group; describe lists the title first,
        // then the buttons in their given order.
        ViewGroup root = Utils.getAppTopMostViewGroup();
        String shown = AppRunner.describe(root);
        assertTrue(shown, shown.contains("text: File\ntext: Copy\ntext: Delete\n"));

        AppRunner.shownText(root, "Copy").performClick();
        AppRunner.run(500);
        // Copy has an id, so its callback data holds both index 0 and id; Delete has none, so
        // callback 5 gets only index 1.
        assertCallback(main, 4, "{'index':0,'id':'copy'}");
        // A sheet stays known by its id after a button closes it, so it can be shown again.
        AppRunner.exec(main, "BitrixMobile", "showActionSheet", "c3", json("{'id':'s1'}"));
        AppRunner.shownText(root, "Delete").performClick();
        AppRunner.run(500);
        assertCallback(main, 5, "{'index':1}");
        // After the button click the sheet is gone from the view group.
        assertFalse(AppRunner.describe(root).contains("text: Delete"));
    }

    /**
     * Parses the expected text into a JSONObject and compares its string form with the data that
     * callbackData pulls for this callback id out of the page's last script.
     */
    private static void assertCallback(WebView page, int id, String expected) throws Exception {
        assertEquals(new JSONObject(json(expected)).toString(), AppRunner.callbackData(lastScript(page), String.valueOf(id)).toString());
    }
}
