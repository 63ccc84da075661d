/*
 * Robolectric tests that drive the shell through the same JS bridge actions a page's scripts call,
 * then check the navigator's page stack, the action bar views and the drawer lock. Each test
 * starts a local Portal and launches MainActivity before it runs, and stops the portal after.
 * back() sends a full key press and runs the looper, so each assertion sees the state after the
 * press has been handled. The second test walks the order in which back-key handlers claim the
 * press, from a key interceptor down to moving the task to the background.
 */
package com.midavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorvario.app.AppRunner.web;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageChanged;
import com.midavel.android.navigation.PageRemoved;
import com.midavel.android.widgets.ContextMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** The main shell (issue 12.4): the page stack, the top bar following it, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Started anew in launch() for every test and stopped in stopPortal(), so no test sees another
     * test's requests.
     */
    private Portal portal;
    private MainActivity activity;
    private Navigator navigator;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = AppRunner.launchMain();
        navigator = activity.getNavigator();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void pagesOpenedByPagesStackUpUnderTheTopBarAndBackTakesThemOff() {
        List<Object> events = new ArrayList<>();
        // Records every navigator event, of any type, from here on; the list is cleared before the
        // back presses so that only their events are checked.
        navigator.events.subscribe(this, Object.class, events::add);
        Page main = navigator.getCurrentPage();

        // the main page opens a page and gives it a button, as its scripts do
        AppRunner.exec(web(main), "BitrixMobile", "loadPageBlank", "1", "{\"url\":\"/mobile/right.php\",\"title\":\"Tasks\"}");
        Page tasks = navigator.getCurrentPage();
        assertEquals(2, navigator.getPageCount());
        assertEquals(portal.url() + "/mobile/right.php", AppRunner.pageUrl(web(tasks)));
        AppRunner.exec(web(tasks), "BitrixMobile", "addButtons", "2", "{\"add\":{\"name\":\"Add\",\"callback\":\"7\"}}");
        // The top bar follows the current page, so it shows the new page's title.
        assertEquals("Tasks", topBar(R.id.pageTitle));
        assertEquals(1, buttons(R.id.leftButtonContainer));   // the menu button
        assertEquals(1, buttons(R.id.rightButtonContainer));  // the page's own button

        // a modal page gets a layer of its own on top, with the drawers locked
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerLayout().getDrawerLockMode(GravityCompat.START));
        AppRunner.exec(web(tasks), "BitrixMobile", "showModalDialog", "3", "{\"url\":\"/mobile/left.php\",\"title\":\"Choose\"}");
        assertFalse(navigator.isOnPrimaryLayer());
        assertEquals(3, navigator.getPageCount());
        assertEquals("Choose", topBar(R.id.pageTitle));
        // The modal layer shows neither the menu button nor the buttons of the page under it.
        assertEquals(0, buttons(R.id.leftButtonContainer));
        assertEquals(0, buttons(R.id.rightButtonContainer));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerLayout().getDrawerLockMode(GravityCompat.START));

        // back closes the modal layer, then the page under it
        events.clear();
        back();
        assertTrue(navigator.isOnPrimaryLayer());
        // The page under the modal layer comes back with its title, its button and unlocked
        // drawers.
        assertSame(tasks, navigator.getCurrentPage());
        assertEquals("Tasks", topBar(R.id.pageTitle));
        assertEquals(1, buttons(R.id.rightButtonContainer));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerLayout().getDrawerLockMode(GravityCompat.START));
        back();
        assertSame(main, navigator.getCurrentPage());
        assertEquals(1, navigator.getPageCount());
        assertEquals(main.getTitle(), topBar(R.id.pageTitle));
        assertEquals(0, buttons(R.id.rightButtonContainer));
        // Taking a page off blanks its web view, which the test still holds.
        assertEquals("about:blank", AppRunner.pageUrl(web(tasks)));
        // The removal event may come anywhere among the events, but the last event must name the
        // main page as current.
        assertTrue(events.stream().anyMatch(e -> e instanceof PageRemoved && ((PageRemoved) e).page == tasks));
        assertTrue(events.get(events.size() - 1) instanceof PageChanged && ((PageChanged) events.get(events.size() - 1)).page == main);
    }

    @Test public void backKeyGoesToTheFirstThatTakesIt() {
        Page main = navigator.getCurrentPage();
        AppRunner.exec(web(main), "BitrixMobile", "loadPageBlank", "1", "{\"url\":\"/mobile/right.php\"}");
        Page second = navigator.getCurrentPage();
        // Robolectric, not in touch mode, focuses the drawer layout at start, and a focused drawer
        // layout takes the back key itself; on a device in touch mode it holds no focus
        activity.getDrawerLayout().clearFocus();

        // a key interceptor (the posting form registers one) comes first
        AppActivity.KeyInterceptor interceptor = (keyCode, event) -> true;
        activity.registerKeyEventInterceptor(interceptor);
        back();
        // Unregistered at once, so later presses reach the handlers below it.
        activity.unregisterKeyEventInterceptor(interceptor);
        assertSame(second, navigator.getCurrentPage());
        // then an operation in progress, which swallows the key
        Utils.showOperationProgress();
        // Runs the looper so the progress fragment is actually shown before the press.
        AppRunner.run(300);
        back();
        assertSame(second, navigator.getCurrentPage());
        Utils.hideOperationProgress();
        AppRunner.run(300);
        // The progress must be gone, or it would swallow the presses that follow.
        assertFalse(TopmostFragments.isShowing(OperationProgressFragment.class));
        // then the photo gallery, which closes
        AppRunner.exec(web(second), "BitrixMobile", "openPhotos", "2", "{\"photos\":[{\"url\":\"/mobile/images/a.png\"}]}");
        assertTrue(activity.mGalleryController.isShowing());
        back();
        assertFalse(activity.mGalleryController.isShowing());
        // then an open drawer, which closes
        ((ViewGroup) activity.mActionBarController.getActionBar().findViewById(R.id.leftButtonContainer)).getChildAt(0).performClick();
        // Lets the drawer finish opening after the menu button is clicked.
        AppRunner.run(300);
        assertTrue(activity.drawerController.isOpenLeft());
        back();
        assertFalse(activity.drawerController.isOpenLeft());
        // Closing the drawer used up the press, so the page stays.
        assertSame(second, navigator.getCurrentPage());

        // an open context menu closes, and the same press takes the page off
        AppRunner.exec(web(second), "BitrixMobile", "menuCreate", "3", "{\"items\":[{\"name\":\"Edit\",\"action\":\"8\"}]}");
        AppRunner.exec(web(second), "BitrixMobile", "menuShow", "4");
        ContextMenu menu = second.getContextMenu().get();
        assertTrue(menu.isShown());
        back();
        assertFalse(menu.isShown());
        // Unlike the handlers above, the menu does not consume the press, so the same press also
        // removes the second page.
        assertSame(main, navigator.getCurrentPage());
        // and on the first page the app goes to the background
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With one page left there is nothing to take off, so the press moves the task back and
        // the page stays.
        back();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertSame(main, navigator.getCurrentPage());
    }

    private String topBar(int id) {
        // Text of a TextView in the action bar, such as R.id.pageTitle.
        return ((TextView) activity.mActionBarController.getActionBar().findViewById(id)).getText().toString();
    }

    private int buttons(int containerId) {
        // Number of buttons in an action bar container, counted as child views.
        return ((ViewGroup) activity.mActionBarController.getActionBar().findViewById(containerId)).getChildCount();
    }

    /** A back key press as the platform delivers it. */
    private void back() {
        // Both halves are sent, since the handlers may act on the key down or on the key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 300 ms of looper time lets posted work and animations started by the press finish.
        AppRunner.run(300);
    }
}
