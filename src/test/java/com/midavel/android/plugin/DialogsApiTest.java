/*
 * Drives the BitrixMobile plugin from the main page's WebView the way page scripts do:
 * AppRunner.exec passes an action name, a callback id and arguments, and the test checks the
 * native dialog or view that the action shows. Each test starts a portal and launches the main
 * activity, whose current page supplies the WebView. Answers reach the page as a CallBackExecute
 * script carrying the callback name from the arguments. They are read with lastScript after
 * AppRunner.run lets the posted work finish. Hide actions are checked by shownDialog returning
 * null. Visibility changes that happen later are checked only after time has been advanced.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.lorvario.app.AppRunner.json;
import static ru.lorvario.app.AppRunner.lastScript;
import static ru.lorvario.app.AppRunner.launchMain;
import static ru.lorvario.app.AppRunner.web;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

/** Group 4 of the page API: select and date pickers, loaders and the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsApiTest {

    private Portal portal;
    private MainActivity activity;
    private WebView main;

    @Before public void launch() throws Exception {
        portal = Portal.start();
        activity = launchMain();
        // All exec calls in this test target this WebView, the current page right after launch.
        main = web(activity.getNavigator().getCurrentPage());
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void selectPickerAnswersWithTheChosenValues() {
        // default_value 'Normal' is item 1 of the values, so that item starts checked.
        AppRunner.exec(main, "BitrixMobile", "showSelectPicker", "c1",
                json("{'values':['Low','Normal','High'],'default_value':'Normal','callback':'sp1'}"));
        AlertDialog single = (AlertDialog) AppRunner.shownDialog();
        assertEquals(1, single.getListView().getCheckedItemPosition());
        single.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the answer script be posted before lastScript reads it.
        AppRunner.run(300);
        // A single choice is still answered as a one-element values array.
        assertEquals("window.app.CallBackExecute('sp1',{\"values\":[\"Normal\"]});", lastScript(main));

        AppRunner.exec(main, "BitrixMobile", "showSelectPicker", "c2",
                json("{'values':['a','b','c'],'default_value':['a','c','x'],'multiselect':'YES','callback':'sp2'}"));
        AlertDialog multi = (AlertDialog) AppRunner.shownDialog();
        ListView items = multi.getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(300);
        assertEquals("window.app.CallBackExecute('sp2',{\"values\":[\"c\"]});", lastScript(main));

        AppRunner.exec(main, "BitrixMobile", "showSelectPicker", "c3", json("{'values':['a'],'callback':'sp3'}"));
        assertTrue(AppRunner.shownDialog() instanceof AlertDialog);
        // Hiding closes the open picker, so no dialog is shown afterwards.
        AppRunner.exec(main, "BitrixMobile", "hideSelectPicker", "c4");
        assertNull(AppRunner.shownDialog());
    }

    @Test public void datePickerStartsAtTheGivenDateAndAnswersInTheFormat() {
        // start_date is parsed with the given format to set the picker's initial day.
        AppRunner.exec(main, "BitrixMobile", "showDatePicker", "c1", json(
                "{'format':'dd.MM.yyyy','start_date':'15.03.2021','min_date':'01.03.2021','type':'date','callback':'dp1'}"));
        DatePickerDialog dates = (DatePickerDialog) AppRunner.shownDialog();
        assertEquals(2021, dates.getDatePicker().getYear());
        assertEquals(Calendar.MARCH, dates.getDatePicker().getMonth());
        assertEquals(15, dates.getDatePicker().getDayOfMonth());
        // Changing to 2 April and accepting gives "02.04.2021" through the dd.MM.yyyy format, sent
        // as a quoted JSON string.
        dates.updateDate(2021, Calendar.APRIL, 2);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(300);
        assertEquals("window.app.CallBackExecute('dp1',\"02.04.2021\");", lastScript(main));

        AppRunner.exec(main, "BitrixMobile", "showDatePicker", "c2",
                json("{'format':'HH:mm','start_date':'09:30','type':'time','callback':'dp2'}"));
        TimePickerDialog time = (TimePickerDialog) AppRunner.shownDialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(300);
        assertEquals("window.app.CallBackExecute('dp2',\"09:30\");", lastScript(main));

        AppRunner.exec(main, "BitrixMobile", "showDatePicker", "c3",
                json("{'format':'yyyy-MM-dd','type':'date','callback':'dp3'}"));
        assertTrue(AppRunner.shownDialog() instanceof DatePickerDialog);
        AppRunner.exec(main, "BitrixMobile", "hideDatePicker", "c4");
        assertNull(AppRunner.shownDialog());
    }

    @Test public void loadersAndSplashScreenShowAndHide() {
        WebViewFragment fragment = (WebViewFragment) activity.getNavigator().getCurrentPage().getFragment();
        // The loader views come from the current page fragment's layout.
        View popup = fragment.getView().findViewById(R.id.popupProgressContainer);
        TextView popupText = (TextView) fragment.getView().findViewById(R.id.loadingText);
        View progress = fragment.getView().findViewById(R.id.progressContainer);

        AppRunner.exec(main, "BitrixMobile", "showPopupLoader", "c1", json("{'text':'Saving'}"));
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The text argument becomes the loader's label.
        assertEquals("Saving", popupText.getText().toString());
        AppRunner.exec(main, "BitrixMobile", "hidePopupLoader", "c2");
        // Hiding takes effect later, so time is advanced before checking GONE.
        AppRunner.run(1000);
        assertEquals(View.GONE, popup.getVisibility());
        // An argument that is not a JSON object leaves the label at the app's default loading
        // string.
        AppRunner.exec(main, "BitrixMobile", "showPopupLoader", "c3", "empty");
        assertEquals(activity.getString(R.string.loading_webview), popupText.getText().toString());

        AppRunner.exec(main, "BitrixMobile", "showLoadingScreen", "c4");
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While the loading screen shows, the fragment's pull view is hidden; hiding the screen
        // brings it back.
        assertEquals(View.GONE, fragment.getPull().getVisibility());
        AppRunner.exec(main, "BitrixMobile", "hideLoadingScreen", "c5");
        AppRunner.run(1000);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, fragment.getPull().getVisibility());

        AppRunner.exec(main, "BitrixMobile", "showSplashScreen", "c6");
        assertTrue(activity.mSplashController.isShow());
        AppRunner.exec(main, "BitrixMobile", "hideSplashScreen", "c7");
        // The splash controller reports hidden only once time has been advanced after the hide
        // call.
        AppRunner.run(700);
        assertFalse(activity.mSplashController.isShow());
    }
}
