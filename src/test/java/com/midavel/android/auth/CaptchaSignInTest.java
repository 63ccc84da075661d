/*
 * Drives the sign-in form until the portal demands a captcha, then answers it. After
 * Portal.FAILURES_BEFORE_CAPTCHA failed tries the dialog loads the captcha image, the user
 * cancels, then retries with the right password and answers the captcha. The captcha sid is read
 * from the image request's query and passed to the portal to get the expected word. A fresh portal
 * is started per test in @Before and stopped in @After.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;
import ru.lorvario.app.AppRunner;

/** The captcha the portal asks for after repeated failed sign-ins. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaSignInTest {
    private Portal portal;

    @Before public void startPortal() throws Exception {
        portal = Portal.start();
    }

    @After public void stopPortal() {
        portal.stop();
    }

    @Test public void repeatedFailuresBringACaptchaWhoseAnswerLetsTheRightPasswordIn() {
        SignInScreen form = SignInScreen.openWithServerField();
        form.type(R.id.server, portal.url());
        form.type(R.id.login, "smirnov");
        form.type(R.id.pass, "wrong-pass");
        // Starting at 1 runs FAILURES_BEFORE_CAPTCHA - 1 plain failures; with 3, two failure
        // messages appear and the click after the loop brings the captcha.
        for (int i = 1; i < Portal.FAILURES_BEFORE_CAPTCHA; i++) {
            form.click(R.id.buttonSave);
            assertEquals("Sign-in failed", form.closeMessage());
        }
        // Failed tries store no account.
        assertTrue(AccountStorage.isEmpty());
        form.click(R.id.buttonSave);

        // the dialog shows the captcha image fetched from the answer's captcha URL, no OTP field
        AlertDialog captcha = form.waitForDialog();
        ImageView image = captcha.findViewById(R.id.captchaOtpImage);
        // The image loads asynchronously and runUntil's result is ignored here, so the assertion
        // on the next line is what fails the test on a timeout.
        AppRunner.runUntil(() -> image.getDrawable() != null, 20000);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, captcha.findViewById(R.id.captchaOtpOtpValue).getVisibility());
        // The last /mobile/ request is the image fetch, whose query is exactly captcha_sid=<sid>,
        // so the text after the prefix is the sid.
        String query = portal.lastRequest("/mobile/").uri.getQuery();
        assertTrue(query, query.startsWith("captcha_sid="));
        String sid = query.substring("captcha_sid=".length());
        // Cancel closes the dialog; run(100) lets the looper handle the dismissal before the
        // password is typed.
        captcha.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.run(100);

        // with the right password the pending captcha comes back before any request is sent
        form.type(R.id.pass, "smirnov-pass");
        // Kept so the next check can prove the retry reuses the pending captcha: the last request
        // must be the very same object after the dialog shows again.
        Portal.Request lastTry = portal.lastRequest("/mobile/");
        form.click(R.id.buttonSave);
        captcha = form.waitForDialog();
        assertSame(lastTry, portal.lastRequest("/mobile/"));
        ((EditText) captcha.findViewById(R.id.captchaOtpCaptchaValue)).setText(portal.captchaWord(sid));
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(portal.url() + "/mobile/index.php", form.waitForStartedApp());
        // The stored current account is the login that passed the captcha.
        assertEquals("smirnov", AccountStorage.fromPreferences().login);
    }
}
