/*
 * Walks one manual sign-in through the form step by step: an empty field, no network, a one-time
 * password dialog answered wrong and then right, and finally the stored account. The order matters
 * because later steps depend on earlier ones: the empty-field check expects that no request has
 * been sent yet, and the network must be restored before the next click.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import portal.Portal;
import ru.lorvario.app.AppRunner;

/** Manual sign-in through AuthActivity's form against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Portal portal;

    @Before public void startPortal() throws Exception {
        portal = Portal.start();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void theFormSignsInWithTheOneTimePasswordAskedForAndStartsTheApp() throws Exception {
        SignInScreen form = SignInScreen.openWithServerField();
        form.type(R.id.server, portal.url());
        form.type(R.id.login, "petrova");

        // an empty field is refused before any request
        form.click(R.id.buttonSave);
        assertEquals("Please fill in all fields.", form.closeMessage());
        // Null means no request to /mobile/ was sent at all.
        assertNull(portal.lastRequest("/mobile/"));

        // with no network the form says so and Back works again
        ConnectivityManager connectivity = (ConnectivityManager) form.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With a null active network the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.type(R.id.pass, "petrova-pass");
        form.click(R.id.buttonSave);
        assertEquals(form.activity.getString(R.string.noInternetConnection), form.closeMessage());
        form.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back moving the task to the background proves the form took Back again after the message
        // closed.
        assertTrue(shadowOf(form.activity).isTaskMovedToBack());
        // Restored before the next click, or that click would bring the no-connection message
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // the right password brings the one-time password dialog (no captcha in it)
        form.click(R.id.buttonSave);
        AlertDialog otp = form.waitForDialog();
        // The captcha field is hidden, so this dialog asks only for the one-time password.
        assertEquals(View.GONE, otp.findViewById(R.id.captchaOtpCaptchaValue).getVisibility());
        // a wrong code brings the dialog back
        ((EditText) otp.findViewById(R.id.captchaOtpOtpValue)).setText("111111");
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong code closes the first dialog before a new one shows, so the test waits for it to
        // go first.
        AppRunner.runUntil(() -> AppRunner.shownDialog() != otp, 10000);
        AlertDialog again = form.waitForDialog();
        // The dialog that comes back is a new object, not the first one shown again.
        assertNotSame(otp, again);
        ((EditText) again.findViewById(R.id.captchaOtpOtpValue)).setText("246810");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the app starts from the answer to the second (cookie) request: its main page is shown
        assertEquals(portal.url() + "/mobile/index.php", form.waitForStartedApp());
        // The last request to /mobile/ is a GET, the second (cookie) request the app sends after
        // sign-in.
        assertEquals("GET", portal.lastRequest("/mobile/").method);

        // the account is stored with the answer's app password and is the current one
        UserAccount account = AccountStorage.fromPreferences();
        // The current account is the same one as the first entry in the stored list.
        assertEquals(AccountStorage.getAccounts().get(0), account);
        assertEquals("petrova", account.login);
        // The stored password is the app password from the portal's answer, not the one typed.
        assertEquals("app-petrova-9d41", account.password);
        assertEquals("push-petrova", account.pushNotificationId);
        // The server is stored with a trailing slash even though it was typed without one.
        assertEquals(new URL(portal.url() + "/"), form.activity.mPref.getServer());
    }
}
