/*
 * A single Robolectric test inflates each listed layout resource and checks that its root and
 * every listed id path resolve to views of the expected classes. LAYOUTS holds the data, and the
 * test and id() read it. Resource ids are looked up by name at run time, so a renamed or deleted
 * resource fails here with the layout and path in the message. A missing view or a view of the
 * wrong class fails the same way.
 */
package ru.lorvario.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.sliding_panel.TouchTrackingLayout;
import com.midavel.android.view.BitrixProgressBar;
import com.midavel.android.widgets.SideBar;
import com.midavel.android.widgets.TableLetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout an activity or fragment of the app shows as its content holds the views the code
 * looks up in it, of the classes the code casts them to (issue 6). "a/b" is b looked up inside a.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Each row is the layout name and its root's class, followed by pairs of an id path and a
     * class, so every row must have an even length; an odd count would make layout[i + 1] run past
     * the end. A path splits on "/" and each step searches inside the view found by the step
     * before. An "android:" prefix marks a framework id. Classes are checked with isInstance, so a
     * subclass passes and View.class only asserts that the view is there.
     */
    private static final Object[][] LAYOUTS = {
            // SliderContext, AppActivity, ActionBarController, DrawerLayoutController, NavigationLayer, AccountJoystick, SplashScreenController
            {"main", View.class, "rootContainer", View.class, "main", View.class, "new_actionbar", Toolbar.class,
                    "drawer_layout", DrawerLayoutWebView.class, "drawer_layout/content", ViewGroup.class,
                    "drawer_layout/left_drawer", FrameLayout.class, "drawer_layout/right_drawer", FrameLayout.class,
                    "joystick_layout", ViewGroup.class, "authProgress", RelativeLayout.class, "authProgress/progress", BitrixProgressBar.class},
            // NativeAuthForm; the clickable ones go to AuthActivity.onClick
            {"auth_form", View.class, "stretchableView", LinearLayout.class, "login", EditText.class, "pass", EditText.class,
                    "server", EditText.class, "plusText", TextView.class, "actionText", TextView.class, "descText", TextView.class,
                    "addServer", View.class, "buttonSave", View.class, "facebook", View.class, "vkontakte", View.class,
                    "google", View.class, "twitter", View.class, "liveid", View.class, "buttonSignup", View.class},
            {"auth_form_bitrix_mobile", View.class, "qrcode_btn", Button.class, "server", EditText.class, "buttonSave", Button.class},
            // AccountsListFragment for both account lists
            {"account_list", View.class, "accountsActionBar", View.class, "accountList", ListView.class, "accountsDummy", View.class,
                    "editAccountsButton", ToggleButton.class, "addAccountButton", View.class},
            {"portal_list", View.class, "accountsActionBar", View.class, "accountList", ListView.class, "accountsDummy", View.class,
                    "editAccountsButton", ToggleButton.class, "addAccountButton", View.class},
            // WebViewFragment, NativeInput
            {"webview_fragment", ViewGroup.class, "progressContainer", ViewGroup.class, "popupShape", ViewGroup.class,
                    "popupBack", ViewGroup.class, "loadingText", TextView.class, "progress", BitrixProgressBar.class,
                    "popupProgressContainer", ViewGroup.class, "nativeInput", LinearLayout.class,
                    "nativeInput/btnPlus", ImageView.class, "nativeInput/editTextInput", EditText.class,
                    "nativeInput/imgBtnInput", ImageView.class, "nativeInput/btnSubmit", TextView.class,
                    "nativeInput/progressBarInput", ProgressBar.class, "optionsPanel", LinearLayout.class,
                    "progressLoader", BitrixProgressBar.class, "refresh", SwipeRefreshWebView.class,
                    "webviewContainer", TouchTrackingLayout.class, "notificationsContainer", LinearLayout.class},
            // ListFragment, ListAdapter
            {"list_fragment", View.class, "radioGroupPanel", ViewGroup.class, "radioGroupPanel/radioGroup", RadioGroup.class,
                    "optionsPanel", LinearLayout.class, "refresh", SwipeRefreshLayout.class, "android:list", ListView.class,
                    "filterPanelContainer", ViewGroup.class, "filterPanelContainer/search", EditText.class,
                    "filterPanelContainer/cancel_button", Button.class, "LoadingIndicator", BitrixProgressBar.class,
                    "sideBar", SideBar.class, "TableLetter", TableLetter.class},
            // PostingForm
            {"posting_form", View.class, "postContentContainer", ViewGroup.class, "postContentContainer/postContent", RichEditText.class,
                    "postActionPanel", ViewGroup.class, "postRecipientList", TextView.class, "postRecipientBar", View.class,
                    "postToWhom", TextView.class, "postAddRecipientIcon", ImageView.class, "postMentionAddButton", ImageButton.class,
                    "postInputBlocker", View.class, "postAttachmentAddButton", ImageButton.class,
                    "postAttachmentVisibilityButton", Button.class, "postAttachmentVisibilityArrow", ImageView.class,
                    "postEmoticonAddButton", ImageButton.class},
            // posting_form.Gallery
            {"post_gallery", View.class, "galleryGrid", GridView.class, "galleryCancelButton", Button.class, "galleryDoneButton", Button.class},
            {"operation_progress", View.class, "operationProgressMessage", TextView.class},
    };

    @Test public void contentLayoutsHoldTheViewsTheirCodeLooksUp() {
        // Wrapping the application in its manifest theme lets the theme attributes the layouts use
        // resolve as they do in the app.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getApplicationInfo().theme);
        Resources resources = context.getResources();
        for (Object[] layout : LAYOUTS) {
            String name = (String) layout[0];
            // Passing a FrameLayout parent with attachToRoot false gives the root layout params
            // without attaching it. inflate then returns the layout's own root, not the parent,
            // and that root is what the next line checks.
            View root = LayoutInflater.from(context).inflate(id(resources, name, "layout"), new FrameLayout(context), false);
            assertTrue(name, ((Class<?>) layout[1]).isInstance(root));
            for (int i = 2; i < layout.length; i += 2) {
                View view = root;
                // For "drawer_layout/content" this first finds drawer_layout under the root and
                // then content under it, so a content view elsewhere in the layout does not count.
                for (String id : ((String) layout[i]).split("/")) {
                    view = view.findViewById(id.startsWith("android:")
                            ? id(Resources.getSystem(), id.substring(8), "id") : id(resources, id, "id"));
                    // Checking inside the loop names the failing layout and full path before a
                    // null view could throw on the next step.
                    assertNotNull(name + ": " + layout[i], view);
                }
                // The failure message includes the class actually found.
                assertTrue(name + ": " + layout[i] + " is a " + view.getClass().getName(), ((Class<?>) layout[i + 1]).isInstance(view));
            }
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists. The package is
     * "android" for the system resources and the app's package otherwise.
     */
    private static int id(Resources resources, String name, String type) {
        int id = resources.getIdentifier(name, type, resources == Resources.getSystem() ? "android" : RuntimeEnvironment.getApplication().getPackageName());
        // A 0 fails here with the type and name, instead of reaching inflate or findViewById with
        // id 0.
        assertTrue(type + " " + name, id != 0);
        return id;
    }
}
