/*
 * Checks the page API for native panels on the launched page's WebViewFragment: the input panel,
 * the sliding button panel, the notification bar and the photo gallery. Each test sends actions
 * through the call helper, works the native views, then compares the scripts the WebView received
 * after a recorded index with the expected callback list. Animations and timers are advanced with
 * AppRunner.run before the views are read. The notification bar is covered in one test because its
 * manager keeps the activity of its first use.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;

import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** Group 5 of the page API: native input panel, sliding button panel, popup notification bar, photo gallery. */
@RunWith(RobolectricTestRunner.class)
public class PanelsApiTest {
    private Portal portal;
    private MainActivity activity;
    /**
     * Fragment of the page current at launch; its view holds the input panel, the sliding panel
     * and the notification container.
     */
    private WebViewFragment page;
    private WebView web;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = AppRunner.launchMain();
        page = (WebViewFragment) activity.getNavigator().getCurrentPage().getFragment();
        web = page.getWeb();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    /**
     * Sends an action to the launched page with a fixed call id "c".
     */
    private void call(String action, String params) {
        AppRunner.exec(web, "BitrixMobile", action, "c", params);
    }

    /**
     * Drives the view's touch handling with a down and up pair at (5, 5), the up 50 later with the
     * same down time.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test public void nativeInputSendsTheTypedTextToThePage() {
        call("showInput", "{\"placeholder\":\"Comment\",\"action\":\"5\",\"button_name\":\"Send\",\"callback\":\"6\"}");
        View input = page.getView().findViewById(R.id.nativeInput);
        assertTrue(input.isShown());
        // The panel is visible and shows only the button title.
        assertEquals("text: Send\n", AppRunner.describe(input));

        // Scripts from this index onward are the ones this test caused.
        int from = AppRunner.scripts(web).size();
        ((EditText) input.findViewById(R.id.editTextInput)).setText("say \"hi\"");
        input.findViewById(R.id.btnSubmit).performClick();
        call("textPanelAction", "{\"action\":\"getText\",\"params\":{\"callback\":\"9\"}}");
        assertEquals(List.of("window.app.CallBackExecute(6,{\"event\":\"onKeyPress\",\"text\":\"say \\\"hi\\\"\"});",
                "window.app.CallBackExecute(5,\"say \\\"hi\\\"\");",
                "window.app.CallBackExecute('9',\"say \\\"hi\\\"\");"), AppRunner.scripts(web, from));
    }

    @Test public void nativeInputLoadingHidingAndTheNewerApi() {
        call("showInput", "{\"action\":\"5\",\"button_name\":\"Send\"}");
        View input = page.getView().findViewById(R.id.nativeInput);
        EditText text = input.findViewById(R.id.editTextInput);
        text.setText("draft");

        // while loading a submit sends nothing
        call("showInputLoading", "{\"status\":\"YES\"}");
        int from = AppRunner.scripts(web).size();
        // While loading is on, submit adds no script; after it is off the list from the same index
        // holds only one call, so nothing queued during loading.
        input.findViewById(R.id.btnSubmit).performClick();
        AppRunner.run(200);
        assertEquals(List.of(), AppRunner.scripts(web, from));
        call("showInputLoading", "{\"status\":\"NO\"}");
        input.findViewById(R.id.btnSubmit).performClick();
        AppRunner.run(200);
        assertEquals(List.of("window.app.CallBackExecute(5,\"draft\");"), AppRunner.scripts(web, from));

        // clearInput empties the text field and hideInput hides the panel.
        call("clearInput", "{}");
        assertEquals("", text.getText().toString());
        call("hideInput", "{}");
        assertFalse(input.isShown());

        // textPanelAction show: image button by default, text set; setParams changes only what it names
        call("textPanelAction", "{\"action\":\"show\",\"params\":{\"action\":\"15\",\"text\":\"again\"}}");
        assertTrue(input.isShown());
        assertEquals("again", text.getText().toString());
        assertTrue(input.findViewById(R.id.imgBtnInput).isShown());
        assertFalse(input.findViewById(R.id.btnSubmit).isShown());
        // setParams switches to the named submit button but keeps the text; the action from show
        // is still used on submit.
        call("textPanelAction", "{\"action\":\"setParams\",\"params\":{\"useImageButton\":\"NO\",\"button_name\":\"Go\"}}");
        assertEquals("again", text.getText().toString());
        assertTrue(input.findViewById(R.id.btnSubmit).isShown());
        from = AppRunner.scripts(web).size();
        input.findViewById(R.id.btnSubmit).performClick();
        AppRunner.run(200);
        assertEquals(List.of("window.app.CallBackExecute(15,\"again\");"), AppRunner.scripts(web, from));
    }

    @Test public void slidingPanelButtonsCallThePageBack() {
        call("showSlidingPanel", "{\"buttons\":{\"a\":{\"name\":\"Alpha\",\"callback\":\"21\"},\"b\":{\"name\":\"Beta\",\"callback\":\"22\"}}}");
        // Lets the slide-in finish so the panel sits at translation 0.
        AppRunner.run(1000);
        ViewGroup area = page.getView().findViewById(R.id.buttonArea);
        View panel = (View) area.getParent();
        assertEquals("text: Alpha\ntext: Beta\n", AppRunner.describe(area));
        assertEquals(0f, panel.getTranslationY(), 0.1f);

        int from = AppRunner.scripts(web).size();
        // Child index 2 is the Beta button in this area; its click calls back '22' with an empty
        // object.
        area.getChildAt(2).performClick();
        assertEquals(List.of("window.app.CallBackExecute('22',{});"), AppRunner.scripts(web, from));

        call("hideSlidingPanel", "{}");
        AppRunner.run(1000);
        // Once hidden, the panel rests one slidingpanel_height above its shown place.
        assertEquals(-activity.getResources().getDimension(R.dimen.slidingpanel_height), panel.getTranslationY(), 0.1f);
    }

    /**
     * One test for the whole bar: PopupNotificationsManager is a process-wide singleton that keeps
     * the activity of its first use.
     */
    @Test public void notificationBarShowsBannersAndReportsCreateTapAndHide() {
        int from = AppRunner.scripts(web).size();
        // n1 has no groupId, so callbacks report it in group common, together with its extra data.
        call("notificationBar", "{\"action\":\"add\",\"params\":{\"id\":\"n1\",\"message\":\"New message\",\"onCreate\":\"31\",\"onTap\":\"32\",\"onHideAfter\":\"33\",\"extra\":{\"k\":1}}}");
        call("notificationBar", "{\"action\":\"show\",\"params\":{\"id\":\"n1\"}}");
        ViewGroup container = page.getNotificationContainer();
        assertEquals("text: New message\n", AppRunner.describe(container));

        // A tap reports onTap with id, group and extra; the hide action then removes the banner
        // and reports onHideAfter with isAutoHide true.
        tap(container.getChildAt(0));
        call("notificationBar", "{\"action\":\"hide\",\"params\":{\"id\":\"n1\"}}");
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("window.app.CallBackExecute('31',{});",
                "window.app.CallBackExecute('32',{\"id\":\"n1\",\"groupId\":\"common\",\"extra\":{\"k\":1}});",
                "window.app.CallBackExecute('33',{\"id\":\"n1\",\"groupId\":\"common\",\"extra\":{\"k\":1},\"isAutoHide\":true});"),
                AppRunner.scripts(web, from));

        // one visible banner per group: the next of a group takes the place of the shown one;
        // hideOnTap and autoHideTimeout hide by themselves; an id never added shows nothing
        call("notificationBar", "{\"action\":\"add\",\"params\":{\"id\":\"a\",\"groupId\":\"g\",\"message\":\"First\",\"onHideAfter\":\"41\"}}");
        call("notificationBar", "{\"action\":\"add\",\"params\":{\"id\":\"b\",\"groupId\":\"g\",\"message\":\"Second\",\"onHideAfter\":\"42\",\"autoHideTimeout\":3000}}");
        call("notificationBar", "{\"action\":\"add\",\"params\":{\"id\":\"c\",\"message\":\"Tap me\",\"hideOnTap\":\"YES\",\"onHideAfter\":\"43\"}}");
        // Showing an id that was never added leaves the container empty.
        call("notificationBar", "{\"action\":\"show\",\"params\":{\"id\":\"x\",\"groupId\":\"g\"}}");
        assertEquals(0, container.getChildCount());

        from = AppRunner.scripts(web).size();
        // Showing b in group g replaces a, which reports onHideAfter 41; c has its own group, so
        // two banners show.
        call("notificationBar", "{\"action\":\"show\",\"params\":{\"id\":\"a\",\"groupId\":\"g\"}}");
        call("notificationBar", "{\"action\":\"show\",\"params\":{\"id\":\"c\"}}");
        call("notificationBar", "{\"action\":\"show\",\"params\":{\"id\":\"b\",\"groupId\":\"g\"}}");
        assertEquals("text: Second\ntext: Tap me\n", AppRunner.describe(container));
        // c hides on tap with isAutoHide false; run(3000) lets b's 3000 timeout end, reporting 42
        // last.
        tap(container.getChildAt(1));
        AppRunner.run(3000);
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("window.app.CallBackExecute('41',{\"id\":\"a\",\"groupId\":\"g\",\"isAutoHide\":true});",
                "window.app.CallBackExecute('43',{\"id\":\"c\",\"groupId\":\"common\",\"isAutoHide\":false});",
                "window.app.CallBackExecute('42',{\"id\":\"b\",\"groupId\":\"g\",\"isAutoHide\":true});"), AppRunner.scripts(web, from));
    }

    @Test public void openPhotosShowsTheGalleryAtTheDefaultPhoto() {
        // default_photo names the second of three photos, so the pager opens at index 1.
        String second = portal.url() + "/mobile/images/wink.png";
        call("openPhotos", "{\"photos\":[{\"url\":\"" + portal.url() + "/mobile/images/smile.png\"},{\"url\":\"" + second + "\"},"
                + "{\"url\":\"" + portal.url() + "/mobile/images/sad.png\"}],\"default_photo\":\"" + second + "\"}");
        assertTrue(activity.mGalleryController.isShowing());
        ViewPager pager = null;
        // The gallery is in a window of its own, so every window view is searched for the pager.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.findViewById(R.id.pager) != null) {
                pager = window.findViewById(R.id.pager);
            }
        }
        assertNotNull(pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
