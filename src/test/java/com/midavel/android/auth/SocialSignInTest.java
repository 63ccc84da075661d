/*
 * Drives the sign-in form against a local portal that is started before and stopped after each
 * test. One sequence covers three social paths: a cancelled network sign-in, a typed login sent to
 * the network's sign-in when no server address is given, and a network token that matches two
 * portal users and so leads to a chooser. The portal's recorded requests show whether the app
 * reached its mobile endpoint. The account saved to preferences shows who ended up signed in. The
 * steps share one open form, so they must run in this order.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.common.api.GoogleApiClient;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;
import ru.lorvario.app.AppRunner;

/** Sign-in through a social network's token, exchanged at the portal for portal profiles. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    /**
     * A new portal for each test, so lastRequest only sees requests made by this test.
     */
    private Portal portal;

    @Before public void startPortal() throws Exception {
        portal = Portal.start();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void aNetworkTokenBringsThePortalProfilesToChooseFrom() {
        SignInScreen form = SignInScreen.open();
        form.type(R.id.login, "typed");

        // a cancelled Facebook sign-in says so and leaves the form as it was
        form.click(R.id.facebook);
        assertEquals("Could not sign in with facebook.", form.closeMessage());
        assertTrue(form.activity.findViewById(R.id.buttonSave).isShown());
        assertEquals("typed", ((EditText) form.activity.findViewById(R.id.login)).getText().toString());
        // No request to the mobile path means the cancelled sign-in never reached the portal.
        assertNull(portal.lastRequest("/mobile/"));

        // without a server address the typed login goes to the network's sign-in
        form.type(R.id.pass, "wrong-pass");
        form.click(R.id.buttonSave);
        assertEquals("Could not sign in with bitrix.", form.closeMessage());
        // endsWith checks both the network's value and that it is the last query parameter.
        assertTrue(portal.lastRequest("/mobile/").uri.getQuery().endsWith("&network=BitrixNetwork"));

        // Google's token stands for two portal users: the user picks one, who is signed in
        GoogleApiClient.deliverToken("google-token-team");
        form.click(R.id.google);
        AlertDialog chooser = form.waitForDialog();
        // Items read "login — portal url" in the portal's order, so index 1 below picks smirnov.
        assertArrayEquals(new CharSequence[]{"ivanov — " + portal.url(), "smirnov — " + portal.url()}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(1);
        // Gives the chosen item's work time to run before the started app is checked.
        AppRunner.run(100);

        // A finished sign-in starts the app at the portal's mobile index page.
        assertEquals(portal.url() + "/mobile/index.php", form.waitForStartedApp());
        UserAccount account = AccountStorage.fromPreferences();
        assertEquals("smirnov", account.login);
        // The stored account keeps the login of the chosen item and the social sign-in type.
        assertEquals(Authorization.AuthType.SOCIAL, account.accountType);
    }
}
