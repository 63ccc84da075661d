/*
 * Starts the sign-in build with an account already in AccountStorage and Pref, as an earlier run
 * leaves it, and checks that AuthActivity signs in without the form. startWithStoredAccount stores
 * the account before the launch, and the password it gets decides the outcome: one the portal
 * accepts leads to the main page, one it rejects leads to an error message and the accounts list.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.fragments.TopmostFragments;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import portal.Portal;
import ru.lorvario.app.AppRunner;

/** The sign-in flavour's start with an account stored by an earlier run: it signs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {
    private Portal portal;

    @After public void stopPortal() {
        // Every test calls startWithStoredAccount first, which sets portal before anything else.
        portal.stop();
    }

    /** The account stored as a sign-in stores it (the accounts list and the current account), then the start. */
    private AuthActivity startWithStoredAccount(String password) throws Exception {
        portal = Portal.start();
        UserAccount account = new UserAccount(new URL(portal.url()), "ivanov", password);
        // AccountStorage must be initialised with the application before addOrUpdate, and before
        // fromPreferences is read in the tests.
        AccountStorage.init(RuntimeEnvironment.getApplication());
        AccountStorage.addOrUpdate(account);
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        // Setting both the server and the account in Pref makes this the current account, not only
        // an entry in the list.
        pref.setServer(account.serverUrl);
        pref.setAccount(account);
        // The launch comes last; storing the account afterwards would leave the activity showing
        // the empty form.
        return AppRunner.launch(AuthActivity.class, 0);
    }

    @Test public void theStoredAccountSignsInAndTheAppStartsOnThePortalsMainPage() throws Exception {
        AuthActivity activity = startWithStoredAccount("app-ivanov-5f2c");

        // The shown page is the portal URL plus /mobile/index.php, the main page path from the
        // sign-in answer.
        assertEquals(portal.url() + "/mobile/index.php", AppRunner.pageUrl(AppRunner.awaitPage(activity)));
        // the account took what the portal answers a signed-in user only
        assertEquals("push-ivanov", AccountStorage.fromPreferences().pushNotificationId);
    }

    @Test public void aStoredPasswordThatNoLongerWorksIsReportedAndTheAccountsListShows() throws Exception {
        AuthActivity activity = startWithStoredAccount("old-pass");

        SignInScreen form = new SignInScreen(activity);
        // A stored password that fails gives the same message as a failed manual sign-in.
        assertEquals("Sign-in failed", form.closeMessage());
        // After the failure the accounts fragment is topmost and its list view is visible, so the
        // user can pick or correct an account.
        assertTrue(TopmostFragments.isShowing(Bitrix24AccountsFragment.class));
        assertTrue(activity.findViewById(R.id.accountList).isShown());
    }
}
