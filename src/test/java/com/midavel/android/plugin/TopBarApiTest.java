/*
 * Checks the top bar actions a page can call: title and description text, bar colours, the title
 * tap callback, hiding the title or the whole bar, buttons with callbacks and badges, and the info
 * and chat counters. Each test starts a stub portal and launches the main activity, then sends
 * actions through the current page's web view with AppRunner.exec. It checks the resulting views
 * and the last script evaluated in the page. Arguments come from json, which takes single-quoted
 * JSON text, and each call gets its own callback id.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.lorvario.app.AppRunner.json;
import static ru.lorvario.app.AppRunner.lastScript;
import static ru.lorvario.app.AppRunner.launchMain;
import static ru.lorvario.app.AppRunner.web;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.navigation.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** Group 2 of the page API: title, top bar colours, bar buttons, badges and counters. */
@RunWith(RobolectricTestRunner.class)
public class TopBarApiTest {

    private Portal portal;
    private MainActivity activity;
    /**
     * The page shown at start-up; its web view sends the actions and receives the button and title
     * callbacks.
     */
    private Page main;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = launchMain();
        main = activity.getNavigator().getCurrentPage();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void titleColoursAndTitleActionShowOnTheBar() {
        TextView title = (TextView) activity.findViewById(R.id.pageTitle);
        TextView description = (TextView) activity.findViewById(R.id.pageDescription);
        View titleBar = activity.findViewById(R.id.titleLayout);

        AppRunner.exec(web(main), "BitrixMobile", "setPageTitle", "c1", json("{'title':'Reports'}"));
        // The title is stored on the page and shown in the bar's title view at once, with no
        // looper run needed.
        assertEquals("Reports", main.getTitle());
        assertEquals("Reports", title.getText().toString());

        // An unparsable colour is dropped without failing the call: background and titleText
        // apply, and the description colour stays empty.
        AppRunner.exec(web(main), "BitrixMobile", "setTopBarColors", "c2",
                json("{'background':'#336699','titleText':'#ff0000','titleDetailText':'bad colour'}"));
        // #336699 is read as an opaque colour, so the drawable holds 0xff336699.
        assertEquals(0xff336699, ((ColorDrawable) activity.findViewById(R.id.new_actionbar).getBackground()).getColor());
        assertEquals(0xffff0000, title.getCurrentTextColor());
        assertTrue(main.getDescriptionColor().isEmpty());

        // setParams sets text and detail together and registers callback t1, which a tap on the
        // title bar sends back with empty data.
        AppRunner.exec(web(main), "BitrixMobile", "titleAction", "c3",
                json("{'action':'setParams','params':{'text':'Tasks','detailText':'3 open','callback':'t1'}}"));
        assertEquals("Tasks", title.getText().toString());
        assertEquals("3 open", description.getText().toString());
        titleBar.performClick();
        // The click's callback reaches the web view through posted work, so the looper runs for
        // 200 ms before the last script is read.
        AppRunner.run(200);
        assertEquals("window.app.CallBackExecute('t1',{});", lastScript(web(main)));

        AppRunner.exec(web(main), "BitrixMobile", "titleAction", "c4", json("{'action':'hide'}"));
        assertEquals(View.GONE, titleBar.getVisibility());
        AppRunner.exec(web(main), "BitrixMobile", "titleAction", "c5", json("{'action':'show'}"));
        assertEquals(View.VISIBLE, titleBar.getVisibility());

        // visibleNavigationBar takes a bare YES or NO string rather than JSON, and shows or hides
        // the whole support action bar.
        AppRunner.exec(web(main), "BitrixMobile", "visibleNavigationBar", "c6", "NO");
        assertFalse(activity.getSupportActionBar().isShowing());
        AppRunner.exec(web(main), "BitrixMobile", "visibleNavigationBar", "c7", "YES");
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test public void buttonsCallTheirPageAndCarryBadges() {
        ViewGroup right = (ViewGroup) activity.findViewById(R.id.rightButtonContainer);

        // The button's badge code is inbox, so a later setButtonBadge with that code updates this
        // button's badge.
        AppRunner.exec(web(main), "BitrixMobile", "addButtons", "c1",
                json("{'save':{'type':'right_text','name':'Save','callback':'b1','badgeCode':'inbox','badgeValue':2}}"));
        // The controller's right button is the same view that sits as the first child of the right
        // container.
        ActionBarButton save = (ActionBarButton) activity.mActionBarController.getRightButton().get();
        assertEquals(save, right.getChildAt(0));
        assertTrue(AppRunner.describe(right).contains("text: Save"));
        assertEquals("2", save.badge.getText().toString());
        save.performClick();
        AppRunner.run(200);
        assertEquals("window.app.CallBackExecute('b1',{});", lastScript(web(main)));

        AppRunner.exec(web(main), "BitrixMobile", "setButtonBadge", "c2", json("{'code':'inbox','value':5}"));
        assertEquals("5", save.badge.getText().toString());
        // the menu button carries the code "menu"
        AppRunner.exec(web(main), "BitrixMobile", "setButtonBadge", "c3", json("{'code':'menu','value':7}"));
        ActionBarButton menu = (ActionBarButton) activity.mActionBarController.getLeftButton().get();
        assertEquals("7", menu.badge.getText().toString());
        assertEquals(View.VISIBLE, menu.badge.getVisibility());
        // A badge value of 0 hides the badge with INVISIBLE, keeping its space, rather than GONE.
        AppRunner.exec(web(main), "BitrixMobile", "setButtonBadge", "c3b", json("{'code':'menu','value':0}"));
        assertEquals(View.INVISIBLE, menu.badge.getVisibility());

        // removeButtons takes no argument and empties both the controller's right slot and the
        // container.
        AppRunner.exec(web(main), "BitrixMobile", "removeButtons", "c4");
        assertTrue(activity.mActionBarController.getRightButton().isEmpty());
        assertEquals(0, right.getChildCount());

        // notifications 3 shows on the info button, while messages 0 leaves the chat button's
        // badge hidden.
        AppRunner.exec(web(main), "BitrixMobile", "setCounters", "c5", json("{'notifications':3,'messages':0}"));
        ActionBarButton info = (ActionBarButton) ((ViewGroup) activity.findViewById(R.id.btnInfo)).getChildAt(0);
        ActionBarButton chat = (ActionBarButton) ((ViewGroup) activity.findViewById(R.id.btnIm)).getChildAt(0);
        assertEquals("3", info.badge.getText().toString());
        assertEquals(View.VISIBLE, info.badge.getVisibility());
        assertEquals(View.INVISIBLE, chat.badge.getVisibility());

        // a page of a modal layer shows its own left button
        AppRunner.exec(web(main), "BitrixMobile", "showModalDialog", "c6", json("{'url':'/mobile/index.php?m=1'}"));
        // After showModalDialog the current page is the modal one, so that page's own web view
        // must send addButtons, and the b2 callback arrives there.
        Page modal = activity.getNavigator().getCurrentPage();
        AppRunner.exec(web(modal), "BitrixMobile", "addButtons", "c7",
                json("{'back':{'type':'back_text','name':'Back','position':'left','callback':'b2'}}"));
        View back = activity.mActionBarController.getLeftButton().get();
        assertEquals(back, ((ViewGroup) activity.findViewById(R.id.leftButtonContainer)).getChildAt(0));
        back.performClick();
        AppRunner.run(200);
        assertEquals("window.app.CallBackExecute('b2',{});", lastScript(web(modal)));
    }
}
